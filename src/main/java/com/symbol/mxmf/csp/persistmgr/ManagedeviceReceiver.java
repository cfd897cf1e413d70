/*
 * Reacts to PRE_BOOT_COMPLETED and BOOT_COMPLETED by possibly setting sys.enterprise_unlock to
 * "0", marking isValid in Persist_Prefs, and launching DialogDisplayActivity. PRE_BOOT_COMPLETED
 * always runs the property update, and BOOT_COMPLETED runs it only when PRE_BOOT_COMPLETED has not
 * been seen in this process. Both checks read the same preferences, the persistentXmlRecords file
 * under the enterprise persist directory, and system properties read by reflection on
 * android.os.SystemProperties.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class ManagedeviceReceiver extends BroadcastReceiver
{
	/**
	 * Set on every onReceive; the private helpers read it, so they only work once a broadcast has
	 * arrived.
	 */
	public static Context context;

	private static boolean preBootCompleted = false;

	private void updateUnlockProperty()
	{
		try
		{
			SharedPreferences settings = context.getSharedPreferences("Persist_Prefs", Context.MODE_PRIVATE);
			boolean isEnterpriseReset = settings.getBoolean("Exists", false);
			File recordsFile = new File(File.separator + "enterprise" + File.separator + "usr" +
					File.separator + "persist" + File.separator + "persistmgr" + File.separator +
					"persistentXmlRecords");
			String unlockValue = getSystemProperty("sys.enterprise_unlock");
			String rebootCount = getSystemProperty("persist.sys.reboot_count");

			if(DebugFlags.infoLogging) 	Log.i("ManagedeviceReceiver", "The reboot count in changePropery is " + rebootCount);
			// Passes only with Exists unset, the records file present, a non-empty unlock
			// property, and either isValid already true or a reboot count of zero or less; for
			// example, isValid false with count "0" passes and "3" does not, while a non-numeric
			// count throws NumberFormatException into the catch below.
			if(!isEnterpriseReset && recordsFile.exists() && (!unlockValue.equalsIgnoreCase("")) &&
					((!settings.getBoolean("isValid", false) && (!rebootCount.equalsIgnoreCase("")) &&
							(Integer.parseInt(rebootCount) <= 0)) || settings.getBoolean("isValid", false)))
			{
				XmlRecordDatabase database = new XmlRecordDatabase(context.getApplicationContext());

				// The property is only touched when the database actually holds records.
				if (database.getRecordCount() > 0)
				{
					Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");

					Method mySet = c.getMethod("set",String.class,String.class);
					// set is static, so the receiver argument is ignored.
					mySet.invoke(c, "sys.enterprise_unlock" ,"0");

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("isValid", true);
					// commit writes synchronously, so startDisplay, called next in the same
					// broadcast, sees isValid true.
					editor.commit();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startDisplay()
	{
		SharedPreferences settings = context.getSharedPreferences("Persist_Prefs", Context.MODE_PRIVATE);
		boolean isEnterpriseReset = settings.getBoolean("Exists", false);
		File recordsFile = new File(File.separator + "enterprise" + File.separator + "usr" +
				File.separator + "persist" + File.separator + "persistmgr" + File.separator +
				"persistentXmlRecords");

		String unlockValue = getSystemProperty("sys.enterprise_unlock");
		String rebootCount = getSystemProperty("persist.sys.reboot_count");

		if(DebugFlags.infoLogging) 	Log.i("ManagedeviceReceiver", "The reboot count in startDisplay is " + rebootCount);
		// Unlike the update check, this one needs isValid already true, so it follows the update
		// when both run.
		if(!isEnterpriseReset  && recordsFile.exists() && (!unlockValue.equalsIgnoreCase("")) && settings.getBoolean("isValid", false))
		{
			if(DebugFlags.infoLogging) 	Log.i("ManagedeviceReceiver", "Enterprise Reset / Factory Reset");
			Intent dialogIntent = new Intent(context, DialogDisplayActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context.
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(dialogIntent);
		}
	}
	
	public String getSystemProperty(String key) 
	{
		// A failed reflective call leaves "", which the callers treat as an unset property.
		String value="";
		try {
			Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
		    Method myGet = c.getMethod("get", String.class);
		    value = (String)myGet.invoke(c,key );
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		if (intent.getAction().compareToIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == 0)
		{
			if(preBootCompleted == true)
				Log.i("ManagedeviceReceiver", "[PERSISTMGR] BOOT_COMPLETE:"+Intent.ACTION_BOOT_COMPLETED+" bPRE_BOOT_COMPLETED: "+preBootCompleted);
			else
			{
				if(DebugFlags.infoLogging) 	Log.i("ManagedeviceReceiver", "The property value before bootcomplete is "+getSystemProperty("sys.enterprise_unlock"));
				// Runs before startDisplay, so an isValid written here can launch the dialog in
				// the same broadcast.
				updateUnlockProperty();
				Log.i("ManagedeviceReceiver", "[PERSISTMGR] BOOT_COMPLETE:"+Intent.ACTION_BOOT_COMPLETED+" bPRE_BOOT_COMPLETED: "+preBootCompleted);
			}
			startDisplay();
		}
		else if(intent.getAction().compareToIgnoreCase("android.intent.action.PRE_BOOT_COMPLETED") == 0)
		{
			Log.i("ManagedeviceReceiver", "[PERSISTMGR] PRE_BOOT_COMPLETED:"+"android.intent.action.PRE_BOOT_COMPLETED");
			preBootCompleted = true;
			updateUnlockProperty();
		}
		else
			Log.i("ManagedeviceReceiver", "[PERSISTMGR] Boardcast Intent:"+intent.getAction());
	}  
}
