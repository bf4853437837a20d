package tszserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grabbing the packets posted in a group's feed and in private chats, and the result screens
 * ("everyone's luck", the top sharer). A share of an ad or goods-review packet (feed types 1, 10,
 * 21) is only held for the grabber: it is theirs once they share it within occupySeconds() (the
 * share callback), otherwise it goes back into the packet.
 */
public class GroupGrabs {

    /** Seconds a grabber of an ad packet has to share it: setting tsz.occupySeconds, default 30. */
    static int occupySeconds() {
        return Integer.getInteger("tsz.occupySeconds", 30);
    }
    /** A private packet nobody opened goes back to its sender after this long. */
    public static final long PRIVATE_WAIT_MS = 24 * 60 * 60 * 1000L;

    /** A share held for a grabber until they share the ad or time runs out. */
    public record Hold(RedPackets.Packet packet, RedPackets.Grab grab, long until) {
    }

    /** "batchId:userId" -> the share held for that user. */
    public final Map<String, Hold> holds = new LinkedHashMap<>();
    private final TszServer server;
    private final RedPackets rp;

    GroupGrabs(TszServer s) {
        server = s;
        rp = s.redPackets;
        // BATCHRED_ISEND: isRob 1 when nothing is left for the asker
        s.on("WebBusi/redGroupRobRed/2.2/redGroup_batchRed_isEnd.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = rp.packet(r.l("batchId", 0));
            expire();
            return Json.obj("isRob", open(p, u.id) ? 0 : 1);
        });
        // RED_PACKET_IS_END: true while the asker can still grab the packet of this channel, or has
        // grabbed this normal or lucky one (the app opens it again and the grab answers isRob 2);
        // false shows "all gone" (and an ad the asker holds as theirs)
        s.on("WebBusi/robFightLuckRed/2.5/is_red.do", r -> {
            Accounts.User u = r.user();
            expire();
            RedPackets.Packet p = byChannel(r.l("channelId", 0));
            return open(p, u.id) || p.type != RedPackets.AD && p.grabOf(u.id) != null;
        });
        // REDGROUP_ROBBED (red bomb, feed type 1) and ROB_ADVERTRED_REQUEST (ad, type 10): a held share
        s.on("WebBusi/redGroupRobRed/2.2/redGroup_robRed.do", r -> grabAd(r, r.l("batchId", 0)));
        s.on("WebBusi/robAdvertRed/2.5/rob_advertRed.do", r -> grabAd(r, r.l("batchId", 0)));
        // ROB_REVIEWRED (goods-review packet, type 21): held too, until the grabber shares the goods
        s.on("WebBusi/robReviewRed/2.5/rob_reviewRed.do", r -> grabAd(r, r.l("batchId", 0)));
        // USER_REVIEWRED_LEAD: the receiver opens a goods packet sent to their private chat (redState 1 open, 2 gone, 3 theirs)
        s.on("WebBusi/reviewRed/2.5/user_reviewRed_lead.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = goodsPacket(u, r.l("redId", 0));
            RedPackets.Grab g = p.grabOf(u.id);
            return Json.obj("amount", RedPackets.yuan(g != null ? g.amount : p.left), "redSumAmount", RedPackets.yuan(p.amount),
                    "redState", PrivateChats.redState(p, u.id));
        });
        // SEND_REVIEWRED_AUTH: the goods review shared into a group of the asker's own, for the labels chosen
        s.on("WebBusi/reviewRed/2.5/send_reviewRed_auth.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = rp.packet(r.l("redId", 0));
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            if (g.ownerId != u.id) throw new TszServer.Fail(100077, "只能发到自己的群");
            Orders.Order o = server.orders.orders.get(p.reviewId);
            server.groups.post(g, 0, o == null ? p.title : o.productContent + "：" + o.reviewSub, 0, 0, r.str("labelId", "0"));
            return null;
        });
        // SHARE_REVIEWRED_CALLBACK: the goods were shared; the receiver's private goods packet, or a held group share, is theirs
        s.on("WebBusi/reviewRed/2.5/share_reviewRed_callBack.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = rp.packet(r.l("redId", 0));
            if (p.acceptId == 0) {
                expire();
                Hold h = holds.remove(p.id + ":" + u.id);
                if (h == null) throw new TszServer.Fail(100093, "分享时间已过，红包已退回");
                server.wallet.credit(u, h.grab.amount, Wallet.grabType(p.type), p.senderId);
            } else if (goodsPacket(u, p.id).grabOf(u.id) == null && rp.grab(p, u.id, 0) == null) {
                throw new TszServer.Fail(100091, "红包已过期");
            }
            return null;
        });
        // FIGHT_NORMAL_RED_PARCKET, FIGHT_LUCKY_RED_PACKET: a share straight to the balance
        s.on("WebBusi/robCommonRed/2.5/rob_commonRed.do", this::grab);
        s.on("WebBusi/robFightLuckRed/2.5/rob_fightLuck_Red.do", this::grab);
        // ROB_RED_CALL_BACK_REQUST, AVDER_RED_CALL_BACK, ROB_RED_CALL_BACK: the grabber shared; data 0 = the share is theirs
        s.on("WebBusi/redGroupRobRed/2.4/redGroup_robRed_callback.do", this::shared);
        s.on("WebBusi/robAdvertRed/2.5/redGroup_robRed_callback.do", this::shared);
        s.on("WebBusi/robReviewRed/2.5/redGroup_robRed_callback.do", this::shared);
        // REDGROUP_ROBLUCK: who got what from the packet of this channel
        s.on("WebBusi/redGroupRobRed/2.2/redGroup_robLuck.do", this::luck);
        // SHARE_STATISTICS_INFO: the member whose shares of this packet went furthest
        s.on("WebBusi/redGroupSta/2.2/share_statistics_info.do", this::topSharer);
        // LOOK_SHARE_COUNT_REQUST: ad shares the asker still holds in this group
        s.on("WebBusi/redGroupRobRed/2.4/redGroup_shareAward_count.do", r -> {
            Accounts.User u = r.user();
            expire();
            long group = r.l("groupId", 0);
            int n = 0;
            for (Hold h : holds.values()) if (h.grab.userId == u.id && h.packet.groupId == group) n++;
            return n;
        });
        // ROB_AND_RECEIVE_RED_REQUST: a held share opened from the share-award list (groupId = its packet)
        s.on("WebBusi/redGroupRobRed/2.4/redGroup_robRed_receive.do", r -> {
            Accounts.User u = r.user();
            expire();
            Hold h = holds.get(r.l("batchId", 0) + ":" + u.id);
            if (h == null) throw new TszServer.Fail(100093, "分享时间已过，红包已退回");
            return Json.obj("amount", RedPackets.yuan(h.grab.amount),
                    "occupyTime", Math.max(0, (h.until - System.currentTimeMillis()) / 1000));
        });
        // LEAD_PRAVITE_RED_PACKET: the receiver opens a private packet; isAdvert 1 = it carries an ad
        s.on("WebBusi/userPrivateRed/2.5/user_private_lead_red.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = privatePacket(r.l("redId", 0));
            if (p.acceptId != u.id) throw new TszServer.Fail(100090, "这不是发给你的红包");
            if (p.grabOf(u.id) == null && rp.grab(p, u.id, 0) == null) throw new TszServer.Fail(100091, "红包已过期");
            return Json.obj("isAdvert", hasAd(p) ? 1 : 0, "redAmount", RedPackets.yuan(p.grabOf(u.id).amount));
        });
        // PRIVATE_RED_PACKET_DETAIL: the ad the private packet carries
        s.on("WebBusi/userPrivateRed/2.5/user_private_red_detail.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = privatePacket(r.l("redId", 0));
            if (p.acceptId != u.id && p.senderId != u.id) throw new TszServer.Fail(100090, "这不是发给你的红包");
            return detail(p);
        });
        // GET_SEND_PRIVATE_REDPACKET_RECEIVEINFO: the sender's view: 1 waiting, 2 returned, 3 opened
        s.on("WebBusi/userPrivateRed/2.5/user_private_lead_info.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = privatePacket(r.l("redId", 0));
            if (p.senderId != u.id) throw new TszServer.Fail(100092, "这不是你发的红包");
            RedPackets.Grab g = p.grabs.isEmpty() ? null : p.grabs.get(0);
            Map<String, Object> out = Json.obj("extensionSub", p.content, "isAdvert", hasAd(p) ? "1" : "0",
                    "leadDesc", "", "noLeadDeac", "", "redState", g != null ? 3 : p.paid ? 1 : 2);
            if (g != null) {
                Accounts.User who = server.accounts.users.get(g.userId);
                out.put("userInfo", Json.obj("amount", RedPackets.yuan(g.amount), "updateTime", Transfers.time(g.time),
                        "headPic", who.headPic, "remarks", who.nickName));
            } else if (!p.paid) {
                out.put("userInfo", Json.obj("amount", RedPackets.yuan(p.amount)));
            }
            return out;
        });
    }

    /** A goods (review) packet sent to u's private chat. */
    private RedPackets.Packet goodsPacket(Accounts.User u, long redId) {
        RedPackets.Packet p = rp.packet(redId);
        if (p.type != RedPackets.REVIEW || p.acceptId != u.id) throw new TszServer.Fail(100090, "这不是发给你的红包");
        return p;
    }

    /** The packet a channel id names (the app's channels are the packets' own ids). */
    RedPackets.Packet byChannel(long channelId) {
        for (RedPackets.Packet p : rp.packets.values()) if (p.channelId == channelId) return p;
        return rp.packet(channelId);
    }

    /** Whether userId may still grab p: something left, not grabbed or held by them yet. */
    boolean open(RedPackets.Packet p, long userId) {
        return p.paid && p.leftCount > 0 && p.left > 0 && p.grabOf(userId) == null;
    }

    static boolean hasAd(RedPackets.Packet p) {
        return !p.pics.isEmpty() || !p.extensionUrl.isEmpty();
    }

    /** The group packet the request names, for a member of its group. */
    private RedPackets.Packet member(Accounts.User u, long batchId) {
        RedPackets.Packet p = rp.packet(batchId);
        Groups.Group g = server.groups.group(p.groupId);
        server.groups.member(g, u.id);
        return p;
    }

    private Object grab(Req r) {
        Accounts.User u = r.user();
        RedPackets.Packet p = member(u, r.l("batchId", 0));
        expire();
        RedPackets.Grab had = p.grabOf(u.id);
        RedPackets.Grab g = had != null ? had : rp.grab(p, u.id, 0);
        if (g == null) return Json.obj("isRob", 1, "redAmount", 0, "isAdvert", hasAd(p) ? 0 : 1);
        // isRob 2: grabbed before, the app goes straight to the result with the share got
        return Json.obj("isRob", had != null ? 2 : 0, "redAmount", RedPackets.yuan(g.amount), "isAdvert", hasAd(p) ? 0 : 1);
    }

    /** An ad share, held (not yet on the balance) until the grabber shares the ad. */
    private Object grabAd(Req r, long batchId) {
        Accounts.User u = r.user();
        RedPackets.Packet p = member(u, batchId);
        expire();
        RedPackets.Grab g = rp.grab(p, u.id, 0);
        if (g == null) return Json.obj("isRob", 1, "redAmount", 0, "occupyTime", 0, "isAdvert", 0);
        // not the grabber's yet: off the balance and out of the account details until shared
        u.balance -= g.amount;
        List<Wallet.Entry> details = server.wallet.entries(u.id);
        if (!details.isEmpty() && details.get(details.size() - 1).cents == g.amount) details.remove(details.size() - 1);
        int secs = occupySeconds();
        holds.put(p.id + ":" + u.id, new Hold(p, g, System.currentTimeMillis() + secs * 1000L));
        return Json.obj("isRob", 0, "redAmount", RedPackets.yuan(g.amount), "occupyTime", secs, "isAdvert", 0);
    }

    /** The share callback: 0 = the held share is now on the balance, 1 = nothing held (too late). */
    private Object shared(Req r) {
        Accounts.User u = r.user();
        expire();
        Hold h = holds.remove(r.l("batchId", 0) + ":" + u.id);
        if (h == null) return 1;
        server.wallet.credit(u, h.grab.amount, Wallet.grabType(h.packet.type), h.packet.senderId);
        return 0;
    }

    /** Holds whose time ran out go back into their packets. */
    void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Hold> it = holds.values().iterator(); it.hasNext(); ) {
            Hold h = it.next();
            if (h.until > now) continue;
            it.remove();
            h.packet.grabs.remove(h.grab);
            h.packet.left += h.grab.amount;
            h.packet.leftCount++;
        }
    }

    private Object luck(Req r) {
        Accounts.User u = r.user();
        expire();
        RedPackets.Packet p = byChannel(r.l("channelId", 0));
        List<Object> rows = new ArrayList<>();
        for (int i = p.grabs.size() - 1; i >= 0; i--) {
            RedPackets.Grab g = p.grabs.get(i);
            Accounts.User who = server.accounts.users.get(g.userId);
            boolean held = holds.containsKey(p.id + ":" + g.userId);
            rows.add(Json.obj("userId", String.valueOf(g.userId), "nickname", who.nickName, "headPic", who.headPic,
                    "redAmount", RedPackets.yuan(g.amount), "redType", held ? 0 : 1, "isAdvert", hasAd(p) ? 2 : 1));
        }
        Map<String, Object> page = TszServer.page(rows, r, 20);
        String summary;
        if (p.leftCount == 0 && !p.grabs.isEmpty()) {
            long secs = Math.max(1, (p.grabs.get(p.grabs.size() - 1).time - p.created) / 1000);
            summary = String.format("%d个红包共%.2f元，%s被抢光", p.count, RedPackets.yuan(p.amount),
                    secs < 60 ? secs + "秒" : secs / 60 + "分钟");
        } else {
            summary = String.format("已领取%d/%d个，共%.2f/%.2f元", p.count - p.leftCount, p.count,
                    RedPackets.yuan(p.amount - p.left), RedPackets.yuan(p.amount));
        }
        page.put("variableMap", Json.obj("durationStr", summary));
        return page;
    }

    /** The member who handed out most share links for the packet (GET_SHARE_URL tranId), or no one. */
    private Object topSharer(Req r) {
        r.user();
        RedPackets.Packet p = rp.packet(r.l("batchId", 0));
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> sh : server.my.shares.values()) {
            if (String.valueOf(p.id).equals(sh.get("tranId"))) counts.merge((Long) sh.get("userId"), 1, Integer::sum);
        }
        long best = 0;
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            if (best == 0 || e.getValue() > counts.get(best)) best = e.getKey();
        }
        if (best == 0) return Json.obj("nickName", "");
        Accounts.User who = server.accounts.users.get(best);
        RedPackets.Grab g = p.grabOf(best);
        return Json.obj("nickName", who.nickName, "headPic", who.headPic,
                "redAmount", g == null ? 0 : RedPackets.yuan(g.amount), "redNumber", counts.get(best));
    }

    /** A private packet; one nobody opened within PRIVATE_WAIT_MS goes back to its sender. */
    RedPackets.Packet privatePacket(long id) {
        RedPackets.Packet p = rp.packet(id);
        if (p.type != RedPackets.PRIVATE) throw new TszServer.Fail(100060, "红包不存在");
        if (p.paid && p.grabs.isEmpty() && System.currentTimeMillis() - p.created > PRIVATE_WAIT_MS) {
            p.paid = false;
            server.wallet.credit(server.accounts.users.get(p.senderId), p.left, Wallet.RED_REFUND, p.acceptId);
            p.left = 0;
            p.leftCount = 0;
        }
        return p;
    }

    /** A packet as RedPacketDetailModel reads it. */
    static Map<String, Object> detail(RedPackets.Packet p) {
        List<Object> pics = new ArrayList<>();
        for (String url : p.pics) pics.add(Json.obj("id", 0, "extensionPicUrl", url));
        return Json.obj("batchId", p.id, "brandContent", p.brand(), "extensionSub", p.content,
                "extensionUrl", p.extensionUrl, "videoUrl", p.videoUrl, "picList", pics, "adTime", 5,
                "redNumber", p.count, "redSumAmount", RedPackets.yuan(p.amount), "templateId", p.templateId);
    }
}
