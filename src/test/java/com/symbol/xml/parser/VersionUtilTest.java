/*
 * Checks VersionUtil's reply helpers on one document: marking a characteristic and a parm with
 * error tags, splitting out a named characteristic, reading a parm value and filling parm-query
 * entries. Each helper returns a new string or DeviceInfo. The repeated toString checks confirm
 * that the document passed in stays as it was.
 */
package com.symbol.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules that the replies rest on. */
public class VersionUtilTest {

    /**
     * Holds an escaped ampersand, a nested persist-details characteristic and a parm-query, so the
     * test covers escaping, nesting and query filling.
     */
    static final String DOC = "<wap-provisioningdoc><characteristic type=\"PersistMgr\" version=\"4.4\">"
            + "<parm name=\"PersistAction\" value=\"1\"/><characteristic type=\"persist-details\">"
            + "<parm name=\"PersistAsName\" value=\"a&amp;b\"/><parm-query name=\"PersistAsOrder\"/></characteristic>"
            + "</characteristic><characteristic type=\"PowerMgr\"><parm name=\"ResetAction\" value=\"4\"/></characteristic>"
            + "</wap-provisioningdoc>";

    @Test
    public void repliesChangeOnlyWhatTheyNameAndLeaveTheirArgument() {
        DeviceInfo doc = new DeviceInfo(DOC);
        // Parsing and printing keep the text exactly, escaping included, so later comparisons can
        // use string replace.
        assertEquals(DOC, doc.toString());

        // The two marks stack: the characteristic becomes characteristic-error, and the parm
        // inside it becomes parm-error, each with desc placed before the existing attributes.
        String marked = VersionUtil.addParmError(VersionUtil.addCharacteristicError(doc, "persist-details", "why"),
                "persist-details", "PersistAsName", "a&b", "why");
        assertEquals(DOC.replace("<characteristic type=\"persist-details\">", "<characteristic-error desc=\"why\" type=\"persist-details\">")
                .replace("</characteristic></characteristic>", "</characteristic-error></characteristic>")
                .replace("<parm name=\"PersistAsName\" value=\"a&amp;b\"/>", "<parm-error desc=\"why\" name=\"PersistAsName\" value=\"a&amp;b\"/>"),
                marked);
        assertEquals(DOC, doc.toString());

        // Index 0 is the document without the characteristic; index 1 holds only that
        // characteristic.
        DeviceInfo[] halves = VersionUtil.findCharacteristic(doc, "PowerMgr");
        assertEquals(DOC.replace("<characteristic type=\"PowerMgr\"><parm name=\"ResetAction\" value=\"4\"/></characteristic>", ""),
                halves[0].toString());
        assertEquals("4", VersionUtil.getParmValue(halves[1], "PowerMgr", "ResetAction"));
        assertEquals(1, VersionUtil.getCharacteristicNames(halves[1]).length);
        // A type absent from the document gives null, not an empty pair.
        assertNull(VersionUtil.findCharacteristic(doc, "UsbMgr"));

        // Names with no parm-query, such as Missing, are skipped.
        String filled = VersionUtil.setParmValues(doc, new String[] { "PersistAsOrder", "Missing" }, new String[] { "7", "x" });
        assertEquals(DOC.replace("<parm-query name=\"PersistAsOrder\"/>", "<parm name=\"PersistAsOrder\" value=\"7\"/>"), filled);
        // A null value leaves the query as it was.
        assertEquals(DOC, VersionUtil.setParmValues(doc, new String[] { "PersistAsOrder" }, new String[] { null }));
    }
}
