/*
 * Wraps a kXML 2 pull parser and turns each XmlPullParserException into a NestedException tagged
 * with the step that failed. After every move (setInput, next, nextText) it copies the parser's
 * event type and element name into the public fields through follow(). Callers can read eventType
 * and name directly, but setInput must come first, since until then they hold 0 and null.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/*
    Pull parser of the XMPP stream, handed on to kXML 2 with namespace processing off, so that
    xmlns reads as an attribute and prefixed names such as stream:features stay whole.
 */

public final class XmlParser {

    public int eventType = 0;
    public String name = null;

    private KXmlParser parser = new KXmlParser();

    public void setInput(Reader reader) throws NestedException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new NestedException("setInput", this, e);
        }
        // Records the start-of-document event, so eventType is valid before the first next().
        follow();
    }

    public int next() throws IOException, NestedException {
        try {
            parser.next();
        } catch (XmlPullParserException e) {
            throw new NestedException("next", this, e);
        }
        return follow();
    }

    public String nextText() throws IOException, NestedException {
        try {
            // nextText leaves the parser on the element's end tag, so follow() refreshes name and
            // eventType to that end tag before the text is returned.
            String text = parser.nextText();
            follow();
            return text;
        } catch (XmlPullParserException e) {
            throw new NestedException("nextText", this, e);
        }
    }

    public String getText() {
        return parser.getText();
    }

    public String getName() {
        return parser.getName();
    }

    public String getNamespace() {
        return parser.getNamespace();
    }

    public String getAttributeValue(String namespace, String attribute) {
        return parser.getAttributeValue(namespace, attribute);
    }

    public String getPosition() {
        return parser.getPositionDescription();
    }

    /**
     * Every moving method goes through here, so the public fields never lag behind the parser; it
     * returns the event type so next() can pass it on.
     */
    private int follow() throws NestedException {
        try {
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new NestedException("getEventType", this, e);
        }
        name = parser.getName();
        return eventType;
    }
}
