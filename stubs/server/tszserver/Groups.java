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
        public final long id;
        /** 0 for a shop's group nobody has claimed yet. */
        public long ownerId;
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
        /** Feed messages taken back (REVOKE): {id, messageType}, handed to members as delData. */
        public final List<Map<String, Object>> deleted = new ArrayList<>();
        /** Reports on feed messages: {userId, messageId}. */
        public final List<Map<String, Object>> reports = new ArrayList<>();
        /** The shop (busiId) a merchant group was opened for, "" for others. */
        public String busiId = "";

        Group(long id, long ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    public final Map<Long, Group> groups = new LinkedHashMap<>();
    private final TszServer server;
    private long nextId = 1, nextMessage = 1;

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
        // GAT_MY_ATTETION_GROUP_MESSAGE: the feed after the member's newest cached message
        s.on("WebBusi/redGroupMessage/2.5/my_publicityRedGroupMessages_info.do", this::feed);
        // MAKE_SURE_MY_ATTETION_GROUP_MESSAGE: the member has stored the feed up to now
        s.on("WebBusi/redGroupMessage/2.4/get_myPublicityMessage_callback.do", r -> {
            Accounts.User u = r.user();
            Group g = group(r.l("groupId", 0));
            member(g, u.id).read = g.messages.size();
            return null;
        });
        // REPORT_GROUP_MESSAGE_REQUEST
        s.on("WebBusi/redGroupMessage/2.4/report_redGroup_message.do", r -> {
            Accounts.User u = r.user();
            Group g = group(r.l("groupId", 0));
            long id = r.l("messageId", 0);
            if (message(g, id) == null) throw new TszServer.Fail(100033, "消息不存在");
            for (Map<String, Object> rep : g.reports) {
                if (rep.get("userId").equals(u.id) && rep.get("messageId").equals(id)) return "您已举报过该消息";
            }
            g.reports.add(Json.obj("userId", u.id, "messageId", id));
            return "举报成功";
        });
        // UPDATE_RED_GROUP: pin (isTop 1, or none sent) or unpin (0) a joined group
        s.on("WebBusi/redGroupMember/2.5/update_redGroup_top.do", r -> {
            Accounts.User u = r.user();
            member(group(r.l("groupId", 0)), u.id).isTop = r.i("isTop", 1) == 1 ? 1 : 0;
            return null;
        });
        // DELETE_REDGROUP: leave a joined group
        s.on("WebBusi/redGroupInfo/2.2/del_user_redGroup.do", r -> {
            Accounts.User u = r.user();
            Group g = group(r.l("groupId", 0));
            member(g, u.id);
            g.members.remove(u.id);
            g.waiters.remove(u.id);
            return true;
        });
        // JOIN_TO_RED_PACKET_GROUP_AD: the ad the owner shows to those about to join
        s.on("WebBusi/redGroupInfo/2.2/user_addRedGroup_advertInfo.do", r -> {
            r.user();
            long owner = r.l("groupUserId", 0);
            for (Group g : groups.values()) {
                if (g.ownerId != owner || g.joinAdBatch == 0) continue;
                return GroupGrabs.detail(server.redPackets.packet(g.joinAdBatch));
            }
            throw new TszServer.Fail(100034, "该群暂无广告");
        });
        // RED_PACKET_GROUP_MEMBER_LIST: members by the chosen order, optionally by name; flag 1 leaves the asker out
        s.on("WebBusi/redGroupInfo/2.2/redGroup_userInfo_list.do", this::memberList);
        // GROUP_MEMBER_CATEGLORY: the orders the member list offers
        s.on("WebBusi/redGroupMember/2.4/get_group_member_category.do", r -> List.of(
                Json.obj("id", SORT_NEWEST, "name", "最新加入"), Json.obj("id", SORT_OLDEST, "name", "最早加入"),
                Json.obj("id", SORT_GRABS, "name", "领红包最多")));
        // GET_ALL_RED_PACKET_GROUP_MEMBER: the address book, everyone in the user's groups (or in one)
        s.on("WebBusi/redGroupMember/2.4/get_all_redGroup_member.do", this::contacts);
        // GET_LOTTERY_LIST: the lotteries the user sent, newest first
        s.on("WebBusi/lottery/2.5/get_lottery_list.do", r -> {
            Accounts.User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (RedPackets.Lottery l : server.redPackets.lotteries.values()) {
                if (l.ownerId != u.id) continue;
                Map<String, Object> j = server.sendRed.lotteryJson(l, u);
                j.put("status", l.drawn ? 2 : 0); // the list's codes: 0 running, 2 winners announced
                rows.add(0, j);
            }
            return TszServer.page(rows, r, 10);
        });
        // GET_MY_WAITER_LIST: the group's waiters a member can write to
        s.on("WebBusi/redGroupWaiter/2.5/get_my_waiter_list.do", r -> {
            Accounts.User me = r.user();
            Group g = group(r.l("groupId", 0));
            List<Object> rows = new ArrayList<>();
            for (long w : g.waiters) {
                Accounts.User u = server.accounts.users.get(w);
                if (u == null) continue;
                PrivateChats.Msg last = server.privateChats.last(me.id, w, g.id);
                rows.add(Json.obj("userId", u.id, "nickname", u.nickName, "headPic", u.headPic, "groupId", g.id,
                        "isWaiter", 1, "content", last == null ? "" : PrivateChats.preview(last),
                        "createTime", last == null ? "" : last.createTime, "dateTime", last == null ? "" : last.createTime,
                        "isRead", server.privateChats.unread(me.id, w, g.id)));
            }
            Map<String, Object> page = TszServer.page(rows, r, 20);
            page.put("count", rows.size());
            return page;
        });
    }

    /** A new group owned by ownerId (the auth flow that opens groups calls this). */
    public Group create(long ownerId, String brandContent, long industryId, long cityId) {
        Group g = new Group(nextId++, ownerId);
        g.brandContent = brandContent;
        // a new group's logo until one is set (data/www/head.png): the result screens need one
        g.logoUrl = server.baseUrl() + "www/head.png";
        g.industryId = industryId;
        g.cityId = cityId;
        groups.put(g.id, g);
        return g;
    }

    /** The claimer of an ownerless shop group becomes its owner, and no longer one of its members. */
    void claim(Group g, long ownerId) {
        g.ownerId = ownerId;
        g.members.remove(ownerId);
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
        return Json.obj("groupId", g.id, "id", g.id, "userId", g.ownerId == 0 ? -1 : g.ownerId, "groupUserId", g.ownerId,
                "brandContent", g.brandContent, "logoURl", g.logoUrl, "logoUrl", g.logoUrl,
                "nickname", owner == null ? "" : owner.nickName, "headPic", owner == null ? "" : owner.headPic,
                "countNumber", g.members.size(), "isSendRed", g.messages.isEmpty() && adOf(g.ownerId) != 0 ? 0 : 1, "batchId", adOf(g.ownerId),
                "isRed", unread, "isRead", unread,
                "newMemberNumber", g.ownerId == viewer ? g.members.size() - g.membersSeen : 0,
                "industryId", g.industryId, "industryName", industryName(g.industryId),
                "authType", g.authType, "isAuth", g.isAuth ? 1 : 0, "isAddAuth", g.isAddAuth,
                "isTop", m == null ? 0 : m.isTop, "remarks", m == null ? "" : m.remarks,
                "isBlack", g.black.contains(viewer) ? 1 : 0,
                "city", city == null ? "" : city.get("label"), "createTime", g.createTime, "busiId", g.busiId,
                "shopLink", server.myGroup.shopLink(g.id),
                "groupAccount", g.ownerId == viewer ? server.wallet.groupBalance(g.id) : 0,
                "earningsAmount", g.ownerId == viewer ? server.orders.earnings(g.id) : 0);
    }

    private Object owned(Req r) {
        Accounts.User viewer = r.user();
        long owner = r.l("userId", viewer.id);
        List<Object> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.ownerId == owner) list.add(json(g, viewer.id));
        return Json.obj("dataList", list, "count", list.size(), "sumEarningsAmount",
                owner == viewer.id ? server.orders.earningsOf(owner) : 0,
                "sumGroupAccount", owner == viewer.id ? server.wallet.groupSumOf(owner) : 0);
    }

    private Object joined(Req r) {
        Accounts.User u = r.user();
        long industry = r.l("industryId", 0);
        String like = r.str("likeName");
        List<Group> all = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(u.id)) all.add(g);
        int count = all.size();
        // the app's "all" is -1
        all.removeIf(g -> industry > 0 && g.industryId != industry || like != null && !g.brandContent.contains(like));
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
            if (u != null && (g.ownerId == u.id || g.members.containsKey(u.id))) continue;
            if (industry > 0 && g.industryId != industry || city > 0 && g.cityId != city) continue;
            if (like != null && !g.brandContent.contains(like)) continue;
            Map<String, Object> j = json(g, viewer);
            j.put("authState", g.pending.containsKey(viewer) ? 1 : 0);
            rows.add(0, j); // newest first
        }
        rows.addAll(server.shops.unopened(city, industry, like));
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

    /** The owner's latest paid ad packet (what a group with no messages yet shows), 0 for none. */
    long adOf(long ownerId) {
        for (RedPackets.Packet p : server.redPackets.sentBy(ownerId)) if (p.type == RedPackets.AD) return p.id;
        return 0;
    }

    /** Member-list orders (GROUP_MEMBER_CATEGLORY ids); 0, the app's default, lists by joining time. */
    static final int SORT_NEWEST = 1, SORT_OLDEST = 2, SORT_GRABS = 3;

    /** userId's membership of g; the session may read only groups it joined. */
    Member member(Group g, long userId) {
        Member m = g.members.get(userId);
        if (m == null) throw new TszServer.Fail(100035, "您不是该群成员");
        return m;
    }

    Map<String, Object> message(Group g, long id) {
        for (Map<String, Object> m : g.messages) if (((Number) m.get("id")).longValue() == id) return m;
        return null;
    }

    /**
     * Puts a message in g's feed, as the GroupMessageModel fields read it. messageType: 0 text,
     * 7 image, 8 normal, 9 lucky, 10 ad, 18 lottery, 21 goods-review packet (batchId = the packet
     * or lottery); text is the line the feed shows; labelIds the labels it went to ("0" = everyone).
     * Returns the stored message.
     */
    public Map<String, Object> post(Group g, int messageType, String text, long batchId, long channelId, String labelIds) {
        String labels = labelIds == null || labelIds.isEmpty() ? "0" : labelIds;
        Map<String, Object> m = Json.obj("id", nextMessage++, "groupId", g.id, "messageType", messageType,
                "groupMessage", text, "batchId", batchId, "channelId", channelId, "redID", batchId, "batchIndex", 0,
                "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "labelIds", "," + labels + ",");
        g.messages.add(m);
        // an ad sent to the group is what those about to join are shown
        if (messageType == 10 || messageType == 1) g.joinAdBatch = batchId;
        return m;
    }

    /** Takes message id out of g's feed; members drop it from their cache on their next read. */
    public boolean revoke(Group g, long id) {
        Map<String, Object> m = message(g, id);
        if (m == null) return false;
        g.messages.remove(m);
        g.deleted.add(Json.obj("id", id, "messageType", m.get("messageType")));
        return true;
    }

    /** The feed after lastUpdateId (all of it on a first visit), with the reader's own grab of each packet. */
    private Object feed(Req r) {
        Accounts.User u = r.user();
        Group g = group(r.l("groupId", 0));
        if (g.ownerId != u.id) member(g, u.id);
        long after = r.l("lastUpdateId", 0);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> m : g.messages) {
            if (((Number) m.get("id")).longValue() <= after || !forReader(m, u.id)) continue;
            Map<String, Object> j = new LinkedHashMap<>(m);
            long batch = ((Number) m.get("batchId")).longValue();
            RedPackets.Packet p = batch == 0 ? null : server.redPackets.packets.get(batch);
            RedPackets.Grab mine = p == null ? null : p.grabOf(u.id);
            j.put("redState", mine != null ? 3 : 0);
            j.put("redAmount", mine != null ? RedPackets.yuan(mine.amount) : 0);
            rows.add(j);
        }
        // newest first, as the app stores them from the last entry back
        java.util.Collections.reverse(rows);
        int products = 0;
        for (Map<String, Object> goods : server.home.goods) {
            if (Long.valueOf(g.id).equals(goods.get("groupId")) && Integer.valueOf(0).equals(goods.get("status"))) products++;
        }
        return Json.obj("data", rows, "delData", g.deleted, "productNumber", products, "reviewNumber", 0);
    }

    /** A message sent to labels reaches only the members in one of them (label 0: everyone). */
    private boolean forReader(Map<String, Object> m, long userId) {
        for (String id : String.valueOf(m.get("labelIds")).split(",")) {
            if (id.isBlank()) continue;
            long label = Long.parseLong(id.trim());
            if (label == 0) return true;
            MyGroup.Label l = server.myGroup.labels.get(label);
            if (l != null && l.members.contains(userId)) return true;
        }
        return false;
    }

    private Object memberList(Req r) {
        Accounts.User u = r.user();
        Group g = group(r.l("groupId", 0));
        if (g.ownerId != u.id) member(g, u.id);
        String like = r.str("likeName");
        boolean notMe = r.i("flag", 0) == 1;
        int sort = r.i("sortId", 0);
        List<Member> all = new ArrayList<>(g.members.values());
        if (sort == SORT_OLDEST) {
            all.sort(Comparator.comparingLong(m -> m.joined));
        } else if (sort == SORT_GRABS) {
            all.sort(Comparator.comparingInt((Member m) -> -grabsIn(g, m.userId)));
        } else {
            all.sort(Comparator.comparingLong(m -> -m.joined));
        }
        List<Object> rows = new ArrayList<>();
        for (Member m : all) {
            Accounts.User mu = server.accounts.users.get(m.userId);
            if (mu == null || notMe && mu.id == u.id) continue;
            if (like != null && !mu.nickName.contains(like)) continue;
            rows.add(Json.obj("userId", mu.id, "nickname", mu.nickName, "headPic", mu.headPic,
                    "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.joined))));
        }
        Map<String, Object> page = TszServer.page(rows, r, 20);
        page.put("count", rows.size());
        return page;
    }

    /** How many packets posted in g the user has grabbed. */
    private int grabsIn(Group g, long userId) {
        int n = 0;
        for (RedPackets.Packet p : server.redPackets.packets.values()) {
            if (p.groupId == g.id && p.grabOf(userId) != null) n++;
        }
        return n;
    }

    private Object contacts(Req r) {
        Accounts.User u = r.user();
        long only = r.l("groupId", 0);
        Map<Long, Object> rows = new LinkedHashMap<>();
        for (Group g : groups.values()) {
            if (only != 0 && g.id != only) continue;
            if (g.ownerId != u.id && !g.members.containsKey(u.id)) continue;
            List<Long> people = new ArrayList<>(g.members.keySet());
            people.add(0, g.ownerId);
            for (long id : people) {
                Accounts.User c = server.accounts.users.get(id);
                if (c == null || c.id == u.id || rows.containsKey(c.id)) continue;
                rows.put(c.id, Json.obj("userId", c.id, "nickname", c.nickName, "headPic", c.headPic, "groupId", g.id));
            }
        }
        return new ArrayList<>(rows.values());
    }
}
