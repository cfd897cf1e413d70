/*
 * Runnable that releases the given activity's wake lock and then finishes the activity, printing
 * the stack trace of any exception instead of throwing it.
 */
package com.symbol.mxmf.csp.persistmgr;

class ReleaseAndFinishTask implements Runnable
{
    final DialogDisplayActivity activity;

    ReleaseAndFinishTask(final DialogDisplayActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
    	try
    	{
    		activity.wakeLock.release();
    		activity.finish();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	}
}
