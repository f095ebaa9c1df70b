package org.welbenix.kellogg.anthony.smith.xmldoc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.sf.saxon.s9api.BuildingStreamWriter;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Convert CSV documents to XML docs.
 */
public class CsvToXmlDocProcessor {

    private static final CSVFormat DEFAULT_CSV_FORMAT = CSVFormat.RFC4180;
    private final Processor saxonProcessor;
    private CSVFormat csvFormat;
    private boolean isEmptyRowTerminated = false;
    private String rootElementName = "entries";
    private String entryName = "entry";
    private String fieldEntryName = "field";
    /**
     * This is non-null only between the first load and getXmlDoc. Successive loads all add their
     * rows into the same root element.
     */
    private BuildingStreamWriter xmlBuilder;
    private List<URI> loadedDocURIs;
    private XmlDoc lastXmlDoc;

    public CsvToXmlDocProcessor() {
        this(DEFAULT_CSV_FORMAT, new Processor(false));
    }

    public CsvToXmlDocProcessor(CSVFormat csvFormat) {
        this(csvFormat, new Processor(false));
    }

    public CsvToXmlDocProcessor(Processor saxonProcessor) {
        this(DEFAULT_CSV_FORMAT, saxonProcessor);
    }

    public CsvToXmlDocProcessor(CSVFormat csvFormat, Processor saxonProcessor) {
        this.saxonProcessor = saxonProcessor;
        this.csvFormat = csvFormat;
    }

    public CSVFormat getCSVFormat() {
        return csvFormat;
    }

    public void setCSVFormat(CSVFormat csvFormat) {
        this.csvFormat = csvFormat;
    }

    /**
     * Get whether parsing of a CSV document should stop as soon as the first blank (empty) line is found.
     *
     * @return whether parsing of the CSV document should stop on the first blank line
     */
    public boolean isEmptyRowTerminated() {
        return isEmptyRowTerminated;
    }

    /**
     * Set whether parsing of a CSV document should stop as soon as the first blank (empty) line is found.
     * <p/>
     * The default is to not stop on such lines.
     *
     * @param isEmptyRowTerminated whether or not empty (blank) lines should be stopped on and line parsing halted at that point
     */
    public void setEmptyRowTerminated(boolean isEmptyRowTerminated) {
        this.isEmptyRowTerminated = isEmptyRowTerminated;
    }

    /**
     * Get the name of the element in which the collection of (row) entries is contained.
     *
     * @return root element name
     */
    public String getDocElementName() {
        return rootElementName;
    }

    /**
     * Set the name of the element in which the collection of (row) entries is contained.
     *
     * @param docElementName root element name
     */
    public void setDocElementName(String docElementName) {
        this.rootElementName = docElementName;
    }

    /**
     * Get the name of the element for the entries of a rows.
     *
     * @return rows entry type name
     */
    public String getEntryName() {
        return entryName;
    }

    /**
     * Set the name of the element for the entries of each row.
     *
     * @param entryName rows entry type name
     */
    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Get the name of the element for a field within a row.
     *
     * @return row field element name
     */
    public String getFieldEntryName() {
        return fieldEntryName;
    }

    /**
     * Set the name of the element for a field within a row.
     *
     * @param fieldEntryName row field element name
     */
    public void setFieldEntryName(String fieldEntryName) {
        this.fieldEntryName = fieldEntryName;
    }

    /**
     * Load a simple headed table in CSV format from a file.
     *
     * @param in input data source
     * @throws XmlDocLoadingException on failure to load and process the resource
     */
    public void loadSimpleHeadedCsvTable(File in) throws XmlDocLoadingException {
        URI fileURI = in.toURI();
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(in));
            loadSimpleHeadedCsvTable(stream, fileURI);
        }
        catch (FileNotFoundException e) {
            // Closing the stream is left to the finally block. The Reader-based overload does not
            // close it, because it only closes the parser.
            throw new XmlDocLoadingException("Cannot load document from " + XmlDocUtil.uriString(fileURI), e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Load a simple headed table in CSV format from an input stream.
     *
     * @param in      input stream
     * @param docURI  URI for the document
     * @throws XmlDocLoadingException on failure to create or parse the CSV document
     */
    public void loadSimpleHeadedCsvTable(InputStream in, URI docURI) throws XmlDocLoadingException {
        // This uses the platform default charset.
        loadSimpleHeadedCsvTable(new InputStreamReader(in), docURI);
    }

    /**
     * Load a simple headed table in CSV format from a Reader.
     * <p/>
     * Simple heads means that the heading of a table is the first line of the CSV document.
     *
     * @param reader  input reader
     * @param docURI  URI for the document reader is reading from
     * @throws XmlDocLoadingException on failure to create or parse the CSV document
     */
    public void loadSimpleHeadedCsvTable(Reader reader, URI docURI) throws XmlDocLoadingException {
        // startLoading runs before parsing. If parsing then fails, the URI stays recorded and any
        // rows already written remain in the builder.
        startLoading(docURI);
        CSVParser parser = null;
        try {
            parser = csvFormat.parse(reader);
            String[] headings = null;
            for (CSVRecord record : parser) {
                // The first record is always taken as the headings, even if it is blank.
                if (headings == null) {
                    headings = processHeadingRow(record);
                    continue;
                }
                // processRow returns false when no cell had content, as in a row of all empty
                // fields.
                boolean emptyRow = !processRow(record, headings);
                if (emptyRow && isEmptyRowTerminated) {
                    break;
                }
            }
        }
        catch (IOException e) {
            // Neither IOException nor XMLStreamException is attached as the cause.
            throw new XmlDocLoadingException("Cannot load and parse CSV document " + XmlDocUtil.uriString(docURI));
        }
        catch (XMLStreamException e) {
            throw new XmlDocLoadingException("Cannot build XML document " + XmlDocUtil.uriString(docURI));
        }
        finally {
            if (parser != null) {
                try {
                    parser.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private void startLoading(URI docURI) throws XmlDocLoadingException {
        // This lazily starts one shared document on the first load. The root element name is fixed
        // at that point, so later calls to setDocElementName only take effect after getXmlDoc.
        if (xmlBuilder == null) {
            DocumentBuilder db = saxonProcessor.newDocumentBuilder();
            loadedDocURIs = new LinkedList<>();
            try {
                xmlBuilder = db.newBuildingStreamWriter();
                xmlBuilder.writeStartDocument();
                xmlBuilder.writeStartElement(rootElementName);
            }
            catch (SaxonApiException e) {
                throw new XmlDocLoadingException("Cannot build XML document " + XmlDocUtil.uriString(docURI));
            }
            catch (XMLStreamException e) {
                throw new XmlDocLoadingException("Cannot build XML document " + XmlDocUtil.uriString(docURI));
            }
        }
        loadedDocURIs.add(docURI);
    }

    /**
     * Creates an XmlDoc representing the XML conversion of all CSV docs loaded.
     * <p/>
     * If this is called before loading at least one CSV document has been loaded then an exception will result.
     *
     * @return the XmlDoc
     * @throws XmlDocProcessingException on failure to convert a loaded CSV document to XML, or if no CSV documents have been loaded
     */
    public XmlDoc getXmlDoc() throws XmlDocProcessingException {
        if (xmlBuilder == null) {
            throw new XmlDocProcessingException("At least one CSV file must be loaded before an XML document representing is avialable.");
        }
        try {
            // This closes the root element opened in startLoading.
            xmlBuilder.writeEndElement();
            xmlBuilder.writeEndDocument();
            lastXmlDoc = new XmlDoc(saxonProcessor);
            lastXmlDoc.load(xmlBuilder.getDocumentNode());
            return lastXmlDoc;
        }
        catch (XMLStreamException e) {
            throw new XmlDocProcessingException("Cannot build an XML doc from " + urisString(loadedDocURIs));
        }
        catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Cannot build an XML doc from " + urisString(loadedDocURIs));
        }
        finally {
            // The builder is reset even on failure, so the next load starts a new document and a
            // failed build cannot be retried.
            xmlBuilder = null;
            loadedDocURIs = null;
        }
    }

    /**
     * Example: [a, b] gives "a, b". An empty list gives "".
     */
    private String urisString(List<URI> uris) {
        String urisString;
        switch (uris.size()) {
            case 0:  urisString = "";
                     break;
            case 1:  urisString = XmlDocUtil.uriString(uris.get(0));
                     break;
            default: StringBuilder sb = new StringBuilder();
                     boolean first = true;
                     for (URI uri : uris) {
                         if (first) {
                             first = false;
                         }
                         else {
                             sb.append(", ");
                         }
                         sb.append(XmlDocUtil.uriString(uri));
                     }
                     urisString = sb.toString();
                     break;
        }
        return urisString;
    }

    private String[] processHeadingRow(CSVRecord record) {
        int colNumber = 0;
        Set<String> prevHeadings = new HashSet<>();
        // The array size is the heading count. A data row's cells beyond it are named as untitled
        // headings are.
        String[] headings = new String[record.size()];
        for (String cell : record) {
            // A null cell becomes " Untitled-<col> ". Spaces are added so the name cannot equal
            // any trimmed heading.
            cell = cell != null ? cell.trim() : untitledHeading(colNumber);
            if (prevHeadings.contains(cell)) {
                // Example: headings "x","x" become "x" and " x-1 ". The padded form is also added
                // to the set.
                cell = " " + cell + "-" + colNumber + " ";
            }
            headings[colNumber++] = cell;
            prevHeadings.add(cell);
        }
        return headings;
    }

    private static String untitledHeading(int colNumber) {
        return " Untitled-" + colNumber + " ";
    }

    private boolean processRow(CSVRecord record, String[] headings) throws XMLStreamException {
        boolean startedEntry = false;
        int colNumber = 0;
        for (String cell : record) {
            // Empty cells produce no field element, but they still advance the column so later
            // names stay aligned.
            if (cell != null && cell.length() != 0) {
                if (!startedEntry) {
                    xmlBuilder.writeStartElement(entryName);
                    startedEntry = true;
                }
                xmlBuilder.writeStartElement(fieldEntryName);
                // The heading and the cell text go into attributes, so the cell's original spacing
                // is kept in the value.
                xmlBuilder.writeAttribute("name",
                        colNumber < headings.length ? headings[colNumber] : untitledHeading(colNumber));
                xmlBuilder.writeAttribute("value", cell);
                xmlBuilder.writeEndElement();
                colNumber++;
            }
            else {
                colNumber++;
            }
        }
        if (startedEntry) {
            xmlBuilder.writeEndElement();
        }
        else if (!isEmptyRowTerminated) {
            xmlBuilder.writeEmptyElement(entryName);
        }
        return startedEntry;
    }
}
