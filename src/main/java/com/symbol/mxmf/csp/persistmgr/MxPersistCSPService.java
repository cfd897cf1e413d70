/*
 * Bound and started service for persist-manager requests. onCreate binds the privileged runner
 * through MxFrameworkHelper and starts RunnerConnectTask, while onBind hands out a
 * PersistRequestHandler stub. Each start command marks that a framework message arrived and copies
 * the record database from the old mxframework directory when only the old copy exists.
 * bindMxFramework then uses the Persist_Prefs Exists flag to decide whether to stop, reuse the
 * held framework binding, or bind anew. StartPersistCSPService reads serviceStarted and
 * allowTimer.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.symbol.xml.parser.DeviceInfo;
import com.symbol.xml.parser.VersionUtil;
import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.mxmf.MxFrameworkServiceStub;
import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

import java.io.File;
import java.lang.reflect.Method;

public class MxPersistCSPService extends Service {
	
	  /** The directory for persist saved settings */
	static final String persistMgrDir = File.separator + "enterprise" +  File.separator + "usr" + File.separator + "persist"
										+ File.separator + "persistmgr";

	static ChownScriptRunner scriptRunner = null;
	protected static boolean serviceStarted = false;
	protected static boolean allowTimer = true;

	public static boolean started = false;
	
	String lastValue = null;
	
	Context context = this;
	
        static IPrivilegedCommandRunner privilegedRunner;

	PersistManager persistManager = new PersistManager(context);
	
	boolean reapplyXmls = true;
	
	private boolean receiveMxmfMsg = false;
	boolean replyMxmf = false; // if need to reply to mxmf
	boolean dbUpgraded = false;
	
        private final String oldBaseDir = File.separator + "enterprise" + File.separator+"usr" + File.separator+"persist"
        		+ File.separator+"mxframework" + File.separator + "persistmgr" + File.separator;
	final String baseDir = File.separator + "enterprise" +  File.separator+"usr" + File.separator+"persist" +File.separator;
	
	MxFrameworkHelper helper = null;
    
	 private final MxFrameworkServiceStub binder = new PersistRequestHandler(this);
     IMxFrameworkService mxmfService=null;
	 
	/**
	 * A missing version or one at most 4.4 counts as legacy; for example, "4.4" gives true and
	 * "5.1" false, and a non-numeric version throws NumberFormatException to the caller.
	 */
	boolean isLegacyVersion(DeviceInfo dinfo){
		String cspVersion = VersionUtil.getCspVersion(dinfo, "PersistMgr");

		if (cspVersion == null){
			return true;
		} 
		if (Float.valueOf(cspVersion) <= Float.valueOf("4.4")){
			return true;
		}
		return false;
	}
	
	/**
	 * Only meaningful during a binder call, since getCallingUid otherwise returns this process's
	 * own uid.
	 */
	final boolean isCallerMxmf(){
		int callingID = Binder.getCallingUid();
		PackageManager pm = getPackageManager();
		String name = pm.getNameForUid(callingID);
		return name.equalsIgnoreCase("com.symbol.mxmf");
	}
	ServiceConnection connection = new FrameworkServiceConnection2(this);
	
	private void upgradeDb(){
		if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "Enter function upgradeDb database...");
        
        File old_persistMgrDB=new File(oldBaseDir + "persistentXmlRecords");
        File new_persistMgrDB=new File(this.baseDir+"persistmgr"+File.separator+"persistentXmlRecords");
        
		if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "old_persistMgrDB"+old_persistMgrDB.exists());
		if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "new_persistMgrDB"+new_persistMgrDB.exists());
        
        // Copying only when the new file is absent keeps repeated start commands from overwriting
        // the current database.
        if(old_persistMgrDB.exists()&&!new_persistMgrDB.exists()){
    		if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "upgradeDb database...");
    		persistManager.copyPersistDirectory(oldBaseDir, baseDir);
    		dbUpgraded = true;	
    		if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "create database done...");
        }
	}
	
	final void bindMxFramework(){
		SharedPreferences settings = getSharedPreferences("Persist_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		boolean isEnterpriseReset = settings.getBoolean("Exists", false);
		if(DebugFlags.debugLogging){
			Log.d("MxPersistCSPService", "New bindAidlMxFrameworkService: Not enterprise or factory reset? ="+isEnterpriseReset);
			Log.d("MxPersistCSPService", "reapplyXmls ="+reapplyXmls);
			Log.d("MxPersistCSPService", "receiveMxmfMsg ="+receiveMxmfMsg);
		}
		
		// Stops when Exists is true and no start command has just arrived; onStartCommand sets
		// receiveMxmfMsg first, so calls from there pass.
		if(isEnterpriseReset && reapplyXmls && true != receiveMxmfMsg){
			if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "Not enterprise reset. Will not reapply XMLs" + " replymxmf ="+replyMxmf);
			return;
		}	
		
		
		// A start command after Exists was written is what asks for a reply to the framework.
		if(true == receiveMxmfMsg && true == isEnterpriseReset){
			replyMxmf = true;
		}
		
		// Reset so a later call without a new start command can take the early return above.
		receiveMxmfMsg = false;
		
		// A connection that is already bound is not called back again, so it is handed the
		// framework it holds.
		if(replyMxmf && mxmfService != null){
			connection.onServiceConnected(null, mxmfService.asBinder());
			return;
		}
		
		File recordsFile = new File(File.separator + "enterprise" +  File.separator + "usr" + File.separator + "persist"
									+ File.separator + "persistmgr" + File.separator +"persistentXmlRecords");
		File oldRecordsFile = new File(this.oldBaseDir + "persistentXmlRecords");
		
		// With neither record file present and Exists unset, Exists is written true, so later
		// calls without a start command stop at the early return.
		if(!isEnterpriseReset && !recordsFile.exists() && !oldRecordsFile.exists()){
			if(DebugFlags.infoLogging) 	Log.i("MxPersistCSPService", "Factory Reset is done");
			editor.putBoolean("Exists", true);
			editor.commit();
		}
	    
	    Intent bindServiceIntent = new Intent();
	    bindServiceIntent.setComponent(new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"));
		// BIND_AUTO_CREATE starts the framework service if it is not running; the result arrives
		// later through connection.
		boolean bBind = this.bindService(bindServiceIntent, connection, BIND_AUTO_CREATE);
		if (true == bBind) {
			if(DebugFlags.debugLogging) Log.d("MxPersistCSPService", "bindAidlMxFrameworkService:  bindServiceIntent=" + bindServiceIntent);
		} else if(DebugFlags.errorLogging) {
			Log.e("MxPersistCSPService", "bindAidlMxFrameworkService: bBind=" + bBind);
		}
	}
	
	public String getSystemProperty(String key) {
		String value="";
		try {
			Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
		    Method myGet = c.getMethod("get", String.class);
		    value = (String) myGet.invoke(c,key);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Always writes sys.enterprise_unlock; only the value varies.
	 */
	public void setSystemProperty(String value) {
		try {
			Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
		    Method mySet = c.getMethod("set", String.class, String.class);
		    mySet.invoke(c, "sys.enterprise_unlock",value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub instance.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		started = true;
		helper = new MxFrameworkHelper(this.getApplicationContext());
		helper.bindService();
		// helper.bindService returns before the connection callback, so runner is still null at
		// this point.
		new RunnerConnectTask(this).execute("");		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DebugFlags.infoLogging && DebugFlags.debugLogging) {
			Log.d("MxPersistCSPService", "PersistMgr onStartCommand");
		}
		
		receiveMxmfMsg = true;
		upgradeDb();
		bindMxFramework();
		// START_NOT_STICKY means the system does not restart the service after killing it unless a
		// new start arrives.
		return Service.START_NOT_STICKY;
	}

}
