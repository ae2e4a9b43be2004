package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

/**
 * The answer ZPE-PM gives to one request that is not streamed.
 */
public class ZPEPMResponse {

    /**
     * Whether the script ran without an error.
     */
    public boolean ok;

    /**
     * The error message when the run failed, otherwise null.
     */
    public String error;

    /**
     * How long the run took, in milliseconds.
     */
    public long exec_ms;

    /**
     * The id of the request this answers.
     */
    public String id;

    /**
     * Everything the script printed.
     */
    public String output;

    /**
     * A Set-Cookie value for a new web session, otherwise null.
     */
    public String set_cookie;

    public ZPEPMResponse() {
    }

    /**
     * The response as a map, with the keys of the wire format.
     *
     * @return The map
     */
    public ZPEMap toMap() {
        ZPEMap out = new ZPEMap();
        out.put("id", id == null ? null : new ZPEString(id));
        out.put("ok", ok);
        out.put("output", output == null ? null : new ZPEString(output));
        out.put("error", error == null ? null : new ZPEString(error));
        out.put("exec_ms", new ZPENumber(exec_ms));
        out.put("set_cookie", set_cookie == null ? null : new ZPEString(set_cookie));
        return out;
    }
}
