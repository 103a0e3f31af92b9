package com.garvonor.tasks.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundSyncReceiver extends BroadcastReceiver {

    public static final String ACTION_SYNC = "com.garvonor.tasks.actions.SYNC";
    public static final String ACTION_TOUCH_CONFIGURATION = "com.garvonor.actions.CONFIGURE";

    /**
     * Boot and the configure action both rebuild the alarm, because alarms do not survive a
     * reboot; the sync action runs the sync on a thread of its own, keeping the broadcast open
     * until it ends, and other actions are ignored.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            BackgroundSyncManager.configure(context);
        }else if(ACTION_SYNC.equals(action)) {
            final PendingResult result = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BackgroundSyncManager.sync(context);
                    result.finish();
                }
            }).start();
        }else if(ACTION_TOUCH_CONFIGURATION.equals(action)) {
            BackgroundSyncManager.configure(context);
        }
    }
}
