/*
 * Bolts continuation that runs after the image load task, whatever its outcome, hands the
 * activity's maskBitmap to its effect view again and returns null.
 */
package com.telnevia.polygon.activities;

import bolts.Continuation;
import bolts.Task;

class AttachMaskContinuation implements Continuation<Object,Object> {
    private PolygonEffectActivity activity;

    AttachMaskContinuation(PolygonEffectActivity polygonEffectActivity)
    {
        this.activity = polygonEffectActivity;
    }

    @Override
    public Object then(Task<Object> task) throws Exception {

        activity.effectView.setMaskBitmap(activity.maskBitmap);

        return null;
    }
}
