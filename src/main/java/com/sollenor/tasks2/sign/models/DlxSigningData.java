/*
 * Gathers everything one signing request needs: the provider configuration, document version,
 * container, main attachment and task ids, the purpose, phone, role, two codes and two attachment
 * lists. It is passed between components as a Parcelable. SigningActionPerformer serializes it to
 * JSON with Gson, so these capitalized field names are also the JSON keys. The parcel constructor
 * must read in the order writeToParcel writes: the three ids, the purpose, both typed lists, the
 * container id, the control code, the task id, the role, and then a two-element string array
 * holding the phone and the personal code.
 */
package com.sollenor.tasks2.sign.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DlxSigningData implements Parcelable {

    private long SignatureProviderConfigurationID;
    private long DocumentVersionID;
    private long ContainerID;
    private long MainAttachmentID;
    private long TaskID;
    private String MobilePhone;
    private String ClaimedRole;
    private int Purpose;
    private String ControlCode;
    private String PersonalCode;
    private ArrayList<DlxAttachment> AttachmentsToSign;
    private ArrayList<DlxAttachment> Attachments;

    public DlxSigningData(){
        // Both lists start empty, and the parcel constructor relies on this because it fills them
        // in place.
        AttachmentsToSign = new ArrayList<>();
        Attachments = new ArrayList<>();
    }

    protected DlxSigningData(Parcel in) {

        // Runs the default constructor first, so readTypedList has non-null lists to append to.
        this();

        SignatureProviderConfigurationID = in.readLong();
        DocumentVersionID = in.readLong();
        MainAttachmentID = in.readLong();
        Purpose = in.readInt();
        in.readTypedList(AttachmentsToSign, DlxAttachment.CREATOR);
        in.readTypedList(Attachments, DlxAttachment.CREATOR);
        ContainerID = in.readLong();
        ControlCode = in.readString();
        TaskID = in.readLong();
        ClaimedRole = in.readString();

        // Sized to two to match the array written in writeToParcel. readStringArray copies into
        // this array and expects the written length to match it.
        String[] data = new String[2];

        in.readStringArray(data);
        MobilePhone = data[0];
        PersonalCode = data[1];

    }

    public long getSignatureProviderConfigurationID() {
        return SignatureProviderConfigurationID;
    }

    public void setSignatureProviderConfigurationID(long signatureProviderConfigurationID) {
        SignatureProviderConfigurationID = signatureProviderConfigurationID;
    }

    public long getDocumentVersionID() {
        return DocumentVersionID;
    }

    public void setDocumentVersionID(long documentVersionID) {
        DocumentVersionID = documentVersionID;
    }

    public String getControlCode() {
        return ControlCode;
    }

    public void setControlCode(String controlCode) {
        ControlCode = controlCode;
    }

    public long getMainAttachmentID() {
        return MainAttachmentID;
    }

    public void setMainAttachmentID(long mainAttachmentID) {
        MainAttachmentID = mainAttachmentID;
    }

    public ArrayList<DlxAttachment> getAttachmentsToSign() {
        return AttachmentsToSign;
    }

    /**
     * Replaces the reference rather than copying, so the caller's list becomes this object's list,
     * and the same is true of setAttachments.
     */
    public void setAttachmentsToSign(ArrayList<DlxAttachment> attachmentsToSign) {
        AttachmentsToSign = attachmentsToSign;
    }

    public int getPurpose() {
        return Purpose;
    }

    public void setPurpose(int purpose) {
        Purpose = purpose;
    }

    public ArrayList<DlxAttachment> getAttachments() {
        return Attachments;
    }

    public void setAttachments(ArrayList<DlxAttachment> attachments) {
        Attachments = attachments;
    }


    public static final Creator<DlxSigningData> CREATOR = new Creator<DlxSigningData>() {
        @Override
        public DlxSigningData createFromParcel(Parcel in) {
            return new DlxSigningData(in);
        }

        @Override
        public DlxSigningData[] newArray(int size) {
            return new DlxSigningData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(SignatureProviderConfigurationID);
        dest.writeLong(DocumentVersionID);
        dest.writeLong(MainAttachmentID);
        dest.writeInt(Purpose);
        dest.writeTypedList(AttachmentsToSign);
        dest.writeTypedList(Attachments);
        dest.writeLong(ContainerID);
        dest.writeString(ControlCode);
        dest.writeLong(TaskID);
        dest.writeString(ClaimedRole);
        // The phone and the personal code travel together as one array, placed last, which the
        // pre-sized read above depends on.
        dest.writeStringArray(new String[] {MobilePhone, PersonalCode});
    }

    public long getContainerID() {
        return ContainerID;
    }

    public void setContainerID(long containerID) {
        ContainerID = containerID;
    }

    public long getTaskID() {
        return TaskID;
    }

    public void setTaskID(long taskID) {
        TaskID = taskID;
    }

    /**
     * The phone and the personal code have setters only, so these values leave the object only
     * through parceling and JSON.
     */
    public void setMobilePhone(String mobilePhone) {
        MobilePhone = mobilePhone;
    }

    public void setPersonalCode(String personalCode) {
        PersonalCode = personalCode;
    }

    public String getClaimedRole() {
        return ClaimedRole;
    }

    public void setClaimedRole(String claimedRole) {
        ClaimedRole = claimedRole;
    }
}
