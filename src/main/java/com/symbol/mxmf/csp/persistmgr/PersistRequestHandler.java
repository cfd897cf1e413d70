/*
 * Answers persist-manager requests that arrive through the framework binder interface.
 * queryCommand and runCommand both pass into runCommandWithParams with an empty map. That method
 * waits for the helper runner and the static script runner, checks the caller and fixes folder
 * permissions. It then handles the boot-time "all built-in registered" signal. Otherwise it
 * validates a PersistMgr request, answers queries or runs PersistAction 1 to 4 (add, remove,
 * enable, disable) through service.persistManager. Replies are XML strings. A failure returns the
 * request with characteristic and parm errors added, and a successful action is kept in
 * service.lastValue.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.symbol.xml.parser.DeviceInfo;
import com.symbol.xml.parser.VersionUtil;
import com.symbol.mxmf.MxFrameworkServiceStub;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class PersistRequestHandler extends MxFrameworkServiceStub
{
    /**
     * Owning service whose flags, lastValue, persistManager and mxmfService this handler reads and
     * writes, shared with the connection callback.
     */
    final MxPersistCSPService service;
    
    PersistRequestHandler(final MxPersistCSPService service) {
        this.service = service;
    }
    
    /**
     * Sets the persist folder and the entries inside it to mode 770 and owner system:system, using
     * four commands through the static scriptRunner. The whole step is skipped when the folder
     * does not exist. It needs scriptRunner to be non-null, which the wait in runCommandWithParams
     * checks before this is called.
     */
    private void setFolderPermissions() {
        final String s = File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "persistmgr";
        if (new File(s).exists()) {
            Log.i("MxPersistCSPService", "Change permission/owner for folder");
            MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", s);
            MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", s);
            // The trailing wildcard targets the folder's entries; the first two commands handle
            // the folder itself.
            MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", s + File.separator + "*");
            MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", s + File.separator + "*");
        }
    }
    
    @Override
    public String queryCommand(final String request) {
        if (DebugFlags.debugLogging) {
            Log.d("MxPersistCSPService", "processXML: received Mx framework request: sRequest=" + request);
        }
        final HashMap map = new HashMap();
        return this.service.lastValue = this.runCommandWithParams(request, map);
    }
    
    @Override
    public String runCommandWithParams(final String request, final Map map) {
        Log.i("MxPersistCSPService", "postprocessXMLRequest: XmlParser version: " + VersionUtil.getVersion());
        if (DebugFlags.debugLogging) {
            Log.d("MxPersistCSPService", "processXmlRequest: received Mx framework request: sRequest=" + request);
        }
        int retries = 0;
        // The package lookup only feeds a log line, and any failure is swallowed so it never
        // blocks the request.
        try {
            final PackageInfo packageInfo = this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0);
            if (DebugFlags.infoLogging) {
                Log.i("MxPersistCSPService", "persistmgr version: " + packageInfo.versionName);
            }
        }
        catch (Exception ex) {}
        // wait up to one second for the Connect proxy and the script runner
        while ((this.service.helper.getRunner() == null || MxPersistCSPService.scriptRunner == null) && retries < 10) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++retries;
        }
        // After 10 tries of 100 ms, a missing proxy or script runner ends the request with an
        // error. This happens before the caller check.
        if (this.service.helper.getRunner() == null || MxPersistCSPService.scriptRunner == null) {
            // The error is built on the raw request, because no version normalization has happened
            // yet.
            final DeviceInfo requestXml = new DeviceInfo(request);
            if (DebugFlags.errorLogging) {
                Log.e("MxPersistCSPService", "### PersistMgr Connect service is not ready");
            }
            return VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Connect Proxy service is not ready").toString();
        }
        // requestXml is reassigned as processing goes on: it gets its version set and has query
        // results merged in. Each later error reply and the exception handler build on its current
        // value.
        DeviceInfo requestXml = new DeviceInfo(request);
        try {
            // The caller check comes before the permission changes and any state change, so an
            // unauthorized caller changes nothing.
            if (!this.service.isCallerMxmf()) {
                final DeviceInfo error = VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Caller is Unauthorized");
                if (DebugFlags.errorLogging) {
                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error.toString());
                }
                return error.toString();
            }
            this.setFolderPermissions();
            String allBuiltInRegistered = "";
            int errorCount = 0;
            if (DebugFlags.debugLogging) {
                Log.d("MxPersistCSPService", "processXmlRequest: " + map);
            }
            // A missing key leaves an empty string, which matches neither "true" nor "1" in the
            // comparisons below.
            if (map.containsKey("AllBuildInCSPRegistered")) {
                allBuiltInRegistered = map.get("AllBuildInCSPRegistered").toString();
            }
            String reapplyByPersistMgr;
            if (map.containsKey("ReapplyByPersistMgr")) {
                reapplyByPersistMgr = map.get("ReapplyByPersistMgr").toString();
            }
            else {
                reapplyByPersistMgr = "";
            }
            if (map.containsKey("ErrorInResults")) {
                // A non-numeric ErrorInResults throws NumberFormatException. The outer catch turns
                // it into an "Exception caught" error reply.
                errorCount = Integer.parseInt(map.get("ErrorInResults").toString());
            }
            // The first registration signal marks the service as started and stops the start timer
            // and any later timer use. It binds the framework if needed and replies with the
            // version, ignoring the request body.
            if (allBuiltInRegistered.equalsIgnoreCase("true") && !MxPersistCSPService.serviceStarted) {
                if (DebugFlags.debugLogging) {
                    Log.d("MxPersistCSPService", "Set bInitDone to true");
                }
                MxPersistCSPService.serviceStarted = true;
                // The timer is cancelled only when StartPersistCSPService reports it as pending.
                if (StartPersistCSPService.servicePending) {
                    if (DebugFlags.debugLogging) {
                        Log.d("MxPersistCSPService", "Cancel the timer");
                    }
                    StartPersistCSPService.timer.cancel();
                }
                MxPersistCSPService.allowTimer = false;
                if (this.service.mxmfService == null) {
                    this.service.bindMxFramework();
                }
                // Builds a small document that queries the PersistMgr Version parm, so the reply
                // is whatever handleVersionRequest fills in.
                final DeviceInfo versionQuery = new DeviceInfo(DeviceInfo.openDocument() + DeviceInfo.openCharacteristic("PersistMgr") + DeviceInfo.parmQuery("Version") + DeviceInfo.closeCharacteristic() + DeviceInfo.closeDocument());
                return this.service.persistManager.handleVersionRequest(versionQuery);
            }
            // Later signals skip the timer and binding steps but give the same version reply.
            if (allBuiltInRegistered.equalsIgnoreCase("true") && MxPersistCSPService.serviceStarted) {
                if (DebugFlags.debugLogging) {
                    Log.d("MxPersistCSPService", "Timer already ran out. XMLs will not be reapplied again. Return version number");
                }
                final DeviceInfo versionQuery = new DeviceInfo(DeviceInfo.openDocument() + DeviceInfo.openCharacteristic("PersistMgr") + DeviceInfo.parmQuery("Version") + DeviceInfo.closeCharacteristic() + DeviceInfo.closeDocument());
                return this.service.persistManager.handleVersionRequest(versionQuery);
            }
            // A request that isLegacyVersion rejects is refused, and the error reply is stamped
            // with version 4.4.
            if (!this.service.isLegacyVersion(requestXml)) {
                final DeviceInfo error = VersionUtil.setVersion(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "The DSD version is higher than current supported DSD"), "PersistMgr", "4.4");
                if (DebugFlags.errorLogging) {
                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error.toString());
                }
                return error.toString();
            }
            // From here on the request is treated as version 4.4.
            requestXml = VersionUtil.setVersion(requestXml, "PersistMgr", "4.4");
            // When VersionUtil.isQuery reports a PersistMgr query, the else branch answers it.
            // Everything else is validated here and then sent to a query path or an action.
            if (!VersionUtil.isQuery(requestXml, "PersistMgr")) {
                // A null PersistAction marks a detail query instead of an action. Many checks
                // below fire only when an action is present.
                final String persistAction = VersionUtil.getParmValue(requestXml, "PersistAction");
                final DeviceInfo[] children = VersionUtil.getCharacteristics(requestXml, "PersistMgr");
                // With no inner characteristic, any change made by handleVersionRequest is the reply.
                // Otherwise a request holding a Version parm is echoed unchanged, and anything
                // else is missing persist-details.
                if (children.length <= 0) {
                    final String queryResult = this.service.persistManager.handleVersionRequest(requestXml);
                    if (!queryResult.equals(requestXml.toString())) {
                        return queryResult;
                    }
                    if (!Arrays.asList(VersionUtil.getParmNames(requestXml, "PersistMgr")).contains("Version")) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "persist-details is missing"), "PersistMgr", "PersistAction", persistAction, "persist-details is missing");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                    // Returns the caller's original string, not the 4.4-stamped requestXml.
                    return request;
                }
                // Rejecting more than one child means children[0] below is always the single inner
                // characteristic.
                if (children.length > 1) {
                    final String error = VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Only one inner characteristic can be supported").toString();
                    if (DebugFlags.errorLogging) {
                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                    }
                    return error;
                }
                final String persistAsName = VersionUtil.getParmValue(children[0], "PersistAsName");
                // Name checks run only with an action. A query may carry a null or empty name and
                // passes it on as it is.
                if (persistAction != null) {
                    if (persistAsName == null) {
                        final String error = VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAsName value is null").toString();
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                    if (persistAsName.equals("")) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAsName value was not valid."), "PersistMgr", "PersistAsName", persistAsName, "PersistAsName value was not valid.");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                // An empty PersistAsVersion is allowed when no action is given. A non-empty value
                // is normalized by padTwoDigits before it is stored or matched.
                String persistAsVersion = VersionUtil.getParmValue(children[0], "PersistAsVersion");
                if (persistAsVersion != null) {
                    if (persistAsVersion.equals("")) {
                        if (persistAction != null) {
                            final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAsVersion value was not valid."), "PersistMgr", "PersistAsVersion", persistAsVersion, "PersistAsVersion value was not valid.");
                            if (DebugFlags.errorLogging) {
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                            }
                            return error;
                        }
                    }
                    else {
                        persistAsVersion = this.service.persistManager.padTwoDigits(persistAsVersion);
                    }
                }
                else if (persistAction != null) {
                    final String error = VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAsVersion value is null").toString();
                    if (DebugFlags.errorLogging) {
                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                    }
                    return error;
                }
                final String persistAsOrder = VersionUtil.getParmValue(children[0], "PersistAsOrder");
                // order is -1 when there is no action and 99 when an action has no PersistAsOrder.
                // parseOrder marks a bad value with Integer.MAX_VALUE, which is rejected. For
                // example, action "2" with no PersistAsOrder gives 99.
                int order = -1;
                if (persistAsOrder != null && persistAction != null) {
                    order = this.service.persistManager.parseOrder(persistAsOrder);
                    if (order == Integer.MAX_VALUE) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAsOrder value was not valid."), "PersistMgr", "PersistAsOrder", persistAsOrder, "PersistAsOrder value was not valid.");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                else if (persistAction != null) {
                    order = 99;
                }
                final String persistIfError = VersionUtil.getParmValue(children[0], "PersistIfError");
                // "False" or "0" gives 0, and "True" or "1" gives 1; the words are matched
                // case-insensitively, so "TRUE" gives 1. Any other value is an error only with an
                // action; without one the flag stays 1. A missing value is an error only for
                // action "1", so actions 2 to 4 keep 1.
                int persistIfErrorFlag = 1;
                if (persistIfError != null) {
                    if (!persistIfError.equalsIgnoreCase("False") && !persistIfError.equals("0")) {
                        if (!persistIfError.equalsIgnoreCase("True") && !persistIfError.equals("1")) {
                            if (persistAction != null) {
                                final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistIfError value was not valid."), "PersistMgr", "PersistIfError", persistIfError, "PersistIfError value was not valid.");
                                if (DebugFlags.errorLogging) {
                                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                                }
                                return error;
                            }
                        }
                        else {
                            persistIfErrorFlag = 1;
                        }
                    }
                    else {
                        persistIfErrorFlag = 0;
                    }
                }
                else if (persistAction != null && persistAction.equals("1")) {
                    final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistIfError value was null."), "PersistMgr", "PersistIfError", persistIfError, "PersistIfError value was null.");
                    if (DebugFlags.errorLogging) {
                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                    }
                    return error;
                }
                final String profileMethodValue = VersionUtil.getParmValue(children[0], "ProfileMethod");
                // ProfileMethod defaults to 3 when absent. A parsed value outside 1 to 3, such as
                // "4", gets the range error. Text that does not parse, such as "x", gets the
                // invalid-value error. "02" parses to 2 and is accepted.
                int profileMethod = 3;
                if (profileMethodValue != null) {
                    try {
                        profileMethod = Integer.parseInt(profileMethodValue);
                        if (profileMethod != 1 && profileMethod != 2 && profileMethod != 3) {
                            final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "ProfileMethod must be 1, 2, or 3."), "PersistMgr", "ProfileMethod", profileMethodValue, "ProfileMethod must be 1, 2, or 3.");
                            if (DebugFlags.errorLogging) {
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                            }
                            return error;
                        }
                    }
                    catch (NumberFormatException ex) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "ProfileMethod is an invalid value."), "PersistMgr", "ProfileMethod", profileMethodValue, "ProfileMethod is an invalid value.");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                final String profileFile = VersionUtil.getParmValue(children[0], "ProfileFile");
                // Both validators return an empty string when they accept the input, or a ready
                // error reply that is returned as is. They run for queries as well as actions.
                String validation = this.service.persistManager.validateProfileFile(requestXml, profileMethod, profileFile);
                if (!validation.equals("")) {
                    return validation;
                }
                final String profileData = VersionUtil.getParmValue(children[0], "ProfileData");
                validation = this.service.persistManager.validateProfileData(requestXml, profileMethod, profileData);
                if (!validation.equals("")) {
                    return validation;
                }
                // Query path: there is no action, so the inner characteristic is read as a set of
                // queries on a stored entry.
                if (persistAction == null) {
                    // Runs once, since exactly one child remains. A child not named
                    // persist-details is replaced by an error version, and the loop ends early so
                    // that document goes straight to the final version step.
                    for (int i = 0; i < children.length; i++) {
                        final String[] characteristicNames = VersionUtil.getCharacteristicNames(children[i]);
                        if (!characteristicNames[0].equals("persist-details")) {
                            final DeviceInfo error = VersionUtil.addCharacteristicError(children[i], characteristicNames[0], "Insupported characteristic name");
                            requestXml = VersionUtil.replaceCharacteristic(requestXml, characteristicNames[0], error);
                            break;
                        }
                        final String[] parmQueries = VersionUtil.getParmQueryNames(children[i], "persist-details");
                        final String[] characteristicQueries = VersionUtil.getCharacteristicQueryNames(children[i]);
                        // A persist-details block with neither parm nor characteristic queries is
                        // neither a query nor an action, so it is reported as a missing
                        // PersistAction. The check needs both arrays to be non-null.
                        if (parmQueries != null && characteristicQueries != null && parmQueries.length == 0 && characteristicQueries.length == 0) {
                            final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAction is missing"), "PersistMgr", "PersistAsName", persistAsName, "PersistAction is missing");
                            if (DebugFlags.errorLogging) {
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                            }
                            return error;
                        }
                        // A characteristic query on persist-details merges the stored details for
                        // the named entry into requestXml.
                        if (characteristicQueries != null && characteristicQueries.length > 0 && characteristicQueries[0].equals("persist-details")) {
                            requestXml = this.service.persistManager.queryPersistDetails(requestXml, children[0], persistAsName);
                        }
                        if (parmQueries != null && parmQueries.length > 0) {
                            // PersistAsName is the lookup key for the stored entry, so it cannot
                            // be the thing queried.
                            if (Arrays.asList(parmQueries).contains("PersistAsName")) {
                                final String error = VersionUtil.addParmQueryError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "PersistAsName cannot be a parm query"), "PersistAsName", "PersistAsName cannot be a parm query");
                                if (DebugFlags.errorLogging) {
                                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                                }
                                return error;
                            }
                            // The answers come back as an array passed to setParmValues with
                            // parmQueries. A null result leaves requestXml unchanged.
                            final String[] parmValues = this.service.persistManager.getPersistAttributes(persistAsName, parmQueries);
                            if (parmValues != null) {
                                // getPersistAttributes signals an unknown name with
                                // "ErrorNameNotFound" in the first slot.
                                if (parmValues[0].equals("ErrorNameNotFound")) {
                                    final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "An XML with the specified name was not found."), "PersistMgr", "PersistAsName", persistAsName, "An XML with the specified name was not found.");
                                    if (DebugFlags.errorLogging) {
                                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                                    }
                                    return error;
                                }
                                requestXml = new DeviceInfo(VersionUtil.setParmValues(requestXml, parmQueries, parmValues));
                            }
                        }
                    }
                    // The merged document goes through handleVersionRequest once more before it
                    // becomes the reply.
                    final String resolved = this.service.persistManager.handleVersionRequest(requestXml);
                    // A null result from handleVersionRequest keeps the current requestXml.
                    if (resolved != null) {
                        requestXml = new DeviceInfo(resolved);
                    }
                    // Query replies are returned without updating lastValue here; queryCommand
                    // stores them when it is the entry point.
                    return requestXml.toString();
                }
                // Action 1 adds an entry. When ReapplyByPersistMgr is "1", this block is skipped
                // and the final else-if lets the request through, so a reapplied document is
                // acknowledged without being added again.
                if (persistAction.equals("1") && !reapplyByPersistMgr.equalsIgnoreCase("1")) {
                    // Clearing reapplyXmls first means a connection made by the bind below will
                    // not start a ReapplyTask in the connection callback.
                    this.service.reapplyXmls = false;
                    if (this.service.mxmfService == null) {
                        this.service.bindMxFramework();
                    }
                    // With ErrorInResults at 1 or more, the add is refused unless PersistIfError
                    // says True or 1. For example, ErrorInResults=2 with PersistIfError=False
                    // returns this error and stores nothing.
                    if (errorCount >= 1 && !persistIfError.equalsIgnoreCase("True") && !persistIfError.equalsIgnoreCase("1")) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Errors found and PersistIfError is false. XML was not added."), "PersistMgr", "PersistAction", "1", "Errors found and PersistIfError is false. XML was not added.");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                    // The new entry takes the index count+1: three stored entries give index 4,
                    // and a null list gives 1.
                    int entryCount = this.service.persistManager.getAllEntries() != null ? this.service.persistManager.getAllEntries().size() : 0;
                    final PersistEntry persistEntry = new PersistEntry(++entryCount, persistAsName, persistAsVersion, MxPersistCSPService.persistMgrDir, order, persistIfErrorFlag, 1, profileMethod, profileFile, profileData);
                    DeviceInfo xmlToPersist = null;
                    // The XML to store depends on the method. Method 1 decodes ProfileData, and
                    // null means decoding failed. Method 2 reads the file named by ProfileFile,
                    // and null means it could not be read. Method 3 takes the InputXML map value
                    // or the request itself.
                    if (profileMethod == 1) {
                        final String decoded = VersionUtil.decodeXml(profileData);
                        if (decoded == null) {
                            final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Error in decoding the XML."), "PersistMgr", "ProfileData", profileData, "Error in decoding the XML.");
                            if (DebugFlags.errorLogging) {
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                            }
                            return error;
                        }
                        xmlToPersist = new DeviceInfo(decoded);
                    }
                    else if (profileMethod == 2) {
                        final String fileContent = VersionUtil.readFile(profileFile);
                        if (fileContent == null) {
                            final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "XML file to persist was not found."), "PersistMgr", "ProfileFile", profileFile, "XML file to persist was not found.");
                            if (DebugFlags.errorLogging) {
                                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                            }
                            return error;
                        }
                        xmlToPersist = new DeviceInfo(fileContent);
                    }
                    else if (profileMethod == 3) {
                        if (map.containsKey("InputXML")) {
                            xmlToPersist = new DeviceInfo(map.get("InputXML").toString());
                            // Fewer than two characteristic names means the input holds nothing
                            // beyond a single characteristic, so there is nothing to store.
                            if (VersionUtil.getCharacteristicNames(xmlToPersist).length < 2) {
                                final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "No other characteristics to persist were found"), "PersistMgr", "PersistAction", "1", "No other characteristics to persist were found");
                                if (DebugFlags.errorLogging) {
                                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                                }
                                return error;
                            }
                        }
                        else {
                            // Without InputXML the request itself, stamped with 4.4, is what gets
                            // stored.
                            xmlToPersist = requestXml;
                        }
                    }
                    final String addResult = this.service.persistManager.addOrReplaceXml(persistEntry, xmlToPersist);
                    // addOrReplaceXml returns "OK" on success. Any other text becomes the error message.
                    if (!addResult.equals("OK")) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", addResult), "PersistMgr", "PersistAction", "1", addResult);
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                else if (persistAction.equals("2")) {
                    // Actions 2 to 4 build the entry with a fixed index of 1; only action 1
                    // computes an index.
                    final String removeResult = this.service.persistManager.removeXml(new PersistEntry(1, persistAsName, persistAsVersion, MxPersistCSPService.persistMgrDir, order, persistIfErrorFlag, 1, profileMethod, profileFile, profileData));
                    if (!removeResult.equals("OK")) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", removeResult), "PersistMgr", "PersistAction", "2", removeResult);
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                else if (persistAction.equals("3")) {
                    // updateEntry returns 0 on failure and Integer.MAX_VALUE when no entry
                    // matches. Any other value counts as success. The state argument is 1 to
                    // enable here and 0 to disable in action 4.
                    final int enableResult = this.service.persistManager.updateEntry(new PersistEntry(1, persistAsName, persistAsVersion, MxPersistCSPService.persistMgrDir, order, persistIfErrorFlag, 1, profileMethod, profileFile, profileData));
                    if (enableResult == 0) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Error enabling XML"), "PersistMgr", "PersistAction", "3", "Error enabling XML");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                    if (enableResult == Integer.MAX_VALUE) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "The XML was not found"), "PersistMgr", "PersistAction", "3", "The XML was not found");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                else if (persistAction.equals("4")) {
                    final int disableResult = this.service.persistManager.updateEntry(new PersistEntry(1, persistAsName, persistAsVersion, MxPersistCSPService.persistMgrDir, order, persistIfErrorFlag, 0, profileMethod, profileFile, profileData));
                    if (disableResult == 0) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Error disabling XML"), "PersistMgr", "PersistAction", "4", "Error disabling XML");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                    if (disableResult == Integer.MAX_VALUE) {
                        final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "The XML was not found"), "PersistMgr", "PersistAction", "4", "The XML was not found");
                        if (DebugFlags.errorLogging) {
                            Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                        }
                        return error;
                    }
                }
                else if (!persistAction.equals("1") || !reapplyByPersistMgr.equalsIgnoreCase("1")) {
                    final String error = VersionUtil.addParmError(VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Incorrect action"), "PersistMgr", "PersistAction", persistAction, "Incorrect action");
                    if (DebugFlags.errorLogging) {
                        Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
                    }
                    return error;
                }
                // After a successful action, the 4.4-stamped request becomes both the stored
                // lastValue and the reply.
                this.service.lastValue = requestXml.toString();
            }
            else {
                final String[] queryNames = VersionUtil.getCharacteristicQueryNames(requestXml);
                // Only a query whose single characteristic query is PersistMgr rebuilds lastValue
                // from the full entry list.
                if (1 == queryNames.length && queryNames[0].equals("PersistMgr")) {
                    if (DebugFlags.debugLogging) {
                        Log.d("MxPersistCSPService", "processXmlRequest: mMxPersistCSPSResponseString = " + this.service.lastValue);
                    }
                    final DeviceInfo entries = this.service.persistManager.buildAllPersistResponse();
                    // A null list from buildAllPersistResponse becomes an "Error querying XMLs"
                    // reply that is also stored in lastValue.
                    if (entries != null) {
                        this.service.lastValue = entries.toString();
                    }
                    else {
                        this.service.lastValue = VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Error querying XMLs").toString();
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception in the body becomes an error built on requestXml as it stood when the
            // exception was thrown, so it may already carry version 4.4 or merged query results.
            final DeviceInfo error = VersionUtil.addCharacteristicError(requestXml, "PersistMgr", "Exception caught: " + ex.toString());
            if (DebugFlags.errorLogging) {
                Log.e("MxPersistCSPService", "processXmlRequest: sError = " + error);
            }
            return error.toString();
        }
        if (DebugFlags.debugLogging) {
            Log.d("MxPersistCSPService", "processXmlRequest: mMxPersistCSPSResponseString = " + this.service.lastValue);
        }
        return this.service.lastValue;
    }
    
    @Override
    public String runCommand(final String request) {
        // Same path as queryCommand, so this entry point also runs with an empty map and stores
        // its reply in lastValue.
        return this.queryCommand(request);
    }
}
