/*
 * Process-wide singleton holding the user's installed apps and the catalogue of app types from an
 * InitDTO, both saved as Gson JSON in AppTypes.PREFS. A Context must be attached through
 * getInstance(Context) before any call that touches preferences. setInitDTO and restoreInit fill
 * mInitDTO and then call loadInitDTO, which builds the lookup maps. The package-name map copies
 * userApps as it is at that moment, so if userApps is still null it stays empty until addApp fills
 * it. addApp and removeApp update the list and map, save, and post events on the default EventBus;
 * fillAppTypes joins the maps into UserAppType objects.
 */
package com.zenvetor.apptypes;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenvetor.apptypes.model.AppDTO;
import com.zenvetor.apptypes.model.AppType;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.InitDTO;
import com.zenvetor.apptypes.model.SelectionDTO;
import com.zenvetor.apptypes.model.UserApp;
import com.zenvetor.apptypes.model.UserAppType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class DataManager {

    /**
     * Created eagerly; getInstance(Context) overwrites mContext on every call, so the most recent
     * caller's context is the one used.
     */
    private static DataManager INSTANCE = new DataManager();
    private Context mContext;

    private InitDTO mInitDTO = new InitDTO(); // Empty InitDTO to prevent null when processing Init

    /**
     * App id to package name, filled from InitDTO.appsId and addAppDTO and never pruned. An
     * uninstalled app's id still resolves here, but getUserAppFromId returns null because the
     * package map drops it.
     */
    private Map<Integer, String> mAppsId = new HashMap<>();

    /**
     * Null until loadApps, setUserApps or loadAppsFromMemory runs; addApp, removeApp and
     * getPackageNames iterate it without a null check.
     */
    public ArrayList<UserApp> userApps = null;
    private HashMap<String, UserApp> mPackageNamesApps = new HashMap<>();
    /**
     * App type id to DTO; for duplicate ids the first DTO seen is kept.
     */
    private HashMap<Integer, AppTypeDTO> mAppTypesDTO = new HashMap<>();

    private final String KEY_INIT_DTO= "initDTO";
    private final String KEY_APPS = "apps";
    private final String KEY_INIT_NEEDED = "initNeeded";

    public DataManager() {

    }

    public static DataManager getInstance() {
        return INSTANCE;
    }
    public static DataManager getInstance(Context c) {
        INSTANCE.mContext = c;
        return INSTANCE;
    }

    /**
     * A null argument is ignored. Otherwise the DTO is saved as JSON with commit and the maps are
     * rebuilt; restoreInit reads that JSON back on later launches.
     */
    public void setInitDTO(InitDTO initDTO) {
        if(initDTO != null) {
            mInitDTO = initDTO;
            String initDTOJson = new Gson().toJson(initDTO);
            mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).edit().putString(KEY_INIT_DTO, initDTOJson)
                    .commit();
            loadInitDTO();
        }

    }

    public boolean restoreInit() {
        Timber.d("restoreInit");
        boolean initRestored = false;
        String initDTOJson = mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).getString(KEY_INIT_DTO, "");
        // An empty string means nothing was saved; the method then returns false and leaves
        // mInitDTO and the maps as they are.
        if(!initDTOJson.equals("")) {
            mInitDTO = new Gson().fromJson(initDTOJson, InitDTO.class);
            loadInitDTO();
            initRestored = true;
        }
        return initRestored;


    }

    public void loadInitDTO() {
        // Load all app package names by id
        for(Map.Entry<Integer, String> entry : mInitDTO.appsId.entrySet()) {
            mAppsId.put(entry.getKey(), entry.getValue());
        }

        // Load packageNames Apps
        mPackageNamesApps.clear();
        if(userApps != null) {
            for(UserApp userApp : userApps) {
                mPackageNamesApps.put(userApp.packageName, userApp);
            }
        }

        // appTypes to AppType
        mAppTypesDTO.clear();
        for(AppTypeDTO appTypeDTO : mInitDTO.appTypesDTO) {
            if(!mAppTypesDTO.containsKey(appTypeDTO.id)){
                mAppTypesDTO.put(appTypeDTO.id, appTypeDTO);
            }
        }
    }

    public void addAppType(AppTypeDTO appTypeDTO) {
        // Changes only memory; the saved InitDTO JSON changes only when setInitDTO is called
        // again.
        mInitDTO.appTypesDTO.add(appTypeDTO);
        if(!mAppTypesDTO.containsKey(appTypeDTO.id)) {
            mAppTypesDTO.put(appTypeDTO.id, appTypeDTO);
        }
    }

    public void loadApps() {
        String appsJson = mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).getString(KEY_APPS, "");
        // Gson writes "null" for a null list, so both "" and "null" mean no saved list, and the
        // device is scanned instead.
        if(appsJson.equals("") || appsJson.equals("null")) {
            loadAppsFromMemory();
        } else {
            userApps = new Gson().fromJson(appsJson, new TypeToken<ArrayList<UserApp>>(){}.getType());
        }
    }

    /**
     * A package already listed is returned with no save and no event, so a repeated install
     * broadcast changes nothing.
     */
    public UserApp addApp(String packageName) {
        UserApp userApp;
        for(Iterator<UserApp> iterator = userApps.iterator(); iterator.hasNext();) {
            userApp = iterator.next();
            if(userApp.packageName.equals(packageName)) {
                return userApp;
            }
        }
        userApp = new UserApp(packageName);
        userApps.add(userApp);
        mPackageNamesApps.put(packageName, userApp);
        saveAppsList();
        EventBus.getDefault().post(new AppInstalledEvent(packageName));
        return userApp;
    }

    public void addAppDTO(AppDTO appDTO) {
        // The first package name recorded for an id is kept; later DTOs with the same id are
        // ignored.
        if(!mAppsId.containsKey(appDTO.id))
            mAppsId.put(appDTO.id, appDTO.packageName);
    }
    public void removeApp(String packageName) {
        UserApp u;
        // iterator.remove drops every matching entry without a ConcurrentModificationException;
        // the save and the event still happen when nothing matched.
        for(Iterator<UserApp> iterator = userApps.iterator(); iterator.hasNext();) {
            u = iterator.next();
            if(u.packageName.equals(packageName))
                iterator.remove();
        }
        mPackageNamesApps.remove(packageName);
        saveAppsList();
        EventBus.getDefault().post(new AppUninstalledEvent(packageName));
    }

    /**
     * synchronized keeps saves on this instance from running at the same time; commit writes
     * before returning.
     */
    private synchronized void saveAppsList() {
        String appsJson = new Gson().toJson(userApps);
        mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).edit().putString(KEY_APPS, appsJson)
                .commit();

    }

    public void setUserApps(ArrayList<UserApp> userApps) {
        this.userApps = userApps;
        saveAppsList();
    }

    /**
     * Keeps only packages that have a launch intent, so components without an entry point are left
     * out. A failure for one package is printed and skipped, and the resulting list replaces
     * userApps and is saved.
     */
    public void loadAppsFromMemory() {
        userApps = new ArrayList<>();
        List<ApplicationInfo> listAppInfo = AppTypes.pm.getInstalledApplications(0);
        for(ApplicationInfo app : listAppInfo){
            try {
                if(AppTypes.pm.getLaunchIntentForPackage(app.packageName)!=null){
                    // This is a valid application
                    userApps.add(new UserApp(app.packageName));
                    Timber.d(app.packageName);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        setUserApps(userApps);
    }

    public List<String> getPackageNames() {
        List<String> packageNames = new ArrayList<>();
        for(UserApp userApp : userApps) {
            packageNames.add(userApp.packageName);
        }
        return packageNames;
    }

    public List<SelectionDTO> getSelectionDTO() {
        // Returns the InitDTO's own list, so callers that modify it change DataManager's state.
        return mInitDTO.selectionsDTO;
    }

    public List<AppTypeDTO> getAppTypesDTO() {
        // A new list of the map's values, in HashMap iteration order rather than the order they
        // were added.
        return new ArrayList<AppTypeDTO>(mAppTypesDTO.values());
    }


    public int getLastVersionCode() {
        // lastVersionCode can be null, for example before any InitDTO arrives, and then 0 is
        // returned.
        return mInitDTO.lastVersionCode != null ? mInitDTO.lastVersionCode : 0;
    }

    public UserApp getUserAppFromId(int idApp) {
        String packageName= mAppsId.get(idApp);
        // Two lookups, id to package and package to app; null when the id is unknown or its
        // package is not in the user's list.
        return packageName == null ? null : mPackageNamesApps.get(packageName);

    }

    public boolean isAppInstalled(int idApp) {
        return getUserAppFromId(idApp) != null;
    }

    public AppTypeDTO getAppTypeFromId(int idAppType) {
        return mAppTypesDTO.get(idAppType);
    }

    /**
     * Both lists are cleared and rebuilt, and appTypes may be null. A type with at least one app
     * id becomes a UserAppType, filled from getUserAppFromId, and goes into both lists. Lookup
     * results are passed in unfiltered, including nulls for apps that are not installed. A type
     * with no app ids is added to appTypes only, as a plain AppType.
     */
    public void fillAppTypes(Context context, ArrayList<UserAppType> userAppTypes, ArrayList<AppType> appTypes) {
        if(appTypes != null)
            appTypes.clear();
        userAppTypes.clear();
        AppType appType;
        UserAppType userAppType;
        for(AppTypeDTO appTypeDTO : getAppTypesDTO()) {
            if(appTypeDTO.idApps.size() > 0) {
                userAppType = new UserAppType(appTypeDTO);
                for(Integer idApp : appTypeDTO.idApps) {
                    userAppType.addApp(getUserAppFromId(idApp));
                }
                userAppType.initAppType(context);
                userAppTypes.add(userAppType);
                if(appTypes != null) {
                    appTypes.add(userAppType);
                }
            } else {
                if(appTypes != null) {
                    appType = new AppType(appTypeDTO);
                    appTypes.add(appType);
                }

            }
        }
        // Fetch icons
        Timber.d("Load icons of UserAppTypes");
        // Runs only after every UserAppType has its apps and has had initAppType called.
        for(UserAppType type : userAppTypes) {
            type.getBitmap(true);
        }
    }

    /**
     * Posted by addApp only when a package not already listed is added.
     */
    public static class AppInstalledEvent {
        public final String packageName;

        public AppInstalledEvent(String packageName) {
            this.packageName = packageName;
        }
    }
    /**
     * Posted by every removeApp call, even when the package was not in the list.
     */
    public static class AppUninstalledEvent {
        public final String packageName;

        public AppUninstalledEvent(String packageName) {
            this.packageName = packageName;
        }
    }

}
