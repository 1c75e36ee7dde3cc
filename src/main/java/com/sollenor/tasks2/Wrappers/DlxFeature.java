/*
 * Plain data holder for a named feature and its enabled flag.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxFeature {
	public long ObjectID;
	public String InternalName;
	public boolean IsEnabled;
}
