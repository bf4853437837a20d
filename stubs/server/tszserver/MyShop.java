package tszserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group owner's shop: hot goods (rows of Home.goods), the sales side of Orders, the buyers'
 * reviews and their praise red packets, personal and store certification, the store page, and the
 * delivery of lottery prizes.
 */
public class MyShop {

    /** Hot goods a group may have on sale at once. */
    public static final int MAX_ON_SALE = 3;
    /** Hot-goods status: 0 on sale, 1 off the shelf (history). */
    public static final int ON_SALE = 0, OFF_SHELF = 1;
    /** Store kinds (the group's authType once certified). */
    public static final int ENTITY_STORE = 2, WEB_STORE = 3;
    /** Audit state of a store certification, as the shop pages read it. */
    public static final int REVIEWING = 1, REFUSED = 2, CERTIFIED = 3;

    /** A user's real-name certification. */
    public static class Person {
        public String userName = "", cardNo = "", phone = "";
        public final List<String> pics = new ArrayList<>();
    }

    /** A group's store certification (StoreAuthInfoModel fields). */
    public static class Store {
        public final long id;
        public int type, auditState;
        public long storeType, province, city, area;
        public String companyName = "", storeName = "", phone = "", businessTime = "", webPlatform = "",
                storeLink = "", address = "", updateTime = "";
        public final List<String> pics = new ArrayList<>();

        Store(long id) {
            this.id = id;
        }
    }

    public final Map<Long, Person> persons = new LinkedHashMap<>();
    public final Map<Long, Store> stores = new LinkedHashMap<>();
    private final StartData.Table regions;
    private final TszServer server;
    private long nextProduct = 1, nextStore = 1;

    MyShop(TszServer s) {
        server = s;
        regions = new StartData.Table(s.dataDir.resolve("regions.tsv"));

        // hot goods
        // GET_EXPLOSION_LIST: a seller's goods on sale (in one group when groupId is given)
        s.on("WebBusi/explosionInfo/2.5/get_explosion_list.do", r -> goodsPage(r, ON_SALE));
        // GET_EXPLOSION_OLDLIST: the seller's goods taken off the shelf
        s.on("WebBusi/explosionInfo/2.5/get_explosion_oldlist.do", r -> {
            if (r.user().id != r.l("userId", 0)) throw new TszServer.Fail(100415, "只有群主可以操作");
            return goodsPage(r, OFF_SHELF);
        });
        // GET_EXPLOSION: one product; a buyer's look counts as a browse
        s.on("WebBusi/explosionInfo/2.5/get_explosion.do", r -> {
            Accounts.User u = r.userOrNull();
            Map<String, Object> p = product(r.l("productId", 0));
            if (u == null || u.id != Home.num(p, "userId")) p.put("browseNum", Home.num(p, "browseNum") + 1);
            return fresh(p);
        });
        // SAVE_EXPLOSION: new goods, on sale at once
        s.on("WebBusi/explosionInfo/2.5/save_explosion.do", r -> {
            Groups.Group g = certified(r);
            if (onSale(g.id, 0) >= MAX_ON_SALE) throw new TszServer.Fail(100500, "最多同时上架" + MAX_ON_SALE + "件商品");
            Map<String, Object> p = Json.obj("id", nextProduct++, "groupId", g.id, "userId", g.ownerId,
                    "status", ON_SALE, "saleNum", 0, "browseNum", 0, "praiseNum", 0, "createTime", RedPackets.now());
            fill(p, r);
            server.home.goods.add(p);
            return fresh(p);
        });
        // UPDATE_EXPLOSION: edit; status 0 puts it (back) on sale, 1 keeps it off
        s.on("WebBusi/explosionInfo/2.5/update_explosion.do", r -> {
            Groups.Group g = certified(r);
            Map<String, Object> p = own(g, r.l("productId", 0));
            int status = r.i("status", OFF_SHELF) == ON_SALE ? ON_SALE : OFF_SHELF;
            if (status == ON_SALE && onSale(g.id, Home.num(p, "id")) >= MAX_ON_SALE) {
                throw new TszServer.Fail(100500, "最多同时上架" + MAX_ON_SALE + "件商品");
            }
            fill(p, r);
            p.put("status", status);
            return fresh(p);
        });
        // SHELVES_EXPLOSION: status 1 takes the goods off the shelf, 0 puts them back
        s.on("WebBusi/explosionInfo/2.5/shelves_explosion.do", r -> {
            Groups.Group g = owned(r);
            Map<String, Object> p = own(g, r.l("productId", 0));
            int status = r.i("status", OFF_SHELF) == ON_SALE ? ON_SALE : OFF_SHELF;
            if (status == ON_SALE && onSale(g.id, Home.num(p, "id")) >= MAX_ON_SALE) {
                throw new TszServer.Fail(100500, "最多同时上架" + MAX_ON_SALE + "件商品");
            }
            p.put("status", status);
            return null;
        });
        // DEL_EXPLOSION: only goods off the shelf
        s.on("WebBusi/explosionInfo/2.5/del_explosion.do", r -> {
            Groups.Group g = owned(r);
            Map<String, Object> p = own(g, r.l("productId", 0));
            if (Home.num(p, "status") == ON_SALE) throw new TszServer.Fail(100501, "请先下架商品");
            server.home.goods.remove(p);
            return null;
        });

        // sales orders
        // GET_EXPLOSIONORDER_REDDOT, by the order screen's tabs: "1" to send, "2" sent, "3" refunds asked,
        // "4" received with a review to audit
        s.on("WebBusi/explosionOrder/2.5/get_explosionOrder_redDot.do", r -> {
            Groups.Group g = owned(r);
            int[] n = new int[5];
            for (Orders.Order o : server.orders.orders.values()) {
                if (o.groupId != g.id) continue;
                if (o.state == Orders.PAID) n[1]++;
                if (o.state == Orders.DELIVERED) n[2]++;
                if (o.state == Orders.REFUND_ASKED) n[3]++;
                if (o.state == Orders.RECEIVED && o.reviewSub != null && o.isPraise == 0) n[4]++;
            }
            return Json.obj("1", n[1], "2", n[2], "3", n[3], "4", n[4]);
        });
        // GET_EXPLOSION_ORDER: orderState 0 all, 1 to send, 2 sent, 3 refunds (asked or done), 4 received,
        // as OrderFragment numbers its tabs
        s.on("WebBusi/explosionOrder/2.5/get_explosionOrder_list.do", r -> {
            Groups.Group g = owned(r);
            int tab = r.i("orderState", 0);
            int state = tab == 3 ? Orders.REFUND_ASKED : tab == 4 ? Orders.RECEIVED : tab;
            List<Object> rows = new ArrayList<>();
            for (Orders.Order o : server.orders.newestFirst()) {
                if (o.groupId != g.id) continue;
                if (tab == 0 || state == o.state || state == Orders.REFUND_ASKED && o.state == Orders.REFUNDED) {
                    rows.add(server.orders.json(o, true));
                }
            }
            return TszServer.page(rows, r, 20);
        });
        // CONFIRM_EXPLOSION_ORDER: the goods went out
        s.on("WebBusi/explosionOrder/2.5/confirm_explosionOrder.do", r -> {
            server.orders.deliver(sold(r));
            return null;
        });
        // CONFIRM_REFUND: the refund the buyer asked for is agreed
        s.on("WebBusi/explosionOrder/2.5/confirm_refund.do", r -> {
            server.orders.refund(sold(r));
            return null;
        });

        // reviews
        // GET_REVIEW_LIST: type 0 waiting for the owner's verdict, 1 favourable, 2 not (as isPraise)
        s.on("WebBusi/explosionReview/2.5/get_review_list.do", r -> {
            Groups.Group g = owned(r);
            int isPraise = r.i("type", 0);
            List<Object> rows = new ArrayList<>();
            for (Orders.Order o : server.orders.newestFirst()) {
                if (o.groupId == g.id && o.reviewSub != null && o.isPraise == isPraise) rows.add(review(o));
            }
            return TszServer.page(rows, r, 20);
        });
        // EXPLOSION_REVIEW_AUDIT: isPraise 1 favourable (the buyer gets the product's praise red packet, paid
        // from the owner's balance and sent to the buyer's private chat as a goods packet; code 1 when the
        // balance is short), 2 not
        s.on("WebBusi/explosionReview/2.5/explosion_review_audit.do", r -> {
            Groups.Group g = owned(r);
            Orders.Order o = reviewed(g, r.l("reviewId", 0));
            if (o.isPraise != 0) throw new TszServer.Fail(100502, "该评价已审核");
            int verdict = r.i("isPraise", 0);
            if (verdict != 1 && verdict != 2) throw new TszServer.Fail(100503, "审核结果错误");
            if (verdict == 1) {
                long cents = praiseCents(o);
                Accounts.User owner = server.accounts.users.get(g.ownerId);
                if (owner.balance < cents) return Json.obj("code", 1);
                if (cents > 0) {
                    server.wallet.debit(owner, cents, Wallet.sendType(RedPackets.REVIEW), o.buyerId);
                    RedPackets.Packet p = server.redPackets.create(owner.id, RedPackets.REVIEW);
                    p.acceptId = o.buyerId;
                    p.groupId = g.id;
                    p.channelId = p.id;
                    p.reviewId = o.id;
                    p.title = o.productContent;
                    server.redPackets.fill(p, cents, 1, RedPackets.PAY_BALANCE);
                    PrivateChats.Msg m = server.privateChats.add(owner.id, o.buyerId, g.id, 1, PrivateChats.GOODS_RED, o.productContent);
                    m.redId = p.id;
                    m.amount = cents;
                }
                o.redCents = cents;
                Map<String, Object> p = server.orders.product(o.productId);
                if (p != null) p.put("praiseNum", Home.num(p, "praiseNum") + 1);
            }
            o.isPraise = verdict;
            return Json.obj("code", 0);
        });
        // REVIEWRED_PREVIEW_INFO: what a favourable-review packet shows, by reviewId or by the packet (redId)
        s.on("payment/reviewOrder/2.5/reviewRed_preview_info.do", r -> {
            r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            long reviewId = r.l("reviewId", 0);
            if (reviewId == 0) reviewId = server.redPackets.packet(r.l("redId", 0)).reviewId;
            Orders.Order o = reviewed(g, reviewId);
            Map<String, Object> p = server.orders.product(o.productId);
            Accounts.User buyer = server.accounts.users.get(o.buyerId);
            List<Object> pics = new ArrayList<>();
            if (p != null && p.get("productPics") instanceof List<?> l) pics.addAll(l);
            if (pics.isEmpty() && !o.productPic.isEmpty()) pics.add(o.productPic);
            return Json.obj("productPic", pics, "productContent", o.productContent,
                    "shopLink", server.myGroup.shopLink(g.id), "videoUrl", p == null ? "" : p.get("videoUrl"),
                    "headPic", buyer.headPic, "nickName", buyer.nickName, "reviewSub", o.reviewSub);
        });

        // certification
        // GET_CERTIFICATION_LIST: storeState / personState 0 none, 1 reviewing, 2 certified, 3 refused; type 2 or 3
        s.on("WebBusi/certification/2.5/getCertificationList.do", r -> {
            r.user();
            Groups.Group g = server.groups.group(r.l("groupId", 0));
            Store st = stores.get(g.id);
            int storeState = st == null ? 0 : switch (st.auditState) {
                case CERTIFIED -> 2;
                case REFUSED -> 3;
                default -> 1;
            };
            int type = st != null ? st.type : g.authType == WEB_STORE ? WEB_STORE : ENTITY_STORE;
            return Json.obj("storeState", storeState, "personState", persons.containsKey(g.ownerId) ? 2 : 0,
                    "id", st == null ? 0 : st.id, "type", type);
        });
        // GET_PERSONCERTIFICATION_INFO: the asker's own (no data when none)
        s.on("WebBusi/certification/2.5/getPersonCertificationInfo.do", r -> {
            Person p = persons.get(r.user().id);
            if (p == null) return null;
            return Json.obj("userName", p.userName, "cardNo", p.cardNo, "phone", p.phone, "cardPicUrl", p.pics,
                    "auditState", 2);
        });
        // SAVE_PERSONCERTIFICATION_INFO: name, a valid ID card number, its three pictures, the phone and its SMS code (type 5)
        s.on("WebBusi/certification/2.5/savePersonCertificationInfo.do", r -> {
            Accounts.User u = r.user();
            String phone = r.str("phone", "");
            if (!server.accounts.checkCode("5", phone, r.str("mobileCode"))) throw new TszServer.Fail(100011, "验证码错误");
            Person p = person(r.str("userName", ""), r.str("cardNo", ""), r.str("picUrl", ""), 3);
            p.phone = phone;
            persons.put(u.id, p);
            return null;
        });
        // GET_STORE_CERTIFICATION_INFO
        s.on("WebBusi/certification/2.5/getStoreCertificationInfo.do", r -> {
            Store st = stores.get(owned(r).id);
            return st == null ? null : storeJson(st);
        });
        // SAVE_STORE_CERTIFICATION_INFO: the store (with the owner's identity the first time); reviewed at once
        s.on("WebBusi/certification/2.5/saveStoreCertificationInfo.do", this::saveStore);
        // GET_DICTREGION: provinces (no parentId), or the regions under parentId
        s.on("WebBusi/certification/2.5/getDictRegion.do", r -> {
            long parent = r.l("parentId", 0);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> row : regions.rows) {
                if (Home.num(row, "parentId") == parent) {
                    out.add(Json.obj("id", row.get("id"), "label", row.get("name"), "name", row.get("name")));
                }
            }
            return out;
        });
        // UPDATE_STORE_INFO, UPDATE_ENTITY_STORE_INFO: the certified entity store's page
        s.on("WebBusi/certification/2.5/updateStoreInfo.do", this::updateStorePage);
        s.on("WebBusi/certification/2.5/updateEntityStoreInfo.do", this::updateStorePage);

        // UPDATE_WINNER_STATUS: the owner marks a lottery prize sent (isSend 1) or not
        s.on("WebBusi/lottery/2.5/update_winnerStatus.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Lottery l = server.redPackets.lottery(r.l("lotteryId", 0));
            if (l.ownerId != u.id) throw new TszServer.Fail(100415, "只有群主可以操作");
            long winner = r.l("userId", 0);
            if (!l.winners.contains(winner)) throw new TszServer.Fail(100504, "该用户没有中奖");
            if (r.i("isSend", 0) == 1) l.delivered.add(winner);
            else l.delivered.remove(winner);
            return null;
        });
    }

    /** The group named by groupId, when the asker owns it. */
    private Groups.Group owned(Req r) {
        return server.myGroup.owned(r);
    }

    /**
     * As owned(), or, with busiId (a store certification in store-auth mode), the group opened
     * for that shop while nobody owns it: the asker is claiming it. Null for groupId 0: the
     * asker is creating a group.
     */
    private Groups.Group ownedOrClaimed(Req r) {
        if (r.l("groupId", 0) == 0) {
            r.user();
            return null;
        }
        Groups.Group g = server.groups.groups.get(r.l("groupId", 0));
        if (g != null && g.ownerId == 0 && !g.busiId.isEmpty() && g.busiId.equals(r.str("busiId"))) {
            r.user();
            return g;
        }
        return owned(r);
    }

    /** As owned(), and the group's store is certified (entity or web). */
    private Groups.Group certified(Req r) {
        Groups.Group g = owned(r);
        if (!g.isAuth || g.authType != ENTITY_STORE && g.authType != WEB_STORE) {
            throw new TszServer.Fail(100505, "请先完成店铺认证");
        }
        return g;
    }

    Map<String, Object> product(long id) {
        Map<String, Object> p = server.orders.product(id);
        if (p == null) throw new TszServer.Fail(100506, "商品不存在");
        return p;
    }

    private Map<String, Object> own(Groups.Group g, long id) {
        Map<String, Object> p = product(id);
        if (Home.num(p, "groupId") != g.id) throw new TszServer.Fail(100506, "商品不存在");
        return p;
    }

    private int onSale(long groupId, long except) {
        int n = 0;
        for (Map<String, Object> p : server.home.goods) {
            if (Home.num(p, "groupId") == groupId && Home.num(p, "status") == ON_SALE && Home.num(p, "id") != except) n++;
        }
        return n;
    }

    /** A product with its group's current name, logo, industry and city. */
    private Map<String, Object> fresh(Map<String, Object> p) {
        Groups.Group g = server.groups.groups.get(Home.num(p, "groupId"));
        if (g != null) {
            Map<String, Object> city = server.startData.city(g.cityId);
            p.put("groupName", g.brandContent);
            p.put("logoUrl", g.logoUrl);
            p.put("industry", String.valueOf(g.industryId));
            p.put("industryName", server.groups.industryName(g.industryId));
            p.put("cityName", city == null ? "" : city.get("label"));
        }
        return p;
    }

    private Object goodsPage(Req r, int status) {
        long seller = r.l("userId", 0), groupId = r.l("groupId", 0);
        List<Object> rows = new ArrayList<>();
        for (int i = server.home.goods.size() - 1; i >= 0; i--) {
            Map<String, Object> p = server.home.goods.get(i);
            if (Home.num(p, "userId") != seller || Home.num(p, "status") != status) continue;
            if (groupId != 0 && Home.num(p, "groupId") != groupId) continue;
            rows.add(fresh(p));
        }
        Map<String, Object> page = TszServer.page(rows, r, 20);
        page.put("count", rows.size());
        return page;
    }

    /** The product fields of a save or update, checked. Amounts in yuan. */
    private void fill(Map<String, Object> p, Req r) {
        String content = r.str("productContent", "").trim();
        if (content.isEmpty()) throw new TszServer.Fail(100507, "请填写商品描述");
        double price = r.params.containsKey("productAmount") ? yuan(r, "productAmount") : -1;
        if (price <= 0) throw new TszServer.Fail(100508, "请填写商品价格");
        List<String> pics = new ArrayList<>();
        for (String pic : r.str("productPic", "").split(",")) if (!pic.isBlank()) pics.add(pic.trim());
        if (pics.isEmpty()) throw new TszServer.Fail(100509, "请上传商品图片");
        int isFree = r.i("isFree", 0) == 1 ? 1 : 0;
        double postage = isFree == 1 ? yuan(r, "postageAmount") : 0;
        if (postage < 0) throw new TszServer.Fail(100510, "邮费不正确");
        int isPraiseRed = r.i("isPraiseRed", 0) == 1 ? 1 : 0;
        int praiseType = r.i("praiseRedType", 0) == 1 ? 1 : 0;
        double praise = isPraiseRed == 1 ? yuan(r, "praiseRedAmount") : 0;
        if (isPraiseRed == 1 && (praise <= 0 || praiseType == 0 && praise > 100 || praiseType == 1 && praise > price)) {
            throw new TszServer.Fail(100511, "好评红包金额不正确");
        }
        String video = r.str("videoUrl", "").trim();
        p.put("productContent", content);
        p.put("productName", content);
        p.put("productAmount", price);
        p.put("isFree", isFree);
        p.put("postageAmount", postage);
        p.put("isPraiseRed", isPraiseRed);
        p.put("praiseRedType", isPraiseRed == 1 ? praiseType : 0);
        p.put("praiseRedAmount", praise);
        p.put("videoUrl", video);
        p.put("productPics", pics);
        p.put("productPic", pics.get(0));
    }

    private static double yuan(Req r, String k) {
        long cents = RedPackets.cents(r.str(k, "0"));
        return cents < 0 ? -1 : cents / 100.0;
    }

    /** The group's order named by orderId, for its owner. */
    private Orders.Order sold(Req r) {
        Groups.Group g = owned(r);
        Orders.Order o = server.orders.orders.get(r.l("orderId", 0));
        if (o == null || o.groupId != g.id) throw new TszServer.Fail(100300, "订单不存在");
        return o;
    }

    /** A reviewed order of g (a review's id is its order's). */
    private Orders.Order reviewed(Groups.Group g, long id) {
        Orders.Order o = server.orders.orders.get(id);
        if (o == null || o.groupId != g.id || o.reviewSub == null) throw new TszServer.Fail(100512, "评价不存在");
        return o;
    }

    /** The praise red packet a favourable review of o earns: a share of the goods' price or a fixed sum. */
    private long praiseCents(Orders.Order o) {
        Map<String, Object> p = server.orders.product(o.productId);
        if (p == null || Home.num(p, "isPraiseRed") != 1) return 0;
        double amount = ((Number) p.get("praiseRedAmount")).doubleValue();
        return Home.num(p, "praiseRedType") == 0 ? Math.round(o.unitCents * o.num * amount / 100) : Math.round(amount * 100);
    }

    private Map<String, Object> review(Orders.Order o) {
        Accounts.User buyer = server.accounts.users.get(o.buyerId);
        return Json.obj("id", o.id, "createTime", o.reviewTime, "headPic", buyer.headPic, "nickName", buyer.nickName,
                "orderTime", o.createTime, "picList", o.reviewPics, "productId", o.productId,
                "productName", o.productName, "reviewSub", o.reviewSub, "status", o.isPraise,
                "redAmount", Wallet.yuan(o.isPraise == 1 ? o.redCents : praiseCents(o)));
    }

    /** A real-name record from the form, checked: 18-digit ID card number with its check digit. */
    private static Person person(String name, String cardNo, String picUrls, int pictures) {
        Person p = new Person();
        p.userName = name.trim();
        p.cardNo = cardNo.trim().toUpperCase();
        if (p.userName.isEmpty()) throw new TszServer.Fail(100513, "请填写真实姓名");
        if (!idCardValid(p.cardNo)) throw new TszServer.Fail(100514, "身份证号码不正确");
        for (String pic : picUrls.split(",")) if (pic.startsWith("http")) p.pics.add(pic.trim());
        if (p.pics.size() < pictures) throw new TszServer.Fail(100515, "请上传身份证照片");
        return p;
    }

    static boolean idCardValid(String no) {
        if (!no.matches("[0-9]{17}[0-9X]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (no.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == no.charAt(17);
    }

    private Map<String, Object> region(long id) {
        for (Map<String, Object> row : regions.rows) if (Home.num(row, "id") == id) return row;
        return null;
    }

    private String regionName(long id) {
        Map<String, Object> row = region(id);
        return row == null ? "" : String.valueOf(row.get("name"));
    }

    private Map<String, Object> storeJson(Store st) {
        return Json.obj("id", st.id, "certificationId", st.id, "type", st.type, "auditState", st.auditState,
                "companyName", st.companyName, "storeName", st.storeName, "phone", st.phone,
                "businessTime", st.businessTime, "storeType", st.storeType,
                "storeTypeName", server.groups.industryName(st.storeType), "webPlatform", st.webPlatform,
                "storeLink", st.storeLink, "province", st.province, "city", st.city, "area", st.area,
                "provinceName", regionName(st.province), "cityName", regionName(st.city), "areaName", regionName(st.area),
                "address", st.address, "picUrl", st.pics, "updateTime", st.updateTime, "coord_bd", "", "coord_gps", "");
    }

    /**
     * Checks and stores a store certification. The stand-in reviews it at once: with the owner's
     * identity on file (or sent along, valid) it is certified, and the group becomes a certified
     * store of that kind with the store's page filled from it. A claimer of a shop's ownerless
     * group becomes its owner then; with groupId 0 a new group of the asker's is made from it.
     */
    private Object saveStore(Req r) {
        Groups.Group g = ownedOrClaimed(r);
        long owner = g == null || g.ownerId == 0 ? r.user().id : g.ownerId;
        int type = r.i("type", 0);
        if (type != ENTITY_STORE && type != WEB_STORE) throw new TszServer.Fail(100516, "请选择店铺类型");
        if (r.str("cardNo") != null) {
            Person p = person(r.str("userName", ""), r.str("cardNo", ""), r.str("cardPicUrl", ""), 1);
            Person had = persons.get(owner);
            if (had != null) p.phone = had.phone;
            persons.put(owner, p);
        }
        if (!persons.containsKey(owner)) throw new TszServer.Fail(100517, "请先完成个人实名认证");
        Store st = g == null ? null : stores.get(g.id);
        if (st == null) {
            if (r.i("updateFlag", 0) == 1) throw new TszServer.Fail(100518, "店铺认证不存在");
            st = new Store(nextStore++);
        }
        Store in = new Store(st.id);
        in.type = type;
        in.companyName = r.str("companyName", "").trim();
        in.storeName = r.str("storeName", "").trim();
        in.phone = r.str("phone", "").trim();
        in.businessTime = r.str("businessTime", "").trim();
        in.storeType = r.l("storeType", 0);
        in.webPlatform = r.str("webPlatform", "").trim();
        in.storeLink = r.str("storeLink", "").trim();
        in.province = r.l("province", 0);
        in.city = r.l("city", 0);
        in.area = r.l("area", 0);
        in.address = r.str("address", "").trim();
        for (String pic : r.str("picUrl", "").split(",")) if (pic.startsWith("http")) in.pics.add(pic.trim());
        if (in.storeName.isEmpty()) throw new TszServer.Fail(100519, "请填写店铺名称");
        if (type == ENTITY_STORE) {
            // the web store's form asks for no phone
            if (in.phone.isEmpty()) throw new TszServer.Fail(100520, "请填写联系电话");
            Map<String, Object> area = region(in.area), city = region(in.city);
            if (area == null || city == null || Home.num(area, "parentId") != in.city || Home.num(city, "parentId") != in.province
                    || in.address.isEmpty()) {
                throw new TszServer.Fail(100521, "请填写店铺地址");
            }
            if (in.pics.isEmpty()) throw new TszServer.Fail(100522, "请上传店铺照片");
        } else if (!in.storeLink.matches("(?i)https?://\\S+") || in.webPlatform.isEmpty()) {
            throw new TszServer.Fail(100523, "请填写网店平台和店铺链接");
        }
        if (g == null) {
            g = server.groups.create(owner, in.storeName, 0, r.user().cityId);
            if (!in.pics.isEmpty()) g.logoUrl = in.pics.get(0);
        }
        if (g.ownerId == 0) server.groups.claim(g, owner);
        in.auditState = CERTIFIED;
        in.updateTime = RedPackets.now();
        stores.put(g.id, in);
        g.authType = type;
        g.isAuth = true;
        if (!server.groups.industryName(in.storeType).isEmpty()) g.industryId = in.storeType;
        if (type == WEB_STORE) server.myGroup.extra(g.id).shopLink = in.storeLink;
        Shops.Shop shop = server.shops.shopOf(g);
        shop.name = in.storeName;
        shop.phone = in.phone;
        shop.businessTime = in.businessTime;
        shop.auditState = CERTIFIED;
        if (type == ENTITY_STORE) {
            shop.provinceName = regionName(in.province);
            shop.address = regionName(in.province) + regionName(in.city) + regionName(in.area) + in.address;
            shop.pics.clear();
            shop.pics.addAll(in.pics);
        }
        return null;
    }

    /** The certified entity store's page: phone, hours, services and pictures. */
    private Object updateStorePage(Req r) {
        Groups.Group g = owned(r);
        Store st = stores.get(g.id);
        if (st == null || st.auditState != CERTIFIED || st.type != ENTITY_STORE) throw new TszServer.Fail(100505, "请先完成店铺认证");
        String phone = r.str("phone", "").trim();
        if (phone.isEmpty()) throw new TszServer.Fail(100520, "请填写联系电话");
        List<String> pics = new ArrayList<>();
        for (String pic : r.str("picUrl", "").split(",")) if (pic.startsWith("http")) pics.add(pic.trim());
        Shops.Shop shop = server.shops.shopOf(g);
        shop.phone = st.phone = phone;
        shop.businessTime = st.businessTime = r.str("businessTime", "").trim();
        shop.storeService = r.str("storeService", "").trim();
        if (!pics.isEmpty()) {
            shop.pics.clear();
            shop.pics.addAll(pics);
            st.pics.clear();
            st.pics.addAll(pics);
        }
        return null;
    }
}
