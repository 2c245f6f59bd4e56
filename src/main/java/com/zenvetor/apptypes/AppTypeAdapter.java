/*
 * Shows AppType entries either as list rows with a description or as grid cells, depending on
 * mTypeHolders, and loads each icon with Picasso at height 90. Tapping an item opens
 * AppTypeActivity for that type's id, but only when the internet check passes. The mode is read
 * both when a view is inflated and in the holder constructor, so setTypeHolders should be called
 * before the RecyclerView creates views.
 */
package com.zenvetor.apptypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetor.apptypes.activity.AppTypeActivity;
import com.zenvetor.apptypes.activity.SelectionActivity;
import com.zenvetor.apptypes.model.AppType;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * It is an extension of the RecyclerView.Adapter class.
 * This class is responsible for displaying data in the {@link RecyclerView}.
 */
public class AppTypeAdapter extends RecyclerView.Adapter<AppTypeAdapter.AppTypeViewHolder> {

    public static final int LIST = 1;
    public static final int GRID = 2;

    /**
     * Height requested for icon URLs through getUrlIconWithHeight.
     */
    public static final int HEIGHT_ICON = 90;

    private int mTypeHolders = LIST;
    private Context mContext;
    private List<AppType> mAppTypes;

    /**
     * Constructor
     *
     * @param mContext  A Context of the application package implementing this class.
     * @param appTypes A List of AppType instances.
     */
    public AppTypeAdapter(Context mContext, List<AppType> appTypes) {
        this.mAppTypes = appTypes;
        this.mContext = mContext;
    }

    /**
     * Already created holders keep the layout and setup of the mode that was active when they were
     * built.
     */
    public void setTypeHolders(int mTypeHolders) {
        this.mTypeHolders = mTypeHolders;
    }

    /**
     * Inflating with a null parent means the root view's layout_ attributes from the XML are not
     * applied.
     */
    @Override
    public AppTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(mTypeHolders == LIST ? R.layout.row_app_type : R.layout.cell_app_type, null);
        return new AppTypeViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(AppTypeViewHolder holder, int position) {
        AppType appType = mAppTypes.get(position);

        holder.vName.setText(appType.getName());

        String urlIcon = AppTypes.getUrlIconWithHeight(appType.getUrlIcon(), HEIGHT_ICON);
        Picasso.with(mContext).load(urlIcon).into(holder.vIcon);

        // The null check covers a holder built in grid mode, where vDescription is never looked
        // up.
        if (mTypeHolders == LIST && holder.vDescription != null)
            holder.vDescription.setText(appType.getDescription());
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return mAppTypes != null ? mAppTypes.size() : 0;
    }

    /**
     * The ViewHolder class of the AppTypeAdapter.
     */
    public class AppTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView vIcon;
        public TextView vName, vDescription = null;

        public AppTypeViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            vIcon = (ImageView) itemView.findViewById(R.id.app_type_icon);
            vName = (TextView) itemView.findViewById(R.id.app_type_name);

            if (mTypeHolders == LIST)
                vDescription = (TextView) itemView.findViewById(R.id.app_type_description);
            else if (mTypeHolders == GRID) {
                // In grid mode, the score view is hidden if the cell layout has one, and the name
                // gets 5dp padding on the left, right and bottom.
                View vScore = itemView.findViewById(R.id.app_type_score);
                if (vScore != null) vScore.setVisibility(View.GONE);

                int padding5dp = AppTypes.dp2px(5);
                vName.setPadding(padding5dp, 0, padding5dp, padding5dp);
            }
        }

        @Override
        public void onClick(View v) {
            // The type is only opened when this check returns true.
            if (AppTypes.isInternetNeededElseMessage(mContext)) {
                // getAdapterPosition gives the holder's current position, so the tap maps to the
                // entry now shown.
                AppType appType = mAppTypes.get(getAdapterPosition());

                Intent i = new Intent(mContext, AppTypeActivity.class);
                // Only the DTO's id is sent, under APP_TYPE_ID, and the activity is started for a
                // result with OPEN_APP_TYPE_REQUEST.
                i.putExtra(AppTypeActivity.APP_TYPE_ID, appType.appTypeDTO.id);

                ((Activity) mContext).startActivityForResult(i, SelectionActivity.OPEN_APP_TYPE_REQUEST);
            }
        }
    }
}
