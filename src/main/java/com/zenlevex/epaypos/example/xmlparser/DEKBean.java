/*
 * Gathers one DEKVALUE string and an ordered list of DETVALUE strings from XML nodes; getBytes
 * returns null.
 */
package com.zenlevex.epaypos.example.xmlparser;

import java.util.ArrayList;
import java.util.List;

public class DEKBean extends XmlDataBean {

    private static final String NODE_DEKVALUE = "DEKVALUE";
    private static final String NODE_DETVALUE = "DETVALUE";

    private String DEKVALUE = "";
    private ArrayList<String> DETList = new ArrayList<>();

    @Override
    public void setTagValue(String nodeName, String... values) {
        // With no empty check, a later DEKVALUE replaces the earlier one, and each DETVALUE,
        // duplicates included, is appended.
        if (NODE_DEKVALUE.equals(nodeName))
            DEKVALUE = values[0];
        else if (NODE_DETVALUE.equals(nodeName))
            DETList.add(values[0]);
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

    public String getDEKVALUE() {
        return DEKVALUE;
    }

    /**
     * Returns the live list, so changes made by the caller alter this bean.
     */
    public List<String> getDETList() {
        return DETList;
    }
}
