/*
 * Online menu that overrides the listener callbacks onSignInStatusChanged, showScreen and
 * onStartGame. Its buttons call GooglePlayHelper.signIn and startQuickGame. The helper answers
 * through these callbacks: they update the status text and buttons, show the wait, and at last
 * open GameActivity with a host or join mode taken from isRoomCreator.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.GooglePlay.GooglePlayActivity;
import com.lanroro.andybray.halatafl.GooglePlay.GooglePlayHelper;

/**
 * Online two-player screen: sign in to Google Play Games, then ask for a quick game. When the room
 * is ready the game opens, hosted by the player who opened the room.
 */
public class TwoPlayerOnlineActivity extends GooglePlayActivity {

    private TextView textStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_two_player_online);

        textStatus = (TextView) findViewById(R.id.textStatus);

        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // signIn returns at once if already signed in; otherwise it reports true back
                // through onSignInStatusChanged on this screen.
                GooglePlayHelper.getInstance().signIn();
            }
        });

        findViewById(R.id.btnQuickGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startQuickGame does nothing unless signed in; otherwise it leaves any earlier
                // room and calls showScreen(SCREEN_WAIT), and a later onRoomConnected leads to
                // onStartGame.
                GooglePlayHelper.getInstance().startQuickGame();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onSignInStatusChanged(boolean signedIn) {
        if (signedIn)
            textStatus.setText(getString(R.string.signed_in_as, GooglePlayHelper.getInstance().getMyName()));
        else
            textStatus.setText(R.string.signed_out);

        // Exactly one of the two buttons is enabled at a time, so a quick game cannot be asked for
        // before sign-in.
        findViewById(R.id.btnSignIn).setEnabled(!signedIn);
        findViewById(R.id.btnQuickGame).setEnabled(signedIn);
    }

    @Override
    public void showScreen(int screen) {
        // Other screen codes are ignored; SCREEN_WAIT is the only one the helper defines.
        if (screen == GooglePlayHelper.SCREEN_WAIT)
            textStatus.setText(R.string.waiting_for_opponent);
    }

    @Override
    public void onStartGame() {
        // the player who opened the room hosts: picks the settings and sends them
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_ONLINE);
        // The Bluetooth mode extra is reused for online play; isRoomCreator is set in
        // onRoomConnected, in the same main-thread step that then calls onStartGame, so it is
        // current here.
        intent.putExtra(GameCommsBaseActivity.EXTRA_BT_GAME_MODE,
                GooglePlayHelper.getInstance().isRoomCreator() ?
                        GameCommsBaseActivity.HOST_MODE : GameCommsBaseActivity.JOIN_MODE);
        startActivity(intent);
    }
}
