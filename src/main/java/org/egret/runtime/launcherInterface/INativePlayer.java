/*
 * The contract a launcher codes against. It starts a game in an activity with string options,
 * gives out the game's view and console, takes the activity's pause and resume, passes options,
 * and exchanges keyed calls with the script.
 */
package org.egret.runtime.launcherInterface;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * What a launcher calls on the runtime.
 */
public interface INativePlayer {

    /**
     * A Java interface that the game's script can call by its key.
     */
    interface INativeInterface {
        /** @param message the message the script sent */
        void callback(String message);
    }

    void initAndSetCurrent(Activity activity, HashMap<String, String> options);

    /**
     * Typed as Object, so the launcher casts the result to a View before adding it, as the example
     * launcher does.
     */
    Object getFrameLayout();

    void cleanGameCache();

    void initJsConsole(FrameLayout frameLayout);

    void pause();

    void resume();

    void setGameExiting(boolean flag);

    void setRuntimeInterface(String key, INativeInterface nativeInterface);

    void callEgretInterface(String key, String message);

    void setOption(String key, String value);
}
