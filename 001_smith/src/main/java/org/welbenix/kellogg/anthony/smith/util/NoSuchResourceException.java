package org.welbenix.kellogg.anthony.smith.util;

/**
 * Exception representing a failure to load a resource.
 */
public class NoSuchResourceException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String resourceName;

    /**
     * The message is used as given. The resource name is kept separately for callers.
     */
    public NoSuchResourceException(String message, String resourceName) {
        super(message);
        this.resourceName = resourceName;
    }

    public NoSuchResourceException(String resourceName) {
        // This builds the standard message from the resource name.
        super("Cannot locate Java resource " + resourceName);
        this.resourceName = resourceName;
    }

    /**
     * Get the name of the resource that could not be loaded.
     *
     * @return resource name
     */
    public String getResourceName() {
        return resourceName;
    }
}
