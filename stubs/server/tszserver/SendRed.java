package tszserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sending red packets: templates, the wallet figures the send screens read, ad/QR/group/favourable/
 * private packets and their payment, putting them into groups and the platform pool, lotteries.
 * State lives in RedPackets; money in Accounts.
 */
public class SendRed {

    /** Least share in cents; the wallet figures below tell the app the same in yuan. */
    static final long MIN_SHARE = 1;
    /** Common blessings offered for a private packet's text. */
    static final List<String> BLESSINGS = List.of("恭喜发财，大吉大利!", "新年快乐，万事如意!", "一点心意，请笑纳~");

    private final TszServer server;
    private final RedPackets rp;

    SendRed(TszServer s) {
        server = s;
        rp = s.redPackets;
        // GET_USER_AND_AMOUNT: balance, limits and flags the pay screens check before sending
        s.on("WebBusi/redpacket/2.1/userandAmount.do", this::userAndAmount);
        // GET_AD_RED_PACKET_HELP: the help page for a kind (type as templateType; none = ad)
        s.on("WebBusi/appDesc/2.5/get_ad_red_url.do",
                r -> server.baseUrl() + "www/red_help.html#type" + r.i("type", RedPackets.T_AD));
        // SAVE_TEMPLATE_INFO -> data = templateId
        s.on("payment/template/2.5/saveTemplateInfo.do", this::saveTemplate);
        // GET_RED_PACKET_TYPE_LIST: [{type, templateNum}] for the asked kind
        s.on("payment/template/2.5/getRedPacketTypeList.do", r -> {
            Accounts.User u = r.user();
            int type = r.i("templateType", 0);
            return List.of(Json.obj("type", type, "templateNum", rp.templates(u.id, type).size()));
        });
        // APPRENTICE_GET_ORDER: a new ad pool
        s.on("payment/order/1.0/apprenticeGetOrderNew.do", r -> newPool(r, RedPackets.AD));
        // QR_ORDER: a new QR-code pool
        s.on("payment/order/2.5/qrOrder.do", r -> newPool(r, RedPackets.QR));
        // CONTINUED_TO_RECHARED: more money and shares for an ad or QR pool
        s.on("payment/order/1.0/advertApprentice.do", this::recharge);
        // APPRENTICE_ORDER_RETURN: a WeChat order the app says was paid
        s.on("payment/order/1.0/apprenticeOrderReturnNew.do", this::orderReturn);
        // UPDATE_QR_TEMPLATE_INFO: a QR pool shows another template
        s.on("payment/template/2.5/updateQrTemplateInfo.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = own(u, r.l("redPoolId", 0));
            RedPackets.Template t = template(u, r.l("templateId", 0));
            p.copy(t);
            p.templateId = t.id;
            return null;
        });
        // SEND_COMMON_RED / SEND_FIGHT_LUCK_RED: a normal or lucky packet for the sender's group
        s.on("payment/payCommonRed/2.5/send_commonRed.do", r -> groupPacket(r, RedPackets.NORMAL));
        s.on("payment/payFightLuckRed/2.5/send_fightLuckRed.do", r -> groupPacket(r, RedPackets.LUCKY));
        // SEND_COMMON_RED_AUTH (SEND_COMMON_RED1) / SEND_FIGHT_LUCK_AUTH (SEND_FIGHT_LUCK_RED1): into the group feed
        s.on("payment/payCommonRed/2.5/send_commonRed_auth.do", this::intoGroup);
        s.on("payment/payFightLuckRed/2.5/send_fightLuck_auth.do", this::intoGroup);
        // SHARE_TO_APP: count shares of a pool go into the platform's grab pool
        s.on("payment/order/1.0/channelShare.do", this::toPlatformPool);
        // SEND_REVIEW_RED: a favourable-comment packet, straight into the group
        s.on("payment/reviewOrder/2.5/send_reviewRed.do", this::reviewPacket);
        // PRIVATE_MSG_REDPACKET_GET_CONTEXTLIST (= PRIVATE_MSG_RED_NORMAL_MESSAGE)
        s.on("WebBusi/userPrivateRed/2.5/user_private_content_list.do", r -> BLESSINGS);
        // GET_SEND_PRIVATE_REDPACKET_INFO
        s.on("WebBusi/userPrivateRed/2.5/user_private_init_amount.do", r -> {
            Accounts.User u = r.user();
            return Json.obj("userResidue", u.balance, "isPhoneNum", u.phone != null,
                    "isSecurityPwd", u.payPwd == null ? 0 : 1);
        });
        // PRIVATE_MSG_REDPACKET_SEND
        s.on("payment/privateOrder/2.5/save_user_private_red.do", this::privatePacket);
        // SEND_PRIVATE_RED_TO_USER: a paid private packet goes to one member of the sender's group
        s.on("payment/privateOrder/2.5/send_privateRed_toUser.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Packet p = own(u, r.l("id", 0));
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            long to = r.l("acceptId", 0);
            if (!p.paid || p.type != RedPackets.PRIVATE) throw new TszServer.Fail(100063, "红包未支付");
            if (p.acceptId != 0 && p.acceptId != to) throw new TszServer.Fail(100064, "红包已发给别人");
            if (!g.members.containsKey(to) || g.ownerId != u.id) throw new TszServer.Fail(100065, "对方不是群成员");
            p.acceptId = to;
            p.groupId = g.id;
            return null;
        });
        // SEND_LOTTERY -> data = lotteryId
        s.on("WebBusi/lottery/2.5/send_lottery.do", this::sendLottery);
        // GET_LOTTERY_INFO
        s.on("WebBusi/lottery/2.5/get_lotteryInfo.do", r -> lotteryJson(rp.lottery(r.l("lotteryId", 0)), r.userOrNull()));
        // SHARE_LOTTERY_CALLBACK: the lottery was shared into a group with labels
        s.on("WebBusi/lottery/2.5/share_lottery_callback.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Lottery l = rp.lottery(r.l("lotteryId", 0));
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            if (g.ownerId != u.id && !g.members.containsKey(u.id)) throw new TszServer.Fail(100066, "您不在该群");
            for (String id : r.str("labelId", "0").split(",")) {
                long label = Long.parseLong(id.trim());
                if (!l.labels.contains(label)) l.labels.add(label);
            }
            server.groups.post(g, 18, l.title, l.id, l.id, r.str("labelId", "0"));
            return null;
        });
        // LOTTERY_PARTAKE: the asking user joins through shareUserId's share
        s.on("WebBusi/lotteryPartake/2.5/lottery_partake.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Lottery l = rp.lottery(r.l("lotteryId", 0));
            rp.drawIfDue(l);
            if (l.drawn) throw new TszServer.Fail(100067, "抽奖已结束");
            if (l.ownerId == u.id) throw new TszServer.Fail(100068, "不能参与自己的抽奖");
            l.partakers.putIfAbsent(u.id, r.l("shareUserId", u.id));
            return null;
        });
        // GET_WINNER_LIST
        s.on("WebBusi/lottery/2.5/get_winner_list.do", r -> {
            RedPackets.Lottery l = rp.lottery(r.l("lotteryId", 0));
            rp.drawIfDue(l);
            List<Object> rows = new ArrayList<>();
            for (long id : l.winners) {
                Accounts.User w = server.accounts.users.get(id);
                rows.add(Json.obj("userId", String.valueOf(id), "lotteryId", String.valueOf(l.id),
                        "nickname", w.nickName, "headPic", w.headPic, "szNum", String.valueOf(w.id),
                        "phoneNum", w.phone, "isSend", l.delivered.contains(id) ? 1 : 0, "isLogin", 1));
            }
            return TszServer.page(rows, r, 10);
        });
    }

    private Object userAndAmount(Req r) {
        Accounts.User u = r.user();
        Groups.Group g = ownGroup(u);
        boolean shop = g != null && g.authType == 1;
        return Json.obj("AccountBalance", RedPackets.yuan(u.balance), "tszCardAmount", 0,
                "payRateWeixin", 0, "MinimumAmount", RedPackets.yuan(MIN_SHARE),
                "minBatchAmount", RedPackets.yuan(MIN_SHARE), "minInternalAmount", RedPackets.yuan(MIN_SHARE),
                "rechargeAmount", 0, "isSecurityPwd", u.payPwd == null ? 0 : 1, "isBlackList", 0,
                "redGroupLogo", g == null ? "" : g.logoUrl, "isAgentStore", shop ? 1 : 0, "type", 1,
                "isPhoneNum", u.phone != null, "groupId", g == null ? 0 : g.id);
    }

    /** The first group u owns, or null. */
    Groups.Group ownGroup(Accounts.User u) {
        for (Groups.Group g : server.groups.groups.values()) if (g.ownerId == u.id) return g;
        return null;
    }

    private RedPackets.Packet own(Accounts.User u, long id) {
        RedPackets.Packet p = rp.packet(id);
        if (p.senderId != u.id) throw new TszServer.Fail(100060, "红包不存在");
        return p;
    }

    private RedPackets.Template template(Accounts.User u, long id) {
        RedPackets.Template t = rp.templates.get(id);
        if (t == null || t.userId != u.id) throw new TszServer.Fail(100069, "模板不存在");
        return t;
    }

    private Object saveTemplate(Req r) {
        Accounts.User u = r.user();
        int type = r.i("templateType", 0);
        if (type < RedPackets.T_AD || type > RedPackets.T_QR) throw new TszServer.Fail(100070, "模板类型错误");
        RedPackets.Content c = new RedPackets.Content();
        c.title = r.str("title", "");
        c.brandContent = r.str("brandContent", "");
        c.content = r.str("extensionSub", "");
        c.extensionUrl = r.str("extensionUrl", "");
        c.videoUrl = r.str("videoUrl", "");
        for (String pic : r.str("picUrls", "").split(",")) if (!pic.isBlank()) c.pics.add(pic.trim());
        if (c.title.isEmpty() && c.pics.isEmpty()) throw new TszServer.Fail(100071, "模板内容为空");
        RedPackets.Template t = rp.saveTemplate(u.id, type, r.l("templateId", 0), c);
        t.groupId = r.l("groupId", t.groupId);
        t.reviewId = r.l("reviewId", t.reviewId);
        return t.id;
    }

    /** Amount (yuan, as sent) in cents and the share count, checked: at least MIN_SHARE each. */
    private static long[] amountAndCount(Req r, String countField) {
        long cents = RedPackets.cents(r.str("amount", ""));
        int count = r.i(countField, 0);
        if (cents <= 0 || count <= 0) throw new TszServer.Fail(100072, "请输入红包金额和个数");
        if (cents < count * MIN_SHARE) throw new TszServer.Fail(100073, "单个红包金额不能小于0.01元");
        return new long[]{cents, count};
    }

    /**
     * Pays for p and answers as the order screens read it: code 0 (paid from the balance, or a
     * WeChat order with partnerId/prepayId/orderId), wrongPwdCode with msg, or 2 with msg for a short
     * balance. A packet made for this payment is dropped when it is refused.
     */
    private Map<String, Object> pay(RedPackets.Packet p, Accounts.User u, Req r, long cents, int count,
                                    boolean isNew, int wrongPwdCode) {
        int payType = r.i("payType", RedPackets.PAY_BALANCE);
        int res = rp.pay(p, u, payType, r.str("payPwd"), cents, count);
        Map<String, Object> out = Json.obj("code", 0);
        if (res == RedPackets.WRONG_PWD || res == RedPackets.SHORT) {
            if (isNew) rp.packets.remove(p.id);
            out.put("code", res == RedPackets.WRONG_PWD ? wrongPwdCode : 2);
            out.put("msg", res == RedPackets.WRONG_PWD ? "支付密码错误" : "账户余额不足");
            return out;
        }
        if (res == RedPackets.WX_ORDER) {
            RedPackets.Order o = rp.orderOf(p);
            out.put("partnerId", "tsz-partner");
            out.put("prepayId", "wx-prepay-" + o.id);
            out.put("orderId", String.valueOf(o.id));
        }
        return out;
    }

    /** APPRENTICE_GET_ORDER and QR_ORDER: a new pool from a template (ad: brand and content; QR too). */
    private Object newPool(Req r, int type) {
        Accounts.User u = r.user();
        long[] ac = amountAndCount(r, "count");
        RedPackets.Template t = template(u, r.l("templateId", 0));
        RedPackets.Packet p = rp.create(u.id, type);
        p.copy(t);
        p.templateId = t.id;
        p.cityId = r.l("cityId", u.cityId);
        Groups.Group g = ownGroup(u);
        p.groupId = r.l("groupId", g == null ? 0 : g.id);
        if (type == RedPackets.QR) p.qrUrl = server.baseUrl() + "qr/" + p.id;
        Map<String, Object> out = pay(p, u, r, ac[0], (int) ac[1], true, 4);
        return poolReply(out, p, ac[0]);
    }

    private Map<String, Object> poolReply(Map<String, Object> out, RedPackets.Packet p, long cents) {
        out.put("redPoolId", p.id);
        out.put("amount", RedPackets.yuan(p.paid ? p.left : cents));
        out.put("brandContent", p.brandContent);
        out.put("url", p.qrUrl);
        return out;
    }

    /** CONTINUED_TO_RECHARED: more for a pool the user sent before. */
    private Object recharge(Req r) {
        Accounts.User u = r.user();
        long[] ac = amountAndCount(r, "count");
        RedPackets.Packet p = own(u, r.l("redPoolId", 0));
        if (p.type != RedPackets.AD && p.type != RedPackets.QR) throw new TszServer.Fail(100074, "该红包不能充值");
        Map<String, Object> out = pay(p, u, r, ac[0], (int) ac[1], false, 4);
        return poolReply(out, p, ac[0]);
    }

    /** APPRENTICE_ORDER_RETURN: fills the packet only if its WeChat order was paid, which the stand-in never reports. */
    private Object orderReturn(Req r) {
        r.user();
        RedPackets.Order o = rp.orders.get(r.l("payOrderId", 0));
        if (o == null) throw new TszServer.Fail(100075, "订单不存在");
        return Json.obj("code", 1, "msg", "订单未支付", "amount", RedPackets.yuan(o.packet.left), "url", o.packet.qrUrl);
    }

    /** SEND_COMMON_RED / SEND_FIGHT_LUCK_RED: title as brandContent, content from the template if one is named. */
    private Object groupPacket(Req r, int type) {
        Accounts.User u = r.user();
        long[] ac = amountAndCount(r, "redNumber");
        // a normal packet's amount is each share's: the app pays it times the count
        if (type == RedPackets.NORMAL) ac[0] *= ac[1];
        Groups.Group g = ownGroup(u);
        if (g == null) throw new TszServer.Fail(100076, "您还没有红包群");
        RedPackets.Packet p = rp.create(u.id, type);
        if (r.l("templateId", 0) != 0) {
            RedPackets.Template t = template(u, r.l("templateId", 0));
            p.copy(t);
            p.templateId = t.id;
        }
        p.title = r.str("brandContent", p.title);
        p.groupId = g.id;
        p.cityId = r.l("cityId", u.cityId);
        p.channelId = p.id;
        Map<String, Object> out = pay(p, u, r, ac[0], (int) ac[1], true, 4);
        out.put("batchId", p.id);
        out.put("channelId", p.channelId);
        return out;
    }

    /** SEND_*_AUTH: a paid normal/lucky packet goes into the sender's group feed for the labels chosen. */
    private Object intoGroup(Req r) {
        Accounts.User u = r.user();
        RedPackets.Packet p = own(u, r.l("batchId", 0));
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId != u.id) throw new TszServer.Fail(100077, "只能发到自己的群");
        if (!p.paid) throw new TszServer.Fail(100063, "红包未支付");
        if (p.channels.contains(9)) throw new TszServer.Fail(100078, "红包已发到群里");
        setLabels(p, r.str("labelId", "0"));
        p.groupId = g.id;
        p.channels.add(9);
        server.groups.post(g, p.type == RedPackets.LUCKY ? 9 : 8, p.title, p.id, p.channelId, r.str("labelId", "0"));
        return null;
    }

    private static void setLabels(RedPackets.Packet p, String ids) {
        p.labels.clear();
        for (String id : ids.split(",")) if (!id.isBlank()) p.labels.add(Long.parseLong(id.trim()));
    }

    /** SHARE_TO_APP: count more shares of a paid pool go into the platform pool. */
    private Object toPlatformPool(Req r) {
        Accounts.User u = r.user();
        RedPackets.Packet p = own(u, r.l("redPoolId", 0));
        int count = r.i("count", 0);
        if (!p.paid) throw new TszServer.Fail(100063, "红包未支付");
        if (count <= 0 || count > p.leftCount - p.poolCount) throw new TszServer.Fail(100079, "红包个数不足");
        p.poolCount += count;
        if (!p.channels.contains(Home.PLATFORM)) p.channels.add(Home.PLATFORM);
        return null;
    }

    /** SEND_REVIEW_RED: a packet for a buyer's review in the group, posted into the group once paid. */
    private Object reviewPacket(Req r) {
        Accounts.User u = r.user();
        long[] ac = amountAndCount(r, "redNumber");
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId != u.id) throw new TszServer.Fail(100077, "只能发到自己的群");
        Orders.Order review = server.orders.orders.get(r.l("reviewId", 0));
        if (review == null || review.groupId != g.id || review.reviewSub == null) throw new TszServer.Fail(100512, "评价不存在");
        RedPackets.Packet p = rp.create(u.id, RedPackets.REVIEW);
        if (r.l("templateId", 0) != 0) {
            RedPackets.Template t = template(u, r.l("templateId", 0));
            p.copy(t);
            p.templateId = t.id;
            t.reviewId = review.id;
        }
        p.reviewId = review.id;
        p.groupId = g.id;
        p.channelId = p.id;
        Map<String, Object> out = pay(p, u, r, ac[0], (int) ac[1], true, 4);
        if (p.paid) server.groups.post(g, 21, p.title, p.id, p.channelId, "0");
        out.put("redPoolId", p.id);
        out.put("batchId", p.id);
        out.put("channelId", p.channelId);
        return out;
    }

    /** PRIVATE_MSG_REDPACKET_SEND: one share; code as text, 1 = wrong payment password. */
    private Object privatePacket(Req r) {
        Accounts.User u = r.user();
        long cents = RedPackets.cents(r.str("amount", ""));
        if (cents < MIN_SHARE) throw new TszServer.Fail(100072, "请输入红包金额");
        RedPackets.Packet p = rp.create(u.id, RedPackets.PRIVATE);
        if (r.l("templateId", 0) != 0) {
            RedPackets.Template t = template(u, r.l("templateId", 0));
            p.copy(t);
            p.templateId = t.id;
        }
        p.content = r.str("content", p.content);
        p.groupId = r.l("groupId", 0);
        p.acceptId = r.l("acceptId", 0);
        Map<String, Object> out = pay(p, u, r, cents, 1, true, 1);
        out.put("code", String.valueOf(out.get("code")));
        out.put("id", p.id);
        return out;
    }

    private Object sendLottery(Req r) {
        Accounts.User u = r.user();
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId != u.id) throw new TszServer.Fail(100077, "只能在自己的群抽奖");
        RedPackets.Template t = template(u, r.l("templateId", 0));
        int winNum = r.i("winNum", 0);
        if (winNum <= 0) throw new TszServer.Fail(100080, "请输入中奖人数");
        long end;
        try {
            end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(r.str("lotteryTime", "")).getTime();
        } catch (ParseException e) {
            throw new TszServer.Fail(100081, "开奖时间格式错误");
        }
        if (end <= System.currentTimeMillis()) throw new TszServer.Fail(100082, "开奖时间已过");
        RedPackets.Lottery l = rp.createLottery(u.id, g.id);
        l.copy(t);
        l.templateId = t.id;
        l.winNum = winNum;
        l.lotteryTime = r.str("lotteryTime");
        l.endTime = end;
        l.productPic = l.pics.isEmpty() ? "" : l.pics.get(0);
        l.shopLink = t.extensionUrl;
        return l.id;
    }

    /** A lottery as DrawRedPacketModel reads it (status 0 running, 2 drawn), drawn first if its time has come. */
    Map<String, Object> lotteryJson(RedPackets.Lottery l, Accounts.User viewer) {
        rp.drawIfDue(l);
        Accounts.User owner = server.accounts.users.get(l.ownerId);
        Groups.Group g = server.groups.groups.get(l.groupId);
        long now = System.currentTimeMillis();
        return Json.obj("id", l.id, "userId", l.ownerId, "groupId", l.groupId,
                "groupName", g == null ? "" : g.brandContent, "groupUserPic", g == null ? "" : g.logoUrl,
                "nickname", owner.nickName, "headPic", owner.headPic,
                "productName", l.title, "productSub", l.content, "productPic", l.productPic,
                "productPics", l.pics, "videoUrl", l.videoUrl, "shopLink", l.shopLink,
                "winNum", l.winNum, "lotteryTime", l.lotteryTime, "overTime", Math.max(0, l.endTime - now),
                "partakeNum", l.partakers.size(), "status", l.drawn ? 2 : 0, "isLottery", l.drawn ? 1 : 0,
                "isSend", viewer != null && l.partakers.containsKey(viewer.id) ? 1 : 0,
                "isLogin", viewer == null ? 0 : 1);
    }
}
