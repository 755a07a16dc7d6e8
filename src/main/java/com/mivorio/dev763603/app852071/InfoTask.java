package com.mivorio.dev763603.app852071;

import android.os.AsyncTask;

/**
 * A track-info fetch a screen runs while its "getting track info" dialog shows; the screen keeps
 * it to cancel it. Results reach the task's listener on the main thread.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
