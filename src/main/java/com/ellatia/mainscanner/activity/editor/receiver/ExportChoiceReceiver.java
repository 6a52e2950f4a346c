/*
 * Broadcast receiver whose onReceive takes no action on the context or the delivered intent.
 */
package com.ellatia.mainscanner.activity.editor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExportChoiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
