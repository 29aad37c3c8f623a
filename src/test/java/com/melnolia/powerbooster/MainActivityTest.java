/*
 * Robolectric tests of MainActivity's three-tab pager. One selects each tab and checks the pager
 * position, the fragment type attached, and a view from that fragment's layout. The other leaves
 * the activity early, runs what was still pending, and sends a battery-time broadcast. It has no
 * assertions, so it passes as long as nothing throws.
 */
package com.melnolia.powerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.Fragments.BatteryFragmentWithCache;
import com.melnolia.powerbooster.Fragments.ChargeFragment;
import com.melnolia.powerbooster.Fragments.UsageFragment;
import com.melnolia.powerbooster.Receivers.BatteryTimeBroadcast;
import com.melnolia.powerbooster.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithThreeTabsEachShowingItsFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getTabCount());
        String[] names = {"Battery", "Usage", "Charge"};
        Class<?>[] kinds = {BatteryFragmentWithCache.class, UsageFragment.class, ChargeFragment.class};
        // A view expected in each tab's layout, in tab order, used to show the right layout was
        // inflated.
        int[] views = {R.id.btn_optimize, R.id.power_usage, R.id.battery_level_img};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText());
            tabs.getTabAt(i).select();
            // Runs queued main-thread work so the tab selection has reached the pager before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = null;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (kinds[i].isInstance(fragment)) shown = fragment;
            }
            // The message names the missing fragment type if no fragment of that type is attached.
            assertNotNull(kinds[i].getSimpleName(), shown);
            assertNotNull(shown.getView().findViewById(views[i]));
        }
    }

    @Test
    public void leavingBeforeTheFiveSecondSetupLeavesNothingToRunOrReceive() throws Exception {
        AppHost.installApp("com.example.mail", 10061, 500);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(2).select();
        AppHost.run(1000);
        main.pause().stop().destroy();
        // The screen is destroyed before this run, so any work still pending runs after it is
        // gone.
        AppHost.run(6000);
        // Sent after the activity is destroyed, with the status and percentage extras that
        // BatteryTimeBroadcast also puts on its own broadcasts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BatteryTimeBroadcast.ACTION)
                .putExtra("BatteryStatus", "Charging").putExtra("BatteryPercentage", 50));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
