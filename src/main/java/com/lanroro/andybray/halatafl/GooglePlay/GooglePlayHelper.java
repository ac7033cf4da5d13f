package com.lanroro.andybray.halatafl.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * One helper for the whole app: signs the player in to Google Play Games, runs the two-player room
 * and keeps scores and achievements until they are pushed. Room events go to the screen in front,
 * on the main thread.
 */
public class GooglePlayHelper implements GamesClient.RoomListener {

    // for GooglePlayListener.showScreen: a quick game is waiting for an opponent
    public static final int SCREEN_WAIT = 1;

    static final String LEADERBOARD_HENS = "leaderboard_hens";
    static final String LEADERBOARD_FOXES = "leaderboard_foxes";
    static final String ACHIEVEMENT_HENS_WINS = "achievement_hens_wins";
    static final String ACHIEVEMENT_FOXES_WINS = "achievement_foxes_wins";
    /**
     * The id is this prefix plus the index in the array given to unlockAchievements, for example
     * index 3 gives "achievement_3".
     */
    static final String ACHIEVEMENT_PREFIX = "achievement_";    // unlocked by index

    private static final String DEFAULT_NAME = "Player";

    public interface GooglePlayListener {
        void onStartGame();

        void onSignInStatusChanged(boolean signedIn);

        void showScreen(int screen);

        void onUpdateReceived(Participant sender, String str);

        // return true to accept the invitation
        boolean onInvitationReceived(Invitation invitation);

        void onRoomConnectionChanged(boolean connected);

        void onParticipantsChanged(ArrayList<Participant> participants);
    }

    /**
     * getInstance returns null until initializeInstance has run.
     */
    private static GooglePlayHelper instance;

    /**
     * Replaced by setup() each time a screen binds, so only one screen gets events.
     */
    private Activity activity;              // the screen in front
    private GooglePlayListener listener;
    private GamesClient client;
    private ArrayList<Participant> participants = new ArrayList<>();
    private boolean roomCreator = false;

    // accomplishments waiting for pushAccomplishments()
    private int hensScore = 0;
    private int foxesScore = 0;
    private int hensWins = 0;
    private int foxesWins = 0;
    private ArrayList<String> unlocks = new ArrayList<>();

    public static void initializeInstance() {
        if (instance == null)
            instance = new GooglePlayHelper();
    }

    public static GooglePlayHelper getInstance() {
        return instance;
    }

    public void setup(Activity activity, GooglePlayListener listener) {
        // a room left behind by a finished screen closes with it
        if (this.activity != null && this.activity != activity && this.activity.isFinishing())
            leaveRoom();
        this.activity = activity;
        this.listener = listener;
    }

    public void onResume() {
        // let the screen in front show where things stand
        if (listener != null)
            listener.onSignInStatusChanged(isSignedIn());
    }

    public void onDestroy() {
        // every screen calls this; only the bound one lets go, once it is really destroyed
        if (activity != null && activity.isDestroyed()) {
            if (activity.isFinishing())
                leaveRoom();
            activity = null;
            listener = null;
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Sign-in and matching need no screens of their own here, so no result comes back.
    }

    /**
     * Signs in under the player's name from the settings.
     */
    public void signIn() {
        // Does nothing when already signed in or when no screen is bound.
        if (isSignedIn() || activity == null)
            return;

        String name = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getString("player_name", "").trim();
        client = Games.signIn(name.isEmpty() ? DEFAULT_NAME : name);
        // Room events come here first and are then posted to the bound screen.
        client.setRoomListener(this);

        if (listener != null)
            listener.onSignInStatusChanged(true);
    }

    public boolean isSignedIn() {
        return client != null && client.isSignedIn();
    }

    public String getMyName() {
        return isSignedIn() ? client.getDisplayName() : "";
    }

    public String getOpponent() {
        // The first participant whose id is not this player's; null when the room is empty or
        // nobody is signed in.
        for (Participant p : participants)
            if (client != null && !p.getParticipantId().equals(client.getPlayerId()))
                return p.getDisplayName();
        return null;
    }

    // true for the player who opened the room, who hosts the game
    public boolean isRoomCreator() {
        return roomCreator;
    }

    /**
     * Pairs with the next player who asks for a quick game; onStartGame follows.
     */
    public void startQuickGame() {
        if (isSignedIn()) {
            // Any earlier room is left first, so the participants and the creator flag start
            // afresh.
            leaveRoom();
            if (listener != null)
                listener.showScreen(SCREEN_WAIT);
            client.startQuickGame();
        }
    }

    public void sendMessage(String msg) {
        if (client != null)
            client.sendMessage(msg);
    }

    private void leaveRoom() {
        if (client != null)
            client.leaveRoom();
        participants = new ArrayList<>();
        roomCreator = false;
    }

    //-------------------------------------------
    // Scores and achievements, kept until pushed...
    //
    public void submitWinScore(boolean whitesWon, int score) {
        if (whitesWon)
            hensScore = Math.max(hensScore, score);
        else
            foxesScore = Math.max(foxesScore, score);
    }

    public void incrementAchievements(boolean hensWon) {
        // Wins are counted and pushed as one increment of that many steps.
        if (hensWon)
            hensWins++;
        else
            foxesWins++;
    }

    public void unlockAchievements(boolean[] toUnlock) {
        if (toUnlock != null)
            for (int i = 0; i < toUnlock.length; i++)
                if (toUnlock[i] && !unlocks.contains(ACHIEVEMENT_PREFIX + i))
                    unlocks.add(ACHIEVEMENT_PREFIX + i);
    }

    public void pushAccomplishments() {
        // with nobody signed in there is nobody to credit, so they are dropped
        if (isSignedIn()) {
            if (hensScore > 0)
                client.submitScore(LEADERBOARD_HENS, hensScore);
            if (foxesScore > 0)
                client.submitScore(LEADERBOARD_FOXES, foxesScore);
            if (hensWins > 0)
                client.incrementAchievement(ACHIEVEMENT_HENS_WINS, hensWins);
            if (foxesWins > 0)
                client.incrementAchievement(ACHIEVEMENT_FOXES_WINS, foxesWins);
            for (String id : unlocks)
                client.unlockAchievement(id);
        }

        // Cleared even when nothing was pushed, so nothing carries over to the next sign-in.
        hensScore = foxesScore = hensWins = foxesWins = 0;
        unlocks.clear();
    }

    //-------------------------------------------
    // Room events, handed to the screen in front on the main thread...
    //
    private void post(Runnable runnable) {
        // Room events may come on another thread; posting keeps field writes and listener calls on
        // the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void onInvitationReceived(final Invitation invitation) {
        post(new Runnable() {
            @Override
            public void run() {
                // An invitation is accepted only while signed in and when a bound screen agrees;
                // with no screen it is ignored.
                if (listener != null && isSignedIn() && listener.onInvitationReceived(invitation))
                    client.acceptInvitation(invitation.getInvitationId());
            }
        });
    }

    @Override
    public void onRoomConnected(final boolean creator, final List<Participant> list) {
        post(new Runnable() {
            @Override
            public void run() {
                // Set before the listener calls, so isRoomCreator already gives the new value
                // inside onStartGame.
                roomCreator = creator;
                // Copied, so later changes to the given list do not show here.
                participants = new ArrayList<>(list);
                if (listener != null) {
                    listener.onParticipantsChanged(participants);
                    listener.onRoomConnectionChanged(true);
                    listener.onStartGame();
                }
            }
        });
    }

    @Override
    public void onMessageReceived(final Participant sender, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onUpdateReceived(sender, message);
            }
        });
    }

    @Override
    public void onRoomLeft() {
        post(new Runnable() {
            @Override
            public void run() {
                // A new list rather than clear(), so a list handed earlier to a listener keeps its
                // contents.
                participants = new ArrayList<>();
                roomCreator = false;
                if (listener != null) {
                    listener.onParticipantsChanged(participants);
                    listener.onRoomConnectionChanged(false);
                }
            }
        });
    }
}
