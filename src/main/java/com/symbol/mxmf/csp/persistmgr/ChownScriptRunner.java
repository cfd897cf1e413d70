package com.symbol.mxmf.csp.persistmgr;

import android.content.Context;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/*
 * Run singular chown command. 
 * 
 * Write the command to a new file, then it executes the file. 
 * 
 */
public class ChownScriptRunner {

	private Context context; //service context, used for file access.
	/**
	 * Static, so each constructor call replaces the runner that all instances use.
	 */
	private static IPrivilegedCommandRunner commandRunner; //privileged command execution object

	ChownScriptRunner(
			Context context,
			IPrivilegedCommandRunner commandRunner) {
		this.context = context;
		ChownScriptRunner.commandRunner = commandRunner;
	}
	  
	/**
	 * Write a single command to a script and execute. 
	 * 
	 * Concatenate the command and target parameters, to form an executable command. 
	 * Write the command to a shell script and execute it.
	 * 
	 * @param action - string command to execute - ex "chmod 770" "chown system:system"
	 * @param target - string target path of the action target
	 * @return returns process ID, or -1 if the method could not execute.
	 */
	public int writeAndRunScript(String action, String target) {//Run one command
		String filePath = "chownPersistFiles"; //privileged shell script path
		//Quote the target so the shell treats it as a single literal argument
		String quotedTarget = target == null ? null : "'" + target.replace("'", "'\\''") + "'";
		String command = action.trim() + " " + quotedTarget + "\n";
		
		try {
			filePath = context.getFilesDir().getAbsolutePath()+"/chownPersistFiles";
			//set the file and delete it
			File file = new File(filePath);
			// The script is deleted and recreated on every call, so it only ever holds the current
			// command.
			file.delete();
			
			// Write the actual command to the script file.
			file.createNewFile();
			FileWriter fout = new FileWriter(file);
			if (DebugFlags.debugLogging) { 
				Log.d("MxPersistCSPService", command);
			}
			try {
				fout.write(command);
				fout.flush();
			} finally {
				fout.close();
			}
		} catch (IOException e) {
			if (DebugFlags.errorLogging) {
                Log.e("MxPersistCSPService", "reducedSettings IOEception exception!", e);
            }

		}
		

		// Stays -1 when there is no runner or execute throws.
		int processID = -1;
		try {
			if (commandRunner != null) {//Execute the command
				// The script runs through /system/bin/sh with the privileges of commandRunner.
				processID = commandRunner.execute("/system/bin/sh " + filePath);
				if (DebugFlags.debugLogging) {
					Log.d("MxPersistCSPService", "processID " + processID);
				}
			} else if (DebugFlags.debugLogging && DebugFlags.errorLogging) {
				Log.e("MxPersistCSPService", "mPrivilegedCommandRunner is null!");
			}

		} catch (Exception e) {
			if (DebugFlags.errorLogging) {
                Log.e("MxPersistCSPService", "reducedSettings mPrivilegedCommandRunner exception!", e);
            }
		}
		
		return processID;
	}

}
