package com.telnevia.polygon.image_picker;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide target that passes the loaded Drawable to setImageDrawable on the ImageView it is given.
 */
class DrawableTarget extends SimpleTarget<Drawable> {
    private final ImageView imageView;

    DrawableTarget(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        imageView.setImageDrawable(resource);
    }
}
