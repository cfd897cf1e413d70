/*
 * Drives the persist service through a wiped app, a start after boot, old record stores and the
 * boot broadcasts, then checks what reaches the framework, the results file, system properties and
 * preferences. Most tests first store documents through a bound app. They then clear the
 * preferences and the recorded framework calls with persistThenReset, so only calls from the
 * following start are counted. startAfterBoot and preBoot set the properties and flags that a
 * reset device shows before the service or the broadcasts run. The sql helper and the folder moves
 * reshape the store into the layout an older app leaves.
 */
package com.symbol.mxmf.csp.persistmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemProperties;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.xml.parser.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The reset, boot and delayed start, and the rules they rest on. */
public class ResetAndBootTest extends HostedAppTestBase {

    /**
     * Characteristic bodies shared by the tests. Reapply drops POWER from what it sends back, and
     * USB with UsbModuleUsage 2 is what changes the unlock property.
     */
    static final String WIFI = characteristic("Wi-Fi", "WifiEnable", "1");
    static final String USB = characteristic("UsbMgr", "UsbModuleUsage", "2");
    static final String POWER = characteristic("PowerMgr", "ResetAction", "4");

    /** Persists the requests, then wipes the app data as an enterprise reset does. */
    private void persistThenReset(String... requests) throws Exception {
        IMxFrameworkService mxmf = AppHost.bindApp();
        for (String request : requests) {
            mxmf.runCommandWithParams(request, new HashMap());
        }
        // Dropping the Exists flag lets the next start reapply the store;
        // startAfterTheResetWasHandledOnlyRepliesReapplyDone shows what happens when it is set.
        preferences().edit().clear().commit();
        // Forgets the calls made while persisting, so assertions count only what the following
        // start sends.
        frameworkCalls.clear();
    }

    /** What a document holds inside its wap-provisioningdoc. */
    private static String content(String document) {
        // Cuts the open and close tags by their lengths, so the document must start and end with
        // exactly those strings.
        return document.substring(DeviceInfo.openDocument().length(), document.length() - DeviceInfo.closeDocument().length());
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("Persist_Prefs", 0);
    }

    /** Runs a statement on the record store, as an older app may have left it. */
    private static void sql(String statement, Object... values) {
        // Opens the database file directly, so a test can alter rows in ways the service itself
        // would not write.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(STORE + "/persistentXmlRecords", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, values);
        db.close();
    }

    private ServiceController<MxPersistCSPService> startAfterBoot() throws Exception {
        // Both steps mark a device fresh from a reset: the unlock property starts at 255, and
        // isValid is set as the PRE_BOOT_COMPLETED broadcast sets it in
        // bootUnlocksAndOpensTheWaitScreen.
        SystemProperties.set("sys.enterprise_unlock", "255");
        preferences().edit().putBoolean("isValid", true).commit();
        return AppHost.startService(new Intent(app, MxPersistCSPService.class));
    }

    @Test
    public void reapplySendsEachEnabledXmlBack() throws Exception {
        // usb is order 1 and wifi order 2; off is order 3, and the action 4 request that names it
        // keeps it from being sent back.
        persistThenReset(add("usb", "1", "1", USB + POWER), add("wifi", "1", "2", WIFI),
                add("off", "1", "3", WIFI), request("4", names("off", "1", "3"), ""));
        startAfterBoot();

        // Two reapplies in stored order, then one ReApplyDone with no document.
        assertEquals(3, frameworkCalls.size());
        // The stored usb document comes back without its PowerMgr part.
        assertEquals("{ReapplyByPersistMgr=1} " + add("usb", "1", "1", USB), frameworkCalls.get(0));
        assertEquals("{ReapplyByPersistMgr=1} " + add("wifi", "1", "2", WIFI), frameworkCalls.get(1));
        assertEquals("{ReApplyDone=true} null", frameworkCalls.get(2));
        // The results file joins the inner contents of each sent document into one document, in
        // the order sent.
        assertEquals(DeviceInfo.openDocument() + content(add("usb", "1", "1", USB)) + content(add("wifi", "1", "2", WIFI))
                + DeviceInfo.closeDocument(), read(STORE + "/MxFrameworkResults.xml"));
        // 253 is 255 with the bit of value 2 cleared, the change that UsbModuleUsage 2 brings;
        // compare usbMaskKeepsEveryBitWithoutUsbModuleUsageTwo.
        assertEquals("253", SystemProperties.get("sys.enterprise_unlock"));
        assertTrue(preferences().getBoolean("Exists", false));
        // The last broadcast closes the wait screen opened at boot.
        assertEquals("DISMISS_DIALOG", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void reapplyWithoutTheFrameworkIsLeftForTheNextStart() throws Exception {
        persistThenReset(add("wifi", "1", "2", WIFI));
        SystemProperties.set("sys.enterprise_unlock", "255");
        preferences().edit().putBoolean("isValid", true).commit();
        // The framework goes away after it connects, before the reapply task runs.
        CountDownLatch gone = AppHost.holdTasks();
        // Built by hand rather than through AppHost.startService, so the test can reach the
        // connection between binding and the reapply task; holdTasks keeps that task waiting on
        // the latch.
        ServiceController<MxPersistCSPService> service = Robolectric.buildService(MxPersistCSPService.class).create().startCommand(0, 1);
        // Runs the bind callback, so the framework is connected before it is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        service.get().connection.onServiceDisconnected(null);
        gone.countDown();
        AppHost.awaitTasks();
        // The held task finds no framework, sends nothing and leaves Exists unset, so the store is
        // still due.
        assertTrue(frameworkCalls.isEmpty());
        assertFalse(preferences().getBoolean("Exists", false));

        // It comes back and starts the service again.
        service.startCommand(0, 2);
        // The second start command binds again and runs the reapply that was left.
        AppHost.awaitTasks();
        assertEquals("{ReapplyByPersistMgr=1} " + add("wifi", "1", "2", WIFI), frameworkCalls.get(0));
        assertTrue(preferences().getBoolean("Exists", false));
    }

    @Test
    public void usbMaskKeepsEveryBitWithoutUsbModuleUsageTwo() throws Exception {
        // UsbModuleUsage 1 instead of 2: the unlock value stays 255 while both documents are still
        // reapplied.
        persistThenReset(add("wifi", "1", "2", WIFI), add("usb", "1", "1", characteristic("UsbMgr", "UsbModuleUsage", "1")));
        startAfterBoot();
        assertEquals("255", SystemProperties.get("sys.enterprise_unlock"));
        // Two reapplies plus ReApplyDone.
        assertEquals(3, frameworkCalls.size());
    }

    @Test
    public void startAfterTheResetWasHandledOnlyRepliesReapplyDone() throws Exception {
        persistThenReset(add("wifi", "1", "2", WIFI));
        preferences().edit().putBoolean("Exists", true).commit();
        ServiceController<MxPersistCSPService> service = AppHost.startService(new Intent(app, MxPersistCSPService.class));
        // Only the ReApplyDone reply, with no document, reaches the framework.
        assertEquals(1, frameworkCalls.size());
        assertEquals("{ReApplyDone=true} null", frameworkCalls.get(0));
        // As on a device, a connection that is bound already is not called back again.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"));
        // The bound connection is not called again, yet one more ReApplyDone goes out, so it
        // follows each start command rather than each connect.
        service.startCommand(0, 2);
        assertEquals(2, frameworkCalls.size());
        // No reapply happened, so no results file is written.
        assertFalse(new File(STORE + "/MxFrameworkResults.xml").exists());
    }

    @Test
    public void oldRecordStoreMovesAndGetsItsPermissions() throws Exception {
        persistThenReset(add("wifi", "1", "2", WIFI));
        // An older store may keep a version as it was given, and its file named with it.
        sql("UPDATE xmlRecords SET version = ? WHERE name = ?", "1", "wifi");
        Files.move(Paths.get(STORE, "02-wifi-01.xml"), Paths.get(STORE, "02-wifi-1.xml"));
        Files.createDirectories(Paths.get(OLD_STORE));
        // The whole store moves under the old location.
        Files.move(Paths.get(STORE), Paths.get(OLD_STORE, "persistmgr"));
        // Counted before the start, so only the commands issued by the move are measured.
        int commandsBefore = runner.commands.size();

        ServiceController<MxPersistCSPService> service = AppHost.startService(new Intent(app, MxPersistCSPService.class));
        // The store returns to its current place with the old file name unchanged.
        assertTrue(new File(STORE + "/02-wifi-1.xml").exists());
        assertFalse(service.get().dbUpgraded);
        // chmod and chown for the folder and for each of its two files
        assertTrue(runner.commands.size() - commandsBefore >= 6);
        assertEquals("{ReapplyByPersistMgr=1} " + add("wifi", "1", "2", WIFI), frameworkCalls.get(0));
        String list = AppHost.bindApp().runCommandWithParams(LIST, new HashMap());
        // The listing keeps the version as stored, 1, not padded.
        assertTrue(list, list.contains(DeviceInfo.parm("PersistAsName", "wifi") + DeviceInfo.parm("PersistAsVersion", "1")));
    }

    @Test
    public void oldRecordStoreKeepsEveryRowWhenOneCannotBeRead() throws Exception {
        persistThenReset(add("usb", "1", "1", USB), add("wifi", "1", "2", WIFI));
        // A null reapply column makes the usb row unreadable.
        sql("UPDATE xmlRecords SET reapply = NULL WHERE name = ?", "usb");
        Files.createDirectories(Paths.get(OLD_STORE));
        Files.move(Paths.get(STORE), Paths.get(OLD_STORE, "persistmgr"));
        // With Exists set, the start skips the reapply, so the query sees only the result of the
        // move.
        preferences().edit().putBoolean("Exists", true).commit();

        AppHost.startService(new Intent(app, MxPersistCSPService.class));
        // A parm-query asks for wifi's order; wifi must keep order 2 even though the row before it
        // failed.
        String details = AppHost.bindApp().runCommandWithParams(request(null, DeviceInfo.parm("PersistAsName", "wifi")
                + DeviceInfo.parmQuery("PersistAsOrder"), ""), new HashMap());
        assertTrue(details, details.contains(DeviceInfo.parm("PersistAsOrder", "2")));
    }

    /** A stored document, the properties of a reset device, and PRE_BOOT_COMPLETED. */
    private void preBoot(String rebootCount) throws Exception {
        persistThenReset(add("wifi", "1", "2", WIFI));
        SystemProperties.set("sys.enterprise_unlock", "255");
        // The reboot count decides whether this boot counts as the first after the reset: 0 in one
        // test, 3 in the other.
        SystemProperties.set("persist.sys.reboot_count", rebootCount);
        app.sendBroadcast(new Intent("android.intent.action.PRE_BOOT_COMPLETED"));
        // Delivers the broadcast on the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootUnlocksAndOpensTheWaitScreen() throws Exception {
        preBoot("0");
        // On the first boot the unlock property is cleared to 0 and isValid is set for the delayed
        // start.
        assertEquals("0", SystemProperties.get("sys.enterprise_unlock"));
        assertTrue(preferences().getBoolean("isValid", false));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // BOOT_COMPLETED then opens the wait screen.
        assertEquals(DialogDisplayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootAfterAnotherRebootLeavesTheUnlockAlone() throws Exception {
        preBoot("3");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With reboot count 3, neither the property change nor the screen happens.
        assertEquals("255", SystemProperties.get("sys.enterprise_unlock"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void waitScreenHoldsTheDeviceAwakeUntilDismissed() {
        ActivityController<DialogDisplayActivity> screen = Robolectric.buildActivity(DialogDisplayActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please Wait...", shadowOf((android.app.ProgressDialog) dialog).getMessage().toString());
        // The wake lock is taken when the screen shows.
        assertTrue(screen.get().wakeLock.isHeld());

        // DISMISS_DIALOG is the broadcast the service sends after reapply.
        app.sendBroadcast(new Intent("DISMISS_DIALOG"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.get().wakeLock.isHeld());
        assertTrue(screen.get().isFinishing());

        // A screen that closes before DISMISS_DIALOG arrives lets go of the wake lock too.
        ActivityController<DialogDisplayActivity> closed = Robolectric.buildActivity(DialogDisplayActivity.class).setup();
        // Closing through the lifecycle alone must release the lock.
        closed.pause().stop().destroy();
        assertFalse(closed.get().wakeLock.isHeld());
    }

    @Test
    public void startBroadcastStartsTheServiceOnceTheTimerRunsOut() {
        // BOOT_COMPLETED alone, without the pre-boot step, still schedules the service start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Advances the main looper's clock by one second, so the delayed start must fire within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MxPersistCSPService.class.getName(), started.getComponent().getClassName());
        // The service records its own start in a static flag.
        assertTrue(MxPersistCSPService.serviceStarted);
    }
}
