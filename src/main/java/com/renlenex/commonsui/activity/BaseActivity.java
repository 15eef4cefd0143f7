package com.renlenex.commonsui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the library's and the app's screens. It is an AppCompatActivity, so subclasses
 * get both the support fragment manager (the photo chooser's folder list) and the framework one
 * (the save/export sheet's fragment), and AppCompat dialogs.
 */
public class BaseActivity extends AppCompatActivity {
}
