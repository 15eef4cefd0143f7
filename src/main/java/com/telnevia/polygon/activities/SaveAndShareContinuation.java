/*
 * Runs once the rendered image is ready: it saves the bitmap, creates a MediaScannerNotifier for
 * the file with its MIME type, and opens ShareActivity with the saved path in the "PolygonImage"
 * extra, using the slide-forward transition.
 */
package com.telnevia.polygon.activities;

import android.content.Intent;
import android.graphics.Bitmap;

import bolts.Continuation;
import bolts.Task;

import com.telnevia.polygon.MediaScannerNotifier;
import com.telnevia.polygon.R;
import com.telnevia.polygon.Utils;

class SaveAndShareContinuation implements Continuation<Bitmap, Object> {
    private PolygonEffectActivity activity;

    SaveAndShareContinuation(PolygonEffectActivity polygonEffectActivity)
    {
        this.activity = polygonEffectActivity;
    }

    @Override
    public Object then(Task<Bitmap> task) {


        // A null bitmap throws, which faults the task this continuation returns, and nothing is
        // saved.
        if (task.getResult() == null){
            throw new RuntimeException("No Image Saved");
        }
        String absolutePath = Utils.saveBitmap(task.getResult());
        new MediaScannerNotifier(activity.getApplicationContext(), absolutePath , Utils.getMimeType(absolutePath));
        Intent intent = new Intent(activity,ShareActivity.class);
        activity.overridePendingTransition(R.transition.pull_in_right,R.transition.push_out_left);
        intent.putExtra("PolygonImage",absolutePath);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.transition.pull_in_right,R.transition.push_out_left);

        return null;
    }
}
