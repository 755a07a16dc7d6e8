package com.mivorio.dev763603.app852071;

/**
 * How the screens play a track. The intents to AudioService carry the player type as the number 0
 * (EXTRA PLAYER_TYPE), the ordinal of STREAM, the one type the screens name.
 */
public enum PlayerType {
	/** Tracks are played from where they are (asset, file or address), not from a download first. */
	STREAM
}
