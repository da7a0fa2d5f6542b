/*
 * Stand-in for the Cocos2d-x engine's activity, which is not part of this code. There is no GL
 * renderer here: the engine's start shows a plain view standing for the game surface, and work
 * meant for the GL thread runs on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    /** Starts the engine: sets the view that stands for the game surface. */
    public void init() {
        View surface = new View(this);
        surface.setBackgroundColor(Color.rgb(0x1b, 0x5e, 0x20));
        setContentView(surface);
        Log.i(TAG, "engine started");
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
