/*
 * Waits on a background thread for the privileged command runner from service.helper. Once it is
 * available, the runner and a ChownScriptRunner built on it are published as static fields of
 * MxPersistCSPService. If the service flagged a database upgrade, persist file permissions under
 * baseDir are set once and the flag is cleared.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.os.AsyncTask;
import android.util.Log;

public class RunnerConnectTask extends AsyncTask<String, Void, String> {

    final MxPersistCSPService service;

    public RunnerConnectTask(MxPersistCSPService service) {
        this.service = service;
    }

    protected String connectRunner(String ...input)
    {

        int cnt = 0;
        if (service.helper.getRunner() == null) {
            // Polls up to 10 times at 500 ms, about 5 s in all, which is the figure printed in the
            // error below.
            while(cnt < 10 && service.helper.getRunner() == null) {
                try {
                    Thread.sleep(500);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
                cnt++;
            }
        }
        if(service.helper.getRunner() == null)
        {
            Log.e("MxPersistCSPService", "privRunnerAsyncTask: the IPrivilegedCommandRunner service is still NOT available, after MAX seconds wait: "+ 5);
        }
        else
        {
            // The static runner and scriptRunner are set only when the binding is up. ReapplyTask
            // later uses scriptRunner for chmod and chown.
            MxPersistCSPService.privilegedRunner = service.helper.getRunner();
            MxPersistCSPService.scriptRunner = new ChownScriptRunner(service.getApplicationContext(), MxPersistCSPService.privilegedRunner);
            if(service.dbUpgraded){
                service.persistManager.setPersistFilePermissions(service.baseDir);
                // Clearing the flag keeps later connects from redoing the permission pass until
                // dbUpgraded is set again.
                service.dbUpgraded = false;
            }
        }
        return "";
    }


    @Override
    protected String doInBackground(String... inputs) {
        // Runs the wait off the main thread. The inputs are not used.
        return connectRunner(inputs);
    }
}
