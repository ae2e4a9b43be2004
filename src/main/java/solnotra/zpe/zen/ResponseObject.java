/*
 * Lets scripts build up an HTTP response by writing reserved variables on the runtime's global
 * function. These are an ordered list of header maps in @@RESPONSE_HEADERS, a status string in
 * @@RESPONSE_STATUS, and session entries in @@SESSION. Each command finds the runtime through its
 * ResponseObject parent. json and redirect call the shared SET_HEADER instance directly, so every
 * header is added by the same code, and then add their own body or status. Headers are only
 * appended, never replaced or removed, so repeated calls pile up entries in call order.
 */
package solnotra.zpe.zen;

import solnotra.parsers.json.ZenithJSONParser;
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
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

public class ResponseObject extends ZPEStructure {

    /**
     * Declared before NATIVE_METHODS because static fields initialise in textual order; if the two
     * were swapped, the table would be built with a null entry in place of this command.
     */
    private static final ResponseObject.set_header_Command SET_HEADER = new ResponseObject.set_header_Command();
    private static final Map<String, ZPEVariable> NATIVE_METHODS = createNativeMethods(
        ResponseObject.SET_HEADER, new ResponseObject.set_http_response_Command(),
        new ResponseObject.get_header_Command(), new ResponseObject.set_session_variable_Command(),
        new ResponseObject.json_Command(), new ResponseObject.redirect_Command()
    );

  public ResponseObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) {
    super(z, parent, "ResponseObject");
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return NATIVE_METHODS;
  }

  /**
   * Casts the invoking object back to ResponseObject, so every command here, including SET_HEADER
   * when json or redirect run it, must be given a ResponseObject parent.
   */
  private static ZPERuntimeEnvironment runtime(ZPEObject parent) {
    return ((ResponseObject) parent).getRuntime();
  }

  static final class set_header_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "header", "value" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string", "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        String header = parameters.get("header").toString();
        String value = parameters.get("value").toString();
        if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@RESPONSE_HEADERS")){
            ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@RESPONSE_HEADERS", new ZPEList());
        }
        ZPEList headerList = (ZPEList) (ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@RESPONSE_HEADERS"));
        ZPEMap headerMap = new ZPEMap();
        headerMap.put("name", new ZPEString(header));
        headerMap.put("value", new ZPEString(value));
        // Appending rather than replacing keeps duplicates: two set_header("X-A", ...) calls leave
        // two entries, and get_header returns the earlier one.
        headerList.add(headerMap);
        ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@RESPONSE_HEADERS", headerList);
        // Returns the ResponseObject itself rather than a status value, so a script can make
        // further calls on the result.
        return parent;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "set_header";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  static final class set_http_response_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "status" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        ZPEString value = new ZPEString(parameters.get("status").toString());
        ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@RESPONSE_STATUS", value);
        return parent;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "set_http_response";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  static final class set_session_variable_Command implements ZPEObjectNativeMethod {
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
        if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@SESSION")){
            ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@SESSION", new ZPEMap());
        }
        ZPEMap sessionVar = (ZPEMap) (ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@SESSION"));
        sessionVar.put(new ZPEString(parameters.get("name").toString()), parameters.get("value"));
        ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@SESSION", sessionVar);
        return ZPEBoolean.TRUE();
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "set_session_variable";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{118, 123, 121};
    }
  }

  /**
   * Searches the headers recorded for the response, not the request's headers; those are read by
   * RequestObject's get_header.
   */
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
        // Before any header is set, a named lookup gives ZPE.UNDEFINED and no argument gives a new
        // empty list that is not stored.
        if(!ZPEKit.getGlobalFunction(runtime(parent)).hasVariable("@@RESPONSE_HEADERS")){
            return parameters.containsKey("header")
                ? ZPE.UNDEFINED
                : new ZPEList();
        }
        ZPEList headers = (ZPEList) (ZPEKit.getGlobalFunction(runtime(parent)).getVariable("@@RESPONSE_HEADERS"));
        if(!parameters.containsKey("header")){
            return headers;
        }
        String wanted = parameters.get("header").toString();
        // Scans in insertion order, skipping entries that are not maps, and compares names without
        // regard to case. Example: after set_header("Content-Type", "text/html"),
        // get_header("content-type") returns "text/html".
        for(ZPEType value : headers){
            if(!(value instanceof ZPEMap)){
                continue;
            }
            ZPEMap headerEntry = (ZPEMap) value;
            if(headerEntry.containsKey("name") && wanted.equalsIgnoreCase(headerEntry.get("name").toString())){
                return headerEntry.get("value");
            }
        }
        return ZPE.UNDEFINED;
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

  /**
   * Adds a Content-Type header of application/json; charset=utf-8 through SET_HEADER, then returns
   * the data JSON-encoded as a string. Each call appends another Content-Type entry.
   */
  static final class json_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "data" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "mixed" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
        HashMap<String, ZPEType> header = new HashMap<String, ZPEType>();
        header.put("header", new ZPEString("Content-Type"));
        header.put("value", new ZPEString("application/json; charset=utf-8"));
        SET_HEADER.run(header, parent);
        return new ZPEString(new ZenithJSONParser().jsonEncode(parameters.get("data")));
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "json";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }

  /**
   * Sets a Location header to the given url and the status to "302", then returns an empty string
   * as the body. Any earlier set_http_response value is replaced, and a later set_http_response
   * would replace this status.
   */
  static final class redirect_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[] { "url" };
    }

    @Override
    public String[] getParameterTypes() {
      return new String[] { "string" };
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
        HashMap<String, ZPEType> header = new HashMap<String, ZPEType>();
        header.put("header", new ZPEString("Location"));
        header.put("value", (parameters.get("url")));
        SET_HEADER.run(header, parent);
        ZPEKit.getGlobalFunction(runtime(parent)).setProperty("@@RESPONSE_STATUS", new ZPEString("302"));
        return new ZPEString("");
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "redirect";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }

}
