// The host's part of a start, under Robolectric: it starts the backend stub on this machine, gives
// the device its installed launcher apps, launches the app and answers its prompts as a user would,
// printing each prompt and toast met and then what the main screen shows.
// Inputs (system properties): apps (package names, comma-separated), consent (accept or refuse),
// lastVersionCode (the catalog's, by default its own).
package com.zenvetor.apptypes.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zenvetor.apptypes.InitLoader;
import com.zenvetor.apptypes.activity.MainActivity;
import com.zenvetor.apptypes.activity.SplashActivity;
import com.zenvetor.apptypes.model.Selection;
import com.zenvetor.apptypes.model.UserAppType;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static BackendStub sBackend;
    private static int sInstalls;
    private int mToasts;

    /** The one backend stub of this run; the app is pointed at it before its first request. */
    public static BackendStub backend() throws IOException {
        if (sBackend == null) {
            sBackend = new BackendStub(0);
            System.setProperty("apptypes.backendUrl", sBackend.baseUrl());
        }
        return sBackend;
    }

    /** Installs a package with a launcher activity, each one later than the one before. */
    public static void installApp(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).firstInstallTime = ++sInstalls * 1000L;
    }

    /** Runs the main looper's clock on, with real time for the app's threads, until there is an answer. */
    public static <T> T waitFor(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T t = answer.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not get there");
    }

    @Test
    public void start() throws Exception {
        backend();
        if (System.getProperty("lastVersionCode") != null) {
            sBackend.catalog.lastVersionCode = Integer.valueOf(System.getProperty("lastVersionCode"));
        }
        for (String app : System.getProperty("apps", "org.example.notes,org.example.weather,org.example.rain,com.other.app").split(",")) {
            installApp(app);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Prompt: " + shadowOf(consent).getMessage());
        boolean accept = !"refuse".equals(System.getProperty("consent"));
        System.out.println("  answered " + (accept ? "accept" : "refuse"));
        consent.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent main = waitFor(() -> {
            printToasts();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                System.out.println("Prompt: " + ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
                System.out.println("  answered cancel");
                ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            return shadowOf(splash).getNextStartedActivity();
        });
        printToasts();
        System.out.println("Opened: " + main.getComponent().getShortClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        System.out.println("Your app types:");
        for (UserAppType type : InitLoader.getInstance().getUserAppTypes()) {
            System.out.println("  " + type.getName() + " (" + type.scoreText + ")");
        }
        System.out.println("Selections:");
        for (Selection selection : InitLoader.getInstance().getSelections()) {
            System.out.println("  " + selection.getTitle());
        }
    }

    private void printToasts() {
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
