/*
 * Plain data holder wrapping a list of DlxLookupObject items.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxLookupObjects {
	public List<DlxLookupObject> LookupObjects;
}
