/*
 * Plain data holder for a task and its document, with dates kept as strings and a boxed IsOverdue
 * flag.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxTask {
	public long ObjectID;
	public long DocumentID;
	public String Title;
	public String DocumentTitle;
	public String Created;
	public String DueDate;
	public Boolean IsOverdue;
	public boolean RequireSignature;
	public long TaskDraftID;
	public String TaskCompleteAction;
}
