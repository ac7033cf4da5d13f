/*
 * Stand-in for Google Play Games services, which no registry here serves: an invitation from one
 * player to another to share a room.
 */
package com.google.android.gms.games.multiplayer;

public class Invitation {

    private final String invitationId;
    private final Participant inviter;

    public Invitation(String invitationId, Participant inviter) {
        this.invitationId = invitationId;
        this.inviter = inviter;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public Participant getInviter() {
        return inviter;
    }

    @Override
    public String toString() {
        return invitationId + " from " + inviter;
    }
}
