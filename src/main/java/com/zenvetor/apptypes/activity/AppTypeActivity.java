/*
 * Loads one app type in the background from the id passed in the intent, then fills the screen.
 * The type is registered with DataManager, and each of its apps becomes an AppInType marked
 * installed or not. Then the title, description and icon are set. The list starts with the first
 * PAGE_SIZE apps of mAllApps. Each load-more request appends a null loader row, then on a later
 * main-thread pass swaps it for the next slice. Returning from an uninstall or store screen
 * rechecks the install state of every app.
 */
package com.zenvetor.apptypes.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetor.apptypes.AppInTypeAdapter;
import com.zenvetor.apptypes.AppTypeAdapter;
import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.api.ApiManager;
import com.zenvetor.apptypes.model.AppDTO;
import com.zenvetor.apptypes.model.AppInType;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.UserApp;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Shows one app type, fetched by its id: its icon and description, then its ranked apps a page at
 * a time as the page scrolls.
 */
public class AppTypeActivity extends AppCompatActivity {

	/**
	 * Intent extra key for the app type id; onCreate reads a missing extra as 0.
	 */
	public static final String APP_TYPE_ID = "appTypeId";
	/**
	 * Apps added per page, both for the first fill and for each load-more.
	 */
	public static final int PAGE_SIZE = 5;
	private Toolbar mToolbar;
	private NestedScrollView mScrollView;
	private RecyclerView mRecyclerView;
	private AppInTypeAdapter mAppInTypeAdapter = null;
	/**
	 * Every app of the type, built once by showAppType; the load-more slices and the install
	 * recheck in onActivityResult both read it.
	 */
	private ArrayList<AppInType> mAllApps = new ArrayList<>();
	/**
	 * The list the adapter renders: a prefix of mAllApps, plus a trailing null while a page loads.
	 * Once the null is removed, its size is the index of the next app to show.
	 */
	private ArrayList<AppInType> mApps = new ArrayList<>();
	private DataManager mDataManager = null;

	@Override
	@DebugLog
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_type);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDataManager = DataManager.getInstance();

		mScrollView = (NestedScrollView) findViewById(R.id.scroll_view);
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The fetch runs off the main thread, and onPostExecute hands the result to showAppType on
		// the main thread.
		new LoadAppType().execute(getIntent().getIntExtra(APP_TYPE_ID, 0));
	}

	private void showAppType(AppTypeDTO appTypeDTO) {
		mDataManager.addAppType(appTypeDTO);

		Timber.d("Fill list of apps");
		for (AppDTO appDTO : appTypeDTO.appsDTO) {
			mDataManager.addAppDTO(appDTO);
			AppInType app = new AppInType(appDTO, mDataManager.isAppInstalled(appDTO.id));
			app.initApp(this);
			mAllApps.add(app);
		}

		getSupportActionBar().setTitle(appTypeDTO.name);
		((TextView) findViewById(R.id.app_type_description)).setText(appTypeDTO.description);
		Picasso.with(this).load(AppTypes.getUrlIconWithHeight(appTypeDTO.urlIcon, AppTypeAdapter.HEIGHT_ICON))
				.into((ImageView) findViewById(R.id.app_type_icon));

		// First page: with 12 apps, min(5, 12) gives apps 0 to 4; with 3 apps, all three are
		// shown.
		mApps.addAll(mAllApps.subList(0, Math.min(PAGE_SIZE, mAllApps.size())));
		mAppInTypeAdapter = new AppInTypeAdapter(this, mApps, mScrollView, mRecyclerView);
		// The adapter gets the full count as well as the shown list, so it can tell when every app
		// is on screen.
		mAppInTypeAdapter.setListSize(mAllApps.size());
		mAppInTypeAdapter.setOnLoadMoreListener(new AppInTypeAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// A null entry shows as the loader row until the next page replaces it.
				mApps.add(null);
				mAppInTypeAdapter.notifyItemInserted(mApps.size() - 1);
				// Posting defers the swap until after this callback returns, so the loader row's
				// insert is handled before it is replaced.
				mRecyclerView.post(new Runnable() {
					@Override
					public void run() {
						// The loader row goes first so mApps.size() is again the count of real
						// apps and can be the slice start. With 5 of 12 shown, the slice 5 to
						// min(10, 12) adds apps 5 to 9; the next load adds 10 to 12.
						mApps.remove(mApps.size() - 1);
						mApps.addAll(mAllApps.subList(mApps.size(), Math.min(mApps.size() + PAGE_SIZE, mAllApps.size())));
						mAppInTypeAdapter.notifyDataSetChanged();
						// Lets the adapter ask for another page; onLoadMore is not called again
						// until this runs.
						mAppInTypeAdapter.setLoaded();
					}
				});
			}
		});
		mRecyclerView.setAdapter(mAppInTypeAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1: uninstall, 2: store page; either may have changed what is installed.
		if (requestCode == 1 || requestCode == 2) {
			// Every app is rechecked by package name, not just the shown ones, so later pages also
			// show the new state.
			for (AppInType app : mAllApps) {
				app.isInstalled = UserApp.isAppInstalled(app.getPackageName());
			}
			mAppInTypeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow acts as Back.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class LoadAppType extends AsyncTask<Integer, Void, AppTypeDTO> {

		@Override
		protected AppTypeDTO doInBackground(Integer... appTypeId) {
			// Only the first id passed to execute is used.
			return ApiManager.getInstance(AppTypeActivity.this).getAppType(appTypeId[0]);
		}

		@Override
		protected void onPostExecute(AppTypeDTO appTypeDTO) {
			// null: ApiManager has retried and told the user, so the screen stays empty.
			if (appTypeDTO != null) {
				showAppType(appTypeDTO);
			}
		}
	}
}
