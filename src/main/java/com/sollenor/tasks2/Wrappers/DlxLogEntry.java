/*
 * Plain data holder for one log entry and its related object.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxLogEntry {
	public String Row1;
	public String Row2;
	public String AdditionalInfo;
	public String RelatedObjectTitle;
	public String RelatedObjectID;
}
