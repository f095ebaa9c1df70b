/*
 * Checks XmlDocUtil's node-locating helpers on a loaded document: the positional XPath of an
 * element and of an attribute, the source location string, and the number of child elements.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.saxon.s9api.XdmNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDocUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nodesAreLocatedInTheirDocument() throws Exception {
        File file = tmp.newFile("in.xml");
        Files.write(file.toPath(), "<r><a/>text<b/><!--c-->\n<a k='v'/></r>".getBytes(StandardCharsets.UTF_8));
        XmlDoc doc = new XmlDoc();
        doc.load(file);
        XdmNode root = doc.evaluateXPathSingle(doc.getUnderpinningXdmNode(), "/r", XdmNode.class);
        XdmNode second = doc.evaluateXPathSingle(root, "a[2]", XdmNode.class);
        XdmNode attribute = doc.evaluateXPathSingle(second, "@k", XdmNode.class);

        // a[2] is the second a element even with text and a comment before it, and the attribute
        // path gets its own [1] index.
        assertEquals("/r[1]/a[2]", XmlDocUtil.getXPathString(second));
        assertEquals("/r[1]/a[2]/@k[1]", XmlDocUtil.getXPathString(attribute));
        assertEquals(file.toURI().toURL().toExternalForm() + " (line 2, column 11)", XmlDocUtil.getSourceString(second));
        // Only element children count here: two a elements and one b, not the text, comment or
        // newline.
        assertEquals(3, XmlDocUtil.getChildElements(root).size());
    }
}
