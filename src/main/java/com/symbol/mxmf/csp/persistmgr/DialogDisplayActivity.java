/*
 * Shows a non-cancelable progress dialog while holding a full wake lock taken in onCreate. A
 * receiver for DISMISS_DIALOG is registered in onStart and removed in onStop, so it only listens
 * while the activity is started. dismissDialog closes the dialog and hands ReleaseAndFinishTask to
 * the UI thread. onPause also closes the dialog, and onDestroy lets go of the lock if it is still
 * held.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

/**
 * "Please Wait" screen that wakes the display and shows over the lock screen. It holds a wake lock
 * until a DISMISS_DIALOG broadcast arrives or the screen is destroyed.
 */
public class DialogDisplayActivity extends Activity
{
	private static final String TAG = DialogDisplayActivity.class.getSimpleName();
	private ProgressDialog progressDialog;

	PowerManager.WakeLock wakeLock;

	BroadcastReceiver dismissReceiver = new DialogDismissReceiver(this);

	/**
	 * The field is cleared after dismissing, so a later onPause or a second call skips the dialog;
	 * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise.
	 */
	final void dismissDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
			if (DebugFlags.debugLogging) {
				Log.d(TAG,"Received Progress Dialer stop command");
			}
		}
		runOnUiThread(new ReleaseAndFinishTask(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

		progressDialog = new ProgressDialog(this);
		progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		progressDialog.getWindow().setType(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progressDialog.getWindow().setType(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		progressDialog.getWindow().setType(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		progressDialog = ProgressDialog.show(this, "", "Please Wait...");
		// With cancel turned off, the back key cannot close the dialog; only dismissDialog or
		// onPause does.
		progressDialog.setCancelable(false);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not just keeps it
		// on.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "PersistMgr");
		// The lock is acquired under this process's own identity instead of any incoming binder
		// caller's, and the previous identity is restored right after.
		long origId = Binder.clearCallingIdentity();
		wakeLock.acquire();
		Binder.restoreCallingIdentity(origId);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(DebugFlags.infoLogging) 	Log.i(TAG,"ondestroy DialogDisplayActivity");
		// A screen that closes before DISMISS_DIALOG arrives lets go of the wake lock here.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(DebugFlags.infoLogging) 	Log.i(TAG,"onPause DialogDisplayActivity");

		// The dialog is dropped when the screen loses focus, leaving the wake lock to
		// dismissDialog or onDestroy.
		if ((progressDialog != null ) &&  progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(DebugFlags.infoLogging) 	Log.i(TAG,"onresume DialogDisplayActivity");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("DISMISS_DIALOG");
		// Priority only orders delivery of ordered broadcasts.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(dismissReceiver, intentFilter);
		if(DebugFlags.infoLogging) 	Log.i(TAG,"onStart DialogDisplayActivity");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(DebugFlags.infoLogging) 	Log.i(TAG,"onstop DialogDisplayActivity");

		// Must stay paired with registration in onStart; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(dismissReceiver);
	}
}
