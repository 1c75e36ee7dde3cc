// Stand-in for the app's document/task server, written for this project (not the real server).
// Forms: builds the DlxObject trees the app renders, serves lookups, stores saved values.
package standin;

import static standin.Util.*;

import com.google.gson.*;
import java.util.*;


final class Forms {
	/**
	 * The form the server builds for every task: n, Type, Title, InternalName, task field,
	 * read-only, lookup list. An attribute's ObjectID is (shown object id) * 100 + n.
	 */
	static final String[][] TASK_FORM = {
		{"1", "Text", "Title", "Task.Title", "Title", "false", null},
		{"2", "Note", "Description", "Task.Description", "Description", "false", null},
		{"3", "DateTime", "Due date", "Task.DueDate", "DueDate", "false", null},
		{"4", "Choice", "Priority", "Task.Priority", "Priority", "false", "Priorities"},
		{"5", "Picker", "Controller", "Task.ControllerID", "ControllerID", "false", "principals"},
		{"6", "Lookup", "Author", "Task.AuthorID", "AuthorID", "true", "principals"},
		{"7", "DateTime", "Created", "Task.Created", "Created", "true", null},
		{"8", "MultiselectMirror", "Performers", "Task.Performers", "Performers", "true", "principals"}};
	/** Types whose value the server makes itself, so saving never writes them. */
	static final Set<String> NOT_SAVED = Set.of("Computed", "MultiselectMirror", "Attachments", "CustomTable");

	private final StandInServer server;

	Forms(StandInServer server) {
		this.server = server;
	}

	// ---- building objects ----

	/** A task, or its saved draft when shownId is the task's TaskDraftID. */
	JsonObject taskObject(JsonObject task, long shownId, long actor) {
		boolean viaDraft = shownId != num(task, "ObjectID");
		JsonObject o = obj("ObjectID", shownId, "VersionID", 0, "PrincipalID", actor, "IsResolution", flag(task, "IsResolution"),
				"RequireComment", flag(task, "RequireComment"), "RequireSignature", flag(task, "RequireSignature"), "IsTaskDraft", flag(task, "IsTaskDraft"),
				"TaskPerformers", join(arr(task, "Performers")), "AllowedActions", server.isOpen(task) ? arr(task, "AllowedActions").deepCopy() : new JsonArray());
		JsonArray attrs = new JsonArray();
		for (String[] f : TASK_FORM) {
			int n = Integer.parseInt(f[0]);
			attrs.add(attribute(shownId * 100 + n, n, f[1], f[2], f[3], taskValue(task, viaDraft, f[4]), n == 1,
					Boolean.parseBoolean(f[5]), f[6], null));
		}
		JsonArray tabs = new JsonArray();
		tabs.add(obj("Title", viaDraft ? "Task (saved draft)" : "Task", "Sequence", 1, "Attributes", attrs));
		o.add("FormTabs", tabs);
		return o;
	}

	JsonObject docObject(JsonObject doc, JsonObject user, long actor) {
		JsonArray tabs = new JsonArray();
		int t = 0;
		for (JsonObject tab : objs(arr(doc, "Tabs"))) {
			JsonArray attrs = new JsonArray();
			int seq = 0;
			for (JsonObject a : objs(arr(tab, "Attributes")))
				attrs.add(attribute(num(a, "ObjectID"), ++seq, str(a, "Type"), str(a, "Title"), str(a, "InternalName"), docValue(doc, a),
						flag(a, "IsRequired"), flag(a, "IsReadOnly"), str(a, "Lookup"), a.get("TableRows")));
			tabs.add(obj("Title", str(tab, "Title"), "Sequence", ++t, "Attributes", attrs));
		}
		return obj("ObjectID", num(doc, "ObjectID"), "VersionID", num(doc, "VersionID"), "PrincipalID", actor, "IsResolution", false,
				"RequireComment", false, "RequireSignature", false, "IsTaskDraft", false, "TaskPerformers", "",
				"AllowedActions", docActions(doc, user), "FormTabs", tabs);
	}

	/** Check-out documents offer CheckOut, or CheckIn/Save/Undo to the principal holding them. */
	JsonArray docActions(JsonObject doc, JsonObject user) {
		if (!flag(doc, "RequiresCheckOut")) return arr(doc, "AllowedActions").deepCopy();
		JsonArray a = new JsonArray();
		long by = num(doc, "CheckedOutBy");
		if (by == 0) a.add("Action.Document.CheckOut");
		else if (server.principalsOf(user).contains(by)) {
			a.add("Action.Document.Save");
			a.add("Action.Document.CheckIn");
			a.add("Action.Document.UndoCheckOut");
		}
		return a;
	}

	private JsonObject attribute(long id, int seq, String type, String title, String internal, String value, boolean required,
			boolean readOnly, String list, JsonElement tableRows) {
		return obj("ObjectID", id, "Sequence", seq, "Type", type, "Title", title, "InternalName", internal, "Value", value,
				"LookupObjects", lookupObjects(type, value, list), "TableRows", tableRows == null ? new JsonArray() : tableRows.deepCopy(),
				"IsRequired", required, "IsReadOnly", readOnly);
	}

	/** Lookup, Parent, Choice: every option; Multiselect(Mirror): the chosen ones; Picker: the chosen one. */
	private JsonArray lookupObjects(String type, String value, String list) {
		JsonArray out = new JsonArray(), all = list == null ? out : list(list);
		if (Set.of("Lookup", "Parent", "Choice").contains(type)) return all;
		if (Set.of("Multiselect", "MultiselectMirror", "Picker").contains(type))
			for (long id : ids(value)) if (byId(all, id) != null) out.add(byId(all, id));
		return out;
	}

	String taskValue(JsonObject task, boolean viaDraft, String field) {
		JsonObject draft = task.getAsJsonObject("Draft");
		JsonObject from = viaDraft && draft != null && draft.has(field) ? draft : task;
		JsonElement e = from.get(field);
		if (e == null || e.isJsonNull()) return null;
		if (e.isJsonArray()) return join(e.getAsJsonArray());
		return e.getAsString();
	}

	String docValue(JsonObject doc, JsonObject a) {
		String type = str(a, "Type");
		if ("Attachments".equals(type)) return attachmentsValue(doc);
		if ("MultiselectMirror".equals(type) && a.has("Mirror")) return docValue(doc, docAttribute(doc, num(a, "Mirror")));
		if ("Computed".equals(type) && a.has("From")) {
			try {
				double v = Double.parseDouble(str(docAttribute(doc, num(a, "From")), "Value")) * a.get("Factor").getAsDouble();
				return String.format(Locale.ROOT, "%.2f", v);
			} catch (RuntimeException e) {
				return null;
			}
		}
		return str(a, "Value");
	}

	/** {id:title:path:signed:container:signable:main}|... with the path files/{id}/{file name}. */
	static String attachmentsValue(JsonObject doc) {
		StringBuilder sb = new StringBuilder();
		for (JsonObject at : objs(arr(doc, "Attachments"))) {
			if (sb.length() > 0) sb.append('|');
			sb.append('{').append(num(at, "ObjectID")).append(':').append(str(at, "Title")).append(":files/").append(num(at, "ObjectID"))
					.append('/').append(str(at, "FileName")).append(':').append(flag(at, "IsSigned")).append(':').append(flag(at, "IsContainer"))
					.append(':').append(flag(at, "Signable")).append(':').append(flag(at, "Main")).append('}');
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	static JsonObject docAttribute(JsonObject doc, long id) {
		for (JsonObject tab : objs(arr(doc, "Tabs")))
			for (JsonObject a : objs(arr(tab, "Attributes"))) if (num(a, "ObjectID") == id) return a;
		return null;
	}

	// ---- lookups ----

	/** A named list: "principals", "documents" or one of the seed's Lists. */
	JsonArray list(String name) {
		JsonArray out = new JsonArray();
		if (name.equals("principals")) {
			for (JsonObject p : objs(arr(server.data, "Principals"))) out.add(obj("ObjectID", num(p, "ObjectID"), "Title", server.principalLabel(p)));
		} else if (name.equals("documents")) {
			for (JsonObject d : objs(arr(server.data, "Documents"))) out.add(obj("ObjectID", num(d, "ObjectID"), "Title", server.docTitle(d)));
		} else if (server.data.getAsJsonObject("Lists").has(name)) {
			out = server.data.getAsJsonObject("Lists").getAsJsonArray(name).deepCopy();
		}
		return out;
	}

	/** The list behind an attribute, named by internal name (Task.ResponsibleID, ...) or attribute ObjectID; null if none. */
	String listFor(String key) {
		if (key.equalsIgnoreCase("Task.ResponsibleID")) return "principals";
		for (String[] f : TASK_FORM) if (f[3].equalsIgnoreCase(key)) return f[6];
		long id = key.matches("\\d+") ? Long.parseLong(key) : -1;
		for (JsonObject d : objs(arr(server.data, "Documents")))
			for (JsonObject tab : objs(arr(d, "Tabs")))
				for (JsonObject a : objs(arr(tab, "Attributes")))
					if (num(a, "ObjectID") == id || key.equalsIgnoreCase(str(a, "InternalName"))) return str(a, "Lookup");
		int n = (int) (id % 100);
		if (id > 0 && n >= 1 && n <= TASK_FORM.length && server.taskByIdOrDraft(id / 100) != null) return TASK_FORM[n - 1][6];
		return null;
	}

	// ---- saving: values are checked first, then stored; returns an error text or null ----

	String saveDoc(JsonObject doc, JsonObject objectData, List<String> changed) {
		Map<Long, String> in = incoming(objectData);
		Map<JsonObject, String> put = new LinkedHashMap<>();
		for (JsonObject tab : objs(arr(doc, "Tabs")))
			for (JsonObject a : objs(arr(tab, "Attributes"))) {
				long id = num(a, "ObjectID");
				if (!in.containsKey(id) || flag(a, "IsReadOnly") || NOT_SAVED.contains(str(a, "Type"))) continue;
				String v = normalize(str(a, "Type"), in.get(id), str(a, "Value"));
				if (v == null && flag(a, "IsRequired")) return str(a, "Title") + " is required";
				put.put(a, v);
			}
		put.forEach((a, v) -> {
			if (!Objects.equals(v, str(a, "Value"))) {
				a.addProperty("Value", v);
				changed.add(str(a, "Title"));
			}
		});
		return null;
	}

	String saveTask(JsonObject task, long shownId, JsonObject objectData, List<String> changed) {
		boolean viaDraft = shownId != num(task, "ObjectID");
		Map<String[], String> put = new LinkedHashMap<>();
		for (Map.Entry<Long, String> e : incoming(objectData).entrySet()) {
			long n = e.getKey() - shownId * 100;
			if (n < 1 || n > TASK_FORM.length) continue;
			String[] f = TASK_FORM[(int) n - 1];
			if (Boolean.parseBoolean(f[5])) continue;
			String v = normalize(f[1], e.getValue(), taskValue(task, viaDraft, f[4]));
			if (v == null && n == 1) return f[2] + " is required";
			put.put(f, v);
		}
		if (viaDraft && !task.has("Draft")) task.add("Draft", new JsonObject());
		JsonObject target = viaDraft ? task.getAsJsonObject("Draft") : task;
		put.forEach((f, v) -> {
			if (!Objects.equals(v, taskValue(task, viaDraft, f[4]))) {
				target.addProperty(f[4], v);
				changed.add(f[2]);
			}
		});
		return null;
	}

	private static Map<Long, String> incoming(JsonObject objectData) {
		Map<Long, String> in = new LinkedHashMap<>();
		if (objectData != null && objectData.get("FormTabs") instanceof JsonArray)
			for (JsonObject tab : objs(objectData.getAsJsonArray("FormTabs")))
				for (JsonObject a : objs(arr(tab, "Attributes"))) in.put(num(a, "ObjectID"), str(a, "Value"));
		return in;
	}

	/** Empty is null; Boolean 1/0 become true/false; a bare date keeps the old time of day. */
	static String normalize(String type, String v, String old) {
		if (v == null || v.isEmpty()) return null;
		if ("Boolean".equals(type)) return String.valueOf(v.equals("1") || v.equalsIgnoreCase("true"));
		if ("DateTime".equals(type) && v.matches("\\d{4}-\\d{2}-\\d{2}"))
			return v + (old != null && old.length() >= 16 ? old.substring(10, 16) : " 00:00");
		return v;
	}
}
