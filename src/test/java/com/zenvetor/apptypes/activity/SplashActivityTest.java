package com.zenvetor.apptypes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.InitLoader;
import com.zenvetor.apptypes.model.Selection;
import com.zenvetor.apptypes.model.UserAppType;
import com.zenvetor.apptypes.stub.AppStart;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity mSplash;
    private final List<String> mPrompts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStart.backend().catalog.lastVersionCode = 14;
        AppStart.installApp("org.example.notes");
        AppStart.installApp("org.example.camera");
        AppStart.installApp("com.other.app");
    }

    /** Launches the splash, answers the consent prompt, cancels any update prompt, and returns what it opens. */
    private Intent start(boolean accept) throws Exception {
        mSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        return AppStart.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                mPrompts.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            return shadowOf(mSplash).getNextStartedActivity();
        });
    }

    @Test
    public void startOpensMainWithTheStubsSelectionsAndTheUsersTypes() throws Exception {
        Intent main = start(true);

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
        types.sort(null);
        assertEquals(List.of("Camera 2 apps", "Note taking 7 apps"), types);
        assertTrue(mPrompts.isEmpty());
    }

    @Test
    public void refusedConsentCallsNoBackendAndStillOpensMain() throws Exception {
        Intent main = start(false);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(DataManager.getInstance(mSplash).restoreInit());
    }

    @Test
    public void noNetworkCallsNoBackendAndSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        start(true);

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.getInstance(mSplash).restoreInit());
    }

    @Test
    public void updatePromptOnlyAboveVersion14() throws Exception {
        AppStart.backend().catalog.lastVersionCode = 15;
        start(true);
        assertEquals(List.of("A new version of App Types is available."), mPrompts);
    }
}
