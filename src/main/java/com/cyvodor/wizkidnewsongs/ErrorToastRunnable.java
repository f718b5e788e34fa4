/*
 * Runnable that removes the owner activity's dialog 3 and shows a long toast saying track
 * information could not be obtained.
 */
package com.cyvodor.wizkidnewsongs;

import android.widget.Toast;

final
class ErrorToastRunnable implements Runnable {

    final Audio410745 owner;

    ErrorToastRunnable(Audio410745 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
