/*
 * Checks the app's PersistMgr handling from request to disk. Each test binds a fresh service
 * through AppHost.bindApp, sends requests over runCommandWithParams, and compares the replies and
 * the store directory. The requests come from the HostedAppTestBase builders, so an entry's file
 * name follows from its order, name and version. The LIST query shows what the store holds after
 * each step.
 */
package com.symbol.mxmf.csp.persistmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.xml.parser.DeviceInfo;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Requests that the framework sends over the binder, and the rules they rest on. */
public class PersistRequestTest extends HostedAppTestBase {

    /**
     * An unrelated characteristic that serves as the content persisted with each add.
     */
    static final String WIFI = characteristic("Wi-Fi", "WifiEnable", "1");
    IMxFrameworkService mxmf;

    @Before
    public void bind() throws Exception {
        mxmf = AppHost.bindApp();
    }

    private String send(String xml) throws Exception {
        // An empty map sends no options.
        return mxmf.runCommandWithParams(xml, new HashMap());
    }

    private String send(String xml, String option, String value) throws Exception {
        return mxmf.runCommandWithParams(xml, Collections.singletonMap(option, value));
    }

    @Test
    public void persistWritesTheFileAndItsRecord() throws Exception {
        String request = add("wifi", "1", "5", WIFI);
        // A successful add answers with the request unchanged. The file is named
        // order-name-version with two digits each, so order 5, name wifi and version 1 give
        // 05-wifi-01.xml, holding the whole request.
        assertEquals(request, send(request));
        assertEquals(request, read(STORE + "/05-wifi-01.xml"));
        assertTrue(send(LIST).contains(DeviceInfo.parm("PersistAsName", "wifi")));

        // A replace whose file cannot be written keeps the one it would replace.
        Files.createDirectory(Paths.get(STORE, "05-wifi-02.xml"));
        assertTrue(send(add("wifi", "2", "5", WIFI)).contains("Error adding XML file"));
        assertEquals(request, read(STORE + "/05-wifi-01.xml"));
    }

    @Test
    public void removeDeletesTheFileAndItsRecord() throws Exception {
        send(add("wifi", "1", "5", WIFI));
        // Action 2 with the same name, version and order. Its reply echoes the request.
        String remove = request("2", names("wifi", "1", "5"), "");
        assertEquals(remove, send(remove));
        assertFalse(new File(STORE + "/05-wifi-01.xml").exists());
        assertTrue(send(LIST).contains("No persistent XMLs exist."));
    }

    @Test
    public void removeWithAnotherVersionIsRefused() throws Exception {
        send(add("wifi", "1", "5", WIFI));
        // Version 2 does not match the stored version 1, so the file stays.
        assertTrue(send(request("2", names("wifi", "2", "5"), "")).contains("different version number"));
        assertTrue(new File(STORE + "/05-wifi-01.xml").exists());
    }

    @Test
    public void disableAndEnableSwitchTheReapply() throws Exception {
        send(add("wifi", "1", "5", WIFI));
        // A disabled entry is listed with PersistAction 4. Action 3 enables it again and the mark
        // goes away.
        String disabledMark = DeviceInfo.parm("PersistAction", "4");
        send(request("4", names("wifi", "1", "5"), ""));
        assertTrue(send(LIST).contains(disabledMark));
        send(request("3", names("wifi", "1", "5"), ""));
        assertFalse(send(LIST).contains(disabledMark));
    }

    @Test
    public void listAnswersEachEntryInOrder() throws Exception {
        assertTrue(send(LIST).contains("<characteristic-error desc=\"No persistent XMLs exist.\" type=\"PersistMgr\""));
        // Order 9 is added before order 2, yet early comes first, so the list follows the order
        // value, not the time each entry was added.
        send(add("late", "1", "9", WIFI));
        send(add("early", "1", "2", WIFI));
        String list = send(LIST);
        int early = list.indexOf(DeviceInfo.parm("PersistAsName", "early"));
        assertTrue(early > 0 && early < list.indexOf(DeviceInfo.parm("PersistAsName", "late")));
    }

    @Test
    public void detailsAnswerTheQueriesOfOneEntry() throws Exception {
        send(add("wifi", "1", "5", WIFI));
        // No PersistAction, but parm-queries beside the name, asks for details. The version comes
        // back padded to 01 while the order stays 5.
        String reply = send(request(null, DeviceInfo.parm("PersistAsName", "wifi")
                + DeviceInfo.parmQuery("PersistAsVersion") + DeviceInfo.parmQuery("PersistAsOrder"), ""));
        assertTrue(reply.contains(DeviceInfo.parm("PersistAsVersion", "01") + DeviceInfo.parm("PersistAsOrder", "5")));

        // A characteristic-query of persist-details returns the whole record. An add without
        // ProfileMethod is recorded as 3.
        String whole = "<wap-provisioningdoc><characteristic type=\"PersistMgr\"><characteristic-query type=\"persist-details\">"
                + DeviceInfo.parm("PersistAsName", "wifi") + "</characteristic-query></characteristic></wap-provisioningdoc>";
        assertTrue(send(whole).contains(DeviceInfo.parm("PersistIfError", "true") + DeviceInfo.parm("ProfileMethod", "3")));
    }

    @Test
    public void unknownNamesAreReported() throws Exception {
        // Each kind of request has its own text for an unknown name: details, remove (action 2)
        // and disable (action 4).
        assertTrue(send(request(null, DeviceInfo.parm("PersistAsName", "none") + DeviceInfo.parmQuery("PersistAsOrder"), ""))
                .contains("An XML with the specified name was not found."));
        assertTrue(send(request("2", names("none", "1", "5"), "")).contains("not found in the database"));
        assertTrue(send(request("4", names("none", "1", "5"), "")).contains("The XML was not found"));
    }

    @Test
    public void versionQueryAnswersTheVersionName() throws Exception {
        String query = "<wap-provisioningdoc><characteristic type=\"PersistMgr\">" + DeviceInfo.parmQuery("Version")
                + "</characteristic></wap-provisioningdoc>";
        assertTrue(send(query).contains(DeviceInfo.parm("Version", "4.4")));
    }

    @Test
    public void handshakeMarksTheServiceStartedAndCancelsTheTimer() throws Exception {
        // Starts from a pending start with a ServiceStartTimer already running.
        StartPersistCSPService.servicePending = true;
        StartPersistCSPService.timer = new ServiceStartTimer(new StartPersistCSPService(), 10000, 500, app).start();
        // With AllBuildInCSPRegistered true, the reply carries the version, and the assertions
        // below check that nothing is persisted.
        String reply = send(add("wifi", "1", "5", WIFI), "AllBuildInCSPRegistered", "true");
        assertTrue(reply.contains(DeviceInfo.parm("Version", "4.4")));
        assertTrue(MxPersistCSPService.serviceStarted);
        assertFalse(MxPersistCSPService.allowTimer);
        // Twenty seconds of main-looper time pass, yet no start of MxPersistCSPService may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.toString(), new ComponentName(app, MxPersistCSPService.class).equals(started.getComponent()));
        }
        assertFalse(new File(STORE + "/05-wifi-01.xml").exists());
    }

    @Test
    public void otherCallersAreRefused() throws Exception {
        // The calling uid now maps to another package name.
        shadowOf(app.getPackageManager()).setNameForUid(AppHost.MXMF_UID, "com.example.other");
        assertTrue(send(add("wifi", "1", "5", WIFI)).contains("Caller is Unauthorized"));
        assertFalse(new File(STORE + "/05-wifi-01.xml").exists());
    }

    @Test
    public void newerDsdVersionIsRefused() throws Exception {
        // A PersistMgr version above 4.4 gets an error that carries the supported version 4.4.
        String reply = send(add("wifi", "1", "5", WIFI).replace("version=\"4.4\"", "version=\"5.0\""));
        assertTrue(reply.contains("desc=\"The DSD version is higher than current supported DSD\" type=\"PersistMgr\" version=\"4.4\""));
        assertFalse(new File(STORE + "/05-wifi-01.xml").exists());
    }

    @Test
    public void errorsInTheSubmissionRefuseAnAddUnlessPersistIfError() throws Exception {
        // ErrorInResults 1 refuses the add while PersistIfError is false. The same option with
        // add(), which sets PersistIfError to true, stores the file.
        String unless = request("1", names("wifi", "1", "5") + DeviceInfo.parm("PersistIfError", "false"), WIFI);
        assertTrue(send(unless, "ErrorInResults", "1").contains("Errors found and PersistIfError is false. XML was not added."));
        assertFalse(new File(STORE + "/05-wifi-01.xml").exists());
        send(add("wifi", "1", "5", WIFI), "ErrorInResults", "1");
        assertTrue(new File(STORE + "/05-wifi-01.xml").exists());
    }

    @Test
    public void badParmsGetTheirErrorReplies() throws Exception {
        // Each key is a request and each value is the desc its characteristic-error must carry.
        // HashMap iteration order is unspecified, so the cases run in no fixed order.
        Map<String, String> bad = new HashMap<>();
        bad.put(request("1", DeviceInfo.parm("PersistAsVersion", "1"), ""), "PersistAsName value is null");
        bad.put(request("1", names("", "1", "5"), ""), "PersistAsName value was not valid.");
        bad.put(request("1", names("wifi", "", "5"), ""), "PersistAsVersion value was not valid.");
        bad.put(request("1", names("wifi", "1", "x"), ""), "PersistAsOrder value was not valid.");
        bad.put(request("1", names("wifi", "1", "5") + DeviceInfo.parm("PersistIfError", "maybe"), ""), "PersistIfError value was not valid.");
        // Valid names, but no PersistIfError parm.
        bad.put(request("1", names("wifi", "1", "5"), ""), "PersistIfError value was null.");
        bad.put(request("7", names("wifi", "1", "5"), ""), "Incorrect action");
        // Without PersistAction, a name alone, with no parm-queries as in the details test, is
        // reported as a missing action.
        bad.put(request(null, DeviceInfo.parm("PersistAsName", "wifi"), ""), "PersistAction is missing");
        bad.put(request(null, DeviceInfo.parmQuery("PersistAsName"), ""), "PersistAsName cannot be a parm query");
        bad.put("<wap-provisioningdoc><characteristic type=\"PersistMgr\">" + DeviceInfo.parm("PersistAction", "1")
                + "</characteristic></wap-provisioningdoc>", "persist-details is missing");
        for (Map.Entry<String, String> each : bad.entrySet()) {
            String reply = send(each.getKey());
            assertTrue(reply, reply.contains("<characteristic-error desc=\"" + each.getValue() + "\""));
        }
        // None of these requests may leave more than one entry in the store.
        assertFalse(new File(STORE).exists() && new File(STORE).list().length > 1);
    }

    @Test
    public void orderAndVersionArePaddedToTwoDigits() throws Exception {
        send(add("pad", "3", "7", WIFI));
        // The test expects order 123 to be stored as 99 and version 123 as 01.
        send(add("long", "123", "123", WIFI));
        assertTrue(new File(STORE + "/07-pad-03.xml").exists());
        assertTrue(new File(STORE + "/99-long-01.xml").exists());
    }

    @Test
    public void profileMethodsTakeTheirOwnSource() throws Exception {
        // ProfileMethod 1 stores the decoded ProfileData, not the request itself.
        String stored = DeviceInfo.openDocument() + WIFI + DeviceInfo.closeDocument();
        String base64 = Base64.getEncoder().encodeToString(stored.getBytes("UTF-8"));
        String data = names("data", "1", "1") + DeviceInfo.parm("PersistIfError", "true") + DeviceInfo.parm("ProfileMethod", "1");
        send(request("1", data + DeviceInfo.parm("ProfileData", base64), ""));
        assertEquals(stored, read(STORE + "/01-data-01.xml"));
        // Text that is not Base64 and an absent ProfileData each get their own error.
        assertTrue(send(request("1", data + DeviceInfo.parm("ProfileData", "not base64!"), "")).contains("Error in decoding the XML."));
        assertTrue(send(request("1", data, "")).contains("ProfileData value is null"));

        File source = File.createTempFile("profile", ".xml");
        Files.write(source.toPath(), stored.getBytes("UTF-8"));
        String file = names("file", "1", "2") + DeviceInfo.parm("PersistIfError", "true") + DeviceInfo.parm("ProfileMethod", "2");
        // ProfileMethod 2 stores the content of the file named by ProfileFile. A path that does
        // not exist is reported as not found.
        send(request("1", file + DeviceInfo.parm("ProfileFile", source.getPath()), ""));
        assertEquals(stored, read(STORE + "/02-file-01.xml"));
        assertTrue(send(request("1", file + DeviceInfo.parm("ProfileFile", source.getPath() + ".gone"), ""))
                .contains("XML file to persist was not found."));
        source.delete();

        String input = names("input", "1", "3") + DeviceInfo.parm("PersistIfError", "true");
        // Without ProfileMethod, the stored XML is the InputXML option, here carrying WIFI, and
        // not the sent request.
        send(request("1", input, ""), "InputXML", request("1", input, WIFI));
        assertEquals(request("1", input, WIFI), read(STORE + "/03-input-01.xml"));
        // An InputXML with no characteristic besides PersistMgr is refused.
        assertTrue(send(request("1", input, ""), "InputXML", request("1", input, ""))
                .contains("No other characteristics to persist were found"));

        // ProfileMethod 4 is out of range. ProfileData or ProfileFile next to the default method 3
        // is rejected.
        assertTrue(send(request("1", input + DeviceInfo.parm("ProfileMethod", "4"), "")).contains("ProfileMethod must be 1, 2, or 3."));
        assertTrue(send(request("1", input + DeviceInfo.parm("ProfileData", base64), ""))
                .contains("ProfileData should not be present when ProfileMethod is not 1."));
        assertTrue(send(request("1", input + DeviceInfo.parm("ProfileFile", "/x"), ""))
                .contains("ProfileFile should not be present when ProfileMethod is not 2."));
    }
}
