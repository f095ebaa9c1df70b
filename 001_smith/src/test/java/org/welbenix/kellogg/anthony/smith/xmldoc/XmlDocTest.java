/*
 * Exercises XmlDoc end to end: loading a file into a Saxon XdmNode tree, saving it, running XSLT
 * 2.0 stylesheets from files or class-path resources, and evaluating XPath against one node or a
 * list of nodes. Inputs are written into a JUnit temporary folder, and results are read back as
 * XPath string values. The XPath helpers differ in what they accept: evaluateXPath returns every
 * match, evaluateXPathOptional gives null when nothing matches, and evaluateXPathSingle throws
 * unless exactly one item of the requested type results.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDocTest {

    /**
     * The xs prefix lets stylesheets type parameters as xs:integer. exclude-result-prefixes keeps
     * that namespace declaration off output elements, which the exact string match on the out
     * element relies on.
     */
    private static final String XSL_HEAD =
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:xs='http://www.w3.org/2001/XMLSchema' exclude-result-prefixes='xs'>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes UTF-8 content under the temporary root, replacing any earlier file of the same name.
     */
    private File write(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Always writes in.xml, so each call overwrites the previous input file.
     */
    private XmlDoc load(String xml) throws Exception {
        XmlDoc doc = new XmlDoc();
        doc.load(write("in.xml", xml));
        return doc;
    }

    /**
     * Wrapping the expression in string() always yields exactly one atomic value, as
     * evaluateXPathSingle needs, so a path that matches nothing gives an empty string rather than
     * an exception.
     */
    private String string(XmlDoc doc, String xpath) throws XmlDocProcessingException {
        return doc.evaluateXPathSingle(doc.getUnderpinningXdmNode(), "string(" + xpath + ")",
                XdmAtomicValue.class).getStringValue();
    }

    @Test
    public void savedDocumentLoadsAndSavesUnchanged() throws Exception {
        String indented = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>\n   <a k=\"1\">x</a>\n</r>\n";
        File first = write("first.xml", indented);
        File again = new File(tmp.getRoot(), "again.xml");
        XmlDoc doc = new XmlDoc();
        doc.load(first);
        doc.save(again);
        // The saved copy matches the original, while changing k from 1 to 2 breaks the match, so
        // the comparison covers attribute values.
        assertTrue(XmlDocUtil.deepEquals(first, again));
        assertFalse(XmlDocUtil.deepEquals(first, write("changed.xml", indented.replace("k=\"1\"", "k=\"2\""))));
    }

    @Test
    public void missingOrMalformedFileFailsToLoad() throws Exception {
        XmlDoc doc = new XmlDoc();
        // A missing file and a file that is not well-formed both surface as
        // XmlDocLoadingException.
        assertThrows(XmlDocLoadingException.class, () -> doc.load(new File(tmp.getRoot(), "none.xml")));
        assertThrows(XmlDocLoadingException.class, () -> doc.load(write("bad.xml", "<r><a></r>")));
    }

    @Test
    public void xslScriptReplacesTheDocumentOrWritesToADestination() throws Exception {
        XmlDoc doc = load("<r>x</r>");
        File script = write("params.xsl", XSL_HEAD
                + "<xsl:param name='n' as='xs:integer'/><xsl:param name='s' as='xs:string'/>"
                + "<xsl:template match='/'><out n='{$n + 1}' s='{$s}' in='{r}'/></xsl:template>"
                + "</xsl:stylesheet>");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("n", 41);
        parameters.put("s", "text");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With an explicit destination, the result goes to the stream and the document stays as
        // loaded, as the root-name check below shows. Integer 41 is bound to the xs:integer
        // parameter n, so the output carries 42.
        doc.runXslScriptFromFile(script, XmlDocUtil.createOutputStreamDestination(bytes), parameters);
        assertTrue(bytes.toString("UTF-8"), bytes.toString("UTF-8").contains("<out n=\"42\" s=\"text\" in=\"x\"/>"));
        assertEquals("r", string(doc, "name(/*)"));

        // Without a destination, the transformation result replaces the loaded document, so the
        // next XPath sees /out instead of /r.
        doc.runXslScriptFromFile(script, parameters);
        assertEquals("42 text", string(doc, "concat(/out/@n, ' ', /out/@s)"));
        // A missing stylesheet fails with XmlDocProcessingException for a loaded document and for
        // one never loaded, and also when it is looked up as a class-path resource.
        assertThrows(XmlDocProcessingException.class,
                () -> doc.runXslScriptFromFile(new File(tmp.getRoot(), "none.xsl")));
        XmlDoc empty = new XmlDoc();
        assertThrows(XmlDocProcessingException.class,
                () -> empty.runXslScriptFromFile(new File(tmp.getRoot(), "none.xsl")));
        assertThrows(XmlDocProcessingException.class, () -> empty.runXslScriptFromResource("none.xsl"));
    }

    @Test
    public void xpathOverOneNode() throws Exception {
        XmlDoc doc = load("<r xmlns:p='urn:p'><p:i>1</p:i><p:i>2</p:i><j/></r>");
        // q is bound for XPath only; it matches the source's p:i because both prefixes map to
        // urn:p.
        doc.declareXPathNameSpace("q", "urn:p");
        XdmNode root = doc.getUnderpinningXdmNode();
        assertEquals(2, doc.evaluateXPath(root, "//q:i", XdmNode.class).size());
        assertEquals("j", doc.evaluateXPathOptional(root, "//j", XdmNode.class).getNodeName().toString());
        // No match gives null from evaluateXPathOptional but an exception from
        // evaluateXPathSingle, which also throws when the single result is a node but an atomic
        // value was asked for.
        assertNull(doc.evaluateXPathOptional(root, "//none", XdmNode.class));
        assertThrows(XmlDocProcessingException.class, () -> doc.evaluateXPathSingle(root, "//none", XdmNode.class));
        assertThrows(XmlDocProcessingException.class, () -> doc.evaluateXPathSingle(root, "//j", XdmAtomicValue.class));
    }

    @Test
    public void xpathOverAListOfNodes() throws Exception {
        XmlDoc doc = load("<r xmlns:p='urn:p'><p:i>1</p:i><p:i>2</p:i></r>");
        doc.declareXPathNameSpace("q", "urn:p");
        List<XdmNode> items = doc.evaluateXPath(doc.getUnderpinningXdmNode(), "//q:i", XdmNode.class);
        // The expression is evaluated against each node of the list, so string(.) over the two i
        // elements gives 1 then 2.
        List<XdmAtomicValue> values = doc.evaluateXPath(items, "string(.)", XdmAtomicValue.class);
        assertEquals("[1, 2]", values.toString());
        // Only the second node satisfies the predicate, so the single form succeeds. With no
        // match, the optional form yields null and the single form throws.
        assertEquals("2", doc.evaluateXPathSingle(items, "self::q:i[. = '2']", XdmNode.class).getStringValue());
        assertNull(doc.evaluateXPathOptional(items, "self::q:i[. = '3']", XdmNode.class));
        assertThrows(XmlDocProcessingException.class,
                () -> doc.evaluateXPathSingle(items, "self::q:i[. = '3']", XdmNode.class));
        // Over two context nodes, "." yields two node results where at most one atomic value is
        // accepted, so this throws.
        assertThrows(XmlDocProcessingException.class,
                () -> doc.evaluateXPathOptional(items, ".", XdmAtomicValue.class));
    }

    @Test
    public void eachDocResolvesIncludesUnderItsOwnResourceLabel() throws Exception {
        XmlDoc first = load("<r/>");
        // Each document has its own resource label. The first document, labelled first, runs a
        // file stylesheet; this must not change how the second, labelled other, resolves
        // other/main.xsl and what it includes, whose result has the root element included.
        first.setResourceLabel("first");
        first.runXslScriptFromFile(write("copy.xsl", XSL_HEAD
                + "<xsl:template match='/'><copied/></xsl:template></xsl:stylesheet>"));
        XmlDoc second = load("<r/>");
        second.setResourceLabel("other");
        second.runXslScriptFromResource("other/main.xsl");
        assertEquals("included", string(second, "name(/*)"));
    }

    @Test
    public void clearCachesForgetsCompiledXPaths() throws Exception {
        XmlDoc doc = load("<r xmlns:a='urn:a' xmlns:b='urn:b'><a:x>A</a:x><b:x>B</b:x></r>");
        doc.declareXPathNameSpace("p", "urn:a");
        assertEquals("A", string(doc, "//p:x"));
        // clearCaches drops compiled XPath expressions, so //p:x is compiled again with p bound to
        // urn:b and finds B instead of A.
        doc.clearCaches();
        doc.declareXPathNameSpace("p", "urn:b");
        assertEquals("B", string(doc, "//p:x"));
    }
}
