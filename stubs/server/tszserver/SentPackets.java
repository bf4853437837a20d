package tszserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Following sent red packets: the sender's list with brand totals and channel breakdowns, one
 * packet's grabs, giving back what is left, the packet detail others open, and the saved template
 * lists (with the QR packets grouped by the sender's groups).
 */
public class SentPackets {

    /** moneyType of a refund in the account details (红包退款). */
    static final int REFUND = 26;
    private final TszServer server;
    private final RedPackets rp;

    SentPackets(TszServer s) {
        server = s;
        rp = s.redPackets;
        // USER_REDADVERT_STATISTICS: ad, QR and review packets (inputFlag 1: every kind), newest first
        s.on("WebBusi/redGroupSta/2.2/user_redAdvert_statistics.do", this::statistics);
        // USER_REDADVERT_PAGE: one packet's grabs, largest first
        s.on("WebBusi/redGroupSta/2.2/user_redAdvert_page.do", this::packetPage);
        // RED_PACKET_CALL_BACK: what is left of a packet goes back to the sender's balance
        s.on("payment/order/1.0/redpackCallBack.do", this::refund);
        // NEW_RED_DETAILS: the packet's ad as the asker sees it
        s.on("WebBusi/redpacket/2.2/redpacketDetil.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = rp.packet(r.l("batchId", 0));
            if (p.senderId != u.id) p.views++;
            Map<String, Object> out = new LinkedHashMap<>(GroupGrabs.detail(p));
            out.put("isFav", server.favourites.isFav(u.id, p.id) ? 1 : 0);
            out.put("auditStatus", 0);
            return out;
        });
        // GET_TEMPLATE_LIST: the asker's templates of a kind, newest first; kind 7 as groups with their QR packet
        s.on("payment/template/2.5/getTemplateList.do", r -> {
            Accounts.User u = r.user();
            int type = r.i("templateType", 0);
            List<Object> rows = new ArrayList<>();
            if (type == RedPackets.T_QR) {
                for (Groups.Group g : server.groups.groups.values()) if (g.ownerId == u.id) rows.add(qrGroup(u, g));
            } else {
                List<RedPackets.Template> list = rp.templates(u.id, type);
                for (int i = list.size() - 1; i >= 0; i--) rows.add(template(list.get(i), null));
            }
            return TszServer.page(rows, r, 10);
        });
        // DEL_TEMPLATE_INFO: not while a QR packet shows it
        s.on("payment/template/2.5/delTemplateInfo.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Template t = rp.templates.get(r.l("templateId", 0));
            if (t == null || t.userId != u.id) throw new TszServer.Fail(100069, "模板不存在");
            for (RedPackets.Packet p : rp.packets.values()) {
                if (p.type == RedPackets.QR && p.templateId == t.id && p.left > 0) {
                    throw new TszServer.Fail(100110, "模板正在使用中，不能删除");
                }
            }
            rp.templates.remove(t.id);
            return null;
        });
    }

    /** userSendCounts channel of a grab: 2 the platform pool, 3 in the group, 1 through a shared link. */
    static int sendChannel(RedPackets.Grab g) {
        return g.channel == Home.PLATFORM ? 2 : g.channel == 0 || g.channel == 9 ? 3 : 1;
    }

    /** userDeedCounts platformType of a grab's share platform: 1 WeChat, 2 QQ, 3 Weibo, 4 the app. */
    static int platformType(int channel) {
        return switch (channel) {
            case 3, 4 -> 1;
            case 6, 7 -> 2;
            case 1 -> 3;
            default -> 4;
        };
    }

    /** [{platformType, userNumber, browseNumber}] over packets: grabbers per platform, in-app views as the app's. */
    private static List<Object> deedCounts(List<RedPackets.Packet> packets) {
        List<Set<Long>> users = new ArrayList<>();
        for (int i = 0; i < 4; i++) users.add(new HashSet<>());
        int views = 0;
        for (RedPackets.Packet p : packets) {
            for (RedPackets.Grab g : p.grabs) users.get(platformType(g.channel) - 1).add(g.userId);
            views += p.views;
        }
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            out.add(Json.obj("platformType", i + 1, "userNumber", users.get(i).size(), "browseNumber", i == 3 ? views : 0));
        }
        return out;
    }

    private Object statistics(Req r) {
        Accounts.User u = r.user();
        boolean all = r.i("inputFlag", 0) == 1;
        List<RedPackets.Packet> list = new ArrayList<>();
        for (RedPackets.Packet p : rp.sentBy(u.id)) {
            if (all || p.type == RedPackets.AD || p.type == RedPackets.QR || p.type == RedPackets.REVIEW) list.add(p);
        }
        long amount = 0;
        int grabs = 0, views = 0;
        Set<Long> grabbers = new HashSet<>();
        Map<Integer, Integer> sent = new LinkedHashMap<>(Map.of(1, 0, 2, 0, 3, 0));
        for (RedPackets.Packet p : list) {
            amount += p.amount;
            views += p.views;
            for (RedPackets.Grab g : p.grabs) {
                grabs++;
                grabbers.add(g.userId);
                sent.merge(sendChannel(g), 1, Integer::sum);
            }
        }
        List<Object> sendCounts = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : sent.entrySet()) {
            sendCounts.add(Json.obj("channel", e.getKey(), "sendNumber", e.getValue()));
        }
        Groups.Group g = server.sendRed.ownGroup(u);
        List<Object> rows = new ArrayList<>();
        for (RedPackets.Packet p : list) rows.add(row(p));
        Map<String, Object> page = TszServer.page(rows, r, 10);
        page.put("variableMap", Json.obj("groupId", g == null ? 0 : g.id,
                "logoURl", g == null || g.logoUrl.isEmpty() ? u.headPic : g.logoUrl,
                "brandContent", g == null ? u.nickName : g.brandContent,
                "countAmount", RedPackets.yuan(amount), "countNumber", grabs, "countPersonNumber", grabbers.size(),
                "browseNumber", views, "userSendCounts", sendCounts, "userDeedCounts", deedCounts(list)));
        return page;
    }

    /** A SentRedPacketModel row; redState 0 running, 1 all grabbed, 2 given back. */
    private static Map<String, Object> row(RedPackets.Packet p) {
        List<String> channels = new ArrayList<>();
        for (int c : p.channels) channels.add(String.valueOf(c));
        return Json.obj("batchId", p.id, "redType", p.type, "brandContent", p.brandContent,
                "redAmount", RedPackets.yuan(p.amount), "surplusAmount", RedPackets.yuan(p.left),
                "redNumber", p.count, "dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(p.created)),
                "redState", p.refunded > 0 ? 2 : p.left == 0 ? 1 : 0, "showFlag", 1,
                "shareChannel", String.join(",", channels), "templateId", p.templateId, "auditStatus", 1);
    }

    private Object packetPage(Req r) {
        Accounts.User u = r.user();
        RedPackets.Packet p = rp.packet(r.l("batchId", 0));
        if (p.senderId != u.id) throw new TszServer.Fail(100060, "红包不存在");
        List<RedPackets.Grab> grabs = new ArrayList<>(p.grabs);
        grabs.sort((a, b) -> Long.compare(b.amount, a.amount));
        List<Object> rows = new ArrayList<>();
        for (RedPackets.Grab g : grabs) {
            Accounts.User who = server.accounts.users.get(g.userId);
            rows.add(Json.obj("userId", g.userId, "sendUesrId", p.senderId, "redType", 0,
                    "nickname", who == null ? "" : who.nickName, "headPic", who == null ? "" : who.headPic,
                    "redAmount", RedPackets.yuan(g.amount)));
        }
        String status = "已领取" + (p.count - p.leftCount) + "/" + p.count + "个，剩余"
                + String.format("%.2f", RedPackets.yuan(p.left)) + "元"
                + (p.refunded > 0 ? "，已退回" + String.format("%.2f", RedPackets.yuan(p.refunded)) + "元" : "");
        Map<String, Object> page = TszServer.page(rows, r, 20);
        page.put("variableMap", Json.obj("templateId", p.templateId, "groupId", p.groupId, "reviewId", p.reviewId,
                "hasPic", p.pics.isEmpty() ? 0 : 1, "extensionSub", p.content, "durationStr", status,
                "userdeedCount", deedCounts(List.of(p))));
        return page;
    }

    private Object refund(Req r) {
        Accounts.User u = r.user();
        RedPackets.Packet p = rp.packet(r.l("redPoolId", 0));
        if (p.senderId != u.id) throw new TszServer.Fail(100060, "红包不存在");
        if (!p.paid || p.left <= 0) throw new TszServer.Fail(100111, "红包已领完，没有可退回的余额");
        long cents = p.left;
        p.refunded += cents;
        p.left = 0;
        p.leftCount = 0;
        p.poolCount = 0;
        server.wallet.credit(u, cents, REFUND, 0);
        server.sysMessages.add(u.id, "红包退款", "红包「" + p.brandContent + "」剩余"
                + String.format("%.2f", RedPackets.yuan(cents)) + "元已退回你的账户", "");
        return null;
    }

    /**
     * A RedPacketTemplateModel row; qr: the QR packet showing templates of this group, if any. A
     * favourable-comment template names its review: the order reviewed and the buyer who wrote it.
     */
    private Map<String, Object> template(RedPackets.Template t, RedPackets.Packet qr) {
        Orders.Order review = server.orders.orders.get(t.reviewId);
        return Json.obj("id", t.id, "title", t.title, "brandContent", t.brandContent, "content", t.content,
                "extensionSub", t.content, "extensionUrl", t.extensionUrl, "videoUrl", t.videoUrl,
                "picUrl", t.pics.isEmpty() ? "" : t.pics.get(0), "picUrlList", t.pics, "time", t.time,
                "groupId", String.valueOf(t.groupId), "isUsing", qr != null && qr.templateId == t.id,
                "reviewId", t.reviewId, "orderId", review == null ? "" : String.valueOf(review.id),
                "reviewUserId", review == null ? 0 : review.buyerId);
    }

    /** A group with its QR packet (the newest paid one) and its QR templates (RedPacketGroupModel with dtoList). */
    private Map<String, Object> qrGroup(Accounts.User u, Groups.Group g) {
        RedPackets.Packet qr = null;
        for (RedPackets.Packet p : rp.sentBy(u.id)) {
            if (p.type == RedPackets.QR && p.groupId == g.id) {
                qr = p;
                break;
            }
        }
        List<Object> dtos = new ArrayList<>();
        List<RedPackets.Template> list = rp.templates(u.id, RedPackets.T_QR);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).groupId == g.id) dtos.add(template(list.get(i), qr));
        }
        return Json.obj("groupId", g.id, "logoURl", g.logoUrl, "brandContent", g.brandContent,
                "qrUrl", qr == null ? "" : qr.qrUrl, "redPoolId", qr == null ? 0 : qr.id,
                "redType", RedPackets.QR, "dtoList", dtos);
    }
}
