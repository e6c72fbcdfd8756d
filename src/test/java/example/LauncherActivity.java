/*
 * Shows the order a launcher follows. It registers its script interfaces, starts the player with
 * its options, puts the game view and then the console into its own layout, and passes on pause,
 * resume and leaving.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.egret.runtime.launcherInterface.NativePlayer;

/**
 * An example launcher, as a game app writes it. Its start options come from its intent's extras.
 */
public class LauncherActivity extends Activity {

    public final NativePlayer player = new NativePlayer();
    public String lastLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the game starts, since a call to a key that nobody registered is
        // dropped.
        player.setRuntimeInterface("login", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                lastLogin = message;
                System.out.println("[launcher] login called by the script: " + message);
            }
        });
        HashMap<String, String> options = new HashMap<String, String>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // getString gives null for an extra that is not a String, so that option arrives
                // as null.
                options.put(key, extras.getString(key));
            }
        }
        player.initAndSetCurrent(this, options);
        FrameLayout root = new FrameLayout(this);
        root.addView((View) player.getFrameLayout());
        // Called after the game view is added, so the console is appended above the game in the
        // layout.
        player.initJsConsole(root);
        setContentView(root);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
    }

    @Override
    public void onBackPressed() {
        // The player is told the game is exiting first, and finish then ends the activity.
        player.setGameExiting(true);
        finish();
    }
}
