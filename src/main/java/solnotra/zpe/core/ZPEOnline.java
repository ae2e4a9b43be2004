package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The client of ZPE Online (ONLINE_PATH), the store of YASS files. ONLINE_PATH/list answers a
 * JSON list of {"name", "hash"}; ONLINE_PATH/file with a hash answers {"name", "hash", "code"}.
 * Without a login both are GETs of the public repository; with the login that the editor's
 * ZPEOnlineLoginPanel gives ({username, password}) they are form POSTs of that user's files.
 */
public class ZPEOnline {

    /**
     * Lists the files of the public repository.
     *
     * @return A list of maps with the keys name and hash
     */
    public static ZPEList listAllFiles() throws IOException, MalformedJSONException {
        if (!(request("list", null, Map.of()) instanceof ZPEList list)) {
            throw new MalformedJSONException("ZPE Online did not send a list.");
        }
        return list;
    }

    /**
     * Lists a user's files, for the editor's ZPEOnlineFileChooser.
     *
     * @param login The username and password, or null for the public repository
     * @return Each file's name mapped to its hash
     */
    public static ZPEMap listFiles(Map<String, String> login) throws IOException, MalformedJSONException {
        if (!(request("list", login, Map.of()) instanceof ZPEList list)) {
            throw new MalformedJSONException("ZPE Online did not send a list.");
        }
        ZPEMap files = new ZPEMap();
        for (ZPEType item : list) {
            ZPEMap file = (ZPEMap) item;
            files.put(file.get(new ZPEString("name")), file.get(new ZPEString("hash")));
        }
        return files;
    }

    /**
     * Downloads a file of the public repository; the caller compiles its code.
     *
     * @param hash The file's hash from the list
     * @return The keys name, hash and code
     */
    public static Map<String, String> downloadAndCompileLibraryFile(String hash) throws IOException, MalformedJSONException {
        return downloadFile(hash, null);
    }

    /**
     * Downloads a file, for the editor's loadFromCloudFile.
     *
     * @param hash The file's hash from the list
     * @param login The username and password, or null for the public repository
     * @return The keys name, hash and code
     */
    public static Map<String, String> downloadFile(String hash, Map<String, String> login) throws IOException, MalformedJSONException {
        if (!(request("file", login, Map.of("hash", hash)) instanceof ZPEMap file) || file.get(new ZPEString("code")) == null) {
            throw new MalformedJSONException("ZPE Online did not send the file.");
        }
        Map<String, String> output = new HashMap<>();
        for (Map.Entry<ZPEType, ZPEType> field : file.entrySet()) {
            output.put(field.getKey().toString(), field.getValue().toString());
        }
        return output;
    }

    private static ZPEType request(String action, Map<String, String> login, Map<String, String> fields)
            throws IOException, MalformedJSONException {
        String url = ZPEInstance.ONLINE_PATH + "/" + action;
        try {
            if (login == null || login.isEmpty()) {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(field.getKey()).append('=')
                            .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
                }
                return ZenithJSONParser.json_decode(HelperFunctions.readString(url + query));
            }
            Map<String, String> form = new HashMap<>(fields);
            form.put("username", login.get("username"));
            form.put("password", login.get("password"));
            return ZenithJSONParser.json_decode(HelperFunctions.makePOSTRequest(url, form));
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
