// Stand-in for the watch platform's server: reads the multipart/form-data body that the app posts
// to PushMessage.ashx (one part per form field, a file part carries a filename).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	final String name;
	/** null for a plain field */
	final String fileName;
	final byte[] data;

	private Multipart(String name, String fileName, byte[] data) {
		this.name = name;
		this.fileName = fileName;
		this.data = data;
	}

	String text() {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The boundary comes from the Content-Type header; null when the header names none. */
	static String boundary(String contentType) {
		if (contentType == null) {
			return null;
		}
		int i = contentType.toLowerCase().indexOf("boundary=");
		if (i < 0) {
			return null;
		}
		String b = contentType.substring(i + 9);
		int end = b.indexOf(';');
		if (end >= 0) {
			b = b.substring(0, end);
		}
		b = b.trim();
		if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
			b = b.substring(1, b.length() - 1);
		}
		return b.isEmpty() ? null : b;
	}

	/** Splits the body at "--boundary" lines; each part is its headers, an empty line, its bytes. */
	static List<Multipart> parse(byte[] body, String boundary) {
		List<Multipart> parts = new ArrayList<Multipart>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			// "--boundary--" closes the body
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, blank, pos);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			int start = headersEnd + blank.length;
			int end = indexOf(body, next, start);
			if (end < 0) {
				break;
			}
			byte[] data = new byte[end - start];
			System.arraycopy(body, start, data, 0, data.length);
			String name = null;
			String fileName = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					Matcher m = NAME.matcher(line);
					if (m.find()) {
						name = m.group(1);
					}
					m = FILE_NAME.matcher(line);
					if (m.find()) {
						fileName = m.group(1);
					}
				}
			}
			if (name != null) {
				parts.add(new Multipart(name, fileName, data));
			}
			pos = end + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
