/*
 * Carries a principal's identity fields between Android components as a Parcelable. writeToParcel
 * writes the ID, then five strings in one array, then the flag in a one-element array. The private
 * constructor reads them in that same order, so the two must change together.
 */
package com.sollenor.tasks2.Wrappers;

import android.os.Parcel;
import android.os.Parcelable;

public class DlxPrincipal  implements Parcelable {
	public long ObjectID;
	public String Title;
	public String PositionTitle;
	public String LocationTitle;
	public String MobilePhone;
	public String PersonalCode;
	public boolean IsPrimaryAccount;

	public String getFullTitle() {
		// The literal adds one backslash: titles T, L and P give "T\L (P)", and a null field
		// appears as "null".
		return Title + "\\" + LocationTitle + " (" + PositionTitle +  ")";
	}

	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(ObjectID);
		out.writeStringArray(new String[]{Title,PositionTitle,LocationTitle,MobilePhone,PersonalCode});
		out.writeBooleanArray(new boolean[]{IsPrimaryAccount});
	}

	public static final Creator<DlxPrincipal> CREATOR
			= new Creator<DlxPrincipal>() {
		@Override
		public DlxPrincipal createFromParcel(Parcel in) {
			return new DlxPrincipal(in);
		}

		@Override
		public DlxPrincipal[] newArray(int size) {
			return new DlxPrincipal[size];
		}
	};

	private DlxPrincipal(Parcel in) {
		ObjectID = in.readLong();
		// Sized 5 to match the string array that writeToParcel writes.
		String[] data = new String[5];
		in.readStringArray(data);
		Title = data[0];
		PositionTitle = data[1];
		LocationTitle = data[2];
		MobilePhone = data[3];
		PersonalCode = data[4];

		boolean[] data2 = new boolean[1];
		in.readBooleanArray(data2);
		IsPrimaryAccount = data2[0];
	}
}
