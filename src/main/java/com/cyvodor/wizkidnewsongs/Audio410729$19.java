package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final class Audio410729$19 implements Runnable
{

	final Audio410729 outer;

	Audio410729$19(Audio410729 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
