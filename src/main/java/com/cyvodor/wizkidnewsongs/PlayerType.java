/*
 * Single-value enum; STREAM is the only way tracks are played.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * How tracks are played; sent as its ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
