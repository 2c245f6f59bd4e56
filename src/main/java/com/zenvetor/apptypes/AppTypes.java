/*
 * Application subclass that, at startup, sets up crash reporting and caches the package manager, a
 * language code and the screen density in static fields. Everything else is static helpers that
 * read those fields or the shared "Prefs" preferences file. Login state is written by
 * createLoginSession, read by isLoggedIn and the getters, and cleared by logoutUser. A rating
 * prompt is driven by an open counter that appIsOpen keeps in the same file. Other helpers cover
 * connectivity toasts, backgrounds by API level, icon URLs, ordinals and bitmaps. dp2px and
 * ordinal read values set in onCreate, so they rely on onCreate having run first.
 */
package com.zenvetor.apptypes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import hugo.weaving.DebugLog;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AppTypes extends Application {
    /**
     * Name of the shared-preferences file that holds login, notification and rating keys, and that
     * DataManager also uses for its app list and init data.
     */
    public static final String PREFS = "Prefs";
    private static final String IS_LOGGED_IN = "IsLoggedIn";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL_OR_USERNAME = "emailOrUsername";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME_RECEIVE_NOTIFS = "receiveNotifs";

    /**
     * Filled in onCreate; DataManager.loadAppsFromMemory reads it to list installed apps, so it
     * must not be used before onCreate.
     */
    public static PackageManager pm = null;

    /**
     * When true, only the resource-id overload of toastOnUiThread skips its toast; the String
     * overload ignores it.
     */
    public static boolean appClosed = false;

    private static final String KEY_NB_APP_OPEN = "nbAppOpen";
    private static final String KEY_IS_APP_RATED = "appRated";
    /**
     * Set in onCreate from a string resource; ordinal switches to its English rules only when this
     * equals "en".
     */
    public static String locale;
    /**
     * Set in onCreate from the display metrics; until then it is 0, and dp2px returns 0 for any
     * input.
     */
    public static float density;

    @DebugLog
    @Override
    public void onCreate() {
        super.onCreate();
        new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build();
        Fabric.with(this, new Crashlytics());
        // Cached statically so static helpers and DataManager can query packages without a
        // Context.
        pm = getPackageManager();
        Resources res = getResources();
        locale = res.getString(R.string.language_code);
        density = res.getDisplayMetrics().density;
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel for positive values, e.g. 3dp at
     * density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
     */
    public static int dp2px(float dp) {
        return (int) (dp * density + 0.5F);
    }

    /**
     * Returns the connectivity result unchanged; when offline it also posts the no-internet toast,
     * which appears only if c is an Activity and appClosed is false.
     */
    public static boolean isInternetNeededElseMessage(Context c) {
        boolean isInternetConnected = isInternetConnected(c);

        if(!isInternetConnected) {
            toastOnUiThread(c, R.string.no_internet_connection);
        }
        return isInternetConnected;
    }


    public static boolean isInternetConnected(Context ctx) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check if wifi or mobile network is available or not. If any of them is
        // available or connected then it will return true, otherwise false;
        NetworkInfo wifi = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi is checked first and either network being connected is enough; a null NetworkInfo,
        // for a network type the device lacks, counts as not connected.
        if (wifi != null && wifi.isConnected()) {
            return true;
        } else if (mobile != null && mobile.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Uses setBackground from API 16 and the deprecated setBackgroundDrawable below it; keeping
     * each call in its own helper keeps the newer call off older code paths.
     */
    static void setBackground(View v, Drawable d) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundV16Plus(v, d);
        else
            setBackgroundV16Minus(v, d);
    }

    public static void setBackground(View v, int res) {
        Drawable d;
        // From Lollipop the drawable is resolved against the view's theme, so themed attributes
        // apply; older versions use the theme-less overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            d = v.getResources().getDrawable(res, v.getContext().getTheme());
        else
            d = v.getResources().getDrawable(res);
        setBackground(v, d);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundV16Plus(View view, Drawable d) {
        view.setBackground(d);
    }
    @SuppressWarnings("deprecation")
    private static void setBackgroundV16Minus(View view, Drawable d) {
        view.setBackgroundDrawable(d);
    }

    /**
     * Create login session
     * @return 1 si success
     *         sinon la valeur "ok" du serveur, ou 0 en cas d'erreur
     * **/

    public static int createLoginSession(Context context, String emailOrUsername, String loginJson) {
        // An empty response yields 0 without touching preferences, either here or through the JSON
        // parse failing below.
        boolean loginSuccess = loginJson != "";
        int result = 0;
        if(loginSuccess) {
            try {
                JSONObject jsonObj = new JSONObject(loginJson);
                // A missing "ok" throws JSONException and ends in the catch with 0; any other
                // value, such as 2, is returned as-is and nothing is stored.
                int ok = jsonObj.getInt("ok");
                result = ok;

                if(ok == 1) {// Compte trouvé

                    JSONObject resJson = jsonObj.getJSONObject("json");
                    String token = resJson.getString("token");
                    String username = resJson.getString("username");

                    final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    // commit writes synchronously, so isLoggedIn and getToken_2 see the new
                    // session as soon as this method returns.
                    editor.putBoolean(IS_LOGGED_IN, true);
                    editor.putString(KEY_EMAIL_OR_USERNAME, emailOrUsername);
                    editor.putString(KEY_TOKEN, token);
                    editor.putString(KEY_USERNAME, username);
                    editor.commit();

                    result = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = 0;
            }
        }
        return result;
    }

    /**
     * Logout user
     * **/

    public static void logoutUser(Context context){
        // Removes only the four session keys; the notification choice, open counter and rating
        // flag in the same file survive a logout.
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        // Clearing all data from Shared Preferences
        editor.remove(IS_LOGGED_IN);
        editor.remove(KEY_EMAIL_OR_USERNAME);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_TOKEN);
        editor.commit();
    }

    public static boolean isLoggedIn(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        return pref.getBoolean(IS_LOGGED_IN, false);
    }

    /**
     * Like getToken_2 and getUsername, this returns an empty string when no session has been
     * stored.
     */
    public static String getEmailOrUsername(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        return pref.getString(KEY_EMAIL_OR_USERNAME, "");
    }

    public static String getToken_2(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        return pref.getString(KEY_TOKEN, "");
    }

    public static String getUsername(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        return pref.getString(KEY_USERNAME, "");
    }

    public static boolean doReceiveNotifs(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Notifications count as on until receiveNotifs stores false.
        return pref.getBoolean(KEY_USERNAME_RECEIVE_NOTIFS, true);
    }

    public static void receiveNotifs(Context context, boolean receiveNotifs) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        pref.edit().putBoolean(KEY_USERNAME_RECEIVE_NOTIFS, receiveNotifs).commit();
    }

    public static void toastOnUiThread(final Context c, final int idMessage) {
        // Posts through runOnUiThread so background threads can call it; a non-Activity context,
        // or appClosed being true, drops the message silently.
        if(c instanceof Activity && !AppTypes.appClosed)
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(c, idMessage, Toast.LENGTH_SHORT).show();
                }
            });
    }

    public static void toastOnUiThread(final Context c, final String message) {
        // Unlike the resource-id overload, this one shows the toast even when appClosed is true.
        if(c instanceof Activity)
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Opens url in a Custom Tab whose toolbar uses the app's primary colour; c must be an Activity
     * because launchUrl starts it.
     */
    public static void openChromeCustomTab(String url, Activity c) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(c, R.color.colorPrimary));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(c, Uri.parse(url));
    }

    /**
     * Any failure to start a viewer, including no app handling the URL, is shown as a long toast
     * with the exception message rather than thrown.
     */
    public static void openUrl(Context c, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For locales other than "en", i of 0, 1 or 2 indexes three suffixes: gender 1 picks the first
     * set and any other gender the second, so i=1 with gender 2 gives "ère", and every other i
     * gets "e". In English, a last-two-digits value of 11 to 13 forces "th"; otherwise the last
     * digit picks the suffix, e.g. 22 gives "nd", 113 gives "th" and 101 gives "st".
     */
    public static String ordinal(int i, int gender) {
        String suffix;
        if (!locale.equals("en")) {
            String[] suffixes;
            if (gender == 1) {
                suffixes = new String[]{"e", "er", "nd"};
            } else {
                suffixes = new String[]{"ème", "ère", "nde"};
            }

            if (i < 0 || i > 2) {
                suffix = "e";
            } else {
                suffix = suffixes[i];
            }

        } else {
            String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
            switch(i % 100) {
                case 11:
                case 12:
                case 13:
                    suffix = "th";
                    break;
                default:
                    suffix = suffixes[i % 10];

            }

        }
        // The result is HTML, e.g. 3 in English gives "3<sup><small>rd</small></sup>", so callers
        // must render it as HTML.
        return i + "<sup><small>" + suffix + "</small></sup>";
    }

    /**
     * To download the file from //lh3.googleusercontent.com we have to add http or https at the beginning
     */
    public static String getUrlIcon(String url) {
        if(url.startsWith("//"))
            return "http:" + url;
        else
            return url;
    }

    public static String getUrlIconWithHeight(String url, int height) {
        if(url.contains("//lh")) {
            return getUrlIcon(url + "=h" + height);
        } else {
            return url;
        }
    }
    public static String getUrlIconWithWidth(String url, int width) {
        if(url.contains("//lh")) {
            return getUrlIcon(url + "=w" + width);
        } else {
            return url;
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap with no copy made here. Any other drawable is
     * drawn into a new ARGB_8888 bitmap at its intrinsic size. A non-positive size, such as -1
     * from a drawable with no intrinsic size, is clamped to 1 so createBitmap gets a valid
     * dimension.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if(drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width;
            if(drawable.getIntrinsicWidth() > 0)
                width = drawable.getIntrinsicWidth();
            else
                width = 1;

            int height;
            if(drawable.getIntrinsicHeight() > 0)
                height = drawable.getIntrinsicHeight();
            else
                height = 1;
            bitmap = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds cover the whole canvas, so the drawable fills the new bitmap when drawn.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

        }
        return bitmap;
    }

    /**
     * Ask to rate or share app?
     */
    public static void appIsOpen(Context context) {
        // The counter is incremented and saved on every call, whether or not the app has been
        // rated.
        int nbAppOpen = context.getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_NB_APP_OPEN, 0);
        nbAppOpen += 1;
        if(!isAppRated(context)) {
            // The first prompt comes on the 5th open and then every third open: 5, 8, 11 and so
            // on. For example, (8-5)%3 is 0 but (6-5)%3 is 1.
            if(nbAppOpen >= 5 && (nbAppOpen-5)%3 == 0) {
                showRateDialog(context, true);
            }
        }
        // apply writes asynchronously, so a read right after this may still see the old count.
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_NB_APP_OPEN, nbAppOpen).apply();
    }

    public static void showRateDialog(final Context context, boolean onlyIfNotRated) {
        // With onlyIfNotRated false, the dialog shows even when the app is already marked rated.
        if(!onlyIfNotRated || !isAppRated(context)) {
            final Dialog dialog = new Dialog(context);
            Window window = dialog.getWindow();
            // requestFeature has to run before setContentView, because Android rejects window
            // features once content has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rate);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams lp = window.getAttributes();
            // A dim of 0.3 lightens the backdrop; setAttributes is needed for the changed
            // attributes to take effect.
            lp.dimAmount=0.3f;
            window.setAttributes(lp);

            Button rateLater = (Button)dialog.findViewById(R.id.rateLater);
            Button neverRate = (Button)dialog.findViewById(R.id.neverRate);
            Button rate = (Button)dialog.findViewById(R.id.rate);

            rateLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Later" only dismisses the dialog; the open counter in appIsOpen decides
                    // when it comes back.
                    dialog.dismiss();
                }
            });

            neverRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the app as rated so appIsOpen stops prompting, even though no rating
                    // happened.
                    setAppRated(context, true);
                    dialog.dismiss();
                }
            });

            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the flag first, then opens the store, and marks the app rated when
                    // goToPlayStore reports false.
                    setAppRated(context, false);
                    if(!goToPlayStore(context)) {
                        setAppRated(context, true);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Timber.d("App is already rated");
        }
    }

    /**
     * Stored with apply, so the write completes asynchronously.
     */
    public static void setAppRated(Context c, boolean isRated) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_IS_APP_RATED, isRated).apply();
    }

    public static boolean isAppRated(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_IS_APP_RATED, false);
    }

    public static boolean goToPlayStore(Context c) {
        try {
            // Opens this app's store page; any failure to start it is caught and shown as the
            // error_market toast.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenvetor.apptypes")));
        } catch (Exception e) {
            Toast.makeText(c, c.getResources().getString(R.string.error_market), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static void goToPlayStoreZenvetor(Context c) {
        // Has no try block, so ActivityNotFoundException reaches the caller if nothing can open
        // the link.
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio")));
    }


    /**
     * ACTION_DELETE intent cannot have package provided and therefore it cannot get result as well
     * In order to uninstall application and get result we must use ACTION_UNINSTALL_PACKAGE instead
     * But it is under protected mode.
     *
     * @param activity    - Activity to safely uninstall application
     * @param packageName - Package name of application to uninstall
     */
    public static void uninstallAppWithResult(Activity activity, String packageName) {
        // The "package:" URI names the target app; EXTRA_RETURN_RESULT asks for the outcome to
        // come back to the activity's onActivityResult with request code 1.
        final Uri packageUri = Uri.parse("package:" + packageName);
        final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, 1);
    }
}
