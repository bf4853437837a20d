package tszserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Money one user transfers to another in a group's private chat: taken from the sender's balance
 * at once, then accepted by the receiver, returned, or handed back by itself after a day.
 */
public class Transfers {

    /** redState as the transfer screens read it. */
    public static final int WAITING = 1, TIMED_OUT = 2, DONE = 3, RETURNED = 4;
    /** How long a transfer waits for the receiver. */
    public static final long WAIT_MS = 24 * 60 * 60 * 1000L;

    public class Transfer {
        public final long id, fromId, toId, groupId, cents;
        public final long created = System.currentTimeMillis();
        public long updated = created;
        int state = WAITING;

        Transfer(long id, long fromId, long toId, long groupId, long cents) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.groupId = groupId;
            this.cents = cents;
        }

        /** The state now: a transfer still waiting after WAIT_MS goes back to the sender. */
        public int state() {
            if (state == WAITING && System.currentTimeMillis() - created > WAIT_MS) {
                state = TIMED_OUT;
                updated = created + WAIT_MS;
                server.wallet.credit(server.accounts.users.get(fromId), cents, Wallet.TRANSFER_BACK, toId);
            }
            return state;
        }
    }

    public final Map<Long, Transfer> transfers = new LinkedHashMap<>();
    private final TszServer server;
    private long nextId = 1;

    Transfers(TszServer s) {
        server = s;
        // SAVE_USER_PRIVATE_TRANSFER: payType 3 balance (5, the TSZ card, holds nothing here)
        s.on("payment/privateOrder/2.5/save_user_private_transfer.do", this::send);
        // USER_PRIVATE_TRANSFER_DETAIL
        s.on("WebBusi/userPrivateRed/2.5/user_private_transfer_detail.do", r -> {
            Accounts.User u = r.user();
            Transfer t = mine(u, r.l("redId", 0));
            int state = t.state();
            return Json.obj("amount", RedPackets.yuan(t.cents), "redState", state,
                    "createTime", time(t.created), "updateTime", time(t.updated));
        });
        // USER_PRIVATE_LEAD_TRANSFER: the receiver takes the money
        s.on("WebBusi/userPrivateRed/2.5/user_private_lead_transfer.do", r -> {
            Accounts.User u = r.user();
            Transfer t = waiting(u, r.l("redId", 0), false);
            t.state = DONE;
            t.updated = System.currentTimeMillis();
            server.wallet.credit(u, t.cents, Wallet.TRANSFER_IN, t.fromId);
            return null;
        });
        // USER_PRIVATE_TRANSFER_RETURN: the receiver sends the money back
        s.on("WebBusi/userPrivateRed/2.5/user_private_transfer_return.do", r -> {
            Accounts.User u = r.user();
            Transfer t = waiting(u, r.l("redId", 0), false);
            t.state = RETURNED;
            t.updated = System.currentTimeMillis();
            server.wallet.credit(server.accounts.users.get(t.fromId), t.cents, Wallet.TRANSFER_BACK, u.id);
            return null;
        });
        // USER_PRIVATE_TRANSFER_RESEND: the sender reminds the receiver with the transfer again in the chat
        s.on("WebBusi/userPrivateRed/2.5/user_private_transfer_resend.do", r -> {
            Accounts.User u = r.user();
            Transfer t = waiting(u, r.l("redId", 0), true);
            message(t, "", 0);
            return null;
        });
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** A transfer the asker sent or received. */
    private Transfer mine(Accounts.User u, long id) {
        Transfer t = transfers.get(id);
        if (t == null || t.fromId != u.id && t.toId != u.id) throw new TszServer.Fail(100080, "转账不存在");
        return t;
    }

    /** A transfer still waiting, on the asker's side (sender or receiver). */
    private Transfer waiting(Accounts.User u, long id, boolean asSender) {
        Transfer t = mine(u, id);
        if ((asSender ? t.fromId : t.toId) != u.id) throw new TszServer.Fail(100081, "无权操作该转账");
        if (t.state() != WAITING) throw new TszServer.Fail(100082, "该转账已处理");
        return t;
    }

    private void message(Transfer t, String content, int isGroup) {
        PrivateChats.Msg m = server.privateChats.add(t.fromId, t.toId, t.groupId, isGroup, PrivateChats.TRANSFER, content);
        m.redId = t.id;
        m.amount = t.cents;
    }

    private Object send(Req r) {
        Accounts.User u = r.user();
        Accounts.User to = server.privateChats.user(r.l("acceptId", 0));
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (to.id == u.id) throw new TszServer.Fail(100083, "不能转账给自己");
        boolean together = g.ownerId == u.id && g.members.containsKey(to.id)
                || g.ownerId == to.id && g.members.containsKey(u.id)
                || g.members.containsKey(u.id) && g.members.containsKey(to.id);
        if (!together) throw new TszServer.Fail(100084, "对方不在该群");
        long cents = Wallet.amount(r);
        if (!server.wallet.pwdOk(u, r.str("payPwd"))) return Wallet.wrongPwd();
        if (r.i("payType", 3) != RedPackets.PAY_BALANCE || u.balance < cents) {
            return Json.obj("code", 1, "msg", "余额不足");
        }
        server.wallet.debit(u, cents, Wallet.TRANSFER_OUT, to.id);
        Transfer t = new Transfer(nextId++, u.id, to.id, g.id, cents);
        transfers.put(t.id, t);
        message(t, r.str("content", "转账给" + to.nickName), r.i("isGroup", 0));
        return Json.obj("code", 0, "msg", "", "redId", t.id);
    }
}
