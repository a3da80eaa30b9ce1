/*
 * Adding constants before STREAM would change the ordinal the screens send.
 */
package com.ralbeno.ost.drakulacantik;

/**
 * How the audio service plays tracks. The ordinal is what the screens send as the PLAYER_TYPE
 * extra (0 = STREAM).
 */
public enum PlayerType {
	STREAM
}
