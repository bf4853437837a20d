package tszserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One request: its form fields, uploaded files and the session it names. */
public class Req {

    /** A file part of a multipart upload. */
    public record Upload(String field, String filename, byte[] data) {
    }

    public final Map<String, String> params = new HashMap<>();
    public final List<Upload> files = new ArrayList<>();
    private final TszServer server;

    Req(TszServer server) {
        this.server = server;
    }

    /** A field, or null when absent, empty or the text "null" (what the app sends for a missing value). */
    public String str(String k) {
        String v = params.get(k);
        return v == null || v.isEmpty() || "null".equals(v) ? null : v;
    }

    public String str(String k, String def) {
        String v = str(k);
        return v == null ? def : v;
    }

    public int i(String k, int def) {
        return (int) l(k, def);
    }

    public long l(String k, long def) {
        try {
            return Long.parseLong(params.get(k).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** The logged-in user (verifyUserId, else userId) whose verifyCode matches; else the session has ended. */
    public Accounts.User user() {
        Accounts.User u = userOrNull();
        if (u == null) throw new TszServer.Fail(TszServer.SESSION_ENDED, "登录已失效，请重新登录");
        return u;
    }

    /** As user(), but null for a guest or an ended session. */
    public Accounts.User userOrNull() {
        long id = l("verifyUserId", l("userId", -1));
        Accounts.User u = server.accounts.users.get(id);
        String vc = str("verifyCode");
        return u != null && u.verifyCode != null && u.verifyCode.equals(vc) ? u : null;
    }
}
