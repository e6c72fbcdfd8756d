/*
 * Wraps one AndroidNativePlayer, created at activity setup, and forwards lifecycle, cache,
 * console, option and call requests to it. A NativeEngine made per instance is shared with an
 * InterfaceRegistry, which stores native interfaces by key and dispatches calls to them. Most
 * methods dereference player directly, so initAndSetCurrent must run first.
 */
package org.egret.runtime.launcherInterface;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.egret.runtime.component.bridge.InterfaceRegistry;
import org.egret.runtime.core.AndroidNativePlayer;
import org.egret.runtime.core.NativeEngine;

public class NativePlayer implements INativePlayer {
    private AndroidNativePlayer player;
    private final NativeEngine engine = new NativeEngine();
    /**
     * Built with the same engine later handed to the player, so both work against one engine.
     */
    private final InterfaceRegistry interfaces = new InterfaceRegistry(engine);

    @Override
    public void initAndSetCurrent(Activity activity, HashMap<String, String> options) {
        // Calling again replaces the player but keeps the engine and registry, so registered
        // interfaces persist.
        player = new AndroidNativePlayer(activity, engine, options, interfaces);
    }

    @Override
    public Object getFrameLayout() {
        return player.frameLayout;
    }

    @Override
    public void cleanGameCache() {
        player.clearCache();
    }

    @Override
    public void initJsConsole(FrameLayout frameLayout) {
        player.attachConsole(frameLayout);
    }

    @Override
    public void pause() {
        player.pauseGame();
    }

    @Override
    public void resume() {
        player.resumeGame();
    }

    @Override
    public void setGameExiting(boolean flag) {
        // A false flag does nothing.
        if (flag) {
            player.exitGame();
        }
    }

    @Override
    public void setRuntimeInterface(String key, INativePlayer.INativeInterface nativeInterface) {
        this.interfaces.register(key, nativeInterface);
    }

    @Override
    public void callEgretInterface(String key, String message) {
        // Calls made before init or after the player closes are silently dropped.
        if (player != null && !player.closed) {
            this.interfaces.dispatchCall(key, message);
        }
    }

    public void callFast(String functionName, String jsonData) {
        if (player != null && !player.closed) {
            player.invokeFast(functionName, jsonData);
        }
    }

    public String[] getRuntimeVersions() {
        return player.fetchVersions();
    }

    @Override
    public void setOption(String key, String value) {
        // Options set before init are discarded; initial options go through the map passed to
        // initAndSetCurrent.
        if (player != null) {
            player.setOption(key, value);
        }
    }
}
