package com.ixvatro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ixvatro.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start (README): runs MainApplication and MainActivity under Robolectric and plays the JavaScript side on
 * standard input / output. A line {@code Module.method(json args)} calls a module's @ReactMethod (with a Promise
 * where it takes one) and prints {@code resolve <json>} or {@code reject <code> <message> <userInfo>}; every event
 * the app emits to JS is printed as {@code event <name> <json>}; other lines are commands (see {@code help}).
 * More commands come from the class {@code com.ixvatro.start.Devices} when present: its
 * {@code public static void register()} runs before MainActivity starts and calls {@link #command}.
 * Commands are read from standard input, or from the file that the environment variable START_INPUT names.
 */
public final class Console {

    /** A console command; {@code args} is the rest of the line after the command's name. */
    public interface Command {
        void run(String args) throws Exception;
    }

    private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    private static final Map<String, String> USAGE = new LinkedHashMap<>();
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*\\((.*)\\)\\s*;?");
    private static final long STEP_MS = 10;

    private static ActivityController<MainActivity> main;
    private static final List<ActivityController<? extends Activity>> forResult = new ArrayList<>();
    private static final List<Intent> forResultRequests = new ArrayList<>();
    private static final ExecutorService nativeModulesThread =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "mqt_native_modules"));
    private static long timeoutMs = 30_000;
    private static boolean quit;

    private Console() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Adds a command: {@code usage} is its line in {@code help}, starting with the command's name. */
    public static void command(String name, String usage, Command command) {
        COMMANDS.put(name, command);
        USAGE.put(name, usage);
    }

    /** Prints one line of output (safe from any thread). */
    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static Application app() {
        return (Application) org.robolectric.RuntimeEnvironment.getApplication();
    }

    public static MainActivity activity() {
        return main.get();
    }

    /** The activity in front: the newest one started for a result that is still running, else MainActivity. */
    public static Activity foreground() {
        return forResult.isEmpty() ? main.get() : forResult.get(forResult.size() - 1).get();
    }

    public static ReactContext reactContext() {
        return main.get().getReactHost().getCurrentReactContext();
    }

    /**
     * Lets the app run for {@code ms}: the main looper's clock advances with real time, posted work runs (also
     * work posted by background threads) and activities started for a result are run and answered.
     */
    public static void pump(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            step();
        } while (System.nanoTime() < end);
    }

    /** Pumps until {@code done} holds or {@code ms} pass; returns whether it holds. */
    public static boolean pumpUntil(BooleanSupplier done, long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            step();
        }
        return true;
    }

    private static void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        runActivitiesForResult();
    }

    // ---- activities that the app starts for a result -------------------------------------------------------------

    private static void runActivitiesForResult() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (started.requestCode < 0) {
                // a plain startActivity (another app, say): started, no result to hand back
                print("started " + intent);
                continue;
            }
            String className = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (className == null) {
                ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
                className = info != null ? info.activityInfo.name : null;
            }
            if (className == null) {
                print("error no activity for " + intent + ": result canceled");
                shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
                if (forResult.isEmpty()) main.pause();
                forResult.add(Robolectric.buildActivity(type, intent).setup());
                forResultRequests.add(intent);
            } catch (Exception | LinkageError e) {
                print("error starting " + className + ": " + e + ": result canceled");
                shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                if (forResult.isEmpty()) main.resume();
            }
        }
        for (int i = forResult.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = forResult.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            int resultCode = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            controller.pause().stop().destroy();
            forResult.remove(i);
            Intent request = forResultRequests.remove(i);
            // Android hands the result over before the caller resumes.
            shadowOf(main.get()).receiveResult(request, resultCode, data);
            if (forResult.isEmpty()) main.resume();
        }
    }

    // ---- the session ---------------------------------------------------------------------------------------------

    /** Runs the session on the Robolectric main thread (called by {@link ConsoleRun}). */
    static void run() throws Exception {
        builtInCommands();
        try {
            Class.forName("com.ixvatro.start.Devices").getMethod("register").invoke(null);
        } catch (ClassNotFoundException absent) {
            // no device commands
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        if (!pumpUntil(() -> reactContext() != null, 10_000)) {
            throw new IllegalStateException("React did not start");
        }
        reactContext().setJSCallHandler(Console::fromNative);
        print("ready: " + app().getPackageName() + " started, main component "
                + main.get().getReactActivityDelegate().getMainComponentName() + " (type help)");

        // Maven's exec:exec hands piped input on to the start but never its end, so only quit ends it: a file of
        // commands can be given instead, and its end ends the start (echoed as "> line").
        String file = System.getenv("START_INPUT");
        boolean fromFile = file != null && !file.isEmpty();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    fromFile ? new FileInputStream(file) : System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                print("error reading input: " + e);
            }
            lines.add("\u0000eof");
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();
        while (!quit) {
            String line = lines.poll(STEP_MS, TimeUnit.MILLISECONDS);
            if (line == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                runActivitiesForResult();
                continue;
            }
            if (line.equals("\u0000eof")) break;
            if (fromFile) print("> " + line);
            execute(line.trim());
        }
        for (ActivityController<? extends Activity> controller : forResult) controller.pause().stop().destroy();
        (forResult.isEmpty() ? main.pause() : main).stop().destroy();
        reactContext().destroy();
        pump(100);
    }

    /** The JS side of the bridge: calls of JavaScriptModules (events are RCTDeviceEventEmitter.emit). */
    private static void fromNative(String module, String method, Object[] args) {
        if (module.equals("RCTDeviceEventEmitter") && method.equals("emit") && args.length == 2) {
            print("event " + args[0] + " " + json(args[1]));
        } else {
            StringBuilder b = new StringBuilder("js " + module + "." + method + "(");
            for (int i = 0; i < args.length; i++) b.append(i > 0 ? "," : "").append(json(args[i]));
            print(b.append(')').toString());
        }
    }

    private static void execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String name = line.split("\\s+", 2)[0];
        Command command = COMMANDS.get(name);
        try {
            if (command != null) {
                command.run(line.substring(name.length()).trim());
                pump(STEP_MS);
                return;
            }
            Matcher call = CALL.matcher(line);
            if (call.matches()) {
                call(call.group(1), call.group(2), call.group(3));
            } else {
                print("error unknown command: " + name + " (type help)");
            }
        } catch (Exception e) {
            print("error " + e);
        }
    }

    // ---- calling a module ----------------------------------------------------------------------------------------

    private static final class JsPromise implements Promise {
        final AtomicReference<String> outcome = new AtomicReference<>();
        final String call;
        boolean late;

        JsPromise(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            settle("resolve " + json(value));
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            settle("reject " + code + " " + json(message) + " " + json(userInfo));
        }

        private synchronized void settle(String text) {
            // a promise settles once; later calls are ignored, as in React Native
            if (outcome.compareAndSet(null, text) && late) print("late " + call + " " + text);
        }

        /** After the wait: the outcome so far; one that comes later is printed as "late". */
        synchronized String giveUp() {
            late = true;
            return outcome.get();
        }
    }

    private static void call(String moduleName, String methodName, String argText) throws Exception {
        NativeModule module = null;
        for (NativeModule m : reactContext().getNativeModules()) {
            if (m.getName().equals(moduleName)) module = m;
        }
        if (module == null) {
            print("error no module " + moduleName + " (type help)");
            return;
        }
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) method = m;
        }
        if (method == null) {
            print("error " + moduleName + " has no @ReactMethod " + methodName + " (type help)");
            return;
        }
        JSONArray json = new JSONArray("[" + argText + "]");
        Class<?>[] types = method.getParameterTypes();
        boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
        int jsArgs = takesPromise ? types.length - 1 : types.length;
        if (json.length() != jsArgs) {
            print("error " + moduleName + "." + signature(method) + " takes " + jsArgs + " arguments");
            return;
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < jsArgs; i++) args[i] = convert(json.opt(i), types[i], i);
        JsPromise promise = new JsPromise(moduleName + "." + methodName);
        if (takesPromise) args[jsArgs] = promise;

        // React Native calls module methods on its native-modules thread, not the main thread.
        final NativeModule target = module;
        final Method invoked = method;
        Future<Throwable> done = nativeModulesThread.submit(() -> {
            try {
                invoked.invoke(target, args);
                return null;
            } catch (InvocationTargetException e) {
                return e.getCause();
            }
        });
        pumpUntil(() -> done.isDone() && (!takesPromise || promise.outcome.get() != null), timeoutMs);
        if (done.isDone() && done.get() != null) {
            print("error " + moduleName + "." + methodName + " threw " + done.get());
            return;
        }
        String outcome = takesPromise ? promise.giveUp() : done.isDone() ? "ok" : null;
        print(outcome != null ? outcome
                : "pending " + moduleName + "." + methodName + ": no answer after " + timeoutMs / 1000 + " s");
    }

    private static Object convert(Object value, Class<?> type, int index) {
        boolean isNull = value == null || value == JSONObject.NULL;
        if (type == String.class && (isNull || value instanceof String)) return isNull ? null : value;
        if ((type == int.class || type == Integer.class) && value instanceof Number) return ((Number) value).intValue();
        if ((type == double.class || type == Double.class) && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) return value;
        throw new IllegalArgumentException("argument " + (index + 1) + " (" + json(value) + ") is not a "
                + type.getSimpleName());
    }

    private static String signature(Method m) {
        StringBuilder b = new StringBuilder(m.getName()).append('(');
        Class<?>[] types = m.getParameterTypes();
        int n = types.length > 0 && types[types.length - 1] == Promise.class ? types.length - 1 : types.length;
        for (int i = 0; i < n; i++) b.append(i > 0 ? ", " : "").append(types[i].getSimpleName());
        return b.append(n < types.length ? ") -> Promise" : ")").toString();
    }

    /** JSON as JS would see it. */
    static String json(Object v) {
        if (v == null || v == JSONObject.NULL) return "null";
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof WritableMap || v instanceof WritableArray
                || v instanceof JSONObject || v instanceof JSONArray) {
            return v.toString();
        }
        return JSONObject.quote(v.toString());
    }

    // ---- built-in commands ---------------------------------------------------------------------------------------

    private static void builtInCommands() {
        command("help", "help                 this list", args -> help());
        command("keys", "keys <text>          types the characters into MainActivity as key presses", Console::keys);
        command("enter", "enter                types Enter into MainActivity", args -> press(KeyEvent.KEYCODE_ENTER));
        command("wait", "wait <ms>            lets the app run for a while", args -> pump(Long.parseLong(args)));
        command("timeout", "timeout <s>          how long a call may take (default 30)",
                args -> timeoutMs = Long.parseLong(args) * 1000);
        command("log", "log on|off           the app's log (logcat) on standard error",
                args -> ShadowLog.stream = args.equals("on") ? System.err : null);
        command("quit", "quit                 ends the app (so does end of input)", args -> quit = true);
    }

    private static void help() {
        print("Calls (as JS makes them): Module.method(json args), "
                + "e.g. SumUpModule.checkout(\"12.50\",\"EUR\",\"Coffee\",\"\",false)");
        List<NativeModule> modules = new ArrayList<>(reactContext().getNativeModules());
        modules.sort(Comparator.comparing(NativeModule::getName));
        for (NativeModule module : modules) {
            List<String> methods = new ArrayList<>();
            for (Method m : module.getClass().getMethods()) {
                if (m.isAnnotationPresent(ReactMethod.class)) methods.add(signature(m));
            }
            methods.sort(null);
            print("  " + module.getName() + ": " + String.join(", ", methods));
        }
        print("Output: resolve <json> | reject <code> <message> <userInfo> | ok | event <name> <json>");
        print("Commands:");
        for (String usage : USAGE.values()) print("  " + usage);
    }

    private static void keys(String text) {
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (char c : text.toCharArray()) {
            KeyEvent[] events = map.getEvents(new char[] {c});
            if (events == null) {
                print("error no key for " + json(String.valueOf(c)));
                continue;
            }
            Arrays.stream(events).forEach(e -> main.get().dispatchKeyEvent(e));
        }
    }

    private static void press(int keyCode) {
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
