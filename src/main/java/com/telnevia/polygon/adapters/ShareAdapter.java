/*
 * Lists share targets, each row showing a ShareItem's title and icon resource. A tap maps the
 * row's position to a SocialNetwork constant and passes it to the public listener. The mapping
 * depends on position alone, so the order of the items list must match the order of the cases in
 * onClick.
 */
package com.telnevia.polygon.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.polygon.R;
import com.telnevia.polygon.objects.ShareItem;
import com.renlenex.social.export.SocialNetwork;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter {
    private ArrayList<ShareItem> items = new ArrayList<>();
    /**
     * Must be set before any row can be tapped, because onClick calls it directly.
     */
    public OnShareItemClickListener listener;
    private Context context;

    public ShareAdapter(Context context, ArrayList<ShareItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.
                from(context).
                inflate(R.layout.share_item_layout, parent, false);

        return new ShareViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ShareViewHolder myHolder = (ShareViewHolder) holder;
        myHolder.label.setText(items.get(position).title);
        // setImageResource expects iconResId to be a drawable resource id.
        myHolder.icon.setImageResource(items.get(position).iconResId);

    }

    @Override
    public int getItemCount() {

        return items.size();

    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public interface OnShareItemClickListener {
        void onShareClicked(SocialNetwork network);
    }

    public class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView label;

        private ShareAdapter adapter;

        ShareViewHolder(View itemView) {

            super(itemView);

            // The holder keeps the adapter so onClick can reach the listener.
            this.adapter = ShareAdapter.this;
            this.icon = itemView.findViewById(R.id.imageViewShare);
            this.label = itemView.findViewById(R.id.textViewShare);
            itemView.setOnClickListener(this);
            itemView.setClickable(true);

        }

        @Override
        public void onClick(View v) {

            int position = getAdapterPosition();

            SocialNetwork network = null;
            // Positions outside 0 to 4, such as NO_POSITION (-1) while the layout is changing,
            // leave network null, and the listener receives that null.
            switch (position) {
                case 0:
                    network = SocialNetwork.FACEBOOK;
                    break;
                case 1:
                    network = SocialNetwork.INSTAGRAM;
                    break;
                case 2:
                    network = SocialNetwork.FACEBOOK_MESSENGER;
                    break;
                case 3:
                    network = SocialNetwork.WHATSAPP;
                    break;
                case 4:
                    network = SocialNetwork.MORE;
                    break;
            }

            adapter.listener.onShareClicked(network);
        }
    }


}
