/*
 * Fills the about screen from resources and package data: the back arrow finishes the activity,
 * the name comes from the app_name string, and the version line is built from the installed
 * package's versionName.
 */
package com.melnolia.powerbooster.Activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolia.powerbooster.R;

/**
 * Shows the app's name and version.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImageView back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView about_app_name = (TextView) findViewById(R.id.about_app_name);
        about_app_name.setText(R.string.app_name);
        TextView about_version = (TextView) findViewById(R.id.about_version);
        try {
            // Flag 0 asks for no extra package details; if the lookup throws, the stack trace is
            // logged and the version view keeps whatever text the layout gave it.
            about_version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
