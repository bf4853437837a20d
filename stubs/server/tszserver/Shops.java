package tszserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merchant shops: the directory of shops in each city (data/shops.tsv) that the group list offers
 * before anyone opened a group for them, the group a member opens for a shop, and the shop page.
 */
public class Shops {

    public static class Shop {
        public final String busiId;
        public final long cityId;
        /** In the city's directory (not a group's own shop). */
        public boolean listed;
        public String name = "", categoryName = "", provinceName = "", address = "", phone = "", perFee = "",
                businessTime = "", storeService = "", coordBd = "";
        public final List<String> pics = new ArrayList<>();
        /** The group opened for the shop, 0 until someone does. */
        public long groupId;
        /** The owner's claim of the shop: 0 none, 1 under review, 2 refused, 3 certified. */
        public int auditState;

        Shop(String busiId, long cityId) {
            this.busiId = busiId;
            this.cityId = cityId;
        }
    }

    public final Map<String, Shop> shops = new LinkedHashMap<>();
    private final TszServer server;

    Shops(TszServer s) {
        server = s;
        for (Map<String, Object> row : new StartData.Table(s.dataDir.resolve("shops.tsv")).rows) {
            Shop p = new Shop(String.valueOf(row.get("busiId")), ((Number) row.get("cityId")).longValue());
            p.name = str(row, "name");
            p.categoryName = str(row, "categoryName");
            p.provinceName = str(row, "provinceName");
            p.address = str(row, "address");
            p.phone = str(row, "phone");
            p.perFee = str(row, "perFee");
            p.businessTime = str(row, "businessTime");
            p.storeService = str(row, "storeService");
            p.coordBd = str(row, "coordBd");
            for (String pic : str(row, "picUrl").split(",")) if (!pic.isBlank()) p.pics.add(pic.trim());
            p.listed = true;
            shops.put(p.busiId, p);
        }
        // GET_CERTIFICATION_SHOP_INFO: a shop's page, by busiId or by the group opened for it
        s.on("WebBusi/certification/2.5/getStoreInfo.do", r -> {
            Shop p = shops.get(r.str("busiId", ""));
            if (p == null) p = shopOf(server.groups.group(r.l("groupId", 0)));
            return Json.obj("name", p.name, "categoryName", p.categoryName, "provinceName", p.provinceName,
                    "address", p.address, "phone", p.phone, "perFee", p.perFee, "businessTime", p.businessTime,
                    "storeService", p.storeService, "coordBd", p.coordBd, "picUrl", p.pics,
                    "auditState", String.valueOf(p.auditState), "groupId", p.groupId);
        });
        // SAVE_BUSI_GROUP_BASE: a member opens the shop's group (no owner until the shop is claimed)
        s.on("WebBusi/redGroupInfo/2.5/saveBusiGroupBase.do", r -> {
            r.user();
            Shop p = shops.get(r.str("busiId", ""));
            if (p == null) throw new TszServer.Fail(100100, "店铺不存在");
            if (p.groupId == 0) {
                Groups.Group g = server.groups.create(0, p.name, industry(p), p.cityId);
                g.authType = 2;
                g.busiId = p.busiId;
                if (!p.pics.isEmpty()) g.logoUrl = p.pics.get(0);
                p.groupId = g.id;
            }
            return p.groupId;
        });
    }

    private static String str(Map<String, Object> row, String k) {
        Object v = row.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    /** The category id whose title is the shop's category, 0 when none. */
    private long industry(Shop p) {
        for (Map<String, Object> c : server.startData.categories.rows) {
            if (p.categoryName.equals(c.get("title"))) return ((Number) c.get("id")).longValue();
        }
        return 0;
    }

    /** The shop behind a group: the directory's for a shop group, else the group's own (made on first use). */
    public Shop shopOf(Groups.Group g) {
        Shop p = shops.get(g.busiId);
        if (p == null) {
            p = new Shop("G" + g.id, g.cityId);
            p.name = g.brandContent;
            p.groupId = g.id;
            g.busiId = p.busiId;
            shops.put(p.busiId, p);
        }
        return p;
    }

    /** Directory shops of a city nobody opened a group for yet, as the group list's rows. */
    List<Map<String, Object>> unopened(long cityId, long industryId, String like) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Shop p : shops.values()) {
            if (p.groupId != 0 || !p.listed || cityId > 0 && p.cityId != cityId) continue;
            if (industryId > 0 && industry(p) != industryId || like != null && !p.name.contains(like)) continue;
            rows.add(Json.obj("groupId", 0, "userId", 0, "busiId", p.busiId, "brandContent", p.name,
                    "logoUrl", p.pics.isEmpty() ? "" : p.pics.get(0), "countNumber", 0, "authType", 2, "isAuth", 0,
                    "isAddAuth", 0, "auditState", String.valueOf(p.auditState), "industryId", industry(p),
                    "city", p.provinceName));
        }
        return rows;
    }
}
