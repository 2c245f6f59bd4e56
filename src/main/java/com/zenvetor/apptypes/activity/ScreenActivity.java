/*
 * Takes a semicolon-separated list of screenshot URLs and a start index from the intent. It pages
 * through them in a ViewPager, one ImageView per page, each loaded at the screen's pixel width.
 */
package com.zenvetor.apptypes.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.R;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

/**
 * Shows an app's screenshots full width, one page each, opening at the one tapped.
 */
public class ScreenActivity extends AppCompatActivity {

	private String[] mUrlScreens;
	private int mWidth;

	@Override
	@DebugLog
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);

		Bundle b = getIntent().getExtras();
		// "a;b" becomes two pages, in that order.
		mUrlScreens = b.getString("urlScreens").split(";");
		// Display width in pixels, passed to the URL helper so each image is requested at screen
		// width.
		mWidth = getResources().getDisplayMetrics().widthPixels;

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mUrlScreens.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// check matches a view to its page.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ScreenActivity.this);
				Picasso.with(ScreenActivity.this).load(AppTypes.getUrlIconWithWidth(mUrlScreens[position], mWidth)).into(imageView);
				// The pager does not add the view for us; without this the page stays blank.
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the view that instantiateItem returned for this page when the pager
				// discards it.
				container.removeView((View) object);
			}
		});
		// Set after the adapter so the index is within its count; tapping a row's second
		// screenshot opens at 1.
		viewPager.setCurrentItem(b.getInt("posScreen"));
	}
}
