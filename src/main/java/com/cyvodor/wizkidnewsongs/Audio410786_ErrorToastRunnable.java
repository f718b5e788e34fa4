/*
 * Handles a failed track-info lookup for Audio410786 by dismissing dialog 3 and showing a long
 * toast saying the track info is unavailable.
 */
package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final class Audio410786_ErrorToastRunnable implements Runnable {

	final Audio410786 owner;

	Audio410786_ErrorToastRunnable(Audio410786 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		 
		// Dialog 3 is removed here just as in the other two outcomes.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
