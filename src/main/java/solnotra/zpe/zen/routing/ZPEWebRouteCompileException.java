package solnotra.zpe.zen.routing;

/**
 * Reports invalid source annotations or an invalid compiled route table.
 */
public class ZPEWebRouteCompileException extends Exception {

    /**
     * Creates the compile exception using the supplied detail message.
     *
     * @param message user-visible compile detail
     */
    public ZPEWebRouteCompileException(String message) {
        // The message is shown to the page author as the compile error text.
        super(message);
    }
}
