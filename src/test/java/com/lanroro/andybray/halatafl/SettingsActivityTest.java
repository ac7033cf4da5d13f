/*
 * Checks that the settings screen saves every option when it is left and shows the saved values
 * when opened again, and that choosing another language restarts the settings screen and later the
 * menu in that language. Screens are opened the way the user opens them, from the menu's settings
 * button, and saved values are read back through a new GameParam built from the application.
 */
package com.lanroro.andybray.halatafl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Settings is built from the intent the menu itself started, so it is opened exactly as the
     * menu opens it.
     */
    private ActivityController<SettingsActivity> open() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btnSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everySettingIsSavedOnLeavingAndReadBack() {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity settings = controller.get();
        ((EditText) settings.findViewById(R.id.editName)).setText("Anna");
        // Each switch is flipped once from its starting value; the asserts below expect the
        // opposite value for each.
        for (int id : new int[] {R.id.show_valid, R.id.show_history, R.id.swipe_to_move, R.id.play_sounds,
                R.id.diagonal, R.id.selfjump, R.id.timeout})
            ((Switch) settings.findViewById(id)).toggle();
        ((EditText) settings.findViewById(R.id.editTimeout)).setText("100");
        settings.findViewById(R.id.textDifficulty).performClick();
        // Item 2 of the difficulty popup is read back as level 5 and shown as Hard.
        settings.listPopupWindow.performItemClick(2);
        GridView hens = settings.findViewById(R.id.gridhens);
        // Hen image 3 and fox image 1 are picked, to be read back as imgsHens[3] and imgsFoxes[1].
        hens.performItemClick(hens.getChildAt(3), 3, 0);
        GridView foxes = settings.findViewById(R.id.gridfoxes);
        foxes.performItemClick(foxes.getChildAt(1), 1, 0);
        // an item view reused for another image shows that image
        View reused = foxes.getAdapter().getView(1, foxes.getAdapter().getView(0, null, foxes), foxes);
        ImageView image = reused.findViewById(R.id.grid_item);
        // getCreatedFromResId gives the resource the bitmap was made from, so the reused view must
        // show fox image 1, not image 0.
        assertEquals(GameParam.imgsFoxes[1], shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
        // Saving happens here, on pause and stop; the test makes no save call of its own.
        controller.pause().stop();

        GameParam params = new GameParam(RuntimeEnvironment.getApplication());
        assertEquals("Anna", params.playersName);
        assertFalse(params.canShowValidMoves());
        assertFalse(params.canShowMoveHistory());
        assertFalse(params.canSwipeToMove());
        assertFalse(params.canPlayEatSounds());
        assertTrue(params.canMoveDiagonally());
        assertTrue(params.canSelfJump());
        assertTrue(params.isTimeoutEnabled());
        assertEquals(60, params.getMoveTimeout());
        assertEquals(5, params.getDifficultyLevel());
        assertEquals(GameParam.imgsHens[3], params.whitesImageID);
        assertEquals(GameParam.imgsFoxes[1], params.blacksImageID);

        // A new settings screen must show the saved name, difficulty and switch.
        SettingsActivity again = open().get();
        assertEquals("Anna", text(again, R.id.editName));
        assertEquals("Hard", text(again, R.id.textDifficulty));
        assertTrue(((Switch) again.findViewById(R.id.diagonal)).isChecked());
    }

    @Test
    public void choosingDeutschRestartsTheScreensInGerman() {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        menu.get().findViewById(R.id.btnSettings).performClick();
        // The menu is stopped as it would be behind the settings screen, so it can be restarted
        // afterwards.
        menu.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        assertEquals("English", text(settings, R.id.textLanguage));
        settings.findViewById(R.id.textLanguage).performClick();
        settings.listPopupWindow.performItemClick(1);
        // Picking item 1, Deutsch, finishes the settings screen at once and starts a new one.
        assertTrue(settings.isFinishing());

        Intent restart = shadowOf(settings).getNextStartedActivity();
        SettingsActivity german = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("Deutsch", text(german, R.id.textLanguage));
        assertEquals("Zurück", text(german, R.id.imageBack));
        // Back from the settings, the menu shows the new language.
        menu.restart().resume();
        // The restarted menu must show its German label once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Einzelspieler", text(menu.get(), R.id.btnSinglePlayer));
    }
}
