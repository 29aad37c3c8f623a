/*
 * Builds the launcher screen: three text tabs are added to a TabLayout, and a ViewPager gets a
 * ViewPagerAdapter sized by the tab count, so pages and tabs match one to one. Two listeners link
 * them both ways: swiping the pager moves the tab indicator, and tapping a tab moves the pager.
 * The menu icon opens MenuActivity, and each creation of the activity asks NotificationService to
 * start.
 */
package com.melnolia.powerbooster.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.melnolia.powerbooster.Fragments.ViewPagerAdapter;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.Services.NotificationService;

/**
 * Launcher: the Battery, Usage and Charge tabs, and the way into the settings.
 */
public class MainActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Battery"));
        tabLayout.addTab(tabLayout.newTab().setText("Usage"));
        tabLayout.addTab(tabLayout.newTab().setText("Charge"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The page count is read after the three tabs are added, so adding or removing a tab above
        // also changes the number of pages.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        ImageView menu_btn = (ImageView) findViewById(R.id.menu_btn);
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MenuActivity.class));
            }
        });

        // Calling startService while the service already runs creates no second instance; it only
        // delivers another start command.
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Permissions requested through the activity (such as the weather card's location request,
     * code 106) are handed on to the fragments that asked for them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
