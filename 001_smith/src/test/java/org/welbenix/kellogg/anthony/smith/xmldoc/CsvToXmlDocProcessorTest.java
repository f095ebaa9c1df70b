/*
 * Checks that CsvToXmlDocProcessor loads several headed CSV tables into one XML document, using
 * document, row and cell element names set beforehand. It also checks that asking for the document
 * before any load fails.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.net.URI;

import net.sf.saxon.s9api.XdmAtomicValue;

import org.junit.Test;

public class CsvToXmlDocProcessorTest {

    @Test
    public void tablesGoIntoOneDocumentUnderCustomNames() throws Exception {
        CsvToXmlDocProcessor processor = new CsvToXmlDocProcessor();
        processor.setDocElementName("tables");
        processor.setEntryName("row");
        processor.setFieldEntryName("cell");
        processor.loadSimpleHeadedCsvTable(new StringReader("a,a,b\r\n1,2,3,x\r\n\r\n4,,6\r\n"), URI.create("one.csv"));
        processor.setEmptyRowTerminated(true);
        processor.loadSimpleHeadedCsvTable(new StringReader("c\r\n7\r\n\r\n8\r\n"), URI.create("two.csv"));
        XmlDoc doc = processor.getXmlDoc();
        String rows = doc.evaluateXPathSingle(doc.getUnderpinningXdmNode(),
                "string-join(/tables/row/string-join(cell/concat(@name, '=', @value), ','), '|')",
                XdmAtomicValue.class).getStringValue();
        // Traced from the inputs: the repeated header a becomes " a-1 ", and the fourth cell,
        // which has no header, becomes " Untitled-3 ". The empty middle cell of 4,,6 is left out.
        // The blank line gives an empty row in one.csv, seen as "||", but it ends two.csv once
        // empty-row termination is on, so 8 never appears.
        assertEquals("a=1, a-1 =2,b=3, Untitled-3 =x||a=4,b=6|c=7", rows);
    }

    @Test
    public void noDocumentBeforeALoad() {
        assertThrows(XmlDocProcessingException.class, () -> new CsvToXmlDocProcessor().getXmlDoc());
    }
}
