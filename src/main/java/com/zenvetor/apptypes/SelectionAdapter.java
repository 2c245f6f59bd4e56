/*
 * Binds a list of Selection items to RecyclerView rows that show a title, a subtitle and a hero
 * image loaded with Picasso and sized to a fixed aspect ratio, and opens SelectionActivity for the
 * tapped item. The adapter holds the list by reference, so changes its owner makes show up once
 * the adapter is notified.
 */
package com.zenvetor.apptypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetor.apptypes.activity.SelectionActivity;
import com.zenvetor.apptypes.model.Selection;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.SelectionViewHolder>
{
    private List<Selection> mSelections;
    private Context mContext;

    public SelectionAdapter(Context context, List<Selection> selections)
    {
        super();

        this.mSelections = selections;
        this.mContext = context;
    }

    @Override
    public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.row_selection, parent, false);

        return new SelectionViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(final SelectionViewHolder holder, int position)
    {
        Selection selection = mSelections.get(position);

        // set values
        holder.vTitle.setText(selection.getTitle());
        holder.vSubTitle.setText(selection.getSubTitle());
        // 600x315 is half of 1200x630, the same ratio the layout listener below applies to the
        // view height.
        Picasso.with(mContext).load(selection.getUrlHero()).resize(600, 315).into(holder.vHero);

	    // The height is set after layout because the view's width is not known until then.
	    ViewTreeObserver viewTreeObserver = holder.vHero.getViewTreeObserver();
	    if (viewTreeObserver.isAlive()) {
		    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    public void onGlobalLayout() {
				    // Once is enough: new params request another layout, which would call this again
				    // on every frame.
				    holder.vHero.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				    int viewWidth = holder.vHero.getWidth();
				    // keep the hero image at a 1200x630 aspect ratio
				    int viewHeight = viewWidth * 630 / 1200;

				    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight);
				    holder.vHero.setLayoutParams(layoutParams);
			    }
		    });
	    }
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as empty instead of throwing.
        return mSelections != null ? mSelections.size() : 0;
    }

    public class SelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView vTitle;
        public TextView vSubTitle;
        public ImageView vHero;

        public SelectionViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(this);

            vTitle = (TextView) itemView.findViewById(R.id.title);
            vSubTitle = (TextView) itemView.findViewById(R.id.sub_title);
            vHero = (ImageView) itemView.findViewById(R.id.hero);
        }

        @Override
        public void onClick(View view)
        {
			// A tap does nothing when the internet check fails.
			if(AppTypes.isInternetNeededElseMessage(mContext))
			{
				// The holder's current adapter position picks the item, so a tap matches the list
				// even after items were inserted or moved.
				Selection selection = mSelections.get(getAdapterPosition());

				// Request code 2 sets these results apart from UserAppTypeAdapter's request code
				// 1; mContext must be an Activity, or the cast below throws ClassCastException.
				Intent intent = new Intent(mContext, SelectionActivity.class);
				intent.putExtra(SelectionActivity.SELECTION_DTO, selection.selectionDTO);
				intent.putExtra(SelectionActivity.SELECTION_URL, selection.getUrl());

				((Activity) mContext).startActivityForResult(intent, 2);
			}
        }
    }
}
