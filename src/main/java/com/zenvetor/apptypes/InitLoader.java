/*
 * Runs a consent-gated background load that sends the package names from DataManager to
 * ApiManager.init and turns the returned init data into Selection and app-type lists held by a
 * shared singleton. Callers set the context with getInstance(Context) and then call loadInit. If
 * consent is not yet stored and the context is an Activity, a yes/no dialog saves the answer in
 * preferences and then either starts the LoadInit task or just runs onFinished. LoadInit runs
 * onStart, loads on a background thread, then runs onFinished on the main thread. The getters
 * return the same list objects the task refills, so holders of those lists see each new load in
 * place.
 */
package com.zenvetor.apptypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zenvetor.apptypes.api.ApiManager;
import com.zenvetor.apptypes.model.AppType;
import com.zenvetor.apptypes.model.InitDTO;
import com.zenvetor.apptypes.model.Selection;
import com.zenvetor.apptypes.model.SelectionDTO;
import com.zenvetor.apptypes.model.UserAppType;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class InitLoader
{
    /**
     * Created eagerly as the single shared instance; getInstance(Context) overwrites its context,
     * so later loads use the context from the most recent such call.
     */
    private static InitLoader INSTANCE = new InitLoader();

    private Context mContext;

    /**
     * The last task started, kept so cancelLoadApplications can stop it; it stays null until a
     * load has started.
     */
    private LoadInit mLoadInit = null;

    private final String KEY_AUTHORISATION_GETTING_APPS = "authorisation_getting_apps";

    /**
     * Output lists filled by LoadInit on the background thread and handed out by reference through
     * the getters.
     */
    private ArrayList<UserAppType> mUserAppTypes;
    private ArrayList<AppType> mAppTypes;
    private ArrayList<Selection> mSelections;

    public InitLoader()
    {
        mUserAppTypes = new ArrayList<>();
        mAppTypes = new ArrayList<>();
        mSelections = new ArrayList<>();
    }

    public static InitLoader getInstance()
    {
        return INSTANCE;
    }

    public static InitLoader getInstance(Context c)
    {
        INSTANCE.mContext = c;

        return INSTANCE;
    }

    private DataManager mDataManager;

    @DebugLog
    public void loadInit(final Runnable onFinished, final Runnable onStart, boolean clearApps)
    {
	    // This must be set before the task runs, because LoadInit.doInBackground reads this outer
	    // field.
	    mDataManager = DataManager.getInstance();

	    if(clearApps)
	    {
		    Timber.d("CLEAR APPS");
		    mDataManager.setUserApps(null);
	    }

	    // The flag defaults to false when the key has never been written, so the first load goes
	    // through the dialog path.
	    boolean authorisationGettingApps = mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTHORISATION_GETTING_APPS, false);

        if(!authorisationGettingApps)
        {
	        // With consent unset and a non-Activity context, neither the dialog nor the task runs,
	        // and onFinished is not called.
	        if(mContext instanceof Activity)
	        {
		        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		        {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
				        switch (which)
				        {
					        case DialogInterface.BUTTON_POSITIVE:
						        //Yes button clicked
						        mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTHORISATION_GETTING_APPS, true).apply();
						        mLoadInit = new LoadInit(mContext, onFinished, onStart);
						        mLoadInit.execute();
						        break;

					        case DialogInterface.BUTTON_NEGATIVE:
						        //No button clicked
						        mContext.getSharedPreferences(AppTypes.PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTHORISATION_GETTING_APPS, false).apply();
						        // A refusal is stored as false, so the dialog is shown again on
						        // the next load.
						        if(onFinished != null)
						        {
							        onFinished.run();
						        }
						        break;
				        }
			        }
		        };

		        // Errors from building or showing the dialog are only printed, and then no
		        // callback runs.
		        try
		        {
			        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			        builder.setMessage(mContext.getString(R.string.ask_authorisation_list_apps))
					        .setPositiveButton(R.string.accept, dialogClickListener)
					        .setNegativeButton(R.string.refuse, dialogClickListener).show();
		        }
		        catch (Exception e)
		        {
			        e.printStackTrace();
		        }
	        }
        }
        else
        {
            mLoadInit = new LoadInit(mContext, onFinished, onStart);

            mLoadInit.execute();
        }
    }

    public void cancelLoadApplications()
    {
        if(mLoadInit != null)
        {
	        // cancel(true) may interrupt the background thread and returns false if the task
	        // already finished or was cancelled; a cancelled AsyncTask skips onPostExecute, so
	        // onFinished does not run.
	        boolean isInterrupted = mLoadInit.cancel(true);
	        Timber.d("Init thread %s", isInterrupted ? "interrupted" : "was not running");
        }
    }

    class LoadInit extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progress = null;
        private Context context = null;
        private Runnable onFinished = null;
        private Runnable onStart = null;

        LoadInit(Context context, Runnable onFinished, Runnable onStart)
        {
            super();
            this.context = context;

            this.onFinished = onFinished;
            this.onStart = onStart;
        }

        @DebugLog
        @Override
        protected Void doInBackground(Void... params)
        {
            if(AppTypes.isInternetNeededElseMessage(context))
            {
	            // Everything below runs only when the internet check passes; otherwise nothing is
	            // loaded, but onPostExecute still runs onFinished.
	            mDataManager.loadApps();

                Timber.d("Load Init DTO");
                List<String> packageNames = mDataManager.getPackageNames();
                InitDTO initDTO = ApiManager.getInstance(context).init(packageNames);
                if(initDTO != null)
                {
                    mDataManager.setInitDTO(initDTO);

                    Timber.d("Creation of Selections");
                    // Cleared first so that a repeated load replaces the selections rather than
                    // appending to them; this happens only when the server returned a DTO, so a
                    // null result leaves the previous lists as they were.
                    mSelections.clear();
                    for(SelectionDTO selectionDTO : mDataManager.getSelectionDTO())
                    {
                        mSelections.add(new Selection(selectionDTO));
                    }

                    Timber.d("Creation of AppTypes");
                    mDataManager.fillAppTypes(mContext, mUserAppTypes, mAppTypes);
                }
            }
            return null;
        }

        @DebugLog
        @Override
        protected void onPostExecute(Void results)
        {
            // This runs on the main thread whether or not data was loaded, so reaching it does not
            // mean the lists were refreshed.
            if(onFinished != null)
            {
                onFinished.run();
            }
            super.onPostExecute(results);
        }

        @DebugLog
        @Override
        protected void onPreExecute()
        {
            if(onStart != null)
            {
                onStart.run();
            }
            super.onPreExecute();
        }
    }

    public ArrayList<UserAppType> getUserAppTypes()
    {
        return mUserAppTypes;
    }

    public ArrayList<Selection> getSelections()
    {
        return mSelections;
    }
}
