/*
 * Sets up one game. The constructor hands the engine its JNI context, every launcher option and
 * the cache folder, then builds the GameContainer from those options. Pause, resume, options and
 * fast calls go to the container or its renderer; fast calls and the final engine destroy run on
 * the GL thread, after the render work already queued there. The engine calls back into
 * callInterface and consoleLog, which pass to the InterfaceRegistry and to the console view that
 * attachConsole made.
 */
package org.egret.runtime.core;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.component.bridge.InterfaceRegistry;

/**
 * The player behind NativePlayer: it builds the game view and is the engine's JNI context, through
 * which the engine calls back.
 */
public class AndroidNativePlayer {

    /** The runtime's version, as the Java side knows it. */
    static final String VERSION = "1.0.0";
    /** The option that tells the engine the folder of the game's cached files. */
    static final String CACHE_PATH = "cachePath";

    public final GameContainer frameLayout;
    /**
     * Volatile, so the true that exitGame writes is seen at once by any thread that reads it.
     */
    public volatile boolean closed = false;

    private final NativeEngine engine;
    private final InterfaceRegistry interfaces;
    private final File cacheDir;
    private TextView console;

    /**
     * The option keys are GameContainer's parameter names, plus tips; every option also goes to
     * the engine.
     */
    public AndroidNativePlayer(Activity activity, NativeEngine engine,
            HashMap<String, String> options, InterfaceRegistry interfaces) {
        this.engine = engine;
        this.interfaces = interfaces;
        // The JNI context is set before any option. tips is sent again as an ordinary option in
        // the loop below.
        engine.setJniContext(this, activity.getAssets(), options.get("tips"));
        for (Map.Entry<String, String> option : options.entrySet()) {
            engine.setOption(option.getKey(), option.getValue());
        }
        cacheDir = new File(activity.getFilesDir(), "game_cache");
        // Sent after the launcher's options, so this folder replaces any cachePath the launcher
        // passed.
        engine.setOption(CACHE_PATH, cacheDir.getPath());

        // A missing size gives 0, while a value that is not a whole number throws
        // NumberFormatException from the constructor.
        String iconSize = options.get("debugIconSize");
        // Boolean.parseBoolean reads a missing option as false, and reads only "true", in any
        // case, as true.
        frameLayout = new GameContainer(
                activity,
                Boolean.parseBoolean(options.get("transparentSurface")),
                engine,
                Boolean.parseBoolean(options.get("enableDebugWindow")),
                iconSize == null ? 0 : Integer.parseInt(iconSize),
                options.get("debugIconUrl"),
                Boolean.parseBoolean(options.get("fullScreen")),
                Boolean.parseBoolean(options.get("notchSupport")));
    }

    public void pauseGame() {
        frameLayout.pause();
    }

    public void resumeGame() {
        frameLayout.resume();
    }

    /**
     * The render handle's destroy is queued to the GL thread by release; the engine handle's
     * follows it there.
     */
    public void exitGame() {
        // closed is set before any teardown, so it already reads true while the view is being
        // released.
        closed = true;
        frameLayout.release();
        frameLayout.getRenderSurface().queueEvent(new Runnable() {
            @Override
            public void run() {
                engine.destroy();
            }
        });
    }

    public void invokeFast(final String functionName, final String jsonData) {
        // The test for runOnGlThread shows that a task queued from another thread runs at the GL
        // thread's next frame.
        frameLayout.getRenderSurface().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                engine.callFast(functionName, jsonData);
            }
        });
    }

    public String[] fetchVersions() {
        return new String[] {VERSION};
    }

    /**
     * Every option goes to the engine; full screen and the frame rate take effect here too.
     */
    public void setOption(String key, String value) {
        engine.setOption(key, value);
        if ("fullScreen".equals(key)) {
            frameLayout.setFullScreen(Boolean.parseBoolean(value));
        } else if ("frameRate".equals(key)) {
            // The renderer clamps the rate: the tests show 0 becoming one frame a second and 240
            // becoming 60. A value that is not a number throws here, after the engine has already
            // taken it.
            frameLayout.getRenderSurface().getRenderer().setFrameRate(Integer.parseInt(value));
        }
    }

    public void clearCache() {
        // Only the contents are deleted; the cache folder itself stays.
        deleteContents(cacheDir);
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children go first, so a directory is empty by the time delete is called on it.
                // listFiles gives null for a plain file, which ends the recursion.
                deleteContents(file);
                file.delete();
            }
        }
    }

    /** Adds a view to the launcher's layout that shows the lines the script writes to its console. */
    public void attachConsole(FrameLayout layout) {
        console = new TextView(layout.getContext());
        console.setTextColor(Color.WHITE);
        console.setBackgroundColor(0x80000000);
        layout.addView(console);
    }

    /** Called by the engine: the script called the interface registered under key. */
    public void callInterface(String key, String message) {
        interfaces.onCall(key, message);
    }

    /** Called by the engine: a line that the script wrote to its console. */
    public void consoleLog(final String line) {
        // Read once, so the null check and the post use the same view. Lines written before
        // attachConsole are dropped.
        final TextView view = console;
        if (view != null) {
            // append must run on the UI thread, so the line is posted to the view.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.append(line + "\n");
                }
            });
        }
    }
}
