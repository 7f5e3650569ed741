/*
 * Stand-in for the Unity host (the engine is not here): the README's start command runs it.
 * It starts the platform-server stand-in, builds JoypleUnityActivity under Robolectric, then
 * calls each line of a calls file ("Plugin Method arg...") as Unity's CallStatic does: the
 * public static of com.galvano.platform.unity.plugin.<Plugin> with that name and arity, with
 * the arguments converted to its parameter types. ${BRANCH_URL} stands for the stand-in's
 * branch URL and ${SERVER_URL} for its base URL; an argument with spaces is written in double
 * quotes. After each call it idles the main looper until the onComplete reply for the call's
 * callback id (its first argument) arrives or a short time passes (the Unity stand-in prints
 * every reply). It launches each activity the SDK starts, printing which screen opened, and
 * hands a closed screen's result back to the game activity; it prints the texts of each popup shown.
 */
package com.galvano.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.stub.server.PlatformServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private static final String PLUGINS = "com.galvano.platform.unity.plugin.";
    private static final long WAIT_MS = Long.getLong("host.wait", 3000);
    private final List<String> replies = new ArrayList<>();

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("host.calls", args[0]);
        Result result = new JUnitCore().run(HostRunner.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.get();
        System.out.println("platform-server stand-in at " + server.url());
        UnityPlayer.listener = (object, method, message) -> {
            synchronized (replies) {
                replies.add(message);
            }
        };
        Robolectric.buildActivity(JoypleUnityActivity.class).setup();
        System.out.println("started " + JoypleUnityActivity.class.getSimpleName());
        String file = System.getProperty("host.calls");
        if (file == null) throw new IllegalArgumentException("usage: HostRunner <calls file>");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> words = split(line.replace("${BRANCH_URL}", server.branchUrl()).replace("${SERVER_URL}", server.url()));
            System.out.println("> " + line);
            call(words.get(0), words.get(1), words.subList(2, words.size()));
        }
    }

    private void call(String plugin, String name, List<String> args) throws Exception {
        Method method = find(Class.forName(PLUGINS + plugin), name, args.size());
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) values[i] = convert(args.get(i), types[i]);
        synchronized (replies) {
            replies.clear();
        }
        Object returned = method.invoke(null, values);
        if (method.getReturnType() != void.class) System.out.println("  returned " + returned);
        String callbackId = types.length > 0 && types[0] == String.class ? args.get(0) : null;
        long end = System.currentTimeMillis() + WAIT_MS;
        boolean answered = false;
        while (!answered && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            launchStartedActivities();
            synchronized (replies) {
                for (String reply : replies) {
                    answered |= callbackId != null && reply.contains("\"callback_id\":\"" + callbackId + "\"");
                }
                replies.clear();
            }
            if (method.getReturnType() != void.class || callbackId == null) break;
            Thread.sleep(10);
        }
    }

    private final List<Activity> screens = new ArrayList<>();
    private Dialog popup;

    private void launchStartedActivities() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("  intent sent: " + intent);
                continue;
            }
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(screen, intent).setup().get());
            System.out.println("  screen opened: " + screen.getSimpleName());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != popup && latest.isShowing()) {
            popup = latest;
            String texts = texts(latest.getWindow().getDecorView());
            if (!texts.isEmpty()) System.out.println("  popup shown: " + texts);
        }
        for (Iterator<Activity> it = screens.iterator(); it.hasNext(); ) {
            Activity screen = it.next();
            if (!screen.isFinishing()) continue;
            it.remove();
            System.out.println("  screen closed: " + screen.getClass().getSimpleName());
            Intent started = screen.getIntent();
            try {
                shadowOf(UnityPlayer.currentActivity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without startActivityForResult: no result goes back
            }
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Takes the first public static method of that name and arity, whatever its parameter types.
     * Unity's AndroidJavaClass.CallStatic picks the method by a JNI signature built from its C#
     * argument types, so overloads of equal arity are told apart there but not here.
     */
    private static Method find(Class<?> plugin, String name, int arity) throws NoSuchMethodException {
        for (Method method : plugin.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        throw new NoSuchMethodException(plugin.getSimpleName() + "." + name + " with " + arity + " arguments");
    }

    /**
     * The text "null" becomes a null argument; from Unity, a C# string "null" arrives as that
     * text, and only a C# null arrives as null.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == double.class) return Double.parseDouble(value);
        return "null".equals(value) ? null : value;
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        return words;
    }
}
