/*
 * Binds the app as the framework does and wraps its binder in MxFrameworkServiceProxy. Each of
 * runCommand, queryCommand and runCommandWithParams then goes through transact and the stub's
 * onTransact, and each answer is checked for its expected text.
 */
package com.symbol.mxmf;

import static org.junit.Assert.assertTrue;

import com.symbol.mxmf.csp.persistmgr.AppHost;
import com.symbol.xml.parser.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** The three calls cross the binder through the proxy and the stub's onTransact. */
@RunWith(RobolectricTestRunner.class)
public class BinderTransportTest {

    @Test
    public void eachCallCrossesTheBinder() throws Exception {
        // Creates the persist directory, as HostedAppTestBase does for the hosted tests.
        Files.createDirectories(Paths.get("/enterprise/usr/persist"));
        AppHost.installHosts(new MxFrameworkService());
        IMxFrameworkService proxy = new MxFrameworkServiceProxy(AppHost.bindApp().asBinder());
        String version = "<wap-provisioningdoc><characteristic type=\"PersistMgr\">" + DeviceInfo.parmQuery("Version")
                + "</characteristic></wap-provisioningdoc>";
        String answer = DeviceInfo.parm("Version", "4.4");

        assertTrue(proxy.runCommand(version).contains(answer));
        assertTrue(proxy.queryCommand(version).contains(answer));
        // The PersistMgr request sets PersistIfError to false, and the option below sets
        // ErrorInResults to 1. The reply must carry the refusal text.
        String refused = "<wap-provisioningdoc><characteristic type=\"PersistMgr\">" + DeviceInfo.parm("PersistAction", "1")
                + DeviceInfo.openCharacteristic("persist-details") + DeviceInfo.parm("PersistAsName", "x")
                + DeviceInfo.parm("PersistAsVersion", "1") + DeviceInfo.parm("PersistIfError", "false")
                + "</characteristic></characteristic></wap-provisioningdoc>";
        assertTrue(proxy.runCommandWithParams(refused, Collections.singletonMap("ErrorInResults", "1"))
                .contains("Errors found and PersistIfError is false."));
    }
}
