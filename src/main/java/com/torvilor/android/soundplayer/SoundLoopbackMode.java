/*
 * Lists three loopback modes; the constants carry no other data.
 */
package com.torvilor.android.soundplayer;

public enum SoundLoopbackMode{
	continuous,
	singlePlay,
	singleTrack
}
