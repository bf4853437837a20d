package tszserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Users and sessions: SMS codes, phone login, session check, the MainActivity account calls. */
public class Accounts {

    public static class User {
        public final long id;
        public final String phone;
        public String nickName, headPic = "", sign = "", alwaysCity = "";
        public long photoId;
        public int sex;
        public long cityId;
        public String verifyCode;
        public int logins;
        /** Wallet balance in cents. */
        public long balance;
        /** Payment password, null until set. */
        public String payPwd;
        /** Unseen changes to the user's orders and lottery wins (My tab dots). */
        public int orderDot, winDot;
        /** Where pushes for this user go: "ios" until the Android client unregisters the iOS receiver. */
        public String pushDevice = "ios";

        User(long id, String phone) {
            this.id = id;
            this.phone = phone;
            this.nickName = "用户" + phone.substring(phone.length() - 4);
        }
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> byPhone = new HashMap<>();
    /** "type:phone" -> the code last sent for that purpose. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 10001;
    private final TszServer server;

    Accounts(TszServer s) {
        server = s;
        // SEND_MOBILE_CODE, VERIFICATIONCODE
        s.on("WebBusi/personal/2.1/send_mobile_code.do", this::sendCode);
        // LOGIN
        s.on("WebBusi/personal/2.1/login.do", this::login);
        // IS_OLD_USER
        s.on("WebBusi/personal/2.1/isOldUser.do", r -> isOldUser(r.user()) ? 1 : 0);
        // UNREGISTER_IOS_PUSH_RECEIVER
        s.on("WebBusi/personal/2.1/registDeviceToken.do", r -> {
            r.user().pushDevice = "android";
            return null;
        });
    }

    /** The code last sent to this phone number (the stand-in's SMS inbox), or null. */
    public String lastCode(String phone) {
        synchronized (server) {
            return lastCode.get(phone);
        }
    }

    public User byPhone(String phone) {
        return byPhone.get(phone);
    }

    private Object sendCode(Req r) {
        String phone = r.str("mobileNum", "");
        if (!phone.matches("1[34578][0-9]{9}")) throw new TszServer.Fail(100010, "手机号码格式不正确");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(r.str("type", "1") + ":" + phone, code);
        lastCode.put(phone, code);
        TszServer.log("SMS to " + phone + ": 验证码 " + code);
        return null;
    }

    /** Checks and uses up the code sent to phone for this purpose (type). */
    boolean checkCode(String type, String phone, String code) {
        String key = type + ":" + phone;
        if (code == null || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    private Object login(Req r) {
        String phone = r.str("phone", "");
        if (!checkCode("1", phone, r.str("password"))) throw new TszServer.Fail(100011, "验证码错误");
        User u = byPhone.get(phone);
        boolean isNew = u == null;
        if (isNew) {
            u = new User(nextId++, phone);
            // a new user's picture until they upload one (data/www/head.png)
            u.headPic = server.baseUrl() + "www/head.png";
            users.put(u.id, u);
            byPhone.put(phone, u);
        }
        u.cityId = r.l("cityId", u.cityId);
        u.logins++;
        // A fresh session: any verifyCode issued before is stale from now on.
        u.verifyCode = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return Json.obj("verifyCode", u.verifyCode,
                "loginUser", Json.obj("userId", u.id, "nickName", u.nickName, "headPic", u.headPic,
                        "phone", u.phone, "isNewUser", isNew ? 1 : 0));
    }

    /** A user who has signed in before (the app then offers to bind other accounts). */
    boolean isOldUser(User u) {
        return u.logins > 1;
    }
}
