package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final class Audio410732$19 implements Runnable {
    final Audio410732 outer;

    Audio410732$19(Audio410732 audio) {
        this.outer = audio;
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
