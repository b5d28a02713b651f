/*
 * Stops the download manager service through its compat helper whenever this receiver gets any
 * broadcast.
 */
package com.dorteza.animex.android.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManagerService.stopServiceCompat(context);
    }
}
