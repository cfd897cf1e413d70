/*
 * Binds to the privileged command runner service with an intent named after the
 * IPrivilegedCommandRunner interface and limited to that interface's package. The connection
 * callback stores the runner in the static field that getRunner returns, which stays null until
 * the service connects.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

public class MxFrameworkHelper {

	private static String TAG = "MxPersistMgr";

	static IPrivilegedCommandRunner runner = null;
	
	private Context context;

	public ServiceConnection connection = new FrameworkServiceConnection(this);

    public MxFrameworkHelper(Context context)
    {
		this.context = context;
		if(DebugFlags.infoLogging) 	Log.i(TAG, "MxFrameworkHelper:  mContextFrameworkService=" + this.context);
    }

	
    
	public IPrivilegedCommandRunner getRunner() {
		return runner;
	}

	public void bindService() {
		try {
			Intent runnerIntent = new Intent(IPrivilegedCommandRunner.class.getName());
			runnerIntent.setPackage(IPrivilegedCommandRunner.class.getPackage()
					.getName());
			context.bindService(runnerIntent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			// A SecurityException from binding is printed and swallowed, leaving runner null.
			e.printStackTrace();
		}

	}

}
