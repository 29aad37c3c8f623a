package com.melnolia.powerbooster.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolia.powerbooster.CacheCleaner.model.AppsListItem;
import com.melnolia.powerbooster.CacheCleaner.model.CleanerService;
import com.melnolia.powerbooster.R;

import java.util.List;

/**
 * Cache cleaner screen: binds CleanerService, scans, shows the total and the number of apps
 * holding it; Clean deletes the caches and a new scan shows what is left.
 */
public class CacheCleanerNewActivity extends AppCompatActivity {
    private Context mContext;
    private CleanerService mCleanerService;
    /**
     * True only when bindService succeeded; onDestroy unbinds only then, since unbinding a
     * connection that was never bound throws.
     */
    private boolean mBound = false;
    private TextView cache_total, cache_apps, cache_status;
    private Button clean_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_cleaner);
        mContext = CacheCleanerNewActivity.this;

        ImageView back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cache_total = (TextView) findViewById(R.id.cache_total);
        cache_apps = (TextView) findViewById(R.id.cache_apps);
        cache_status = (TextView) findViewById(R.id.cache_status);
        clean_btn = (Button) findViewById(R.id.clean_btn);

        // A zero size and "0 apps" stand until the first scan reports.
        cache_total.setText(Formatter.formatShortFileSize(mContext, 0));
        cache_apps.setText(appsText(0));
        cache_status.setText("Scanning...");
        // Enabled once a scan has finished.
        clean_btn.setEnabled(false);
        clean_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCleanerService != null) {
                    // Disabled at once so repeated taps cannot start a second clean; the service
                    // also ignores cleanCache while a scan or clean runs.
                    clean_btn.setEnabled(false);
                    mCleanerService.cleanCache();
                }
            }
        });

        // The bind completes later, so the first onResume still sees mCleanerService as null and
        // the first scan starts from onServiceConnected.
        mBound = bindService(new Intent(mContext, CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service has one listener: the Battery tab takes it while it is shown over this screen.
     * Back on top, take it again and scan anew unless a scan or clean will report here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCleanerService != null) {
            mCleanerService.setOnActionListener(mActionListener);
            mCleanerService.scanCache();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is left in place: the Battery tab sets its own when it binds again, and
        // clearing here could remove that one.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mCleanerService = null;
        super.onDestroy();
    }

    /**
     * 1 gives "1 app"; 0 and 2 give "0 apps" and "2 apps".
     */
    private String appsText(int count) {
        return count + (count == 1 ? " app" : " apps");
    }

    private void showTotal(long size, int apps) {
        cache_total.setText(Formatter.formatShortFileSize(mContext, size));
        cache_apps.setText(appsText(apps));
    }

    private CleanerService.OnActionListener mActionListener = new CleanerService.OnActionListener() {
        @Override
        public void onScanStarted(Context context) {
            cache_status.setText("Scanning...");
            clean_btn.setEnabled(false);
        }

        @Override
        public void onScanProgressUpdated(Context context, int current, int max) {
        }

        @Override
        public void onScanCompleted(Context context, List<AppsListItem> apps) {
            long total = 0;
            // The service lists only packages whose cache is above zero, so apps.size() counts
            // apps holding cache; an empty list shows zero and "0 apps".
            for (AppsListItem app : apps) {
                total += app.getCacheSize();
            }
            showTotal(total, apps.size());
            cache_status.setText("Done");
            clean_btn.setEnabled(true);
        }

        @Override
        public void onCleanStarted(Context context) {
            cache_status.setText("Cleaning...");
            clean_btn.setEnabled(false);
        }

        @Override
        public void onCleanCompleted(Context context, boolean cacheOnly) {
            // A fresh scan shows what the clean left behind.
            if (mCleanerService != null) {
                // The service clears its cleaning flag before calling here, so this scan is not
                // ignored.
                mCleanerService.scanCache();
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mCleanerService = ((CleanerService.CleanerServiceBinder) iBinder).getService();
            mCleanerService.setOnActionListener(mActionListener);
            // Ignored by the service while a scan or clean runs; that one reports here.
            mCleanerService.scanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // mBound stays true here, because the binding itself lasts until unbindService.
            mCleanerService = null;
        }
    };
}
