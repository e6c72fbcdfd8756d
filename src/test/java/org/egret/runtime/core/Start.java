/*
 * Runs the example LauncherActivity end to end on a display with a cutout and with a debug icon,
 * printing each step: what the engine handles recorded and what came back to the launcher. All
 * steps share one activity, player, main handle and render handle, so their order matters. The
 * render handle exists only after Host.surface. The pause report needs that surface. Exit comes
 * last because it destroys both handles and later calls are dropped. Nothing is asserted; the
 * printed lines are the result.
 */
package org.egret.runtime.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.egret.runtime.launcherInterface.NativePlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import enginestub.ShadowJNIShell;
import example.LauncherActivity;

/**
 * The start: runs the example launcher and plays the host's part, printing what the engine
 * stand-in received ([engine] lines) and what came back to the launcher ([launcher], [start]).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void run() throws Exception {
        // An 8x8 blue PNG written to a temp file, so the debug icon URL points at a real image the
        // player can load.
        File icon = File.createTempFile("icon", ".png");
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Options are passed to the launcher as string extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("fullScreen", "true")
                .putExtra("notchSupport", "true")
                .putExtra("enableDebugWindow", "true")
                .putExtra("debugIconSize", "96")
                .putExtra("debugIconUrl", icon.toURI().toString())
                .putExtra("tips", "Loading the game");

        say("1. and 11. the launcher starts the player on a screen with a 200x80 notch");
        // The same 200x80 cutout as NotchTest: a top inset of 80 and a bounding rect from x 100 to
        // 300.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(new DisplayCutout(
                Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 300, 80), null, null));
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        LauncherActivity launcher = controller.get();
        NativePlayer player = launcher.player;
        GameContainer game = (GameContainer) player.getFrameLayout();
        ShadowJNIShell.Engine engine = ShadowJNIShell.latest();
        View decor = launcher.getWindow().getDecorView();
        // The game view counts as shown when its parent is itself attached to a further parent.
        say("game view " + game.getWidth() + "x" + game.getHeight() + " shown: "
                + (game.getParent().getParent() != null) + ", system UI flags "
                + decor.getSystemUiVisibility() + ", cutout mode "
                + launcher.getWindow().getAttributes().layoutInDisplayCutoutMode);
        say("engine has JNI context " + (engine.player != null) + ", assets "
                + (engine.assets != null) + ", tips '" + engine.tips + "', screen "
                + engine.screen + ", notch " + engine.notch + ", options " + engine.options);

        say("the GL thread: surface created, 1080x1920, 3 frames");
        Host.surface(game, 1080, 1920, 3);
        ShadowJNIShell.Engine render = engine.render;
        say("render handle " + render.handle + ": viewport " + render.width + "x"
                + render.height + ", rotation " + render.rotation + ", density " + render.density
                + ", frames " + render.frames);

        ViewGroup wrapper = game.getContentWrapper();
        // The debug icon is the last child of the content wrapper.
        ImageView debugIcon = (ImageView) wrapper.getChildAt(wrapper.getChildCount() - 1);
        // Polls up to 50 times, 100 ms apart (about 5 seconds), for the icon image to arrive,
        // idling the main looper each time so a posted result can land.
        for (int i = 0; i < 50 && !(debugIcon.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        say("12. debug icon " + debugIcon.getWidth() + "x" + debugIcon.getHeight()
                + ", its image loaded: " + (debugIcon.getDrawable() instanceof BitmapDrawable));

        say("2. a touch on the game view");
        long now = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later, both at (100, 200); the report prints the engine's touch
        // list.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        say("engine touches " + engine.touches);

        say("3. pause and resume");
        controller.pause();
        Host.glIdle(game);
        say("render paused: " + render.paused);
        // Cleared so the next report shows whether resume restored the full-screen flags.
        decor.setSystemUiVisibility(0);
        controller.resume();
        Host.glIdle(game);
        say("render paused: " + render.paused + ", system UI flags "
                + decor.getSystemUiVisibility());

        say("5. the script calls the launcher's interface and writes to its console");
        engine.scriptCall("login", "{\"user\":\"ann\"}");
        engine.consoleLine("level 1 loaded");
        // Idles the main looper so the console view is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) game.getParent();
        // The console view is the last child of the game view's parent.
        TextView console = (TextView) root.getChildAt(root.getChildCount() - 1);
        say("launcher got '" + launcher.lastLogin + "'; 10. console shows '" + console.getText()
                + "'");
        player.callEgretInterface("score", "42");
        say("engine calls " + engine.calls);

        say("6. callFast");
        player.callFast("setVolume", "{\"volume\":0.5}");
        say("render fast calls " + render.fastCalls);

        say("7. versions " + Arrays.toString(player.getRuntimeVersions()));

        say("8. options: frameRate 30, fullScreen false");
        player.setOption("frameRate", "30");
        player.setOption("fullScreen", "false");
        say("engine options " + engine.options + ", system UI flags "
                + decor.getSystemUiVisibility());

        say("9. the game's cache is cleaned");
        // A file made under the cache path the engine was told and then cleaned, so the report
        // shows whether it survived.
        File cached = new File(engine.options.get(AndroidNativePlayer.CACHE_PATH), "level1.json");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        player.cleanGameCache();
        say("cached file left: " + cached.exists());

        say("4. exit");
        // Back ends the game; glIdle then lets the GL thread destroy the render handle and the
        // main handle.
        launcher.onBackPressed();
        Host.glIdle(game);
        // Sent after exit, so the report shows that the fast call list did not grow.
        player.callFast("setVolume", "{\"volume\":1}");
        say("render destroyed " + render.destroyed + ", engine destroyed " + engine.destroyed
                + ", debug icon left " + (debugIcon.getParent() != null)
                + ", fast calls after exit " + render.fastCalls);
        // Finishes the activity's lifecycle so the test leaves no started activity behind.
        controller.pause().stop().destroy();
    }
}
