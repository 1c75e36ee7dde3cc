/*
 * Plain data holder pairing a document object with a task object.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxMultiObject {
	public DlxObject Document;
	public DlxObject Task;
}
