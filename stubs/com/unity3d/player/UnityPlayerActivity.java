/* STAND-IN for Unity's player activity (com.unity3d.player): a plain Activity base for the game's activity. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
