/*
 * Binds a list of AppInType entries into a RecyclerView that sits inside a NestedScrollView, using
 * a full app row for each entry and a loader row for each null entry. The constructor adds a
 * scroll listener to the NestedScrollView that asks the registered OnLoadMoreListener for more
 * rows when the last visible position nears the end and fewer items exist than mListSize. mLoading
 * then stays true until setLoaded is called, so the caller must call setLoaded after appending
 * rows, and setListSize whenever the expected total changes. Each app row shows name, developer,
 * price, icon, a star bar sized by score, install or uninstall and open buttons, and a horizontal
 * screenshot gallery that opens ScreenActivity.
 */
package com.zenvetor.apptypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetor.apptypes.activity.ScreenActivity;
import com.zenvetor.apptypes.model.AppInType;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
* It is an extension of the RecyclerView.Adapter class.
* This class is responsible for displaying data in the {@link RecyclerView}.
*/
public class AppInTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; a null list entry maps to VIEW_PROG and gets
     * the loader row.
     */
    private static final int VIEW_PROG = 0;
    private static final int VIEW_ITEM = 1;

    /**
     * The caller's list is stored by reference, so rows the caller appends, including null loader
     * entries, appear here once the adapter is notified.
     */
    private List<AppInType> mApps;
    private Context mContext;
    /**
     * Set to true after a load-more request and cleared only by setLoaded, so only one request
     * fires per load cycle.
     */
    private boolean mLoading;

    /**
     * Expected total number of items; load-more only fires while the current item count is below
     * this value.
     */
    private int mListSize;
    private int mLastVisibleItem, mTotalItemCount;
    /**
     * Number of positions before the end at which loading starts.
     */
    private int mVisibleThreshold = 2;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Constructor
     * @param mContext  A Context of the application package implementing this class.
     * @param mApps  AppInType List.
     * @param nestedScrollView  NestedScrollView.
     * @param recyclerView  RecyclerView.
     */
    public AppInTypeAdapter(Context mContext, List<AppInType> mApps, NestedScrollView nestedScrollView, final RecyclerView recyclerView) {
        this.mApps = mApps;
        this.mContext = mContext;
        mListSize = mApps.size();

        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The cast requires the RecyclerView to use a LinearLayoutManager.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                mTotalItemCount = linearLayoutManager.getItemCount();
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Example: with 10 items, threshold 2 and last visible position 8, 10 <= 10 holds,
                // so a load fires if mListSize exceeds 10; at position 7, 10 <= 9 fails and
                // nothing fires.
                if (!mLoading && (mTotalItemCount <= (mLastVisibleItem + mVisibleThreshold)) && (mTotalItemCount < mListSize)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // This is set even when no listener is registered, so no further check passes
                    // until setLoaded is called.
                    mLoading = true;
                }
            }
        });
    }

    /**
     * Method that sets the size of the list
     * @param listSize  Size of the new list.
     */
    public void setListSize(int listSize) {
        // Once the item count reaches this size, scrolling stops requesting more.
        this.mListSize = listSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_in_type, parent, false);
            vh = new AppViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_loader, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Loader rows only get their progress bar made indeterminate; all app binding below
        // applies to AppViewHolder.
        if (viewHolder instanceof AppViewHolder) {
            AppViewHolder holder = (AppViewHolder) viewHolder;
            final AppInType app = mApps.get(position);

            holder.vNameApp.setText(app.getName());
            holder.vNameDev.setText(app.getNameDev());
            holder.vPrice.setText(app.price);

            // Clearing first keeps a recycled row from showing the previous app's icon while
            // Picasso loads the new one.
            holder.vAppIcon.setImageDrawable(null);
            Picasso.with(mContext).load(app.urlIcon).into(holder.vAppIcon);

            Timber.v("Load icon of " + app.getName() + " with url : " + app.urlIcon);

            RelativeLayout.LayoutParams starFilledLayoutParams = (RelativeLayout.LayoutParams) holder.vStarFilled.getLayoutParams();
            // Scales the filled star image across 0 to 58dp for a score of 0 to 5; for example, a
            // score of 3.5 gives 3.5 / 5 * 58 = 40.6dp, then converted to pixels.
            starFilledLayoutParams.width = AppTypes.dp2px(app.getScore() / 5.0F * 58.0F);
            holder.vStarFilled.setLayoutParams(starFilledLayoutParams);

            // Opens the app's URL with ACTION_VIEW using request code 2; it is shared by the icon
            // and, for apps not installed, the install button.
            final View.OnClickListener openGooglePlayOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String urlApp = app.getUrlApp();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlApp));
                    ((Activity) mContext).startActivityForResult(browserIntent, 2);
                }
            };
            holder.vAppIcon.setOnClickListener(openGooglePlayOnClick);

            // Both branches set the install button's text and listener and the open button's
            // visibility, because recycled rows carry the previous app's state.
            if (app.isInstalled) {
                holder.vInstallApp.setText(R.string.uninstall_app);
                holder.vInstallApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppTypes.uninstallAppWithResult((Activity) mContext, app.getPackageName());
                    }
                });

                holder.vOpenApp.setVisibility(View.VISIBLE);
                holder.vOpenApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity, and then the tap does nothing.
                        Intent startIntent = mContext.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                        if (startIntent != null) {
                            mContext.startActivity(startIntent);
                        }
                    }
                });
            } else {
                holder.vInstallApp.setText(R.string.install_app);
                holder.vInstallApp.setOnClickListener(openGooglePlayOnClick);

                holder.vOpenApp.setVisibility(View.GONE);
            }

            final int margin = AppTypes.dp2px(2);

            final List<String> urlScreens = app.appDTO.urlScreens;

            // A recycled row still holds the previous app's screenshots, so they are removed
            // before new ones are added.
            holder.vScreensLayout.removeAllViews();

            // One LayoutParams instance, with a 2dp margin on each side, is shared by every
            // screenshot in the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(margin, 0, margin, 0);

            if (urlScreens != null) {
                int posScreen = 0;
                for (String urlScreen : urlScreens) {

                    // Each screenshot URL is rewritten to request a height of 200 before loading.
                    urlScreen = AppTypes.getUrlIconWithHeight(urlScreen, 200);

                    ImageView imageView = new AdjustableImageView(mContext);
                    imageView.setLayoutParams(layoutParams);
                    imageView.setAdjustViewBounds(true);

                    Picasso.with(mContext).load(urlScreen).into(imageView);

                    // A final copy of the loop index so each click listener remembers which
                    // screenshot was tapped.
                    final int posScreen2 = posScreen;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a connection, a toast is shown and the screen viewer is not
                            // opened.
                            if (!AppTypes.isInternetConnected(mContext)) {
                                AppTypes.toastOnUiThread(mContext, R.string.connection_failed);
                                return;
                            }

                            Intent intent = new Intent(mContext, ScreenActivity.class);
                            Bundle b = new Bundle();
                            // All screenshot URLs are passed as one ";"-joined string together
                            // with the tapped index; tapping the third screenshot sends posScreen
                            // 2.
                            b.putString("urlScreens", TextUtils.join(";", urlScreens));
                            b.putInt("posScreen", posScreen2);
                            intent.putExtras(b);
                            mContext.startActivity(intent);
                        }
                    });
                    holder.vScreensLayout.addView(imageView);
                    posScreen++;
                }

                // Resets a recycled gallery to its start; this only runs when the app has
                // screenshots.
                holder.vGalleryScrollView.scrollTo(0, 0);
            }

        } else
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
    }

    @Override
    public int getItemCount() {
        // The count includes null loader entries.
        return mApps.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mApps.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    /**
     * Listener on load more event
     * @param onLoadMoreListener  The {@link OnLoadMoreListener} implementation.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // The listener is invoked from the scroll check at most once per load cycle.
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Method that sets the loaded event.
     */
    public void setLoaded() {
        // Must be called after new rows arrive, or the scroll listener never requests another
        // page.
        mLoading = false;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            // The loader layout must contain a ProgressBar with id progressBar.
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Looks up every view of an app row once per inflated row, so binding only sets values.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        /*View elements*/
        public ProgressBar vProgress;
        public RelativeLayout vContent;
        public TextView vNameApp, vNameDev, vPrice;
        public ImageView vAppIcon, vStarFilled;
        public Button vInstallApp, vOpenApp;
        public LinearLayout vScreensLayout;
        public HorizontalScrollView vGalleryScrollView;

        public boolean isLoader;

        public AppViewHolder(View itemView) {
            super(itemView);

            vProgress = (ProgressBar) itemView.findViewById(R.id.progress);
            vContent = (RelativeLayout) itemView.findViewById(R.id.content);

            vNameApp = (TextView) itemView.findViewById(R.id.name_app);
            vNameDev = (TextView) itemView.findViewById(R.id.name_dev);
            vPrice = (TextView) itemView.findViewById(R.id.price);

            vAppIcon = (ImageView) itemView.findViewById(R.id.app_type_icon);

            vStarFilled = (ImageView) itemView.findViewById(R.id.stars_filled);

            vInstallApp = (Button) itemView.findViewById(R.id.install_app);
            vOpenApp = (Button) itemView.findViewById(R.id.open_app);

            vScreensLayout = (LinearLayout) itemView.findViewById(R.id.gallery_screens);
            vGalleryScrollView = (HorizontalScrollView) itemView.findViewById(R.id.gallery_scroll_view);

            isLoader = false;
        }
    }

    /**
     * Implemented by the caller to fetch the next page, append it to the shared list and then call
     * setLoaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
