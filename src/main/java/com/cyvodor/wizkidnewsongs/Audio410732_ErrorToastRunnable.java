/*
 * Closes the activity's track-info progress dialog (id 3) and shows a long toast saying the track
 * info could not be read. Both steps touch the UI, so run() belongs on the main thread.
 */
package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final class Audio410732_ErrorToastRunnable implements Runnable {
    final Audio410732 outer;

    Audio410732_ErrorToastRunnable(Audio410732 activity) {
        this.outer = activity;
    }

    /**
     * Removes dialog 3 and shows a long toast in place of the track info dialog.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
