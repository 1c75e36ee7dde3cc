/*
 * Plain data holder wrapping a list of DlxLogRow items.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxLogRows {
	public List<DlxLogRow> LogRows;
}
