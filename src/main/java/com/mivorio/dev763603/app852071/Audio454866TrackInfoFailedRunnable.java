/*
 * Clears the failed fetch from its Audio421162 owner, closing dialog 3 and dropping infoTask and
 * pendingItem, then shows the failure as a long toast.
 */
package com.mivorio.dev763603.app852071;

final class Audio454866TrackInfoFailedRunnable implements Runnable {
    final Audio421162 owner;

    Audio454866TrackInfoFailedRunnable(Audio421162 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        android.widget.Toast
                .makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
