/*
 * Before each test, creates the persist directory, empties both store directories and resets the
 * app's static fields. It then installs the hosts with a MxFrameworkService subclass that logs
 * each runCommandWithParams call into frameworkCalls before passing it on. After each test both
 * stores are deleted again, and the static helpers build PersistMgr requests from the DeviceInfo
 * builders.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.app.Application;

import com.symbol.mxmf.MxFrameworkService;
import com.symbol.osx.proxyframework.PrivilegedCommandRunnerProxy;
import com.symbol.xml.parser.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The app in its host: the runner and framework stand-ins bound, the caller named
 * com.symbol.mxmf, /enterprise/usr/persist present, and the store removed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedAppTestBase {

    static final String STORE = "/enterprise/usr/persist/persistmgr";
    static final String OLD_STORE = "/enterprise/usr/persist/mxframework";

    /** Each call the framework received: options, a space, then the xml. */
    final List<String> frameworkCalls = new CopyOnWriteArrayList<>();
    /**
     * Returned by installHosts, for tests that work with the runner.
     */
    PrivilegedCommandRunnerProxy runner;
    Application app;

    @Before
    public void hostApp() throws IOException {
        Files.createDirectories(Paths.get("/enterprise/usr/persist"));
        // The stores are cleared before each test as well as after, so a store left by an aborted
        // run cannot reach this test.
        delete(STORE);
        delete(OLD_STORE);
        // Static state of the app outlives a test in the same JVM; a device starts a new process.
        MxPersistCSPService.serviceStarted = false;
        MxPersistCSPService.allowTimer = true;
        MxPersistCSPService.scriptRunner = null;
        MxFrameworkHelper.runner = null;
        StartPersistCSPService.servicePending = false;
        StartPersistCSPService.timer = null;
        app = RuntimeEnvironment.getApplication();
        runner = AppHost.installHosts(new MxFrameworkService() {
            @Override
            public String runCommandWithParams(String xml, Map options) {
                // Logs the options map's toString, a space, then the xml, for example
                // {ErrorInResults=1} <wap-provisioningdoc>...
                frameworkCalls.add(options + " " + xml);
                return super.runCommandWithParams(xml, options);
            }
        });
    }

    @After
    public void removeStore() throws IOException {
        delete(STORE);
        delete(OLD_STORE);
    }

    static void delete(String dir) throws IOException {
        if (new File(dir).exists()) {
            try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
                // Reverse path order puts a/b/f.xml ahead of a/b, so each directory is already
                // empty when it is deleted. Failed deletes are ignored, and the try closes the
                // walk stream.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    /** A PersistMgr request with the action, the persist-details content and other characteristics. */
    static String request(String action, String details, String others) {
        // A null action leaves out PersistAction. Others is placed after the PersistMgr
        // characteristic, at the top level. For example, request("2", names("wifi", "1", "5"), "")
        // gives a PersistMgr of version 4.4 with PersistAction 2 and the three names inside
        // persist-details.
        return DeviceInfo.openDocument() + "<characteristic type=\"PersistMgr\" version=\"4.4\">"
                + (action == null ? "" : DeviceInfo.parm("PersistAction", action))
                + DeviceInfo.openCharacteristic("persist-details") + details + DeviceInfo.closeCharacteristic()
                + DeviceInfo.closeCharacteristic() + others + DeviceInfo.closeDocument();
    }

    static String names(String name, String version, String order) {
        return DeviceInfo.parm("PersistAsName", name) + DeviceInfo.parm("PersistAsVersion", version)
                + DeviceInfo.parm("PersistAsOrder", order);
    }

    /** Persist the request itself (ProfileMethod 3) under the name. */
    static String add(String name, String version, String order, String others) {
        // No ProfileMethod parm is written.
        return request("1", names(name, version, order) + DeviceInfo.parm("PersistIfError", "true"), others);
    }

    static String characteristic(String type, String parmName, String value) {
        return DeviceInfo.openCharacteristic(type) + DeviceInfo.parm(parmName, value) + DeviceInfo.closeCharacteristic();
    }

    /**
     * A characteristic-query for PersistMgr, sent to list the stored entries.
     */
    static final String LIST = "<wap-provisioningdoc><characteristic-query type=\"PersistMgr\"/></wap-provisioningdoc>";
}
