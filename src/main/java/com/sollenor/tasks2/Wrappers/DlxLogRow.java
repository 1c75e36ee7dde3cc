/*
 * Plain data holder for one log row of four text columns.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxLogRow {
	public String Row1;
	public String Row2;
	public String Row3;
	public String Row4;
}
