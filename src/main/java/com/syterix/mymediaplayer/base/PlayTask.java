package com.syterix.mymediaplayer.base;

/**
 * One queued play or pause command of a player. The players run it when they are prepared and
 * answer it with its CSeq.
 */
class PlayTask {
	/** 1 play, 2 pause. */
	int option;
	int CSeq;
	/** Position to seek to, in ms; below 0 means stay where the player is. */
	int jumpToNPT;
	float scale;
	/** Sent to the player and waiting for its answer. */
	boolean processing = false;

	PlayTask(int option, int CSeq, int jumpToNPT, float scale) {
		this.option = option;
		this.CSeq = CSeq;
		this.jumpToNPT = jumpToNPT;
		this.scale = scale;
	}
}
