/*
 * Holds a form object's flags, allowed actions and tabs, and parses attachment entries out of its
 * Workplace.Attachments attribute.
 */
package com.sollenor.tasks2.Wrappers;

import com.sollenor.tasks2.sign.models.DlxAttachment;

import java.util.ArrayList;
import java.util.List;

public class DlxObject {
	public long ObjectID;
	public long VersionID;
	public boolean IsResolution;
	public boolean RequireComment;
	public boolean RequireSignature;
	public boolean IsTaskDraft;
	public long PrincipalID;
	public String TaskPerformers;
	public List<String> AllowedActions;
	public List<DlxTab> FormTabs;
	public DlxPerformActionResponse PerformActionResponse;

	public ArrayList<DlxAttachment> getAttachments(boolean includeSignedAttachments) {
		ArrayList<DlxAttachment> parsedAttachments = new ArrayList<DlxAttachment>();

		// Every tab is scanned, because the break below stops only the current tab's attribute
		// loop; a matching attribute in each later tab is parsed too.
		for(DlxTab tab : FormTabs) {
			for(DlxFormAttribute attribute : tab.Attributes) {
				if(attribute.InternalName.equalsIgnoreCase("Workplace.Attachments")) {
					if(attribute.Value != null) {
						// Format: {id:title:fileName[:signed:container:signable:main]|...}
						String attachmentValueCleaned = attribute.Value.replace("{", "").replace("}", "");
						String[] attachmentValues = attachmentValueCleaned.split("\\|");

						for(String s : attachmentValues) {
							String[] attachmentParts = s.split(":");
							DlxAttachment attachment = new DlxAttachment();
							attachment.setObjectId(Long.parseLong(attachmentParts[0]));
							attachment.setTitle(attachmentParts[1]);
							attachment.setFileName(attachmentParts[2]);

							// An entry with more than three parts must have all seven.
							if(attachmentParts.length > 3) {
								attachment.setSigned(Boolean.parseBoolean(attachmentParts[3]));
								attachment.setContainer(Boolean.parseBoolean(attachmentParts[4]));
								attachment.setSignable(Boolean.parseBoolean(attachmentParts[5]));
								attachment.setMain(Boolean.parseBoolean(attachmentParts[6]));
							}

							// When signed attachments are excluded, only entries marked signable
							// are kept.
							if(!includeSignedAttachments && !attachment.isSignable())
								continue;

							parsedAttachments.add(attachment);
						}

						break;
					}
				}
			}
		}
		return parsedAttachments;
	}
}
