/*
 * Checks that each main menu button starts the expected screen, with Robolectric recording each
 * started activity instead of showing it.
 */
package com.lanroro.andybray.halatafl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the button and takes the next intent the menu started from the shadow; one click
     * starts one screen, so successive calls stay in step.
     */
    private Intent open(Activity menu, int buttonId) {
        menu.findViewById(buttonId).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void theMenuOpensEachScreen() {
        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Single-player and computer-play both open GameActivity; only the player.mode extra tells
        // them apart.
        Intent single = open(menu, R.id.btnSinglePlayer);
        assertEquals(GameActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(GameCommsBaseActivity.SINGLE_PLAYER, single.getIntExtra("player.mode", -1));

        assertEquals(TwoPlayerActivity.class.getName(),
                open(menu, R.id.btnTwoPlayer).getComponent().getClassName());

        Intent selfPlay = open(menu, R.id.btnComputerPlay);
        assertEquals(GameActivity.class.getName(), selfPlay.getComponent().getClassName());
        assertEquals(GameCommsBaseActivity.COMPUTER_PLAY, selfPlay.getIntExtra("player.mode", -1));

        assertEquals(SettingsActivity.class.getName(),
                open(menu, R.id.btnSettings).getComponent().getClassName());
        assertEquals(StatsActivity.class.getName(),
                open(menu, R.id.btnStats).getComponent().getClassName());
    }
}
