/*
 * Robolectric check of a version gate in SocialUtils against the shadow package manager: the
 * support check answers false while the package is absent or installed at versionCode 15, and true
 * from 16.
 */
package com.renlenex.commonsui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialUtilsTest {

    /** Pinterest counts only when installed at versionCode 16 or more. */
    @Test
    public void pinterestIsSupportedFromVersionCode16() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SocialUtils.isPinterestSupported(context));

        PackageInfo pinterest = new PackageInfo();
        pinterest.packageName = "com.pinterest";
        pinterest.versionCode = 15;
        shadowOf(context.getPackageManager()).installPackage(pinterest);
        assertFalse(SocialUtils.isPinterestSupported(context));

        // The same PackageInfo is installed again after the version change; the 15/16 pair shows
        // that 16 itself counts as supported.
        pinterest.versionCode = 16;
        shadowOf(context.getPackageManager()).installPackage(pinterest);
        assertTrue(SocialUtils.isPinterestSupported(context));
    }
}
