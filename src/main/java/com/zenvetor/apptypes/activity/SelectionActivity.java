/*
 * Shows one selection: it reads a SelectionDTO and a share URL from the launching intent, fills
 * the header and hero image, and lists the selection's app types by looking up each ID in
 * DataManager. The list sits inside a NestedScrollView, whose scroll changes recompute the
 * toolbar's transparency in updateScroll. Buttons switch the list between list and grid holders
 * through setTypeHolders, or share the selection's title and URL.
 */
package com.zenvetor.apptypes.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetor.apptypes.AppTypeAdapter;
import com.zenvetor.apptypes.DataManager;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.model.AppType;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.SelectionDTO;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

import timber.log.Timber;

public class SelectionActivity extends AppCompatActivity {

	/**
	 * Intent extra keys read in onCreate: the serialized SelectionDTO, and the URL that
	 * shareSelection appends to the shared text.
	 */
	public static final String SELECTION_DTO = "selectionDTO";
	public static final String SELECTION_URL = "selectionURL";
	public static final int OPEN_APP_TYPE_REQUEST = 3;
	private SelectionDTO mSelectionDTO;
	private Toolbar mToolbar;
	private FrameLayout mToolbarBox;
	private ImageView mHero;
	private NestedScrollView mScrollView;
	private ArrayList<AppType> mAppTypes = new ArrayList<>();
	private RecyclerView mRecyclerView;
	private AppTypeAdapter mAppTypeAdapter = null;
	private String mTitle;
	private String mSubTitle;
	private String mUrlHero;
	private String mUrlSelection;
	private DataManager mDataManager = null;

	@Override
	@DebugLog
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { // restart the process when restored from a saved state
			ProcessPhoenix.triggerRebirth(this);
		}

		setContentView(R.layout.activity_selection);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarBox = (FrameLayout) findViewById(R.id.toolbar_box);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDataManager = DataManager.getInstance();

		// The launching intent must carry extras; title, subtitle and hero URL stay null when no
		// SelectionDTO was put under SELECTION_DTO.
		Bundle b = getIntent().getExtras();
		mSelectionDTO = (SelectionDTO) b.getSerializable(SELECTION_DTO);
		mUrlSelection = b.getString(SELECTION_URL);

		if (mSelectionDTO != null) {
			mTitle = mSelectionDTO.title;
			mSubTitle = mSelectionDTO.subTitle;
			mUrlHero = mSelectionDTO.urlHero;
		}

		getSupportActionBar().setTitle(mTitle);

		Answers.getInstance().logContentView(new ContentViewEvent()
				.putContentName("App-Type")
				.putContentType("Selection")
				.putCustomAttribute("Selection", mTitle));

		((TextView) findViewById(R.id.title)).setText(mTitle);
		((TextView) findViewById(R.id.sub_title)).setText(mSubTitle);
		mHero = (ImageView) findViewById(R.id.hero);

		// Uses the same 600x315 resize as the splash screen's hero prefetch, so this request asks
		// for the size already fetched there.
		Picasso.with(this).load(mUrlHero).resize(600, 315).into(mHero);

		AppTypeDTO appTypeDTO;
		AppType appType;

		Timber.d("Fill list of types");
		// Builds one AppType per ID, in the DTO's order, each from the AppTypeDTO that DataManager
		// returns for that ID.
		for (int idAppType : mSelectionDTO.idAppTypes) {
			appTypeDTO = mDataManager.getAppTypeFromId(idAppType);
			appType = new AppType(appTypeDTO);
			mAppTypes.add(appType);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mAppTypeAdapter = new AppTypeAdapter(this, mAppTypes);
		mRecyclerView.setAdapter(mAppTypeAdapter);

		mRecyclerView.setFocusable(false);

		mScrollView = (NestedScrollView) findViewById(R.id.scroll_view);
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			public void onScrollChanged() {
				updateScroll();
			}
		});

		// Runs once before layout, while heights are still 0: heightMax falls back to 500,
		// heightMin is 500, and scroll 0 gives alpha 0, so the toolbar starts fully transparent.
		updateScroll();

		// Starts in list mode; the adapter attached above gets its first layout manager here.
		setTypeHolders(AppTypeAdapter.LIST);

		findViewById(R.id.action_view_list).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTypeHolders(AppTypeAdapter.LIST);
			}
		});

		findViewById(R.id.action_view_grid).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTypeHolders(AppTypeAdapter.GRID);
			}
		});

		findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareSelection();
			}
		});

	}

	/**
	 * LIST selects list holders, GRID selects a 4-column grid, and any other value falls back to
	 * the list.
	 */
	private void setTypeHolders(int typeHolders) {
		mAppTypeAdapter.setTypeHolders(typeHolders);

		RecyclerView.LayoutManager layoutManager;

		if (typeHolders == AppTypeAdapter.GRID) {
			// Both managers refuse vertical scrolling, so scrolling is left to the enclosing
			// NestedScrollView.
			layoutManager = new GridLayoutManager(this, 4) {
				@Override
				public boolean canScrollVertically() {
					return false;
				}
			};
		} else {
			// default
			layoutManager = new LinearLayoutManager(this) {
				@Override
				public boolean canScrollVertically() {
					return false;
				}
			};
		}

		mRecyclerView.setLayoutManager(layoutManager);

		// Setting the adapter again makes the RecyclerView drop its current item views and rebind
		// them, so rows built with the previous holder type are replaced.
		mRecyclerView.setAdapter(mAppTypeAdapter);
	}

	/**
	 * Fades the toolbar's primary-color background and white title from transparent to opaque over
	 * the first heightMin pixels of scroll. With a 600px hero and a 100px toolbar box, heightMin
	 * is 500: scrolling 250px gives progress 0.5 and alpha 127, and any scroll of 500px or more is
	 * clamped to alpha 255.
	 */
	private void updateScroll() {
		if (null != mScrollView) {
			int y = mScrollView.getScrollY();
			int toolbarHeight = mToolbarBox.getHeight();
			// A hero shorter than 500px, including one not yet laid out at height 0, counts as
			// 500.
			int heightMax = Math.max(mHero.getHeight(), 500);

			int heightMin = heightMax - toolbarHeight;
			int progress = Math.min(y, heightMin);

			float alphaProgress = progress / (float) heightMin;
			int alpha = (int) (255 * alphaProgress);

			int color = ContextCompat.getColor(this, R.color.colorPrimary);
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			mToolbar.setBackgroundColor(Color.argb(alpha, r, g, b));
			mToolbar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends plain text with the title as the subject, and the formatted title message, a blank
	 * line and the selection URL as the body, through a system chooser.
	 */
	private void shareSelection() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				String.format(getResources().getString(R.string.discover_the_selection_title), mTitle)
						+ "\n\n" + mUrlSelection);
		shareIntent.setType("text/plain");

		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_type)));
	}

}
