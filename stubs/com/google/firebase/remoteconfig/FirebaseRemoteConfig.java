// Stand-in for Firebase Remote Config: defaults come from an XML resource (<defaultsMap>); fetch() GETs
// a JSON object {"key":"value",...} from the URL in the Java system property "remote_config_url"
// (property unset: the fetch fails, defaults stay). activateFetched() makes fetched values current.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.util.*;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private Map<String, String> defaults = new HashMap<>(), active = new HashMap<>(), fetched;

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    /** Developer mode changes nothing here. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) { }

    public void setDefaults(int xmlResId) {
        Map<String, String> values = new HashMap<>();
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            XmlResourceParser parser = app.getResources().getXml(xmlResId);
            String tag = null, key = null, value = "";
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("entry")) { key = null; value = ""; }
                } else if (event == XmlResourceParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlResourceParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) values.put(key, value);
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read defaults from resource " + xmlResId, e);
        }
        synchronized (this) { defaults = values; }
    }

    /**
     * Each call makes a new HTTP request. The Firebase library's fetch() instead returns without a
     * network request while cached values are younger than the minimum fetch interval, which is
     * twelve hours by default.
     */
    public Task<Void> fetch() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String url = System.getProperty("remote_config_url");
        if (url == null) {
            source.setException(new IllegalStateException("system property remote_config_url is not set"));
            return source.getTask();
        }
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                } finally {
                    connection.disconnect();
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
                synchronized (this) { fetched = values; }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "remote-config-fetch");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
