package tszserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: answers the app's form POSTs at the paths Url.java builds with
 * {success, errorcode, errorstr, data}, from state held in memory. Loopback only.
 * Each area registers its handlers by path in its own class.
 */
public class TszServer {

    /** One endpoint: returns the reply's data (null for none) or throws Fail. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An error reply: success false with this code and text. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The app's relogin code: the session the request names has ended. */
    public static final int SESSION_ENDED = 100003;

    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;

    public final Path dataDir;
    public final int latestVersion;
    public final Accounts accounts;
    public final StartData startData;
    public final Uploads uploads;
    public final Groups groups;
    public final Home home;
    public final SysMessages sysMessages;
    public final SentPackets sentPackets;
    public final MyArea my;
    public final Favourites favourites;
    public final LotteryRecords lotteryRecords;
    public final MySettings mySettings;
    public final Games games;
    public final RedPackets redPackets;
    public final Wallet wallet;
    public final Orders orders;
    public final SendRed sendRed;
    public final PrivateChats privateChats;
    public final Transfers transfers;
    public final GroupGrabs groupGrabs;
    public final Shops shops;
    public final MyGroup myGroup;
    public final MyShop myShop;
    public final Personal personal;

    /**
     * @param dataDir       folder with the start data files (cities.tsv, categories.tsv, general_content.tsv)
     * @param latestVersion the newest app versionCode this server offers
     */
    public TszServer(Path dataDir, int latestVersion) {
        this.dataDir = dataDir;
        this.latestVersion = latestVersion;
        accounts = new Accounts(this);
        startData = new StartData(this);
        uploads = new Uploads(this);
        groups = new Groups(this);
        home = new Home(this);
        sysMessages = new SysMessages(this);
        my = new MyArea(this);
        favourites = new Favourites(this);
        lotteryRecords = new LotteryRecords(this);
        mySettings = new MySettings(this);
        games = new Games(this);
        redPackets = new RedPackets(this);
        sentPackets = new SentPackets(this);
        wallet = new Wallet(this);
        orders = new Orders(this);
        sendRed = new SendRed(this);
        privateChats = new PrivateChats(this);
        transfers = new Transfers(this);
        groupGrabs = new GroupGrabs(this);
        shops = new Shops(this);
        myGroup = new MyGroup(this);
        myShop = new MyShop(this);
        personal = new Personal(this);
    }

    /** Settings from system properties: tsz.dataDir (default stubs/server/data), tsz.latestVersion (default 0). */
    public TszServer() {
        this(Paths.get(System.getProperty("tsz.dataDir", "stubs/server/data")),
                Integer.getInteger("tsz.latestVersion", 0));
    }

    /** Registers a handler for a path relative to the base URL, e.g. "WebBusi/personal/2.1/login.do". */
    public void on(String path, Handler h) {
        routes.put(normalize(path), h);
    }

    public synchronized TszServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for Url.BASE_URL (system property tsz.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private static TszServer shared;

    /** One server per JVM (Url.BASE_URL is fixed once read): starts it on a free port and sets tsz.baseUrl. */
    public static synchronized TszServer shared() throws IOException {
        if (shared == null) {
            shared = new TszServer().start(0);
            System.setProperty("tsz.baseUrl", shared.baseUrl());
        }
        return shared;
    }

    /** Starts on the port given (default: a free one) and prints the base URL. */
    public static void main(String[] args) throws IOException {
        TszServer s = new TszServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("tsz server: " + s.baseUrl());
    }

    static void log(String s) {
        System.out.println("[tsz-server] " + s);
    }

    private static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/", "");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = normalize(ex.getRequestURI().getPath());
            if ("GET".equals(ex.getRequestMethod()) && uploads.serve(path, ex)) {
                return;
            }
            Handler h = routes.get(path);
            if (h == null) {
                send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = parse(ex);
            Map<String, Object> reply = new LinkedHashMap<>();
            synchronized (this) {
                try {
                    Object data = h.handle(r);
                    reply.put("success", true);
                    reply.put("errorcode", 0);
                    reply.put("errorstr", "");
                    if (data != null) reply.put("data", data);
                } catch (Fail f) {
                    reply.put("success", false);
                    reply.put("errorcode", f.code);
                    reply.put("errorstr", f.getMessage());
                }
            }
            send(ex, 200, "application/json;charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(this);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) formFields(query, r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else {
            formFields(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void formFields(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts become params, file parts become r.files. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            if (filename != null) {
                r.files.add(new Req.Upload(name, filename, data));
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A page of rows for list replies: {dataList, nextStartIndex} (-1 = no more). */
    static Map<String, Object> page(List<?> all, Req r, int defaultSize) {
        int start = Math.max(0, r.i("startIndex", 0));
        int size = r.i("pageSize", defaultSize);
        int end = Math.min(all.size(), start + size);
        List<Object> rows = new ArrayList<>(start < end ? all.subList(start, end) : List.of());
        return Json.obj("dataList", rows, "nextStartIndex", end < all.size() ? end : -1);
    }
}
