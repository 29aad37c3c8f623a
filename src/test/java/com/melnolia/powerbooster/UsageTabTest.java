/*
 * Checks the power usage tab of MainActivity against usage readings set on CounterService and apps
 * installed through AppHost. usageTab sets up the activity, selects tab 1 and lets 6000 ms pass
 * before returning the list. rows reads each shown row as its name, percentage text and progress.
 * Readings are cleared before each test because they are set through static CounterService methods
 * and would otherwise carry over.
 */
package com.melnolia.powerbooster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.service.CounterService;
import com.melnolia.powerbooster.standin.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageTabTest {
    private ActivityController<MainActivity> main;

    @Before
    public void noReadings() {
        CounterService.clearReadings();
    }

    private RecyclerView usageTab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.run(6000);
        return main.get().findViewById(R.id.power_usage);
    }

    private List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.appname)).getText() + " " + ((TextView) row.findViewById(R.id.usage_percentage)).getText()
                    + " " + ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
        }
        return rows;
    }

    private int gettingInfo() {
        return main.get().findViewById(R.id.gettingapp_info).getVisibility();
    }

    @Test
    public void listsAppsByFallingShareWithoutSystemSelfAndTinyShares() throws Exception {
        AppHost.installApp("com.example.music", 10063, 199.5);
        AppHost.installApp("com.example.mail", 10061, 500);
        AppHost.installApp("com.example.maps", 10062, 300);
        AppHost.installApp("com.example.clock", 10064, 0.5);
        // Uid 1000 is the platform's system uid (Process.SYSTEM_UID), and the app's own uid gets a
        // reading too; neither may appear as a row.
        CounterService.setReading(1000, 5000);
        CounterService.setReading(Process.myUid(), 250);
        RecyclerView list = usageTab();
        // The share base is 500 + 300 + 199.5 + 0.5 + 250 = 1250, which counts the app's own 250
        // but not the system uid's 5000. Mail gets 500 / 1250 = 40.00%, maps 24.00%, and music
        // 15.96% with its progress rounded to 16. Clock, at 0.04%, and the app itself are not
        // listed.
        assertEquals(Arrays.asList("mail 40.00% 40", "maps 24.00% 24", "music 15.96% 16"), rows(list));
        assertEquals(View.GONE, gettingInfo());
    }

    @Test
    public void gettingInfoStaysUntilTwoAppsAreListed() throws Exception {
        RecyclerView list = usageTab();
        // With no apps installed, the list is empty and the getting-info view stays visible.
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, gettingInfo());
        AppHost.installApp("com.example.mail", 10061, 500);
        // Pausing and resuming reloads the list, so the newly installed app appears.
        main.pause().resume();
        AppHost.run(500);
        assertEquals(Arrays.asList("mail 100.00% 100"), rows(list));
        // One listed app is not enough to hide the getting-info view.
        assertEquals(View.VISIBLE, gettingInfo());
    }

    @Test
    public void rowButtonOpensDetailsOfItsPackageOnly() throws Exception {
        AppHost.installApp("com.example.mail", 10061, 500);
        CounterService.setReading(10099, 300);
        RecyclerView list = usageTab();
        // A uid with a reading but no installed package is listed as "uid" plus its number. The
        // shares are 500 / 800 = 62.50% and 300 / 800 = 37.50%, with progress rounded to 63 and
        // 38.
        assertEquals(Arrays.asList("mail 62.50% 63", "uid 10099 37.50% 38"), rows(list));
        View noPackage = list.getChildAt(1).findViewById(R.id.stop_app);
        View mail = list.getChildAt(0).findViewById(R.id.stop_app);
        shadowOf(main.get()).clearNextStartedActivities();
        noPackage.performClick();
        // Tapping the button on the row without a package starts nothing.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        mail.performClick();
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.mail", details.getDataString());
    }
}
