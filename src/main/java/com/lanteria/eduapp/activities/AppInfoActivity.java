/*
 * Screen that only shows the static activity_appinfo layout.
 */
package com.lanteria.eduapp.activities;

import android.os.Bundle;

import library.bookreader.R;

public class AppInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appinfo);
    }
}
