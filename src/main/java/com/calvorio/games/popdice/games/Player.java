package com.calvorio.games.popdice.games;

/**
 * A player's name and score, kept in turn order by GameModerator.
 */
public class Player {
	private String name;
	private int score = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void increaseScore(int points) {
		score += points;
	}
}
