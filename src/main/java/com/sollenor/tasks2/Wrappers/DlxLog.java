/*
 * Plain data holder wrapping a list of DlxLogEntry items.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxLog {
	public List<DlxLogEntry> LogEntries;
}
