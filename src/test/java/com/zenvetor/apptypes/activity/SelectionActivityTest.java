/*
 * Drives the app under Robolectric from the splash to the main screen and on to the first
 * selection's screen, then checks that screen's title, subtitle and two app-type rows. It then
 * switches the rows to grid and back to list, and checks the subject and text of the share it
 * starts. Each screen is built from the intent the previous one started, so the steps must run in
 * this order.
 */
package com.zenvetor.apptypes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.stub.AppStart;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionActivityTest {

    @Test
    public void showsItsTypesAsListOrGridAndSharesItsTitleAndUrl() throws Exception {
        // At 14 the splash shows no update prompt, whereas SplashActivityTest gets one at 15, so
        // runSplash meets only the consent prompt here.
        AppStart.backend().catalog.lastVersionCode = 14;
        AppStart.installApp("org.example.budget");
        // runSplash accepts consent and waits until the splash starts an activity, then returns
        // that intent; setup() takes MainActivity through create, start and resume so its lists
        // are laid out before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.runSplash(true, new ArrayList<>())).setup().get();
        ((RecyclerView) main.findViewById(R.id.selections)).getChildAt(0).performClick();
        // The click on the first selection row starts SelectionActivity; getNextStartedActivity
        // hands back that intent, from which the screen is built.
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView types = selection.findViewById(R.id.recycler_view);

        assertEquals("Get organised", ((TextView) selection.findViewById(R.id.title)).getText().toString());
        assertEquals("Notes and budgets", ((TextView) selection.findViewById(R.id.sub_title)).getText().toString());
        assertEquals(2, types.getChildCount());
        assertEquals("Note taking", ((TextView) types.getChildAt(0).findViewById(R.id.app_type_name)).getText().toString());
        assertEquals("Track what you spend.", ((TextView) types.getChildAt(1).findViewById(R.id.app_type_description)).getText().toString());

        selection.findViewById(R.id.action_view_grid).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(types.getChildAt(1).findViewById(R.id.card_view));
        selection.findViewById(R.id.action_view_list).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(types.getChildAt(1).findViewById(R.id.card_view));

        selection.findViewById(R.id.action_share).performClick();
        // The share is wrapped in a chooser, so the intent carrying the subject and text is read
        // from the chooser's EXTRA_INTENT.
        Intent share = shadowOf(selection).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get organised", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Discover the selection \"Get organised\"\n\nhttp://www.catalog.example/en/selection/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
