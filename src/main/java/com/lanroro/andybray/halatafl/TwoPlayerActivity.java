/*
 * Menu for choosing how a two-player game is played. Each of three buttons starts a different
 * activity and passes a matching EXTRA_PLAYER_MODE constant: GameActivity directly for the same
 * device, or separate Bluetooth and online activities. The entrance animations are loaded once in
 * onCreate and replayed in onResume, so the buttons bounce in again whenever the screen returns to
 * the foreground.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class TwoPlayerActivity extends AppCompatActivity {

    private Animation animationLeft;
    private Animation animationRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_two_player);

        animationLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_in_left);
        animationRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_in_right);

        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnSameDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TwoPlayerActivity.this, GameActivity.class);
                // The mode extra tells the target which player mode to run; the Bluetooth and
                // online buttons pass their own constants in the same way.
                intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_SAME_DEVICE);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnBluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TwoPlayerActivity.this, TwoPlayerBluetoothActivity.class);
                intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_BLUETOOTH);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TwoPlayerActivity.this, TwoPlayerOnlineActivity.class);
                intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.TWO_PLAYER_ONLINE);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // As on the other screens, the context is passed through LocaleManager.setLocale before it
        // is attached.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        (findViewById(R.id.btnSameDevice)).startAnimation(animationLeft);
        (findViewById(R.id.btnBluetooth)).startAnimation(animationRight);
        (findViewById(R.id.btnInternet)).startAnimation(animationLeft);
    }
}
