/*
 * Gives scripts read access to request data through six native methods. Their state lives in
 * reserved variables on the runtime's global function: @@REQUEST_HEADERS, @@SESSION, @@POST,
 * @@GET, @@POST_RAW and @@SERVER. Each command finds the runtime through its RequestObject parent
 * and checks whether its reserved variable exists. It then looks up one key, or returns the whole
 * map when no argument is given. The method table is built once in a static field and shared by
 * every instance, so the commands hold no per-object state.
 */
package solnotra.zpe.zen;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

public class RequestObject extends ZPEStructure {

    /**
     * Built once when the class loads and returned by getStaticNativeMethods, so a new command is
     * only exposed to scripts if an instance of it is added to this list.
     */
    private static final Map<String, ZPEVariable> NATIVE_METHODS = createNativeMethods(
        new RequestObject.get_header_Command(), new RequestObject.session_Command(),
        new RequestObject.post_Command(), new RequestObject.get_Command(),
        new RequestObject.post_raw_Command(), new RequestObject.server_data_Command()
    );
    
  public RequestObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) {
    super(z, parent, "RequestObject");
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return NATIVE_METHODS;
  }

  /**
   * Casts the invoking object back to RequestObject, so every command here must run with a
   * RequestObject parent; any other ZPEObject would cause a ClassCastException.
   */
  private static ZPERuntimeEnvironment runtime(ZPEObject parent) {
    return ((RequestObject) parent).getRuntime();
  }

  static final class get_header_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "header" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if (parameters.containsKey("header")) {
        String header = parameters.get("header").toString();
        // A named lookup creates and stores an empty header map on first use, so the cast and
        // containsKey below never meet a missing variable, and later calls see that same stored
        // map.
        if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@REQUEST_HEADERS")){
            ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@REQUEST_HEADERS", new ZPEMap());
        }
        ZPEMap headers = (ZPEMap) (ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@REQUEST_HEADERS"));
        // The key is a fresh ZPEString of the argument's text, so matching relies on ZPEString
        // equality against the stored keys rather than on identity.
        if(headers.containsKey(new ZPEString(header))){
            return headers.get(new ZPEString(header));
        } else {
            return parent;
        }
      }
      // With no argument the stored map is returned when present; otherwise a new empty map is
      // returned that is not stored, so changes a script makes to it are lost.
      if(ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@REQUEST_HEADERS")){
            return ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@REQUEST_HEADERS");
        }
      return new ZPEMap();
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_header";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }

  static final class session_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "name", "value" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string", "mixed" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
        throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
        // Creates and stores an empty session map on first access, so the cast below succeeds and
        // every later call, read or write, shares that one map.
        if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@SESSION")){
            ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@SESSION", new ZPEMap());
        }
        ZPEMap sessionVar = (ZPEMap) (ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@SESSION"));
        if(parameters.containsKey("name")){
            // A name that is not in the session yields ZPE.UNDEFINED instead of null, so scripts
            // can test for absence.
            if(!sessionVar.containsKey(new ZPEString(parameters.get("name").toString()))){
                return ZPE.UNDEFINED;
            }
            return sessionVar.get(parameters.get("name"));
        } else {
            if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@SESSION")){
                return new ZPEMap();
            }
            return ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@SESSION");
        }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "session";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{118, 123, 121};
    }
  }

  static final class post_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "name" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
        throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
        if(parameters.containsKey("name")){
            if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@POST")){
            return ZPE.UNDEFINED;
            }
            ZPEMap map = (ZPEMap)ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@POST");
            // Example: with @@POST holding title -> "Home", post("title") builds the key
            // ZPEString("title"), finds it and returns "Home", while post("age") returns
            // ZPE.UNDEFINED.
            if(!map.containsKey(new ZPEString(parameters.get("name").toString()))){
                return ZPE.UNDEFINED;
            }
            return map.get(new ZPEString(parameters.get("name").toString()));
        } else {
            if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@POST")){
            return new ZPEMap();
            }
            return ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@POST");
        }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "post";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{118, 123};
    }
  }

  static final class get_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "name" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
        throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
         if(parameters.containsKey("name")){
             if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@GET")){
            return ZPE.UNDEFINED;
            }
            ZPEMap map = (ZPEMap)ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@GET");
            if(!map.containsKey(new ZPEString(parameters.get("name").toString()))){
                return ZPE.UNDEFINED;
            }
            return map.get(new ZPEString(parameters.get("name").toString()));
         } else {
             if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@GET")){
                return new ZPEMap();
            }
            return ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@GET");
         }
         
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{118, 123};
    }
  }

  static final class post_raw_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "name" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
        throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
        if(parameters.containsKey("name")){
            if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@POST_RAW")){
            return ZPE.UNDEFINED;
            }
            ZPEMap map = (ZPEMap)ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@POST_RAW");
            if(!map.containsKey(new ZPEString(parameters.get("name").toString()))){
                return ZPE.UNDEFINED;
            }
            return map.get(new ZPEString(parameters.get("name").toString()));
        } else {
            if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@POST_RAW")){
            return ZPE.UNDEFINED;
            }
            return ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@POST_RAW");
        }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "post_raw";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{118, 123};
    }
  }

  static final class server_data_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "name" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if(parameters.containsKey("name")){
        String name = parameters.get("name").toString();
        if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@SERVER")){
            ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@SERVER", new ZPEMap());
        }
        ZPEMap serverData = (ZPEMap) (ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@SERVER"));
        if(serverData.containsKey(new ZPEString(name))){
            return serverData.get(new ZPEString(name));
        } else {
            return parent;
        }
      } else {
        if(ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@SERVER")){
            return ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@SERVER");
        } else {
            return new ZPEMap();
        }
        
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "server_data";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }

}
