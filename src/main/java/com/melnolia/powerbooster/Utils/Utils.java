/*
 * Static helpers store and read default SharedPreferences values by type, pad numbers and check
 * whether GPS is on. An instance fetches weather: getWetherData downloads the JSON for a query and
 * then the icon image on an AsyncTask background thread. It then passes the place name, icon code,
 * bitmap, main condition, description and rounded temperature to the OnFinishListener on the main
 * thread. readBody also serves PutUtility for reading a whole response as one string.
 */
package com.melnolia.powerbooster.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melnolia.powerbooster.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Preference helpers, formatting, and the weather lookup for the home screen's weather card.
 */
public class Utils {
    /**
     * Read when a fetch completes, not when it starts, so a listener set while a fetch is running
     * still receives the result.
     */
    private OnFinishListener finishListener;

    public interface OnFinishListener {
        void onFinished(String address, String icon, Bitmap bitmap, String keyword, String des, String temp);
    }

    public static void saveToPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only Boolean and Integer keep their type. Anything else, including Long or null, is
        // stored as text through String.valueOf, so null becomes "null".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes in the background and does not report failure.
        editor.apply();
    }

    /**
     * Returns the stored value of the given class (Boolean, Integer or String), or the default.
     */
    public static Object getValueFromPreference(Context context, Class<?> type, String key, Object defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default must match the requested class or the cast throws. A key stored under
        // another type also makes the SharedPreferences getter throw ClassCastException.
        if (type == Boolean.class) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (type == Integer.class) {
            return preferences.getInt(key, (Integer) defaultValue);
        }
        // Any class other than Boolean and Integer is read as a String.
        return preferences.getString(key, (String) defaultValue);
    }

    /**
     * Two digits at least, e.g. 5 gives "05".
     */
    public static String DigitPad(int value) {
        // Only 0 to 9 get a leading zero. For example, 123 stays "123" and -5 stays "-5".
        return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
    }

    public static boolean checkGPSEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location is not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    /**
     * Fetches the weather for the query (e.g. "lat=12.5&lon=77.6") and its icon in the background,
     * then calls the listener on the main thread. A failed lookup calls nothing.
     */
    public void getWetherData(final String query) {
        // doInBackground runs off the main thread, and onPostExecute runs on it.
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                try {
                    // The request URL is the resource URL, then "?", then the query as given.
                    JSONObject json = new JSONObject(readUrl(OBS.getInstance().getString(R.string.weather_url) + "?" + query));
                    // Only the first entry of the "weather" array is used.
                    JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
                    String icon = weather.getString("icon");
                    Bitmap bitmap = null;
                    // A failed icon download only leaves bitmap null; the rest of the result is
                    // still delivered.
                    try {
                        InputStream in = new URL(OBS.getInstance().getString(R.string.weather_icon_url) + icon + ".png").openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Math.round on a double gives a whole number. For example, 21.5 becomes
                    // "22°C" and 21.4 becomes "21°C".
                    String temp = Math.round(json.getJSONObject("main").getDouble("temp")) + "\u00B0C";
                    // The array order matches the parameters of onFinished, and onPostExecute
                    // unpacks it by position.
                    return new Object[]{json.getString("name"), icon, bitmap, weather.getString("main"), weather.getString("description"), temp};
                } catch (Exception e) {
                    e.printStackTrace();
                    // Null marks any failure, and onPostExecute then calls nothing.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object[] result) {
                if (result != null && finishListener != null) {
                    finishListener.onFinished((String) result[0], (String) result[1], (Bitmap) result[2], (String) result[3], (String) result[4], (String) result[5]);
                }
            }
        }.execute();
    }

    private static String readUrl(String address) throws Exception {
        // The connection uses the default GET request.
        return readBody((HttpURLConnection) new URL(address).openConnection());
    }

    /**
     * Reads a connection's whole response body, then closes the connection.
     */
    static String readBody(HttpURLConnection connection) throws Exception {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, so the returned body is all lines joined with nothing
            // between them.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return body.toString();
        } finally {
            // Runs even when reading throws, so the connection is released either way.
            connection.disconnect();
        }
    }
}
