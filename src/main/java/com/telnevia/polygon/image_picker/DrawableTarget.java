package com.telnevia.polygon.image_picker;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide target that passes the loaded Drawable to setImageDrawable on an ImageView.
 */
class DrawableTarget extends SimpleTarget<Drawable> {
    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        ImageView imageView = null;
        imageView.setImageDrawable(resource);
    }
}
