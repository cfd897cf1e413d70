package com.symbol.mxmf.csp.persistmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemProperties;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.mxmf.MxFrameworkService;
import com.symbol.mxmf.MxFrameworkServiceStub;
import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.osx.proxyframework.PrivilegedCommandRunnerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start command's host: Robolectric plays Android and this class does what the device does
 * around the app, and no more. Run by ./start (see README); plain "mvn test" skips it.
 *   send FILE [NAME=VALUE ...]   the framework binds the service and sends FILE with the options
 *   boot [PROPERTY=VALUE ...]    a boot after an enterprise reset, then the framework starts the service again
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static final int MXMF_UID = 10077;

    /**
     * Binds the privileged runner stand-in for the helper's intent and the framework stand-in for
     * bindMxFramework, and names the calling uid com.symbol.mxmf.
     */
    public static PrivilegedCommandRunnerProxy installHosts(MxFrameworkServiceStub framework) {
        Application app = RuntimeEnvironment.getApplication();
        PrivilegedCommandRunnerProxy runner = new PrivilegedCommandRunnerProxy();
        Intent runnerIntent = new Intent(IPrivilegedCommandRunner.class.getName())
                .setPackage(IPrivilegedCommandRunner.class.getPackage().getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(runnerIntent,
                new ComponentName(runnerIntent.getPackage(), runnerIntent.getAction()), runner);
        Intent mxmf = new Intent().setComponent(new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mxmf, mxmf.getComponent(), framework);
        ShadowBinder.setCallingUid(MXMF_UID);
        shadowOf(app.getPackageManager()).setNameForUid(MXMF_UID, "com.symbol.mxmf");
        return runner;
    }

    /** Waits until the app's background tasks queued so far have run, idling the main looper meanwhile. */
    public static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        for (int i = 0; i < 600 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service and binds it as the framework does. */
    public static IMxFrameworkService bindApp() throws InterruptedException {
        MxPersistCSPService service = Robolectric.buildService(MxPersistCSPService.class).create().get();
        awaitTasks();
        return MxFrameworkServiceStub.asInterface(service.onBind(new Intent()));
    }

    /** Holds the app's background tasks queued from now on until the latch is counted down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /**
     * Creates and starts the service as Android does: both run before its background task looks
     * for the runner.
     */
    public static ServiceController<MxPersistCSPService> startService(Intent intent) throws InterruptedException {
        CountDownLatch started = holdTasks();
        ServiceController<MxPersistCSPService> service =
                Robolectric.buildService(MxPersistCSPService.class, intent).create().startCommand(0, 1);
        started.countDown();
        awaitTasks();
        return service;
    }

    @Test
    public void run() throws Exception {
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("start.args")));
        String cwd = System.getProperty("start.cwd", ".");
        if (args.size() >= 2 && args.get(0).equals("send")) {
            send(cwd, args);
        } else if (args.size() >= 1 && args.get(0).equals("boot")) {
            boot(args);
        } else {
            throw new IllegalArgumentException("usage: ./start send FILE [NAME=VALUE ...] | ./start boot [PROPERTY=VALUE ...]");
        }
    }

    private static String read(String cwd, String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(cwd).resolve(path)), "UTF-8");
    }

    private void send(String cwd, List<String> args) throws Exception {
        installHosts(new MxFrameworkService());
        Map<String, String> options = new HashMap<>();
        for (String option : args.subList(2, args.size())) {
            String[] pair = option.split("=", 2);
            options.put(pair[0], pair[1].startsWith("@") ? read(cwd, pair[1].substring(1)) : pair[1]);
        }
        System.out.println(bindApp().runCommandWithParams(read(cwd, args.get(1)), options));
    }

    private void boot(List<String> args) throws Exception {
        for (String property : args.subList(1, args.size())) {
            String[] pair = property.split("=", 2);
            SystemProperties.set(pair[0], pair[1]);
        }
        installHosts(new MxFrameworkService());
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        app.sendBroadcast(new Intent("android.intent.action.PRE_BOOT_COMPLETED"));
        shadowOf(main).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(main).idle();

        Intent screenIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<DialogDisplayActivity> screen = screenIntent == null ? null
                : Robolectric.buildActivity(DialogDisplayActivity.class, screenIntent).setup();
        System.out.println("wait screen opened: " + (screen != null));

        shadowOf(main).idleFor(Duration.ofSeconds(2));
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent == null) {
            System.out.println("the service was not started");
            return;
        }
        ServiceController<MxPersistCSPService> service = startService(serviceIntent);
        for (int i = 0; i < 100 && screen != null && !screen.get().isFinishing(); i++) {
            shadowOf(main).idle();
            Thread.sleep(100);
        }
        System.out.println("wait screen closed: " + (screen != null && screen.get().isFinishing()));

        // The framework comes up again and starts the service.
        service.startCommand(0, 2);
        awaitTasks();

        File results = new File(MxPersistCSPService.persistMgrDir, "MxFrameworkResults.xml");
        System.out.println("MxFrameworkResults.xml: " + (results.exists() ? read(".", results.getPath()) : "(none)"));
        System.out.println("sys.enterprise_unlock=" + SystemProperties.get("sys.enterprise_unlock"));
    }
}
