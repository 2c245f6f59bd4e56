/*
 * Broadcast receiver that keeps the stored app list in step with package installs and removals. It
 * reads the package name from the intent data, reloads the list through the DataManager singleton,
 * then adds or removes that package, which saves the list and posts the matching event. Any other
 * action only reloads the list.
 */
package com.zenvetor.apptypes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hugo.weaving.DebugLog;

import timber.log.Timber;

public class ChangeAppListReceiver extends BroadcastReceiver {
    @DebugLog
    @Override
    public void onReceive(Context context, Intent intent) {
        // The data has the form "package:<name>", so splitting on ':' leaves the package name at
        // index 1.
        String dataReceived = intent.getData().toString();
        String[] decomposed = dataReceived.split(":");
        if(decomposed.length > 0) {
            String packageName = decomposed[1];
            String intentAction = intent.getAction();

            DataManager dataManager = DataManager.getInstance(context);
            // Reloads the saved list before changing it, because addApp and removeApp iterate
            // userApps.
            dataManager.loadApps();

            if (intentAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
                Timber.d("App added : %s", packageName);
                dataManager.addApp(packageName);

            } else if (intentAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Timber.d("App removed : %s", packageName);
                dataManager.removeApp(packageName);

            }
        } else {
            Timber.d("Problem with data received : %s", dataReceived);
        }

    }

}
