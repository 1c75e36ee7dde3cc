/*
 * Describes one attachment that can be offered for signing and passes it between Android
 * components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, with each boolean stored as a single byte, so the two methods must
 * change together. isRegular is derived from the signed and container flags, and getExtension is
 * derived from the file name.
 */
package com.sollenor.tasks2.sign.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DlxAttachment implements Parcelable {

    private long ObjectId;
    private String Title;
    private boolean Selected;
    private String FileName;
    private boolean IsSigned;
    private boolean IsContainer;
    private boolean Signable;
    private boolean Main;

    /**
     * New attachments start selected. The parcel constructor does not call this one, so it
     * restores whatever value was written instead.
     */
    public DlxAttachment(){
        Selected = true;
    }

    /**
     * The read order must mirror writeToParcel. A byte of 0 means false and any other value means
     * true.
     */
    protected DlxAttachment(Parcel in) {
        ObjectId = in.readLong();
        Title = in.readString();
        Selected = in.readByte() != 0;
        FileName = in.readString();
        IsSigned = in.readByte() != 0;
        IsContainer = in.readByte() != 0;
        Signable = in.readByte() != 0;
        Main = in.readByte() != 0;
    }

    @Override
    public String toString(){
        // Returns the title, so string conversions show the title, or null when no title is set.
        return getTitle();
    }

    public String getExtension(){

        // The file name must be set, because it is dereferenced directly. Since the last dot is
        // used, "report.final.pdf" gives ".pdf" with the dot included, and "README" gives an empty
        // string.
        int dotIndex = getFileName().lastIndexOf(".");
        // file names without a dot have no extension
        return dotIndex < 0 ? "" : getFileName().substring(dotIndex);
    }

    public long getObjectId() {
        return ObjectId;
    }

    public void setObjectId(long objectId) {
        ObjectId = objectId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public boolean isSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    /**
     * Used by Parcel to rebuild instances, including arrays, through the protected parcel
     * constructor.
     */
    public static final Creator<DlxAttachment> CREATOR = new Creator<DlxAttachment>() {
        @Override
        public DlxAttachment createFromParcel(Parcel in) {
            return new DlxAttachment(in);
        }

        @Override
        public DlxAttachment[] newArray(int size) {
            return new DlxAttachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ObjectId);
        dest.writeString(Title);
        dest.writeByte((byte) (Selected ? 1 : 0));
        dest.writeString(FileName);
        dest.writeByte((byte) (IsSigned ? 1 : 0));
        dest.writeByte((byte) (IsContainer ? 1 : 0));
        dest.writeByte((byte) (Signable ? 1 : 0));
        dest.writeByte((byte) (Main ? 1 : 0));
    }

    public boolean isSigned() {
        return IsSigned;
    }

    public void setSigned(boolean signed) {
        IsSigned = signed;
    }

    public boolean isContainer() {
        return IsContainer;
    }

    public void setContainer(boolean container) {
        IsContainer = container;
    }

    public boolean isSignable() {
        return Signable;
    }

    public void setSignable(boolean signable) {
        Signable = signable;
    }

    public boolean isRegular(){


        // An attachment is regular when it is neither a container nor already signed. The Signable
        // and Main flags play no part.
        return !isContainer() && !isSigned();
    }

    public boolean isMain() {
        return Main;
    }

    public void setMain(boolean main) {
        Main = main;
    }
}
