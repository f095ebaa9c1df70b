/*
 * Checked base exception for XML document failures; its package-private constructors mean only
 * code in this package can create one.
 */
package org.welbenix.kellogg.anthony.smith.xmldoc;

public class XmlDocApiException extends Exception {

    private static final long serialVersionUID = 1L;

    XmlDocApiException(String message) {
        super(message);
    }

    XmlDocApiException(String message, Throwable cause) {
        super(message, cause);
    }

}
