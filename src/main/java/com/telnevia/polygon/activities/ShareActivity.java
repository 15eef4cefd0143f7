package com.telnevia.polygon.activities;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telnevia.polygon.R;
import com.telnevia.polygon.Utils;
import com.telnevia.polygon.adapters.CrossPromotionAdapter;
import com.telnevia.polygon.adapters.ShareAdapter;
import com.telnevia.polygon.analitics.EventsFactory;
import com.telnevia.polygon.objects.ShareItem;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.privateapi.CrossPromotionFeed;
import com.renlenex.social.export.SocialNetwork;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the image saved by the editor (its path in the "PolygonImage" extra), sends it to the app
 * of the share target tapped, and lists the cross-promotion feed's apps.
 */
public class ShareActivity extends AppCompatActivity
{
    private String imagePath;
    /**
     * The last target the image was sent to, reported when the screen is left; null if none.
     */
    private SocialNetwork lastNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        imagePath = getIntent().getStringExtra("PolygonImage");

        Glide.with(this).load(new File(imagePath)).into((ImageView) findViewById(R.id.imageViewShareResult));

        // ShareAdapter maps positions to networks, so the items keep its order.
        ArrayList<ShareItem> items = new ArrayList<>();
        items.add(new ShareItem(SocialNetwork.FACEBOOK.title, R.drawable.ic_share_facebook));
        items.add(new ShareItem(SocialNetwork.INSTAGRAM.title, R.drawable.ic_share_instagram));
        items.add(new ShareItem(SocialNetwork.FACEBOOK_MESSENGER.title, R.drawable.ic_share_messenger));
        items.add(new ShareItem(SocialNetwork.WHATSAPP.title, R.drawable.ic_share_whatsapp));
        items.add(new ShareItem(SocialNetwork.MORE.title, R.drawable.ic_share_more));
        ShareAdapter shareAdapter = new ShareAdapter(this, items);
        shareAdapter.listener = new ShareAdapter.OnShareItemClickListener()
        {
            @Override
            public void onShareClicked(SocialNetwork network)
            {
                share(network);
            }
        };
        RecyclerView shareList = (RecyclerView) findViewById(R.id.recyclerViewShare);
        shareList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        shareList.setAdapter(shareAdapter);

        RecyclerView promotionList = (RecyclerView) findViewById(R.id.recyclerViewCrossPromotion);
        promotionList.setLayoutManager(new LinearLayoutManager(this));
        promotionList.setAdapter(new CrossPromotionAdapter(this, CrossPromotionFeed.getItems()));
    }

    /**
     * Sends the saved file to the network's app (MORE: a chooser of every app that takes it).
     * A missing app gives a toast instead, and no share_to.
     */
    private void share(SocialNetwork network)
    {
        try
        {
            startActivity(network.createShareIntent(Uri.fromFile(new File(imagePath)), Utils.getMimeType(imagePath)));
            lastNetwork = network;
            PAanalytics.INSTANCE.logEvent(new EventsFactory.ShareTo(network.name()));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, network.title + " is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        PAanalytics.INSTANCE.logEvent(new EventsFactory.ShareClosed(lastNetwork == null ? null : lastNetwork.name()));
        super.onBackPressed();
        overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
    }
}
