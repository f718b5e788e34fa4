package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final class Audio410786$19 implements Runnable {

	final Audio410786 owner;

	Audio410786$19(Audio410786 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		int messageResId = R.string.unable_to_get_track_info;
		 
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed here just as in the other two outcomes.
		Toast.makeText(this.owner, messageResId, 1).show();
	}
}
