/*
 * Stand-in for Google Play Games services, which no registry here serves: a player in a room.
 */
package com.google.android.gms.games.multiplayer;

public class Participant {

    private final String participantId;
    private final String displayName;

    public Participant(String participantId, String displayName) {
        this.participantId = participantId;
        this.displayName = displayName;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
