/*
 * Signals a failed document load, such as an unopenable file or a parse error; only this package
 * can construct it.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

/**
 * Error on loading of an XML document.
 */
public class XmlDocLoadingException extends XmlDocApiException {

    private static final long serialVersionUID = 1L;

    XmlDocLoadingException(String message) {
        super(message);
    }

    XmlDocLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
