package tszserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Settings: feedback, the payment password (Accounts.User.payPwd), WeChat/QQ/Weibo accounts bound to a user. */
public class MySettings {

    public record Feedback(long userId, int deviceSrc, String content, String contactor, String time) {
    }

    /** A third-party account bound to a user; channel 1 WeChat, 2 QQ, 3 Weibo. */
    public record Third(int channel, String openId, String name, String thumb) {
    }

    public final List<Feedback> feedback = new ArrayList<>();
    /** userId -> channel -> bound account. */
    public final Map<Long, Map<Integer, Third>> thirds = new LinkedHashMap<>();
    /** Phones whose SMS code passed while the password waited for an account merge. */
    private final Set<String> verifiedForMerge = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final TszServer server;

    MySettings(TszServer s) {
        server = s;
        // FEED_BACK{deviceSrc, userId, content, contactor}
        s.on("WebBusi/other/2.1/feedback.do", r -> {
            Accounts.User u = r.userOrNull();
            String content = r.str("content", "").trim(), contactor = r.str("contactor", "").trim();
            if (content.isEmpty() || contactor.isEmpty()) throw new TszServer.Fail(100090, "反馈内容和联系方式不能为空");
            feedback.add(new Feedback(u == null ? 0 : u.id, r.i("deviceSrc", 0), content, contactor, RedPackets.now()));
            return null;
        });
        // SAVE_WITHDRAW_PWD{type, curPwd, phone, mobileCode}: set (or reset) by SMS code;
        // code 1 when the phone belongs to another account, which must be merged first
        s.on("WebBusi/withdraw/2.5/save_withdraw_pwd.do", this::savePwd);
        // UPDATE_WITHDRAW_PWD{oldPwd, curPwd}
        s.on("WebBusi/withdraw/2.5/update_withdraw_pwd.do", r -> {
            Accounts.User u = r.user();
            if (u.payPwd == null) throw new TszServer.Fail(100093, "还没有设置支付密码");
            if (!u.payPwd.equals(r.str("oldPwd"))) throw new TszServer.Fail(100094, "原密码错误");
            u.payPwd = sixDigits(r.str("curPwd"));
            return null;
        });
        // GET_USER_THIRD_INFO: one entry a channel, isValid 1 when bound
        s.on("payment/person/1.0/getUserThirdInfo.do", r -> {
            Map<Integer, Third> mine = thirds.getOrDefault(r.user().id, Map.of());
            List<Object> out = new ArrayList<>();
            for (int channel = 1; channel <= 3; channel++) {
                Third t = mine.get(channel);
                out.add(Json.obj("channel", channel, "isValid", t == null ? 0 : 1,
                        "openId", t == null ? "" : t.openId(), "belongName", t == null ? "" : t.name(),
                        "belongThumb", t == null ? "" : t.thumb()));
            }
            return out;
        });
        // BIND_USER_THIRD_INFO{channel, belongName, belongThumb, openId, cityId[, isValid]}
        s.on("WebBusi/personal/2.5/bindUserThirdInfo.do", this::bind);
    }

    private static String sixDigits(String pwd) {
        if (pwd == null || !pwd.matches("[0-9]{6}")) throw new TszServer.Fail(100092, "支付密码须为6位数字");
        return pwd;
    }

    private Object savePwd(Req r) {
        Accounts.User u = r.user();
        String phone = r.str("phone", "");
        String pwd = sixDigits(r.str("curPwd"));
        boolean verified = verifiedForMerge.remove(phone);
        if (!verified && !server.accounts.checkCode("4", phone, r.str("mobileCode"))) {
            throw new TszServer.Fail(100011, "验证码错误");
        }
        if (!phone.equals(u.phone)) {
            if (server.accounts.byPhone(phone) == null) throw new TszServer.Fail(100091, "手机号与账号不符");
            verifiedForMerge.add(phone);
            return Json.obj("code", 1);
        }
        u.payPwd = pwd;
        return Json.obj("code", 0);
    }

    /**
     * Binds a third-party account to the user. With isValid=1 and the openId a phone of another
     * account, the user's bound accounts move to that account and the session becomes its own.
     */
    private Object bind(Req r) {
        Accounts.User u = r.user();
        String openId = r.str("openId", "");
        Accounts.User target = r.i("isValid", 0) == 1 ? server.accounts.byPhone(openId) : null;
        if (target != null && target != u) {
            Map<Integer, Third> moved = thirds.remove(u.id);
            if (moved != null) thirds.computeIfAbsent(target.id, k -> new LinkedHashMap<>()).putAll(moved);
            if (target.verifyCode == null) {
                target.verifyCode = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            }
            return Json.obj("userId", target.id, "verifyCode", target.verifyCode);
        }
        int channel = r.i("channel", 0);
        if (channel < 1 || channel > 3 || openId.isEmpty()) throw new TszServer.Fail(100095, "绑定信息不完整");
        for (Map.Entry<Long, Map<Integer, Third>> e : thirds.entrySet()) {
            Third t = e.getValue().get(channel);
            if (e.getKey() != u.id && t != null && t.openId().equals(openId)) {
                throw new TszServer.Fail(100096, "该账号已绑定其他用户");
            }
        }
        thirds.computeIfAbsent(u.id, k -> new LinkedHashMap<>())
                .put(channel, new Third(channel, openId, r.str("belongName", ""), r.str("belongThumb", "")));
        return Json.obj("userId", u.id, "verifyCode", u.verifyCode);
    }
}
