/*
 * Builds an in-memory tree from XML text by pull parsing. The string constructor creates a parser
 * and parses the root element. Each element records its name and attributes and then reads either
 * text or nested elements. For each nested start tag it builds a new XmlElement from the same
 * parser, so the recursion shares one read position, and it links the child back to its parent.
 * Parse errors are logged and leave the element partly filled, with an empty name and text by
 * default. The accessors look up children by index, by case-insensitive name, or by the last
 * segment of the "type" attribute.
 */
package com.sydavia.zedexnewsihjjg;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlElement implements Serializable {
    private final static String TAG = "Element";
    private String mName;
    private String mText;
    private ArrayList<XmlElement> mChildren;
    private HashMap<String, String> mAttributes;
    /**
     * Set by getTextOrChildren or addChild; it stays null for the root.
     */
    private XmlElement mParent;

    /**
     * If the parser cannot be created or the text is not valid XML, the error is logged and an
     * element with an empty name is still returned.
     */
    public XmlElement(String xmlString) {
        mChildren = new ArrayList<>();
        mAttributes = new HashMap<>();
        mName = "";
        mText = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlString));
            parse(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error when parsing " + mName + " in the xml: " + e.getLineNumber());
        }
    }

    /**
     * The parser must be at this element's START_TAG or at START_DOCUMENT. On a normal return it
     * is left on this element's END_TAG, which the parent's loop relies on.
     */
    public XmlElement(XmlPullParser parser) {
        mChildren = new ArrayList<>();
        mAttributes = new HashMap<>();
        mName = "";
        mText = "";
        parse(parser);
    }

    private void parse(XmlPullParser parser) {
        int eventType;
        try {
            eventType = parser.getEventType();
            // Skips the prolog to the first start tag. Input with no element reaches END_DOCUMENT
            // and is rejected by the check below.
            if (eventType == XmlPullParser.START_DOCUMENT) {
                do {
                    eventType = parser.next();
                } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);
            }
            if (eventType != XmlPullParser.START_TAG)
                throw new XmlPullParserException("Input not positioned at a start tag.");
            mName = parser.getName();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            getTextOrChildren(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error when parsing " + mName + " in the xml: " + e.getLineNumber());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getTextOrChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
        // This is the depth of this element's start tag; its direct children sit at currentDepth +
        // 1.
        int currentDepth = parser.getDepth();
        // The loop stops at the first END_TAG it is positioned on. Because each child consumes its
        // own end tag, that is this element's end tag; for <a/> it comes right after the start
        // tag.
        while (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextToken();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    // Trace for <a><b/><c/></a> at a: child b returns on b's END_TAG at depth 2,
                    // nextTag moves to c, child c returns, and nextTag reaches a's END_TAG at
                    // depth 1, which ends both loops. nextTag throws on non-whitespace text
                    // between tags, so mixed content ends the parse in the catch in parse.
                    while (parser.getDepth() > currentDepth) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            XmlElement child = new XmlElement(parser);
                            mChildren.add(child);
                            child.setParent(this);
                        } else {
                            parser.nextTag();
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text is dropped. Split text chunks are appended in order.
                    if (!parser.isWhitespace()) {
                        mText = mText.concat(parser.getText());
                    }
                    break;
                case XmlPullParser.CDSECT:
                    // CDATA is appended to the text gathered so far, like split text chunks.
                    mText = mText.concat(parser.getText());
                    break;
                case XmlPullParser.ENTITY_REF:
                    // With nextToken, getText on an entity reference gives its replacement text,
                    // so "x &amp; y" builds "x & y".
                    mText = mText.concat(parser.getText());
                    break;
            }
        }
    }

    public String getAttribute(String key) {
        return mAttributes.get(key);
    }

    public int numOfChildren() {
        return mChildren.size();
    }

    /**
     * Get an elements child via index
     *
     * @param index index of child
     * @return an properly indexed child, or null if no such child exists
     */
    public XmlElement getChild(int index) {
        // Only the upper bound is checked; a negative index reaches ArrayList.get and throws.
        return ((index < mChildren.size()) ? mChildren.get(index) : null);
    }

    /**
     * Get an elements immediate child by name
     *
     * @param name to locate child
     * @return null if no child is found with the specified name
     */
    public XmlElement getChildByName(String name) {
        for (XmlElement e : mChildren) {
            if (e.mName.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Get an elements immediate child by type
     *
     * @param type to locate child
     * @return null if no child is found with the specified type
     */
    public XmlElement getChildByType(String type) {
        for (XmlElement e : mChildren) {
            // getType is called on every child in turn; a child with no type attribute is skipped.
            if (type.equalsIgnoreCase(e.getType())) {
                return e;
            }
        }
        return null;
    }

    public ArrayList<XmlElement> getChildren() {
        // Returns the live list, so changes the caller makes alter this element's children.
        return mChildren;
    }

    public String getName() {
        return mName;
    }

    public String getText() {
        return (mText == null) ? "" : mText;
    }

    public String getTextFromChild(String tag) {
        XmlElement element = getChildByName(tag);
        if (element == null)
            return null;
        else
            return element.getText();
    }

    public String getType() {
        String type = getAttribute("type");
        // Example: "com.app.Gallery" gives "Gallery", and a value with no dot has lastIndexOf -1,
        // so the whole string is returned. A missing attribute gives null.
        return type == null ? null : type.substring(type.lastIndexOf(".") + 1);
    }

    public XmlElement getParent() {
        return mParent;
    }

    public void setParent(XmlElement parent) {
        mParent = parent;
    }

    public void addChild(XmlElement child) {
        // Sets the parent link the same way parsing does.
        mChildren.add(child);
        child.setParent(this);
    }

    @Override
    public String toString() {
        return mName;
    }
}
