// Stand-in for the DeepSeek-style (OpenAI-compatible) chat API. Run: java stubs/ChatApiStub.java PORT KEY
// and point the app's base URL at http://127.0.0.1:PORT/v1.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatApiStub {
    static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern MODEL = Pattern.compile("\"model\"\\s*:\\s*" + STRING);
    static final Pattern MESSAGE = Pattern.compile("\"role\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"content\"\\s*:\\s*" + STRING);

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/", exchange -> {
            boolean authorized = ("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // Any path under /v1/ other than /v1/models gets a chat reply whatever the method, and
            // a wrong key gets 401 with a bare {} body. The real API serves only its defined paths
            // and returns an error object.
            String reply = !authorized ? "{}"
                : exchange.getRequestURI().getPath().equals("/v1/models") ? "{\"data\":[{\"id\":\"deepseek-reasoner\"},{\"id\":\"deepseek-chat\"}]}"
                : "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) + "\"}}]}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(authorized ? 200 : 401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    // Names the model, quotes the system message (the persona) up to its first 。, counts the messages and quotes
    // the last user message. The parts stay JSON-escaped as they came.
    static String answer(String body) {
        Matcher model = MODEL.matcher(body), message = MESSAGE.matcher(body);
        String system = "", user = "";
        int count = 0;
        while (message.find()) {
            count++;
            if (message.group(1).equals("system")) system = message.group(2).split("。")[0];
            if (message.group(1).equals("user")) user = message.group(2);
        }
        return "[" + (model.find() ? model.group(1) : "?") + "] 「" + system + "」收到" + count + "条消息，回复：" + user;
    }
}
