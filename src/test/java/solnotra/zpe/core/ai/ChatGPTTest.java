package solnotra.zpe.core.ai;

import com.sun.net.httpserver.HttpServer;
import online.OnlineStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The AI assistant's client, called the way AIAssistant calls it, against the ai stand-in.
 */
class ChatGPTTest {

    @AfterEach
    void forgetTheEndpoint() {
        ZPEInstance.CHATGPT_URL = null;
        ZPEInstance.CHATGPT_KEY = null;
    }

    @Test
    void theAssistantGetsCodeThatCompiles(@TempDir Path directory) throws Exception {
        HttpServer server = OnlineStandIn.start("ai", 0, directory);
        try {
            ZPEInstance.CHATGPT_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
            ZPEInstance.CHATGPT_KEY = "local";
            String reply = ChatGPT.getInstance().sendMessage("Write a program in YASS.", "Task:\nSay \"hi\"\tthere",
                    ZPEInstance.getChatGPTModel());
            String code = ChatGPT.parseResultsToMessage(reply);
            assertEquals("function main()\n    print(\"Say \\\"hi\\\"\\tthere\")\nend function", code);
            assertTrue(ZPEKit.validateCode(code));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void unsetEndpointDownServiceAndBadRepliesAreRefused() throws Exception {
        ZPEInstance.CHATGPT_URL = "http://127.0.0.1:9/";
        ZPEInstance.CHATGPT_KEY = "";
        assertThrows(IllegalStateException.class, ChatGPT::getInstance);
        try (ServerSocket free = new ServerSocket(0)) {
            ZPEInstance.CHATGPT_URL = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        ZPEInstance.CHATGPT_KEY = "local";
        assertThrows(IOException.class, () -> ChatGPT.getInstance().sendMessage("s", "u", "m"));
        assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("<html>"));
        assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("{\"choices\": []}"));
    }
}
