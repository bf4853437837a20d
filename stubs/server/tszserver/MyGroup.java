package tszserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The owner's side of a red-packet group: the owner's chat (posts to labels, paid pictures, recall),
 * group info edits, labels and their members, new members and approval, the black list, a member's
 * remark, waiters, share-award packets.
 */
public class MyGroup {

    /** Pictures an owner may post free per group and day; each further one costs PICTURE_CENTS. */
    public static final int FREE_PICTURES = 3;
    public static final long PICTURE_CENTS = 50;
    /** Account-detail type of a paid picture message. */
    static final int PICTURE_MONEY_TYPE = 44;
    /** How long after posting a message can be recalled. */
    static final long RECALL_MS = 120_000;
    /** Members who joined this recently are listed as new. */
    static final long NEW_MEMBER_MS = 7L * 24 * 3600 * 1000;

    /** A member label ("tag") of a group. */
    public static class Label {
        public final long id, groupId;
        public String name;
        public final Set<Long> members = new LinkedHashSet<>();

        Label(long id, long groupId, String name) {
            this.id = id;
            this.groupId = groupId;
            this.name = name;
        }
    }

    /** A group's waiter (the owner too, as type 0): the name and picture members see, on duty or not. */
    public static class Waiter {
        public final long userId;
        public String name = "", pic = "";
        public boolean on = true;

        Waiter(long userId) {
            this.userId = userId;
        }
    }

    /** Extra group state this area keeps. */
    static class Extra {
        String shopLink = "";
        /** Paid pictures: day -> pictures posted that day. */
        final Map<LocalDate, Integer> pictures = new LinkedHashMap<>();
        /** Waiters by user id, the owner included once managed. */
        final Map<Long, Waiter> waiters = new LinkedHashMap<>();
        String ownerSeen = "";
    }

    public final Map<Long, Label> labels = new LinkedHashMap<>();
    private final Map<Long, Extra> extras = new LinkedHashMap<>();
    private final TszServer server;
    private long nextLabel = 1;

    MyGroup(TszServer s) {
        server = s;
        // MY_RED_GROUP_MESSAGE_LIST: the owner's view of the feed, after the newest message the app holds
        s.on("WebBusi/redGroupMessage/2.5/my_redGroupMessages_info.do", this::ownerFeed);
        // MY_RED_GROUP_MESSAGE_CALL_BACK: the owner's app has stored the feed up to updateTime
        s.on("WebBusi/redGroupMessage/2.4/get_myMessage_callback.do", r -> {
            extra(staff(r).id).ownerSeen = r.str("updateTime", "");
            return null;
        });
        // SAVE_GROUP_MESSAGE: text (0) or an uploaded picture (7) to the chosen labels
        s.on("WebBusi/redGroupMessage/2.4/save_redGroup_message.do", this::saveMessage);
        // SEND_GROUP_MESSAGE_ALERT: whether the next picture is charged
        s.on("WebBusi/redGroupMessage/2.5/sendGroupMessagesAlert.do", r -> {
            Groups.Group g = staff(r);
            int left = FREE_PICTURES - picturesToday(g);
            return left > 0
                    ? Json.obj("code", 0, "message", "今日还可免费发送" + left + "张图片")
                    : Json.obj("code", 1, "message", "今日" + FREE_PICTURES + "张免费图片已用完，每张收费"
                    + String.format("%.2f", PICTURE_CENTS / 100.0) + "元");
        });
        // REVOKE_GROUP_MESSAGE: within two minutes of posting
        s.on("WebBusi/redGroupMessage/2.4/revoke_redGroup_message.do", r -> {
            Groups.Group g = staff(r);
            Map<String, Object> m = server.groups.message(g, r.l("messageId", 0));
            if (m == null) throw new TszServer.Fail(100400, "消息不存在");
            if (System.currentTimeMillis() - time(m) > RECALL_MS) throw new TszServer.Fail(100401, "超过两分钟的消息不能撤回");
            server.groups.revoke(g, ((Number) m.get("id")).longValue());
            return null;
        });
        // GET_RED_MSG_DESC, GET_RED_MESSAGE_DESC: the paid-message help page
        s.on("WebBusi/h5Coupon/2.4/get_red_message_desc.do", r -> server.baseUrl() + "www/red_message_desc.html");
        // GET_MY_PRIVATE_MSG_DOT: unread private letters to the group's owner
        s.on("WebBusi/redGroupSta/2.4/get_userChat_redDot.do", r -> {
            r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            return server.privateChats.unread(r.l("groupUserId", g.ownerId), g);
        });

        // labels
        s.on("WebBusi/redGroupLabel/2.4/getAll_group_label.do", r -> {
            Groups.Group g = staff(r);
            List<Object> out = new ArrayList<>();
            for (Label l : labelsOf(g.id)) out.add(json(l));
            return out;
        });
        // GET_GROUP_LABELS: the labels a message went to
        s.on("WebBusi/redGroupLabel/2.4/get_group_labels.do", r -> {
            Groups.Group g = staff(r);
            List<Object> out = new ArrayList<>();
            for (long id : ids(r.str("labels", ""))) out.add(json(label(g, id)));
            return out;
        });
        // ADD_DIVIDE_GROUP_LABEL: a new label with its first members
        s.on("WebBusi/redGroupLabel/2.4/add_group_label.do", r -> {
            Groups.Group g = owned(r);
            String name = labelName(g, r.str("labelName", ""), 0);
            List<Long> members = ids(r.str("memberIds", ""));
            for (long id : members) memberOf(g, id);
            Label l = new Label(nextLabel++, g.id, name);
            l.members.addAll(members);
            labels.put(l.id, l);
            return json(l);
        });
        // UPDATA_GROUP_LABEL_NAME
        s.on("WebBusi/redGroupLabel/2.4/update_group_label.do", r -> {
            Groups.Group g = owned(r);
            Label l = label(g, r.l("id", 0));
            l.name = labelName(g, r.str("labelName", ""), l.id);
            return null;
        });
        // DEL_RED_PACKET_LABEL
        s.on("WebBusi/redGroupLabel/2.4/del_group_label.do", r -> {
            Groups.Group g = owned(r);
            labels.remove(label(g, r.l("id", 0)).id);
            return null;
        });
        // ADD_OR_DELETE_GROUP_MEMBER_TO_TAG: members out of and into one label
        s.on("WebBusi/redGroupLabel/2.4/update_group_label_member.do", r -> {
            Groups.Group g = owned(r);
            Label l = label(g, r.l("labelId", 0));
            List<Long> add = ids(r.str("newUserId", ""));
            for (long id : add) memberOf(g, id);
            ids(r.str("delUserId", "")).forEach(l.members::remove);
            l.members.addAll(add);
            return json(l);
        });
        // GAT_GROUP_TAG_ALL_MEMBER: the members of one label
        s.on("WebBusi/redGroupMember/2.4/get_groupLabel_member.do", r -> {
            Groups.Group g = staff(r);
            List<Object> out = new ArrayList<>();
            for (long id : label(g, r.l("groupLabel", 0)).members) {
                Accounts.User u = server.accounts.users.get(id);
                Groups.Member m = g.members.get(id);
                if (u != null && m != null) out.add(memberJson(u, m.joined));
            }
            return out;
        });
        // UPDATA_GROUP_MEMBER_LABEL: one member joins the groupLabel labels and leaves those of
        // oldGroupLabel that groupLabel lacks (none when the app leaves it out), so a label made
        // in the same save keeps the member
        s.on("WebBusi/redGroupMember/2.4/update_redGroup_memberLabel.do", r -> {
            Groups.Group g = owned(r);
            long user = r.l("userId", 0);
            memberOf(g, user);
            List<Long> now = ids(r.str("groupLabel", ""));
            List<Long> old = ids(r.str("oldGroupLabel", ""));
            for (long id : now) label(g, id);
            for (Label l : labelsOf(g.id)) {
                if (now.contains(l.id)) l.members.add(user);
                else if (old.contains(l.id)) l.members.remove(user);
            }
            return null;
        });

        // group info
        // MY_RED_PACKET_GROUP_INFO_DETAIL, RED_GROUP_DETAIL
        s.on("WebBusi/redGroupInfo/2.2/redGroup_baseDetail.do", this::detail);
        // EDIT_GROUP_INFO: one of brandContent, logoURl, isAddAuth
        s.on("WebBusi/redGroupInfo/2.2/update_redGroup_baseInfo.do", r -> {
            Groups.Group g = owned(r);
            String name = r.str("brandContent");
            if (name != null) {
                name = name.trim();
                if (name.isEmpty() || name.length() > 20) throw new TszServer.Fail(100402, "群名称为1到20个字");
                g.brandContent = name;
            }
            if (r.str("logoURl") != null) g.logoUrl = r.str("logoURl");
            if (r.str("isAddAuth") != null) g.isAddAuth = r.i("isAddAuth", 0) == 1 ? 1 : 0;
            return null;
        });
        // SAVE_SHOP_LINK
        s.on("WebBusi/redGroupInfo/2.4/saveShopLink.do", r -> {
            Groups.Group g = owned(r);
            String link = r.str("shopLink", "").trim();
            if (!link.matches("(?i)https?://\\S+")) throw new TszServer.Fail(100403, "请输入以http://或https://开头的店铺链接");
            extra(g.id).shopLink = link;
            return null;
        });
        // SAVE_GROUP_CATAGLORY
        s.on("WebBusi/redGroupInfo/2.4/saveRedGroupIndustry.do", r -> {
            Groups.Group g = owned(r);
            long industry = r.l("industry", 0);
            if (server.groups.industryName(industry).isEmpty()) throw new TszServer.Fail(100404, "行业不存在");
            g.industryId = industry;
            return null;
        });
        // GROUP_NEW_MEMBER_LIST: those waiting for approval, then recent joiners; the owner has now seen them
        s.on("WebBusi/redGroupMember/2.4/get_newUser_info.do", r -> {
            Groups.Group g = owned(r);
            List<Object> rows = new ArrayList<>();
            List<Long> waiting = new ArrayList<>(g.pending.keySet());
            java.util.Collections.reverse(waiting);
            for (long id : waiting) rows.add(newMember(id, g.pending.get(id), 1));
            List<Groups.Member> joined = new ArrayList<>(g.members.values());
            java.util.Collections.reverse(joined);
            long since = System.currentTimeMillis() - NEW_MEMBER_MS;
            for (Groups.Member m : joined) if (m.joined >= since) rows.add(newMember(m.userId, m.joined, 0));
            g.membersSeen = g.members.size();
            return TszServer.page(rows, r, 20);
        });
        // PAST_AUTH: approve one who asked to join
        s.on("WebBusi/redGroupInfo/2.5/past_auth.do", r -> {
            Groups.Group g = owned(r);
            long id = r.l("userId", 0);
            if (g.pending.remove(id) == null) throw new TszServer.Fail(100405, "该用户没有申请加入");
            if (g.black.contains(id)) throw new TszServer.Fail(100406, "该用户在黑名单中");
            g.members.put(id, new Groups.Member(id));
            return null;
        });
        // BLACK_LIST_MEMBER: optionally by nickname
        s.on("WebBusi/redGroupInfo/2.4/redGroup_black_userInfo_list.do", r -> {
            Groups.Group g = owned(r);
            String like = r.str("nickname");
            List<Object> rows = new ArrayList<>();
            for (long id : g.black) {
                Accounts.User u = server.accounts.users.get(id);
                if (u != null && (like == null || u.nickName.contains(like))) rows.add(memberJson(u, 0));
            }
            Map<String, Object> page = TszServer.page(rows, r, 20);
            page.put("count", g.black.size());
            return page;
        });
        // ADD_OR_REMOVE_BLACK_LIST: isBlack 1 puts a member out of the group onto the black list, 0 takes them off
        s.on("WebBusi/redGroupMember/2.4/add_black.do", r -> {
            Groups.Group g = owned(r);
            long id = r.l("userId", 0);
            if (id == g.ownerId) throw new TszServer.Fail(100407, "不能拉黑自己");
            if (r.i("isBlack", 0) == 1) {
                if (!g.members.containsKey(id) && !g.pending.containsKey(id)) throw new TszServer.Fail(100408, "该用户不是群成员");
                g.black.add(id);
                g.members.remove(id);
                g.pending.remove(id);
                g.waiters.remove(id);
                extra(g.id).waiters.remove(id);
                for (Label l : labelsOf(g.id)) l.members.remove(id);
            } else if (!g.black.remove(id)) {
                throw new TszServer.Fail(100409, "该用户不在黑名单中");
            }
            return null;
        });
        // UPDATA_GROUP_NEW_NAME: the asking member's own name for the group
        s.on("WebBusi/redGroupMember/2.4/update_group_remark.do", r -> {
            Accounts.User u = r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            Groups.Member m = server.groups.member(g, u.id);
            String remark = r.str("groupRemark", "").trim();
            if (remark.length() > 20) throw new TszServer.Fail(100410, "备注不能超过20个字");
            m.remarks = remark;
            return remark;
        });
        // GET_RED_GROUP_INFO: whether the asking user has a certified group (may send lottery packets)
        s.on("WebBusi/certification/2.5/get_redGroupInfo.do", r -> {
            Accounts.User u = r.user();
            for (Groups.Group g : server.groups.groups.values()) if (g.ownerId == u.id && g.isAuth) return true;
            return false;
        });

        // LOOK_SHARE_LIST_REQUST: the ad shares the asker grabbed in the group and still holds until shared
        // (GroupGrabs), newest first
        s.on("WebBusi/redGroupRobRed/2.4/redGroup_shareAward_list.do", r -> {
            Accounts.User u = r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            server.groupGrabs.expire();
            List<Object> rows = new ArrayList<>();
            for (GroupGrabs.Hold h : server.groupGrabs.holds.values()) {
                if (h.grab().userId != u.id || h.packet().groupId != g.id) continue;
                RedPackets.Packet p = h.packet();
                Accounts.User sender = server.accounts.users.get(p.senderId);
                rows.add(0, Json.obj("redId", p.id, "batchId", p.id, "channelId", p.channelId, "batchIndex", 1,
                        "amount", RedPackets.yuan(h.grab().amount), "belongId", g.ownerId, "userId", p.senderId,
                        "brandContent", p.brandContent.isEmpty() ? sender.nickName : p.brandContent,
                        "extensionSub", p.content, "headPic", sender.headPic, "redState", 1,
                        "createTime", date(h.grab().time), "dataTime", String.valueOf(h.grab().time)));
            }
            return TszServer.page(rows, r, 20);
        });

        // waiters
        // GET_REDGROUP_WAITER_LIST: isFull 1 puts the owner first (type 0)
        s.on("WebBusi/redGroupWaiter/2.5/get_redGroup_waiter_list.do", r -> {
            Groups.Group g = owned(r);
            List<Object> rows = new ArrayList<>();
            if (r.i("isFull", 0) == 1) rows.add(waiterJson(g, waiter(g, g.ownerId)));
            for (Waiter w : extra(g.id).waiters.values()) if (w.userId != g.ownerId) rows.add(waiterJson(g, w));
            return Json.obj("dataList", rows, "count", rows.size());
        });
        // ADD_WAITER: members become waiters, on duty
        s.on("WebBusi/redGroupWaiter/2.5/add_redGroup_waiter.do", r -> {
            Groups.Group g = owned(r);
            List<Long> ids = ids(r.str("memberIds", ""));
            if (ids.isEmpty()) throw new TszServer.Fail(100411, "请选择成员");
            for (long id : ids) memberOf(g, id);
            for (long id : ids) {
                extra(g.id).waiters.computeIfAbsent(id, Waiter::new);
                if (waiter(g, id).on) g.waiters.add(id);
            }
            return null;
        });
        // WAITER_INFO
        s.on("WebBusi/redGroupWaiter/2.5/get_redGroup_waiter_info.do", r -> {
            Groups.Group g = owned(r);
            Waiter w = waiter(g, r.l("memberId", 0));
            Accounts.User u = server.accounts.users.get(w.userId);
            int likes = 0, rewards = 0;
            for (PrivateChats.Msg m : server.privateChats.messages) {
                if (m.groupId != g.id || m.toId != w.userId) continue;
                if (m.msgType == PrivateChats.LIKE) likes++;
                if (m.msgType == PrivateChats.REWARD) rewards++;
            }
            return Json.obj("headPic", u.headPic, "nickName", u.nickName, "sex", u.sex, "waiterName", w.name,
                    "waiterPic", w.pic, "likeNumber", likes, "rewardNumber", rewards, "isWaiter", w.on ? 1 : 0);
        });
        // SWITCH_WAITER: on or off duty; the group keeps at least one waiter on duty
        s.on("WebBusi/redGroupWaiter/2.5/switch_redGroup_isWaiter.do", r -> {
            Groups.Group g = owned(r);
            Waiter w = waiter(g, r.l("memberId", 0));
            boolean on = r.i("isWaiter", 0) == 1;
            if (!on && w.on && onDuty(g) == 1) {
                return Json.obj("code", 1, "msg", "至少需要保留一位服务号在线");
            }
            w.on = on;
            if (w.userId != g.ownerId) {
                if (on) g.waiters.add(w.userId);
                else g.waiters.remove(w.userId);
            }
            return Json.obj("code", 0, "msg", "");
        });
        // EDIT_WAITER_INFO: waiterPic or waiterName
        s.on("WebBusi/redGroupWaiter/2.5/edit_redGroup_waiter_info.do", r -> {
            Groups.Group g = owned(r);
            Waiter w = waiter(g, r.l("memberId", 0));
            String name = r.str("waiterName");
            if (name != null) {
                name = name.trim();
                if (name.length() > 16) throw new TszServer.Fail(100412, "服务号名称不能超过16个字");
                w.name = name;
            }
            if (r.str("waiterPic") != null) w.pic = r.str("waiterPic");
            return null;
        });
        // DELETE_WAITER: the owner stays
        s.on("WebBusi/redGroupWaiter/2.5/del_redGroup_waiter.do", r -> {
            Groups.Group g = owned(r);
            Waiter w = waiter(g, r.l("memberId", 0));
            if (w.userId == g.ownerId) throw new TszServer.Fail(100413, "不能删除群主");
            if (w.on && onDuty(g) == 1) throw new TszServer.Fail(100414, "至少需要保留一位服务号在线");
            extra(g.id).waiters.remove(w.userId);
            g.waiters.remove(w.userId);
            return null;
        });
        // GET_WAITER_ADDRESS_LIST: the members a waiter has chatted with, latest first
        s.on("WebBusi/redGroupWaiter/2.5/get_waiter_address_list.do", r -> {
            Groups.Group g = owned(r);
            Waiter w = waiter(g, r.l("memberId", 0));
            return TszServer.page(chats(g, w.userId), r, 20);
        });
    }

    Extra extra(long groupId) {
        return extras.computeIfAbsent(groupId, k -> new Extra());
    }

    /** The shop link the owner saved for the group, "" for none. */
    public String shopLink(long groupId) {
        Extra e = extras.get(groupId);
        return e == null ? "" : e.shopLink;
    }

    /** The group named by groupId, when the asker owns it. */
    Groups.Group owned(Req r) {
        Accounts.User u = r.user();
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId != u.id) throw new TszServer.Fail(100415, "只有群主可以操作");
        return g;
    }

    /** The group named by groupId, when the asker owns it or is one of its waiters. */
    Groups.Group staff(Req r) {
        Accounts.User u = r.user();
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId != u.id && !g.waiters.contains(u.id)) throw new TszServer.Fail(100415, "只有群主可以操作");
        return g;
    }

    private void memberOf(Groups.Group g, long userId) {
        if (!g.members.containsKey(userId)) throw new TszServer.Fail(100408, "该用户不是群成员");
    }

    /** Comma-separated ids ("3,5", ",3,5,"); 0 and blanks are left out. */
    static List<Long> ids(String s) {
        List<Long> out = new ArrayList<>();
        for (String p : s.split(",")) {
            try {
                long id = Long.parseLong(p.trim());
                if (id != 0 && !out.contains(id)) out.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public List<Label> labelsOf(long groupId) {
        List<Label> out = new ArrayList<>();
        for (Label l : labels.values()) if (l.groupId == groupId) out.add(l);
        return out;
    }

    Label label(Groups.Group g, long id) {
        Label l = labels.get(id);
        if (l == null || l.groupId != g.id) throw new TszServer.Fail(100416, "标签不存在");
        return l;
    }

    private String labelName(Groups.Group g, String name, long self) {
        name = name.trim();
        if (name.isEmpty() || name.length() > 10) throw new TszServer.Fail(100417, "标签名称为1到10个字");
        for (Label l : labelsOf(g.id)) {
            if (l.id != self && l.name.equals(name)) throw new TszServer.Fail(100418, "标签名称已存在");
        }
        return name;
    }

    /**
     * Whether a feed message reaches userId: the owner and the group's waiters see all; members
     * see messages to the whole group (labelIds ",0,") and those to a label they are in.
     */
    public boolean visibleTo(Groups.Group g, Map<String, Object> message, long userId) {
        if (userId == g.ownerId || g.waiters.contains(userId)) return true;
        List<Long> to = ids(String.valueOf(message.getOrDefault("labelIds", ",0,")));
        if (to.isEmpty()) return true;
        for (long id : to) {
            Label l = labels.get(id);
            if (l != null && l.members.contains(userId)) return true;
        }
        return false;
    }

    private Map<String, Object> json(Label l) {
        List<String> names = new ArrayList<>();
        for (long id : l.members) {
            Accounts.User u = server.accounts.users.get(id);
            if (u != null) names.add(u.nickName);
        }
        return Json.obj("groupId", l.groupId, "id", l.id, "labelName", l.name, "userNumber", l.members.size(),
                "userNames", String.join("、", names));
    }

    private static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms));
    }

    private static long time(Map<String, Object> message) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(message.get("createTime"))).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private Map<String, Object> memberJson(Accounts.User u, long joined) {
        return Json.obj("userId", u.id, "nickname", u.nickName, "headPic", u.headPic,
                "createTime", joined == 0 ? "" : date(joined));
    }

    /** channelType 5: joined on their own (the app's only way in); isAuth 1: waiting for approval. */
    private Map<String, Object> newMember(long userId, long when, int isAuth) {
        Accounts.User u = server.accounts.users.get(userId);
        return Json.obj("userId", userId, "nickname", u == null ? "" : u.nickName, "headPic", u == null ? "" : u.headPic,
                "pic", "", "channelType", 5, "createTime", date(when), "isAuth", isAuth);
    }

    private int picturesToday(Groups.Group g) {
        return extra(g.id).pictures.getOrDefault(LocalDate.now(), 0);
    }

    private Object ownerFeed(Req r) {
        Groups.Group g = staff(r);
        long after = r.l("lastUpdateId", 0);
        String since = r.str("updateTime");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> m : g.messages) {
            long id = ((Number) m.get("id")).longValue();
            if (after > 0 ? id <= after : since != null && String.valueOf(m.get("createTime")).compareTo(since) <= 0) continue;
            rows.add(0, m);
        }
        int products = 0, orders = 0, reviews = 0;
        for (Map<String, Object> p : server.home.goods) {
            if (Home.num(p, "groupId") == g.id && Home.num(p, "status") == 0) products++;
        }
        for (Orders.Order o : server.orders.orders.values()) {
            if (o.groupId != g.id) continue;
            if (o.state == Orders.PAID || o.state == Orders.REFUND_ASKED) orders++;
            if (o.reviewSub != null && o.isPraise == 0) reviews++;
        }
        return Json.obj("productNumber", products, "orderNumber", orders, "reviewNumber", reviews, "data", rows);
    }

    /** messageState 0: posted; 1: not posted, the picture fee is more than the owner's balance. */
    private Object saveMessage(Req r) {
        Groups.Group g = staff(r);
        Accounts.User u = r.user();
        int type = r.i("messageType", 0);
        if (type != 0 && type != 7) throw new TszServer.Fail(100419, "消息类型错误");
        String text = r.str("groupMessage", "").trim();
        if (text.isEmpty()) throw new TszServer.Fail(100420, "消息不能为空");
        if (text.length() > 500) throw new TszServer.Fail(100421, "消息不能超过500字");
        List<Long> to = ids(r.str("labelId", ""));
        for (long id : to) label(g, id);
        String labelIds = String.join(",", to.stream().map(String::valueOf).toList());
        if (type == 7) {
            Extra e = extra(g.id);
            int today = picturesToday(g);
            if (today >= FREE_PICTURES) {
                if (u.balance < PICTURE_CENTS) return Json.obj("messageState", 1, "labelId", r.str("labelId", ""));
                server.wallet.debit(u, PICTURE_CENTS, PICTURE_MONEY_TYPE, g.id);
            }
            e.pictures.put(LocalDate.now(), today + 1);
        }
        Map<String, Object> m = server.groups.post(g, type, text, 0, 0, labelIds);
        return Json.obj("messageState", 0, "labelId", r.str("labelId", ""), "id", m.get("id"));
    }

    private Object detail(Req r) {
        Accounts.User viewer = r.user();
        // without groupId (the old members page): the group that userId owns
        Groups.Group g = null;
        if (r.l("groupId", 0) == 0) {
            for (Groups.Group o : server.groups.groups.values()) if (g == null && o.ownerId == r.l("userId", 0)) g = o;
        }
        if (g == null) g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId != viewer.id && !g.members.containsKey(viewer.id)) throw new TszServer.Fail(100035, "您不是该群成员");
        Map<String, Object> base = server.groups.json(g, viewer.id);
        base.put("shopLink", shopLink(g.id));
        // the owner's page shows the size of the black list here
        base.put("isBlack", g.ownerId == viewer.id ? g.black.size() : g.black.contains(viewer.id) ? 1 : 0);
        List<Object> users = new ArrayList<>();
        for (long id : g.members.keySet()) {
            Accounts.User u = server.accounts.users.get(id);
            if (u != null) users.add(Json.obj("userId", u.id, "nickname", u.nickName, "headPic", u.headPic));
        }
        return Json.obj("redGroupBaseInfo", base, "userInfos", users);
    }

    /** The waiter record of a group's owner or one of its waiters. */
    public Waiter waiter(Groups.Group g, long userId) {
        Waiter w = extra(g.id).waiters.get(userId);
        if (w == null && userId == g.ownerId) {
            w = new Waiter(userId);
            extra(g.id).waiters.put(userId, w);
        }
        if (w == null) throw new TszServer.Fail(100422, "该用户不是服务号");
        return w;
    }

    private int onDuty(Groups.Group g) {
        int n = waiter(g, g.ownerId).on ? 1 : 0;
        for (Waiter w : extra(g.id).waiters.values()) if (w.userId != g.ownerId && w.on) n++;
        return n;
    }

    private Map<String, Object> waiterJson(Groups.Group g, Waiter w) {
        Accounts.User u = server.accounts.users.get(w.userId);
        return Json.obj("groupId", g.id, "userId", w.userId, "type", w.userId == g.ownerId ? 0 : 1,
                "remarks", w.name.isEmpty() ? u.nickName : w.name, "headPic", w.pic.isEmpty() ? u.headPic : w.pic,
                "isWaiter", w.on ? 1 : 0);
    }

    /** The latest message of each of a waiter's chats in g, as PrivateLetterListModel reads it. */
    private List<Object> chats(Groups.Group g, long waiter) {
        List<PrivateChats.Msg> all = server.privateChats.messages;
        Map<Long, Object> rows = new LinkedHashMap<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            PrivateChats.Msg m = all.get(i);
            if (m.groupId != g.id || m.fromId != waiter && m.toId != waiter) continue;
            long peer = m.fromId == waiter ? m.toId : m.fromId;
            Accounts.User u = server.accounts.users.get(peer);
            if (u == null || rows.containsKey(peer)) continue;
            boolean unread = false;
            for (PrivateChats.Msg x : all) if (x.groupId == g.id && x.fromId == peer && x.toId == waiter && !x.read) unread = true;
            rows.put(peer, Json.obj("userId", u.id, "nickname", u.nickName, "headPic", u.headPic, "groupId", g.id,
                    "content", m.msgType == PrivateChats.IMAGE ? "[图片]" : m.content, "createTime", m.createTime,
                    "dateTime", String.valueOf(m.dateTime), "isRead", unread ? 1 : 2, "isWaiter", 0));
        }
        return new ArrayList<>(rows.values());
    }
}
