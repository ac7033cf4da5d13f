/*
 * Counts moves and measures wall-clock time for one game, then records both with the outcome as a
 * Stats row through StatsTable.createStats. start must run before stop or save, because both read
 * gameStartTime.
 */
package com.lanroro.andybray.halatafl;

import com.lanroro.andybray.halatafl.Database.Stats;
import com.lanroro.andybray.halatafl.Database.StatsTable;

import java.util.Date;

public class GameStats {

	int moves;
	long gameDurationMS;
	Date gameStartTime;
	
	
	GameStats()
	{
		moves = 0;
		gameDurationMS = 0;
	}
				

	
	public void start()
	{
		moves = 0;
		gameDurationMS = 0;
		gameStartTime = new Date();
	}


	public void stop()	{
		Date gameTime = new Date();
		// gameStartTime is set only in start, so calling this first throws NullPointerException.
		gameDurationMS = gameTime.getTime() - gameStartTime.getTime();
	}

	
	public void incrementMoves()
	{
		moves++;
	}

	public int getMoves() {return moves;}


	public int getGameTimeMins()
	{
		// Minutes wrap at 60: 3725000 ms gives 62 % 60 = 2 minutes and 5 seconds, formatted as
		// "2:5" with no zero padding.
		return (int)(gameDurationMS/1000/60 % 60);
	}
	public int getGameTimeSecs()
	{
		return (int)(gameDurationMS/1000 % 60);
	}
	public String getFormattedGameTime()
	{
		return String.format("%d:%d", getGameTimeMins(), getGameTimeSecs());
	}
	

	
	public void save(int game, String opponent, int wonLostDrawn, int howWon, boolean isHostHens, int difficulty)
	{
		// A zero duration means stop has not been called yet, so the game is timed up to now.
		if (gameDurationMS==0) {
			stop();
		}
		
		Stats run = new Stats();
		run.game = game;
		run.date = gameStartTime;
		run.gameDuration = gameDurationMS;
		run.moves = moves;
		run.wonLostDrawn = wonLostDrawn;
		run.howWon = howWon;
		run.isHens = isHostHens;
		run.opponent = opponent;
		run.difficulty = difficulty;
		StatsTable.createStats(run);
	}
}
