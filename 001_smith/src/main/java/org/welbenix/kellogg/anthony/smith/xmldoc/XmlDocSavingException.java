/*
 * Signals failure to write the document to a file or stream; package-private constructors mean
 * only this package creates it.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

/**
 * Failure to save the XML document.
 */
public class XmlDocSavingException extends XmlDocApiException {

    private static final long serialVersionUID = 1L;

    XmlDocSavingException(String message) {
        super(message);
    }

    XmlDocSavingException(String message, Throwable cause) {
        super(message, cause);
    }
}
