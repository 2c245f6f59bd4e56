/*
 * Robolectric unit tests for the AppTypes helpers and for some model and DataManager rules. They
 * cover login session storage, the notification choice, ordinal suffixes in two locales, icon URL
 * sizing, dp conversion, and drawable-to-bitmap. They also cover the intents the helpers start,
 * restoring a saved init, and the sort orders for apps and user app types.
 */
package com.zenvetor.apptypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.zenvetor.apptypes.model.AppDTO;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.InitDTO;
import com.zenvetor.apptypes.model.UserApp;
import com.zenvetor.apptypes.model.UserAppType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Application context shared by every helper call; values written through it are read back
     * through it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void loginSessionIsStoredOnlyOnSuccessAndClearedOnLogout() {
        // Only a response with ok 1 and a token creates a session. ok 0, ok 1 without a token, and
        // text that is not JSON return 0, and ok 2 returns 2. After these four calls the user is
        // still logged out.
        assertEquals(0, AppTypes.createLoginSession(mContext, "ann", "{\"ok\":0}"));
        assertEquals(2, AppTypes.createLoginSession(mContext, "ann", "{\"ok\":2}"));
        assertEquals(0, AppTypes.createLoginSession(mContext, "ann", "{\"ok\":1,\"json\":{\"username\":\"Ann\"}}"));
        assertEquals(0, AppTypes.createLoginSession(mContext, "ann", "not json"));
        assertFalse(AppTypes.isLoggedIn(mContext));

        // The first argument is stored as the email or username, while the display name comes from
        // json.username in the response.
        assertEquals(1, AppTypes.createLoginSession(mContext, "ann@example.org", "{\"ok\":1,\"json\":{\"token\":\"t1\",\"username\":\"Ann\"}}"));
        assertTrue(AppTypes.isLoggedIn(mContext));
        assertEquals("ann@example.org", AppTypes.getEmailOrUsername(mContext));
        assertEquals("t1", AppTypes.getToken_2(mContext));
        assertEquals("Ann", AppTypes.getUsername(mContext));
        // A later login without a token returns 0 and leaves Ann's session in place.
        assertEquals(0, AppTypes.createLoginSession(mContext, "bob", "{\"ok\":1,\"json\":{\"username\":\"Bob\"}}"));
        assertEquals("Ann", AppTypes.getUsername(mContext));

        AppTypes.logoutUser(mContext);
        assertFalse(AppTypes.isLoggedIn(mContext));
        assertEquals("", AppTypes.getToken_2(mContext));
    }

    @Test
    public void notificationsDefaultToOnAndKeepAChoice() {
        // With nothing stored, notifications read as on.
        assertTrue(AppTypes.doReceiveNotifs(mContext));
        AppTypes.receiveNotifs(mContext, false);
        assertFalse(AppTypes.doReceiveNotifs(mContext));
    }

    @Test
    public void ordinalInEnglishAndInAnotherLocale() {
        List<String> english = new ArrayList<>();
        // 11 and 112 take th while 21 takes st, so numbers ending in 11 to 13 do not follow their
        // last digit. The suffix is wrapped in sup and small tags for HTML text.
        for (int i : new int[] {1, 2, 3, 11, 21, 112}) {
            english.add(AppTypes.ordinal(i, 0));
        }
        assertEquals(Arrays.asList("1<sup><small>st</small></sup>", "2<sup><small>nd</small></sup>", "3<sup><small>rd</small></sup>",
                "11<sup><small>th</small></sup>", "21<sup><small>st</small></sup>", "112<sup><small>th</small></sup>"), english);
        // locale is static, so the finally block puts en back for the other tests.
        AppTypes.locale = "fr";
        try {
            // In French the second argument picks the form of 1: er with 1, ère with 0. 2 with 0
            // gives nde, and 3 and -1 get e.
            assertEquals("1<sup><small>er</small></sup>", AppTypes.ordinal(1, 1));
            assertEquals("1<sup><small>ère</small></sup>", AppTypes.ordinal(1, 0));
            assertEquals("2<sup><small>nde</small></sup>", AppTypes.ordinal(2, 0));
            assertEquals("3<sup><small>e</small></sup>", AppTypes.ordinal(3, 1));
            assertEquals("-1<sup><small>e</small></sup>", AppTypes.ordinal(-1, 0));
        } finally {
            AppTypes.locale = "en";
        }
    }

    @Test
    public void iconUrlsGetASchemeAndSizeOnlyForLh() {
        // A leading // gets http: added. Only the lh host gets =h or =w sizing appended; other
        // hosts pass through unchanged even when a size is given.
        assertEquals("http://lh3.example/a", AppTypes.getUrlIcon("//lh3.example/a"));
        assertEquals("http://lh3.example/a=h90", AppTypes.getUrlIconWithHeight("//lh3.example/a", 90));
        assertEquals("https://lh3.example/a=w320", AppTypes.getUrlIconWithWidth("https://lh3.example/a", 320));
        assertEquals("https://cdn.example/a", AppTypes.getUrlIcon("https://cdn.example/a"));
        assertEquals("http://cdn.example/a", AppTypes.getUrlIconWithHeight("http://cdn.example/a", 90));
        assertEquals("http://cdn.example/a", AppTypes.getUrlIconWithWidth("http://cdn.example/a", 320));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dp2pxRoundsToTheNearestPixel() {
        // hdpi is a density of 1.5. So 3 dp is 4.5 px, rounded to 5; 2 dp is exactly 3; and 0.3 dp
        // is 0.45, rounded to 0.
        assertEquals(5, AppTypes.dp2px(3));
        assertEquals(3, AppTypes.dp2px(2));
        assertEquals(0, AppTypes.dp2px(0.3F));
    }

    @Test
    public void drawableToBitmapKeepsABitmapAndSizesOthersAtLeastOnePixel() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable yields its own bitmap object.
        assertSame(bitmap, AppTypes.drawableToBitmap(new BitmapDrawable(mContext.getResources(), bitmap)));
        // A ColorDrawable has no intrinsic size, so the drawn bitmap is 1 by 1 rather than
        // zero-sized.
        Bitmap drawn = AppTypes.drawableToBitmap(new ColorDrawable(Color.RED));
        assertEquals(1, drawn.getWidth());
        assertEquals(1, drawn.getHeight());
    }

    @Test
    public void helpersStartTheIntentsTheySay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AppTypes.openUrl(activity, "http://www.catalog.example/en");
        assertEquals("http://www.catalog.example/en", shadowOf(activity).getNextStartedActivity().getDataString());
        AppTypes.openChromeCustomTab("http://www.catalog.example/en", activity);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.catalog.example/en", tab.getDataString());
        // The custom tab intent carries the primary color as its toolbar color extra.
        assertEquals(mContext.getColor(R.color.colorPrimary), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        AppTypes.goToPlayStoreZenvetor(activity);
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleStudio", shadowOf(activity).getNextStartedActivity().getDataString());
        AppTypes.uninstallAppWithResult(activity, "org.example.notes");
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:org.example.notes", uninstall.intent.getDataString());
        // Request code 1 is the uninstall case that AppTypeActivity.onActivityResult checks for.
        assertEquals(1, uninstall.requestCode);
        assertTrue(uninstall.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));

        // checkActivities makes Robolectric refuse starts that no activity resolves, so openUrl
        // falls back to its toast and the toast count can be checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppTypes.openUrl(activity, "nothing-handles:this");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Builds an AppTypeDTO with just an id, a name and the ids of its apps.
     */
    private static AppTypeDTO type(int id, String name, Integer... idApps) {
        AppTypeDTO type = new AppTypeDTO();
        type.id = id;
        type.name = name;
        type.idApps.addAll(Arrays.asList(idApps));
        return type;
    }

    @Test
    public void restoreInitRebuildsTheSavedInitAndDuplicateTypesKeepTheFirst() {
        DataManager dataManager = DataManager.getInstance(mContext);
        InitDTO init = new InitDTO();
        init.lastVersionCode = 20;
        // Two types share id 7, and the lookup returns the first one added.
        init.appTypesDTO.add(type(7, "first"));
        init.appTypesDTO.add(type(7, "second"));
        dataManager.setInitDTO(init);
        assertEquals("first", dataManager.getAppTypeFromId(7).name);

        // The in-memory init is altered after setInitDTO, and getLastVersionCode reads its null as
        // 0. After restoreInit it reads 20 again and id 7 still gives "first".
        init.lastVersionCode = null;
        assertEquals(0, dataManager.getLastVersionCode());
        assertTrue(dataManager.restoreInit());
        assertEquals(20, dataManager.getLastVersionCode());
        assertEquals("first", dataManager.getAppTypeFromId(7).name);
    }

    @Test
    public void popularityOrdersByUsersThenScoreThenName() {
        List<AppDTO> apps = new ArrayList<>();
        // Each spec is a name, a minimum user count and a score.
        for (String spec : new String[] {"a 10 4", "b 100 3", "c 10 4.5", "d 10 4"}) {
            AppDTO app = new AppDTO();
            String[] parts = spec.split(" ");
            app.name = parts[0];
            app.nbMinUsers = Integer.parseInt(parts[1]);
            app.score = Float.parseFloat(parts[2]);
            apps.add(app);
        }
        // b leads with 100 users, and c beats a and d on score 4.5. a and d tie on users and
        // score, and d comes out ahead of a.
        apps.sort(AppDTO.POPULARITY_COMPARATOR);
        StringBuilder order = new StringBuilder();
        for (AppDTO app : apps) {
            order.append(app.name);
        }
        assertEquals("bcda", order.toString());
        // A filled-in AppDTO is not a system app, while a freshly made empty one is.
        assertFalse(apps.get(0).isSystemApp());
        assertTrue(new AppDTO().isSystemApp());
    }

    @Test
    public void userAppTypeScoreTextAndSortOrders() {
        DataManager dataManager = DataManager.getInstance(mContext);
        UserApp three = new UserApp("p.three");
        three.firstInstallTime = 100;
        UserApp one = new UserApp("p.one");
        one.firstInstallTime = 300;
        // p.three was installed at time 100 and p.one at 300.
        dataManager.setUserApps(new ArrayList<>(Arrays.asList(three, one)));
        InitDTO init = new InitDTO();
        // Maps app ids to package names, so the types' idApps can be matched to installed
        // UserApps.
        init.appsId.put(1, "p.one");
        init.appsId.put(2, "p.two");
        init.appsId.put(3, "p.three");
        dataManager.setInitDTO(init);

        // deep lists apps 2 and 3 with p.three installed. none lists app 2 with nothing installed.
        // top lists apps 1, 2 and 3 with p.one installed.
        UserAppType deep = new UserAppType(type(1, "deep", 2, 3));
        deep.addApp(three);
        UserAppType none = new UserAppType(type(2, "none", 2));
        UserAppType top = new UserAppType(type(3, "top", 1, 2, 3));
        top.addApp(one);
        List<UserAppType> types = new ArrayList<>(Arrays.asList(none, top, deep));
        assertEquals(2, deep.getScore());
        assertEquals(0, none.getScore());
        assertEquals(1, top.getScore());
        none.initAppType(mContext);
        top.initAppType(mContext);
        // scoreText counts the apps the type lists: 1 for none, in the singular, and 3 for top.
        assertEquals("1 app", none.scoreText);
        assertEquals("3 apps", top.scoreText);

        // Bad-score order puts the highest score first: deep 2, top 1, none 0. Install order puts
        // the latest install first: top with 300, deep with 100, then none with no installs.
        types.sort(UserAppType.BAD_SCORE_COMPARATOR);
        assertEquals(Arrays.asList(deep, top, none), types);
        types.sort(UserAppType.INSTALL_COMPARATOR);
        assertEquals(Arrays.asList(top, deep, none), types);
    }
}
