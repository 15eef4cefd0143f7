/*
 * Robolectric tests of PhotoChooserActivity started over an empty store with no storage permission
 * granted. Each test builds the activity, which issues a permission request as a started intent.
 * refuse() answers that request with a denial, in the same form the platform returns, and hands
 * back the dialog the chooser then shows. Whether the package manager reports that a rationale
 * should be shown decides which dialog appears: YES/NO after a first refusal, or Cancel/Settings
 * after a refusal for good.
 */
package com.telnevia.polygon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import host.MediaStoreProvider;

/** The chooser started without storage access asks for it and answers a refusal. */
@RunWith(RobolectricTestRunner.class)
public class PhotoChooserPermissionTest {
    /**
     * The one permission the chooser asks for, checked as the first requested name.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void emptyStore() {
        // Installed before each activity is built, so the chooser starts against an empty store.
        MediaStoreProvider.install(folder.getRoot());
    }

    /** Refused once: YES asks again, NO closes the screen. */
    @Test
    public void refusalOnceAsksAgainOrCloses() {
        // A true rationale flag makes the refusal count as a first one; the other test leaves the
        // flag at its default.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        PhotoChooserActivity activity = Robolectric.buildActivity(PhotoChooserActivity.class).setup().get();
        AlertDialog dialog = refuse(activity);
        assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // YES asks again, and nothing more shows until the user answers.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(activity.isFinishing());

        dialog = refuse(activity);
        // The second refusal shows a second dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("NO", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /** Refused for good: Settings opens this app's settings screen. */
    @Test
    public void refusalForGoodOffersSettings() {
        PhotoChooserActivity activity = Robolectric.buildActivity(PhotoChooserActivity.class).setup().get();
        AlertDialog dialog = refuse(activity);
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals(Uri.parse("package:com.telnevia.polygon"), settings.getData());
        assertFalse(activity.isFinishing());
    }

    /**
     * Answers the storage prompt the activity has open as the platform does, as a refusal, and
     * returns the dialog the chooser then shows.
     */
    private static AlertDialog refuse(PhotoChooserActivity activity) {
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The requested names are read from the request and echoed back, paired with one denied
        // result.
        String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(STORAGE, asked[0]);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A button's listener runs from the main looper, as the dialog posts it there. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's listener only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
