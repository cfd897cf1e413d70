/*
 * Delays the start of MxPersistCSPService: each tick of the countdown marks StartPersistCSPService
 * as pending, and when it finishes it flags the service as started, starts it through the context
 * and turns on intent logging in the owning StartPersistCSPService.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

//Countdown timer class. Starts the service when the timer finishes
class ServiceStartTimer extends CountDownTimer {
	final StartPersistCSPService service;
	final Context context;

	ServiceStartTimer(StartPersistCSPService mService, long millisInFuture, long countDownInterval, Context mContext){
		super(millisInFuture, countDownInterval);
		this.service = mService;
		context = mContext;
	}

	@Override public void onFinish() {//run service after the delay
		// Set before startService is called, so the flag already reads true when the intent is
		// sent.
		MxPersistCSPService.serviceStarted = true;
		if(DebugFlags.debugLogging)
			Log.d("MxPersistCSPSericeStart","CountDownTimer time out: MxPersistCSPService.bInitDone="+MxPersistCSPService.serviceStarted);
		Intent serviceIntent = new Intent(context, MxPersistCSPService.class);    
    	context.startService(serviceIntent);
    	service.logIntents = true;
	}
  
	@Override public void onTick(long millisUntilFinished) {
		// Set again on every tick, not just once.
		StartPersistCSPService.servicePending = true;
		if(DebugFlags.debugLogging){
			Log.d("MxPersistCSPSericeStart", "bInitDone value="+MxPersistCSPService.serviceStarted);
			Log.d("MxPersistCSPSericeStart", "Milliseconds until timer ends: " + millisUntilFinished);
		}
	}
}
