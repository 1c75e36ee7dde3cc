// Stand-in for the app's document/task server, written for this project (not the real server).
// Actions: Action/DelegateResolution, password confirmation and signing; each call changes the live data.
package standin;

import static standin.Util.*;

import com.google.gson.*;
import java.nio.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;


final class Actions {
	static final String ASIC = "SigningConfiguration.MobileASiCConfiguration.Default";
	/** Document decisions: the task's new state, the log text. */
	private static final Map<String, String[]> DECISIONS = Map.of(
		"action.document.approve", new String[] {"Approved", "Approved the document"},
		"action.document.approvereject", new String[] {"Rejected", "Rejected the document"},
		"action.document.endorse", new String[] {"Endorsed", "Endorsed the document"},
		"action.document.endorsereject", new String[] {"Endorsement rejected", "Refused to endorse the document"},
		"action.document.endorseabstain", new String[] {"Abstained", "Abstained from endorsing the document"});
	/** Task actions that close the task: state, log text. */
	private static final Map<String, String[]> CLOSING = Map.of(
		"action.task.complete", new String[] {"Completed", "Completed the task"},
		"action.task.reject", new String[] {"Rejected", "Rejected the resolution"},
		"action.task.approvedraft", new String[] {"Draft approved", "Approved the resolution draft"},
		"action.task.rejectdraft", new String[] {"Draft rejected", "Rejected the resolution draft"});

	private final StandInServer server;

	Actions(StandInServer server) {
		this.server = server;
	}

	/** POST Action and DelegateResolution: {"ErrorMsg": null, or why the action was refused}. */
	JsonObject perform(JsonObject user, String body, String cookie, boolean resolutionDelegation) {
		return obj("ErrorMsg", run(user, parse(body), cookie, resolutionDelegation));
	}

	private String run(JsonObject user, JsonObject a, String cookie, boolean resolutionDelegation) {
		String name = str(a, "ActionName");
		if (name == null) return "No action name";
		String act = name.toLowerCase(Locale.ROOT), comment = str(a, "Comment") == null ? "" : str(a, "Comment").trim();
		if (act.startsWith("action.document.")) {
			JsonObject doc = server.doc(num(a, "ObjectID"));
			if (doc == null) return "Document " + num(a, "ObjectID") + " not found";
			return DECISIONS.containsKey(act) ? decide(user, doc, act, name, a, cookie, comment) : documentAction(user, doc, act, a);
		}
		long shownId = num(a, "ObjectID") != 0 ? num(a, "ObjectID") : num(a, "TaskID");
		JsonObject task = server.taskByIdOrDraft(shownId);
		if (task == null) return "Task " + shownId + " not found";
		long taskId = num(task, "ObjectID"), actor = server.actor(user, task);
		String refusal = !server.isOpen(task) ? "The task is already closed (" + str(task, "State") + ")"
				: !hasText(arr(task, "AllowedActions"), name) ? "Action " + name + " is not allowed for this task"
				: actor == 0 ? "You are not a performer of this task"
				: (act.matches("action\\.task\\.reject(draft)?") || act.equals("action.task.complete") && flag(task, "RequireComment")) && comment.isEmpty()
						? "A comment is required"
				: act.equals("action.task.save") ? null : passwordRefusal(user, task, name, a, cookie);
		if (refusal != null) return refusal;
		if (CLOSING.containsKey(act)) {
			JsonObject draft = task.getAsJsonObject("Draft");
			if (shownId != taskId && draft != null) { // completing from the saved draft keeps its values
				for (String k : draft.keySet()) task.add(k, draft.get(k));
				task.remove("Draft");
			}
			return close(task, actor, CLOSING.get(act), comment);
		}
		switch (act) {
			case "action.task.save": {
				List<String> changed = new ArrayList<>();
				String err = server.forms.saveTask(task, shownId, a.getAsJsonObject("ObjectData"), changed);
				if (err == null) server.log(taskId, "action", actor, (shownId != taskId ? "Saved the draft" : "Saved the task") + changes(changed), comment);
				return err;
			}
			case "action.task.accept": { // an accepted resolution can be completed (and delegated, if it could be)
				JsonArray allowed = new JsonArray();
				allowed.add("Action.Task.Complete");
				if (hasText(arr(task, "AllowedActions"), "Action.Task.Delegate")) allowed.add("Action.Task.Delegate");
				task.add("AllowedActions", allowed);
				server.log(taskId, "action", actor, "Accepted the resolution", comment);
				return null;
			}
			case "action.task.delegate":
				return delegate(task, actor, ids(str(a, "RelatedObjects")), comment, resolutionDelegation);
			default:
				return "Unknown action " + name;
		}
	}

	private String close(JsonObject task, long actor, String[] stateAndText, String comment) {
		task.addProperty("State", stateAndText[0]);
		task.addProperty("Closed", server.now());
		server.log(num(task, "ObjectID"), "action", actor, stateAndText[1], comment);
		return null;
	}

	/** A task moves from the delegating performer to the chosen ones; a resolution keeps its performer and gains them. */
	private String delegate(JsonObject task, long actor, List<Long> chosen, String comment, boolean resolution) {
		if (chosen.isEmpty()) return "Choose at least one performer";
		List<String> names = new ArrayList<>();
		for (long p : chosen) {
			if (server.principal(p) == null) return "Principal " + p + " not found";
			names.add(server.principalName(p));
		}
		Set<Long> performers = new LinkedHashSet<>(longs(arr(task, "Performers")));
		if (!resolution) performers.remove(actor);
		performers.addAll(chosen);
		JsonArray out = new JsonArray();
		performers.forEach(out::add);
		task.add("Performers", out);
		String text = (resolution ? "Delegated the resolution to " : "Delegated the task to ") + String.join(", ", names);
		server.log(num(task, "ObjectID"), "performers", actor, text, comment);
		server.log(num(task, "ObjectID"), "action", actor, text, comment);
		return null;
	}

	/** Approve/Endorse and their reject/abstain: ObjectID is the document, TaskID the task that closes. */
	private String decide(JsonObject user, JsonObject doc, String act, String name, JsonObject a, String cookie, String comment) {
		JsonObject task = server.taskByIdOrDraft(num(a, "TaskID"));
		if (task == null || num(task, "DocumentID") != num(doc, "ObjectID")) return "No task " + num(a, "TaskID") + " for this document";
		String offered = str(task, "TaskCompleteAction");
		long actor = server.actor(user, task);
		boolean negative = act.endsWith("reject") || act.endsWith("abstain");
		String refusal = !server.isOpen(task) ? "The task is already closed (" + str(task, "State") + ")"
				: offered == null || !act.startsWith(offered.toLowerCase(Locale.ROOT)) || !hasText(arr(task, "AllowedActions"), "Action.Task.Complete")
						? "Action " + name + " is not offered for this task"
				: actor == 0 ? "You are not a performer of this task"
				: (act.endsWith("reject") || !negative && flag(task, "RequireComment")) && comment.isEmpty() ? "A comment is required"
				: !negative && flag(task, "RequireSignature") && !flag(task, "Signed") ? "The document must be signed first"
				: passwordRefusal(user, task, name, a, cookie);
		if (refusal != null) return refusal;
		server.log(num(doc, "ObjectID"), "action", actor, DECISIONS.get(act)[1], comment);
		return close(task, actor, DECISIONS.get(act), comment);
	}

	private String documentAction(JsonObject user, JsonObject doc, String act, JsonObject a) {
		long actor = server.primary(user), docId = num(doc, "ObjectID"), by = num(doc, "CheckedOutBy");
		boolean mine = by != 0 && server.principalsOf(user).contains(by);
		JsonObject data = a.get("ObjectData") instanceof JsonObject ? a.getAsJsonObject("ObjectData") : null;
		List<String> changed = new ArrayList<>();
		String err;
		switch (act) {
			case "action.document.save":
				if (!hasText(server.forms.docActions(doc, user), "Action.Document.Save"))
					return flag(doc, "RequiresCheckOut") ? "Check the document out first" : "The document cannot be edited";
				if ((err = server.forms.saveDoc(doc, data, changed)) != null) return err;
				server.log(docId, "action", actor, "Saved the document" + changes(changed), "");
				return null;
			case "action.document.checkout":
				if (!flag(doc, "RequiresCheckOut")) return "This document is edited without check-out";
				if (by != 0) return "The document is already checked out by " + server.principalName(by);
				doc.addProperty("CheckedOutBy", actor);
				server.log(docId, "action", actor, "Checked out the document", "");
				return null;
			case "action.document.checkin":
				if (!mine) return "The document is not checked out by you";
				if ((err = server.forms.saveDoc(doc, data, changed)) != null) return err;
				doc.addProperty("CheckedOutBy", 0);
				doc.addProperty("VersionID", num(doc, "VersionID") + 1);
				server.log(docId, "action", by, "Checked in the document" + changes(changed), "");
				return null;
			case "action.document.undocheckout":
				if (!mine) return "The document is not checked out by you";
				doc.addProperty("CheckedOutBy", 0);
				server.log(docId, "action", by, "Undid the check-out", "");
				return null;
			default:
				return "Unknown action " + str(a, "ActionName");
		}
	}

	private static String changes(List<String> changed) {
		return changed.isEmpty() ? "" : " (changed " + String.join(", ", changed) + ")";
	}

	// ---- password confirmation ----

	private boolean needsPassword(JsonObject task, String actionName) {
		return server.version >= 755 && task != null && actionName != null && hasText(arr(task, "PasswordActions"), actionName);
	}

	/** POST NeedPasswdConfirmation {ObjectID, TaskID, ActionName}: a yes remembers a new ActionID. */
	JsonObject needConfirmation(JsonObject user, String body) {
		JsonObject a = parse(body), task = server.taskByIdOrDraft(num(a, "TaskID"));
		boolean need = needsPassword(task, str(a, "ActionName"));
		long id = need ? server.nextActionId++ : 0;
		if (need) arr(server.data, "Confirmations").add(obj("ActionID", id, "TaskID", num(task, "ObjectID"), "ObjectID", num(a, "ObjectID"),
				"ActionName", str(a, "ActionName"), "Login", str(user, "Login"), "Valid", false, "Used", false));
		return obj("NeedPasswdConfirmation", need, "ActionID", id);
	}

	/** POST IsPasswordValid {ActionID, ObjectID, Password}: base64 AES of {"IsValid":..,"ActionID":..}, keyed by the cookie. */
	String isPasswordValid(JsonObject user, String body, String cookie) {
		JsonObject a = parse(body), conf = null;
		for (JsonObject c : objs(arr(server.data, "Confirmations")))
			if (num(c, "ActionID") == num(a, "ActionID") && !flag(c, "Used") && str(user, "Login").equals(str(c, "Login"))) conf = c;
		String plain = str(a, "Password") == null ? null : decrypt(str(a, "Password"), cookie);
		boolean valid = conf != null && num(conf, "ObjectID") == num(a, "ObjectID") && str(user, "Password").equals(plain);
		if (valid) {
			conf.addProperty("Valid", true);
			conf.addProperty("Key", cookie);
		}
		return encrypt(obj("IsValid", valid, "ActionID", num(a, "ActionID")).toString(), cookie);
	}

	/** null when the action may run: no password needed, or its PasswordResult decrypts to a confirmed answer (used once). */
	private String passwordRefusal(JsonObject user, JsonObject task, String name, JsonObject a, String cookie) {
		if (!needsPassword(task, name)) return null;
		String result = str(a, "PasswordResult");
		if (result == null || result.isEmpty()) return "This action needs your password to be confirmed";
		for (JsonObject c : objs(arr(server.data, "Confirmations"))) {
			if (num(c, "TaskID") != num(task, "ObjectID") || !name.equalsIgnoreCase(str(c, "ActionName")) || !flag(c, "Valid")
					|| flag(c, "Used") || !str(user, "Login").equals(str(c, "Login"))) continue;
			JsonObject answer = tryParse(decrypt(result, cookie != null ? cookie : str(c, "Key")));
			if (answer != null && flag(answer, "IsValid") && num(answer, "ActionID") == num(c, "ActionID")) {
				c.addProperty("Used", true);
				return null;
			}
		}
		return "The password confirmation is not valid";
	}

	// ---- signing ----

	/** DlxControlCode / DlxSigningResult, under their field names. */
	private static JsonObject result(boolean ok, String code, String message) {
		JsonObject r = obj("Success", ok, "Message", message);
		if (code != null) {
			r.addProperty("ControlCode", code);
		}
		return r;
	}

	/** POST ControlCode: a 4-digit code derived from a hash of the signing data, remembered for FinalizeSigning. */
	JsonObject controlCode(JsonObject user, String body) {
		JsonObject d = parse(body);
		String err = checkSigning(user, d, true);
		if (err != null) return result(false, null, err);
		String code = code(user, d);
		arr(server.data, "Signings").add(obj("TaskID", num(d, "TaskID"), "ControlCode", code, "Used", false));
		return result(true, code, "Control code " + code + " was sent to your phone");
	}

	/** POST FinalizeSigning: the code must have been issued for exactly this data. */
	JsonObject finalizeSigning(JsonObject user, String body) {
		JsonObject d = parse(body), issued = null;
		String err = checkSigning(user, d, true), code = str(d, "ControlCode");
		if (err != null) return result(false, null, err);
		for (JsonObject i : objs(arr(server.data, "Signings")))
			if (num(i, "TaskID") == num(d, "TaskID") && !flag(i, "Used") && str(i, "ControlCode").equals(code)) issued = i;
		if (issued == null || !code.equals(code(user, d))) return result(false, null, "The control code does not match the signing data");
		issued.addProperty("Used", true);
		return result(true, null, sign(user, d));
	}

	/** POST Sign (servers before 753): signs at once; the app made its control code itself. */
	JsonObject signDirectly(JsonObject user, String body) {
		JsonObject d = parse(body);
		String err = checkSigning(user, d, false);
		return err != null ? result(false, null, err) : result(true, null, sign(user, d));
	}

	private String checkSigning(JsonObject user, JsonObject d, boolean mobileConfirmation) {
		JsonObject task = server.taskByIdOrDraft(num(d, "TaskID"));
		long actor = task == null ? 0 : server.actor(user, task);
		JsonObject doc = task == null ? null : server.doc(num(task, "DocumentID"));
		JsonObject config = byId(arr(server.data, "SigningConfigurations"), num(d, "SignatureProviderConfigurationID"));
		if (task == null || !server.isOpen(task) || !flag(task, "RequireSignature") || doc == null) return "No open task to sign for " + num(d, "TaskID");
		if (actor == 0) return "You are not a performer of this task";
		if (num(d, "DocumentVersionID") != num(doc, "VersionID")) return "The document has changed; open it again";
		if (config == null) return "Choose a signing configuration";
		if (ASIC.equals(str(config, "InternalName"))) {
			JsonObject c = server.attachment(doc, num(d, "ContainerID"));
			if (c == null || !flag(c, "IsContainer")) return "ASiC signing needs the document's container";
		} else {
			boolean known = false;
			for (JsonObject p : objs(arr(config, "Purposes"))) known |= num(p, "Purpose") == num(d, "Purpose");
			if (!known) return "Choose a signature purpose";
			if (toSign(d).isEmpty()) return "Choose the attachments to sign";
		}
		for (long id : toSign(d)) {
			JsonObject at = server.attachment(doc, id);
			if (at == null || !flag(at, "Signable")) return "Attachment " + id + " cannot be signed here";
		}
		JsonObject p = server.principal(actor);
		if (mobileConfirmation && server.version >= 756 && server.featureOn("Feature.MobileSigningConfirmation")
				&& (first(str(d, "MobilePhone"), str(p, "MobilePhone")) == null || first(str(d, "PersonalCode"), str(p, "PersonalCode")) == null))
			return "Your mobile phone number and personal code are needed for signing";
		return null;
	}

	/** Ids of AttachmentsToSign (DlxAttachment's key is ObjectId) and the main attachment. */
	private static Set<Long> toSign(JsonObject d) {
		Set<Long> ids = new TreeSet<>();
		if (d.get("AttachmentsToSign") instanceof JsonArray)
			for (JsonObject at : objs(d.getAsJsonArray("AttachmentsToSign"))) ids.add(num(at, "ObjectId"));
		if (num(d, "MainAttachmentID") > 0) ids.add(num(d, "MainAttachmentID"));
		return ids;
	}

	private String code(JsonObject user, JsonObject d) {
		JsonObject p = server.principal(server.actor(user, server.taskByIdOrDraft(num(d, "TaskID"))));
		String data = num(d, "SignatureProviderConfigurationID") + "|" + num(d, "DocumentVersionID") + "|" + num(d, "ContainerID") + "|"
				+ num(d, "MainAttachmentID") + "|" + num(d, "TaskID") + "|" + num(d, "Purpose") + "|" + str(d, "ClaimedRole") + "|"
				+ first(str(d, "MobilePhone"), str(p, "MobilePhone")) + "|" + first(str(d, "PersonalCode"), str(p, "PersonalCode")) + "|" + toSign(d);
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return String.format("%04d", (ByteBuffer.wrap(h).getInt() & 0x7fffffff) % 10000);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Marks the chosen attachments (and the container) and the task signed, and logs it. */
	private String sign(JsonObject user, JsonObject d) {
		JsonObject task = server.taskByIdOrDraft(num(d, "TaskID")), doc = server.doc(num(task, "DocumentID"));
		JsonObject config = byId(arr(server.data, "SigningConfigurations"), num(d, "SignatureProviderConfigurationID"));
		Set<Long> ids = toSign(d);
		if (num(d, "ContainerID") > 0) ids.add(num(d, "ContainerID"));
		List<String> titles = new ArrayList<>();
		for (long id : ids) {
			server.attachment(doc, id).addProperty("IsSigned", true);
			titles.add(str(server.attachment(doc, id), "Title"));
		}
		task.addProperty("Signed", true);
		String how = "purpose " + num(d, "Purpose");
		for (JsonObject p : objs(arr(config, "Purposes"))) if (num(p, "Purpose") == num(d, "Purpose")) how = "purpose " + str(p, "XmlValue");
		if (ASIC.equals(str(config, "InternalName"))) how = "ASiC-E" + (first(str(d, "ClaimedRole"), null) == null ? "" : ", role " + str(d, "ClaimedRole"));
		String text = "Signed " + String.join(", ", titles) + " (" + how + ")";
		server.log(num(doc, "ObjectID"), "action", server.actor(user, task), text, "");
		server.log(num(task, "ObjectID"), "action", server.actor(user, task), text, "");
		return text;
	}

	/** a unless it is blank, else b unless blank, else null. */
	private static String first(String a, String b) {
		return a != null && !a.isBlank() ? a : b != null && !b.isBlank() ? b : null;
	}
}
