/*
 * Robolectric tests of the app type screen, reached as a user would reach it. The AppStart stub
 * runs the splash and opens the main screen, the test taps the first user type, and the started
 * intent is opened as AppTypeActivity. The tests check the rows, paging on scroll, uninstalling
 * through onActivityResult, the open button with no launcher screen, an unknown type id, and a
 * screenshot tap opening ScreenActivity. Before each test, the notes app is installed.
 */
package com.zenvetor.apptypes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetor.apptypes.R;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTypeActivityTest {
    private AppTypeActivity mScreen;
    private RecyclerView mApps;

    @Before
    public void setUp() throws Exception {
        AppStart.backend().catalog.lastVersionCode = 14;
        // With this package installed, Quick Notes is the one row showing Uninstall and Open.
        AppStart.installApp("org.example.notes");
    }

    /** Opens the main screen's first user type (Note taking) as a tap on it does. */
    private void openNoteTaking() throws Exception {
        // The main screen is built from the intent that AppStart.runSplash returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.runSplash(true, new ArrayList<>())).setup().get();
        RecyclerView types = main.findViewById(R.id.user_app_types);
        types.getChildAt(0).performClick();
        open(shadowOf(main).getNextStartedActivity());
        // waitFor keeps polling while the lambda returns null, here until the background load has
        // put rows in the list.
        AppStart.waitFor(() -> mApps.getChildCount() > 0 ? true : null);
    }

    private void open(Intent intent) {
        mScreen = Robolectric.buildActivity(AppTypeActivity.class, intent).setup().get();
        mApps = mScreen.findViewById(R.id.recycler_view);
    }

    private String text(int row, int id) {
        // Idles the main looper for 100 ms first, so posted list updates reach the views before
        // they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView view = mApps.getChildAt(row).findViewById(id);
        // A hidden view reads as "gone", which keeps each row string short.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "gone";
    }

    @Test
    public void showsTheTypesAppsInOrderWithPriceAndActions() throws Exception {
        openNoteTaking();

        assertEquals("Note taking", mScreen.getSupportActionBar().getTitle());
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < mApps.getChildCount(); row++) {
            rows.add(text(row, R.id.name_app) + ", " + text(row, R.id.price) + ", " + text(row, R.id.install_app) + ", " + text(row, R.id.open_app));
        }
        // Five rows, one PAGE_SIZE page. Only the installed app has Uninstall and Open.
        assertEquals(List.of("Quick Notes, Free, Uninstall, Open", "Memo Pad, 0.99 $, Install, gone", "Paper Journal, Free, Install, gone",
                "Sticky Board, Free, Install, gone", "Outline, 1.99 $, Install, gone"), rows);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        openNoteTaking();
        NestedScrollView scrollView = mScreen.findViewById(R.id.scroll_view);

        // Scrolls to the list's height, the end of the first page.
        scrollView.scrollTo(0, mApps.getHeight());
        // A device tells scroll listeners on its next draw, which Robolectric does not make.
        ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Note taking has 7 apps, so the second slice is 5 to min(10, 7), two more rows.
        AppStart.waitFor(() -> mApps.getChildCount() == 7 ? true : null);

        assertEquals("Plain Text", text(6, R.id.name_app));
    }

    @Test
    public void anAppUninstalledFromItsRowShowsInstallAgain() throws Exception {
        openNoteTaking();
        // Row 0 is the installed app, so its install button is the uninstall action.
        mApps.getChildAt(0).findViewById(R.id.install_app).performClick();
        Intent uninstall = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());

        // The package is removed before the result arrives, so the recheck in onActivityResult
        // finds it gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("org.example.notes");
        shadowOf(mScreen).receiveResult(uninstall, Activity.RESULT_OK, null);

        assertEquals("Install", text(0, R.id.install_app));
        assertEquals("gone", text(0, R.id.open_app));
    }

    @Test
    public void openOnAnAppWithNoLauncherScreenStartsNothing() throws Exception {
        openNoteTaking();
        // With this activity removed, the package has no launcher screen to start.
        shadowOf(mScreen.getPackageManager()).removeActivity(new ComponentName("org.example.notes", "org.example.notes.Main"));

        mApps.getChildAt(0).findViewById(R.id.open_app).performClick();

        assertNull(shadowOf(mScreen).getNextStartedActivity());
    }

    @Test
    public void anUnknownTypeLeavesTheScreenEmpty() throws Exception {
        // The splash loads the data, but id 99 matches no type. The request fails with a toast,
        // showAppType never runs, and the list gets no adapter.
        AppStart.runSplash(true, new ArrayList<>());
        open(new Intent(RuntimeEnvironment.getApplication(), AppTypeActivity.class).putExtra(AppTypeActivity.APP_TYPE_ID, 99));

        AppStart.waitFor(() -> ShadowToast.showedToast("There was a problem with the request") ? true : null);

        assertNull(mApps.getAdapter());
    }

    @Test
    public void aScreenshotTapOpensTheViewerOnIt() throws Exception {
        openNoteTaking();
        // Row 1 has two screenshots; tapping the second should open the viewer at index 1.
        ViewGroup screens = mApps.getChildAt(1).findViewById(R.id.gallery_screens);

        screens.getChildAt(1).performClick();
        ScreenActivity viewer = Robolectric.buildActivity(ScreenActivity.class, shadowOf(mScreen).getNextStartedActivity()).setup().get();

        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
