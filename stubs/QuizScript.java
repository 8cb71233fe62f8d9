/*
 * QuizScript: a stand-in for the question/answer web script behind QuizModul's KCC-URL, not the
 * real one, so that KCC-BoX can be tried and tested on this machine. It answers the three calls
 * that QuizModul makes, each reply's first line being <!--KCC-->:
 *   ?action=count                      the number of stored entries
 *   ?action=search&q=QUESTION          the stored answer, or "Keine >.<" when there is none
 *   ?action=add&q=QUESTION&a=ANSWER    stores the answer
 * Entries are kept in memory while it runs; every call is printed.
 *
 * Start:  java stubs/QuizScript.java PORT      (KCC-URL: http://localhost:PORT/kcc.php)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QuizScript
{
    static final Map<String, String> answers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", QuizScript::handle);
        server.start();
        System.out.println("QuizScript (stand-in) listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String question = params.getOrDefault("q", "");
        String reply;
        switch (params.getOrDefault("action", ""))
        {
            case "count":
                reply = String.valueOf(answers.size());
                break;
            case "search":
                reply = answers.getOrDefault(question, "Keine >.<");
                break;
            case "add":
                answers.put(question, params.getOrDefault("a", ""));
                reply = "OK";
                break;
            default:
                reply = "unknown action";
        }
        System.out.println(params + " -> " + reply);
        byte[] body = ("<!--KCC-->\n" + reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
