/*
 * Callback for user actions on the sound player: maximize and minimize, play, repeat and shuffle
 * toggles, next and previous, timer and playlist taps, and volume or progress values as ints.
 */
package com.torvilor.android.soundplayer;

public interface SoundPlayerActionListener {
	void onSoundPlayerMaximized();
	void onSoundPlayerMinimized();
	void onSoundPlayerPlayClicked(boolean play);
	void onSoundPlayerRepeatClicked(boolean repeat);
	void onSoundPlayerNextClicked();
	void onSoundPlayerPreviousClicked();
	void onSoundPlayerTimerClicked();
	void onSoundPlayerPlaylistClicked();
	void onSoundPlayerVolumeChanged(int progress);
	void onSoundPlayerProgressChanged(int progress);

	void onSoundPlayerShuffleClicked(boolean shuffleOn);
}
