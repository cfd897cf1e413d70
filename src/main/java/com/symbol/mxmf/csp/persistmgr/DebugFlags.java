package com.symbol.mxmf.csp.persistmgr;

/**
 * The error and debug switches default to off, so those logs in this package stay silent unless
 * they are changed. Info logging is on.
 */
public class DebugFlags {

    static boolean errorLogging = false; //logging of errors
    static boolean debugLogging = false; //logging of debug info

    static boolean infoLogging = true; //logging of info
}
