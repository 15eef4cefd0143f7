/*
 * Shows cross-promotion entries in a RecyclerView, one row per item with a title, a text and an
 * icon that Glide loads from a URL. A tap on the row or on its try button opens the item's action
 * URL with an ACTION_VIEW intent, then logs a click event carrying the item's bundle id and row
 * position. The list passed to the constructor is kept by reference, so the row count and contents
 * follow whatever that list holds.
 */
package com.telnevia.polygon.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnevia.polygon.R;
import com.telnevia.polygon.analitics.EventsFactory;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.privateapi.model.CrossPromotionItem;

import java.util.ArrayList;

public class CrossPromotionAdapter extends RecyclerView.Adapter {
    private ArrayList<CrossPromotionItem> items = new ArrayList<>();
    private Context context;

    public CrossPromotionAdapter(Context context, ArrayList<CrossPromotionItem> items) {

        this.context = context;
        // The caller's list replaces the empty default list, so getItemCount and every bind read
        // from the caller's list directly.
        this.items = items;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.
                from(context).
                inflate(R.layout.cross_promotion_item_layout, parent, false);

        return new CrossPromotionHolder(itemView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        CrossPromotionHolder myHolder = (CrossPromotionHolder) holder;

        myHolder.appName.setText(items.get(position).title);
        myHolder.description.setText(items.get(position).text);
        // Glide loads the icon asynchronously and, through the adapter's context, ties the request
        // to that context's lifecycle.
        Glide.with(context).load(items.get(position).iconUrl).into(myHolder.appPhoto);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


    /**
     * Both the whole row and the try button are routed to the same onClick, so either tap has the
     * same effect.
     */
    public class CrossPromotionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView appPhoto;
        TextView appName;
        TextView description;
        private ImageView tryButton;

        private CrossPromotionAdapter adapter;

        CrossPromotionHolder(View itemView) {

            super(itemView);

            this.adapter = CrossPromotionAdapter.this;

            this.appPhoto = itemView.findViewById(R.id.imageViewAppPhoto);
            this.appName = itemView.findViewById(R.id.textViewAppName);
            this.description = itemView.findViewById(R.id.textViewLoremipsum);

            this.tryButton = itemView.findViewById(R.id.buttonTRYIT);
            this.tryButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
            itemView.setClickable(true);

        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it matches the row's current place
            // in the list rather than its place when it was bound.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adapter.items.get(getAdapterPosition()).actionUrl));
            adapter.context.startActivity(intent);
            PAanalytics.INSTANCE.logEvent(new EventsFactory.CrossPromoClickedEvent(adapter.items.get(getAdapterPosition()).bundleId, getAdapterPosition()));
        }

    }


}
