/*
 * Connects the persist service to the framework binder and runs one follow-up each time that
 * connection comes up. On connect it stores the binder interface in the shared service object. If
 * replyMxmf is set, it sends a ReApplyDone=true map back through runCommandWithParams; otherwise,
 * if reapplyXmls is set, it starts a ReapplyTask. Whatever sets these two flags before binding
 * decides which follow-up runs.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.mxmf.MxFrameworkServiceStub;

import java.util.HashMap;
import java.util.Map;

class FrameworkServiceConnection2 implements ServiceConnection
{
    final MxPersistCSPService service;
    
    FrameworkServiceConnection2(final MxPersistCSPService service) {
        this.service = service;
    }
    
    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.service.mxmfService = MxFrameworkServiceStub.asInterface(binder);
        if (this.service.mxmfService != null && DebugFlags.debugLogging) {
            Log.d("MxPersistCSPService", "onServiceConnected: Mx framework service is connected");
        }
        if (this.service.replyMxmf) {
            final Map map = new HashMap();
            map.put("ReApplyDone", "true");
            try {
                this.service.mxmfService.runCommandWithParams(null, map);
                if (DebugFlags.debugLogging) {
                    Log.d("MxPersistCSPService", "Sending back reapplyDoneMap");
                }
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
            // The flag is cleared even when the remote call throws, so a pending done signal is
            // sent at most once for each time the flag is set.
            this.service.replyMxmf = false;
        }
        else if (this.service.reapplyXmls) {
            new ReapplyTask(this.service).execute(new String[] { "" });
        }
    }
    
    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        // A null handle is what the request handler checks before it calls bindMxFramework again.
        this.service.mxmfService = null;
        if (DebugFlags.errorLogging) {
            Log.e("MxPersistCSPService", "onServiceDisconnected");
        }
    }
}
