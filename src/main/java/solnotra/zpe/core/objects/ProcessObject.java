/*
 * Exposes an operating-system process to scripts. Java code hands over the Process through
 * setProcess, after which the script's stop method kills it and info reports what the platform
 * knows about it. Both methods read _process without checking for null, so setProcess must be
 * called before either one.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

public class ProcessObject extends ZPEStructure {
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(new stop_Command(),
            new info_Command());
    /**
     * Assigned only through setProcess and read by both commands.
     */
    Process _process;

    public ProcessObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "ProcessObject");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    public void setProcess(Process process) {
        _process = process;
    }

    private final static class stop_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        /**
         * destroyForcibly does not wait for the process to end, so the true result only means
         * termination was requested and the process may still be exiting.
         */
        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ((ProcessObject) parent)._process.destroyForcibly();
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "stop";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private final static class info_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // A new map is built on each call, so the values reflect the process at that moment.
            ZPEMap info = new ZPEMap();

            Process p = ((ProcessObject) parent)._process;

            // Each ProcessHandle.Info accessor returns an Optional, and its toString is stored
            // unchanged, so a value reads like Optional[...] when known and Optional.empty when
            // the platform cannot report it.
            String cmd = p.info().command().toString();
            String args = p.info().arguments().toString();
            String cpu = p.info().totalCpuDuration().toString();

            info.put(new ZPEString("command"), new ZPEString(cmd));
            info.put(new ZPEString("arguments"), new ZPEString(args));
            // p.info() is called again for the user field, and each call takes a fresh snapshot of
            // the process.
            info.put(new ZPEString("user"), new ZPEString(p.info().user().toString()));
            info.put(new ZPEString("cpu_duration"), new ZPEString(cpu));

            // The keys are command, arguments, user and cpu_duration, and every value is a string.
            return info;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "info";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }
    }
}
