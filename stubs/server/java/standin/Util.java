// Stand-in for the app's document/task server, written for this project (not the real server).
// Helpers: JSON tree access, the app's AES scheme, and the attachment files made at start.
package standin;

import com.google.gson.*;
import java.io.*;
import java.nio.*;
import java.nio.charset.*;
import java.util.*;
import java.util.zip.*;
import javax.crypto.*;
import javax.crypto.spec.*;



final class Util {
	private Util() {}

	// ---- JSON tree access (missing or null members read as 0 / null / false) ----

	static long num(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean flag(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	/** The array member k, created empty when missing. */
	static JsonArray arr(JsonObject o, String k) {
		if (!(o.get(k) instanceof JsonArray)) o.add(k, new JsonArray());
		return o.getAsJsonArray(k);
	}

	/** obj("A", 1, "B", "x", "C", jsonElement) */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	static List<JsonObject> objs(JsonArray a) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : a) l.add(e.getAsJsonObject());
		return l;
	}

	static JsonObject byId(JsonArray a, long id) {
		for (JsonObject o : objs(a)) if (num(o, "ObjectID") == id) return o;
		return null;
	}

	static boolean hasText(JsonArray a, String s) {
		for (JsonElement e : a) if (e.getAsString().equalsIgnoreCase(s)) return true;
		return false;
	}

	static List<Long> longs(JsonArray a) {
		List<Long> l = new ArrayList<>();
		for (JsonElement e : a) l.add(e.getAsLong());
		return l;
	}

	/** ["12", 7] gives "12,7". */
	static String join(JsonArray a) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : a) sb.append(sb.length() > 0 ? "," : "").append(e.getAsString());
		return sb.toString();
	}

	/** "12, 7" gives [12, 7]; null or blank gives []. */
	static List<Long> ids(String csv) {
		List<Long> l = new ArrayList<>();
		if (csv != null) for (String s : csv.split(",")) if (!s.isBlank()) l.add(Long.parseLong(s.trim()));
		return l;
	}

	static JsonObject parse(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static JsonObject tryParse(String s) {
		try {
			return parse(s);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- AES as in the app's Cryptography package: PBKDF2WithHmacSHA1 over the identity cookie
	// value, its salt, 1000 rounds, 128 bits; AES/CBC with its IV (PKCS5 = PKCS7 for AES); base64 ----

	private static final byte[] SALT = "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
	private static final byte[] IV = {(byte) 0xe8, 0x4a, (byte) 0xd6, 0x60, (byte) 0xc4, 0x72, 0x1a, (byte) 0xe0,
			(byte) 0xe8, 0x4a, (byte) 0xd6, 0x60, (byte) 0xc4, 0x72, 0x1a, (byte) 0xe0};

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(key.toCharArray(), SALT, 1000, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(IV));
		return c;
	}

	static String encrypt(String plain, String key) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** null when the text does not decrypt with this key (the app's Base64 may wrap lines). */
	static String decrypt(String base64, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- attachment files: real bytes by extension ----

	static byte[] makeFile(String fileName, String title, long id) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "pdf": return pdf(title, 2);
			case "png": return png(160, 100, id);
			case "asice": return asice(title);
			default: return text(title).getBytes(StandardCharsets.UTF_8);
		}
	}

	static int previewPages(String fileName) {
		String f = fileName.toLowerCase();
		return f.endsWith(".asice") ? 0 : f.endsWith(".pdf") ? 2 : 1;
	}

	static String text(String title) {
		return title + "\n\n1. The parties agree on the terms below.\n2. Payment within 30 days.\n3. This file was made by the stand-in server.\n";
	}

	static String previewPage(String title, String fileName, int page, int pages) {
		String esc = title.replace("&", "&amp;").replace("<", "&lt;");
		String body = fileName.toLowerCase().endsWith(".txt") ? "<pre>" + text(esc) + "</pre>" : "<p>Preview of " + fileName + "</p>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc + "</title></head><body><h1>" + esc + "</h1>"
				+ body + "<p>Page " + page + " of " + pages + "</p></body></html>";
	}

	static byte[] pdf(String title, int pages) {
		String t = title.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) kids.append(3 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		int font = 3 + 2 * pages;
		for (int i = 0; i < pages; i++) {
			String content = "BT /F1 18 Tf 72 720 Td (" + t + " - page " + (i + 1) + ") Tj ET";
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 " + font
					+ " 0 R >> >> /Contents " + (4 + 2 * i) + " 0 R >>");
			objs.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(out.length());
			out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
		out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An RGB PNG with a colour pattern seeded by id, written without AWT. */
	static byte[] png(int w, int h, long id) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				boolean dark = ((x / 20) + (y / 20)) % 2 == 0;
				raw[p++] = (byte) (dark ? 40 + id % 100 : 230);
				raw[p++] = (byte) (dark ? 90 : 230);
				raw[p++] = (byte) (dark ? 160 : 240);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** An ASiC-E container: a zip whose first, stored entry is its mimetype. */
	static byte[] asice(String title) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				byte[] mime = "application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII);
				ZipEntry m = new ZipEntry("mimetype");
				m.setMethod(ZipEntry.STORED);
				m.setSize(mime.length);
				CRC32 crc = new CRC32();
				crc.update(mime);
				m.setCrc(crc.getValue());
				zip.putNextEntry(m);
				zip.write(mime);
				zip.putNextEntry(new ZipEntry("document.pdf"));
				zip.write(pdf(title, 1));
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
