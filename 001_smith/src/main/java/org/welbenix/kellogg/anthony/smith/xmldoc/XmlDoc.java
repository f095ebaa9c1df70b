package org.welbenix.kellogg.anthony.smith.xmldoc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.apache.xerces.parsers.SAXParser;
import org.welbenix.kellogg.anthony.smith.util.NoSuchResourceException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A XML document based on Saxon components.
 * <p>
 * <em>This is not thread-safe.</em>
 *
 */
public class XmlDoc implements Cloneable {
    /**
     * Null until a document is loaded; clear() and checkDocLoaded() both rely on that meaning.
     */
    private XdmNode doc;
    private final Processor saxonProcessor;
    // cached constructors and objects govenered by the saxonProcessor
    private XMLReader xmlReader;
    /**
     * Spliced unescaped into a regular expression by the resource URI resolver, so regex
     * metacharacters in the label change what matches.
     */
    private String resourceLabel;

    /**
     * The anonymous resolver it holds reads resourceLabel from this instance.
     */
    private transient URIResolver rscUriResolverCache;
    private transient XsltCompiler xsltCompilerCache;
    /**
     * Weak keys let compiled scripts be dropped once no one else holds the key string, so a later
     * lookup may recompile.
     */
    private transient Map<String, XsltExecutable> xslScriptCache;
    private transient XPathCompiler xpathCompilerCache;
    /**
     * Keyed by the XPath text; entries compiled against earlier namespace declarations stay cached
     * after later declarations are added.
     */
    private transient Map<String, XPathExecutable> xpathsCache;

    public XmlDoc() {
        // A fresh Processor created with false, paired with a parser that has external entity and
        // DTD loading turned off.
        this(new Processor(false), newXmlReader());
    }

    public XmlDoc(Processor saxonProcessor) {
        this(saxonProcessor, newXmlReader());
    }

    /**
     * Builds a Xerces parser that neither fetches external general or parameter entities nor loads
     * external DTDs.
     */
    private static XMLReader newXmlReader() {
        final SAXParser parser = new SAXParser();
        try {
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            // Failing to set any of these features aborts construction rather than continuing with
            // a parser that would still fetch external content.
            throw new IllegalStateException("Cannot configure XML parser", e);
        }
        return parser;
    }

    public XmlDoc(XMLReader xmlReader) {
        this(new Processor(false), xmlReader);
    }

    public XmlDoc(Processor saxonProcessor, XMLReader xmlReader) {
        this.saxonProcessor = saxonProcessor;
        this.xmlReader = xmlReader;
    }

    /**
     * Create a light weight clone of this <code>XmlDoc</code>.
     * <p>
     * This is <em>not</em> a deep clone, in that it shares the same underpinning XDM document.
     *
     * @param xmlDoc
     */
    public XmlDoc(XmlDoc xmlDoc) {
        // The copy shares the XSLT compiler and script cache but not the XPath compiler or XPath
        // cache, so namespace declarations are not carried over.
        this.doc = xmlDoc.doc; // Xdm document is immutable, hense we can safely clone.
        this.saxonProcessor = xmlDoc.saxonProcessor;
        this.xmlReader = xmlDoc.xmlReader;
        this.resourceLabel = xmlDoc.resourceLabel;
        this.xsltCompilerCache = xmlDoc.xsltCompilerCache;
        this.xslScriptCache = xmlDoc.xslScriptCache;
    }

    /**
     * Clears this document, making state-less.
     */
    public void clear() {
        // Caches stay in place; a later transform or XPath call on this instance fails in
        // checkDocLoaded or on the null document.
        this.doc = null;
    }

    /**
     * Clears any cached Saxon data.
     */
    public void clearCaches() {
        this.xsltCompilerCache = null;
        this.xslScriptCache = null;
        this.xpathsCache = null;
        this.xpathCompilerCache = null;
    }

    @Override
    public Object clone() {
        // Shallow: the result shares the document, processor, reader and XSLT caches with this
        // instance.
        return new XmlDoc(this);
    }

    /**
     * Load an XML document from file.
     *
     * @param in
     * @throws XmlDocLoadingException
     */
    public void load(File in) throws XmlDocLoadingException {
        final URI fileURI = in.toURI();
        InputStream stream = null;
        try {
            // A missing file surfaces as XmlDocLoadingException; parse errors come from the
            // overload this one delegates to.
            stream = new BufferedInputStream(new FileInputStream(in));
            load(stream, fileURI);
        } catch (FileNotFoundException e) {
            throw new XmlDocLoadingException("Cannot load document from " + XmlDocUtil.uriString(fileURI), e);
        } finally {
            // Close failures are swallowed so that they cannot mask a loading exception already in
            // flight.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Load an XML document from the input stream.
     * <p>
     * Note that the {@code stream} is not closed.
     *
     * @param in
     *            Input stream of the XML document.
     * @param streamURI
     *            The URI of the input stream (assists with resolving URI reference inside the document).
     * @throws XmlDocLoadingException
     */
    public void load(InputStream in, URI streamURI) throws XmlDocLoadingException {
        DocumentBuilder db = saxonProcessor.newDocumentBuilder();
        // Line numbers are kept on nodes so that later diagnostics can report source positions.
        db.setLineNumbering(true);

        // The stream URI becomes the system id, so relative references inside the document resolve
        // against it.
        SAXSource ss = getSource(in, XmlDocUtil.uriString(streamURI), xmlReader);
        try {
            doc = db.build(ss);
        } catch (SaxonApiException e) {
            throw new XmlDocLoadingException("Cannot load document from " + XmlDocUtil.uriString(streamURI), e);
        }
    }

    /**
     * The system id is set on both the InputSource and the SAXSource so either consumer sees the
     * base. A null parser leaves reader choice to the consumer.
     */
    private SAXSource getSource(InputStream in, String baseRef, XMLReader parser) {
        final InputSource is = new InputSource(in);
        is.setSystemId(baseRef);
        final SAXSource ss = new SAXSource(is);
        ss.setSystemId(baseRef);
        if (parser != null)
            ss.setXMLReader(parser);
        return ss;
    }

    /**
     * Loads an XmlDoc from an existing XdmNode document.
     *
     * @param doc
     */
    public void load(XdmNode doc) {
        this.doc = doc;
    }

    /**
     * Save the XML document to a file.
     *
     * @param out
     *            Output file of the XML document.
     * @throws XmlDocSavingException
     */
    public void save(File out) throws XmlDocSavingException {
        // Unlike load(File), the output stream is not buffered.
        final URI fileURI = out.toURI();
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            save(stream, fileURI);
        } catch (FileNotFoundException e) {
            throw new XmlDocSavingException("Cannot save document to " + XmlDocUtil.uriString(fileURI), e);
        } finally {
            // Close failures are ignored, so output lost on close goes unreported.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Save the document to an output stream.
     * <p>
     * Note that the {@code stream} is not closed.
     *
     * @param out
     *            Output stream of the XML document.
     * @param streamURI
     *            The URI of the output stream (used in error messages).
     * @throws XmlDocSavingException
     */
    public void save(final OutputStream out, URI streamURI) throws XmlDocSavingException {
        // Indented XML output. With no document loaded, doc is null and is passed straight to the
        // serializer.
        final Serializer serializer = new Serializer(out);
        serializer.setOutputProperty(Serializer.Property.METHOD, "xml");
        serializer.setOutputProperty(Serializer.Property.INDENT, "yes");
        try {
            serializer.serializeNode(doc);
        } catch (SaxonApiException e) {
            throw new XmlDocSavingException("Cannot save document to " + XmlDocUtil.uriString(streamURI), e);
        }
    }

    /**
     * Gets the currently assigned <code>xmlReader</code>.
     *
     * @return
     */
    public XMLReader getXmlReader() {
        return xmlReader;
    }

    /**
     * Assigns a <code>xmlReader</code> to use whenever parsing the XML document.
     *
     * @param xmlReader
     */
    public void setXmlReader(XMLReader xmlReader) {
        this.xmlReader = xmlReader;
    }

    /**
     * The loaded document's URI for messages, or "" when no document is loaded yet.
     */
    private String loadedDocUriString() {
        return doc == null ? "" : XmlDocUtil.uriString(doc.getBaseURI());
    }

    private void checkDocLoaded() throws IllegalStateException {
        if (doc == null)
            throw new IllegalStateException("No assoicated XML document.");
    }

    /**
     * Runs an XSL script resource over this document that replaces the current
     * document being managed.
     *
     * @param xslScriptResource
     *            XSL script resource name.
     * @param parameters
     *            Parameters to XSL script.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromResource(String xslScriptResource, Map<String, Object> parameters)
            throws XmlDocProcessingException {
        final XdmDestination dest = new XdmDestination();
        runXslScriptFromResource(xslScriptResource, dest, parameters);
        // Replaces the managed document only once the transform has completed without throwing.
        doc = dest.getXdmNode();
    }

    /**
     * Runs an XSL script resource over this document that replaces the current
     * document being managed.
     *
     * @param xslScriptResource
     *            XSL script resource name.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromResource(String xslScriptResource) throws XmlDocProcessingException {
        // The cast picks the Map overload, which replaces the document, over the Destination
        // overload.
        runXslScriptFromResource(xslScriptResource, (Map<String, Object>) null);
    }

    /**
     * Runs an XSL script resource over this document that puts transformed
     * document into <code>dest</code> and does not change the current document
     * being managed.
     *
     * @param xslScriptResource
     *            XSL script resource name.
     * @param dest
     *            <code>Destination</code> of transform.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromResource(String xslScriptResource, Destination dest) throws XmlDocProcessingException {
        runXslScriptFromResource(xslScriptResource, dest, null);
    }

    /**
     * Runs an XSL script resource over this document that puts transformed
     * document into <code>dest</code> and does not change the current document
     * being managed.
     *
     * @param xslScriptResource
     *            XSL script resource name.
     * @param dest
     *            <code>Destination</code> of transform.
     * @param parameters
     *            Parameters to XSL script.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromResource(String xslScriptResource, Destination dest, Map<String, Object> parameters)
            throws XmlDocProcessingException {
        final XsltExecutable xslScript = getXslScriptFromResource(xslScriptResource);

        try {
            runXslScript(xslScript, dest, parameters);
        } catch (SaxonApiException e) {
            // If doc is null, checkDocLoaded throws IllegalStateException before this point, so
            // getBaseURI is reached only with a document.
            throw new XmlDocProcessingException(
                    "Failed to run XSL script " + xslScriptResource + " on doc " + XmlDocUtil.uriString(doc.getBaseURI()), e);
        }
    }

    private void runXslScript(XsltExecutable xslScript, Destination dest, Map<String, Object> parameters)
            throws SaxonApiException {
        // Checked here, after the script has been compiled, so a missing document is reported only
        // once compilation has succeeded.
        checkDocLoaded();

        final XsltTransformer trans = xslScript.load();

        // Each entry becomes a stylesheet parameter; a null value throws from toString in
        // setParameter.
        if (parameters != null && parameters.size() > 0) {
            for (Map.Entry<String, Object> me : parameters.entrySet()) {
                setParameter(trans, me.getKey(), me.getValue());
            }
        }

        trans.setSource(doc.asSource());
        trans.setDestination(dest);
        trans.transform();
    }

    private XsltExecutable getXslScriptFromResource(String xslScriptResource) throws XmlDocProcessingException {
        try {
            // The first call also creates the cache, so the put below never sees a null map.
            XsltExecutable xslScript = getCachedXslScript(xslScriptResource);
            if (xslScript == null) {
                // Looked up on the class path with the current xmlReader, so included stylesheets
                // parse under the same restrictions.
                final Source source = getSourceFromResource(xslScriptResource, xmlReader);

                if (source == null)
                    throw new NoSuchResourceException(xslScriptResource);

                xslScript = compileXsltFilter(source);
                xslScriptCache.put(xslScriptResource, xslScript);
            }
            return xslScript;
        } catch (NoSuchResourceException e) {
            throw new XmlDocProcessingException("Failed to locate XSL script " + xslScriptResource + " on doc "
                    + loadedDocUriString(), e);
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Failed to compile XSL script " + xslScriptResource + " on doc "
                    + loadedDocUriString(), e);
        }
    }

    /**
     * Runs an XSL script file over this document that replaces the current
     * document being managed.
     *
     * @param xslScriptFile
     *            XSL script file.
     * @param parameters
     *            Parameters to XSL script.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromFile(File xslScriptFile, Map<String, Object> parameters)
            throws XmlDocProcessingException {
        final XdmDestination dest = new XdmDestination();
        runXslScriptFromFile(xslScriptFile, dest, parameters);
        doc = dest.getXdmNode();
    }

    /**
     * Runs an XSL script file over this document that replaces the current
     * document being managed.
     *
     * @param xslScriptFile
     *            XSL script file.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromFile(File xslScriptFile) throws XmlDocProcessingException {
        runXslScriptFromFile(xslScriptFile, (Map<String, Object>) null);
    }

    /**
     * Runs an XSL script file over this document that puts transformed document
     * into <code>dest</code> and does not change the current document being
     * managed.
     *
     * @param xslScriptFile
     *            XSL script file.
     * @param dest
     *            <code>Destination</code> of transform.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromFile(File xslScriptFile, Destination dest) throws XmlDocProcessingException {
        runXslScriptFromFile(xslScriptFile, dest, null);
    }

    /**
     * Runs an XSL script file over this document that puts transformed document
     * into <code>dest</code> and does not change the current document being
     * managed.
     *
     * @param xslScriptFile
     *            XSL script file.
     * @param dest
     *            <code>Destination</code> of transform.
     * @param parameters
     *            Parameters to XSL script.
     * @throws XmlDocProcessingException
     */
    public void runXslScriptFromFile(File xslScriptFile, Destination dest, Map<String, Object> parameters)
            throws XmlDocProcessingException {
        final XsltExecutable xslScript = getXslScriptFromFile(xslScriptFile);

        try {
            runXslScript(xslScript, dest, parameters);
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Failed to run XSL script " + XmlDocUtil.uriString(xslScriptFile.toURI()) + " on doc "
                    + XmlDocUtil.uriString(doc.getBaseURI()), e);
        }
    }

    private XsltExecutable getXslScriptFromFile(File xslScriptFile) throws XmlDocProcessingException {
        // The cache key is the file's URI string, kept apart from class path resource names.
        final String xslScriptName = XmlDocUtil.uriString(xslScriptFile.toURI());

        try {
            XsltExecutable xslScript = getCachedXslScript(xslScriptName);
            if (xslScript == null) {
                // Checked before opening so that a missing file gives the same locate error as a
                // missing resource.
                if (!xslScriptFile.exists()) {
                    throw new NoSuchResourceException(xslScriptName);
                }
                // try-with-resources closes the stream once compilation has consumed it.
                try (InputStream is = new BufferedInputStream(new FileInputStream(xslScriptFile));) {
                    final Source source = getSource(is, xslScriptName, xmlReader);
                    xslScript = compileXsltFilter(source);
                    xslScriptCache.put(xslScriptName, xslScript);
                }
            }
            return xslScript;
        } catch (NoSuchResourceException | IOException e) {
            throw new XmlDocProcessingException("Failed to locate or read XSL script " + xslScriptName + " on doc "
                    + loadedDocUriString(), e);
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Failed to compile XSL script " + xslScriptName + " on doc "
                    + loadedDocUriString(), e);
        }
    }

    /**
     * Creates the cache lazily and reports a miss on the first call.
     */
    private XsltExecutable getCachedXslScript(String xslScriptResource) {
        final XsltExecutable xslScript;
        if (xslScriptCache == null) {
            xslScriptCache = new WeakHashMap<String, XsltExecutable>();
            xslScript = null;
        } else {
            xslScript = xslScriptCache.get(xslScriptResource);
        }
        return xslScript;
    }

    private XsltExecutable compileXsltFilter(Source source) throws SaxonApiException {
        if (xsltCompilerCache == null)
            xsltCompilerCache = saxonProcessor.newXsltCompiler();
        // Set on every compile, since the compiler may be shared with a copy of this instance.
        xsltCompilerCache.setURIResolver(getResourceUriResolver());

        return xsltCompilerCache.compile(source);
    }

    /**
     * String, Integer and Boolean map to their XSD types. Anything else is passed as its toString
     * text typed as any atomic value.
     */
    private void setParameter(XsltTransformer trans, String parName, Object parValue) throws SaxonApiException {
        final QName paramName = new QName(parName);
        final XdmAtomicValue value;
        if (parValue instanceof String)
            value = new XdmAtomicValue(parValue.toString(), ItemType.STRING);
        else if (parValue instanceof Integer)
            value = new XdmAtomicValue(parValue.toString(), ItemType.INTEGER);
        else if (parValue instanceof Boolean)
            value = new XdmAtomicValue(parValue.toString(), ItemType.BOOLEAN);
        else
            value = new XdmAtomicValue(parValue.toString(), ItemType.ANY_ATOMIC_VALUE);
        trans.setParameter(paramName, value);
    }

    /**
     * Retrieves the supplied resource for from the jar.
     *
     * @param xslScriptResource
     *            An xslScript resource string.
     * @param parser
     * @return
     */
    public Source getSourceFromResource(String xslScriptResource, final XMLReader parser) {
        // Resolved through this class's class loader. A missing resource yields null instead of an
        // exception.
        final InputStream is = getClass().getClassLoader().getResourceAsStream(xslScriptResource);
        return is == null ? null : getSource(is, xslScriptResource, parser);
    }

    // Returns a URI resolver that maps references below the resource label onto class path resources
    private URIResolver getResourceUriResolver() {
        if (rscUriResolverCache == null) {
            rscUriResolverCache = new URIResolver() {

                @Override
                public Source resolve(String href, String base) throws TransformerException {
                    Source source = null;
                    try {
                        // Captures the directory path starting at resourceLabel from base. For
                        // example, with label "xsl" and base
                        // "jar:file:/a.jar!/xsl/common/main.xsl", group 1 is "xsl/common/".
                        final Pattern p = Pattern.compile("^.*/(" + resourceLabel + ".*/)[^/]*$");
                        final Matcher m = p.matcher(base);

                        // A base without the label yields null, so the processor falls back to its
                        // default resolution.
                        if (m.find()) {
                            // The file URL only serves to resolve relative segments such as "..".
                            base = "file:///" + m.group(1);
                            final URL baseUrl = new URL(base);
                            final URL rscUrl = new URL(baseUrl, href);
                            // The leading "/" is dropped to form a class path resource name.
                            final String rscPath = rscUrl.getPath().substring(1);
                            System.err.println("rscPath=" + rscPath);

                            // A null parser leaves the choice of XML reader to the processor, so
                            // imports do not go through the restricted xmlReader.
                            source = getSourceFromResource(rscPath, null);
                        }
                        return source;
                    } catch (MalformedURLException e) {
                        throw new TransformerException("Cannot locate internal resource " + href, e);
                    }
                }
            };
        }
        return rscUriResolverCache;
    }

    /**
     * Sets the resource label, used by XSL URI resolver to locate source and
     * import documents.
     *
     * @param resourceLabel
     *            the resourceLabel to set
     */
    public void setResourceLabel(String resourceLabel) {
        this.resourceLabel = resourceLabel;
    }

    /**
     * Returns the underpinning Saxon `Processor` of this XmlDoc.
     *
     * @return The underpinning Saxon <code>Processor</code>.
     */
    public Processor getUnderpinningSaxonProcessor() {
        return saxonProcessor;
    }

    /**
     * Gets the XdmNode of this document.
     * <p>
     * Caution: XdmNode are immutable: so effects that may be applied to this
     * XdmNode will not change this XmlDoc.
     *
     * @return The underpinning XdmNode.
     */
    public XdmNode getUnderpinningXdmNode() {
        return doc;
    }

    // ---------------
    // XPath evaluation methods
    // ---------------

    /**
     * Adds a prefix-URI pair for a name space.
     *
     * @param prefix
     *            a prefix used in Xpaths for this URI.
     * @param uri
     *            the URI of the name space.
     */
    public void declareXPathNameSpace(String prefix, String uri) {
        if (xpathCompilerCache == null)
            xpathCompilerCache = saxonProcessor.newXPathCompiler();
        // Declarations accumulate on the shared compiler and apply only to XPaths compiled
        // afterwards.
        xpathCompilerCache.declareNamespace(prefix, uri);
    }

    /**
     * Cache hits return the executable compiled earlier; failures are wrapped and are not cached.
     */
    private XPathExecutable compileXPath(String xpath) throws XmlDocProcessingException {
        if (xpathCompilerCache == null)
            xpathCompilerCache = saxonProcessor.newXPathCompiler();
        final XPathExecutable executable;

        if (xpathsCache == null) {
            xpathsCache = new WeakHashMap<String, XPathExecutable>();
            executable = null;
        } else {
            executable = xpathsCache.get(xpath);
        }

        if (executable == null) {
            try {
                final XPathExecutable newExecutable = xpathCompilerCache.compile(xpath);
                xpathsCache.put(xpath, newExecutable);
                return newExecutable;
            } catch (SaxonApiException e) {
                throw new XmlDocProcessingException("Cannot compile xpath '" + xpath + "'", e);
            }
        } else {
            return  executable;
        }
    }

    /**
     * Evaluate an XPath in the context of <code>contextNode</code>, which optionally produces an
     * element, or <code>null</code> otherwise.
     *
     * @param xpath
     *            The XPath to execute.
     * @param cls
     * @return The @link{XdmItem} result, or <code>null</code> if there is no such result.
     * @throws XmlDocProcessingException
     */
    public <T extends XdmItem> T evaluateXPathOptional(XdmNode contextNode, String xpath, Class<T> cls)
            throws XmlDocProcessingException {
        // A fresh selector for each call, since selectors hold the context item.
        final XPathSelector xpathEvaluator = compileXPath(xpath).load();

        try {
            xpathEvaluator.setContextItem(contextNode);
            // evaluateSingle yields null for an empty result and the first item when there are
            // several.
            final XdmItem item = xpathEvaluator.evaluateSingle();
            return cls.cast(item);
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Cannot evaluate xpath '" + xpath + "'", e);
        } catch (ClassCastException e) {
            // A result of the wrong type is reported as a processing error instead of a raw
            // ClassCastException.
            throw new XmlDocProcessingException("Cannot convert xpath '" + xpath + "' result to " + cls.getCanonicalName(), e);
        }
    }

    /**
     * Evaluate an XPath against this document, which produces an element.
     *
     * @param xpath
     *            The XPath to execute.
     * @param cls
     * @return The @link{XdmItem} result of this XPath.
     * @throws XmlDocProcessingException
     *             If there is no such result.
     */
    public <T extends XdmItem> T evaluateXPathSingle(XdmNode contextNode, String xpath, Class<T> cls)
            throws XmlDocProcessingException {
        T item = evaluateXPathOptional(contextNode, xpath, cls);
        if (item == null)
            throw new XmlDocProcessingException("No entries for xpath '" + xpath + "'");
        return item;
    }

    /**
     * Evaluate an XPath against this document, which produces a list of result
     * @link{XdmItem}s.
     *
     * @param xpath
     *            The XPath to execute.
     * @param cls
     * @return List of result @link{XdmItem}s.
     * @throws XmlDocProcessingException
     *             Failure to evaluate xpath or convert result.
     */
    public <T extends XdmItem> List<T> evaluateXPath(XdmNode contextNode, String xpath, Class<T> cls)
            throws XmlDocProcessingException {
        final XPathSelector xpathEvaluator = compileXPath(xpath).load();

        try {
            xpathEvaluator.setContextItem(contextNode);
            final XdmValue xdmValue = xpathEvaluator.evaluate();
            // Sized from the result, which is materialised in full before the casts.
            final List<T> xdmNodes = new ArrayList<T>(xdmValue.size());
            for (XdmItem item : xdmValue) {
                xdmNodes.add(cls.cast(item));
            }
            return xdmNodes;
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Cannot evaluate xpath '" + xpath + "'", e);
        } catch (ClassCastException e) {
            throw new XmlDocProcessingException("Cannot convert xpath '" + xpath + "' result to " + cls.getCanonicalName(), e);
        }
    }

    /**
     * Evaluates an XPath in the context of each node of the provides
     * <code>contextNodes</code> iterator, which optionally produces an element,
     * or <code>null</code> otherwise.
     * <p>
     * The first non-null result is returned.
     *
     * @param contextNodes
     *            The context node of this evaluation.
     * @param xpath
     *            The XPath to execute.
     * @param cls
     * @return The @link{XdmItem} result, or <code>null</code> if there is no such result.
     * @throws XmlDocProcessingException
     */
    public <T extends XdmItem> T evaluateXPathOptional(Iterable<XdmNode> contextNodes, String xpath, Class<T> cls)
            throws XmlDocProcessingException {
        final XPathSelector xpathEvaluator = compileXPath(xpath).load();

        T result = null;
        try {
            // Stops at the first node giving a non-empty result; an empty iterable returns null.
            for (XdmNode node : contextNodes) {
                xpathEvaluator.setContextItem(node);
                result = cls.cast(xpathEvaluator.evaluateSingle());
                if (result != null)
                    break;
            }
            return result;
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Cannot evaluate xpath '" + xpath + "'", e);
        } catch (ClassCastException e) {
            throw new XmlDocProcessingException("Cannot convert xpath '" + xpath + "' result to " + cls.getCanonicalName(), e);
        }
    }

    /**
     * Evaluates an XPath in the context of each node of the provides
     * <code>contextNodes</code> iterator, which produces an element.
     *
     * @param contextNodes
     *            The context node of this evaluation.
     * @param xpath
     *            The XPath to execute.
     * @param cls
     * @return The @link{XdmItem} result.
     * @throws XmlDocProcessingException
     *             Failure to evaluate xpath or convert result, or missing
     *             result.
     */
    public <T extends XdmItem> T evaluateXPathSingle(Iterable<XdmNode> contextNodes, String xpath, Class<T> cls)
            throws XmlDocProcessingException {
        T item = evaluateXPathOptional(contextNodes, xpath, cls);
        if (item == null)
            throw new XmlDocProcessingException("No entries for xpath '" + xpath + "'");
        return item;
    }

    /**
     * Evaluates an XPath in the context of each node of the provides
     * <code>contextNodes</code> iterator, which produces a list of result
     * @link{XdmItem}s.
     *
     * @param contextNodes
     *            The context node of this evaluation.
     * @param xpath
     *            The XPath to execute.
     * @param cls
     * @return List of result @link{XdmItem}s.
     * @throws XmlDocProcessingException
     *             Failure to evaluate xpath or convert result.
     */
    public <T extends XdmItem> List<T> evaluateXPath(Iterable<XdmNode> contextNodes, String xpath, Class<T> cls)
            throws XmlDocProcessingException {
        final XPathSelector xpathEvaluator = compileXPath(xpath).load();
        // Results are concatenated in the order the context nodes come, with duplicates kept.
        final List<T> result = new LinkedList<T>();

        try {
            for (XdmNode node : contextNodes) {
                xpathEvaluator.setContextItem(node);
                final XdmValue xdmValue = xpathEvaluator.evaluate();
                for (XdmItem item : xdmValue) {
                    result.add(cls.cast(item));
                }
            }
            return result;
        } catch (SaxonApiException e) {
            throw new XmlDocProcessingException("Cannot evaluate xpath '" + xpath + "'", e);
        } catch (ClassCastException e) {
            throw new XmlDocProcessingException("Cannot convert xpath '" + xpath + "' result to " + cls.getCanonicalName(), e);
        }
    }
}
