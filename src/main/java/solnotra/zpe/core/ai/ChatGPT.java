package solnotra.zpe.core.ai;

import solnotra.parsers.json.MalformedJSONException;

public class ChatGPT {
    public static ChatGPT getInstance() { throw new UnsupportedOperationException(); }
    public static String parseResultsToMessage(String a0) throws MalformedJSONException { throw new UnsupportedOperationException(); }
    public String sendMessage(String a0, String a1, String a2) throws java.io.IOException { throw new UnsupportedOperationException(); }
}
