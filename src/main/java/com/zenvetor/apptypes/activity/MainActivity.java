/*
 * Builds the main screen from InitLoader's lists. It shows a three-column grid of the user's app
 * types, a list of selections, and a list of search results that this activity owns. The sort
 * buttons reorder the grid through its adapter. The refresh button reloads the init behind a
 * progress bar. The search field runs a background query on the keyboard's search action. From
 * onCreate to onDestroy the activity is registered on the EventBus, so install and uninstall
 * events refill the grid in place.
 */
package com.zenvetor.apptypes.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvetor.apptypes.AppTypeAdapter;
import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.InitLoader;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.SelectionAdapter;
import com.zenvetor.apptypes.UserAppTypeAdapter;
import com.zenvetor.apptypes.api.ApiManager;
import com.zenvetor.apptypes.model.AppType;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.UserAppType;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Shows the user's app types, sortable, and the selections, both from the InitLoader's own lists;
 * also searches app types, refreshes the init, and follows installs and removals.
 */
public class MainActivity extends AppCompatActivity {

	private InitLoader mInitLoader;
	/**
	 * Passed both to the grid adapter and to DataManager.fillAppTypes, which fills it. The field
	 * is never reassigned, so the adapter and the refill work on the same list object.
	 */
	private ArrayList<UserAppType> mUserAppTypes;
	/**
	 * Search results, cleared and refilled by SearchAppTypes and shown by mAppTypeAdapter.
	 */
	private ArrayList<AppType> mSearchedAppTypes = new ArrayList<>();
	private UserAppTypeAdapter mUserAppTypeAdapter;
	private SelectionAdapter mSelectionAdapter;
	private AppTypeAdapter mAppTypeAdapter;
	private ProgressBar mProgress;

	@Override
	@DebugLog
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mInitLoader = InitLoader.getInstance(this);
		mUserAppTypes = mInitLoader.getUserAppTypes();
		mProgress = (ProgressBar) findViewById(R.id.progress);

		RecyclerView userAppTypesView = (RecyclerView) findViewById(R.id.user_app_types);
		userAppTypesView.setLayoutManager(new GridLayoutManager(this, 3));
		mUserAppTypeAdapter = new UserAppTypeAdapter(this, mUserAppTypes);
		userAppTypesView.setAdapter(mUserAppTypeAdapter);

		RecyclerView selectionsView = (RecyclerView) findViewById(R.id.selections);
		selectionsView.setLayoutManager(new LinearLayoutManager(this));
		mSelectionAdapter = new SelectionAdapter(this, mInitLoader.getSelections());
		selectionsView.setAdapter(mSelectionAdapter);

		RecyclerView searchedView = (RecyclerView) findViewById(R.id.searched_app_types);
		searchedView.setLayoutManager(new LinearLayoutManager(this));
		mAppTypeAdapter = new AppTypeAdapter(this, mSearchedAppTypes);
		searchedView.setAdapter(mAppTypeAdapter);

		findViewById(R.id.sort_install_date).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUserAppTypeAdapter.sortByInstallDate();
			}
		});

		findViewById(R.id.sort_bad_score).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUserAppTypeAdapter.sortByBadScore();
			}
		});

		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		((TextView) findViewById(R.id.search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query. Returning false for other
				// actions leaves them to the field's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					new SearchAppTypes().execute(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		AppTypes.appIsOpen(this);
		// Registered after every adapter exists, since the event handlers call
		// mUserAppTypeAdapter.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops the bus from holding or calling a destroyed screen.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void refresh() {
		// The second runnable shows the progress bar and the first hides it and redraws both
		// lists. The refresh test observes this order: visible right after the click, gone once
		// the reload has finished.
		mInitLoader.loadInit(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
				mUserAppTypeAdapter.notifyDataSetChanged();
				mSelectionAdapter.notifyDataSetChanged();
			}
		}, new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.VISIBLE);
			}
		}, true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAppInstalled(DataManager.AppInstalledEvent event) {
		refillUserAppTypes();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAppUninstalled(DataManager.AppUninstalledEvent event) {
		refillUserAppTypes();
	}

	private void refillUserAppTypes() {
		Timber.d("Refill user app types");
		// Rebuilds the user's types from the current installs into the same list the grid shows,
		// so a notify is enough.
		DataManager.getInstance().fillAppTypes(this, mUserAppTypes, null);
		mUserAppTypeAdapter.notifyDataSetChanged();
	}

	class SearchAppTypes extends AsyncTask<String, Void, List<AppTypeDTO>> {

		@Override
		protected List<AppTypeDTO> doInBackground(String... query) {
			// Only the first query string is used.
			return ApiManager.getInstance(MainActivity.this).getSearchedAppTypes(query[0]);
		}

		@Override
		protected void onPostExecute(List<AppTypeDTO> appTypesDTO) {
			// null: the request failed and ApiManager has told the user, so the list stays as it was.
			if (appTypesDTO != null) {
				// Clearing only after a non-null response keeps the previous results when a
				// request fails.
				mSearchedAppTypes.clear();
				for (AppTypeDTO appTypeDTO : appTypesDTO) {
					mSearchedAppTypes.add(new AppType(appTypeDTO));
				}
				mAppTypeAdapter.notifyDataSetChanged();
			}
		}
	}
}
