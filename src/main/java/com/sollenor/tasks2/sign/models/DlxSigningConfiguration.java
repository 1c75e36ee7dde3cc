/*
 * Models one signature provider configuration, with its id, title and internal name and the
 * signing purposes it allows. It can be built by hand or filled by deserialization.
 */
package com.sollenor.tasks2.sign.models;

import java.util.ArrayList;
import java.util.List;

public class DlxSigningConfiguration {

    private long ObjectID;
    private String Title;
    private String InternalName;
    private List<DlxSigningPurpose> Purposes;

    /**
     * Starts with an empty, mutable purpose list, so callers can add to it without a null check.
     */
    public DlxSigningConfiguration(){
        Purposes = new ArrayList<>();
    }

    /**
     * Stores the given list itself, not a copy. Later changes by the caller show up here, and a
     * null list stays null.
     */
    public DlxSigningConfiguration(String internalName, List<DlxSigningPurpose> purposes, String title, long objectID){
        Purposes = purposes;
        Title = title;
        ObjectID = objectID;
        InternalName = internalName;
    }

    public long getObjectID() {
        return ObjectID;
    }

    public void setObjectID(long objectID) {
        ObjectID = objectID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public List<DlxSigningPurpose> getPurposes() {
        return Purposes;
    }

    public void setPurposes(List<DlxSigningPurpose> purposes) {
        Purposes = purposes;
    }

    /**
     * There is no setter, so the internal name comes only from this constructor or from
     * deserialization.
     */
    public String getInternalName() {
        return InternalName;
    }
}
