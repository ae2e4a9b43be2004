/*
 * Gives scripts a handle on a scheduled CronJob. The job is fixed when the object is constructed,
 * and the script method interupt cancels it through that stored reference.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.CronJob;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.io.Serial;
import java.util.HashMap;
import java.util.Map;

public class ScheduledCommandObject extends ZPEStructure {
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(new interupt_Command());
    @Serial
    private static final long serialVersionUID = -9018875900253391603L;
    /**
     * Assigned in this class only by the constructor, so every interupt call acts on the job
     * passed in at creation.
     */
    CronJob job;
    public ScheduledCommandObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, CronJob job) throws ZPERuntimeException {
        super(runtime, parent, "ScheduledCommand");
        this.job = job;
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    private final static class interupt_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        /**
         * Calls cancel and reports true whatever state the job was in; a repeated call simply
         * cancels the same job again.
         */
        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ((ScheduledCommandObject) parent).job.cancel();
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "interupt";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }
}
