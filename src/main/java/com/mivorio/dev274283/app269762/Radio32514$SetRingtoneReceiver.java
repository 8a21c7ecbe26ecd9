/*
 * Receives the ringtone service's success and error broadcasts on behalf of the radio activity,
 * which registers it in onStart and unregisters it in onStop; both actions are matched but change
 * nothing.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio32514$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio32514 radio;

    public Radio32514$SetRingtoneReceiver(Radio32514 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev274283.app269762.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev274283.app269762.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
