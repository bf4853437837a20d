package tszserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Another user's page: their groups as the viewer stands with them, their packets, labels and the viewer's remark. */
public class Personal {

    /** "viewerId:groupId:userId" -> the name the viewer gave that member. */
    private final Map<String, String> remarks = new HashMap<>();
    private final TszServer server;

    Personal(TszServer s) {
        server = s;
        // TA_SEND_RED: the packets visitUserId sent, newest first
        s.on("WebBusi/personalHomePage/2.2/personal_sendRed.do", r -> {
            r.user();
            List<Object> rows = new ArrayList<>();
            for (RedPackets.Packet p : server.redPackets.sentBy(r.l("visitUserId", 0))) rows.add(row(p, p.created));
            return TszServer.page(rows, r, 10);
        });
        // TA_RECEIVE_RED: the packets visitUserId grabbed, newest grab first
        s.on("WebBusi/personalHomePage/2.2/personal_leadRed.do", r -> {
            r.user();
            long who = r.l("visitUserId", 0);
            List<Object> rows = new ArrayList<>();
            for (RedPackets.Packet p : server.redPackets.packets.values()) {
                RedPackets.Grab g = p.grabOf(who);
                if (g == null) continue;
                Map<String, Object> j = row(p, g.time);
                Accounts.User sender = server.accounts.users.get(p.senderId);
                j.put("nickname", sender == null ? "" : sender.nickName);
                j.put("headPic", sender == null ? "" : sender.headPic);
                rows.add(0, j);
            }
            return TszServer.page(rows, r, 10);
        });
        // GET_RED_GROUP_BASE_INFO: visitUserId's groups as the asking user stands with each
        s.on("WebBusi/redGroupInfo/2.5/getRedGroupBaseInfoByUserId.do", r -> {
            Accounts.User u = r.user();
            long owner = r.l("visitUserId", 0);
            List<Object> out = new ArrayList<>();
            for (Groups.Group g : server.groups.groups.values()) {
                if (g.ownerId != owner) continue;
                Map<String, Object> j = server.groups.json(g, u.id);
                j.put("hasAdd", g.members.containsKey(u.id) ? 1 : 0);
                j.put("authState", g.pending.containsKey(u.id) ? 1 : 0);
                out.add(j);
            }
            return out;
        });
        // GAT_GROUP_MEMBER_ALL_TAG: the labels userId holds in groupId
        s.on("WebBusi/redGroupMember/2.4/update_groupMember_allLabel.do", r -> {
            r.user();
            long member = r.l("userId", 0);
            List<Object> out = new ArrayList<>();
            for (MyGroup.Label l : server.myGroup.labelsOf(r.l("groupId", 0))) {
                if (l.members.contains(member)) out.add(Json.obj("id", l.id, "labelName", l.name));
            }
            return out;
        });
        // CHANGE_GROUP_MEMBER_REMARK: the asking user's name for member userId within groupId ("" clears it)
        s.on("WebBusi/redGroupMember/2.4/update_redGroup_member.do", r -> {
            Accounts.User u = r.user();
            long member = r.l("userId", 0);
            if (!server.accounts.users.containsKey(member)) throw new TszServer.Fail(100052, "用户不存在");
            String remark = r.str("remarks", "").trim();
            if (remark.length() > 30) throw new TszServer.Fail(100053, "备注不能超过30个字");
            Accounts.User m = server.accounts.users.get(member);
            // Keeping the member's own nickname is no remark.
            if (remark.isEmpty() || remark.equals(m.nickName)) remarks.remove(key(u.id, r.l("groupId", 0), member));
            else remarks.put(key(u.id, r.l("groupId", 0), member), remark);
            return null;
        });
    }

    /** The name viewer gave userId within groupId, or "". */
    public String remark(long viewer, long groupId, long userId) {
        return remarks.getOrDefault(key(viewer, groupId, userId), "");
    }

    private static String key(long viewer, long groupId, long userId) {
        return viewer + ":" + groupId + ":" + userId;
    }

    private static Map<String, Object> row(RedPackets.Packet p, long time) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
        return Json.obj("batchId", p.id, "batchPic", p.pics.isEmpty() ? "" : p.pics.get(0),
                "brandContent", p.brand(), "extensionSub", p.content,
                "dateTime", day, "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
    }
}
