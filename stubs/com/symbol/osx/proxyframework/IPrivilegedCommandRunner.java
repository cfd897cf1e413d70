/*
 * Stand-in (see README): the device's privileged command service interface, not rebuilt here.
 * Only the member that the app calls.
 */
package com.symbol.osx.proxyframework;

public interface IPrivilegedCommandRunner {

    /** Runs one command line with the device's privileges and returns its process id. */
    int execute(String command);
}
