package com.obsalia.merge.love.story.makeover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import com.bribetec.stubserver.BackendServer;
import com.bribetec.wssdk.ws;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the start. Starts the backend stand-in, boots the app from its manifest under
 * Robolectric and replays a script that plays the Unity game's part. Run with:
 *   mvn -q -Pstart test -Dscript=example/demo.script
 *
 * Script lines (one call each; '#' starts a comment):
 *   ws <method> <args...>        call com.bribetec.wssdk.ws.INSTANCE.<method>
 *   activity <method> <args...>  call MainActivity.<method>
 *   signin <id> <email> <name> [idToken] | signin cancel   answer the Google sign-in screen
 *   prefs <key> <value>          write a PlayerPrefs value as Unity does (int, float or string)
 *   network off|on               the device loses / regains its network
 *   broadcast <action> [name=value...]     the system sends a broadcast (int/boolean/string extras)
 *   service <class> <method> <args...>     call a manifest service's method (created once), e.g. FCM's
 *   static <class> <method> <args...>      call a static method (a Context parameter gets the application)
 *   wait <ms>                    let time pass (main looper clock and wall clock)
 * Arguments: plain words, "quoted text" (\" and \\ escapes), or JSON starting with { or [ (up to its
 * closing bracket). The overload is chosen by argument count. A listener parameter takes any word
 * and gets a proxy that prints each callback; a listener method returning String answers that word,
 * and the word "throw" makes every callback throw (as a failing game callback would).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    private static final long STEP_MS = 50;

    private Activity activity;
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // The server is up before the application exists, so the first activation reaches it.
        BackendServer server = BackendServer.start(BackendServer.configuredPort(Paths.get("src/main/assets/ws_config.json")));
        try {
            Application app = RuntimeEnvironment.getApplication(); // LApplication from the manifest: ws.init
            System.out.println("[start] application=" + app.getClass().getName() + " package=" + app.getPackageName()
                    + " version=" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // created, started, resumed
            System.out.println("[start] activity=" + activity.getClass().getName() + " resumed");
            idle(1000);

            String script = System.getProperty("script", "");
            if (script.isEmpty()) {
                System.out.println("[start] no -Dscript given");
                return;
            }
            Path path = Paths.get(script).toAbsolutePath();
            List<String> lines = Files.readAllLines(path);
            System.out.println("[start] script " + path + " (" + lines.size() + " lines)");
            for (String line : lines) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) continue;
                System.out.println("[script] " + text);
                try {
                    run(split(text));
                } catch (Exception e) {
                    System.out.println("[error] " + text + ": " + e);
                }
                idle(STEP_MS);
            }
            System.out.println("[start] done");
        } finally {
            server.stop();
        }
    }

    private void run(List<String> words) throws Exception {
        String verb = words.get(0);
        List<String> args = words.subList(Math.min(2, words.size()), words.size());
        switch (verb) {
            case "ws":
                call(ws.INSTANCE, words.get(1), args);
                break;
            case "activity":
                call(activity, words.get(1), args);
                break;
            case "signin":
                signIn(words.subList(1, words.size()));
                break;
            case "prefs":
                prefs(words.get(1), words.get(2));
                break;
            case "network":
                network("on".equals(words.get(1)));
                break;
            case "broadcast":
                broadcast(words.get(1), words.subList(2, words.size()));
                break;
            case "static":
                call(Class.forName(words.get(1)), words.get(2), words.subList(3, words.size()));
                break;
            case "service":
                call(service(words.get(1)), words.get(2), words.subList(3, words.size()));
                break;
            case "wait":
                idle(Long.parseLong(words.get(1)));
                break;
            default:
                throw new IllegalArgumentException("unknown line kind '" + verb + "'");
        }
    }

    /** Calls target's public method (a Class: its static method) by name, choosing the overload whose parameters the words convert to. */
    private static void call(Object target, String name, List<String> args) throws Exception {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) continue;
            Object[] values = new Object[args.size()];
            boolean fits = true;
            for (int i = 0; i < values.length && fits; i++) {
                Class<?> type = m.getParameterTypes()[i];
                fits = type == String.class || type.isPrimitive() || type.isInterface() || type.isAssignableFrom(Application.class);
                if (fits) values[i] = convert(type, args.get(i));
            }
            if (!fits) continue;
            try {
                Object result = m.invoke(target == cls ? null : target, values);
                if (m.getReturnType() != void.class) System.out.println("[return] " + name + " = " + result);
            } catch (InvocationTargetException e) {
                System.out.println("[throws] " + name + ": " + e.getCause());
            }
            return;
        }
        throw new NoSuchMethodException(cls.getSimpleName() + "." + name + " with " + args.size() + " args");
    }

    private static Object convert(Class<?> type, String word) {
        if (type == String.class) return "null".equals(word) ? null : word;
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type.isAssignableFrom(Application.class)) return RuntimeEnvironment.getApplication(); // a Context
        if (type.isInterface()) return listener(type, word);
        throw new IllegalArgumentException("cannot pass " + type.getName());
    }

    /** A listener that prints every callback; String-returning methods answer the script's word ("throw": throws). */
    private static Object listener(Class<?> iface, String word) {
        String name = iface.getSimpleName();
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "toString": if (a == null) return name + "(script)"; break;
                case "hashCode": if (a == null) return System.identityHashCode(proxy); break;
                case "equals": if (a != null && a.length == 1) return proxy == a[0]; break;
                default: break;
            }
            System.out.println("[callback] " + name + "." + m.getName() + "(" + (a == null ? "" : Arrays.deepToString(a).replaceAll("^\\[|\\]$", "")) + ")");
            if ("throw".equals(word)) throw new IllegalStateException("the script's " + name + " threw");
            Class<?> r = m.getReturnType();
            if (r == String.class) return word;
            if (r == boolean.class) return false;
            if (r == int.class || r == short.class || r == byte.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == char.class) return '\0';
            return null;
        });
    }

    /** The host's sign-in screen answers the intent that loginByGoogle started (request code 1001). */
    private void signIn(List<String> args) {
        Intent result = null;
        int code = Activity.RESULT_CANCELED;
        if (!args.isEmpty() && !"cancel".equals(args.get(0))) {
            result = new Intent()
                    .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, args.get(0))
                    .putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, args.size() > 1 ? args.get(1) : "")
                    .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, args.size() > 2 ? args.get(2) : "");
            if (args.size() > 3) result.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, args.get(3));
            code = Activity.RESULT_OK;
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("[host] no sign-in screen was asked for; delivering to onActivityResult(1001)");
            ((MainActivity) activity).onActivityResult(1001, code, result);
        } else {
            shadowOf(activity).receiveResult(started.intent, code, result);
        }
    }

    /** Unity's PlayerPrefs: URI-encoded keys and strings in "<package>.v2.playerprefs". */
    private void prefs(String key, String value) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(
                activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit();
        String k = Uri.encode(key);
        if (value.matches("-?\\d+")) editor.putInt(k, Integer.parseInt(value));
        else if (value.matches("-?\\d*\\.\\d+")) editor.putFloat(k, Float.parseFloat(value));
        else editor.putString(k, Uri.encode(value));
        editor.commit();
    }

    /** The device loses or regains its network: Robolectric tells the registered callbacks (onLost / onAvailable). */
    private void network(boolean on) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(on);
    }

    /** A system broadcast to the app (locale or time-zone change, HDMI audio plug, ...). */
    private void broadcast(String action, List<String> extras) {
        Intent intent = new Intent(action);
        for (String e : extras) {
            String name = e.substring(0, e.indexOf('=')), value = e.substring(e.indexOf('=') + 1);
            if (value.matches("-?\\d+")) intent.putExtra(name, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
            else intent.putExtra(name, value);
        }
        activity.getApplicationContext().sendBroadcast(intent);
    }

    /** The app's service of that class, created (onCreate) on first use as the system would. */
    @SuppressWarnings("unchecked")
    private Service service(String className) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
        return services.computeIfAbsent(className, k -> Robolectric.buildService(type).create().get());
    }

    /** Advances the main looper clock in small steps, letting real time pass too so replies arrive. */
    private static void idle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += STEP_MS) {
            Thread.sleep(STEP_MS);
            ShadowLooper.idleMainLooper(Math.min(STEP_MS, ms - done), TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Words, "quoted text", or JSON from { or [ to its matching bracket. */
    static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            StringBuilder sb = new StringBuilder();
            if (c == '"') {
                for (i++; i < n && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < n) i++;
                    sb.append(line.charAt(i));
                }
                i++;
            } else if (c == '{' || c == '[') {
                int depth = 0;
                boolean inString = false;
                for (; i < n; i++) {
                    char d = line.charAt(i);
                    sb.append(d);
                    if (inString) {
                        if (d == '\\' && i + 1 < n) sb.append(line.charAt(++i));
                        else if (d == '"') inString = false;
                    } else if (d == '"') inString = true;
                    else if (d == '{' || d == '[') depth++;
                    else if ((d == '}' || d == ']') && --depth == 0) { i++; break; }
                }
            } else {
                while (i < n && !Character.isWhitespace(line.charAt(i))) sb.append(line.charAt(i++));
            }
            out.add(sb.toString());
        }
        return out;
    }
}
