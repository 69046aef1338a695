/*
 * Load listener bound to one MainActivity and AudioItem that hands a loaded result to
 * MainActivity.access$3300.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class MainActivity$16 implements ItemLoader.LoadListener {
	final MainActivity activity;
	final AudioItem item;

	MainActivity$16(MainActivity paramMainActivity, AudioItem paramAudioItem) {
		activity = paramMainActivity;
		item = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		MainActivity.access$3300(activity, item, result);
	}

	@Override
	public final void onError(String message, int severity) {
		// Other severities leave errorMessage unchanged.
		if ((severity == -3) || (severity == -1)) {
			activity.errorMessage = message;
		}
	}
}
