/*
 * Checks the promoted-apps list that MainActivity and BatteryOptimizingNew fill from
 * StandInServer. Each test starts the server on its default port, in one test after pointing the
 * standin.data system property at a temporary folder holding apps.json. It then polls with
 * AppHost.run until the list is filled or its loader is hidden. Row names are read by binding the
 * adapter directly. tearDown stops the server and clears the property so later tests get the
 * default data.
 */
package com.melnolia.powerbooster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.melnolia.powerbooster.Activity.BatteryOptimizingNew;
import com.melnolia.powerbooster.Activity.MainActivity;
import com.melnolia.powerbooster.standin.AppHost;
import com.melnolia.powerbooster.standin.StandInServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PromotedAppsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("standin.data");
    }

    @Test
    public void groupOneIsListedOnBatteryTabAndOptimizerAndATapOpensTheStore() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only group-one apps are expected, in the order they are served.
        RecyclerView list = await(main, true);
        List<String> group1 = Arrays.asList("Sky Notes", "Pocket Torch", "Quiet Clock");
        assertEquals(group1, names(list));
        View row = list.getChildAt(1);
        ImageView icon = row.findViewById(R.id.add_app_icon);
        // Polls up to 40 times at 250 ms each until the row icon is no longer a drawable created
        // from a resource id, then asserts that it has changed.
        for (int i = 0; i < 40 && shadowOf(icon.getDrawable()).getCreatedFromResId() != -1; i++) AppHost.run(250);
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        row.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The tap opens the store page for the package of the tapped row.
        assertEquals("market://details?id=com.example.pockettorch", store.getDataString());
        assertEquals(group1, names(await(Robolectric.buildActivity(BatteryOptimizingNew.class).setup().get(), true)));
    }

    @Test
    public void noAppsOrNoAnswerLeavesTheListEmptyAndHidesTheLoader() throws Exception {
        File apps = new File(folder.getRoot(), "apps.json");
        // The only app served belongs to group 2, so there is no group-one app to list.
        Files.write(apps.toPath(), "[{\"app_name\":\"Tidy Files\",\"app_group_id\":\"2\",\"icon\":\"tidyfiles.png\"}]".getBytes());
        System.setProperty("standin.data", folder.getRoot().getPath());
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // The first pass reads a file with no group-one apps, and the second runs after the file
        // is deleted. Both passes must leave the list without an adapter and the loader gone.
        for (int answer = 0; answer < 2; answer++) {
            BatteryOptimizingNew optimizer = Robolectric.buildActivity(BatteryOptimizingNew.class).setup().get();
            assertNull(await(optimizer, false).getAdapter());
            assertEquals(View.GONE, optimizer.findViewById(R.id.advertize_loader).getVisibility());
            apps.delete();
        }
    }

    /**
     * Polls at most 80 times at 250 ms each, 20000 ms in all, waiting either for an adapter or for
     * the loader to stop being VISIBLE. It returns the list whether or not the wait succeeded.
     */
    private RecyclerView await(Activity activity, boolean filled) throws Exception {
        RecyclerView list = activity.findViewById(R.id.advertize_recyclerview);
        View loader = activity.findViewById(R.id.advertize_loader);
        for (int i = 0; i < 80 && (filled ? list.getAdapter() == null : loader.getVisibility() == View.VISIBLE); i++) AppHost.run(250);
        return list;
    }

    /**
     * Binds each position into a freshly created holder, so names can be read for every item even
     * if the RecyclerView has not laid out rows for them.
     */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }
}
