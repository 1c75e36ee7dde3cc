/*
 * Pairs a numeric signing purpose id with its XML value. The constructor sets only the id, so the
 * XML value stays null until it is set.
 */
package com.sollenor.tasks2.sign.models;

public class DlxSigningPurpose {

    private int Purpose;
    private String XmlValue;

    public DlxSigningPurpose(int id){

        Purpose = id;
    }

    public int getPurpose() {
        return Purpose;
    }

    public void setPurpose(int purpose) {
        Purpose = purpose;
    }

    public String getXmlValue() {
        return XmlValue;
    }

    public void setXmlValue(String xmlValue) {
        XmlValue = xmlValue;
    }
}
