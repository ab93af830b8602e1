// Stand-in for the game's online score server, for trying the score menu on this machine only.
// Run: java -cp target/classes ScoreServer 8765   (listens on 127.0.0.1; the JAD's Scores-URL points here)
// It undoes the request's scrambling (the inverse of MenuConfig.encode), prints the fields and answers
// "0" for a well-formed submission, "3" when the nickname was sent before with another code, "2" otherwise.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public final class ScoreServer implements HttpHandler {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Map<String, String> codes = new HashMap<String, String>();
    static volatile String lastRequest; // the last unscrambled auth value, for tests
    private int state;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("score server stand-in listening on 127.0.0.1");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String answer = "2";
        int at = query == null ? -1 : query.indexOf("auth=");
        String request = at < 0 ? null : unscramble(query.substring(at + 5));
        lastRequest = request;
        // operation;nickname;code;jar code;difficulty;points
        String[] fields = request == null ? new String[0] : request.split(";", -1);
        if (fields.length == 6 && fields[0].equals("0") && fields[1].length() > 0 && fields[5].matches("-?\\d+")) {
            System.out.println("nickname=" + fields[1] + " code=" + fields[2] + " jar=" + fields[3]
                    + " difficulty=" + fields[4] + " points=" + fields[5]);
            String known = codes.get(fields[1]);
            if (known != null && !known.equals(fields[2])) {
                answer = "3";
            } else {
                codes.put(fields[1], fields[2]);
                answer = "0";
            }
        } else {
            System.out.println("unreadable request: " + query);
        }
        byte[] body = (answer + ";").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // Characters were scrambled last to first, each XORed with the next generator value and written as
    // three alphabet characters; the second character seeds the generator.
    private String unscramble(String text) {
        if (text.length() < 2 || (text.length() - 2) % 3 != 0 || ALPHABET.indexOf(text.charAt(0)) < ALPHABET.length() / 2) {
            return null;
        }
        state = Math.abs(1473859260 * ALPHABET.indexOf(text.charAt(1)));
        char[] result = new char[(text.length() - 2) / 3];
        for (int i = result.length, index = 2; --i >= 0; index += 3) {
            int value = 0;
            for (int k = 0; k < 3; k++) {
                int digit = ALPHABET.indexOf(text.charAt(index + k));
                if (digit < 0) {
                    return null;
                }
                value = value * ALPHABET.length() + digit;
            }
            state = Math.abs((1664525 * state + 1013904223) % 701239857);
            result[i] = (char) ((value ^ state) & 0xFFFF);
        }
        return new String(result);
    }
}
