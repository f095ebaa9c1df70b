package org.welbenix.kellogg.anthony.smith.xmldoc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.saxon.s9api.XdmAtomicValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDocTest {

    private static final String XSL_HEAD =
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:xs='http://www.w3.org/2001/XMLSchema'>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private XmlDoc load(String xml) throws Exception {
        XmlDoc doc = new XmlDoc();
        doc.load(write("in.xml", xml));
        return doc;
    }

    private String string(XmlDoc doc, String xpath) throws XmlDocProcessingException {
        return doc.evaluateXPathSingle(doc.getUnderpinningXdmNode(), "string(" + xpath + ")",
                XdmAtomicValue.class).getStringValue();
    }

    @Test
    public void eachDocResolvesIncludesUnderItsOwnResourceLabel() throws Exception {
        XmlDoc first = load("<r/>");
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
        doc.clearCaches();
        doc.declareXPathNameSpace("p", "urn:b");
        assertEquals("B", string(doc, "//p:x"));
    }
}
