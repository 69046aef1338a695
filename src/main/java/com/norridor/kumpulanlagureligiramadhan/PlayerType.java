package com.norridor.kumpulanlagureligiramadhan;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
