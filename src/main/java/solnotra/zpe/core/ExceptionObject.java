package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.types.ZPEString;

/**
 * The object a {@code catch ($e)} variable receives: its public {@code message} property holds
 * the text of the error that was caught.
 */
public class ExceptionObject extends ZPEObject {

    private static final long serialVersionUID = 6014185066305786452L;

    private final String message;

    public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String message) {
        super(runtime, parent, "Exception");
        this.message = message == null ? "" : message;
        putPropertyVariable("message", new ZPEVariable("message", new ZPEString(this.message), ZPEVariable.ACCESSIBLE, this, (byte) 119));
    }

    /** The text of the caught error. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
