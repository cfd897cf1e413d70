package com.symbol.mxmf.csp.persistmgr;

/**
 * Both logging switches default to off, so the error and debug logs in this package stay silent
 * unless these are changed.
 */
public class DebugFlags {

    static boolean errorLogging = false; //logging of errors
    static boolean debugLogging = false; //logging of debug info

    static boolean enabled = true;
}
