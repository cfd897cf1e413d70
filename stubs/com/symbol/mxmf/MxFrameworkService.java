/*
 * Stand-in (see README) for the device-management framework service
 * com.symbol.mxmf/com.symbol.mxmf.MxFrameworkService, the outside app that drives this one. It
 * prints each call it receives and answers the XML it was given as applied.
 */
package com.symbol.mxmf;

import java.util.Map;

public class MxFrameworkService extends MxFrameworkServiceStub {

    @Override
    public String runCommand(String xml) {
        return runCommandWithParams(xml, null);
    }

    @Override
    public String runCommandWithParams(String xml, Map options) {
        System.out.println("framework received: options=" + options + " xml=" + xml);
        return xml;
    }

    @Override
    public String queryCommand(String xml) {
        return runCommandWithParams(xml, null);
    }
}
