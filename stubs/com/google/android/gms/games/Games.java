/*
 * Stand-in for Google Play Games services, which no registry here serves: the game server, in
 * process. Players sign in under a name, rooms pair two of them (quick game or invitation) and
 * scores and achievements are recorded per player.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Games {

    private static final ArrayList<GamesClient> players = new ArrayList<>();
    private static final HashMap<String, GamesClient> invitations = new HashMap<>();
    private static final HashMap<String, ArrayList<String>> records = new HashMap<>();
    private static GamesClient waiting;     // opened a quick-game room, no opponent yet
    private static int nextId = 1;

    private Games() {
    }

    /**
     * Signs a player in under a display name and returns that player's session.
     */
    public static synchronized GamesClient signIn(String name) {
        GamesClient client = new GamesClient("player_" + nextId++, name);
        players.add(client);
        return client;
    }

    /**
     * What was submitted for a player: "score <leaderboard> <value>",
     * "increment <achievement> <steps>" and "unlock <achievement>", in order.
     */
    public static synchronized List<String> getRecord(String name) {
        ArrayList<String> record = records.get(name);
        return record == null ? new ArrayList<String>() : new ArrayList<>(record);
    }

    /**
     * Signs everybody out and forgets rooms, invitations and records: a fresh server.
     */
    public static synchronized void reset() {
        for (GamesClient client : new ArrayList<>(players))
            client.signOut();
        players.clear();
        invitations.clear();
        records.clear();
        waiting = null;
    }

    static synchronized void record(GamesClient client, String entry) {
        String name = client.getDisplayName();
        if (!records.containsKey(name))
            records.put(name, new ArrayList<String>());
        records.get(name).add(entry);
    }

    // the first player to ask opens a room, the next one joins it
    static synchronized void quickGame(GamesClient client) {
        // This pairs the two players at once and calls both listeners before returning. Play Games
        // services matches players on its server and reports the room asynchronously.
        if (waiting != null && waiting != client && waiting.isSignedIn()) {
            GamesClient host = waiting;
            waiting = null;
            connect(host, client);
        } else
            waiting = client;
    }

    // returns false when nobody of that name is signed in
    static synchronized boolean invite(GamesClient from, String name) {
        for (GamesClient client : players) {
            if (client != from && client.isSignedIn() && client.getDisplayName().equals(name)) {
                Invitation invitation = new Invitation("invitation_" + nextId++, from.getParticipant());
                invitations.put(invitation.getInvitationId(), from);
                client.onInvitation(invitation);
                return true;
            }
        }
        return false;
    }

    static synchronized void accept(GamesClient client, String invitationId) {
        GamesClient host = invitations.remove(invitationId);
        if (host != null && host.isSignedIn() && !host.isInRoom())
            connect(host, client);
    }

    // forgets whatever the player was still waiting on
    static synchronized void cancel(GamesClient client) {
        if (waiting == client)
            waiting = null;
        invitations.values().remove(client);
    }

    private static void connect(GamesClient host, GamesClient guest) {
        host.onConnected(guest, true);
        guest.onConnected(host, false);
    }
}
