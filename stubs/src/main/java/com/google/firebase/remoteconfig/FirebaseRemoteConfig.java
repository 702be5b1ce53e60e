// Stand-in for Firebase Remote Config (small working replacement): one process-wide instance for the
// application. Defaults come from an Android XML resource (<defaultsMap><entry><key/><value/>);
// fetchAndActivate GETs the template, a flat JSON object of key -> value, from
// <server_address>/remote_config, server_address being "base"/"server_address" of the app's
// assets/ws_config.json (the stub backend server), on a background thread; it fails when that server
// cannot be reached and, within the minimum fetch interval after a successful fetch, activates the
// cached template without any HTTP. publishUpdate plays a real-time update: the template is fetched,
// not activated, and the update listeners are told. Fetched and active values are kept in SharedPreferences.
// Log tag "FirebaseRemoteConfig".
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike Firebase's class, the instance belongs to no FirebaseApp and opens no real-time
 * connection, and whether activation yields true depends only on a fetched_pending flag stored
 * beside the fetched and active maps.
 */
public class FirebaseRemoteConfig {
    public static final String TAG = "FirebaseRemoteConfig";
    public static final String TEMPLATE_PATH = "/remote_config";

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final SharedPreferences sp;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remote-config-fetch");
        thread.setDaemon(true);
        return thread;
    });
    private final List<ConfigUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(currentApplication());
        }
        return instance;
    }

    /**
     * Where Firebase takes the default FirebaseApp, this looks up the process's Application
     * through the hidden ActivityThread.currentApplication method by reflection; any failure,
     * including use outside an app process such as a plain JVM test, ends in
     * IllegalStateException.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("FirebaseRemoteConfig needs a running application", e);
        }
    }

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE);
        fetched = readMap("fetched");
        active = readMap("active");
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Reads <entry><key>..</key><value>..</value></entry> pairs of an XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "defaults resource " + resourceId + " unreadable: " + e);
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        Log.i(TAG, "defaults set from resource: " + parsed.size() + " keys");
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        synchronized (this) {
            long lastFetch = sp.getLong("last_fetch_millis", 0L);
            long interval = settings.getMinimumFetchIntervalInSeconds() * 1000L;
            if (lastFetch > 0 && System.currentTimeMillis() - lastFetch < interval) {
                Log.i(TAG, "fetch skipped: within the minimum fetch interval, cached template used");
                source.setResult(activateFetched());
                return source.getTask();
            }
        }
        executor.execute(() -> {
            try {
                fetchTemplate();
                source.setResult(activateFetched());
            } catch (Exception e) {
                source.setException(new FirebaseRemoteConfigException("The fetch failed: " + e.getMessage(), e));
            }
        });
        return source.getTask();
    }

    /** Activates the fetched values; the result is true when values not yet active were activated. */
    public Task<Boolean> activate() {
        return Tasks.forResult(activateFetched());
    }

    /**
     * What the real-time service does when a new template is published: on the background thread,
     * fetches it without activating it and tells the update listeners.
     */
    public void publishUpdate() {
        executor.execute(() -> {
            try {
                fetchTemplate();
            } catch (Exception e) {
                for (ConfigUpdateListener listener : updateListeners) {
                    listener.onError(new FirebaseRemoteConfigException("The fetch failed: " + e.getMessage(), e));
                }
                return;
            }
            for (ConfigUpdateListener listener : updateListeners) {
                listener.onUpdate(new ConfigUpdate());
            }
        });
    }

    /** Downloads the template into the fetched values, not yet active. */
    private void fetchTemplate() throws Exception {
        String url = null;
        try {
            url = templateUrl();
            Map<String, String> template = download(url);
            synchronized (this) {
                fetched = template;
                sp.edit().putString("fetched", new JSONObject(template).toString())
                        .putBoolean("fetched_pending", true)
                        .putLong("last_fetch_millis", System.currentTimeMillis())
                        .apply();
                Log.i(TAG, "fetched " + template.size() + " keys from " + url);
            }
        } catch (Exception e) {
            Log.w(TAG, "fetch failed from " + url + ": " + e);
            throw e;
        }
    }

    /** True when fetched values not yet active were activated. */
    private synchronized boolean activateFetched() {
        if (!sp.getBoolean("fetched_pending", false)) {
            return false;
        }
        active = new HashMap<>(fetched);
        sp.edit().putString("active", new JSONObject(active).toString()).putBoolean("fetched_pending", false).apply();
        Log.i(TAG, "activated " + active.size() + " keys");
        return true;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) {
            return new FirebaseRemoteConfigValue(active.get(key), VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new FirebaseRemoteConfigValue(defaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue(DEFAULT_VALUE_FOR_STRING, VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    /** Told of each publishUpdate. */
    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        // Firebase's method returns a registration that can remove the listener and starts
        // real-time listening; here nothing is returned, a listener can never be removed, and it
        // hears only publishUpdate, on the remote-config-fetch thread.
        updateListeners.add(listener);
    }

    private String templateUrl() throws IOException, JSONException {
        String server;
        try (InputStream in = context.getAssets().open("ws_config.json")) {
            server = new JSONObject(readAll(in)).getJSONObject("base").getString("server_address");
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + TEMPLATE_PATH;
    }

    private static Map<String, String> download(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Fixed five and ten second timeouts stand in for Firebase's fetch timeout setting,
            // which defaults to 60 seconds and has no counterpart in these settings.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            }
            JSONObject json = new JSONObject(body);
            Map<String, String> template = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = json.get(key);
                if (value != JSONObject.NULL) {
                    template.put(key, value.toString());
                }
            }
            return template;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private Map<String, String> readMap(String key) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(sp.getString(key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                map.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            Log.w(TAG, "stored " + key + " values unreadable: " + e);
        }
        return map;
    }
}
