/*
 * Contract for field renderers: Render builds a field's view and GetValue returns its current
 * value.
 */
package com.sollenor.tasks2.Renderers;

import android.view.View;

import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

public abstract class BaseFieldRenderer {
	public abstract View Render(DlxFormAttribute formAttribute ,  boolean bReadOnly);
	public abstract String GetValue();
}
