/*
 * The start of the app here. Robolectric stands in for the device: this runs MainActivity and does
 * only the system's part (a sticky battery state, the stand-in servers on loopback, the permissions
 * a user would grant, a location fix, starting the services the app asks for), then writes a
 * screenshot of each tab to target/start/ and prints what each tab shows.
 * Run: mvn -B test -Dtest=AppHost
 */
package com.melnolia.powerbooster.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.R;
import com.melnolia.powerbooster.service.CounterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The app sets its alarms by the wall clock, while the delayed work runs on Robolectric's clock:
     * the wall time at which that clock read 0, taken anew for each run's application.
     */
    private static long wallStart;
    private static Application wallApp;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent battery = batteryState(64, BatteryManager.BATTERY_STATUS_DISCHARGING);
            app.sendStickyBroadcast(battery);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
            appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            installApp("com.example.mail", 10061, 412.0);
            installApp("com.example.maps", 10062, 250.5);
            installApp("com.example.music", 10063, 96.0);

            run(0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            run(4000);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(38.70);
            fix.setLongitude(-9.10);
            shadowOf(locationManager).simulateLocation(fix);
            run(12000);
            app.sendStickyBroadcast(battery);
            run(1000);

            TabLayout tabs = activity.findViewById(R.id.tabs);
            File folder = new File("target/start");
            folder.mkdirs();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                run(6000);
                app.sendStickyBroadcast(battery);
                run(4000);
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(folder, "tab-" + i + ".png");
                FileOutputStream out = new FileOutputStream(png);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                System.out.println("== Tab " + tabs.getTabAt(i).getText() + " (" + png + ")");
                ViewPager pager = activity.findViewById(R.id.viewpager);
                print(((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A battery-changed state as the system sends it (present, scale 100, 3900 mV).
     */
    public static Intent batteryState(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * Installs an app under its own uid and gives the energy counter a reading for it.
     */
    public static void installApp(String packageName, int uid, double joules) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = packageName.substring(packageName.lastIndexOf('.') + 1);
        info.applicationInfo.nonLocalizedLabel = info.applicationInfo.name;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        CounterService.setReading(uid, joules);
    }

    /**
     * Lets the delayed work and the background threads run, and starts each service the app asks
     * for, as the system would.
     */
    public static void run(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        if (wallApp != app) {
            wallApp = app;
            wallStart = System.currentTimeMillis() - SystemClock.uptimeMillis();
        }
        for (long done = 0; done < millis; done += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
            if (due != null && due.getTriggerAtMs() <= wallStart + SystemClock.uptimeMillis()) {
                alarms.fireAlarm(due);
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> kind = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(kind, started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
