/*
 * Starts a ServiceStartTimer with a 500 ms tick while the persist service has not started and
 * timers are allowed. The timeout is read from a file under /system/etc and defaults to 1. The
 * timer is kept in a static field, so broadcasts received later in the same process can replace
 * it.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class StartPersistCSPService extends BroadcastReceiver {
	protected static boolean servicePending = false;
	static CountDownTimer timer = null;

	boolean logIntents = false;
    	
	private long readTimeoutFromFile(){
		long timeout = 1; // default when the file is missing or unreadable
		try {
			File f = new File("/system/etc/persistmgrtimeout");
			if(f.exists())
			{
			
				BufferedReader br = new BufferedReader(new FileReader("/system/etc/persistmgrtimeout"));
				String line;
				StringBuilder text = new StringBuilder();

				while ((line = br.readLine()) != null) {
				    text.append(line.trim());
				}
				br.close();
				if (DebugFlags.infoLogging) 
						Log.i("MxPersistCSPSericeStart", "File value is "+text.toString());
				// Trimmed lines are joined with no separator, so lines "30" and "00" give 3000; an
				// empty or non-numeric file throws and keeps the default of 1.
				timeout = Long.parseLong(text.toString());
			}
		} catch (Exception e) {
			// Retaining defaults if the read fails.
			e.getMessage();
		}

		return timeout;
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		if (DebugFlags.debugLogging) {
			Log.d("MxPersistCSPSericeStart", "Allow timer? "+MxPersistCSPService.allowTimer);
		}
		// Each broadcast that passes this check cancels the pending timer and stores a new one in
		// the static field.
		if (!MxPersistCSPService.serviceStarted && MxPersistCSPService.allowTimer) {
			long timeout = readTimeoutFromFile();
			if (timer != null) {
				timer.cancel();
			}
			timer = 
				new ServiceStartTimer
				(this,timeout, 500, context).start();
			if (logIntents && DebugFlags.debugLogging) {
				Log.d("MxPersistCSPSericeStart", "Start MxPersistCSPService based on receiving this intent:"+intent);
			}
		}
	}

}
