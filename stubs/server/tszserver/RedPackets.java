package tszserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Red packets of every kind the app sends (ad boom, QR code, group normal/lucky, favourable comment,
 * private message), lotteries, templates per user and kind, and the grabs of each packet.
 * Money is in cents, as Accounts.User.balance.
 */
public class RedPackets {

    /** redType codes as the app's lists read them. */
    public static final int AD = 34, QR = 40, NORMAL = 32, LUCKY = 33, REVIEW = 39, PRIVATE = 29;
    /** templateType codes as the app sends them (3 round/lucky, 4 general). */
    public static final int T_AD = 1, T_REVIEW = 2, T_LUCKY = 3, T_NORMAL = 4, T_PRIVATE = 5, T_LOTTERY = 6, T_QR = 7;
    /** payType as the app sends it. */
    public static final int PAY_WX = 1, PAY_BALANCE = 3;
    /** pay() results; PAID and WRONG_PWD are the codes the app reads (data.code). */
    public static final int PAID = 0, WX_ORDER = 1, SHORT = 2, WRONG_PWD = 4;

    public static class Grab {
        public final long userId, amount, time = System.currentTimeMillis();
        /** Where the grabber came from (share platform code), 0 in the group. */
        public final int channel;

        Grab(long userId, long amount, int channel) {
            this.userId = userId;
            this.amount = amount;
            this.channel = channel;
        }
    }

    /** Title, brand, content, pictures, link and video: what templates and packets show. */
    public static class Content {
        public String title = "", brandContent = "", content = "", extensionUrl = "", videoUrl = "";
        public final List<String> pics = new ArrayList<>();

        void copy(Content c) {
            title = c.title;
            brandContent = c.brandContent;
            content = c.content;
            extensionUrl = c.extensionUrl;
            videoUrl = c.videoUrl;
            pics.clear();
            pics.addAll(c.pics);
        }
    }

    public static class Template extends Content {
        public final long id, userId;
        public final int type;
        /** A favourable-comment template's review (the order reviewed), that of the last packet sent with it. */
        public long groupId, reviewId;
        public final String time = now();

        Template(long id, long userId, int type) {
            this.id = id;
            this.userId = userId;
            this.type = type;
        }
    }

    /** One sent packet or pool (batchId = redPoolId = id). */
    public static class Packet extends Content {
        public final long id, senderId;
        public final int type;
        public final long created = System.currentTimeMillis();
        /** Paid totals and what is left to grab. */
        public long amount, left;
        public int count, leftCount;
        public boolean paid;
        public int payType;
        public long groupId, templateId, cityId, channelId, reviewId;
        /** Group labels it went out with ("0" = all); a private packet's one receiver. */
        public final List<Long> labels = new ArrayList<>();
        public long acceptId;
        /** Share channels it went out on (platform codes). */
        public final List<Integer> channels = new ArrayList<>();
        /** Shares put into the platform's grab pool (SHARE_TO_APP); the home grab takes them from here. */
        public int poolCount;
        /** The QR address of a QR packet. */
        public String qrUrl = "";
        /** Times others opened its ad in the app; cents given back to the sender (RED_PACKET_CALL_BACK). */
        public int views;
        public long refunded;
        public final List<Grab> grabs = new ArrayList<>();

        Packet(long id, long senderId, int type) {
            this.id = id;
            this.senderId = senderId;
            this.type = type;
        }

        /** What the app shows as its brand: a group packet keeps the title that the app sent as brandContent as its title. */
        public String brand() {
            return brandContent.isEmpty() ? title : brandContent;
        }

        public Grab grabOf(long userId) {
            for (Grab g : grabs) if (g.userId == userId) return g;
            return null;
        }
    }

    /** A WeChat order waiting for a payment that the stand-in never reports. */
    public static class Order {
        public final long id;
        public final Packet packet;
        public final long amount;
        public final int count;

        Order(long id, Packet packet, long amount, int count) {
            this.id = id;
            this.packet = packet;
            this.amount = amount;
            this.count = count;
        }
    }

    /** A lottery: a product drawn among those who shared it, at lotteryTime. */
    public static class Lottery extends Content {
        public final long id, ownerId, groupId;
        public long templateId;
        public int winNum;
        /** "yyyy-MM-dd HH:mm:ss" and the same in ms. */
        public String lotteryTime = "";
        public long endTime;
        public String shopLink = "", productPic = "";
        /** Participant -> the user whose share brought them. */
        public final Map<Long, Long> partakers = new LinkedHashMap<>();
        public final List<Long> winners = new ArrayList<>();
        /** Winners whose prize the owner has marked sent (UPDATE_WINNER_STATUS). */
        public final java.util.Set<Long> delivered = new java.util.HashSet<>();
        public boolean drawn;
        /** Group labels it was shared to. */
        public final List<Long> labels = new ArrayList<>();

        Lottery(long id, long ownerId, long groupId) {
            this.id = id;
            this.ownerId = ownerId;
            this.groupId = groupId;
        }
    }

    public final Map<Long, Packet> packets = new LinkedHashMap<>();
    public final Map<Long, Template> templates = new LinkedHashMap<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public final Map<Long, Lottery> lotteries = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextPacket = 1001, nextTemplate = 1, nextOrder = 5001, nextLottery = 1;
    final TszServer server;

    RedPackets(TszServer s) {
        server = s;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** "12.5" yuan -> 1250 cents; -1 when not a number. */
    public static long cents(String yuan) {
        try {
            return new java.math.BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
        } catch (Exception e) {
            return -1;
        }
    }

    public static double yuan(long cents) {
        return cents / 100.0;
    }

    public Packet packet(long id) {
        Packet p = packets.get(id);
        if (p == null) throw new TszServer.Fail(100060, "红包不存在");
        return p;
    }

    public Lottery lottery(long id) {
        Lottery l = lotteries.get(id);
        if (l == null) throw new TszServer.Fail(100061, "抽奖不存在");
        return l;
    }

    /** A new, not yet paid packet; pay() puts money in it. */
    public Packet create(long senderId, int type) {
        Packet p = new Packet(nextPacket++, senderId, type);
        packets.put(p.id, p);
        return p;
    }

    public Lottery createLottery(long ownerId, long groupId) {
        Lottery l = new Lottery(nextLottery++, ownerId, groupId);
        lotteries.put(l.id, l);
        return l;
    }

    /**
     * Pays cents for count more shares of p. Balance: needs the payer's payment password and enough
     * balance, then debits it and fills the packet (PAID). WeChat: records an Order and answers WX_ORDER;
     * the packet fills only if that order is paid, which the stand-in never reports.
     */
    public int pay(Packet p, Accounts.User payer, int payType, String payPwd, long cents, int count) {
        if (payType == PAY_WX) {
            Order o = new Order(nextOrder++, p, cents, count);
            orders.put(o.id, o);
            return WX_ORDER;
        }
        if (payer.payPwd == null || !payer.payPwd.equals(payPwd)) return WRONG_PWD;
        if (payer.balance < cents) return SHORT;
        payer.balance -= cents;
        server.wallet.record(payer.id, cents, Wallet.sendType(p.type), p.acceptId);
        fill(p, cents, count, payType);
        return PAID;
    }

    void fill(Packet p, long cents, int count, int payType) {
        p.amount += cents;
        p.left += cents;
        p.count += count;
        p.leftCount += count;
        p.paid = true;
        p.payType = payType;
    }

    /** The last WeChat order made for p, or null. */
    public Order orderOf(Packet p) {
        Order last = null;
        for (Order o : orders.values()) if (o.packet == p) last = o;
        return last;
    }

    /**
     * One share of p for userId, credited to their balance: equal shares for a normal packet, a random
     * split (at least one cent each) for the others; null when the user already grabbed or none is left.
     */
    public Grab grab(Packet p, long userId, int channel) {
        if (!p.paid || p.leftCount <= 0 || p.left <= 0 || p.grabOf(userId) != null) return null;
        long share;
        if (p.leftCount == 1) {
            share = p.left;
        } else if (p.type == NORMAL || p.type == PRIVATE) {
            share = p.left / p.leftCount;
        } else {
            // random in [1, 2 * mean], leaving at least a cent for each share after this one
            long max = Math.min(2 * p.left / p.leftCount, p.left - (p.leftCount - 1));
            share = 1 + (max > 1 ? (long) (random.nextDouble() * max) : 0);
            share = Math.min(Math.max(share, 1), max);
        }
        p.left -= share;
        p.leftCount--;
        Grab g = new Grab(userId, share, channel);
        p.grabs.add(g);
        Accounts.User u = server.accounts.users.get(userId);
        if (u != null) u.balance += share;
        if (u != null) server.wallet.record(u.id, share, Wallet.grabType(p.type), p.senderId);
        return g;
    }

    /** Saves a template: updates templateId when it is the user's, else makes a new one. */
    public Template saveTemplate(long userId, int type, long templateId, Content c) {
        Template t = templates.get(templateId);
        if (t == null || t.userId != userId) {
            t = new Template(nextTemplate++, userId, type);
            templates.put(t.id, t);
        }
        t.copy(c);
        return t;
    }

    public List<Template> templates(long userId, int type) {
        List<Template> out = new ArrayList<>();
        for (Template t : templates.values()) if (t.userId == userId && t.type == type) out.add(t);
        return out;
    }

    /** Packets userId sent, newest first. */
    public List<Packet> sentBy(long userId) {
        List<Packet> out = new ArrayList<>();
        for (Packet p : packets.values()) if (p.senderId == userId && p.paid) out.add(p);
        Collections.reverse(out);
        return out;
    }

    /** Paid packets with shares in the platform pool of cityId (0: any city). */
    public List<Packet> pool(long cityId) {
        List<Packet> out = new ArrayList<>();
        for (Packet p : packets.values()) {
            if (p.paid && p.poolCount > 0 && p.leftCount > 0 && (cityId == 0 || p.cityId == cityId)) out.add(p);
        }
        return out;
    }

    /**
     * GET_SHARE_URL for a packet (shareType 25 ad, 26 normal, 27 lucky, 28 private; tranId = its id) or
     * a lottery (30): fills the reply's title/content/count/subCount from it and records the channel;
     * an ad shared to platform 9 goes into the sender's group feed for the labels chosen.
     */
    public void onShare(Accounts.User u, Req r, Map<String, Object> reply) {
        int type = r.i("shareType", 0);
        int platform = r.i("platform", 0);
        if (type == 30) {
            Lottery l = lotteries.get(r.l("tranId", 0));
            if (l == null) return;
            reply.put("title", l.title);
            reply.put("content", l.content);
            if (!l.pics.isEmpty()) reply.put("thumb", l.pics.get(0));
            reply.put("count", l.partakers.size());
            return;
        }
        if (type < 25 || type > 28) return;
        Packet p = packets.get(r.l("tranId", 0));
        // the sender, or a member who grabbed it and shares it on (the ad's share-to-earn)
        if (p == null || p.senderId != u.id && p.grabOf(u.id) == null) throw new TszServer.Fail(100060, "红包不存在");
        reply.put("title", p.title.isEmpty() ? p.brandContent : p.title);
        reply.put("content", p.brandContent.isEmpty() ? p.content : p.brandContent);
        if (!p.pics.isEmpty()) reply.put("thumb", p.pics.get(0));
        reply.put("count", p.count);
        reply.put("subCount", Math.max(0, p.leftCount - p.poolCount));
        if (!p.channels.contains(platform)) p.channels.add(platform);
        if (type == 25 && platform == 9) {
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            if (g.ownerId != u.id) throw new TszServer.Fail(100077, "只能发到自己的群");
            p.labels.clear();
            for (String id : r.str("labelIds", "0").split(",")) if (!id.isBlank()) p.labels.add(Long.parseLong(id.trim()));
            p.groupId = g.id;
            server.groups.post(g, 10, p.brandContent, p.id, p.id, r.str("labelIds", "0"));
        }
    }

    /** Draws lottery l once its time has come: winNum winners among the partakers. */
    public void drawIfDue(Lottery l) {
        if (l.drawn || System.currentTimeMillis() < l.endTime) return;
        List<Long> who = new ArrayList<>(l.partakers.keySet());
        Collections.shuffle(who, random);
        l.winners.addAll(who.subList(0, Math.min(l.winNum, who.size())));
        l.drawn = true;
    }
}
