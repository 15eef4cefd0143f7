/*
 * Shows the save/export screen as a bottom-anchored panel that hosts one SaveExportFragment, which
 * receives the launching intent's extras as its arguments. The window is as wide as the shorter
 * screen side. A downward drag dismisses the panel, and every finish plays a slide-out-to-bottom
 * exit.
 */
package com.renlenex.commonsui.share;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.renlenex.commonsui.R;
import com.renlenex.commonsui.activity.BaseActivity;

public class SaveExportActivity extends BaseActivity {

    private float touchStartY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent != null) {
            // Only an explicit true "fixOrientation" extra switches the activity to sensor-driven
            // rotation.
            if (intent.hasExtra("fixOrientation") &&
                    getIntent().getBooleanExtra("fixOrientation", false)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The width is the shorter display side, so the panel keeps one width in both
        // orientations, e.g. 1080 on a 1080x1920 screen.
        layoutParams.width = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        setContentView(R.layout.save_export_layout);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment;
        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is shown rather than added a second time.
        fragment = getFragmentManager().findFragmentByTag("export_fragment_tag");
        if (fragment == null) {
            fragment = new SaveExportFragment();
            if (getIntent() != null && getIntent().getExtras() != null) {
                fragment.setArguments(getIntent().getExtras());
            }
            ft.add(R.id.si_ui_export_frame, fragment, "export_fragment_tag");
        } else {
            ft.show(fragment);
        }
        ft.commit();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float touchMoveY = event.getY();
                // A move more than 20 pixels below the down position closes the screen; upward
                // moves and smaller drags do nothing.
                if (touchMoveY - touchStartY > 20) {
                    finish();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so this exit animation replaces the default one.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
