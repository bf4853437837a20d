package tszserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Red-packet groups: who owns and who joined them, and the group tab's calls. */
public class Groups {

    public static class Member {
        public final long userId;
        public final long joined = System.currentTimeMillis();
        public int isTop;
        public String remarks = "";
        /** How many of the group's messages this member has seen. */
        public int read;

        Member(long userId) {
            this.userId = userId;
        }
    }

    public static class Group {
        public final long id, ownerId;
        public final String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        public String brandContent = "", logoUrl = "";
        public long industryId, cityId;
        /** 0 none, 1 shop, 2 or 3 personal (the badge the list shows). */
        public int authType;
        public boolean isAuth;
        /** 1: joining waits for the owner's approval. */
        public int isAddAuth;
        public final Map<Long, Member> members = new LinkedHashMap<>();
        public final Map<Long, Long> pending = new LinkedHashMap<>();
        public final Set<Long> black = new LinkedHashSet<>();
        public final Set<Long> waiters = new LinkedHashSet<>();
        /** The group feed (red packets and notices), oldest first. */
        public final List<Map<String, Object>> messages = new ArrayList<>();
        /** Members the owner has already seen (new ones show a dot). */
        public int membersSeen;
        /** The batch of the ad a joiner sees before joining, or 0. */
        public long joinAdBatch;

        Group(long id, long ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    public final Map<Long, Group> groups = new LinkedHashMap<>();
    private final TszServer server;
    private long nextId = 1;

    Groups(TszServer s) {
        server = s;
        // MY_RED_PACKET_GROUP_INFO: the groups a user owns
        s.on("WebBusi/redGroupInfo/2.2/redGroup_baseInfo.do", this::owned);
        // MY_FIGHT_RED_PACKET_GROUP_LIST: the groups the user joined
        s.on("WebBusi/redGroupInfo/2.2/my_redGroup_info.do", this::joined);
        // MY_WAITER_RED_GROUP: the groups the user serves as a waiter
        s.on("WebBusi/redGroupInfo/2.5/my_waiter_redGroup_info.do", r -> {
            Accounts.User u = r.user();
            List<Object> out = new ArrayList<>();
            for (Group g : groups.values()) {
                if (g.waiters.contains(u.id)) {
                    Map<String, Object> j = json(g, u.id);
                    j.put("isWaiter", true);
                    out.add(j);
                }
            }
            return out;
        });
        // GET_MY_GROUP_INDUSTRY_LIST: industries of the groups the user joined
        s.on("WebBusi/redGroupInfo/2.4/getMyGroupIndustrylist.do", r -> {
            Accounts.User u = r.user();
            Set<Long> ids = new LinkedHashSet<>();
            for (Group g : groups.values()) if (g.members.containsKey(u.id)) ids.add(g.industryId);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : server.startData.categories.rows) {
                if (ids.contains(((Number) c.get("id")).longValue())) out.add(c);
            }
            return out;
        });
        // GET_RED_GROUP_INDUSTRY_LIST: all top-level industries
        s.on("WebBusi/redGroupInfo/2.4/getRedGroupIndustrylist.do", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : server.startData.categories.rows) {
                if (((Number) c.get("parentId")).longValue() == -1) out.add(c);
            }
            return out;
        });
        // MORE_RED_PACKET_GROUP: groups in the city the user has not joined
        s.on("WebBusi/redGroupInfo/2.2/all_redGroup.do", this::more);
        // GET_RED_GROUP_STATE: the group as the asking user stands with it
        s.on("WebBusi/redGroupInfo/2.5/get_redGroup_state.do", r -> {
            Accounts.User u = r.user();
            Group g = group(r.l("groupId", 0));
            Map<String, Object> j = json(g, u.id);
            j.put("isBlack", g.black.contains(u.id) ? 1 : 0);
            j.put("hasAdd", g.members.containsKey(u.id) || g.ownerId == u.id ? 1 : 0);
            j.put("authState", g.pending.containsKey(u.id) ? 1 : 0);
            return j;
        });
        // GET_USER_IS_SEND: whether the owner's group shows an ad to those who join
        s.on("WebBusi/redGroupInfo/2.5/get_user_isSendRed.do", r -> {
            long owner = r.l("userId", 0);
            for (Group g : groups.values()) if (g.ownerId == owner && g.joinAdBatch != 0) return true;
            return false;
        });
        // JOIN_TO_RED_PACKET_GROUP
        s.on("WebBusi/redGroupInfo/2.2/add_user_redGroup.do", this::join);
        // RED_GROUP_REDDOT_: unread feed items in joined groups plus new members in owned ones
        s.on("WebBusi/redGroupSta/2.2/red_group_redDot.do", r -> {
            Accounts.User u = r.user();
            int n = 0;
            for (Group g : groups.values()) {
                Member m = g.members.get(u.id);
                if (m != null) n += g.messages.size() - m.read;
                if (g.ownerId == u.id) n += g.members.size() - g.membersSeen;
            }
            return n;
        });
    }

    /** A new group owned by ownerId (the auth flow that opens groups calls this). */
    public Group create(long ownerId, String brandContent, long industryId, long cityId) {
        Group g = new Group(nextId++, ownerId);
        g.brandContent = brandContent;
        g.industryId = industryId;
        g.cityId = cityId;
        groups.put(g.id, g);
        return g;
    }

    Group group(long id) {
        Group g = groups.get(id);
        if (g == null) throw new TszServer.Fail(100030, "群组不存在");
        return g;
    }

    String industryName(long id) {
        for (Map<String, Object> c : server.startData.categories.rows) {
            if (((Number) c.get("id")).longValue() == id) return (String) c.get("title");
        }
        return "";
    }

    /** The group as the RedPacketGroupModel / MoreRedPacketGroupModel fields read it, seen by viewer. */
    Map<String, Object> json(Group g, long viewer) {
        Accounts.User owner = server.accounts.users.get(g.ownerId);
        Member m = g.members.get(viewer);
        int unread = m == null ? 0 : g.messages.size() - m.read;
        Map<String, Object> city = server.startData.city(g.cityId);
        return Json.obj("groupId", g.id, "id", g.id, "userId", g.ownerId, "groupUserId", g.ownerId,
                "brandContent", g.brandContent, "logoURl", g.logoUrl, "logoUrl", g.logoUrl,
                "nickname", owner == null ? "" : owner.nickName, "headPic", owner == null ? "" : owner.headPic,
                "countNumber", g.members.size(), "isSendRed", g.messages.isEmpty() ? 0 : 1,
                "isRed", unread, "isRead", unread,
                "newMemberNumber", g.ownerId == viewer ? g.members.size() - g.membersSeen : 0,
                "industryId", g.industryId, "industryName", industryName(g.industryId),
                "authType", g.authType, "isAuth", g.isAuth ? 1 : 0, "isAddAuth", g.isAddAuth,
                "isTop", m == null ? 0 : m.isTop, "remarks", m == null ? "" : m.remarks,
                "isBlack", g.black.contains(viewer) ? 1 : 0,
                "city", city == null ? "" : city.get("label"), "createTime", g.createTime,
                "groupAccount", 1, "earningsAmount", 0);
    }

    private Object owned(Req r) {
        Accounts.User viewer = r.user();
        long owner = r.l("userId", viewer.id);
        List<Object> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.ownerId == owner) list.add(json(g, viewer.id));
        return Json.obj("dataList", list, "count", list.size(), "sumEarningsAmount", 0, "sumGroupAccount", 0);
    }

    private Object joined(Req r) {
        Accounts.User u = r.user();
        long industry = r.l("industryId", 0);
        String like = r.str("likeName");
        List<Group> all = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(u.id)) all.add(g);
        int count = all.size();
        all.removeIf(g -> industry != 0 && g.industryId != industry || like != null && !g.brandContent.contains(like));
        all.sort(Comparator.comparingInt((Group g) -> -g.members.get(u.id).isTop)
                .thenComparing(g -> -g.members.get(u.id).joined));
        List<Object> rows = new ArrayList<>();
        for (Group g : all) rows.add(json(g, u.id));
        Map<String, Object> page = TszServer.page(rows, r, 10);
        page.put("count", count);
        return page;
    }

    private Object more(Req r) {
        Accounts.User u = r.userOrNull();
        long viewer = u == null ? 0 : u.id;
        long industry = r.l("industryId", 0), city = r.l("cityId", 0);
        String like = r.str("likeName");
        List<Object> rows = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.ownerId == viewer || g.members.containsKey(viewer)) continue;
            if (industry != 0 && g.industryId != industry || city != 0 && g.cityId != city) continue;
            if (like != null && !g.brandContent.contains(like)) continue;
            Map<String, Object> j = json(g, viewer);
            j.put("authState", g.pending.containsKey(viewer) ? 1 : 0);
            rows.add(j);
        }
        return TszServer.page(rows, r, 10);
    }

    private Object join(Req r) {
        Accounts.User u = r.user();
        Group g = group(r.l("groupId", 0));
        if (g.black.contains(u.id)) throw new TszServer.Fail(100031, "由于权限限制,无法加群~");
        if (g.ownerId == u.id) throw new TszServer.Fail(100032, "不能加入自己的群组");
        if (!g.members.containsKey(u.id)) {
            if (g.isAddAuth == 1) {
                g.pending.put(u.id, System.currentTimeMillis());
                return null;
            }
            g.members.put(u.id, new Member(u.id));
        }
        return json(g, u.id);
    }
}
