/*
 * Plain data holder for one form field and its lookup objects and table rows; the renderers unbox
 * IsReadOnly, so it must be set.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxFormAttribute {
	public long ObjectID;
	public int Sequence;
	public String Type;
	public String Title;
	public String InternalName;
	public String Value;
	public List<DlxLookupObject> LookupObjects;
	public List<DlxTableRow> TableRows;
	public Boolean IsRequired;
	public Boolean IsReadOnly;
}
