package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.effects.view.EffectView;
import com.telnevia.polygon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import bolts.Task;
import host.HostRun;

@RunWith(RobolectricTestRunner.class)
public class PolygonEffectActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The editor comes up on the chosen photo with its controls and renders it to 100%. */
    @Test
    public void editorComesUpAndRendersThePhoto() throws Exception {
        Bitmap source = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.rgb(0x4F, 0xC3, 0xF7));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(200, 220, 130, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(340, 200, 560, 400, paint);
        File photo = folder.newFile("photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolygonEffectActivity.class)
                .putExtra("SelectedImage", photo.getPath());
        PolygonEffectActivity activity = Robolectric.buildActivity(PolygonEffectActivity.class, intent).setup().get();

        ProgressBar progress = activity.findViewById(R.id.progressBarEffect);
        assertTrue(HostRun.idleUntil(() -> progress.getVisibility() == View.INVISIBLE, 120_000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effectMode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brushMode).getVisibility());
        LinearLayout labels = activity.findViewById(R.id.scrollBlendmode);
        assertEquals(10, labels.getChildCount());
        assertEquals("NORMAL", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("DIFFERENCE", ((TextView) labels.getChildAt(9)).getText().toString());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBarDensity)).getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBarFade)).getProgress());

        Task<Bitmap> render = ((EffectView) activity.findViewById(R.id.imageViewEffect)).requestDestinationImageAsync(null);
        assertTrue(HostRun.idleUntil(render::isCompleted, 60_000));
        Bitmap result = render.getResult();
        assertEquals(640, result.getWidth());
        assertEquals(480, result.getHeight());
        // Polygons of the photo: its flat parts keep their colour, its edges do not.
        assertEquals(Color.RED, result.getPixel(450, 300));
        assertTrue(!result.sameAs(source));
    }
}
