package com.renlenex.social.export;

import android.content.Intent;
import android.net.Uri;

/**
 * Export targets, each the app that a share intent is sent to. MORE has no package: its intent
 * goes through the system chooser.
 */
public enum SocialNetwork {
    FACEBOOK("Facebook", "com.facebook.katana"),
    INSTAGRAM("Instagram", "com.instagram.android"),
    FACEBOOK_MESSENGER("Messenger", "com.facebook.orca"),
    WHATSAPP("WhatsApp", "com.whatsapp"),
    MORE("More", null);

    public final String title;
    public final String packageName;

    SocialNetwork(String title, String packageName) {
        this.title = title;
        this.packageName = packageName;
    }

    /**
     * ACTION_SEND with the file as EXTRA_STREAM, addressed to this network's app; for MORE a
     * chooser around it.
     */
    public Intent createShareIntent(Uri fileUri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        if (packageName == null) {
            return Intent.createChooser(intent, title);
        }
        intent.setPackage(packageName);
        return intent;
    }
}
