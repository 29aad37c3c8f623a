/*
 * Robolectric tests of the weather card on MainActivity's screen, driven end to end. Each test
 * starts the loopback HTTP server on the default port, sets the location providers, opens the
 * activity, and then feeds a GPS fix or permission answers. AppHost.run advances the main looper
 * in 250 ms steps so the app's delayed work and background requests can finish before the views
 * are read. The helpers share the activity field set by open(), so open() must run before answer,
 * fix or any view lookup. Results are checked through the card's visibility, its texts and the
 * resource id behind the icon drawable.
 */
package com.melnolia.powerbooster;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.standin.AppHost;
import com.melnolia.powerbooster.standin.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class WeatherCardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test sets its providers on the location
     * manager of that test's application.
     */
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Binds DEFAULT_PORT on loopback. tearDown must stop it, or the next setUp's bind of the
        // same port fails.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With network disabled, GPS is the only enabled provider. The third test also turns GPS
        // off to reach the case with no provider.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fixNearAPlaceShowsThatPlacesWeather() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        open();
        fix(35.70, 139.70);
        assertEquals("17°C - Tokyo", text(R.id.weather_temp));
        assertEquals("few clouds", text(R.id.weather_desc));
        assertEquals(View.GONE, vis(R.id.weather_loading_layout));
        assertEquals(R.drawable.weather_clear_sky, shadowOf(((ImageView) view(R.id.weather_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutPermissionTheCardAsksAndGrantingLoadsWeather() throws Exception {
        open();
        assertEquals(View.VISIBLE, vis(R.id.weather_permission_layout));
        assertEquals(View.GONE, vis(R.id.weather_layout));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // This is the fine-location request made when the activity opens without a grant. Its
        // request code is compared exactly as given.
        assertEquals(106, asked.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, vis(R.id.weather_permission_layout));
        view(R.id.weather_permission_layout).performClick();
        // A tap after a denial must issue a new request, so the last request must be a different
        // object from the first one.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        answer(null);
        // A cancelled request, with no results, leaves the card still asking.
        assertEquals(View.VISIBLE, vis(R.id.weather_permission_layout));
        view(R.id.weather_permission_layout).performClick();
        // The shadow grant comes before the granted result, so the permission is already held when
        // the result is handled.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        answer(PackageManager.PERMISSION_GRANTED);
        fix(59.95, 10.70);
        assertEquals("6°C - Oslo", text(R.id.weather_temp));
        assertEquals("light rain", text(R.id.weather_desc));
        assertEquals(View.VISIBLE, vis(R.id.weather_layout));
        // The test expects -1 here rather than a resource id, so this icon's drawable was not
        // created from a resource, unlike the clear-sky icon in the first test.
        assertEquals(-1, shadowOf(((ImageView) view(R.id.weather_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapWithGpsOffOpensLocationSettings() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        // Even with the permission granted, turning GPS off keeps the permission layout on show.
        assertEquals(View.VISIBLE, vis(R.id.weather_permission_layout));
        view(R.id.weather_permission_layout).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start, resume and visible. run(3500) then
        // gives the app 14 steps of 250 ms.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(3500);
    }

    // the user answers the permission dialog, the system hands it back
    // (null: the request was cancelled, and comes back with no results)
    private void answer(Integer result) throws Exception {
        // Robolectric records the permission request as an activity started for result. Each call
        // takes the next pending request off that queue, so every click that asks again needs its
        // own answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // The 250 ms lets the delivered result be handled on the main looper before the caller
        // checks the card.
        AppHost.run(250);
    }

    private void fix(double lat, double lon) throws Exception {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lon);
        shadowOf(lm).simulateLocation(at);
        // Polls at most 80 steps of 250 ms (20 s of looper time) and stops as soon as
        // weather_layout is visible. If it never shows, the loop simply ends and the caller's
        // assertions fail.
        for (int i = 0; i < 80 && vis(R.id.weather_layout) != View.VISIBLE; i++) AppHost.run(250);
    }

    private int vis(int id) {
        return view(id).getVisibility();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        // Only for views that are TextViews; any other view makes the cast throw
        // ClassCastException.
        return ((TextView) view(id)).getText().toString();
    }
}
