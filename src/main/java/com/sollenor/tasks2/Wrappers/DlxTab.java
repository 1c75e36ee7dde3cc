/*
 * Plain data holder for a titled, ordered tab of form attributes.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxTab {
	public String Title;
	public int Sequence;
	public List<DlxFormAttribute> Attributes;
}
