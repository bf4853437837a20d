/*
 * Checks the shop rules by calling the app's endpoints directly, with no screens: each test makes
 * users and a group, posts as a user with as(), and asserts on the reply's success flag or data
 * and on the server objects it changed. save() and concat() build the alternating name/value
 * argument lists these calls take. The certification test reads back the code that
 * SEND_MOBILE_CODE sent, so it must send one first.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatanor.tsz.constant.Url;

import org.json.JSONObject;
import org.junit.Test;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.Orders;

/** The rules under the shop jobs: goods on sale, certification checks, the praise packet's balance. */
public class ShopRulesTest extends MyGroupTestBase {

    /**
     * Posts a listing for group g with a fixed amount and picture, with any extra pairs after the
     * defaults; the whole reply is returned so callers can check success or read data.id.
     */
    static JSONObject save(Accounts.User owner, Groups.Group g, String name, String... more) throws Exception {
        String[] kv = {"groupId", "" + g.id, "productContent", name, "productAmount", "18", "productPic", "http://127.0.0.1:1/p.png"};
        String[] all = new String[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return as(owner, Url.SAVE_EXPLOSION, all);
    }

    @Test
    public void goodsNeedCertifiedStoreAndAtMostThreeOnSale() throws Exception {
        Accounts.User owner = user("13940000901");
        Groups.Group g = group(owner);
        // A store that is not yet certified may not list goods.
        assertFalse(save(owner, g, "面").getBoolean("success"));
        certified(g);
        // Even once certified, a listing with a praise packet of 20 is expected to be refused.
        assertFalse(save(owner, g, "面", "isPraiseRed", "1", "praiseRedType", "1", "praiseRedAmount", "20").getBoolean("success"));
        long first = save(owner, g, "面1").getJSONObject("data").getLong("id");
        save(owner, g, "面2");
        save(owner, g, "面3");
        // Three goods on sale is the limit, so a fourth is refused.
        assertFalse(save(owner, g, "面4").getBoolean("success"));
        // Status 1 takes the first item off sale and frees a slot, as the fourth save that then
        // succeeds shows.
        as(owner, Url.SHELVES_EXPLOSION, "groupId", "" + g.id, "productId", "" + first, "status", "1");
        long fourth = save(owner, g, "面4").getJSONObject("data").getLong("id");
        // Status 0 would put it back on sale and make four again, so it is refused.
        assertFalse(as(owner, Url.SHELVES_EXPLOSION, "groupId", "" + g.id, "productId", "" + first, "status", "0").getBoolean("success"));
        // An item still on sale cannot be deleted, while the one taken off sale can.
        assertFalse(as(owner, Url.DEL_EXPLOSION, "groupId", "" + g.id, "productId", "" + fourth).getBoolean("success"));
        assertTrue(as(owner, Url.DEL_EXPLOSION, "groupId", "" + g.id, "productId", "" + first).getBoolean("success"));
    }

    @Test
    public void certificationChecksCodeIdCardAndStoreData() throws Exception {
        Accounts.User owner = user("13940000911");
        Groups.Group g = group(owner);
        String pics = "http://127.0.0.1:1/a.jpg,http://127.0.0.1:1/b.jpg,http://127.0.0.1:1/c.jpg";
        post(Url.SEND_MOBILE_CODE, "mobileNum", owner.phone, "type", "5");
        String code = server.accounts.lastCode(owner.phone);
        // Choosing between two fixed values makes sure the wrong code differs from the real one.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertFalse(as(owner, Url.SAVE_PERSONCERTIFICATION_INFO, "userName", "赵六", "cardNo", CertificationTest.ID_CARD,
                "picUrl", pics, "phone", owner.phone, "mobileCode", wrong).getBoolean("success"));
        // The right code with a different ID card number is still refused.
        assertFalse(as(owner, Url.SAVE_PERSONCERTIFICATION_INFO, "userName", "赵六", "cardNo", "110105194912310021",
                "picUrl", pics, "phone", owner.phone, "mobileCode", code).getBoolean("success"));
        // Store certification of type 3 without the owner's identity fields is refused.
        assertFalse(as(owner, Url.SAVE_STORE_CERTIFICATION_INFO, "groupId", "" + g.id, "type", "3", "storeName", "网店",
                "phone", "1", "webPlatform", "淘宝", "storeLink", "http://shop.example").getBoolean("success"));
        String[] identity = {"userName", "赵六", "cardNo", CertificationTest.ID_CARD, "cardPicUrl", pics};
        // With identity present, a store link that is not a full URL is refused.
        assertFalse(as(owner, Url.SAVE_STORE_CERTIFICATION_INFO, concat(identity, "groupId", "" + g.id, "type", "3",
                "storeName", "网店", "phone", "1", "webPlatform", "淘宝", "storeLink", "shop")).getBoolean("success"));
        assertFalse(g.isAuth);
        assertTrue(as(owner, Url.SAVE_STORE_CERTIFICATION_INFO, concat(identity, "groupId", "" + g.id, "type", "3",
                "storeName", "网店", "phone", "1", "webPlatform", "淘宝", "storeLink", "https://shop.example/1")).getBoolean("success"));
        assertEquals(3, g.authType);
        assertEquals("https://shop.example/1", server.myGroup.shopLink(g.id));
    }

    /**
     * Joins a then b, in order, into a new array.
     */
    static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void favourableVerdictWaitsForOwnersBalance() throws Exception {
        Accounts.User owner = user("13940000921"), buyer = user("13940000922");
        Groups.Group g = group(owner, buyer);
        certified(g);
        // A praise packet of 5 that the owner must pay for when approving a favourable review.
        long product = save(owner, g, "面", "isPraiseRed", "1", "praiseRedType", "1", "praiseRedAmount", "5")
                .getJSONObject("data").getLong("id");
        Orders.Order o = SalesTest.buy(buyer, product);
        as(owner, Url.CONFIRM_EXPLOSION_ORDER, "groupId", "" + g.id, "orderId", "" + o.id);
        as(buyer, Url.SURE_SIGN, "orderId", "" + o.id);
        as(buyer, Url.REVIEW_ORDER, "orderId", "" + o.id, "reviewSub", "好吃");
        // Balances count in hundredths: 4_00 is 4, one short of the packet's 5.
        owner.balance = 4_00;
        // The review is addressed by the order's id; with too little balance the reply has code 1,
        // the review stays unpraised and the balance is untouched.
        JSONObject verdict = as(owner, Url.EXPLOSION_REVIEW_AUDIT, "groupId", "" + g.id, "reviewId", "" + o.id, "isPraise", "1");
        assertEquals(1, verdict.getJSONObject("data").getInt("code"));
        assertEquals(0, o.isPraise);
        assertEquals(4_00, owner.balance);
        // Exactly 5 lets the same verdict through and spends the whole balance.
        owner.balance = 5_00;
        as(owner, Url.EXPLOSION_REVIEW_AUDIT, "groupId", "" + g.id, "reviewId", "" + o.id, "isPraise", "1");
        assertEquals(1, o.isPraise);
        assertEquals(0, owner.balance);
        // A review already judged cannot be judged again.
        assertFalse(as(owner, Url.EXPLOSION_REVIEW_AUDIT, "groupId", "" + g.id, "reviewId", "" + o.id, "isPraise", "2")
                .getBoolean("success"));
    }
}
