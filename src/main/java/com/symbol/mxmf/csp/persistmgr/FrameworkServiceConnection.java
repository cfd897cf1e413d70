/*
 * Publishes the privileged command runner into the static MxFrameworkHelper.runner when the bound
 * service connects, and clears it on disconnect, so every helper shares one runner.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.symbol.osx.proxyframework.PrivilegedCommandRunnerProxy;

class FrameworkServiceConnection implements ServiceConnection
{

    final MxFrameworkHelper helper;

    FrameworkServiceConnection(MxFrameworkHelper helper)
    {
		this.helper = helper;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
		MxFrameworkHelper.runner = PrivilegedCommandRunnerProxy.asInterface(ibinder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
		// Until the service reconnects, getRunner returns null.
		MxFrameworkHelper.runner = null;
    }
}
