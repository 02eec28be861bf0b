/*
 * Common contract: setTagValue fills fields by element name, and getBytes serializes them.
 */
package com.zenlevex.epaypos.example.xmlparser;

public abstract class XmlDataBean {
    public abstract void setTagValue(String tag, String... values);

    public abstract byte[] getBytes();
}
