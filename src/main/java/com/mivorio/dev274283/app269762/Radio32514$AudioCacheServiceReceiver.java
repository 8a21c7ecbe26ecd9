/*
 * Declares a BroadcastReceiver subclass with a package-visible radio activity field; receiving a
 * broadcast does no work.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to receive broadcasts from AudioCacheService.
 */
public class Radio32514$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio32514 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
