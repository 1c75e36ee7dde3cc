/*
 * Plain data holder for an action on an object, carrying an optional nested DlxObject.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxAction {
	public long ActionID;
	public String ActionName;
	public long ObjectID;
	public String Comment;
	public String RelatedObjects;
	public long TaskID;
	public long PerformerID;
	public DlxObject ObjectData;
	public String PasswordResult;
}
