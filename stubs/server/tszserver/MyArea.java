package tszserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The My tab: profile, avatar, profile edits, share links, red dots. */
public class MyArea {

    /** Share links handed out: id -> {userId, shareType, platform, tranId}. */
    public final Map<Long, Map<String, Object>> shares = new LinkedHashMap<>();
    private final TszServer server;
    private long nextShare = 1;

    MyArea(TszServer s) {
        server = s;
        // PERSON_STATUS_ITEM: a user's profile as the asking user sees it
        s.on("WebBusi/personalHomePage/2.2/homePage_info.do", this::profile);
        // EDIT_USER_INFO
        s.on("WebBusi/personal/2.1/edit_user_info.do", r -> {
            Accounts.User u = r.user();
            String nick = r.str("nick");
            if (nick == null || nick.isBlank()) throw new TszServer.Fail(100050, "昵称不能为空");
            u.nickName = nick.trim();
            u.sex = r.i("gender", u.sex);
            u.alwaysCity = r.str("locale", "");
            u.sign = r.str("sign", "");
            return null;
        });
        // SET_AVATAR: an uploaded picture becomes the user's head picture
        s.on("WebBusi/personal/2.1/upload_avatar.do", r -> {
            Accounts.User u = r.user();
            String url = r.str("photoUrl");
            if (url == null) throw new TszServer.Fail(100051, "头像地址为空");
            u.headPic = url;
            u.photoId = r.l("photoId", 0);
            return null;
        });
        // GET_SHARE_URL
        s.on("payment/share/1.0/get_share_url.do", this::shareUrl);
        // MY_REDDOT
        s.on("WebBusi/myLottery/2.5/my_redDot.do", r -> {
            Accounts.User u = r.user();
            return Json.obj("orderRedDot", u.orderDot, "winRedDot", server.lotteryRecords.unseenWins(u));
        });
    }

    private Object profile(Req r) {
        Accounts.User viewer = r.user();
        Accounts.User u = server.accounts.users.get(r.l("visitUserId", viewer.id));
        if (u == null) throw new TszServer.Fail(100052, "用户不存在");
        long groupId = 0;
        for (Groups.Group g : server.groups.groups.values()) {
            if (g.ownerId == u.id) {
                groupId = g.id;
                break;
            }
        }
        Groups.Group viewed = server.groups.groups.get(r.l("groupId", 0));
        List<String> redPhoto = new ArrayList<>();
        for (RedPackets.Packet p : server.redPackets.sentBy(u.id)) redPhoto.addAll(p.pics);
        return Json.obj("userId", u.id, "nickname", u.nickName, "headPic", u.headPic, "batchPic", "",
                "sex", u.sex, "sign", u.sign, "alwaysCity", u.alwaysCity, "tszNumber", String.valueOf(u.id),
                "isGroup", groupId != 0 ? 2 : 1, "groupId", viewed != null ? viewed.id : groupId, "hasAuth", groupId != 0,
                "isAgentStore", 0, "isBlack", viewed != null && viewed.black.contains(u.id) ? 1 : 0,
                "remarks", server.personal.remark(viewer.id, viewed == null ? 0 : viewed.id, u.id),
                "isSecurityPwd", u.payPwd == null ? 0 : 1, "redPhoto", redPhoto);
    }

    private Object shareUrl(Req r) {
        Accounts.User u = r.user();
        int type = r.i("shareType", 0);
        long id = nextShare++;
        shares.put(id, Json.obj("userId", u.id, "shareType", type, "platform", r.i("platform", 0),
                "tranId", r.str("tranId", "")));
        String title, content;
        if (type == 20) {
            title = "红包群";
            content = u.nickName + "邀请你加入红包群，一起抢红包";
        } else {
            title = u.nickName + "的红包";
            content = r.str("name", "红包") + " " + r.str("amount", "") + "元";
        }
        int count = 0;
        for (Map<String, Object> sh : shares.values()) {
            if (sh.get("userId").equals(u.id) && sh.get("shareType").equals(type)) count++;
        }
        Map<String, Object> reply = Json.obj("id", id, "shareUrl", server.baseUrl() + "share/" + id, "title", title,
                "content", content, "thumb", u.headPic, "count", count, "subCount", 0);
        server.redPackets.onShare(u, r, reply); // red packets and lotteries: their own title, counts, group post
        return reply;
    }
}
