package solnotra.zpe.core.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The client of an OpenAI chat-completions endpoint (CHATGPT_URL with the key CHATGPT_KEY), used
 * by the editor's AI assistant. A request is a POST of {model, messages: [{role: "system",
 * content}, {role: "user", content}]} with the header Authorization: Bearer KEY; the answer is
 * read from choices[0].message.content.
 */
public class ChatGPT {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private final String url;
    private final String key;

    private ChatGPT(String url, String key) {
        this.url = url;
        this.key = key;
    }

    /**
     * Gets a client for the endpoint and key in the settings.
     *
     * @return The client
     * @throws IllegalStateException when CHATGPT_URL or CHATGPT_KEY is not set
     */
    public static ChatGPT getInstance() {
        if (ZPEInstance.CHATGPT_URL == null || ZPEInstance.CHATGPT_URL.isBlank()
                || ZPEInstance.CHATGPT_KEY == null || ZPEInstance.CHATGPT_KEY.isBlank()) {
            throw new IllegalStateException("CHATGPT_URL and CHATGPT_KEY must be set in zpe.properties.");
        }
        return new ChatGPT(ZPEInstance.CHATGPT_URL, ZPEInstance.CHATGPT_KEY);
    }

    /**
     * Sends a system and a user message and returns the endpoint's JSON reply as it came.
     *
     * @param system The system message
     * @param user The user message
     * @param model The model, such as gpt-4o-mini
     * @return The reply's body
     * @throws IOException when the endpoint cannot be reached or answers with an error status
     */
    public String sendMessage(String system, String user, String model) throws IOException {
        ObjectMapper json = new ObjectMapper();
        ObjectNode request = json.createObjectNode();
        request.put("model", model);
        ArrayNode messages = request.putArray("messages");
        messages.addObject().put("role", "system").put("content", system);
        messages.addObject().put("role", "user").put("content", user);
        HttpRequest post = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + key)
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(request)))
                .build();
        HttpResponse<String> response;
        try {
            response = CLIENT.send(post, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("The request to " + url + " was interrupted.", e);
        } catch (IOException e) {
            throw new IOException("The chat endpoint " + url + " could not be reached: " + e, e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("The chat endpoint " + url + " answered HTTP " + response.statusCode() + ".");
        }
        return response.body();
    }

    /**
     * Gets the message text of a chat-completions reply, without a surrounding ``` fence.
     *
     * @param json The reply that sendMessage returned
     * @return The text of choices[0].message.content
     * @throws MalformedJSONException when the reply is not JSON or has no such text
     */
    public static String parseResultsToMessage(String json) throws MalformedJSONException {
        ZPEType content = null;
        try {
            if (ZenithJSONParser.json_decode(json) instanceof ZPEMap reply
                    && reply.get(new ZPEString("choices")) instanceof ZPEList choices && !choices.isEmpty()
                    && choices.get(0) instanceof ZPEMap choice
                    && choice.get(new ZPEString("message")) instanceof ZPEMap message) {
                content = message.get(new ZPEString("content"));
            }
        } catch (ZPERuntimeException e) {
            throw new MalformedJSONException(e.getMessage());
        }
        if (content == null) {
            throw new MalformedJSONException("The reply has no choices[0].message.content.");
        }
        String text = content.toString().strip();
        if (text.startsWith("```") && text.endsWith("```") && text.length() >= 6) {
            int start = text.indexOf('\n');
            text = text.substring(start < 0 ? 3 : start + 1, text.length() - 3).strip();
        }
        return text;
    }
}
