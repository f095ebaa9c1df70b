package org.welbenix.kellogg.anthony.smith.xmldoc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class XmlDocUtil {

	/**
	 * Returns a string representation of an "XPath"-like location of the node within the document; like XPath, node
	 * locations are 1-indexed. Information about the underlying document such as URI are omitted.
	 * 
	 * @param node
	 *            the node whose XPath to obtain
	 * @return XPath for the node
	 */
	public static String getXPathString(XdmNode node) {
		StringBuilder sb = new StringBuilder();
		appendXPath(sb, node);
		return sb.toString();
	}

	/**
	 * Helper for {@link #getXPathString(XdmNode)} -- appends to string builder
	 * 
	 * @param builder
	 *            string builder to which to append
	 * @param node
	 *            node under consideration
	 */
	public static void appendXPath(StringBuilder builder, XdmNode node) {

		XdmNodeKind nodeKind = node.getNodeKind();
		boolean isRoot = (nodeKind == XdmNodeKind.DOCUMENT);

		// Recursion climbs parent by parent and stops only at the document node, so the output
		// always starts with "/". A node whose ancestor chain ends without a document node reaches
		// a null parent and fails there.
		if (!isRoot) {
			appendXPath(builder, node.getParent());
			builder.append('/');
		}

		switch (nodeKind) {
		case ATTRIBUTE:
			builder.append("@");
			builder.append(node.getNodeName());
			break;
		case COMMENT:
			builder.append("comment()");
			break;
		case DOCUMENT:
			break;
		case ELEMENT:
			builder.append(node.getNodeName());
			break;
		case NAMESPACE:
			builder.append("namespace()"); // XPath doesn't actually define such an accessor
			break;
		case PROCESSING_INSTRUCTION:
			builder.append("processing-instruction(");
			builder.append(node.getNodeName());
			builder.append(')');
			break;
		case TEXT:
			builder.append("text()");
			break;
		default:
			throw new IllegalStateException("Unknown node kind " + nodeKind);
		}

		// The document node takes no predicate, so a top-level element renders as "/name[1]"
		// rather than "[1]/name[1]".
		if (!isRoot) {
			builder.append('[');
			// Positions are 1-based like XPath, so a node with two matching earlier siblings gets
			// "[3]".
			builder.append(countPrecedingSiblingsOfSameKindAndName(node) + 1);
			builder.append(']');
		}
	}

	/**
	 * Computes the number of sibling nodes preceding the given node with the same node kind and, if appropriate, the
	 * same node name
	 * 
	 * @param node
	 *            node under consideration
	 * @return count of similar sibling nodes
	 */
	public static int countPrecedingSiblingsOfSameKindAndName(XdmNode node) {
		XdmNodeKind kind = node.getNodeKind();
		XdmSequenceIterator sibs = node.axisIterator(Axis.PRECEDING_SIBLING);

		int cnt = 0;

		while (sibs.hasNext()) {

			XdmItem item = sibs.next();
			XdmNode sib = asXdmNode(item);

			// Only siblings of the same kind count, so text and comment nodes never shift an
			// element's index.
			if (sib.getNodeKind() == kind) {

				switch (kind) {
				case ELEMENT:
				case PROCESSING_INSTRUCTION:
					// For the above node types, XPath indexes only among those nodes that have same name
					if (node.getNodeName().equals(sib.getNodeName()))
						cnt++;
					break;
				default:
					// All other node kinds index among all nodes of those kinds
					cnt++;
				}

			}
		}

		return cnt;
	}

	/**
	 * Callers walking axes receive XdmItem; this turns a non-node item into an
	 * IllegalStateException naming its class instead of a ClassCastException.
	 */
	public static XdmNode asXdmNode(XdmItem item) throws IllegalStateException {
		if (!(item instanceof XdmNode))
			throw new IllegalStateException("Expected an XML node, but got " + item.getClass().getCanonicalName());
		return (XdmNode) item;
	}

	/**
	 * Wrapper for {@link #deepEquals(Processor, XdmNode, XdmNode)} that loads both files first.
	 */
	public static boolean deepEquals(File f1, File f2) throws XmlDocLoadingException, XmlDocProcessingException {
		// Both documents must be built by the same Processor, because the comparison compiles
		// against that processor and nodes from different processors are not interchangeable.
		Processor saxonProcessor = new Processor(false);
		XmlDoc doc1 = new XmlDoc(saxonProcessor);
		XmlDoc doc2 = new XmlDoc(saxonProcessor);
		doc1.load(f1);
		doc2.load(f2);
		return deepEquals(saxonProcessor, doc1.getUnderpinningXdmNode(), doc2.getUnderpinningXdmNode());
	}

	/**
	 * @param saxonProcessor
	 *            Saxon processor used to compile the comparison
	 * @param n1
	 *            a node
	 * @param n2
	 *            another node
	 * @return true if their child elements are deep-equal, false otherwise
	 * @throws XmlDocProcessingException
	 *             if XML processing exception occurs
	 */
	public static boolean deepEquals(Processor saxonProcessor, XdmNode n1, XdmNode n2)
			throws XmlDocProcessingException {
		try {
			QName qn1 = new QName("n1");
			QName qn2 = new QName("n2");
			XPathCompiler compiler = saxonProcessor.newXPathCompiler();
			compiler.declareVariable(qn1);
			compiler.declareVariable(qn2);
			// Only the children of each node are compared, not the nodes themselves. Two documents
			// with differently named but identical-content wrappers at the given level still
			// compare equal.
			XPathExecutable exe = compiler.compile("deep-equal($n1/*, $n2/*)");
			XPathSelector xpath = exe.load();
			xpath.setVariable(qn1, n1);
			xpath.setVariable(qn2, n2);
			// deep-equal always returns a single boolean, so the effective boolean value is that
			// result.
			return xpath.effectiveBooleanValue();
		} catch (Exception e) {
			throw new XmlDocProcessingException("Failed to compare XML input nodes.", e);
		}
	}

	/**
	 * Gets a URI as a string in a manner that, if the URI is valid, yields an external form that can be loaded as, for
	 * example, an HTML file
	 * 
	 * @param uri
	 *            URI to convert
	 * @return string representation of URI
	 */
	public static String uriString(URI uri) {
		String uriString;
		try {
			// Converting through URL gives the external form when the URI has a known scheme.
			// Relative URIs raise IllegalArgumentException and unsupported ones
			// MalformedURLException; both fall back to the raw string.
			uriString = uri.toURL().toExternalForm();
		} catch (MalformedURLException | IllegalArgumentException e) {
			uriString = uri.toString();
		}
		return uriString;
	}

	public static String getSourceString(XdmNode node) {
		StringBuilder sb = new StringBuilder();
		appendSourceString(sb, node);
		return sb.toString();
	}

	public static void appendSourceString(StringBuilder sb, XdmNode node) {

		URI docURI = node.getBaseURI();
		int lineNumber = node.getLineNumber();
		int columnNumber = node.getColumnNumber();

		if (docURI != null) {
			sb.append(uriString(docURI));
		}
		else {
			// A placeholder keeps the message shape stable when the node carries no base URI.
			sb.append("file:///unknown/URI/location");
		}

		// Negative line or column numbers mean the position is unknown. The column is shown only
		// inside a known line.
		if (lineNumber >= 0) {
			sb.append(" (line ");
			sb.append(lineNumber);
			if (columnNumber >= 0) {
				sb.append(", column ");
				sb.append(columnNumber);
			}
			sb.append(')');
		}
	}

	public static List<XdmNode> getChildElements(XdmNode node) {

		List<XdmNode> childElements = new LinkedList<XdmNode>();

		for (XdmSequenceIterator seq = node.axisIterator(Axis.CHILD); seq.hasNext();) {
			// The child axis yields only nodes, so the cast holds; non-element children are
			// filtered next.
			XdmNode child = (XdmNode) seq.next();

			if (child.getNodeKind() == XdmNodeKind.ELEMENT)
				childElements.add(child);
		}

		return childElements;
	}

	public static Destination createFileDestination(File outputFile) throws FileNotFoundException {
		return createOutputStreamDestination(new FileOutputStream(outputFile));
	}

	public static Destination createOutputStreamDestination(OutputStream stream) {
		return new Serializer(stream);
	}

	public static boolean hasResource(String xslScriptResource) {
		// Lookup is relative to the class loader root, so the name takes no leading slash.
		return (XmlDocUtil.class.getClassLoader().getResource(xslScriptResource) != null);
	}

	public static boolean hasResource(String xslScriptResource, Class<?> cls) {
		return (cls.getClassLoader().getResource(xslScriptResource) != null);
	}
}
