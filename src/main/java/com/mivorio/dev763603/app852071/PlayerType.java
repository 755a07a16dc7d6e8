package com.mivorio.dev763603.app852071;

/**
 * How the player gets a track. The screens send it to AudioService as its ordinal in the
 * PLAYER_TYPE extra (0, STREAM), and AudioService sends it back with each state.
 */
public enum PlayerType {
	/** A track plays as it comes in, from the app's assets or over the network. */
	STREAM
}
