/*
 * Gives each create call the next handle counting from 1 and keeps an Engine record for it. A
 * parent of 0 makes the new handle the latest main handle; any other parent gets it linked as its
 * render handle. Every other call logs a line and writes into that handle's record, but a handle
 * never created gets a throwaway record, so its calls are logged and then lost. gRender counts a
 * frame only for a known handle that has a width and is neither paused nor destroyed.
 */
package enginestub;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.egret.runtime.core.AndroidNativePlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A plain stand-in for the native engine, which is not rebuilt here: a Robolectric shadow of
 * JNIShell that hands out handles and keeps, per handle, what it is told, printing a line for each
 * call. It runs no game script; scriptCall and consoleLine make the call-backs that the engine
 * makes into its JNI context when the script calls an interface or writes to its console.
 */
@Implements(className = "org.egret.runtime.core.JNIShell", isInAndroidSdk = false)
public class ShadowJNIShell {

    /** What one handle was told. */
    public static class Engine {
        public final long handle;
        /** A main handle's render handle. */
        public volatile Engine render;
        public volatile AndroidNativePlayer player;
        public volatile AssetManager assets;
        public volatile String tips;
        public final Map<String, String> options =
                Collections.synchronizedMap(new LinkedHashMap<String, String>());
        public volatile String screen;
        public volatile String notch;
        public volatile int width;
        public volatile int height;
        public volatile int rotation;
        public volatile float density;
        public volatile boolean paused;
        public volatile boolean destroyed;
        public volatile int frames;
        public final List<String> touches = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> fastCalls =
                Collections.synchronizedList(new ArrayList<String>());

        Engine(long handle) {
            this.handle = handle;
        }

        /** The script calls the Java interface registered under key. */
        public void scriptCall(String key, String message) {
            log(handle, "script calls interface " + key + ": " + message);
            player.callInterface(key, message);
        }

        /** The script writes a line to its console. */
        public void consoleLine(String line) {
            log(handle, "script console: " + line);
            player.consoleLog(line);
        }
    }

    private static final Map<Long, Engine> engines = new ConcurrentHashMap<Long, Engine>();
    private static long lastHandle = 0;
    private static Engine latest;
    /** Every line printed, in order. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /** @return the newest main handle's engine */
    public static synchronized Engine latest() {
        return latest;
    }

    private static void log(long handle, String line) {
        log.add(handle + " " + line);
        System.out.println("[engine " + handle + "] " + line);
    }

    /** Unknown handles, such as 0 after destroy, get an engine that is kept nowhere. */
    private static synchronized Engine engine(long handle, String line) {
        log(handle, line);
        Engine engine = engines.get(handle);
        return engine != null ? engine : new Engine(handle);
    }

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected static synchronized long create(long parent) {
        Engine engine = new Engine(++lastHandle);
        engines.put(engine.handle, engine);
        if (parent == 0) {
            latest = engine;
        } else {
            engine(parent, "render handle " + engine.handle + " created").render = engine;
        }
        log(engine.handle, "created");
        return engine.handle;
    }

    @Implementation
    protected static void destroy(long handle) {
        engine(handle, "destroyed").destroyed = true;
    }

    @Implementation
    protected static void setOption(long handle, String key, String value) {
        engine(handle, "option " + key + "=" + value).options.put(key, value);
    }

    @Implementation
    protected static void onTouch(long handle, int type, int[] ids, float[] x, float[] y,
            double ts) {
        String touch = type + " " + Arrays.toString(ids) + " " + Arrays.toString(x) + " "
                + Arrays.toString(y) + " " + ts;
        engine(handle, "touch " + touch).touches.add(touch);
    }

    @Implementation
    protected static void setJNIContext(long handle, AndroidNativePlayer player,
            AssetManager asset, String tips) {
        Engine engine = engine(handle, "JNI context " + player + ", tips " + tips);
        engine.player = player;
        engine.assets = asset;
        engine.tips = tips;
    }

    @Implementation
    protected static void setScreenSize(long handle, int w, int h) {
        engine(handle, "screen " + w + "x" + h).screen = w + "x" + h;
    }

    @Implementation
    protected static void setNotchInfo(long handle, boolean hasNotch, int width, int height) {
        String notch = hasNotch + " " + width + " " + height;
        engine(handle, "notch " + notch).notch = notch;
    }

    @Implementation
    protected static void call(long handle, int id, int a, int b, String str) {
        String call = id + " " + a + " " + b + " " + str;
        engine(handle, "call " + call).calls.add(call);
    }

    @Implementation
    protected static void gInitOrResize(long handle, int w, int h, int rotation, float density) {
        Engine engine = engine(handle,
                "viewport " + w + "x" + h + ", rotation " + rotation + ", density " + density);
        engine.width = w;
        engine.height = h;
        engine.rotation = rotation;
        engine.density = density;
    }

    /** Draws a frame once it has a viewport and is neither paused nor destroyed. */
    @Implementation
    protected static boolean gRender(long handle) {
        Engine engine = engines.get(handle);
        boolean drawn = engine != null && engine.width > 0 && !engine.paused && !engine.destroyed;
        if (drawn) {
            engine.frames++;
        }
        log(handle, "render " + (drawn ? "frame " + engine.frames : "nothing"));
        return drawn;
    }

    @Implementation
    protected static void gPause(long handle) {
        engine(handle, "paused").paused = true;
    }

    @Implementation
    protected static void gResume(long handle) {
        engine(handle, "resumed").paused = false;
    }

    @Implementation
    protected static void gDestroy(long handle) {
        engine(handle, "render destroyed").destroyed = true;
    }

    @Implementation
    protected static void gCallFast(long handle, String type, String path) {
        engine(handle, "fast call " + type + " " + path).fastCalls.add(type + " " + path);
    }
}
