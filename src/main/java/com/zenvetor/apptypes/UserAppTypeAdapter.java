/*
 * Shows each UserAppType as a card with its name, its icon and an HTML-formatted score, whose
 * background is highlighted unless the score is exactly 1, and opens AppTypeActivity for a tapped
 * entry. The two sort methods reorder the list the adapter was given in place and then redraw
 * every row. Because the adapter holds that list by reference, the caller's own list ends up
 * reordered as well.
 */
package com.zenvetor.apptypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetor.apptypes.activity.AppTypeActivity;
import com.zenvetor.apptypes.model.AppType;
import com.zenvetor.apptypes.model.UserAppType;

import java.util.Collections;
import java.util.List;

public class UserAppTypeAdapter extends RecyclerView.Adapter<UserAppTypeAdapter.AppTypeViewHolder>
{
    private List<UserAppType> mAppTypes;
    private Context mContext;
	/**
	 * Static, so each new adapter overwrites these colors for every instance, using its own
	 * constructor's context.
	 */
	private static int mColorNormal;
	private static int mColorWhite;

	private static int mColorHighlight;

    public UserAppTypeAdapter(Context context, List<UserAppType> appTypes)
    {
        super();

        this.mAppTypes = appTypes;
        this.mContext = context;

	    mColorNormal = ContextCompat.getColor(context, R.color.text_cards);
	    mColorWhite = ContextCompat.getColor(context, R.color.white);
	    mColorHighlight = ContextCompat.getColor(context, R.color.highlight_type);
    }

    @Override
    public AppTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_app_type, null);

        return new AppTypeViewHolder(layoutView);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onBindViewHolder(final AppTypeViewHolder holder, int position)
    {
        UserAppType appType = mAppTypes.get(position);

        // set values
        holder.vName.setText(appType.getName());
        // scoreText is parsed as HTML so its markup becomes styled text; API 24 and above take the
        // explicit legacy-mode flag, while older versions use the deprecated one-argument form.
        String html = appType.scoreText;
	    Spanned result;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	    } else {
		    result = Html.fromHtml(html);
	    }
        holder.vScore.setText(result);
        holder.vIcon.setImageBitmap(appType.getBitmap(false));

	    // highlighted type?
	    int appTypeUserScore = appType.getScore();
	    // The comparison is exact: a score of 1 gets a white background, and any other value,
	    // including 0 or a negative, gets the highlight color.
	    holder.vScore.setBackgroundColor(appTypeUserScore == 1 ? mColorWhite : mColorHighlight);
    }

    @Override
    public int getItemCount()
    {
        return mAppTypes != null ? mAppTypes.size() : 0;
    }


	public void sortByInstallDate()
	{
		// INSTALL_COMPARATOR sets the order; Collections.sort is stable, so entries that compare
		// equal keep their earlier relative order.
		Collections.sort(mAppTypes, UserAppType.INSTALL_COMPARATOR);
		// Every row is rebound, because after a sort any position may hold a different item.
		notifyDataSetChanged();
	}

	public void sortByBadScore()
	{
		// Same in-place, stable sort as above, ordered by BAD_SCORE_COMPARATOR instead.
		Collections.sort(mAppTypes, UserAppType.BAD_SCORE_COMPARATOR);
		notifyDataSetChanged();
	}

	public class AppTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView vName;
        public TextView vScore;
        public ImageView vIcon;

        public AppTypeViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(this);

            vIcon = (ImageView) itemView.findViewById(R.id.app_type_icon);
            vName = (TextView) itemView.findViewById(R.id.app_type_name);
            vScore = (TextView) itemView.findViewById(R.id.app_type_score);

            // Disable corner overlap prevention on pre-Lollipop devices
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
            {
                CardView cardView = (CardView) itemView.findViewById(R.id.card_view);
                cardView.setPreventCornerOverlap(false);
            }
        }

        @Override
        public void onClick(View view)
        {
	        // A tap does nothing when the internet check fails.
	        if(AppTypes.isInternetNeededElseMessage(mContext))
	        {
		        // Request code 1 and the APP_TYPE_ID extra must match what AppTypeActivity and the
		        // caller's result handling expect. The Context must be an Activity.
		        AppType appType = mAppTypes.get(getAdapterPosition());

		        Intent intent = new Intent(mContext, AppTypeActivity.class);
		        intent.putExtra(AppTypeActivity.APP_TYPE_ID, appType.appTypeDTO.id);

		        ((Activity) mContext).startActivityForResult(intent, 1);
	        }
        }
    }
}
