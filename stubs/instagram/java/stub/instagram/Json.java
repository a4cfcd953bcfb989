/*
 * Part of the replacement server that stands in for Instagram, for tests and the start command.
 * A minimal JSON writer and reader (JDK only).
 */
package stub.instagram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Writes maps, lists, strings, numbers, booleans and null as JSON, and reads them back. */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** An ordered object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            if (kv[k + 1] != null) {
                m.put((String) kv[k], kv[k + 1]);
            }
        }
        return m;
    }

    /** The JSON text of a value. */
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map<?, ?> m) {
            char sep = '{';
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ',';
            }
            b.append(m.isEmpty() ? "{}" : "}");
        } else if (v instanceof Collection<?> c) {
            char sep = '[';
            for (Object o : c) {
                b.append(sep);
                write(b, o);
                sep = ',';
            }
            b.append(c.isEmpty() ? "[]" : "]");
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }

    /** Parses JSON text into maps, lists, strings, Long or Double numbers, booleans and null. */
    static Object parse(String text) {
        return new Json(text).value();
    }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!empty('}')) {
                do {
                    String k = (String) value();
                    ws();
                    i++;
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
            }
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            if (!empty(']')) {
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
            }
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                if (ch == '\\') {
                    ch = s.charAt(i++);
                    int k = "nrtbf".indexOf(ch);
                    if (k >= 0) {
                        ch = "\n\r\t\b\f".charAt(k);
                    } else if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    }
                }
                b.append(ch);
            }
            return b.toString();
        }
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String t = s.substring(start, i);
        switch (t) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default: return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }
    }

    /** Steps over an opening bracket; true (and steps over the closing one) if nothing is inside. */
    private boolean empty(char close) {
        i++;
        ws();
        if (s.charAt(i) != close) {
            return false;
        }
        i++;
        return true;
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }
}
