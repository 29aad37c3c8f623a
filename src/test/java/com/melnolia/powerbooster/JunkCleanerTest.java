/*
 * Robolectric tests of cache cleaning. junk writes a cache file under an installed package's
 * external data folder. The tests check the total size and app count shown on MainActivity's junk
 * card and in CacheCleanerNewActivity, before and after a clean. The last test holds AsyncTask
 * background work in a PausedExecutorService, so the scans finish only after the screens have been
 * left.
 */
package com.melnolia.powerbooster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melnolia.powerbooster.Activity.CacheCleanerNewActivity;
import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanerTest {

    /**
     * Installs the package, then writes a file of the given size, all zero bytes, at
     * Android/data/<pkg>/cache/img/a.bin on external storage, and returns that file so tests can
     * check it is gone.
     */
    private static File junk(String pkg, int uid, int bytes) throws Exception {
        AppHost.installApp(pkg, uid, 1);
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/cache/img");
        dir.mkdirs();
        return Files.write(new File(dir, "a.bin").toPath(), new byte[bytes]).toFile();
    }

    /**
     * Sizes are compared as short file-size text for the test context, not as raw byte counts.
     */
    private static String size(long bytes) {
        return Formatter.formatShortFileSize(RuntimeEnvironment.getApplication(), bytes);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void junkCardShowsSummedCacheOfTwoPackages() throws Exception {
        // Two packages with 3000000 and 2000000 bytes of cache, so the expected total is 5000000.
        junk("com.example.mail", 10061, 3000000);
        junk("com.example.maps", 10062, 2000000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(2000);
        // Child 1 of the va_junk animator must be showing once the scan has had time to finish.
        assertEquals(1, ((ViewAnimator) main.findViewById(R.id.va_junk)).getDisplayedChild());
        assertEquals(size(5000000), text(main, R.id.tv_junk_2));
    }

    @Test
    public void cleanerScreenCleansTheCacheToZero() throws Exception {
        File mail = junk("com.example.mail", 10061, 3000000);
        File maps = junk("com.example.maps", 10062, 2000000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(2000);
        // "volley" is the disk cache OBS.getImageLoader creates. listFiles gives null when the
        // folder is absent, which the loop guard allows.
        File[] icons = new File(main.getCacheDir(), "volley").listFiles(); // promoted apps' icons
        for (int i = 0; icons != null && i < icons.length; i++) icons[i].delete();
        main.findViewById(R.id.junk_file_layout).performClick();
        // The tap must have started the cleaner screen. Its intent is reused to build that
        // activity.
        android.content.Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CacheCleanerNewActivity.class.getName(), opened.getComponent().getClassName());
        CacheCleanerNewActivity cleaner = Robolectric.buildActivity(CacheCleanerNewActivity.class, opened).setup().get();
        AppHost.run(2000);
        assertEquals(size(5000000), text(cleaner, R.id.cache_total));
        // The count is written with the plural "apps".
        assertEquals("2 apps", text(cleaner, R.id.cache_apps));
        cleaner.findViewById(R.id.clean_btn).performClick();
        AppHost.run(2000);
        assertEquals(size(0), text(cleaner, R.id.cache_total));
        assertEquals("0 apps", text(cleaner, R.id.cache_apps));
        // Both junk files must be deleted from disk, not just dropped from the totals.
        assertFalse(mail.exists() || maps.exists());
    }

    @Test
    public void nothingToCleanShowsZero() throws Exception {
        // The package is installed, but with no cache files written.
        AppHost.installApp("com.example.mail", 10061, 1);
        CacheCleanerNewActivity cleaner = Robolectric.buildActivity(CacheCleanerNewActivity.class).setup().get();
        AppHost.run(1000);
        assertEquals(size(0), text(cleaner, R.id.cache_total));
        assertEquals("0 apps", text(cleaner, R.id.cache_apps));
        // An empty scan must still finish with the "Done" status.
        assertEquals("Done", text(cleaner, R.id.cache_status));
    }

    @Test
    public void scanEndingAfterTheTabLeftGoesBackToTheCleanerScreen() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now waits in this executor until runAll, so scans can be made
        // to finish at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(background);
        junk("com.example.mail", 10061, 3000000);
        ActivityController<CacheCleanerNewActivity> cleaner = Robolectric.buildActivity(CacheCleanerNewActivity.class).setup();
        // The cleaner is paused and stopped while its first scan is still held.
        cleaner.pause().stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The card view is kept so it can be read after its activity is destroyed.
        TextView card = main.get().findViewById(R.id.tv_junk_2);
        main.pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the held work and the main looper have run, the destroyed main screen's card must
        // show zero, not the 3000000-byte cache.
        assertEquals(size(0), card.getText().toString());
        // Bringing the cleaner back and running the held work again must show the single package's
        // full cache.
        cleaner.restart().start().resume();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size(3000000), text(cleaner.get(), R.id.cache_total));
        // A single app is written as "1 app", without the plural.
        assertEquals("1 app", text(cleaner.get(), R.id.cache_apps));
    }
}
