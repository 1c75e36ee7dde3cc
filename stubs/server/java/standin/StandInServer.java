// Stand-in for the app's document/task server, written for this project (not the real server).
// It serves the app's REST calls under /webservices/..., attachment files under /files/ and page previews under
// /previews/, from stubs/server/seed.json, and keeps state while it runs.
package standin;

import static standin.Util.*;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * API for tests and the start command: start(port) loads the seed afresh (system property standin.seed, default
 * stubs/server/seed.json) and listens on 127.0.0.1 (port 0: a free one); getBaseUrl() is what a user types on the
 * setup screen; setVersion(v) sets what VersionCheck answers (default 757) and hides the calls newer servers added;
 * state() is the live data tree: the seed's Users, Principals, Documents, Tasks... as the calls changed them, plus
 * Log (the source of all log rows), Confirmations (password checks) and Signings (control codes issued).
 * Read it inside synchronized (server) { ... }.
 */
public final class StandInServer {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();
	private static final Pattern RELATIVE = Pattern.compile("now([+-]\\d+)d(?: (\\d{1,2}:\\d{2}))?");
	private static final String SVC = "/webservices/restservice.svc/";
	private static final String PASSWORD_SVC = "/webservices/restservices/passwordservice.svc/ispasswordvalid";
	/** Calls that servers before these versions did not have: answered 404 below them. */
	private static final Map<String, Integer> SINCE = Map.of("getcurrentaccountprincipals", 754, "changeprimaryaccount", 754,
			"getserverfeatures", 756, "needpasswdconfirmation", 755, "controlcode", 753, "finalizesigning", 753);
	private static final Set<String> POSTS = Set.of("changeprimaryaccount", "action", "delegateresolution", "needpasswdconfirmation",
			"controlcode", "finalizesigning", "sign");

	final JsonObject data;
	final Forms forms = new Forms(this);
	final Actions actions = new Actions(this);
	int version = 757;
	long nextActionId = 1;
	private final Map<Long, byte[]> files = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);

	private record Reply(int status, String type, byte[] body) {}

	private StandInServer(int port) throws IOException {
		Path seed = Path.of(System.getProperty("standin.seed", "stubs/server/seed.json"));
		try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		resolveTimes(data);
		for (String k : new String[] {"Log", "Confirmations", "Signings"}) data.add(k, new JsonArray());
		for (JsonObject d : objs(arr(data, "Documents"))) {
			log(num(d, "ObjectID"), "action", num(d, "AuthorID"), "Registered the document", "", str(d, "Created"));
			for (JsonObject at : objs(arr(d, "Attachments")))
				files.put(num(at, "ObjectID"), makeFile(str(at, "FileName"), str(at, "Title"), num(at, "ObjectID")));
		}
		for (JsonObject t : objs(arr(data, "Tasks"))) {
			if (!t.has("State")) t.addProperty("State", "Open");
			if (!t.has("Priority")) t.addProperty("Priority", "Normal");
			List<String> names = new ArrayList<>();
			for (long p : longs(arr(t, "Performers"))) names.add(principalName(p));
			log(num(t, "ObjectID"), "action", num(t, "AuthorID"), "Created the task", "", str(t, "Created"));
			log(num(t, "ObjectID"), "performers", num(t, "AuthorID"), "Assigned to " + String.join(", ", names), "", str(t, "Created"));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized void setVersion(int v) {
		version = v;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The live data tree (not a copy). */
	public JsonObject state() {
		return data;
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
		System.out.println("Stand-in server at " + s.getBaseUrl() + "  (version " + s.version + ")");
		for (JsonObject u : objs(arr(s.data, "Users")))
			System.out.println("  login " + str(u, "Domain") + "\\" + str(u, "Login") + "  password " + str(u, "Password"));
	}

	/** "now+3d 16:00" / "now-2d" anywhere in the seed become yyyy-MM-dd HH:mm (00:00 without a time). */
	private static JsonElement resolveTimes(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (String k : new ArrayList<>(o.keySet())) o.add(k, resolveTimes(o.get(k)));
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) a.set(i, resolveTimes(a.get(i)));
		} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = RELATIVE.matcher(e.getAsString());
			if (m.matches()) {
				String time = m.group(2) == null ? "00:00" : (m.group(2).length() == 4 ? "0" : "") + m.group(2);
				return new JsonPrimitive(LocalDate.now().plusDays(Long.parseLong(m.group(1))) + " " + time);
			}
		}
		return e;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				JsonObject user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
				r = user == null ? text(401, "Login required")
						: route(ex, path, body, user);
			}
		} catch (JsonParseException | IllegalStateException | NumberFormatException | NullPointerException e) {
			r = text(400, "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			r = text(500, "Server error: " + e);
		}
		if (r.status() == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SolleNor stand-in\"");
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body());
		}
	}

	/** Basic "DOMAIN\\user:password" or "user:password"; the user, or null. */
	private JsonObject authenticate(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = pair.indexOf(':');
		if (colon < 0) return null;
		String login = pair.substring(0, colon), password = pair.substring(colon + 1), domain = null;
		int slash = login.indexOf('\\');
		if (slash >= 0) {
			domain = login.substring(0, slash);
			login = login.substring(slash + 1);
		}
		for (JsonObject u : objs(arr(data, "Users")))
			if (login.equalsIgnoreCase(str(u, "Login")) && (domain == null || domain.isEmpty() || domain.equalsIgnoreCase(str(u, "Domain")))
					&& password.equals(str(u, "Password"))) return u;
		return null;
	}

	private Reply route(HttpExchange ex, String path, String body, JsonObject user) {
		String lower = path.toLowerCase(Locale.ROOT);
		String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		String cookie = cookie(ex.getRequestHeaders().getFirst("Cookie"));
		if (lower.equals(PASSWORD_SVC)) {
			if (version < 755) return text(404, "Not found");
			if (!method.equals("POST")) return text(405, "Use POST");
			if (cookie == null) return text(400, "The IdentityCookie is missing");
			return text(200, actions.isPasswordValid(user, body, cookie));
		}
		String[] seg = path.substring(1).split("/");
		if (lower.startsWith("/files/") && seg.length == 3) return file(Long.parseLong(seg[1]), seg[2]);
		if (lower.startsWith("/previews/") && seg.length == 3) return preview(Long.parseLong(seg[1]), seg[2]);
		if (!lower.startsWith(SVC)) return text(404, "Not found");
		String op = seg.length > 2 ? seg[2].toLowerCase(Locale.ROOT) : "";
		String arg = seg.length > 3 ? seg[3] : null;
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		if (SINCE.getOrDefault(op, 0) > version) return text(404, "Not found");
		if (POSTS.contains(op) != method.equals("POST")) return text(405, "Method not allowed");
		switch (op) {
			case "versioncheck": return text(200, String.valueOf(version));
			case "principal": return text(200, String.valueOf(primary(user)));
			case "tasks": return json(wrap("tasks", tasks(user, "true".equalsIgnoreCase(query.get("signing")))));
			case "getcurrentaccountprincipals": return json(wrap("principals", principals(user)));
			case "changeprimaryaccount": {
				long id = Long.parseLong(JsonParser.parseString(body).getAsString().trim());
				if (!principalsOf(user).contains(id)) return text(400, "Principal " + id + " is not one of your accounts");
				user.addProperty("Primary", id);
				return text(200, String.valueOf(id));
			}
			case "getserverfeatures": return json(wrap("Features", arr(data, "Features").deepCopy()));
			case "multiobject": return multiObject(user, Long.parseLong(arg), query.get("document"));
			case "lookupobjects": return lookup(arg, query.getOrDefault("filter", ""));
			case "actionlogrows": case "tasklogrows": case "performerslogrows": return json(wrap("LogRows", logRows(op, Long.parseLong(arg))));
			case "attachmentpreview": return preview(Long.parseLong(arg));
			case "signoptions": return json(wrap("Configurations", signOptions(arg)));
			case "action": return json(actions.perform(user, body, cookie, false));
			case "delegateresolution": return json(actions.perform(user, body, cookie, true));
			case "needpasswdconfirmation": return json(actions.needConfirmation(user, body));
			case "controlcode": return json(actions.controlCode(user, body));
			case "finalizesigning": return json(actions.finalizeSigning(user, body));
			case "sign": return json(actions.signDirectly(user, body));
			default: return text(404, "Not found");
		}
	}

	private static String cookie(String header) {
		Matcher m = header == null ? null : Pattern.compile("IdentityCookie=([^;]+)").matcher(header);
		return m != null && m.find() ? m.group(1).trim() : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(JsonElement e) {
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject wrap(String key, JsonElement e) {
		return obj(key, e);
	}

	// ---- reading calls ----

	private JsonArray tasks(JsonObject user, boolean signing) {
		JsonArray out = new JsonArray();
		long p = primary(user);
		for (JsonObject t : objs(arr(data, "Tasks"))) {
			if (!isOpen(t) || !longs(arr(t, "Performers")).contains(p) || (!signing && flag(t, "RequireSignature"))) continue;
			JsonObject doc = doc(num(t, "DocumentID"));
			String due = str(t, "DueDate");
			out.add(obj("ObjectID", num(t, "ObjectID"), "DocumentID", num(t, "DocumentID"), "Title", str(t, "Title"),
					"DocumentTitle", doc == null ? "" : docTitle(doc), "Created", str(t, "Created"), "DueDate", due,
					"IsOverdue", due != null && LocalDateTime.parse(due, TIME).isBefore(LocalDateTime.now()), "RequireSignature", flag(t, "RequireSignature"),
					"TaskDraftID", num(t, "TaskDraftID"), "TaskCompleteAction", str(t, "TaskCompleteAction") == null ? "" : str(t, "TaskCompleteAction")));
		}
		return out;
	}

	private JsonArray principals(JsonObject user) {
		JsonArray out = new JsonArray();
		for (long id : principalsOf(user)) {
			JsonObject p = principal(id).deepCopy();
			p.addProperty("IsPrimaryAccount", id == primary(user));
			out.add(p);
		}
		return out;
	}

	private Reply multiObject(JsonObject user, long id, String document) {
		JsonObject task = taskByIdOrDraft(id);
		if (task == null) return text(404, "Task " + id + " not found");
		long actor = actor(user, task) != 0 ? actor(user, task) : primary(user);
		JsonObject doc = document == null || document.isEmpty() ? null : doc(Long.parseLong(document));
		return json(obj("Task", forms.taskObject(task, id, actor), "Document", doc == null ? null : forms.docObject(doc, user, actor)));
	}

	private Reply lookup(String key, String filter) {
		String list = key == null ? null : forms.listFor(key);
		if (list == null) return text(404, "No lookup for " + key);
		JsonArray out = new JsonArray();
		for (JsonObject o : objs(forms.list(list)))
			if (str(o, "Title").toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) out.add(o);
		return json(wrap("LookupObjects", out));
	}

	/** Action and performers logs of an object (newest first), or the task log of a document. */
	private JsonArray logRows(String op, long id) {
		JsonArray rows = new JsonArray();
		if (op.equals("tasklogrows")) {
			for (JsonObject t : objs(arr(data, "Tasks"))) {
				if (num(t, "DocumentID") != id) continue;
				List<String> names = new ArrayList<>();
				for (long p : longs(arr(t, "Performers"))) names.add(principalName(p));
				String when = isOpen(t) ? (str(t, "DueDate") == null ? "" : "due " + str(t, "DueDate")) : "closed " + str(t, "Closed");
				rows.add(row(str(t, "Title"), str(t, "State"), String.join(", ", names), when));
			}
			return rows;
		}
		JsonObject task = taskByIdOrDraft(id);
		long objectId = task != null ? num(task, "ObjectID") : id;
		String kind = op.equals("performerslogrows") ? "performers" : "action";
		List<JsonObject> log = objs(arr(data, "Log"));
		for (int i = log.size() - 1; i >= 0; i--) {
			JsonObject e = log.get(i);
			if (num(e, "ObjectID") == objectId && kind.equals(str(e, "Kind")))
				rows.add(row(str(e, "Time"), principalName(num(e, "PrincipalID")), str(e, "Text"), str(e, "Comment")));
		}
		return rows;
	}

	private static JsonObject row(String r1, String r2, String r3, String r4) {
		return obj("Row1", r1 == null ? "" : r1, "Row2", r2 == null ? "" : r2, "Row3", r3 == null ? "" : r3, "Row4", r4 == null ? "" : r4);
	}

	/** The first configuration is the one the app uses: ASiC when the segment names a container. */
	private JsonArray signOptions(String containerId) {
		JsonArray all = arr(data, "SigningConfigurations"), out = new JsonArray();
		JsonObject[] found = containerId == null || !containerId.matches("\\d+") ? null : attachment(Long.parseLong(containerId));
		boolean asic = found != null && flag(found[1], "IsContainer");
		for (JsonObject c : objs(all)) if (Actions.ASIC.equals(str(c, "InternalName")) == asic) out.add(c.deepCopy());
		for (JsonObject c : objs(all)) if (Actions.ASIC.equals(str(c, "InternalName")) != asic) out.add(c.deepCopy());
		return out;
	}

	private Reply preview(long attachmentId) {
		JsonObject[] found = attachment(attachmentId);
		if (found == null) return text(404, "Attachment " + attachmentId + " not found");
		JsonArray paths = new JsonArray();
		int pages = previewPages(str(found[1], "FileName"));
		for (int i = 1; i <= pages; i++) paths.add(getBaseUrl() + "/previews/" + attachmentId + "/" + i + ".html");
		return json(wrap("PreviewPaths", paths));
	}

	private Reply preview(long attachmentId, String page) {
		JsonObject[] found = attachment(attachmentId);
		int pages = found == null ? 0 : previewPages(str(found[1], "FileName"));
		int n = page.matches("\\d+\\.html") ? Integer.parseInt(page.substring(0, page.indexOf('.'))) : 0;
		if (n < 1 || n > pages) return text(404, "Not found");
		return new Reply(200, "text/html; charset=utf-8",
				previewPage(str(found[1], "Title"), str(found[1], "FileName"), n, pages).getBytes(StandardCharsets.UTF_8));
	}

	private Reply file(long attachmentId, String name) {
		JsonObject[] found = attachment(attachmentId);
		if (found == null || !name.equalsIgnoreCase(str(found[1], "FileName"))) return text(404, "Not found");
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = Map.of("pdf", "application/pdf", "png", "image/png", "txt", "text/plain; charset=utf-8", "asice", "application/vnd.etsi.asic-e+zip")
				.getOrDefault(ext, "application/octet-stream");
		return new Reply(200, type, files.get(attachmentId));
	}

	// ---- data helpers shared with Forms and Actions ----

	String now() { return LocalDateTime.now().format(TIME); }

	void log(long objectId, String kind, long principalId, String text, String comment) {
		log(objectId, kind, principalId, text, comment, now());
	}

	private void log(long objectId, String kind, long principalId, String text, String comment, String time) {
		arr(data, "Log").add(obj("ObjectID", objectId, "Kind", kind, "Time", time, "PrincipalID", principalId, "Text", text, "Comment", comment));
	}

	JsonObject doc(long id) { return id == 0 ? null : byId(arr(data, "Documents"), id); }

	JsonObject principal(long id) { return byId(arr(data, "Principals"), id); }

	/** A task by its own id, or by the id of its saved draft. */
	JsonObject taskByIdOrDraft(long id) {
		for (JsonObject t : objs(arr(data, "Tasks")))
			if (id != 0 && (num(t, "ObjectID") == id || num(t, "TaskDraftID") == id)) return t;
		return null;
	}

	JsonObject attachment(JsonObject doc, long id) { return doc == null ? null : byId(arr(doc, "Attachments"), id); }

	/** {document, attachment} or null. */
	JsonObject[] attachment(long id) {
		for (JsonObject d : objs(arr(data, "Documents"))) {
			JsonObject at = attachment(d, id);
			if (at != null) return new JsonObject[] {d, at};
		}
		return null;
	}

	boolean isOpen(JsonObject task) { return "Open".equals(str(task, "State")); }

	long primary(JsonObject user) { return num(user, "Primary"); }

	List<Long> principalsOf(JsonObject user) { return longs(arr(user, "Principals")); }

	/** The user's principal that performs the task (the primary one first), or 0. */
	long actor(JsonObject user, JsonObject task) {
		List<Long> performers = longs(arr(task, "Performers"));
		if (performers.contains(primary(user))) return primary(user);
		for (long p : principalsOf(user)) if (performers.contains(p)) return p;
		return 0;
	}

	boolean featureOn(String name) {
		for (JsonObject f : objs(arr(data, "Features"))) if (name.equals(str(f, "InternalName"))) return flag(f, "IsEnabled");
		return false;
	}

	String principalName(long id) { return principal(id) == null ? "#" + id : str(principal(id), "Title"); }

	String principalLabel(JsonObject p) { return str(p, "Title") + " (" + str(p, "PositionTitle") + ", " + str(p, "LocationTitle") + ")"; }

	/** The document's Document.Title attribute, so a saved title shows in the task list. */
	String docTitle(JsonObject doc) {
		for (JsonObject tab : objs(arr(doc, "Tabs")))
			for (JsonObject a : objs(arr(tab, "Attributes"))) if ("Document.Title".equals(str(a, "InternalName"))) return str(a, "Value");
		return "Document " + num(doc, "ObjectID");
	}
}
