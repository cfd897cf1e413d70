/*
 * Broadcast receiver that, for any intent it receives, tells the DialogDisplayActivity given to
 * its constructor to dismiss its dialog.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DialogDismissReceiver extends BroadcastReceiver
{
    final DialogDisplayActivity activity;

    DialogDismissReceiver(final DialogDisplayActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        activity.dismissDialog();
    }
}
