/*
 * Robolectric tests of XmlElement, which parses an XML string into a tree of elements with names,
 * text, children and parent links, and which leaves name and text empty for empty input.
 */
package com.sydavia.zedexnewsihjjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlElementTest {

    @Test
    public void parsesATreeWithChildrenByIndexNameAndType() {
        XmlElement root = new XmlElement("<?xml version=\"1.0\"?><Response>"
                + "<Item type=\"com.app.Gallery\">a</Item><Name>x &amp; y</Name>"
                + "<data><![CDATA[<b>raw</b>]]></data><list><e/><e>2</e></list></Response>");

        assertEquals("Response", root.getName());
        assertEquals(4, root.numOfChildren());
        assertEquals("a", root.getChild(0).getText());
        // An index past the last child gives null, not an exception.
        assertNull(root.getChild(4));
        // Lookup by child name ignores case, and the text comes back with the &amp; entity
        // decoded.
        assertEquals("x & y", root.getTextFromChild("NAME"));
        assertNull(root.getTextFromChild("missing"));
        // The type attribute com.app.Gallery is matched from just gallery, written in a different
        // case.
        assertSame(root.getChild(0), root.getChildByType("gallery"));
        // CDATA content comes back as raw text, with its tags kept as they are.
        assertEquals("<b>raw</b>", root.getChildByName("data").getText());
        XmlElement list = root.getChild(3);
        assertSame(root, list.getParent());
        assertEquals(2, list.numOfChildren());
        assertEquals("2", list.getChild(1).getText());
    }

    @Test
    public void readsTheBackendsBooleanAndLeavesBadInputEmpty() {
        assertEquals("true", new XmlElement("<boolean>true</boolean>").getText());
        XmlElement empty = new XmlElement("");
        assertEquals("", empty.getName());
        assertEquals("", empty.getText());
    }
}
