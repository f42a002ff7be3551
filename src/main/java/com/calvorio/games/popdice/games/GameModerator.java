package com.calvorio.games.popdice.games;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the players in turn order plus the index of the player whose turn it is.
 */
public class GameModerator {

	private int currentPlayer = 0; //The game board will always start with the first player.
	ArrayList<Player> players = new ArrayList<Player>();
	
	public void initialize(Intent intent) {
		// Replaces any existing players. The PLAYER_LIST extra must be present.
		players = new ArrayList<Player>();
		
		ArrayList<String> playerlist = intent.getStringArrayListExtra("PLAYER_LIST");
		
		for(int c = 0; c < playerlist.size(); c++) {
			Player p = new Player();
			p.setName(playerlist.get(c));
			players.add(p);
		}
	}
	
	public void initialize(Bundle savedState) {
		players = new ArrayList<Player>();
		
		ArrayList<String> playerlist = savedState.getStringArrayList("players");
		int[] scorelist = savedState.getIntArray("scores");
		
		for(int c = 0; c < playerlist.size(); c++) {
			Player p = new Player();
			p.setName(playerlist.get(c));
			// Scores are matched to names by index, as saveState writes them in the same order.
			p.setScore(scorelist[c]);
			players.add(p);
		}
		
		currentPlayer = savedState.getInt("current_player");
	}

	public Intent packPlayerData(Intent pack, int playersInvolved) {
		int whoseTurn = getCurrentPlayerIndex();
		ArrayList<String> playernames = new ArrayList<String>();
		
		if(pack == null) {
			pack = new Intent();
		}

		switch (playersInvolved) {
		case 1:
			playernames.add(players.get(whoseTurn).getName());
			break;
		case 2:
			// Picks a random player other than the current one, so at least two players are
			// needed. The generator is seeded from the clock.
			Random random = new Random(System.currentTimeMillis());
			int playerTarget = whoseTurn;
			while (playerTarget == whoseTurn) {
				double b = random.nextDouble();
				playerTarget =  (int)(b * players.size());			
			}
			playernames.add(players.get(whoseTurn).getName());
			playernames.add(players.get(playerTarget).getName());
			break;
		case 3:
			// Lists every player starting with the current one and wrapping, e.g. 4 players on
			// turn 2 gives 2, 3, 0, 1. Any other value of playersInvolved gives an empty list.
			for(int c = whoseTurn; c < players.size()+whoseTurn; c++)		{				
				String nextname;
				if(c >= players.size())	{
					nextname = players.get(c-players.size()).getName();
				}
				else	{	
					nextname = players.get(c).getName();
				}
				playernames.add(nextname);
			}
		}
		
		pack.putStringArrayListExtra("PLAYER_LIST", playernames);
		return pack;
	}

	void unpackPlayerResults(Intent msg) {
		int numberOfPlayers = msg.getIntExtra("NUMBEROFPLAYERS", 0);
		int p = 0;
		while(p < numberOfPlayers)	{
			String playerName = msg.getStringExtra("PLAYER" +(p+1)+"NAME"); //results are keyed PLAYER<n>NAME and PLAYER<n>SCORE, with n starting at 1.
			int playerScore = msg.getIntExtra("PLAYER" +(p+1)+"SCORE", 0);

			for(Player c: players)	{
				// Every player with a matching name gets the points.
				if(c.getName().equals(playerName))	{
					c.increaseScore(playerScore);
				}
			}
			p++;			
		}
	}
	
	/**
	 * This function will add a player that was not originally included in the players list.
	 * If player already exists (based on their name), it is not added.
	 * @param p	Player to add.
	 */
	public void addPlayerToEnd(Player p) {
		boolean addplayer = true;
		for (Player c:players)	{
			if(p.getName().equals(c.getName()))	{
				addplayer = false;
			}
		}
		
		if(addplayer)	{
			players.add(p);
		}
	}
	
	public int getNumPlayers() {
		return(players.size());
	}
	
	public ArrayList<Player> getAllPlayers() {
		return (players);
	}
	
	public ArrayList<String> getAllPlayerNames() {
		ArrayList<String> plist = new ArrayList<String>();

		for (int c = 0; c < players.size(); c++) {
			plist.add(players.get(c).getName());
		}

		return plist;
	}
	
	public int[] getAllPlayerScores() {
		int[] score = new int[players.size()];
		
		for(int c = 0; c < players.size(); c++)	{
			score[c] = players.get(c).getScore();
		}
		
		return score;
	}
	
	public Player getPlayer(int i)	{
		return(players.get(i));
	}
	
	public Player getCurrentPlayer() {
		return(players.get(currentPlayer));
	}
	
	public int getCurrentPlayerIndex() {
		return currentPlayer;
	}
	
	public Player getNextPlayer() {
		int next = currentPlayer + 1;
		// Wraps from the last player to the first.
		if(next == players.size()) {
			next = 0;
		}
		return(players.get(next));
	}
	
	public Player getPreviousPlayer() {
		int prev = currentPlayer - 1;
		// Wraps from the first player to the last.
		if(prev == -1) {
			prev = prev + players.size();
		}
		return(players.get(prev));
	}
	
	public int getIndexOfPlayer(Player p)	{
		return(players.indexOf(p));
	}
	
	/**
	 * This will move the current player token to the next player.
	 * It is expecting that a player full turn has been completed.
	 * As such, it returns "true" if the token wrapped back to the first player, indicating that the round has completed.
	 * @return boolean true if round has completed.
	 */
	public boolean movePlayerToken()	{
		boolean roundOver = false;
		
		currentPlayer = currentPlayer + 1;

		// Wrapping back to 0 is what marks the end of a round.
		if(currentPlayer == getNumPlayers())	{
			currentPlayer = 0;
			roundOver = true;
		}
		
		return (roundOver);
	}
	
	public void addPointsTo(String p, int score)
	{
		for (Player c: players)	{
			// p is a regular expression that must match the whole name, unlike the equals test in
			// unpackPlayerResults.
			if(c.getName().matches(p))	{
				c.increaseScore(score);				
			}
		}
	}
	
	public void saveState(Bundle b) {
		b.putStringArrayList("players", this.getAllPlayerNames());
		b.putIntArray("scores", this.getAllPlayerScores());
		b.putInt("current_player", this.currentPlayer);
	}
	
	public void removePlayer(int which)	{
		players.remove(which);
	}
	
	
	public void insertPlayer(Player p, int i)	{
		players.add(i, p);
	}
}
