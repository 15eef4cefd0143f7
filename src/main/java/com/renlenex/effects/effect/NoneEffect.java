/*
 * Passes an image through unchanged. applyAsync copies source into dest on the context's effect
 * executor unless the token is already cancelled. updateRenderInstruction reports 100 once the
 * renderer has prepared for this effect, and any observed change is forwarded to this effect's own
 * observers.
 */
package com.renlenex.effects.effect;

import android.os.Parcel;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

public class NoneEffect extends Effect {

    NoneEffect(EffectsContext context) {
        super(context);
    }

    protected NoneEffect(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected synchronized boolean free() {
        return true;
    }

    @Override
    public Task<ImageData> applyAsync(final ImageData source, final ImageData dest, Map<String, Parameter<?>> params, final CancellationToken cancellationToken) {
        // A null token counts as not cancelled; when the token already reports cancellation the
        // copy is never scheduled and Task.cancelled() is returned instead.
        final boolean isCancelled = cancellationToken != null && cancellationToken.isCancellationRequested();
        if (isCancelled) {
            return Task.cancelled();
        } else {
            return Task.call(new Callable<ImageData>() {
                @Override
                public ImageData call() throws Exception {
                    source.copyTo(dest);
                    return dest;
                }
            }, this.getContext().getEffectExecutor(), cancellationToken);
        }
    }

    @Override
    public boolean hasRenderScript() {
        return false;
    }

    @Override
    public Task<Number> updateRenderInstruction(ImageData source, CancellationToken cancellationToken) {
        return this.getContext().getRenderer().prepareForEffect(this).onSuccess(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) throws Exception {
                // The prepared task's result is ignored; the number is always 100.
                return 100;
            }
        });
    }

    @Override
    public void update(Observable observable, Object o) {
        // setChanged must come first, since Observable.notifyObservers only notifies when the
        // changed flag is set.
        this.setChanged();
        this.notifyObservers();
    }
}
