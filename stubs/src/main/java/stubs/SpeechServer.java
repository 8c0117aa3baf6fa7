package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the speech server, which can't be had here. It listens on 127.0.0.1 and answers:
 * <ul>
 * <li>{@code /text2audio}: the form fields the dispatchers send. The request that carries
 * {@code tex} must carry {@code pdt} or a token this server issued, else it gets
 * {@code application/json} {err_no: 502}; its text is kept under its {@code sn}. Index n then
 * answers the n-th piece of that text (pieceLength characters each): a JSON header
 * {err_no: 0, sn, idx, percent} (idx negative on the last piece, percent the characters covered
 * so far) and 16-bit PCM computed from the piece's characters, between separators of the
 * boundary {@link #BOUNDARY}.</li>
 * <li>{@code /token}: an access token for the client_id and client_secret given.</li>
 * </ul>
 */
public class SpeechServer {

    public static final String BOUNDARY = "--BD**TTS++LIB";

    /** samples of audio computed for each character */
    private static final int SAMPLES_PER_CHARACTER = 80;

    private final HttpServer server;
    private final int pieceLength;
    private final Map<String, String> texts = new HashMap<String, String>();
    private final Map<String, String[]> tokens = new HashMap<String, String[]>();
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private volatile int answerDelay = 0;

    /**
     * @param port 0 for any free port
     * @param pieceLength characters of text in each answered piece
     */
    public SpeechServer(int port, int pieceLength) throws IOException {
        this.pieceLength = pieceLength;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/text2audio", this::answerSpeech);
        server.createContext("/token", this::answerToken);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/text2audio";
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    /** The form fields of every speech request received, oldest first. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    /** The client_id and client_secret a token was issued for, or null. */
    public synchronized String[] keysOf(String token) {
        return tokens.get(token);
    }

    /** Forgets every token issued, as when tokens expire. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    /** Waits this long before each speech answer. */
    public void setAnswerDelay(int milliseconds) {
        answerDelay = milliseconds;
    }

    private void answerToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) {
            send(exchange, 401, "application/json",
                    "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            tokens.put(token, new String[] {id, secret});
        }
        send(exchange, 200, "application/json", ("{\"access_token\":\"" + token
                + "\",\"expires_in\":2592000}").getBytes(StandardCharsets.UTF_8));
    }

    private void answerSpeech(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String text;
        synchronized (this) {
            requests.add(form);
            String sn = form.get("sn");
            if (form.containsKey("tex")) {
                if (!form.containsKey("pdt") && !tokens.containsKey(form.get("tok"))) {
                    sendError(exchange, 502, "access token invalid");
                    return;
                }
                texts.put(sn, URLDecoder.decode(form.get("tex"), charsetOf(form.get("cod"))));
            }
            text = texts.get(sn);
        }
        int index = parseIndex(form.get("idx"));
        int pieces = Math.max(1, (text == null ? 0 : text.length() + pieceLength - 1) / pieceLength);
        if (text == null || index < 1 || index > pieces) {
            sendError(exchange, 501, "unknown sn or idx");
            return;
        }
        if (answerDelay > 0) {
            try {
                Thread.sleep(answerDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int end = Math.min(text.length(), index * pieceLength);
        String header = "{\"err_no\":0,\"sn\":\"" + form.get("sn") + "\",\"idx\":"
                + (index == pieces ? -index : index) + ",\"percent\":" + end + "}";
        byte[] separator = ("--" + BOUNDARY).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(separator);
        body.write(header.getBytes(StandardCharsets.UTF_8));
        body.write(separator);
        body.write(pcmOf(text.substring(Math.min(end, (index - 1) * pieceLength), end)));
        body.write(separator);
        send(exchange, 200, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }

    /** A tone for each character, its pitch taken from the character's code. */
    public static byte[] pcmOf(String piece) {
        byte[] pcm = new byte[piece.length() * SAMPLES_PER_CHARACTER * 2];
        for (int c = 0; c < piece.length(); c++) {
            double frequency = 200 + piece.charAt(c) % 600;
            for (int s = 0; s < SAMPLES_PER_CHARACTER; s++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * s / 16000));
                int at = (c * SAMPLES_PER_CHARACTER + s) * 2;
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }

    private static int parseIndex(String idx) {
        try {
            return Integer.parseInt(idx);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String charsetOf(String cod) {
        if ("0".equals(cod)) {
            return "gb18030";
        } else if ("1".equals(cod)) {
            return "big5";
        }
        return "utf-8";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "ISO-8859-1"), URLDecoder.decode(value, "ISO-8859-1"));
        }
        return form;
    }

    private static void sendError(HttpExchange exchange, int errNo, String message) throws IOException {
        send(exchange, 200, "application/json", ("{\"err_no\":" + errNo + ",\"err_msg\":\"" + message
                + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server on the port given (default 8090) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        SpeechServer server = new SpeechServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? Integer.parseInt(args[1]) : 8);
        System.out.println("speech server: " + server.url());
        System.out.println("token address: " + server.tokenUrl());
    }
}
