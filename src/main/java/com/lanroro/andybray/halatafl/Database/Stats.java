/*
 * Plain holder for one game's result row, passed to and from StatsTable; the constructor sets id
 * and howWon to -1 and stamps the current time.
 */
package com.lanroro.andybray.halatafl.Database;

import java.util.Date;

public class Stats {
    public int id;
    public int game;
    public int howWon;
    public Date date;
    public String opponent;
    public int moves;
    public long gameDuration;
    public int wonLostDrawn;
    public boolean isHens;
    public int difficulty;
    public String variationData;

    public Stats () {
        id = -1;
        game = 0;
        howWon = -1;
        date = new Date();
        moves = 0;
        gameDuration = 0;
        wonLostDrawn = 0;
        isHens = false;
        difficulty = 0;
    }
}
