// The host's part of a start, under Robolectric: it starts the backend stub on this machine, gives
// the device its installed launcher apps, launches the app and answers its prompts as a user would,
// printing each prompt and toast met, then what the main screen shows, then the screens that a tap
// on its first app type and on its first selection open.
// Inputs (system properties): apps (package names, comma-separated), consent (accept or refuse),
// lastVersionCode (the catalog's, by default its own), query (a search on the main screen).
package com.zenvetor.apptypes.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.activity.AppTypeActivity;
import com.zenvetor.apptypes.activity.MainActivity;
import com.zenvetor.apptypes.activity.SelectionActivity;
import com.zenvetor.apptypes.activity.SplashActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static BackendStub sBackend;
    private static int sInstalls;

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
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        pm.getInternalMutablePackageInfo(packageName).firstInstallTime = ++sInstalls * 1000L;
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
        for (String app : System.getProperty("apps", "org.example.journal,org.example.weather,org.example.camera,com.other.app").split(",")) {
            installApp(app);
        }
        boolean accept = !"refuse".equals(System.getProperty("consent"));
        List<String> met = new ArrayList<>();
        Intent main = runSplash(accept, met);
        for (String line : met) {
            System.out.println(line);
        }
        System.out.println("Opened: " + main.getComponent().getShortClassName());
        MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        printList(mainScreen, R.id.user_app_types, "Your app types:");
        printList(mainScreen, R.id.selections, "Selections:");
        mainScreen.findViewById(R.id.sort_install_date).performClick();
        printList(mainScreen, R.id.user_app_types, "Your app types, newest install first:");
        mainScreen.findViewById(R.id.sort_bad_score).performClick();
        printList(mainScreen, R.id.user_app_types, "Your app types, worst ranked first:");
        EditText search = mainScreen.findViewById(R.id.search);
        search.setText(System.getProperty("query", "game"));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = mainScreen.findViewById(R.id.searched_app_types);
        int[] ticks = {0};
        waitFor(() -> found.getChildCount() > 0 || ++ticks[0] > 20 ? found : null);
        printList(mainScreen, R.id.searched_app_types, "Search \"" + search.getText() + "\":");
        RecyclerView types = mainScreen.findViewById(R.id.user_app_types);
        if (types.getChildCount() > 0) {
            types.getChildAt(0).performClick();
            AppTypeActivity typeScreen = Robolectric.buildActivity(AppTypeActivity.class, shadowOf(mainScreen).getNextStartedActivity()).setup().get();
            RecyclerView apps = typeScreen.findViewById(R.id.recycler_view);
            waitFor(() -> apps.getChildCount() > 0 ? apps : null);
            printList(typeScreen, R.id.recycler_view, "Tapped " + typeScreen.getSupportActionBar().getTitle() + ", its first apps:");
        }
        RecyclerView selections = mainScreen.findViewById(R.id.selections);
        if (selections.getChildCount() > 0) {
            selections.getChildAt(0).performClick();
            SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class, shadowOf(mainScreen).getNextStartedActivity()).setup().get();
            printList(selection, R.id.recycler_view, "Tapped " + selection.getSupportActionBar().getTitle() + ", its app types:");
        }
    }

    /** Prints each row's texts as shown. */
    private void printList(Activity activity, int id, String heading) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println(heading);
        RecyclerView list = activity.findViewById(id);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder(" ");
            for (int text : new int[] {R.id.app_type_name, R.id.app_type_score, R.id.title, R.id.name_app, R.id.price, R.id.install_app}) {
                TextView view = list.getChildAt(i).findViewById(text);
                if (view != null) {
                    row.append(' ').append(view.getText());
                }
            }
            System.out.println(row);
        }
    }

    /**
     * Launches the splash, answers the consent prompt and cancels any update prompt, noting in met
     * each prompt, answer and toast, and returns the intent of the screen it opens; a splash that
     * has finished is then stopped and destroyed, as the system does.
     */
    public static Intent runSplash(boolean accept, List<String> met) throws InterruptedException {
        int[] toasts = {ShadowToast.shownToastCount()};
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        met.add("Prompt: " + shadowOf(consent).getMessage());
        met.add("  answered " + (accept ? "accept" : "refuse"));
        consent.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent next = waitFor(() -> {
            if (ShadowToast.shownToastCount() > toasts[0]) {
                toasts[0] = ShadowToast.shownToastCount();
                met.add("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                met.add("Prompt: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                met.add("  answered cancel");
                ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            return shadowOf(splash).getNextStartedActivity();
        });
        if (splash.isFinishing()) {
            controller.pause().stop().destroy();
        }
        return next;
    }
}
