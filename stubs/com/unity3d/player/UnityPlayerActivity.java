// Stand-in for Unity's player activity (the engine is not rebuilt): its content view is the
// player view, a FrameLayout holding the game's SurfaceView, as the plug-in finds it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout player = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.setId(com.brilaza.dummywar.R.id.unitySurfaceView);
        player.addView(surface);
        setContentView(player);
    }
}
