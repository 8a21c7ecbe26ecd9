/*
 * Broadcast receiver type that keeps a reference to the Radio32526 screen in a package-visible
 * field.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio32526$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio32526 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
