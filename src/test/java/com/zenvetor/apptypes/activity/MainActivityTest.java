/*
 * Robolectric tests of the main screen after a stub splash run. They check the user's types, their
 * scores and the selections, both sort buttons, a search that succeeds and then one that fails,
 * and refresh with its progress bar. They also check installs and removals arriving as package
 * broadcasts, and the rate prompt over repeated opens. setUp installs three apps, which gives the
 * grid its three types.
 */
package com.zenvetor.apptypes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannedString;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.InitLoader;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.model.UserAppType;
import com.zenvetor.apptypes.stub.AppStart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        AppStart.backend().catalog.lastVersionCode = 14;
        AppStart.installApp("org.example.journal");
        AppStart.installApp("org.example.weather");
        AppStart.installApp("org.example.camera");
    }

    private void openMain() throws Exception {
        Intent main = AppStart.runSplash(true, new ArrayList<>());
        mMain = Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private List<String> shown(int id, int textId) {
        // Idles the main looper for 100 ms so notify calls and posted work reach the rows before
        // they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = mMain.findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Collects one text view from each row the list has laid out.
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void showsTheUsersTypesAndSelectionsAndSortsThem() throws Exception {
        openMain();

        assertEquals(List.of("Note taking", "Camera", "Weather"), shown(R.id.user_app_types, R.id.app_type_name));
        assertEquals(List.of("7 apps", "2 apps", "2 apps"), shown(R.id.user_app_types, R.id.app_type_score));
        assertEquals(List.of("Get organised", "Travel light"), shown(R.id.selections, R.id.title));
        // Install-date order puts Note taking last. Bad-score order brings back the starting
        // order, so the grid opens in bad-score order.
        mMain.findViewById(R.id.sort_install_date).performClick();
        assertEquals(List.of("Camera", "Weather", "Note taking"), shown(R.id.user_app_types, R.id.app_type_name));
        mMain.findViewById(R.id.sort_bad_score).performClick();
        assertEquals(List.of("Note taking", "Camera", "Weather"), shown(R.id.user_app_types, R.id.app_type_name));
    }

    @Test
    public void searchShowsTheMatchesAndAFailedOneKeepsThem() throws Exception {
        openMain();
        EditText search = mMain.findViewById(R.id.search);

        search.setText("game");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.waitFor(() -> ((RecyclerView) mMain.findViewById(R.id.searched_app_types)).getChildCount() > 0 ? true : null);
        assertEquals(List.of("Board games"), shown(R.id.searched_app_types, R.id.app_type_name));

        // A blank query makes the stub request fail; SearchAppTypes then gets null and keeps Board
        // games on screen.
        search.setText(" ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.waitFor(() -> ShadowToast.showedToast("There was a problem with the request") ? true : null);
        assertEquals(List.of("Board games"), shown(R.id.searched_app_types, R.id.app_type_name));
    }

    @Test
    public void refreshShowsProgressThenTheReloadedApps() throws Exception {
        openMain();
        // Chess is installed after the screen has opened, so only the refresh can bring Board
        // games into the grid.
        AppStart.installApp("org.example.chess");
        View progress = mMain.findViewById(R.id.progress);

        mMain.findViewById(R.id.refresh).performClick();

        // Right after the click, before the reload has finished, the progress bar is visible.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppStart.waitFor(() -> progress.getVisibility() == View.GONE ? true : null);
        assertTrue(shown(R.id.user_app_types, R.id.app_type_name).contains("Board games"));
    }

    /**
     * Delivers to the receivers that the manifest registers for the action: Robolectric registers
     * them by action alone, so it matches no broadcast that carries a package URI.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(action, Uri.parse("package:org.example.notes"));
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers whose filter has the action are called, each with the package URI
            // intent.
            if (receiver.intentFilter.hasAction(action)) {
                receiver.broadcastReceiver.onReceive(RuntimeEnvironment.getApplication(), intent);
            }
        }
        // Runs the work the receivers posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int firstScoreColor() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = mMain.findViewById(R.id.user_app_types);
        // Background color of the first type's score label.
        return ((ColorDrawable) list.getChildAt(0).findViewById(R.id.app_type_score).getBackground()).getColor();
    }

    /** The main screen is stopped while each change is made, as when another screen is in front. */
    @Test
    public void installsAndRemovalsReachTheSavedListAndTheMainScreen() throws Exception {
        // The controller is kept so the test can stop and restart the screen around each change.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppStart.runSplash(true, new ArrayList<>())).setup();
        mMain = main.get();
        UserAppType notes = InitLoader.getInstance().getUserAppTypes().get(0);
        assertEquals(3, notes.getScore());
        // The highlight color for score 3, compared again after the removal.
        int highlight = firstScoreColor();

        main.pause().stop();
        // Its label is styled text, as a label resource with markup gives.
        AppStart.installApp("org.example.notes");
        shadowOf(mMain.getPackageManager()).getInternalMutablePackageInfo("org.example.notes").applicationInfo.nonLocalizedLabel = new SpannedString("Quick Notes");
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        // The broadcast alone updates DataManager and InitLoader's list while the screen is
        // stopped, and the score drops from 3 to 1.
        assertTrue(DataManager.getInstance().getPackageNames().contains("org.example.notes"));
        notes = InitLoader.getInstance().getUserAppTypes().get(0);
        assertTrue(notes.containsApp("org.example.notes"));
        assertEquals(1, notes.getScore());
        main.restart().start().resume();
        // After resuming, the score background for 1 is white, no longer the highlight.
        assertEquals(ContextCompat.getColor(mMain, R.color.white), firstScoreColor());

        main.pause().stop();
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertFalse(DataManager.getInstance().getPackageNames().contains("org.example.notes"));
        assertFalse(InitLoader.getInstance().getUserAppTypes().get(0).containsApp("org.example.notes"));
        main.restart().start().resume();
        // With the app removed, the first type's original color comes back.
        assertEquals(highlight, firstScoreColor());
    }

    @Test
    public void ratePromptOnThe5thAnd8thOpenUntilRated() throws Exception {
        List<Dialog> prompts = new ArrayList<>();
        // Eleven opens. The prompt on open 5 is put off with rateLater and the one on open 8 is
        // closed with neverRate, so no further prompt shows through open 11.
        for (int open = 1; open <= 11; open++) {
            Dialog before = ShadowDialog.getLatestDialog();
            Robolectric.buildActivity(MainActivity.class).setup();
            Dialog prompt = ShadowDialog.getLatestDialog();
            if (prompt != before) {
                prompts.add(prompt);
                prompt.findViewById(open == 5 ? R.id.rateLater : R.id.neverRate).performClick();
            }
        }
        assertEquals(2, prompts.size());
        // The rateLater button closed the first prompt.
        assertFalse(prompts.get(0).isShowing());
        assertTrue(AppTypes.isAppRated(RuntimeEnvironment.getApplication()));

        // With the rated flag cleared, showRateDialog shows the dialog again; its rate button
        // opens this app's store page and sets the flag.
        AppTypes.setAppRated(RuntimeEnvironment.getApplication(), false);
        AppTypes.showRateDialog(mMain = Robolectric.buildActivity(MainActivity.class).setup().get(), true);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zenvetor.apptypes", shadowOf(mMain).getNextStartedActivity().getDataString());
        assertTrue(AppTypes.isAppRated(mMain));
    }
}
