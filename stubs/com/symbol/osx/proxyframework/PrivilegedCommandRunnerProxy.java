/*
 * Stand-in (see README) for the device's privileged command service: a plain binder that
 * records each command line it is given and answers a new id. It runs nothing.
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class PrivilegedCommandRunnerProxy extends Binder implements IPrivilegedCommandRunner {

    /** Every command line received, in order. */
    public final List<String> commands = new ArrayList<>();

    @Override
    public synchronized int execute(String command) {
        commands.add(command);
        return commands.size();
    }

    /** The runner behind a binder of this process, or null. */
    public static IPrivilegedCommandRunner asInterface(IBinder binder) {
        return binder instanceof IPrivilegedCommandRunner ? (IPrivilegedCommandRunner) binder : null;
    }
}
