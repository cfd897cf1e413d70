package com.symbol.mxmf.csp.persistmgr;

import android.content.Context;
import android.util.Log;

import com.symbol.xml.parser.DeviceInfo;
import com.symbol.xml.parser.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages persisted XML files, one per name, stored under persistDir as "OO-name-version.xml" with
 * a matching record in store. The file and the record are kept in step by the add, replace and
 * remove methods.
 */
public class PersistManager
{
    static Context appContext;
    private final XmlRecordDatabase store;
    public static Map cache = new HashMap<>();
    private final String persistDir = File.separator + "enterprise" + File.separator + "usr" + 
            File.separator +"persist" + File.separator + "persistmgr";
    String characteristicType = "PersistMgr";

    public PersistManager(Context context)
    {
        // appContext is static, so every new PersistManager replaces the context that
        // handleVersionRequest uses.
        appContext = context;
        store = new XmlRecordDatabase(appContext);
    }
    
    //Copies a single file, creating the destination file and its parent directories if needed
    private static void copyFile(File sourceFile, File destFile) throws IOException
    {
        	// Missing parent directories are created before the output stream opens, so copying
        	// into a new tree works.
        	if(!destFile.getParentFile().exists()){
        		destFile.getParentFile().mkdirs();
        	}
        	// An existing destination is truncated by FileOutputStream, so copying always
        	// overwrites.
        	if(!destFile.exists())
        		destFile.createNewFile();

        FileChannel source = null;
        FileChannel destination = null;

        try
        {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes, starting at position 0 of the destination.
            destination.transferFrom(source, 0, source.size());
        }
        finally
        {
            // The finally block closes both channels even when the transfer throws.
            if (source != null)
            {
                source.close();
            }

            if (destination != null)
            {
                destination.close();
            }
        }
    }

    //Save an xml with name 'name', version 'version' in ...persistdir\persistmgr dir with
    //all the contents given by the DeviceInfo persistxml. The name of the xml file is in the
    //format XX-name-version.xml where XX is the order padded with 10s digit.
    //The XX is read from the same order argument given.
    //This method is called if this version
    //is originally the only version and if it is an update to an existing version.
    //Returns "OK" in case of success or "Error adding XML file" in case of failure.
    private String saveXml(PersistEntry newxml, DeviceInfo persistxml)
    {
    	// Any exception below, including from the path check, ends as "Error adding XML file".
    	String returnStr = "";
        try
        {
            //Save as file
            String sOrder = Integer.toString(newxml.getOrder());
            // Orders become two-digit prefixes. For example, 7 becomes "07", 12 stays "12", and
            // 100 becomes "99". Order 7, name "wifi" and version "2" give "07-wifi-2.xml".
            if (sOrder.length() == 1)
            {
                sOrder = "0" + sOrder;
            }
            else if (sOrder.length() < 1 || sOrder.length() > 2)
            {
                sOrder = "99";
            }

            String filename = sOrder + "-" + newxml.getName() + "-" + newxml.getVersion() + ".xml";
            String fullpath = persistDir + File.separator + filename;
            // The path is checked before writing, so a name or version holding separators or ".."
            // cannot place the file outside persistDir.
            if (!isInsidePersistDir(new File(fullpath)))
            {
                return "Error adding XML file";
            }

            VersionUtil.writeToFile(fullpath, persistxml);
            // The outcome of chmod and chown is not checked; "OK" is returned once the write
            // succeeds.
            MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", fullpath);//Change rights to 770 to give access to member of the group system too.
            MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", fullpath);//Change ownership to system
            returnStr = "OK";
        } 
        catch (Exception e)
        {
        	e.getStackTrace();
            returnStr = "Error adding XML file";
        }
        return returnStr;
    }

    /**
     * Copies inPath into outPath/<last part of inPath>, so a directory is recreated under outPath
     * rather than merged into it. Each call catches its own errors, so one failing child does not
     * stop its siblings.
     */
    private static void copyRecursive(String inPath, String outPath)
    {
        try
        {
            File in = new File(inPath);
            File out = new File(outPath, in.getName());

            if (in.isDirectory())
            {
                // list() returns null for an unreadable directory; the resulting exception is
                // caught and nothing under it is copied.
                for (String s : in.list())
                {
                    copyRecursive(new File(in, s).getPath(), out.getPath());
                }
            }
            else
            {
                copyFile(in, out);
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //Delete xml from persistmgr dir. Returns true if the file
    //was successfully deleted and false otherwise.
    //A version of name given by the name, version and order argument is deleted.
    //The full filename is in the format XX-name-version.xml where the XX is the
    //order 10digit padded.
    private boolean deleteXml(PersistEntry deletexml)
    {
    	boolean iRet = true;
        try
        {
            String sOrder = Integer.toString(deletexml.getOrder());

            // Only single-digit orders are padded here. The file name is built from the given
            // entry's order and version, so pass the stored record to delete the file that was
            // saved.
            if (sOrder.length() == 1)
            {
                sOrder = "0" + sOrder;
            }

            String filename = sOrder + "-" + deletexml.getName() + "-" + deletexml.getVersion() + ".xml";
            File file = new File(persistDir, filename);
            if (!isInsidePersistDir(file))
            {
                return false;
            }

            // A file that is already gone counts as deleted, so its record can still be removed or
            // replaced.
            if (file.exists())
            {
                iRet = file.delete();
            }
        }
        catch (Exception e)
        {
            e.getMessage();
            iRet = false;
        }
        
        return iRet;
    }

    //Returns true if the given file resolves to a location inside the persistmgr dir.
    private boolean isInsidePersistDir(File file) throws IOException
    {
        String base = new File(persistDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended so that the base itself and siblings such as "persistmgr2" do
        // not match the prefix.
        return target.startsWith(base + File.separator);
    }

    //Creates the xml response to the query-details request. The attributes of the response are filled
    //from the database.
    //Returns the response xml.
    public DeviceInfo queryPersistDetails(DeviceInfo initialquery, DeviceInfo result,
    		String xmlname)
    {
    	// Returns null if building the response throws.
    	DeviceInfo returninfo = null;
        PersistEntry xml = store.loadRecord(xmlname);
        if (xml == null) {
        	String error = "The XML could not be found";
        	// An unknown name yields the original query merged with a characteristic error and a
        	// parm error on PersistAsName.
        	returninfo = VersionUtil.mergeCharacteristic(initialquery, "persist-details", VersionUtil.addParmError(VersionUtil.addCharacteristicError(result, "persist-details", error), "persist-details", "PersistAsName", xmlname, error));
        } else {
            try
            {
            	StringBuilder sb = new StringBuilder();

                sb.append(DeviceInfo.openDocument());
                sb.append(DeviceInfo.openCharacteristic("PersistMgr"));
                sb.append(DeviceInfo.parm("PersistAction", "1"));
                //Add persist-details parm-query
                sb.append(DeviceInfo.openCharacteristic("persist-details"));
                sb.append(DeviceInfo.parm("PersistAsName", xml.getName()));
                sb.append(DeviceInfo.parm("PersistAsVersion", xml.getVersion()));
                sb.append(DeviceInfo.parm("PersistAsOrder", Integer.toString(xml.getOrder())));
                if (xml.getIfError() == 1) {
                	sb.append(DeviceInfo.parm("PersistIfError", "true"));
                } else {
                	sb.append(DeviceInfo.parm("PersistIfError", "false"));
                }
                sb.append(DeviceInfo.parm("ProfileMethod", Integer.toString(xml.getProfileMethod())));
                // ProfileData takes precedence; ProfileFile is reported only when there is no
                // ProfileData.
                if (xml.getProfileData() != null) {
                	sb.append(DeviceInfo.parm("ProfileData", xml.getProfileData()));
                } else if (xml.getProfileFile() != null) {
                	sb.append(DeviceInfo.parm("ProfileFile", xml.getProfileFile()));
                }
        		
                sb.append(DeviceInfo.closeCharacteristic());
                sb.append(DeviceInfo.closeCharacteristic());

                // An entry with action 0 gets a second PersistMgr block with PersistAction 4,
                // carrying only name, version and order.
                if (xml.getReapply() == 0) {//if an action is required, send a message to perform it, otherwise it's a normal entry
                    sb.append(DeviceInfo.openCharacteristic("PersistMgr"));
                    sb.append(DeviceInfo.parm("PersistAction", "4"));
                    //Add persist-details parm-query
                    sb.append(DeviceInfo.openCharacteristic("persist-details"));
                    sb.append(DeviceInfo.parm("PersistAsName", xml.getName()));
                    sb.append(DeviceInfo.parm("PersistAsVersion", xml.getVersion()));
                    sb.append(DeviceInfo.parm("PersistAsOrder", Integer.toString(xml.getOrder())));
                    sb.append(DeviceInfo.closeCharacteristic());
                    sb.append(DeviceInfo.closeCharacteristic());
                }

                returninfo = new DeviceInfo(sb.append(DeviceInfo.closeDocument()).toString());
            } catch (Exception e)
            {
                e.getMessage();
            }
        }

        return returninfo;
    }

    /**
     * If the request names a "Version" parm, it is filled with the app's versionName. Otherwise
     * the request is returned unchanged as a string.
     */
    public String handleVersionRequest(DeviceInfo infile)
    {
        String sRet = "";
        String[] sValueAttrs =
        {
            "Version"
        };
        String[] sValues = new String[sValueAttrs.length];
        String[] sErrorAttrs =
        {
            ""
        };
        String[] sReasonAttrs =
        {
            "Could not return version", "Could not return version", "Could not return version"
        };
        String sType = "PersistMgr";
        String[] sParmNames = VersionUtil.getParmNames(infile, sType);
        if ((Arrays.asList(sParmNames)).contains("Version"))
        {
            try
            {
                sValues[0] = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;

                if (sValues[0] == null) //A missing version name is treated as a failure
                {
                    // Routes a null versionName into the same error response as a lookup failure.
                    throw new Exception();
                }
                sRet = VersionUtil.setParmValues(infile, sValueAttrs, sValues);
            } catch (Exception e2)
            {
                DeviceInfo errInfo = VersionUtil.withParmValues(infile, sParmNames, sErrorAttrs);
                DeviceInfo errInfo1 = VersionUtil.addCharacteristicError(errInfo, sType, sReasonAttrs[0]);
                sRet = VersionUtil.markParmError(errInfo1, sValueAttrs[0], sReasonAttrs[0]);
                if (DebugFlags.errorLogging)
                {
                    Log.e("MxPersistCSPService", "processXmlRequest: sError = " + sRet);
                }
            }
        } else
        {
            sRet = infile.toString();
        }
        
        return sRet;
    }

    //Return true if the store has been initialized
    public boolean isReady()
    {
        return (store != null);
    }

    //Get the attributes specified in the request from the database for the given name.
    public String[] getPersistAttributes(String name, String[] attributes)
    {
    	// For an unknown name, only slot 0 is set to "ErrorNameNotFound". For a known name,
    	// unrecognised attribute names leave their slots null. Names are matched
    	// case-insensitively.
    	String returnedvalues[] = new String[attributes.length];
        PersistEntry xml = store.loadRecord(name);
        if (xml == null) {
        	returnedvalues[0] = "ErrorNameNotFound";
        } else {
            for (int i = 0; i < attributes.length; i++) {
            	if (attributes[i].equalsIgnoreCase("PersistAsVersion")) {
            		returnedvalues[i] = xml.getVersion();
            	} else if (attributes[i].equalsIgnoreCase("PersistAsOrder")) {
                    returnedvalues[i] = Integer.toString(xml.getOrder());
            	} else if (attributes[i].equalsIgnoreCase("PersistIfError")) {
                    // Returned as the raw integer, unlike the "true"/"false" used in the detail
                    // responses.
                    returnedvalues[i] = Integer.toString(xml.getIfError());
            	} else if (attributes[i].equalsIgnoreCase("ProfileMethod")) {
                    returnedvalues[i] = Integer.toString(xml.getProfileMethod());
            	} else if (attributes[i].equalsIgnoreCase("ProfileData")) {
                    returnedvalues[i] = xml.getProfileData();
            	} else if (attributes[i].equalsIgnoreCase("ProfileFile")) {
                    returnedvalues[i] = xml.getProfileFile();
            	}
        	}
        }
        return returnedvalues;
    }

    //Update xml in db. 
    public int updateEntry(PersistEntry xml)
    {
    	int result;
        // Profile method, data and file are copied from the stored record, so an update never
        // changes them. Returns Integer.MAX_VALUE when the name is not stored; otherwise it
        // returns the result of store.updateRecord.
        PersistEntry tempxml = store.loadRecord(xml.getName());
        if (tempxml != null) {
        	xml.setProfileData(tempxml.getProfileData());
        	xml.setProfileFile(tempxml.getProfileFile());
        	xml.setProfileMethod(tempxml.getProfileMethod());
        	result = store.updateRecord(xml);
        } else {
        	result = Integer.MAX_VALUE;
        }
        
        return result;
    }
    
    //Check that the data file given with the query are not exclusive and are not 
    //set empty. Return an error response or the empty string if they are valid.
    public String validateProfileFile(DeviceInfo initialquery, int profileMethod, String profileFile) {
    	String returnStr = "";
    	if (profileFile == null && profileMethod == 2) {
    		// There is no value to attach, so only a characteristic error is added here, without a
    		// parm error.
    		returnStr = VersionUtil.addCharacteristicError(initialquery, characteristicType, "ProfileFile value is null").toString();
    		if(DebugFlags.errorLogging)
        		Log.e("MxPersistCSPService", "processXmlRequest: sError = " + returnStr);
    	} else if (profileFile != null && profileMethod != 2) {
    		DeviceInfo errInfo = VersionUtil.addCharacteristicError(initialquery, characteristicType, "ProfileFile should not be present when ProfileMethod is not 2.");
        	returnStr = VersionUtil.addParmError(errInfo, characteristicType, "ProfileFile", profileFile, "ProfileFile should not be present when ProfileMethod is not 2.");
        	if(DebugFlags.errorLogging)
        		Log.e("MxPersistCSPService", "processXmlRequest: sError = " + returnStr);
    	} else if (profileFile != null && profileFile.equals("") && profileMethod == 2) {
    		DeviceInfo errInfo = VersionUtil.addCharacteristicError(initialquery, characteristicType, "ProfileFile value was not valid.");
        	returnStr = VersionUtil.addParmError(errInfo, characteristicType, "ProfileFile", profileFile, "ProfileFile value was not valid.");
        	if(DebugFlags.errorLogging)
        		Log.e("MxPersistCSPService", "processXmlRequest: sError = " + returnStr);
    	}
    	return returnStr;
    }
    
    //Check that the data file given with the query are not exclusive and are not 
    //set empty. Return an error response or the empty string if they are valid.
    public String validateProfileData(DeviceInfo initialquery, int profileMethod, String profileData) {
    	String returnStr = "";
    	if (profileData == null && profileMethod == 1) {
    		returnStr = VersionUtil.addCharacteristicError(initialquery, characteristicType, "ProfileData value is null").toString();
    		if(DebugFlags.errorLogging)
        		Log.e("MxPersistCSPService", "processXmlRequest: sError = " + returnStr);
    	} else if (profileData != null && profileMethod != 1) {
        	DeviceInfo errInfo = VersionUtil.addCharacteristicError(initialquery, characteristicType, "ProfileData should not be present when ProfileMethod is not 1.");
        	returnStr = VersionUtil.addParmError(errInfo, characteristicType, "ProfileData", profileData, "ProfileData should not be present when ProfileMethod is not 1.");
        	if(DebugFlags.errorLogging)
        		Log.e("MxPersistCSPService", "processXmlRequest: sError = " + returnStr);
    	} else if (profileData != null && profileData.equals("") && profileMethod == 1) {
    		DeviceInfo errInfo = VersionUtil.addCharacteristicError(initialquery, characteristicType, "ProfileData value was not valid.");
        	returnStr = VersionUtil.addParmError(errInfo, characteristicType, "ProfileData", profileData, "ProfileData value was not valid.");
        	if(DebugFlags.errorLogging)
        		Log.e("MxPersistCSPService", "processXmlRequest: sError = " + returnStr);
    	}
    	return returnStr;
    }
    
    //Pad with 0 at the 10 digit if it is only 1 digit; other invalid lengths become "01"
    public String padTwoDigits(String order) {
        if (order.length() == 1)
        {
        	order = "0" + order;
        }
        else if (order.length() > 2 || order.length() < 1)
        {
        	order = "01";
        }
    	
        return order;
    }
    
    //Get details of all persist XMLs
    public List<PersistEntry> getAllEntries() {
    	return store.getAllRecords();
    }
    
    //Remove XML from the file system and the SQLite DB. Return "OK" in case of success or a corresponding
    //Error message.
    public String removeXml(PersistEntry deletexml)
    {
    	String returnStr = "";
        try
        {
        	PersistEntry xml = store.loadRecord(deletexml.getName());
                if (xml != null) {
                    String storedVersion = padTwoDigits(xml.getVersion());
                    // A requested version of "" or the literal "null" skips the check. Otherwise
                    // both versions are padded first, so a stored "2" matches a request of "2" or
                    // "02".
                    if (!deletexml.getVersion().equals("null") && !deletexml.getVersion().equals("") && !storedVersion.equals(padTwoDigits(deletexml.getVersion()))) { 
                    	returnStr = "Error removing XML. The requested XML has a different version number in the database.";
                    } else {
                        if (deleteXml(xml)) {
                        	store.deleteRecord(xml);
                        	returnStr = "OK";
                        } else {
                        	returnStr = "Error removing XML file";
                        }
                    }
                } else {
                	returnStr = "Error removing XML. The requested XML was not found in the database.";
                }
        } 
        catch (Exception e)
        {
        	returnStr = "Error removing XML";
        }
        return returnStr;
    }
    
    /**
     * "" and strings longer than 2 give 99, and "5" gives 5. Non-numeric input, or a null order,
     * gives Integer.MAX_VALUE.
     */
    public int parseOrder(String order) {
    	int creationOrder = 0;
        try
        {
            if (!order.equals(""))
            {
                if (order.length() < 1 || order.length() > 2)
                {
                	order = "99";
                }
                creationOrder = Integer.parseInt(order);
            } else
            {
                creationOrder = 99;
            }
        } catch (Exception e)
        {
            e.getMessage();
            creationOrder = Integer.MAX_VALUE;
        }
        return creationOrder;
    }
    
    //Install or replace xml in push persist. Returns "OK" or any of the 
    //accompanying error messages.
    public String addOrReplaceXml(PersistEntry newxml, DeviceInfo persistxml)
    {
        //insert in database and add to vector
    	String returnStr;
        try
        {
            // The directory is created on first use. If mkdirs fails, the add does not start.
            File dir = new File(persistDir);
            if (!dir.exists())
            {
                if (!dir.mkdirs())
                {
                	returnStr = "Could not find and create directory";
                } else {
                    returnStr = addOrReplace(newxml, persistxml);
                }
            } else {
            	returnStr = addOrReplace(newxml, persistxml);
            }

        }
        catch (Exception e)
        {
        	returnStr = "Error adding the new XML"; 
        }
        return returnStr;
    }

	/**
	 * For an existing name, the new file is written first, and only then is the old one deleted,
	 * using the old order and version, unless the new file took its name. If the save fails, any
	 * partial new file of another name is removed, and the old file and record are left as they
	 * were.
	 */
	private String addOrReplace(PersistEntry newxml, DeviceInfo persistxml) {
		PersistEntry originalxml = store.loadRecord(newxml.getName());

		if (originalxml != null) //An xml with that name already exists
		{
			boolean sameFile = originalxml.getOrder() == newxml.getOrder() && originalxml.getVersion().equals(newxml.getVersion());
			String tempReturn = saveXml(newxml, persistxml);
			if (!tempReturn.equals("OK")) {
				if (!sameFile) {
					deleteXml(newxml);
				}
				return tempReturn;
			}
			if (sameFile || deleteXml(originalxml)) {
				// The result of updateRecord is not checked; "OK" is returned once the file is
				// saved.
				store.updateRecord(newxml);
				return "OK";
			} else {
				deleteXml(newxml);
				return "Error removing the original XML file";
			}
		} else {
			String tempReturn = saveXml(newxml, persistxml);
			if (tempReturn.equals("OK")) {
				store.insertRecord(newxml);
			} else {
				deleteXml(newxml);
			}
			return tempReturn;
		}
	}
    
    /**
     * The parameter is the parent of the "persistmgr" directory and shadows the field. The
     * trailing separator lets file names be appended directly.
     */
    public void setPersistFilePermissions(String persistDir)
    {
        int persistFileCount;
        String[] sFileNames;
        //Give access rights and ownership to the directory and its files
        String sFileName = persistDir + File.separator + "persistmgr" + File.separator;
        // list() returns null when the directory does not exist.
        sFileNames = new File(sFileName).list();
        persistFileCount = sFileNames.length;

        MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", sFileName);
        MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", sFileName);
        for (int i = 0; i < persistFileCount; i++)
        {
            //Change rights to 770 to give access to member of the group system too.
            MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", sFileName + sFileNames[i]);
            //Change ownership to system
            MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", sFileName + sFileNames[i]);
        }
    }
    
    public void copyPersistDirectory(String from, String to) {
    	copyRecursive(from, to);
    	// Records are rewritten after the files are copied.
    	store.rewriteAllRecords();
    }
     
    //Convert the xml files to an array of DeviceInfo objects.
    public DeviceInfo[] loadPersistFiles()
    {
    	// Returns one element per database record, in the order getAllRecords returns them. The
    	// file name is built as saveXml builds it.
    	List<PersistEntry> persistxmls = getAllEntries();
    	DeviceInfo[] unifiedFile = new DeviceInfo[persistxmls.size()];
        for (int i = 0; i < persistxmls.size(); i++)
        {
	    	String sOrder = Integer.toString(persistxmls.get(i).getOrder());
	        if (sOrder.length() == 1) //Pad with 0, 01 for example
	        {
	            sOrder = "0" + sOrder;
	        }
	        else if (sOrder.length() < 1 || sOrder.length() > 2)
	        {
	        	sOrder = "99";
	        }
	        String sFileName = sOrder + "-" + persistxmls.get(i).getName() + "-" + persistxmls.get(i).getVersion();
	        unifiedFile[i] = VersionUtil.readFromFile(persistDir + File.separator + sFileName + ".xml");
        }
        return unifiedFile;
    }

	/**
	 * Uses the same per-entry layout as queryPersistDetails. An empty store yields a single
	 * characteristic error, and an exception yields null.
	 */
	public DeviceInfo buildAllPersistResponse() {
		DeviceInfo xml = null;
		try {
			List<PersistEntry> persistxmls = getAllEntries();
			PersistEntry[] sValues = persistxmls.toArray(new PersistEntry[persistxmls.size()]);

			StringBuilder sb = new StringBuilder();
			sb.append(DeviceInfo.openDocument());
			int numXmls = sValues.length;

			if (numXmls > 0) {
				for (int i = 0; i < sValues.length; i++) {
					sb.append(DeviceInfo.openCharacteristic("PersistMgr"));
					sb.append(DeviceInfo.parm("PersistAction", "1"));
					sb.append(DeviceInfo.openCharacteristic("persist-details"));
					sb.append(DeviceInfo.parm("PersistAsName", sValues[i].getName()));
					sb.append(DeviceInfo.parm("PersistAsVersion", sValues[i].getVersion()));
					sb.append(DeviceInfo.parm("PersistAsOrder", Integer.toString(sValues[i].getOrder())));
					if (sValues[i].getIfError() == 1) {
						sb.append(DeviceInfo.parm("PersistIfError", "true"));
					} else {
						sb.append(DeviceInfo.parm("PersistIfError", "false"));
					}
					sb.append(DeviceInfo.parm("ProfileMethod", Integer.toString(sValues[i].getProfileMethod())));
					if (sValues[i].getProfileData() != null) {
						sb.append(DeviceInfo.parm("ProfileData", sValues[i].getProfileData()));
					} else if (sValues[i].getProfileFile() != null) {
						sb.append(DeviceInfo.parm("ProfileFile", sValues[i].getProfileFile()));
					}

					sb.append(DeviceInfo.closeCharacteristic());
					sb.append(DeviceInfo.closeCharacteristic());
					if (sValues[i].getReapply() == 0) {
						sb.append(DeviceInfo.openCharacteristic("PersistMgr"));
						sb.append(DeviceInfo.parm("PersistAction", "4"));
						// Add persist-details parm-query
						sb.append(DeviceInfo.openCharacteristic("persist-details"));
						sb.append(DeviceInfo.parm("PersistAsName", sValues[i].getName()));
						sb.append(DeviceInfo.parm("PersistAsVersion", sValues[i].getVersion()));
						sb.append(DeviceInfo.parm("PersistAsOrder", Integer.toString(sValues[i].getOrder())));
						sb.append(DeviceInfo.closeCharacteristic());
						sb.append(DeviceInfo.closeCharacteristic());
					}
				}
			} else {
				sb.append(DeviceInfo.characteristicError("PersistMgr", "No persistent XMLs exist."));
			}

			xml = new DeviceInfo(sb.append(DeviceInfo.closeDocument()).toString());
		} catch (Exception e) {
			e.getMessage();
		}
		return xml;
	}
}
