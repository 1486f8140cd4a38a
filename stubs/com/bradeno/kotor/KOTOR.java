package com.bradeno.kotor;

import android.app.Activity;

/**
 * Stand-in for the game's own screen: the game engine that runs here is not part of this project.
 */
public class KOTOR extends Activity {
}
