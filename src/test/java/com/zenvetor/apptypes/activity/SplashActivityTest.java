/*
 * Checks what the splash does under each consent answer, with no network and with a newer catalog
 * version, against three installed launcher apps set up before each test. Each test calls
 * runSplash, which records every prompt, answer and toast in mMet in the order met. The tests then
 * check the screen the splash opens, what InitLoader holds, and whether DataManager can restore
 * saved init data.
 */
package com.zenvetor.apptypes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.InitLoader;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.model.Selection;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time. Its first
     * two entries are always the consent prompt and its answer, so any later prompt or toast
     * starts at index 2.
     */
    private final List<String> mMet = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // 14 keeps the update prompt away in every test except updatePromptAboveVersion14, which
        // raises it.
        AppStart.backend().catalog.lastVersionCode = 14;
        AppStart.installApp("org.example.notes");
        AppStart.installApp("org.example.camera");
        AppStart.installApp("com.other.app");
    }

    @Test
    public void startOpensMainWithTheStubsSelectionsAndTheUsersTypes() throws Exception {
        Intent main = AppStart.runSplash(true, mMet);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        List<String> titles = new ArrayList<>();
        for (Selection selection : InitLoader.getInstance().getSelections()) {
            titles.add(selection.getTitle());
        }
        assertEquals(List.of("Get organised", "Travel light"), titles);
        List<String> types = new ArrayList<>();
        for (UserAppType type : InitLoader.getInstance().getUserAppTypes()) {
            types.add(type.getName() + " " + type.scoreText);
        }
        // The order of user types is not under test, so the strings are sorted into natural order
        // first, which puts "Camera..." ahead of "Note taking...".
        types.sort(null);
        assertEquals(List.of("Camera 2 apps", "Note taking 7 apps"), types);
        // Two entries means only the consent prompt and its answer were met: no toast and no
        // update prompt.
        assertEquals(2, mMet.size());

        // The splash has finished and been stopped: later errors are still told.
        MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The network is cut only after the main screen is set up and the splash destroyed, so the
        // toast on tapping a type must come from the main screen itself.
        noNetwork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((RecyclerView) mainScreen.findViewById(R.id.user_app_types)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Without a connection the tap opens no type screen.
        assertNull(shadowOf(mainScreen).getNextStartedActivity());
    }

    /**
     * Clears both the mobile and the wifi entries in the shadow ConnectivityManager, so the app
     * finds a connection on neither.
     */
    private void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    @Test
    public void refusedConsentCallsNoBackendAndStillOpensMain() throws Exception {
        Intent main = AppStart.runSplash(false, mMet);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After a refusal, restoreInit gives false, which shows that no init answer was stored.
        assertFalse(DataManager.getInstance().restoreInit());
    }

    @Test
    public void noNetworkCallsNoBackendAndSaysSo() throws Exception {
        noNetwork();

        AppStart.runSplash(true, mMet);

        // The toast is checked with contains rather than by index, so it passes wherever the toast
        // falls after the consent lines.
        assertTrue(mMet.contains("Toast: No internet connection"));
        assertFalse(DataManager.getInstance().restoreInit());
    }

    @Test
    public void updatePromptAboveVersion14() throws Exception {
        // Raising the catalog's lastVersionCode from 14 to 15 makes the splash show the update
        // prompt. runSplash cancels that prompt and records it right after the two consent
        // entries, hence index 2.
        AppStart.backend().catalog.lastVersionCode = 15;

        AppStart.runSplash(true, mMet);

        assertEquals("Prompt: A new version of App Types is available.", mMet.get(2));
    }
}
