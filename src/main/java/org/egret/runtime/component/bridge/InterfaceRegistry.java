/*
 * Routes calls both ways between Java and the game's script. Launchers put interfaces into a
 * concurrent map with register, and onCall, reached from the engine through the player, looks the
 * key up and hands the message to that interface's callback. dispatchCall goes the other way: it
 * sends the key and then the message to the engine as two invokes under the engine's lock.
 */
package org.egret.runtime.component.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.egret.runtime.core.NativeEngine;
import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * The Java interfaces that the game's script can call, by key, and the calls from Java to the
 * script.
 */
public class InterfaceRegistry {

    /** Invoke ids: a call to the script sends its key, then its message. */
    static final int CALL_KEY = 1;
    static final int CALL_MESSAGE = 2;

    private final NativeEngine engine;
    /**
     * A concurrent map, so register and onCall need no shared lock. A second register under the
     * same key replaces the first interface.
     */
    private final Map<String, INativePlayer.INativeInterface> interfaces =
            new ConcurrentHashMap<String, INativePlayer.INativeInterface>();

    public InterfaceRegistry(NativeEngine engine) {
        this.engine = engine;
    }

    public void register(String key, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(key, nativeInterface);
    }

    public void dispatchCall(String key, String message) {
        // Holding the engine's lock keeps the key and its message together.
        synchronized (engine) {
            engine.invokeWithString(CALL_KEY, key);
            engine.invokeWithString(CALL_MESSAGE, message);
        }
    }

    /**
     * The script called the interface registered under key. A key that nobody registered is
     * dropped.
     */
    public void onCall(String key, String message) {
        // A null target means the key was never registered, and the message goes nowhere.
        INativePlayer.INativeInterface target = interfaces.get(key);
        if (target != null) {
            target.callback(message);
        }
    }
}
