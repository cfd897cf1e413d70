/*
 * Binder interface through which a client sends a command string, with or without a parameter map,
 * and gets a string back.
 */
package com.symbol.mxmf;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFrameworkService extends IInterface
{
  String runCommand(String cmd) throws RemoteException;
  String runCommandWithParams(String cmd, Map params) throws RemoteException;
  String queryCommand(String cmd) throws RemoteException;
  
}
