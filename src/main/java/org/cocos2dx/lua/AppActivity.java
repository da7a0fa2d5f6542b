package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity base. The engine is not started in onCreate: GameActivity calls
 * loadCocosInit once the game's resources are in place.
 */
public class AppActivity extends Cocos2dxActivity {

    public void loadCocosInit() {
        init();
    }
}
