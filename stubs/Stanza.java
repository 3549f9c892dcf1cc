/*
 * Part of the chat server stand-in (stubs/): a small XML element read from an XMPP stream one
 * top-level stanza at a time, and written back as text.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Stanza {
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Stanza> children = new ArrayList<>();
    String text = "";

    Stanza(String name) {
        this.name = name;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Stanza child(String childName) {
        for (Stanza child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    String childText(String childName) {
        Stanza child = child(childName);
        return child == null ? null : child.text;
    }

    /**
     * The next top-level item of the stream: a whole stanza, the stream's opening tag (named
     * "stream:stream", with no children), or null at the stream's closing tag or end of input.
     */
    static Stanza read(Reader in) throws IOException {
        Deque<Stanza> open = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '<') {
                text.append((char) c);
                continue;
            }
            if (!open.isEmpty()) {
                open.peek().text += unescape(text.toString());
            }
            text.setLength(0);
            String tag = readTag(in);
            if (tag.startsWith("?")) {
                continue;
            }
            if (tag.startsWith("/")) {
                if (open.isEmpty()) {
                    return null;
                }
                Stanza done = open.pop();
                if (open.isEmpty()) {
                    return done;
                }
                continue;
            }
            boolean empty = tag.endsWith("/");
            Stanza element = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
            if (open.isEmpty() && (empty || element.name.equals("stream:stream"))) {
                return element;
            }
            if (!open.isEmpty()) {
                open.peek().children.add(element);
            }
            if (!empty) {
                open.push(element);
            }
        }
        return null;
    }

    private static String readTag(Reader in) throws IOException {
        StringBuilder tag = new StringBuilder();
        char quote = 0;
        int c;
        while ((c = in.read()) != -1) {
            if (quote == 0 && c == '>') {
                break;
            }
            if (c == '"' || c == '\'') {
                quote = quote == 0 ? (char) c : (quote == c ? 0 : quote);
            }
            tag.append((char) c);
        }
        return tag.toString().trim();
    }

    private static Stanza parseTag(String tag) {
        int end = 0;
        while (end < tag.length() && !Character.isWhitespace(tag.charAt(end))) {
            end++;
        }
        Stanza element = new Stanza(tag.substring(0, end));
        Matcher m = ATTRIBUTE.matcher(tag.substring(end));
        while (m.find()) {
            element.attrs.put(m.group(1), unescape(m.group(3) != null ? m.group(3) : m.group(4)));
        }
        return element;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Only the five named entities are turned back into characters; numeric character references
     * stay as written, unlike an XML parser, which resolves them.
     */
    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * All of an element's text is written before its children, so text that came between child
     * elements is moved ahead of them. An XML serializer keeps the original order.
     */
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        out.append('>').append(escape(text));
        for (Stanza child : children) {
            out.append(child);
        }
        return out.append("</").append(name).append('>').toString();
    }
}
