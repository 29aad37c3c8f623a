/*
 * Builds an x-www-form-urlencoded body from the parameters set so far, POSTs it to the server URL
 * from resources followed by the given path, and returns the response text through Utils.readBody.
 */
package com.melnolia.powerbooster.Utils;

import com.melnolia.powerbooster.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts the collected parameters as a form to the apps server and returns the response body.
 */
public class PutUtility {
    /**
     * Insertion order is kept. Setting an existing name again replaces its value but keeps its
     * position.
     */
    private Map<String, String> params = new LinkedHashMap<>();

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    public String postData(String path) throws Exception {
        // Pairs are encoded and joined with '&'. For example, a=1 and b="x y" give "a=1&b=x+y",
        // since URLEncoder turns spaces into '+'.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // The path is appended to the resource string as plain text, with no separator added.
        URL url = new URL(OBS.getInstance().getString(R.string.apps_server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Getting the output stream sends the request, and the body is written as UTF-8 bytes.
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // Reads the whole reply and then disconnects.
        return Utils.readBody(connection);
    }
}
