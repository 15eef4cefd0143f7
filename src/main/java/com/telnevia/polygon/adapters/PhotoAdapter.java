/*
 * Shows a list whose first cell is a camera tile, followed by one cell per local photo path, each
 * cell a square a third of the screen width wide. Each holder handles touches itself but shares
 * state kept on the adapter: a copy of the latest MotionEvent, the touched holder, the press start
 * time, a long-press-pending flag and a Handler for delayed checks. A release within 500 ms on the
 * camera tile starts an image-capture intent, and on a photo opens PolygonEffectActivity with that
 * path and logs an editor-open event. Holding past 500 ms instead shows the photo enlarged in an
 * overlay of the hosting Activity, so the context must be an Activity containing those views.
 */
package com.telnevia.polygon.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.telnevia.polygon.CustomImageView;
import com.telnevia.polygon.R;
import com.telnevia.polygon.StaticMembers;
import com.telnevia.polygon.Utils;
import com.telnevia.polygon.activities.PolygonEffectActivity;
import com.telnevia.polygon.analitics.EventsFactory;
import com.renlenex.analytics.PAanalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class PhotoAdapter extends RecyclerView.Adapter {

    /**
     * Copy of the latest touch event, read by the delayed check to tell whether the finger is
     * still down or moving.
     */
    MotionEvent touchEvent;
    PhotoViewHolder touchedHolder;
    /**
     * True from a new press until release, cancel or the enlarged preview appears; only while it
     * is set do releases count as taps and delayed checks run.
     */
    boolean longPressPending = false;
    private ArrayList<String> photoPaths = new ArrayList<>();
    private long pressTime = System.currentTimeMillis();
    private Context context;
    /**
     * Handler() binds to the Looper of the thread that builds the adapter, so delayed checks run
     * on that thread.
     */
    private final Handler handler = new Handler();

    public PhotoAdapter(Context context) {
        this.context = context;
    }

    public PhotoAdapter(ArrayList<String> photoPaths, Context context) {
        this.photoPaths = photoPaths;
        this.context = context;
    }

    /**
     * Newest photos go first. Only the list changes here; the RecyclerView sees the new row only
     * through a notify call made elsewhere.
     */
    public final void addPhoto(String path) {

        photoPaths.add(0, path);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.
                from(context).
                inflate(R.layout.photo_item_layout, parent, false);
        PhotoViewHolder holder = new PhotoViewHolder(itemView);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Square cells a third of the screen width wide: a 1080 px wide screen gives 360 px cells.
        holder.photoView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));
        holder.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.photoView.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PhotoViewHolder myHolder = (PhotoViewHolder) holder;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Position 0 is the camera tile, and the photo at position p is photoPaths.get(p - 1).
        // That offset is why getItemCount adds one.
        if (position == 0) {
            // Layout, scale type and background are set again because this holder may have been
            // reused from a photo cell.
            myHolder.photoView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));
            myHolder.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            myHolder.photoView.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));

            Glide.with(context).load(R.drawable.camera).into(myHolder.photoView);
        } else {
            Glide.with(context)
                    .asBitmap()
                    .load(new File(photoPaths.get(position - 1)))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).dontAnimate()
                            .dontTransform()
                            .optionalCenterCrop())
                    .into(myHolder.photoView);
        }

    }

    @Override
    public int getItemCount() {

        return photoPaths.size() + 1;

    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Position 0 is the camera tile and has no photo to show, so nothing happens. The overlay
     * image is a square the screen width minus the view_photo_margin dimension, and its bitmap is
     * decoded by Utils.loadBitmap on the calling thread.
     */
    private void showPhoto(PhotoViewHolder holder) {
        if (holder.getAdapterPosition() != 0) {
            ImageView blurPhotoView = ((Activity) context).findViewById(R.id.imageViewBlurImage);
            CustomImageView photoView = ((Activity) context).findViewById(R.id.imageViewImage);
            // Assigned through the class name, so the corner radius applies to CustomImageView as
            // a whole rather than to this view alone.
            CustomImageView.cornerRadius = context.getResources().getDimension(R.dimen.rounded_corner);

            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            int photoSize = screenWidth - (int) context.getResources().getDimension(R.dimen.view_photo_margin);

            RelativeLayout.LayoutParams photoLayoutParams = new RelativeLayout.LayoutParams(photoSize, photoSize);

            photoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            photoView.setLayoutParams(photoLayoutParams);
            photoView.setImageBitmap(Utils.loadBitmap(photoPaths.get(holder.getAdapterPosition() - 1)));
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.setAnimation(Utils.createShowAnimation());

            RelativeLayout showPhotoLayout = ((Activity) context).findViewById(R.id.relativeLayoutShowPhoto);

            showPhotoLayout.setVisibility(View.VISIBLE);
            showPhotoLayout.setBackgroundColor(context.getResources().getColor(R.color.transparentPhotoChooserViewBackground));
            showPhotoLayout.setAnimation(Utils.createShowAnimation());
            // Brought to the front so the overlay draws above the list.
            showPhotoLayout.bringToFront();

        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        ImageView photoView;
        private PhotoAdapter adapter;

        PhotoViewHolder(View itemView) {
            super(itemView);
            this.adapter = PhotoAdapter.this;
            this.photoView = itemView.findViewById(R.id.imageViewPhoto);
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            photoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            photoView.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));
            itemView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on a cell whose image has not loaded yet are ignored but still consumed.
            if (photoView.getDrawable() != null) {
                Calendar mCalendar;
                mCalendar = Calendar.getInstance();

                RelativeLayout showPhotoLayout = ((Activity) adapter.context).findViewById(R.id.relativeLayoutShowPhoto);
                // A copy of the latest event (the framework recycles the one it delivers) and the
                // holder are kept so the delayed check can see the current gesture.
                if (adapter.touchEvent != null)
                    adapter.touchEvent.recycle();
                // obtain makes a copy, because the framework may reuse the event it delivered
                // after this call returns.
                adapter.touchEvent = MotionEvent.obtain(event);
                adapter.touchedHolder = this;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // A new press starts only when none is pending, and pressTime marks its
                        // start. The delayed checks of an earlier press are dropped.
                        if (!adapter.longPressPending) {
                            // Drops the delayed checks that earlier events scheduled, so an old
                            // check cannot open a preview for the new press.
                            adapter.handler.removeCallbacksAndMessages(null);
                            // Tints the drawable for the length of the press; the up and cancel
                            // cases clear the tint.
                            photoView.getDrawable().setColorFilter(adapter.context.getResources().getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                            photoView.invalidate();
                            adapter.longPressPending = true;
                            adapter.pressTime = System.currentTimeMillis();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        photoView.getDrawable().clearColorFilter();
                        photoView.invalidate();
                        // Down at time t and up at t + 300 ms counts as a tap. A hold long enough
                        // for the preview to appear has already cleared the pending flag, so its
                        // release opens nothing.
                        long pressDuration = System.currentTimeMillis() - adapter.pressTime;
                        if (pressDuration < 500 && adapter.longPressPending) {
                            RelativeLayout container = ((Activity) context).findViewById(R.id.relativeLayoutShowPhoto);

                            // When the enlarged preview is visible, a tap only hides it.
                            if (container.getVisibility() == View.VISIBLE) {
                                container.setVisibility(View.INVISIBLE);
                            } else {
                                if (getAdapterPosition() == 0) {
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The capture goes to a DCIM file named with the current
                                    // milliseconds. Its path is kept in
                                    // StaticMembers.cameraImagePath so that the result for request
                                    // code 1001 can locate the file.
                                    File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "image_" + System.currentTimeMillis() + ".jpg");
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                                    StaticMembers.cameraImagePath = photo.getAbsolutePath();
                                    ((Activity)context).startActivityForResult(takePictureIntent, 1001);
                                } else {


                                    Intent intent = new Intent(adapter.context, PolygonEffectActivity.class);
                                    intent.putExtra("SelectedImage", adapter.photoPaths.get(getAdapterPosition() - 1));
                                    adapter.context.startActivity(intent);

                                    ((Activity) context).overridePendingTransition(R.transition.pull_in_right, R.transition.push_out_left);

                                    PAanalytics.INSTANCE.logEvent(new EventsFactory.EditorOpen("gallery"));
                                }
                            }
                        }
                        // Every release clears the pending press and hides the overlay, so the
                        // enlarged preview stays only while the finger is held.
                        adapter.longPressPending = false;
                        showPhotoLayout.setVisibility(View.INVISIBLE);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        adapter.longPressPending = false;
                        photoView.getDrawable().clearColorFilter();
                        photoView.invalidate();
                        showPhotoLayout.setVisibility(View.INVISIBLE);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        long curentTime = System.currentTimeMillis();

                        // A move more than 500 ms after the press shows the preview immediately,
                        // without waiting for the delayed check.
                        if ((curentTime - adapter.pressTime > 500) && adapter.longPressPending) {
                            adapter.longPressPending = false;
                            showPhoto(this);
                        }

                        break;

                    default:
                        //unhandled action

                }
                // Every event handled while a press is pending schedules one more 500 ms check.
                // Each check reads the latest saved event, so a release that has cleared the flag
                // makes the pending checks do nothing.
                if (adapter.longPressPending) {
                    adapter.handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if ((adapter.touchEvent.getAction() == MotionEvent.ACTION_MOVE ||
                                    adapter.touchEvent.getAction() == MotionEvent.ACTION_DOWN) && adapter.longPressPending) {
                                adapter.showPhoto(adapter.touchedHolder);
                                adapter.longPressPending = false;
                            }
                        }

                    }, 500);
                }
            }
            // Returning true consumes every event, which the item needs to keep receiving the move
            // and up events of the gesture.
            return true;
        }

    }


}
