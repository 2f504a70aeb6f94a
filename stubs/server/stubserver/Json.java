/*
 * Stand-in helper for the stand-in servers (StubServers): reads and writes the small JSON bodies the
 * app sends and parses. Objects are LinkedHashMaps, arrays Lists, numbers Long or Double. Written
 * text escapes every non-ASCII character, since some of the app's readers take the reply byte by byte.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** 解析一段 JSON 文本 */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.space();
		if (p.i != text.length()) {
			throw new IllegalArgumentException("JSON: trailing text at " + p.i);
		}
		return v;
	}

	/** 解析一个 JSON 对象，不是对象时抛异常 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String text) {
		Object v = parse(text);
		if (!(v instanceof Map)) {
			throw new IllegalArgumentException("JSON: not an object");
		}
		return (Map<String, Object>) v;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private char next() {
		space();
		if (i >= s.length()) {
			throw new IllegalArgumentException("JSON: unexpected end");
		}
		return s.charAt(i);
	}

	private void expect(char c) {
		if (next() != c) {
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
		}
		i++;
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			i++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (next() == '}') {
				i++;
				return map;
			}
			do {
				String key = string();
				expect(':');
				map.put(key, value());
			} while (more('}'));
			return map;
		}
		if (c == '[') {
			i++;
			List<Object> list = new ArrayList<Object>();
			if (next() == ']') {
				i++;
				return list;
			}
			do {
				list.add(value());
			} while (more(']'));
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String num = s.substring(start, i);
		if (num.isEmpty()) {
			throw new IllegalArgumentException("JSON: value expected at " + start);
		}
		return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
	}

	/** 读到 ',' 返回 true，读到结束符返回 false */
	private boolean more(char end) {
		char c = next();
		i++;
		if (c == ',') {
			return true;
		}
		if (c == end) {
			return false;
		}
		throw new IllegalArgumentException("JSON: ',' or '" + end + "' expected at " + (i - 1));
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: sb.append(c); break;
				}
			} else {
				sb.append(c);
			}
		}
	}

	/** 写成 JSON 文本 */
	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(v, sb);
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				sb.append(sep);
				write(o, sb);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(v); // Number, Boolean 或 null
		}
	}
}
