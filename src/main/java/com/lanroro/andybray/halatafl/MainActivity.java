/*
 * Launcher menu whose buttons each open another screen; single player and computer play both open
 * GameActivity and differ only in the EXTRA_PLAYER_MODE extra. The language code read at creation
 * is compared again on restart, so a language picked in the settings rebuilds the menu.
 * attachBaseContext applies the stored language before onCreate runs, so the layout is inflated in
 * that language.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher menu: single player, two players, the computer against itself, settings and stats.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate, which always runs before onRestart can read it.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView, so it matches the language the base context was given in
        // attachBaseContext.
        language = LocaleManager.getLanguage(this);

        setContentView(R.layout.activity_main);

        findViewById(R.id.btnSinglePlayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.SINGLE_PLAYER);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnTwoPlayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two-player games pick their link type on a separate screen, so no mode extra is
                // sent here.
                startActivity(new Intent(MainActivity.this, TwoPlayerActivity.class));
            }
        });

        findViewById(R.id.btnComputerPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                intent.putExtra(GameCommsBaseActivity.EXTRA_PLAYER_MODE, GameCommsBaseActivity.COMPUTER_PLAY);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        findViewById(R.id.btnStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, StatsActivity.class));
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The settings may have chosen another language while the menu was stopped.
        if (!language.equals(LocaleManager.getLanguage(this)))
            recreate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here means every resource lookup, layout inflation in onCreate
        // included, uses the stored language rather than the device one.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }
}
