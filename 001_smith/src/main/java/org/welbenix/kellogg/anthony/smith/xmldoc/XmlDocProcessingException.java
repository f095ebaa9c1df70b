/*
 * Signals failure to compile or run an XSL script or XPath, or a missing XPath result; protected
 * constructors also let subclasses create it.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

/**
 * Failure to process the XML document.
 */
public class XmlDocProcessingException extends XmlDocApiException {

    private static final long serialVersionUID = 1L;

    protected XmlDocProcessingException(String message) {
        super(message);
    }

    protected XmlDocProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
