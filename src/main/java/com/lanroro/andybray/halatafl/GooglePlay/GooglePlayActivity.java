/*
 * Ties an activity's lifecycle to the shared GooglePlayHelper instance. onCreate initializes that
 * instance, onResume passes this activity twice to setup and then resumes the helper, and
 * onActivityResult and onDestroy forward to it. Protected methods pass win scores and achievement
 * flags to the helper, skipping the call when getInstance returns null. Every listener callback
 * here is empty, and onInvitationReceived returns false, so subclasses override the ones they
 * need.
 */
package com.lanroro.andybray.halatafl.GooglePlay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class GooglePlayActivity extends AppCompatActivity implements            //TODO: remove support v7???
        GooglePlayHelper.GooglePlayListener {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlayHelper.initializeInstance();
    }

    protected void setLeaderboardScore(boolean whitesWon, int score) {
        if (GooglePlayHelper.getInstance() != null) {
            GooglePlayHelper.getInstance().submitWinScore(whitesWon, score);
        }
    }

    /**
     * Increments the count-based achievements for the winning side first, then unlocks each
     * achievement whose flag in toUnlock is set.
     */
    protected void setAchievements(boolean hensWon, boolean[] toUnlock) {
        if (GooglePlayHelper.getInstance() != null) {
            GooglePlayHelper.getInstance().incrementAchievements(hensWon);
            GooglePlayHelper.getInstance().unlockAchievements(toUnlock);
        }
    }

    protected void pushAccomplishments()
    {
        if (GooglePlayHelper.getInstance() != null) {
            GooglePlayHelper.getInstance().pushAccomplishments();
        }
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // The helper is torn down before the activity's own teardown. This has no null check,
        // unlike the score and achievement methods.
        GooglePlayHelper.getInstance().onDestroy();
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // setup must come before onResume so that the helper holds this activity as its listener
        // when it resumes.
        GooglePlayHelper.getInstance().setup(this, this);
        GooglePlayHelper.getInstance().onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        GooglePlayHelper.getInstance().onActivityResult(requestCode, responseCode, intent);
    }

    /*** MESSAGES FROM GOOGLE PLAY ***/
    public void onStartGame() {

    }

    public void onSignInStatusChanged(boolean signedIn) {

    }

    @Override
    public void showScreen(int screen) {

    }

    public void onUpdateReceived(Participant sender,String str) {

    }

    /**
     * Returns false for every invitation; a subclass overrides this to handle invitations.
     */
    public boolean onInvitationReceived(Invitation invitation) {
        return false; // don't care
    }

    public void onRoomConnectionChanged(boolean connected) {

    }

    public void onParticipantsChanged(ArrayList<Participant> participants) {

    }
}
