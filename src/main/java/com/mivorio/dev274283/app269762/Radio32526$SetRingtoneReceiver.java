/*
 * Broadcast receiver registered by the Radio32526 screen for the SetRingtoneService RINGTONE_SET
 * and ERROR actions; it reads each intent's action and compares it against those two names.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio32526$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio32526 activity;

    public Radio32526$SetRingtoneReceiver(Radio32526 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev274283.app269762.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev274283.app269762.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
