/*
 * Stand-in for Google Play Games services, which no registry here serves: one signed-in player's
 * session with the in-process server (Games). Room events go to the RoomListener on the caller's
 * thread.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class GamesClient {

    public interface RoomListener {
        void onInvitationReceived(Invitation invitation);

        // both players, the room's creator first
        void onRoomConnected(boolean creator, List<Participant> participants);

        void onMessageReceived(Participant sender, String message);

        // the other player left, or signed out
        void onRoomLeft();
    }

    private final Participant me;
    private boolean signedIn = true;
    private RoomListener listener;
    private GamesClient peer;       // the other player in the room

    GamesClient(String playerId, String displayName) {
        me = new Participant(playerId, displayName);
    }

    Participant getParticipant() {
        return me;
    }

    public String getPlayerId() {
        return me.getParticipantId();
    }

    public String getDisplayName() {
        return me.getDisplayName();
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    boolean isInRoom() {
        return peer != null;
    }

    public void setRoomListener(RoomListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves any room, then joins the player waiting for a quick game or waits for the next one.
     */
    public void startQuickGame() {
        leaveRoom();
        if (signedIn)
            Games.quickGame(this);
    }

    public boolean invitePlayer(String displayName) {
        leaveRoom();
        return signedIn && Games.invite(this, displayName);
    }

    public void acceptInvitation(String invitationId) {
        leaveRoom();
        if (signedIn)
            Games.accept(this, invitationId);
    }

    /**
     * Carries the message to the other player in the room; false when there is nobody.
     */
    public boolean sendMessage(String message) {
        GamesClient to = peer;
        if (to == null)
            return false;
        // The message reaches the peer's listener before this returns, on the sender's thread.
        // Play Games services delivers real-time messages asynchronously through its server.
        if (to.listener != null)
            to.listener.onMessageReceived(me, message);
        return true;
    }

    public void leaveRoom() {
        Games.cancel(this);
        GamesClient other = peer;
        peer = null;
        if (other != null && other.peer == this) {
            other.peer = null;
            if (other.listener != null)
                other.listener.onRoomLeft();
        }
    }

    public void signOut() {
        leaveRoom();
        signedIn = false;
    }

    public void submitScore(String leaderboardId, long score) {
        if (signedIn)
            Games.record(this, "score " + leaderboardId + " " + score);
    }

    public void incrementAchievement(String achievementId, int steps) {
        if (signedIn)
            Games.record(this, "increment " + achievementId + " " + steps);
    }

    public void unlockAchievement(String achievementId) {
        if (signedIn)
            Games.record(this, "unlock " + achievementId);
    }

    void onInvitation(Invitation invitation) {
        if (listener != null)
            listener.onInvitationReceived(invitation);
    }

    void onConnected(GamesClient other, boolean creator) {
        peer = other;
        if (listener != null) {
            List<Participant> participants = new ArrayList<>();
            participants.add(creator ? me : other.me);
            participants.add(creator ? other.me : me);
            listener.onRoomConnected(creator, participants);
        }
    }
}
