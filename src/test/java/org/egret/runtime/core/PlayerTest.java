/*
 * Drives the player as a launcher would. setUp builds a started Activity and a NativePlayer, and
 * registers a "login" interface whose messages land in received. start() then initialises the
 * player with the options, shows its GameContainer and idles the main looper. Each test reads what
 * the main engine handle recorded in ShadowJNIShell, or what its render handle recorded once
 * Host.surface has run the GL side. Host.glIdle follows any step whose work goes to the GL thread,
 * before that step is checked.
 */
package org.egret.runtime.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.egret.runtime.launcherInterface.NativePlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import enginestub.ShadowJNIShell;

/** The player's jobs, through NativePlayer as a launcher calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Messages the script sent to the "login" interface, in the order they arrived.
     */
    private final List<String> received = new ArrayList<String>();
    private final HashMap<String, String> options = new HashMap<String, String>();
    private Activity activity;
    private NativePlayer player;
    private ShadowJNIShell.Engine engine;
    private GameContainer game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new NativePlayer();
        // Taken right after the constructor and used after start, so the tests expect the player's
        // main handle to exist before init.
        engine = ShadowJNIShell.latest();
        player.setRuntimeInterface("login", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                received.add(message);
            }
        });
        options.put("fullScreen", "true");
        options.put("tips", "Loading");
    }

    private void start() {
        player.initAndSetCurrent(activity, options);
        game = (GameContainer) player.getFrameLayout();
        activity.setContentView(game);
        // Lets anything posted to the main thread run before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startGivesTheGameViewAndTellsTheEngine() {
        start();
        // The engine's JNI context is the object NativePlayer holds in its private field, not the
        // NativePlayer itself.
        assertSame(engine.player, ReflectionHelpers.getField(player, "player"));
        assertSame(activity.getAssets(), engine.assets);
        assertEquals("Loading", engine.tips);
        assertEquals("true", engine.options.get("fullScreen"));
        assertEquals("Loading", engine.options.get("tips"));
        // Besides the two given options, the player adds a cache path to those it passes on.
        assertNotNull(engine.options.get(AndroidNativePlayer.CACHE_PATH));
        assertEquals("320x470", engine.screen);
        // With no cutout set, the engine is still told about the notch, with false and zeros.
        assertEquals("false 0 0", engine.notch);

        // Runs the surface side at 640x480 and asks for 2 frames, which fills the render handle
        // that the main handle links to.
        Host.surface(game, 640, 480, 2);
        ShadowJNIShell.Engine render = engine.render;
        assertEquals(640, render.width);
        assertEquals(480, render.height);
        assertEquals(0, render.rotation);
        assertEquals(1.0f, render.density, 0f);
        assertEquals(2, render.frames);
    }

    @Test
    public void pauseAndResumeReachTheEngineAndPutFullScreenBack() throws Exception {
        start();
        Host.surface(game, 640, 480, 1);
        View decor = activity.getWindow().getDecorView();
        player.pause();
        // The pause reaches the render handle only once the GL thread's queue has run.
        Host.glIdle(game);
        assertTrue(engine.render.paused);
        // Clears the flags so the check after resume shows that the player set them again.
        decor.setSystemUiVisibility(0);
        player.resume();
        Host.glIdle(game);
        assertFalse(engine.render.paused);
        assertEquals(5894, decor.getSystemUiVisibility());
    }

    @Test
    public void exitReleasesTheViewsThenDestroysRenderAndEngineAndDropsLaterCalls()
            throws Exception {
        start();
        Host.surface(game, 640, 480, 1);
        // Log size before exit; after it, the only new lines must be the two destroys.
        int mark = ShadowJNIShell.log.size();
        player.setGameExiting(false);
        Host.glIdle(game);
        // setGameExiting(false) adds no line to the log.
        assertEquals(mark, ShadowJNIShell.log.size());
        player.setGameExiting(true);
        Host.glIdle(game);
        assertNull(game.getOverlayView().getParent());
        List<String> lines = ShadowJNIShell.log.subList(mark, ShadowJNIShell.log.size());
        // The render handle is destroyed before the main handle, and by then the overlay view has
        // been detached.
        assertEquals(
                "[" + engine.render.handle + " render destroyed, " + engine.handle + " destroyed]",
                lines.toString());

        player.callEgretInterface("score", "1");
        player.callFast("f", "{}");
        // mark + 2 counts only the two destroy lines, so neither call made after exit reached the
        // engine.
        assertEquals(mark + 2, ShadowJNIShell.log.size());
    }

    @Test
    public void interfacesCarryCallsBothWays() {
        start();
        engine.scriptCall("login", "ann");
        // No interface is registered under this key, so the message is dropped without reaching
        // received and without an error.
        engine.scriptCall("nobody", "dropped");
        assertEquals("[ann]", received.toString());

        player.callEgretInterface("score", "42");
        // One interface call becomes two engine calls in the stub's "id a b str" form: id 1
        // carries the name and id 2 the message, both with 0 0 in the middle fields.
        assertEquals("[1 0 0 score, 2 0 0 42]", engine.calls.toString());
    }

    @Test
    public void callFastRunsOnTheGlThread() {
        start();
        Host.surface(game, 640, 480, 1);
        player.callFast("setVolume", "{\"v\":1}");
        // Recorded on the render handle, not on the main one.
        assertEquals("[setVolume {\"v\":1}]", engine.render.fastCalls.toString());
    }

    @Test
    public void versionsComeFromTheJavaSide() {
        start();
        // Only the Java side's version is listed.
        assertArrayEquals(new String[] {AndroidNativePlayer.VERSION}, player.getRuntimeVersions());
    }

    @Test
    public void optionsReachTheEngineAndJavaSideOptionsTakeEffect() {
        start();
        player.setOption("fullScreen", "false");
        player.setOption("frameRate", "30");
        assertEquals("false", engine.options.get("fullScreen"));
        assertEquals("30", engine.options.get("frameRate"));
        // fullScreen false clears the decor's system UI flags at once.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        // 30 frames a second gives 1,000,000,000 / 30 = 33,333,333 ns, with the fraction dropped.
        assertEquals(33333333L, (long) ReflectionHelpers.getField(
                game.getRenderSurface().getRenderer(), "frameIntervalNanos"));
    }

    @Test
    public void cleanGameCacheDeletesTheCachedFiles() throws Exception {
        start();
        // Made under the cache path the engine was told, so the delete is checked where the game
        // caches.
        File dir = new File(engine.options.get(AndroidNativePlayer.CACHE_PATH), "level");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "map.json").createNewFile());
        player.cleanGameCache();
        assertFalse(dir.exists());
    }

    @Test
    public void consoleShowsTheScriptsLines() {
        start();
        FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);
        player.initJsConsole(layout);
        engine.consoleLine("hello");
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the game view set in start, and the console added by initJsConsole is child
        // 1; each line ends with a newline.
        assertEquals("hello\n", ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void callsBeforeInitAreDroppedAndASecondInitKeepsTheInterfaces() {
        player.callEgretInterface("score", "1");
        player.callFast("f", "{}");
        player.setOption("frameRate", "30");
        // Neither the calls nor the option reached the engine before init.
        assertTrue(engine.calls.isEmpty());
        assertTrue(engine.options.isEmpty());

        start();
        // A second init on the same player; the interface registered in setUp must still receive
        // messages afterwards.
        start();
        engine.scriptCall("login", "again");
        assertEquals("[again]", received.toString());
    }

    @Test
    public void callFastIsDroppedWithoutARenderHandle() {
        start();
        int mark = ShadowJNIShell.log.size();
        // Calls the engine wrapper directly; without Host.surface there is no render handle, so
        // nothing is logged.
        NativeEngine nativeEngine = ReflectionHelpers.getField(player, "engine");
        nativeEngine.callFast("f", "{}");
        assertEquals(mark, ShadowJNIShell.log.size());
    }
}
