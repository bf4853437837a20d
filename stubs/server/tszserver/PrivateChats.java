package tszserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Private chats inside a red-packet group: messages between two people (one of them may speak for
 * the group, isGroup 1), the owner's inbox, waiter chats, likes and rewards for waiters.
 */
public class PrivateChats {

    /** msgType as the chat list reads it. */
    public static final int TEXT = 0, RED = 1, TRANSFER = 2, HINT = 3, IMAGE = 4, REWARD = 5, GOODS_RED = 7, LIKE = 8;
    /** What one reward to a waiter costs, in cents. */
    public static final long REWARD_CENTS = 100;
    /** moneyType of the account details: a reward given, a reward received. */
    static final int REWARD_OUT = 79, REWARD_IN = 35;

    public static class Msg {
        public final long id, fromId, toId, groupId;
        public final int msgType, isGroup;
        public final String content, createTime;
        public final long dateTime = System.currentTimeMillis();
        /** The packet or transfer the message carries, 0 for none. */
        public long redId;
        public long amount;
        public boolean read;

        Msg(long id, long fromId, long toId, long groupId, int isGroup, int msgType, String content) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.groupId = groupId;
            this.isGroup = isGroup;
            this.msgType = msgType;
            this.content = content;
            this.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dateTime));
        }

        boolean between(long a, long b, long group) {
            return groupId == group && (fromId == a && toId == b || fromId == b && toId == a);
        }
    }

    public final List<Msg> messages = new ArrayList<>();
    /** Private packets already put into a chat. */
    private final Set<Long> packetsIn = new LinkedHashSet<>();
    /** "groupId:userId" -> waiters the user has liked in that group. */
    private final Map<String, Set<Long>> likes = new LinkedHashMap<>();
    private final TszServer server;
    private long nextId = 1;

    PrivateChats(TszServer s) {
        server = s;
        // CHAT_PRIVATE_LOGO: the picture the asker shows in a group's chats (the group logo for its owner)
        s.on("WebBusi/userPrivate/2.5/userPrivate_logoPic.do", r -> {
            r.user();
            Accounts.User u = user(r.l("userId", 0));
            Groups.Group g = server.groups.groups.get(r.l("groupId", 0));
            return Json.obj("logoPic", g != null && g.ownerId == u.id ? g.logoUrl : u.headPic);
        });
        // GET_RED_PACKET_GROUP_PRIVATE_MSG_INFO, PRIVATE_MSG_DETAIL: the asker's chat with userId, newest first
        s.on("WebBusi/userPrivate/2.2/user_private_detail.do", r -> {
            Accounts.User me = r.user();
            return page(me.id, r.l("userId", 0), r.l("groupId", 0), r, true);
        });
        // GET_WAITER_PRIVATE_DETAIL: a waiter's chat with a member, read by the group's owner or the waiter
        s.on("WebBusi/redGroupWaiter/2.5/get_waiter_private_detail.do", r -> {
            Accounts.User me = r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            long waiter = r.l("memberId", 0);
            if (me.id != g.ownerId && me.id != waiter) throw new TszServer.Fail(100070, "无权查看");
            return page(waiter, r.l("acceptId", 0), g.id, r, me.id == waiter);
        });
        // SEND_PRIVATE_MSG: text (type 0) or an uploaded picture (type 4)
        s.on("WebBusi/userPrivate/2.5/save_user_private_info.do", r -> {
            Accounts.User me = r.user();
            int type = r.i("type", 0);
            String content = r.str("content", "").trim();
            if (content.isEmpty()) throw new TszServer.Fail(100071, "消息不能为空");
            if (type != TEXT && type != IMAGE) throw new TszServer.Fail(100072, "消息类型错误");
            Msg m = add(me.id, r.l("acceptId", 0), r.l("groupId", 0), r.i("isGroup", 0), type, content);
            return Json.obj("id", m.id, "createTime", m.createTime);
        });
        // USERPRIVATES: the owner's inbox, one row per member who wrote, latest message first
        s.on("WebBusi/userPrivate/2.2/my_userPrivate_list.do", r -> {
            Accounts.User me = r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            return TszServer.page(inbox(me.id, g), r, 20);
        });
        // USER_PRIVATE_LIKE_WAITER: a member likes the waiter (userId) once
        s.on("WebBusi/userPrivate/2.5/user_private_likeWaiter.do", r -> {
            Accounts.User me = r.user();
            long waiter = r.l("userId", 0);
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            if (!g.waiters.contains(waiter)) return Json.obj("code", 2, "msg", "对方不是该群的服务号");
            if (!likes.computeIfAbsent(g.id + ":" + me.id, k -> new LinkedHashSet<>()).add(waiter)) {
                return Json.obj("code", 1, "msg", "您已经赞过了");
            }
            add(me.id, waiter, g.id, 0, LIKE, "");
            return Json.obj("code", 0, "msg", "");
        });
        // SEND_REWARD_RED: a member rewards the waiter (acceptId) from the balance; code 1 = too little balance
        s.on("payment/rewardOrder/2.5/send_rewardRed.do", r -> {
            Accounts.User me = r.user();
            long waiter = r.l("acceptId", 0);
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            if (!g.waiters.contains(waiter)) throw new TszServer.Fail(100073, "对方不是该群的服务号");
            if (me.balance < REWARD_CENTS) return Json.obj("code", 1);
            server.wallet.debit(me, REWARD_CENTS, REWARD_OUT, waiter);
            server.wallet.credit(user(waiter), REWARD_CENTS, REWARD_IN, me.id);
            Msg m = add(me.id, waiter, g.id, r.i("isGroup", 0), REWARD, r.str("content", ""));
            m.amount = REWARD_CENTS;
            return Json.obj("code", 0);
        });
    }

    Accounts.User user(long id) {
        Accounts.User u = server.accounts.users.get(id);
        if (u == null) throw new TszServer.Fail(100052, "用户不存在");
        return u;
    }

    /** Adds a message from one user to another in a group's chats (other areas post packets this way). */
    public Msg add(long fromId, long toId, long groupId, int isGroup, int msgType, String content) {
        user(toId);
        if (fromId == toId) throw new TszServer.Fail(100074, "不能给自己发私信");
        Msg m = new Msg(nextId++, fromId, toId, groupId, isGroup, msgType, content);
        messages.add(m);
        return m;
    }

    /** A paid private packet with its receiver chosen shows in their chat (as the group when its owner sent it). */
    private void syncPackets() {
        for (RedPackets.Packet p : server.redPackets.packets.values()) {
            if (p.type != RedPackets.PRIVATE || !p.paid || p.acceptId == 0 || p.groupId == 0 || !packetsIn.add(p.id)) continue;
            Groups.Group g = server.groups.groups.get(p.groupId);
            int isGroup = g != null && g.ownerId == p.senderId ? 1 : 0;
            Msg m = add(p.senderId, p.acceptId, p.groupId, isGroup, RED, p.content.isEmpty() ? p.title : p.content);
            m.redId = p.id;
            m.amount = p.amount;
        }
    }

    /** The chat between me and peer in a group, newest first, as PrivateMsgModel reads it; marks it read. */
    private Map<String, Object> page(long me, long peer, long groupId, Req r, boolean markRead) {
        syncPackets();
        List<Object> rows = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (!m.between(me, peer, groupId)) continue;
            if (markRead && m.toId == me) m.read = true;
            rows.add(json(m, me));
        }
        return TszServer.page(rows, r, 20);
    }

    /** A message as viewer sees it: type 1 for what viewer sent, with the packet or transfer state. */
    Map<String, Object> json(Msg m, long viewer) {
        Accounts.User from = server.accounts.users.get(m.fromId);
        Groups.Group g = server.groups.groups.get(m.groupId);
        String head = m.isGroup == 1 && g != null ? g.logoUrl : from == null ? "" : from.headPic;
        Map<String, Object> j = Json.obj("id", m.id, "userId", m.fromId, "headPic", head, "content", m.content,
                "createTime", m.createTime, "dateTime", m.dateTime, "type", m.fromId == viewer ? 1 : 0, "flag", 1,
                "msgType", m.msgType, "redId", m.redId, "amount", RedPackets.yuan(m.amount), "isLead", 0, "redState", 0);
        if (m.msgType == TRANSFER) {
            Transfers.Transfer t = server.transfers.transfers.get(m.redId);
            if (t != null) {
                j.put("redState", t.state());
                j.put("isLead", t.state() == Transfers.DONE ? 1 : 0);
            }
        } else if (m.redId != 0 && (m.msgType == RED || m.msgType == GOODS_RED)) {
            RedPackets.Packet p = server.redPackets.packets.get(m.redId);
            if (p != null) j.put("redState", redState(p, viewer));
        } else if (m.msgType == REWARD) {
            j.put("redState", 3); // the reward went to the waiter's balance when sent
        }
        return j;
    }

    /** 3 grabbed by the viewer (or, for the sender, by the receiver), 2 none left, 1 waiting. */
    static int redState(RedPackets.Packet p, long viewer) {
        if (p.senderId == viewer) return p.grabs.isEmpty() ? 1 : 3;
        if (p.grabOf(viewer) != null) return 3;
        return p.leftCount > 0 ? 1 : 2;
    }

    /** The owner's (or a waiter's) inbox in group g: the latest message of each chat, newest first. */
    private List<Object> inbox(long me, Groups.Group g) {
        syncPackets();
        Map<Long, Object> rows = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.groupId != g.id || m.fromId != me && m.toId != me) continue;
            long peer = m.fromId == me ? m.toId : m.fromId;
            if (rows.containsKey(peer)) continue;
            Accounts.User u = server.accounts.users.get(peer);
            if (u == null) continue;
            rows.put(peer, Json.obj("userId", u.id, "nickname", u.nickName, "headPic", u.headPic, "groupId", g.id,
                    "content", preview(m), "createTime", m.createTime,
                    "dateTime", new SimpleDateFormat("MM-dd HH:mm").format(new Date(m.dateTime)),
                    "isRead", unread(me, peer, g.id), "isWaiter", g.waiters.contains(peer) ? 1 : 0));
        }
        return new ArrayList<>(rows.values());
    }

    /** Messages to me not read yet in group g (or in all groups when g is null). */
    public int unread(long me, Groups.Group g) {
        int n = 0;
        for (Msg m : messages) if (m.toId == me && !m.read && (g == null || m.groupId == g.id)) n++;
        return n;
    }

    /** Messages from peer to me not read yet in a group's chats (the list badges). */
    public int unread(long me, long peer, long groupId) {
        int n = 0;
        for (Msg m : messages) if (m.between(me, peer, groupId) && m.toId == me && !m.read) n++;
        return n;
    }

    /** The last message between two people in a group, or null. */
    public Msg last(long a, long b, long groupId) {
        for (int i = messages.size() - 1; i >= 0; i--) if (messages.get(i).between(a, b, groupId)) return messages.get(i);
        return null;
    }

    /** What a list row shows of a message. */
    static String preview(Msg m) {
        return switch (m.msgType) {
            case IMAGE -> "[图片]";
            case RED, REWARD, GOODS_RED -> "[红包]";
            case TRANSFER -> "[转账]";
            default -> m.content;
        };
    }
}
