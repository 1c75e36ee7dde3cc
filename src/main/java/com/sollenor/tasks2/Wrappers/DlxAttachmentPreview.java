/*
 * Plain data holder for a list of attachment preview paths.
 */
package com.sollenor.tasks2.Wrappers;

import java.util.List;

public class DlxAttachmentPreview {
	public List<String> PreviewPaths;
}
