/*
 * Lookup choice whose toString gives its Title, which ArrayAdapter shows in dropdowns.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxLookupObject {
	public long ObjectID;
	public String Title;
	
	@Override
	public String toString()
	{
		return Title;
	}
}
