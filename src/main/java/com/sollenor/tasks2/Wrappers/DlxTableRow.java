/*
 * Plain data holder for one table row's column names and values.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxTableRow {
	public List<String> ColumnNames;
	public List<String> ColumnValues;
}
