package com.mivorio.dev274283.app269762;

import android.os.AsyncTask;

/**
 * Base type of the track info lookups a screen keeps so it can cancel them.
 */
abstract class RingtoneTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
