/*
 * Drives the app under Robolectric from standard input. main runs this class as a JUnit test so
 * that run() gets the Robolectric environment, and exits with 0 only if that test passed. run
 * launches the launcher activity, then handles one step a line until input ends or the stack
 * empties; a step that throws prints its error and the loop goes on. After each step, settle idles
 * the main looper, turns intents started from the top activity into new stack entries, and
 * finishes a finishing top activity, handing its result back through the caller link. It also
 * prints new toasts and page scripts.
 */
package net.torbetec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.Gson;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays Android's and the game's part around the app under Robolectric. Starts the
 * server stand-in, launches the manifest's launcher activity, starts each activity the app asks
 * for (and hands results back), and reads one step a line from standard input:
 * {@code Class.method args}, {@code click id}, {@code type id text}, {@code back}, {@code views},
 * {@code wait [ms]}, {@code screen file.png}, {@code js name.method args} (the page's call of a
 * JavaScript interface of the top window's WebView; the new scripts the app sends that page print
 * as {@code page <- ...}), {@code page url} (the top window's WebView has loaded that page). It
 * holds no SDK logic. Run through {@link #main}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartConsole {
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** One activity on the stack, with the start that made it. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, List<String>> classNames = new HashMap<>();
    private Class<?> launcher;
    private int toasts;
    private String script;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        VendorServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(app, info.name);
        if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        launcher = Class.forName(info.name);
        start(launch, -1);
        settle();

        boolean prompt = System.console() != null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (!stack.isEmpty()) {
            if (prompt) {
                System.out.print("> ");
            }
            if ((line = in.readLine()) == null) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!prompt) {
                System.out.println("> " + line);
            }
            try {
                step(line);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
            settle();
        }
    }

    private void step(String line) throws Exception {
        List<String> args = new ArrayList<>();
        Matcher m = ARG.matcher(line);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String command = args.remove(0);
        switch (command) {
            case "click":
                View target = find(args.get(0));
                if (!target.isEnabled()) {
                    System.out.println("not enabled: " + args.get(0));
                }
                target.performClick();
                break;
            case "type":
                ((TextView) find(args.get(0))).setText(line.substring(line.indexOf(args.get(0)) + args.get(0).length()).trim());
                break;
            case "back":
                View root = topWindow();
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "views":
                print(topWindow(), "");
                break;
            case "wait":
                if (args.isEmpty()) {
                    waitIdle();
                } else {
                    long end = System.currentTimeMillis() + Long.parseLong(args.get(0));
                    while (System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                        Thread.sleep(20);
                    }
                }
                break;
            case "screen":
                View window = topWindow();
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(args.get(0))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + args.get(0));
                break;
            case "js":
                js(args.remove(0), args);
                break;
            case "page":
                WebView page = topWebView();
                if (page == null) {
                    System.out.println("no WebView in the top window");
                } else {
                    WebViewClient client = shadowOf(page).getWebViewClient();
                    client.onPageStarted(page, args.get(0), null);
                    client.onPageFinished(page, args.get(0));
                }
                break;
            default:
                if (command.indexOf('.') <= 0) {
                    System.out.println("steps: Class.method args, click id, type id text, back, views, wait [ms], screen file.png, js name.method args, page url");
                } else {
                    call(command, args);
                }
        }
    }

    /** {@code Class.method args}: a public static method of the app's classes. */
    private void call(String command, List<String> args) throws Exception {
        int dot = command.lastIndexOf('.');
        Class<?> cls = findClass(command.substring(0, dot));
        String name = command.substring(dot + 1);
        List<Method> methods = new ArrayList<>(Arrays.asList(cls.getMethods()));
        // of two overloads, the one with fewer text parameters first: "3" goes to an int
        methods.sort(Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count()));
        for (Method method : methods) {
            Object[] values;
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || (values = convert(method.getParameterTypes(), args)) == null) {
                continue;
            }
            Object result = cls == launcher ? onGlThread(method, values) : method.invoke(null, values);
            if (method.getReturnType() != void.class) {
                System.out.println("-> " + result);
            }
            return;
        }
        System.out.println("no public static " + cls.getSimpleName() + "." + name + " takes " + args);
    }

    /** {@code js name.method args}: the page calls the JavaScript interface added under name. */
    private void js(String command, List<String> args) throws Exception {
        String name = command.substring(0, command.lastIndexOf('.'));
        WebView web = topWebView();
        Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name);
        if (bridge == null) {
            System.out.println("no JavaScript interface " + name + " in the top window");
            return;
        }
        for (Method method : bridge.getClass().getMethods()) {
            Object[] values;
            if (method.getName().equals(command.substring(name.length() + 1))
                    && method.isAnnotationPresent(JavascriptInterface.class)
                    && (values = convert(method.getParameterTypes(), args)) != null) {
                Object result = method.invoke(bridge, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("-> " + result);
                }
                return;
            }
        }
        System.out.println("no " + command + " takes " + args);
    }

    /** The game calls the launcher activity's statics from its GL thread. */
    private Object onGlThread(final Method method, final Object[] values) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = method.invoke(null, values);
                } catch (Exception e) {
                    result[1] = e;
                }
                done.countDown();
            }
        });
        // The main looper is idled every 10 ms while waiting, so work the call posts to the main
        // thread still runs before the GL thread finishes it.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        return result[0];
    }

    /** The arguments for these parameter types, or null when they don't fit. */
    private Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        Iterator<String> it = args.iterator();
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                // Context and interface parameters use no text argument. For (Context, String,
                // Callback) with args ["a"], the values are the top activity, "a" and a printing
                // proxy. A leftover or missing argument gives null.
                if (Context.class.isAssignableFrom(t)) {
                    values[i] = top().controller.get();
                } else if (t.isInterface() && !Map.class.isAssignableFrom(t) && t != CharSequence.class) {
                    values[i] = printer(t);
                } else {
                    values[i] = value(t, it.next());
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return it.hasNext() ? null : values;
    }

    private static Object value(Class<?> t, String s) throws RuntimeException {
        if (s.equals("null") && !t.isPrimitive()) {
            return null;
        } else if (t == String.class || t == CharSequence.class || t == Object.class) {
            return s;
        } else if (t == int.class || t == Integer.class) {
            return Integer.parseInt(s);
        } else if (t == long.class || t == Long.class) {
            return Long.parseLong(s);
        } else if (t == boolean.class || t == Boolean.class) {
            if (!s.equals("true") && !s.equals("false")) {
                throw new IllegalArgumentException(s);
            }
            return Boolean.parseBoolean(s);
        } else if (t == double.class || t == Double.class) {
            return Double.parseDouble(s);
        } else if (t == float.class || t == Float.class) {
            return Float.parseFloat(s);
        } else if (t == String[].class) {
            return s.split(",");
        }
        if (t != JSONObject.class && t != Map.class && t != HashMap.class) {
            // any other class from its JSON text: {"orientation":1} is a Config, zh_CN a Locale
            return new Gson().fromJson(s, t);
        }
        try {
            JSONObject json = new JSONObject(s);
            if (t == JSONObject.class) {
                return json;
            }
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A callback that prints each call it receives. */
    private static Object printer(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            System.out.println(type.getSimpleName() + " <- " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
            Class<?> r = method.getReturnType();
            return r == boolean.class ? false : r.isPrimitive() && r != void.class ? 0 : null;
        });
    }

    /** A class of the app by simple name (or full name), looked up in the class path's folders. */
    private Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        if (classNames.isEmpty()) {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                final Path dir = Paths.get(entry);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(dir)) {
                    files.map(p -> dir.relativize(p).toString())
                            .filter(p -> p.endsWith(".class") && !p.contains("$"))
                            .forEach(p -> {
                                // Cutting 6 characters drops ".class": "com/x/Foo.class" becomes
                                // "com.x.Foo", listed under "Foo".
                                String full = p.substring(0, p.length() - 6).replace(File.separatorChar, '.');
                                classNames.computeIfAbsent(full.substring(full.lastIndexOf('.') + 1), k -> new ArrayList<>()).add(full);
                            });
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        List<String> found = classNames.get(name);
        if (found == null) {
            throw new ClassNotFoundException(name);
        }
        if (found.size() > 1) {
            System.out.println(name + " is " + found + ": using the first");
        }
        return Class.forName(found.get(0));
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Idles the main looper, then starts what the app asked for and closes what finished. */
    private void settle() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(top().controller.get()).getNextStartedActivityForResult()) != null) {
                changed |= start(started.intent, started.requestCode);
            }
            Entry entry = top();
            if (entry.controller.get().isFinishing()) {
                finish(entry);
                changed = true;
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        WebView web = stack.isEmpty() ? null : topWebView();
        String last = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
        // compared as objects: an equal text sent again is a new script
        if (last != null && last != script) {
            script = last;
            System.out.println("page <- " + script);
        }
    }

    /** Starts an activity of the app as Android would; other intents have no app here. */
    private boolean start(Intent intent, int requestCode) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !resolved.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("android: no app here opens " + intent);
            return false;
        }
        ActivityInfo info = resolved.activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Entry caller = stack.isEmpty() ? null : top();
        if (caller != null) {
            caller.controller.pause();
        }
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Entry entry = new Entry(Robolectric.buildActivity(cls, intent).setup(), caller, intent, requestCode);
            stack.add(entry);
            System.out.println("android: started " + cls.getSimpleName());
            TypedArray a = entry.controller.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
            // A translucent activity leaves its caller paused, not stopped. The stopped flag tells
            // finish whether to restart the caller.
            if (caller != null && !a.getBoolean(0, false)) {
                caller.controller.stop();
                caller.stopped = true;
            }
            a.recycle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Closes a finished activity and hands its result to the one that started it. */
    private void finish(Entry entry) {
        ShadowActivity shadow = shadowOf(entry.controller.get());
        entry.controller.pause();
        stack.remove(entry);
        System.out.println("android: finished " + entry.controller.get().getClass().getSimpleName());
        if (entry.caller != null && entry.caller == top()) {
            if (entry.caller.stopped) {
                entry.caller.controller.restart();
                entry.caller.stopped = false;
            }
            // The launcher and plain starts use -1, so their callers get no result.
            if (entry.requestCode >= 0) {
                shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            entry.caller.controller.resume();
        }
        entry.controller.stop().destroy();
    }

    /** The root view of the topmost shown window of the top activity (dialog, popup or itself). */
    private View topWindow() {
        Activity activity = top().controller.get();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (isActivityWindow(root)) {
                // a dialog shown in onCreate was added before its activity's own window
                continue;
            }
            Context context = root.getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (root.isShown() && (context == activity || !(context instanceof Activity))) {
                return root;
            }
        }
        return activity.getWindow().getDecorView();
    }

    private boolean isActivityWindow(View root) {
        for (Entry entry : stack) {
            if (entry.controller.get().getWindow().peekDecorView() == root) return true;
        }
        return false;
    }

    /** The shown WebView of the top window, or null. */
    private WebView topWebView() {
        return (WebView) find(topWindow(), v -> v instanceof WebView);
    }

    private View find(String idName) {
        View view = find(topWindow(), v -> idName.equals(idName(v)));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " in the top window");
        }
        return view;
    }

    private static View find(View view, Predicate<View> wanted) {
        if (view.isShown() && wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + idName(view) + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Runs the main looper, its clock going on with real time, until nothing has reached it for a
     * second (at most 30 s).
     */
    private void waitIdle() throws InterruptedException {
        // A pass counts as quiet only if the looper was idle before it ran. Any pending work
        // resets the count, and 50 quiet passes in a row make the second.
        long end = System.currentTimeMillis() + 30000;
        long quiet = 0;
        while (quiet < 1000 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
            Thread.sleep(20);
            quiet = idle ? quiet + 20 : 0;
        }
    }
}
