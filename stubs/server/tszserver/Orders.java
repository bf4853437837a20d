package tszserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hot-goods orders, shared by the buyer's "my orders" and the seller's sales orders. The buyer pays
 * from the balance when ordering; the money stays with the order until the buyer confirms receipt
 * (then it goes to the seller) or the seller agrees to a refund (then it goes back to the buyer).
 * Goods are the rows of Home.goods (TszHotModel fields, amounts in yuan).
 */
public class Orders {

    /** orderState as OrderModel reads it. */
    public static final int PAID = 1, DELIVERED = 2, RECEIVED = 3, REFUND_ASKED = 4, REFUNDED = 5;

    public static class Order {
        public final long id, buyerId, sellerId, groupId, productId;
        public final int num;
        public final long unitCents, postageCents;
        public final String createTime = now();
        public String remarks = "", productContent = "", productName = "", productPic = "";
        public int state = PAID;
        /** The state a refund request came from (a cancelled request goes back to it). */
        public int stateBeforeRefund;
        public boolean buyerDeleted;
        /** The buyer's review (null until reviewed), its pictures and time; isPraise 1 praised, 2 not, 0 not judged yet. */
        public String reviewSub, reviewTime;
        public final List<String> reviewPics = new ArrayList<>();
        public int isPraise;
        /** Praise red packet paid for the review, in cents. */
        public long redCents;

        Order(long id, long buyerId, long sellerId, long groupId, long productId, int num, long unitCents, long postageCents) {
            this.id = id;
            this.buyerId = buyerId;
            this.sellerId = sellerId;
            this.groupId = groupId;
            this.productId = productId;
            this.num = num;
            this.unitCents = unitCents;
            this.postageCents = postageCents;
        }

        public long total() {
            return unitCents * num + postageCents;
        }

        /** OrderModel.isReview: 0 not reviewed, 1 reviewed and praised, 2 reviewed. */
        public int isReview() {
            return reviewSub == null ? 0 : isPraise == 1 ? 1 : 2;
        }
    }

    public final Map<Long, Order> orders = new LinkedHashMap<>();
    /** WeChat orders for goods (orderId -> product); the stand-in never pays them. */
    public final Map<Long, Long> unpaid = new LinkedHashMap<>();
    private long nextId = 20001;
    private final TszServer server;

    Orders(TszServer s) {
        server = s;
        // HOT_GOODS_PAY: buy orderNum of productId from the balance (3) with the payment password; WeChat (1) stays unpaid
        s.on("payment/payExplosion/2.5/pay_explosion.do", this::pay);
        // MY_ORDER_LIST: the buyer's orders; orderState 0 all, 1 paid, 2 delivered, 3 received, 4 refunds
        s.on("WebBusi/myOrderInfo/2.5/get_myOrder_List.do", r -> {
            Accounts.User u = r.user();
            int tab = r.i("orderState", 0);
            List<Object> rows = new ArrayList<>();
            for (Order o : newestFirst()) {
                if (o.buyerId != u.id || o.buyerDeleted) continue;
                boolean in = tab == 0 || tab == o.state || tab == REFUND_ASKED && o.state == REFUNDED;
                if (in) rows.add(json(o, false));
            }
            Map<String, Object> page = TszServer.page(rows, r, 20);
            page.put("count", rows.size());
            return page;
        });
        // GET_MYORDER_REDDOT: counts per tab ("3": not yet reviewed); the buyer has now seen the changes
        s.on("WebBusi/myOrderInfo/2.5/get_myOrder_redDot.do", r -> {
            Accounts.User u = r.user();
            long groupId = r.l("groupId", 0);
            int[] n = new int[5];
            for (Order o : orders.values()) {
                if (o.buyerId != u.id || o.buyerDeleted || groupId != 0 && o.groupId != groupId) continue;
                if (o.state == RECEIVED && o.reviewSub != null || o.state == REFUNDED) continue;
                n[o.state]++;
            }
            u.orderDot = 0;
            return Json.obj("1", n[1], "2", n[2], "3", n[3], "4", n[4]);
        });
        // APPLY_REFUND: a paid order not yet delivered
        s.on("WebBusi/myOrderInfo/2.5/apply_refund.do", r -> {
            Order o = bought(r, PAID);
            o.stateBeforeRefund = o.state;
            o.state = REFUND_ASKED;
            return null;
        });
        // CANCEL_REFUND
        s.on("WebBusi/myOrderInfo/2.5/cancel_refund.do", r -> {
            Order o = bought(r, REFUND_ASKED);
            o.state = o.stateBeforeRefund;
            return null;
        });
        // SURE_SIGN: receipt confirmed, the money goes to the seller
        s.on("WebBusi/myOrderInfo/2.5/confirm_order.do", r -> {
            Order o = bought(r, DELIVERED);
            o.state = RECEIVED;
            server.wallet.credit(server.accounts.users.get(o.sellerId), o.total(), Wallet.GOODS_INCOME, o.buyerId);
            return null;
        });
        // DELETE_ORDER: only finished orders (received or refunded) leave the buyer's list
        s.on("WebBusi/myOrderInfo/2.5/del_order.do", r -> {
            Order o = bought(r, 0);
            if (o.state != RECEIVED && o.state != REFUNDED) throw new TszServer.Fail(100302, "订单未完成，不能删除");
            o.buyerDeleted = true;
            return null;
        });
        // REVIEW_ORDER: once, after receipt; reviewPic is comma-joined urls
        s.on("WebBusi/myOrderInfo/2.5/review_order.do", r -> {
            Order o = bought(r, RECEIVED);
            if (o.reviewSub != null) throw new TszServer.Fail(100303, "已经评价过了");
            String sub = r.str("reviewSub", "").trim();
            if (sub.isEmpty()) throw new TszServer.Fail(100304, "请输入评价内容");
            o.reviewSub = sub;
            o.reviewTime = now();
            for (String pic : r.str("reviewPic", "").split(",")) if (!pic.isBlank()) o.reviewPics.add(pic.trim());
            return null;
        });
        // WAITER_LIST: the shop's waiters on duty (the owner first), as WaiterInfoModel and WaiterModel read them
        s.on("WebBusi/myOrderInfo/2.5/waiter_list.do", r -> {
            r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            List<Long> ids = new ArrayList<>();
            if (server.myGroup.waiter(g, g.ownerId).on) ids.add(g.ownerId);
            ids.addAll(g.waiters);
            List<Object> rows = new ArrayList<>();
            for (long id : ids) {
                MyGroup.Waiter w = server.myGroup.waiter(g, id);
                Accounts.User u = server.accounts.users.get(id);
                String name = w.name.isEmpty() ? u.nickName : w.name, pic = w.pic.isEmpty() ? u.headPic : w.pic;
                rows.add(Json.obj("groupId", g.id, "waiterId", id, "waiterName", name, "waiterPic", pic,
                        "userId", id, "remarks", name, "headPic", pic));
            }
            return rows;
        });
        // GET_REVIEW_DETAIL: the buyer's own review, or (userId naming the buyer) one of the seller's orders
        s.on("WebBusi/myOrderInfo/2.5/get_review_detail.do", r -> {
            Order o = orders.get(r.l("orderId", 0));
            if (o == null || o.sellerId != r.user().id || o.buyerId != r.l("userId", 0)) o = bought(r, 0);
            if (o.reviewSub == null) throw new TszServer.Fail(100305, "还没有评价");
            return Json.obj("createTime", o.reviewTime, "isPraise", o.isPraise, "productName", o.productName,
                    "productPic", o.productPic, "redAmount", Wallet.yuan(o.redCents), "reviewSub", o.reviewSub,
                    "reviewPics", o.reviewPics);
        });
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static long cents(Object yuan) {
        return yuan instanceof Number n ? Math.round(n.doubleValue() * 100) : 0;
    }

    /** A hot-goods row of Home.goods by id, or null. */
    public Map<String, Object> product(long id) {
        for (Map<String, Object> g : server.home.goods) if (Home.num(g, "id") == id) return g;
        return null;
    }

    public Order order(long id) {
        Order o = orders.get(id);
        if (o == null) throw new TszServer.Fail(100300, "订单不存在");
        return o;
    }

    /** The asking buyer's order named by orderId, in state (0: any). */
    private Order bought(Req r, int state) {
        Accounts.User u = r.user();
        Order o = orders.get(r.l("orderId", 0));
        if (o == null || o.buyerId != u.id || o.buyerDeleted) throw new TszServer.Fail(100300, "订单不存在");
        if (state != 0 && o.state != state) throw new TszServer.Fail(100301, "订单状态已改变，请刷新");
        return o;
    }

    public List<Order> newestFirst() {
        List<Order> out = new ArrayList<>(orders.values());
        java.util.Collections.reverse(out);
        return out;
    }

    /** What the group's goods have earned (orders received), in cents. */
    public long earnings(long groupId) {
        long sum = 0;
        for (Order o : orders.values()) if (o.groupId == groupId && o.state == RECEIVED) sum += o.total();
        return sum;
    }

    public long earningsOf(long sellerId) {
        long sum = 0;
        for (Order o : orders.values()) if (o.sellerId == sellerId && o.state == RECEIVED) sum += o.total();
        return sum;
    }

    /** Seller side: the goods went out. */
    public void deliver(Order o) {
        if (o.state != PAID) throw new TszServer.Fail(100301, "订单状态已改变，请刷新");
        o.state = DELIVERED;
        server.accounts.users.get(o.buyerId).orderDot++;
    }

    /** Seller side: refund agreed, the money goes back to the buyer. */
    public void refund(Order o) {
        if (o.state != REFUND_ASKED) throw new TszServer.Fail(100301, "订单状态已改变，请刷新");
        o.state = REFUNDED;
        Accounts.User buyer = server.accounts.users.get(o.buyerId);
        server.wallet.credit(buyer, o.total(), Wallet.GOODS_REFUND, o.sellerId);
        buyer.orderDot++;
    }

    /** An order as OrderModel reads it; the buyer sees the shop (group), the seller sees the buyer. */
    public Map<String, Object> json(Order o, boolean sellerView) {
        Groups.Group g = server.groups.groups.get(o.groupId);
        Accounts.User buyer = server.accounts.users.get(o.buyerId);
        return Json.obj("orderId", String.valueOf(o.id), "createTime", o.createTime, "orderState", o.state,
                "headPic", sellerView ? buyer.headPic : g == null ? "" : g.logoUrl,
                "nickname", sellerView ? buyer.nickName : g == null ? "" : g.brandContent,
                "orderNum", o.num, "productAmount", Wallet.yuan(o.unitCents), "postageAmount", Wallet.yuan(o.postageCents),
                "sumAmount", Wallet.yuan(o.total()), "productContent", o.productContent, "productPic", o.productPic,
                "userId", o.buyerId, "remarks", o.remarks, "isReview", o.isReview(),
                "redAmount", Wallet.yuan(o.redCents), "groupId", o.groupId);
    }

    private Object pay(Req r) {
        Accounts.User u = r.user();
        Map<String, Object> p = product(r.l("productId", 0));
        if (p == null || Home.num(p, "status") != 0) throw new TszServer.Fail(100306, "商品已下架");
        long seller = Home.num(p, "userId"), groupId = Home.num(p, "groupId");
        if (seller == u.id) throw new TszServer.Fail(100307, "不能购买自己的商品");
        int num = r.i("orderNum", 0);
        if (num < 1) throw new TszServer.Fail(100308, "请选择购买数量");
        int payType = r.i("payType", 0);
        if (payType == 1) {
            long id = nextId++;
            unpaid.put(id, Home.num(p, "id"));
            return Json.obj("code", 0, "orderId", id, "partnerId", "stand-in", "prepayId", "wx" + id, "msg", "");
        }
        if (payType != 3) throw new TszServer.Fail(100309, "同商卡余额不足");
        if (!server.wallet.pwdOk(u, r.str("payPwd"))) return Wallet.wrongPwd();
        Order o = new Order(nextId++, u.id, seller, groupId, Home.num(p, "id"), num,
                cents(p.get("productAmount")), cents(p.get("postageAmount")));
        server.wallet.debit(u, o.total(), Wallet.BUY_GOODS, seller);
        o.remarks = r.str("remarks", "");
        o.productContent = String.valueOf(p.getOrDefault("productContent", ""));
        o.productName = String.valueOf(p.getOrDefault("productName", o.productContent));
        Object pic = p.get("productPic"), pics = p.get("productPics");
        if ((pic == null || "".equals(pic)) && pics instanceof List<?> l && !l.isEmpty()) pic = l.get(0);
        o.productPic = pic == null ? "" : pic.toString();
        orders.put(o.id, o);
        p.put("saleNum", Home.num(p, "saleNum") + num);
        return Json.obj("code", 0, "orderId", String.valueOf(o.id), "msg", "");
    }
}
