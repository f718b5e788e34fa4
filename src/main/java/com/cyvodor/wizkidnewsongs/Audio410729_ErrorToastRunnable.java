package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final class Audio410729_ErrorToastRunnable implements Runnable
{

	final Audio410729 outer;

	Audio410729_ErrorToastRunnable(Audio410729 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed before the message is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
