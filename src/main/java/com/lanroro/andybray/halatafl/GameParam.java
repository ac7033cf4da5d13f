/*
 * Holds the game's settings, persists them to the default SharedPreferences and exchanges a subset
 * of them as JSON. Most settings live in one int array addressed by the index constants, with
 * boolean options stored as 1 or 0. The Context constructor fills in defaults and then calls load,
 * so stored values override them. save writes the array as a comma-separated string plus the name,
 * dialog flag and piece images, which load reads back. toSendString and fromSendString carry only
 * the six rule settings, under short JSON keys.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanroro.andybray.halatafl.GameEngine.AiPlayer;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GameParam {

    /**
     * One slot per setting, indexed by the constants below. Slot order is the field order of the
     * saved comma-separated string, so renumbering a constant changes what previously saved values
     * mean.
     */
    private int[] data;
    final private int DIFFICULTY_LEVEL =  0;
    final private int JUMP_DELAY =  1;
    final private int PLAY_EAT_SOUNDS =  2;
    final private int HOST_IS_WHITE = 3;
    final private int ENABLE_TIMEOUT =  4;
    final private int MOVE_TIMEOUT =  5;
    final private int SHOW_VALID_MOVES =  6;
    final private int MAX_REPETITIVE_MOVES =  7;
    final private int SWIPE_TO_MOVE = 8;
    final private int CAN_MOVE_DIAGONALLY =  9;
    final private int CAN_SELF_JUMP =  10;
    final private int SHOW_MOVE_HISTORY =  11;
    /**
     * Sizes the data array, so a new setting needs an index below COUNT and COUNT raised to match.
     */
    final private int COUNT = 12;

    /**
     * save stores a position in this list rather than a resource ID, so reordering or inserting
     * entries changes which image a saved setting loads; the same holds for imgsFoxes.
     */
    public static int imgsHens[] = {
            R.drawable.ball_white,
            R.drawable.checker_white,
            R.drawable.ball_glass,
            R.drawable.ball_yellow,
            R.drawable.ball_glass2,
            R.drawable.coin_grey,
            R.drawable.viking250,
            R.drawable.viking_cartoon1,
            R.drawable.piece1,
            R.drawable.piece2,
            R.drawable.piece3,
            R.drawable.piece4
    };
    public static int imgsFoxes[] = {
            R.drawable.ball_black,
            R.drawable.checker_black,
            R.drawable.ball_green,
            R.drawable.ball_red,
            R.drawable.ball_blue,
            R.drawable.coin_bronze,
            R.drawable.viking_fight,
            R.drawable.viking_cartoon2,
            R.drawable.piece1,
            R.drawable.piece2,
            R.drawable.piece3,
            R.drawable.piece4
    };

    public String playersName;
    public boolean showHowtoDialog = true;
    public int whitesImageID = R.drawable.ball_white;
    public int blacksImageID = R.drawable.ball_black;


    /**
     * Defaults are assigned before load because load uses the current values as its fallbacks when
     * a preference key is absent.
     */
    GameParam(Context ctx)
    {
        data = new int[COUNT];
        data[JUMP_DELAY] = 3000;
        data[MOVE_TIMEOUT] = 10;
        data[ENABLE_TIMEOUT] = 0;
        data[SHOW_VALID_MOVES] = 1;
        data[PLAY_EAT_SOUNDS] = 1;
        data[MAX_REPETITIVE_MOVES] = 3;
        data[SWIPE_TO_MOVE] = 1;
        data[CAN_MOVE_DIAGONALLY] = 0;
        data[CAN_SELF_JUMP] = 0;
        data[SHOW_MOVE_HISTORY] = 1;
        data[DIFFICULTY_LEVEL] = AiPlayer.MEDIUM_DIFFICULTY;

        data[HOST_IS_WHITE] = 1;

        // playersName must be non-null here: load passes it as the default for player_name, and
        // getLocalPlayerName calls isEmpty on it.
        playersName = new String();
        showHowtoDialog = true;
        load(ctx);
    }

    /**
     * Copies data into a new array, so setters called on the copy leave the original's settings
     * untouched.
     */
    GameParam(GameParam other) {
        this.playersName = other.playersName;
        this.whitesImageID = other.whitesImageID;
        this.blacksImageID = other.blacksImageID;
        this.showHowtoDialog = other.showHowtoDialog;
        this.data = Arrays.copyOf(other.data, other.data.length);
    }


    public boolean isHostWhite() {return data[HOST_IS_WHITE]==1;}
    /**
     * Writes the same slot that isHostWhite reads, so passing true makes isHostWhite return true.
     */
    public void setHostHens(boolean set) {
        data[HOST_IS_WHITE] = (set ? 1 : 0);
    }

    public boolean isTimeoutEnabled() {return data[ENABLE_TIMEOUT]==1;}
    public void setTimeoutEnabled(boolean set) {
        data[ENABLE_TIMEOUT] = (set ? 1 : 0);
    }

    public boolean canMoveDiagonally() {return data[CAN_MOVE_DIAGONALLY]==1;}
    public void setMoveDiagonally(boolean set) {
        data[CAN_MOVE_DIAGONALLY] = (set ? 1 : 0);
    }

    public boolean canSelfJump() {return data[CAN_SELF_JUMP]==1;}
    public void setSelfJump(boolean set) {
        data[CAN_SELF_JUMP] = (set ? 1 : 0);
    }

    public boolean canSwipeToMove() {return data[SWIPE_TO_MOVE]==1;}
    public void setSwipeToMove(boolean set) {
        data[SWIPE_TO_MOVE] = (set ? 1 : 0);
    }

    public boolean canShowValidMoves() {return data[SHOW_VALID_MOVES]==1;}
    public void setShowValidMoves(boolean set) {
        data[SHOW_VALID_MOVES] = (set ? 1 : 0);
    }

    public boolean canShowMoveHistory() {return data[SHOW_MOVE_HISTORY]==1;}
    public void setShowMoveHistory(boolean set) {
        data[SHOW_MOVE_HISTORY] = (set ? 1 : 0);
    }

    public boolean canPlayEatSounds() {return data[PLAY_EAT_SOUNDS]==1;}
    public void setPlayEatSounds(boolean set) {
        data[PLAY_EAT_SOUNDS] = (set ? 1 : 0);
    }

    public int getJumpDelay() {return data[JUMP_DELAY];}
    public void setJumpDelay(int set) {
        data[JUMP_DELAY] = set;
    }

    public int getMoveTimeout() {return data[MOVE_TIMEOUT];}
    /**
     * No range check here; NewGamePopupDialog clamps the value to 3..60 before calling this.
     */
    public void setMoveTimeout(int set) {
        data[MOVE_TIMEOUT] = set;
    }

    public int getDifficultyLevel() {return data[DIFFICULTY_LEVEL];}
    public void setDifficultyLevel(int set) {
        data[DIFFICULTY_LEVEL] = set;
    }

    public int getMaxRepetitiveMoves() {return data[MAX_REPETITIVE_MOVES];}
    public void setMaxRepetitiveMoves(int set) {
        data[MAX_REPETITIVE_MOVES] = set;
    }



    public String getLocalPlayerName(Context context) {
        // An empty name falls back to the localized R.string.me text.
        return playersName.isEmpty() ? context.getResources().getString(R.string.me) : playersName;
    }

    public int getLeaderboardScore(boolean singlePlayer)
    {
        // Single-player scores grow with difficulty: level 2 gives (2 + 1) * 100 = 300. Any other
        // mode always scores 400.
        return singlePlayer ? (data[DIFFICULTY_LEVEL] + 1) * 100 : 400;
    }


    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // Produces all COUNT values in slot order, e.g. data {2, 3000, 1, ...} becomes
        // "2,3000,1,...".
        for (int i=0; i<data.length; i++) {
            if (i>0) buffer.append(",");
            buffer.append(data[i]);
        }

        return buffer.toString();
    }

    protected void fromString(String params) {
        String[] tokens = params.split(",");
        // A shorter string fills only the leading slots and leaves the rest as they were; extra
        // tokens beyond COUNT are ignored. A non-numeric token throws an uncaught
        // NumberFormatException.
        int newSize = Math.min(data.length, tokens.length);
        for (int i=0; i<newSize; i++)
            data[i] = Integer.parseInt(tokens[i]);
    }


    /**
     * Only the six rule settings are sent; difficulty, display, sound and swipe options stay
     * local. If a put fails, the error is logged and the partly filled object is returned.
     */
    public String toSendString() {
        JSONObject retVal = new JSONObject();

        try {
            retVal.put("HOST", data[HOST_IS_WHITE]);
            retVal.put("TIMEOUT", data[ENABLE_TIMEOUT]);
            retVal.put("TIME", data[MOVE_TIMEOUT]);
            retVal.put("DIAG", data[CAN_MOVE_DIAGONALLY]);
            retVal.put("SELF", data[CAN_SELF_JUMP]);
            retVal.put("REP_MOVES", data[MAX_REPETITIVE_MOVES]);
        } catch(JSONException e) {
            Utils.e("GameParams", "JSONException: " + e.getMessage());
        }

        return retVal.toString();
    }


    /**
     * Only keys that are present overwrite their slot. If a value cannot be read as an int, the
     * JSONException ends parsing at that key, but assignments made before it are kept.
     */
    public void fromSendString(String params) {
        try {
            JSONObject obj = new JSONObject(params);
            if (obj.has("HOST")) data[HOST_IS_WHITE] = obj.getInt("HOST");
            if (obj.has("TIMEOUT")) data[ENABLE_TIMEOUT] = obj.getInt("TIMEOUT");
            if (obj.has("TIME")) data[MOVE_TIMEOUT] = obj.getInt("TIME");
            if (obj.has("REP_MOVES")) data[MAX_REPETITIVE_MOVES] = obj.getInt("REP_MOVES");
            if (obj.has("DIAG")) data[CAN_MOVE_DIAGONALLY] = obj.getInt("DIAG");
            if (obj.has("SELF")) data[CAN_SELF_JUMP] = obj.getInt("SELF");
        } catch(JSONException e) {
            Utils.e("GameParams", "JSONException: " + e.getMessage());
        }
    }


    public boolean save(Context context)
    {
        boolean retVal = false;

        // A null context writes nothing and returns false. Otherwise the result is commit's
        // success flag, and the write happens synchronously.
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("game_params", this.toString());
            editor.putString("player_name", playersName);
            editor.putBoolean("showHowtoDialog", showHowtoDialog);
            // Images are saved as positions in imgsHens and imgsFoxes, matching how load maps them
            // back.
            editor.putInt("white_image", Utils.getIndexOfIntInList(whitesImageID, imgsHens));
            editor.putInt("black_image", Utils.getIndexOfIntInList(blacksImageID, imgsFoxes));
            retVal = editor.commit();
        }

        return retVal;
    }


    protected void load(Context context)
    {
        // getApplicationContext can return null, for example before the application is attached,
        // so the passed context is used instead.
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                applicationContext != null ? applicationContext : context);


        // The fallback is the current toString, so with no stored key the current values are
        // parsed back unchanged.
        this.fromString(sharedPref.getString("game_params", this.toString()));
        playersName = sharedPref.getString("player_name", playersName);
        showHowtoDialog = sharedPref.getBoolean("showHowtoDialog", showHowtoDialog);

        // An out-of-range stored position keeps the current image. A missing key reads as 0, the
        // first list entry.
        int index = sharedPref.getInt("white_image", 0);
        if (index >= 0 && index < imgsHens.length)
            whitesImageID = imgsHens[index];
        index = sharedPref.getInt("black_image", 0);
        if (index >= 0 && index < imgsFoxes.length)
            blacksImageID = imgsFoxes[index];
    }
}
