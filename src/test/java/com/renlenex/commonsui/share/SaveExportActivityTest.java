package com.renlenex.commonsui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.renlenex.commonsui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveExportActivityTest {

    /** L2: the sheet comes up hosting the fragment with the intent's extras; a row sends the file. */
    @Test
    public void sheetShowsFileAndSendsItToTheChosenNetwork() throws Exception {
        File file = File.createTempFile("export", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(file.toPath(), png.toByteArray());
        Intent intent = new Intent().putExtra(SaveExportFragment.ARG_FILE_PATH, file.getPath())
                .putExtra("fixOrientation", true);
        SaveExportActivity activity = Robolectric.buildActivity(SaveExportActivity.class, intent).setup().get();

        Fragment fragment = activity.getFragmentManager().findFragmentByTag("export_fragment_tag");
        assertTrue(fragment instanceof SaveExportFragment);
        assertEquals(file.getPath(), fragment.getArguments().getString(SaveExportFragment.ARG_FILE_PATH));
        assertNotNull(((ImageView) activity.findViewById(R.id.si_ui_export_preview)).getDrawable());

        ListView targets = activity.findViewById(R.id.si_ui_export_targets);
        assertEquals(5, targets.getAdapter().getCount());
        targets.performItemClick(null, 3, 3);
        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
