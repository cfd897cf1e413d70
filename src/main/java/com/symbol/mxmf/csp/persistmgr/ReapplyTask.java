/*
 * Runs on a background thread to replay persisted XML records through the framework binding held
 * by MxPersistCSPService, after waiting first for that binding and then for the /enterprise
 * directory. Each entry flagged for reapply is sent through runCommandWithParams, the replies are
 * merged into MxFrameworkResults.xml, and the framework is then told ReApplyDone. It reaches the
 * service's shared state (mxmfService, persistManager, context, the static scriptRunner) directly,
 * and relies on scriptRunner having been set by RunnerConnectTask before the file write. The
 * finally block records success in Persist_Prefs, may write a USB bit mask to a system property,
 * and broadcasts DISMISS_DIALOG.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.xml.parser.DeviceInfo;
import com.symbol.xml.parser.VersionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReapplyTask extends AsyncTask<String, Void, String> {

    final MxPersistCSPService service;
    /**
     * Holds the sys.enterprise_unlock property read before reapplying. An empty value skips the
     * isValid check and suppresses the property write in finally, and finally resets it to empty.
     */
    String unlockValue = "";
    /**
     * Bit mask that starts with all eight bits set. A UsbMgr entry with UsbModuleUsage 2 clears
     * bit 1, turning 0xff into 0xfd (253), which finally writes out as a decimal string.
     */
    byte usbValue = (byte) 0xff;

    public ReapplyTask(MxPersistCSPService service) {
        this.service = service;
    }

    protected String reapplyPersisted(String ...input)
    {
        boolean reapplyDone = false;
        try {
            //wait for framework init

            int c = 0;
            // Waits at most about 1 s (10 × 100 ms) for the framework binding. Without it, the
            // pass ends here and is left for the next start.
            while (c < 10 && service.mxmfService == null) {
                try {
                    c++;
                    Thread.sleep(100);
                    if (DebugFlags.debugLogging) {
                        Log.d("MxPersistCSPService", "Waiting for framework");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (service.mxmfService == null) {
                // Returning here still runs the finally block. unlockValue is still empty, so no
                // property is written, Exists stays false, and DISMISS_DIALOG is still broadcast.
                return "";
            }
            if (DebugFlags.debugLogging) {
                Log.d("MxPersistCSPService", "Reapply task start");
            }

            // Set before the enterprise wait, so it is true once the binding was seen, even if the
            // reapply is later skipped.
            MxPersistCSPService.serviceStarted = true;

            File enterpriseDir = new File(File.separator + "enterprise");
            File recordsFile = null;
            boolean mxmfReady = false;
            String returnValueFromFramework;
            // With 60000 ms and 5000 ms steps the loop allows 60000 / 5000 + 1 = 13 tries. A
            // missing /enterprise is therefore polled for about 65 s before the loop gives up with
            // mxmfReady false.
            int firstBootTimeout = 60000;
            int interval = 5000;
            int counter = 0;
            // wait for /enterprise to appear, then check readiness once
            while (!mxmfReady && counter < (firstBootTimeout / interval) + 1) {

                if (enterpriseDir.exists()) {
                    mxmfReady = true;
                    if (!service.persistManager.isReady()) {
                        mxmfReady = false;
                    }
                    // Breaks on the first sighting of the directory even when persistManager is
                    // not ready, which leaves mxmfReady false and skips the reapply.
                    break;
                } else {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                    }
                    counter++;
                }
            }
            recordsFile = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "persistmgr" + File.separator + "persistentXmlRecords");
            SharedPreferences sharedPref = service.context.getSharedPreferences("Persist_Prefs", Context.MODE_PRIVATE);
            boolean xmlReapplied = sharedPref.getBoolean("Exists", false);
            unlockValue = service.getSystemProperty("sys.enterprise_unlock");
            // "Exists" is set in the finally block once a run has sent ReApplyDone, so the reapply
            // happens at most once.
            if (mxmfReady && recordsFile.exists() && !xmlReapplied) {
                // Reapply goes ahead only if a stored isValid is true or the unlock property is
                // empty. Otherwise nothing is sent, but ReApplyDone is still reported below and
                // Exists gets set.
                if (sharedPref.getBoolean("isValid", false) || unlockValue.equalsIgnoreCase("")) {
                    HashMap<String, String> reApplyData = new HashMap<>();
                    ArrayList<DeviceInfo> deviceInfoResultsList = new ArrayList<DeviceInfo>();
                    DeviceInfo[] data = service.persistManager.loadPersistFiles();
                    List<PersistEntry> entries = service.persistManager.getAllEntries();
                    for (int k = 0; k < entries.size(); k++) {
                        // Inside the branch below this is always "1", the value sent under
                        // ReapplyByPersistMgr. The one map is reused, and its single key is
                        // overwritten for each entry.
                        String toBeReapplied = Integer.toString(entries.get(k).getReapply());
                        if (entries.get(k).getReapply() == 1) {
                            if (DebugFlags.debugLogging) {
                                Log.d("MxPersistCSPService", "onServiceConnected: " + entries.get(k).getName() + " will be reapplied");
                            }
                            // This assumes loadPersistFiles() and getAllEntries() are parallel arrays, so
                            // data[k] describes entries.get(k).
                            DeviceInfo tempDataDevice = data[k];
                            DeviceInfo[] tempDataChildren = VersionUtil.findCharacteristic(tempDataDevice, "UsbMgr");
                            if (tempDataChildren != null) {
                                // Reads UsbModuleUsage from the second element that
                                // findCharacteristic returns. Only the value 2 changes usbValue.
                                String module = VersionUtil.getParmValue(tempDataChildren[1], "UsbMgr", "UsbModuleUsage");
                                if (module != null) {
                                    if (module.equalsIgnoreCase("2")) {
                                        this.usbValue = (byte) (this.usbValue & (~(1 << 1)));
                                    }
                                }
                            }
                            tempDataChildren = VersionUtil.findCharacteristic(tempDataDevice, "PowerMgr");
                            if (tempDataChildren != null) {
                                // When a PowerMgr characteristic is found, its first returned
                                // element replaces the whole record as the command text sent
                                // below.
                                tempDataDevice = tempDataChildren[0];
                            }
                            //Send the command to be reapplied once to the framework.
                            reApplyData.put("ReapplyByPersistMgr", toBeReapplied);
                            returnValueFromFramework = service.mxmfService.runCommandWithParams(tempDataDevice.toString(), reApplyData);
                            // Each framework reply is parsed back into a DeviceInfo so that all
                            // replies can be merged into one document after the loop.
                            deviceInfoResultsList.add(new DeviceInfo(returnValueFromFramework));
                            if(DebugFlags.debugLogging) {
                                Log.d("MxPersistCSPService", "onServiceConnected: received Mx framework response: returnValueFromFramework=" + returnValueFromFramework);
                            }
                        }
                        else if (DebugFlags.debugLogging) {
                            Log.d("MxPersistCSPService", "onServiceConnected: " + entries.get(k).getName() + " will not be reapplied");
                        }
                    }
                    // Only responses for entries with reapply 1 are merged. With none, an empty
                    // array is merged and written.
                    DeviceInfo mergedResults = VersionUtil.mergeResults(deviceInfoResultsList.toArray(new DeviceInfo[deviceInfoResultsList.size()]));
                    String mxFrameworkResultsFilePath = MxPersistCSPService.persistMgrDir + File.separator + "MxFrameworkResults.xml";
                    VersionUtil.writeToFile(mxFrameworkResultsFilePath, mergedResults);
                    // chmod 770 gives owner and group full access and others none. chown then
                    // hands the file to system. Both run through the privileged script runner.
                    MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", mxFrameworkResultsFilePath);
                    MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", mxFrameworkResultsFilePath);

                    //No need to keep this service active once the reapply is done.
                    service.unbindService(service.connection);
                    if (DebugFlags.debugLogging) {
                        Log.d("MxPersistCSPService", "onServiceConnected: unbindService");
                    }
                    service.stopSelf();
                    if (DebugFlags.debugLogging) {
                        Log.d("MxPersistCSPService", "onServiceConnected: stopSelf");
                    }
                }
            } else {
                if (DebugFlags.errorLogging) {
                    Log.e("MxPersistCSPService", "Did not reapply XMLs.");
                }
            }
            //send to framework job done
            HashMap<String, String> reApplyData = new HashMap<>();
            reApplyData.put("ReApplyDone", "true");
            // A null command carrying only ReApplyDone tells the framework the pass is over,
            // whether or not any entry was reapplied. reapplyDone becomes true only if this call
            // returns without a RemoteException.
            returnValueFromFramework = service.mxmfService.runCommandWithParams(null, reApplyData);
            reapplyDone = true;
            if (DebugFlags.debugLogging){
                Log.d("MxPersistCSPService", "PersistMgr reapply finished - Sending map to framework: " + reApplyData.toString());
            }
            if (DebugFlags.debugLogging) {
                Log.d("MxPersistCSPService", "returnValueFromFramework" + returnValueFromFramework);
            }
        }
        catch (RemoteException e) {
            // cleanup below in finally; "Exists" stays unset, so the next start reapplies again
        }
        finally {
            if (!unlockValue.equalsIgnoreCase("")) {
                // Formats the low eight bits as a zero-padded binary string and parses it back.
                // 0xfd becomes "11111101" and then 253, so the result equals usbValue & 0xff.
                String usb_string = String.format("%8s",Integer.toBinaryString(usbValue & 0xff)).replace(' ', '0');
                int usb_int = Integer.parseInt(usb_string, 2); //convert an binary bit string to decimal
                String usb_value = String.valueOf(usb_int);

                service.setSystemProperty(usb_value);
            }
            if (DebugFlags.debugLogging) {
                Log.i("MxPersistCSPService", "After completion , usb_value retrieved from sysprop " + service.getSystemProperty("sys.enterprise_unlock"));
            }
            unlockValue = "";
            SharedPreferences sharedPref = service.getSharedPreferences("Persist_Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            if (reapplyDone) {
                editor.putBoolean("Exists", true);
            }
            // commit() writes the preference synchronously, before the dialog is dismissed.
            editor.commit();
            Intent intent = new Intent();
            intent.setAction("DISMISS_DIALOG");
            // Sent on every exit from the try, including the early return when the framework is
            // not bound.
            service.context.sendBroadcast(intent);
        }
        return "";
    }

    @Override
    protected String doInBackground(String... inputs) {
        // Runs on the AsyncTask worker thread, so the sleeps above do not block the main thread.
        // The inputs are ignored.
        return reapplyPersisted(inputs);
    }
}
