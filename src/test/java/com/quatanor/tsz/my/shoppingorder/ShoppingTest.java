/*
 * Tests hot-goods buying and the buyer's order list end to end. shopAndBuyer builds a shop and
 * product on the test server and readies the buyer; order places paid orders through the app
 * endpoint. Tests then drive screens (the chat's item list, detail, pay, order tabs, review) or
 * post to endpoints directly to check refusals. The fields are set by shopAndBuyer and read by
 * order and every test, so it must run first in each. Server objects change as the app's requests
 * complete, so tests poll their fields with waitFor.
 */
package com.quatanor.tsz.my.shoppingorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.PhotoPickerActivity;
import com.quatanor.tsz.application.CropImageActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.my.ShoppingOrderDetialActivity;
import com.quatanor.tsz.my.wallet.WalletTestBase;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyShop;
import tszserver.Orders;

/** Buying a group's hot goods and the buyer's orders: tabs, refund, receipt, delete, waiter chat, review. */
public class ShoppingTest extends WalletTestBase {

    /**
     * Set by shopAndBuyer; the tests read balances and ids off these server records.
     */
    Accounts.User seller, buyer;
    Groups.Group shop;
    /**
     * Server id of the one product created in shopAndBuyer.
     */
    long product;

    /** A certified shop with one product (12.50, free postage) and a buyer who joined it, signed in. */
    void shopAndBuyer(String sellerPhone, String buyerPhone) throws Exception {
        seller = user(sellerPhone);
        // The shop name ends in the seller phone's last four digits: "13960000401" gives 果园0401.
        shop = server.groups.create(seller.id, "果园" + sellerPhone.substring(7), 0, 0);
        shop.isAuth = true;
        // The shop is marked certified as an entity store, set directly on the server object
        // rather than through the app.
        shop.authType = MyShop.ENTITY_STORE;
        shop.logoUrl = server.baseUrl() + "files/shop.png";
        // The product is saved through the app endpoint for 12.5, that is 1250 in the hundredths
        // used by balances.
        JSONObject p = postAsApp(Url.SAVE_EXPLOSION, "groupId", "" + shop.id, "productContent", "新鲜苹果",
                "productAmount", "12.5", "productPic", server.baseUrl() + "files/apple.png", "isFree", "0");
        product = p.getJSONObject("data").getLong("id");
        buyer = user(buyerPhone);
        // Balances are in hundredths: 10000 shows as 100.00 on the pay screen and pays for eight
        // orders at 1250.
        buyer.balance = 10000;
        buyer.payPwd = "123456";
        // The buyer must be a member of the shop's group; the tests use that membership to find
        // the goods.
        assertTrue(postAsApp(Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + shop.id).getBoolean("success"));
    }

    Orders.Order order(int num) throws Exception {
        // Pays with payType 3 and the payPwd shopAndBuyer set, then looks the order up on the
        // server by the returned orderId.
        JSONObject r = postAsApp(Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "" + num, "payType", "3",
                "payPwd", "123456", "groupId", "" + shop.id, "remarks", "");
        return server.orders.order(r.getJSONObject("data").getLong("orderId"));
    }

    static ListView tab(ShoppingOrderDetialActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Every tab fragment lists orders under the same id, so the fragment's class picks the
            // tab; its view must already exist.
            if (type.isInstance(f)) return f.getView().findViewById(R.id.frag_all_order_listview);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    static ShoppingOrderDetialActivity ordersFromMyTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_tab).performClick();
        waitFor(() -> main.findViewById(R.id.shopping_order) != null);
        main.findViewById(R.id.shopping_order).performClick();
        // The orders screen is launched from the intent the My tab recorded when shopping_order
        // was clicked.
        return next(main, ShoppingOrderDetialActivity.class);
    }

    @Test
    public void buyHotGoodsFromTheGroupChat() throws Exception {
        shopAndBuyer("13960000401", "13960000402");
        // The first group in the buyer's joined list, the one shopAndBuyer joined, gives the model
        // the chat screen would pass.
        JSONObject joined = postAsApp(Url.MY_FIGHT_RED_PACKET_GROUP_LIST, "startIndex", "0")
                .getJSONObject("data").getJSONArray("dataList").getJSONObject(0);
        RedPacketGroupModel model = new RedPacketGroupModel(joined);
        // as ReceiveRedChatActivity opens the group's hot goods
        TszHotGoodsItemActivity items = Robolectric.buildActivity(TszHotGoodsItemActivity.class, new Intent()
                .putExtra("model", model).putExtra("groupId", model.getId()).putExtra("userId", model.getUserId()))
                .setup().get();
        ListView list = items.findViewById(R.id.tsz_hot_goods_listview);
        waitFor(() -> row(list, "新鲜苹果") != null);
        row(list, "新鲜苹果").performClick();
        TszHotGoodsDetailActivity detail = next(items, TszHotGoodsDetailActivity.class);
        waitFor(() -> shows(detail, "新鲜苹果"));
        detail.findViewById(R.id.buy).performClick();
        TszPayOrderActivity pay = next(detail, TszPayOrderActivity.class);
        waitFor(() -> text(pay, R.id.account_balance_txt).contains("100.00"));
        // plus_num raises the count from 1 to 2, so the charge is 2 × 1250 = 2500.
        pay.findViewById(R.id.plus_num).performClick();
        // Balance payment is picked, which needs the payment password asked for next.
        pay.findViewById(R.id.account_balance_layout).performClick();
        pay.findViewById(R.id.pay_order).performClick();
        enterPayPwd("123456");
        waitFor(pay::isFinishing);
        // A paid order leads to the success screen; next fails if it was not started.
        next(pay, TszHotGoodsPaySuccess.class);
        assertEquals(10000 - 2500, buyer.balance);
        Orders.Order o = server.orders.newestFirst().get(0);
        assertEquals(2, o.num);
        assertEquals(Orders.PAID, o.state);
    }

    @Test
    public void weChatPayForGoodsStaysUnpaid() throws Exception {
        shopAndBuyer("13960000411", "13960000412");
        TszHotGoodsDetailActivity detail = Robolectric.buildActivity(TszHotGoodsDetailActivity.class, new Intent()
                .putExtra("productId", (int) product).putExtra("groupId", (int) shop.id)).setup().get();
        waitFor(() -> shows(detail, "新鲜苹果"));
        detail.findViewById(R.id.buy).performClick();
        TszPayOrderActivity pay = next(detail, TszPayOrderActivity.class);
        waitFor(() -> text(pay, R.id.account_balance_txt).contains("100.00"));
        pay.findViewById(R.id.wx_pay_layout).performClick();
        pay.findViewById(R.id.pay_order).performClick();
        // The client app is missing, so paying that way fails with this toast.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10000, buyer.balance);
        // No order of any state exists for the buyer, and the balance is untouched.
        assertTrue(server.orders.orders.values().stream().noneMatch(o -> o.buyerId == buyer.id));
    }

    @Test
    public void myOrdersInFiveTabs() throws Exception {
        shopAndBuyer("13960000421", "13960000422");
        // Four orders, one per status: paid, delivered, received, and refund requested.
        order(1);
        server.orders.deliver(order(1));
        Orders.Order received = order(1);
        server.orders.deliver(received);
        // SURE_SIGN confirms receipt of the delivered order, moving it to the to-review state.
        postAsApp(Url.SURE_SIGN, "orderId", "" + received.id);
        postAsApp(Url.APPLY_REFUND, "orderId", "" + order(1).id);
        ShoppingOrderDetialActivity orders = ordersFromMyTab();
        // Once the refund dot is visible, the other three dots are checked without waiting.
        waitFor(() -> orders.findViewById(R.id.refund_money_dot).getVisibility() == View.VISIBLE);
        for (int dot : new int[]{R.id.wait_deliver_dot, R.id.wait_take_dot, R.id.comment_goods_dot}) {
            assertEquals(View.VISIBLE, orders.findViewById(dot).getVisibility());
        }
                ListView all = tab(orders, AllOrdersFragment.class);
        waitFor(() -> order(all, "已付款") != null && order(all, "已发货") != null
                && order(all, "待评价") != null && order(all, "退款申请中") != null);
        for (Class<? extends Fragment> t : List.of(WaitDeliverFragment.class, WaitTakeFragment.class,
                CommentGoodsFragment.class, RefundMoneyFragment.class)) {
            // Each status tab holds exactly the one order of its state, counted on the unwrapped
            // adapter.
            waitFor(() -> orders(tab(orders, t)) != null && orders(tab(orders, t)).getCount() == 1);
        }
        assertTrue(order(tab(orders, RefundMoneyFragment.class), "退款申请中") != null);
    }

    static android.widget.Adapter orders(ListView list) {
        android.widget.ListAdapter a = list.getAdapter();
        // A list with headers or footers wraps its adapter in a HeaderViewListAdapter; unwrapping
        // keeps those rows out of the count.
        return a instanceof android.widget.HeaderViewListAdapter h ? h.getWrappedAdapter() : a;
    }

    /** The order row (as the list's adapter makes it) showing status, or null; the list may show only some. */
    static View order(ListView list, String status) {
        // Laid-out rows are searched first, since they are the views a user would tap.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.goods_status);
            if (v != null && find(v, status) != null) return list.getChildAt(i);
        }
        android.widget.Adapter a = orders(list);
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Rows not on screen are built fresh from the adapter; such a view is not attached to
            // the list, but its click listeners still run.
            View v = a.getView(i, null, list);
            if (find(v.findViewById(R.id.goods_status), status) != null) return v;
        }
        // Null when no row has the status, which callers poll with waitFor.
        return null;
    }

    @Test
    public void refundReceiptDeleteAndCancelRefund() throws Exception {
        shopAndBuyer("13960000431", "13960000432");
        // Three orders: one stays paid, one is delivered, and one gets a refund request.
        Orders.Order paid = order(1), delivered = order(1), refunding = order(1);
        server.orders.deliver(delivered);
        postAsApp(Url.APPLY_REFUND, "orderId", "" + refunding.id);
        ShoppingOrderDetialActivity orders = ordersFromMyTab();
        ListView list = tab(orders, AllOrdersFragment.class);
        waitFor(() -> order(list, "已付款") != null && order(list, "已发货") != null && order(list, "退款申请中") != null);
        // On a paid row button2 asks for a refund once confirmed.
        order(list, "已付款").findViewById(R.id.button2).performClick();
        confirm();
        waitFor(() -> paid.state == Orders.REFUND_ASKED);
        waitFor(() -> order(list, "已发货") != null);
        // On a delivered row button2 confirms receipt, which pays the seller 1250, the price of
        // one item.
        order(list, "已发货").findViewById(R.id.button2).performClick();
        confirm();
        waitFor(() -> delivered.state == Orders.RECEIVED);
        assertEquals(1250, seller.balance);
        waitFor(() -> order(list, "待评价") != null);
        // On a to-review row button2 deletes the order for the buyer only, setting buyerDeleted.
        order(list, "待评价").findViewById(R.id.button2).performClick();
        confirm();
        waitFor(() -> delivered.buyerDeleted);
        // cancel one of the two refund requests
        waitFor(() -> order(list, "退款申请中") != null && order(list, "待评价") == null);
        order(list, "退款申请中").findViewById(R.id.button2).performClick();
        confirm();
        // Which refund row the list shows first is not fixed, so either order going back to PAID
        // passes.
        waitFor(() -> paid.state == Orders.PAID || refunding.state == Orders.PAID);
    }

    @Test
    public void chatWithTheShopWaiter() throws Exception {
        shopAndBuyer("13960000441", "13960000442");
        Accounts.User staff = user("13960000443");
        // The staff member joins the shop's group, since waiters are added from members.
        assertTrue(postAsApp(Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + shop.id).getBoolean("success"));
        // Only the seller may add waiters, so the seller signs in for this post and the buyer
        // signs in again afterwards.
        login(seller.phone);
        assertTrue(postAsApp(Url.ADD_WAITER, "groupId", "" + shop.id, "memberIds", "" + staff.id).getBoolean("success"));
        login(buyer.phone);
        order(1);
        ShoppingOrderDetialActivity orders = ordersFromMyTab();
        ListView list = tab(orders, AllOrdersFragment.class);
        waitFor(() -> order(list, "已付款") != null);
        order(list, "已付款").findViewById(R.id.chat_with_service).performClick();
        waitFor(() -> shadowOf(orders.getApplication()).getLatestPopupWindow() != null
                && shadowOf(orders.getApplication()).getLatestPopupWindow().isShowing());
        ListView waiters = shadowOf(orders.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
        // The waiter popup lists two entries; the added staff member is the second.
        assertEquals(2, waiters.getAdapter().getCount());
        waiters.getAdapter().getView(1, null, waiters).performClick();
        // Tapping a waiter starts the private chat from the orders screen.
        Intent chat = shadowOf(orders).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed to the staff member in the shop's group.
        assertEquals(staff.id, chat.getLongExtra("persionalId", 0));
        assertEquals(shop.id, chat.getIntExtra("groupId", 0));
    }

    @Test
    public void reviewWithAPictureThenViewIt() throws Exception {
        shopAndBuyer("13960000451", "13960000452");
        Orders.Order o = order(1);
        server.orders.deliver(o);
        postAsApp(Url.SURE_SIGN, "orderId", "" + o.id);
        ShoppingOrderDetialActivity orders = ordersFromMyTab();
        ListView list = tab(orders, AllOrdersFragment.class);
        waitFor(() -> order(list, "待评价") != null);
        // On a to-review row button1 opens the review screen.
        order(list, "待评价").findViewById(R.id.button1).performClick();
        AppraiseGoodsActivity review = next(orders, AppraiseGoodsActivity.class);
        type(review, R.id.write_appraise1, "很甜，下次还买");
        // add a picture: the add cell, "gallery", the picked file, then the crop
        GridView grid = review.findViewById(R.id.add_image_grid_view);
        waitFor(() -> grid.getChildCount() > 0);
        // The grid's first cell is the add-picture cell.
        grid.getChildAt(0).findViewById(R.id.photo).performClick();
        shadowOf(review.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(review).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        // A small real PNG so the review screen can load the picked file.
        File photo = File.createTempFile("apple", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>(List.of(photo.getAbsolutePath()));
        shadowOf(review).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("resultData", picked));
        Intent crop = shadowOf(review).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Cropping is skipped: the test copies the picture to the outputPath the crop intent
        // names, then reports RESULT_OK with no data.
        Files.copy(photo.toPath(), new File(crop.getStringExtra("outputPath")).toPath());
        shadowOf(review).receiveResult(crop, Activity.RESULT_OK, null);
        review.findViewById(R.id.publish_appraise1).performClick();
        waitFor(() -> o.reviewSub != null);
        assertEquals("很甜，下次还买", o.reviewSub);
        // The review reaches the server with its text and the one picture.
        assertEquals(1, o.reviewPics.size());
        // the row now opens the review
        waitFor(() -> order(list, "已评价") != null || order(list, "待评价") != null
                && ((android.widget.TextView) order(list, "待评价").findViewById(R.id.button1)).getText().toString().equals("查看评价"));
        // The reviewed row shows either a new status or the old one with button1 relabelled, and
        // button1 opens the review in both cases.
        View reviewed = order(list, "已评价") != null ? order(list, "已评价") : order(list, "待评价");
        reviewed.findViewById(R.id.button1).performClick();
        GoodsCommentDetail detail = next(orders, GoodsCommentDetail.class);
        waitFor(() -> shows(detail, "很甜，下次还买"));
    }

    @Test
    public void ordersTheServerRefuses() throws Exception {
        shopAndBuyer("13960000461", "13960000462");
        JSONObject wrong = postAsApp(Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "1", "payType", "3",
                "payPwd", "000000", "groupId", "" + shop.id).getJSONObject("data");
        // A wrong payment password is answered with code 4 inside data, not with an errorstr.
        assertEquals(4, wrong.getInt("code"));
        // 1000 is 10.00, below the 12.50 price.
        buyer.balance = 1000;
        assertEquals("账户余额不足", postAsApp(Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "1",
                "payType", "3", "payPwd", "123456", "groupId", "" + shop.id).getString("errorstr"));
        buyer.balance = 10000;
        Orders.Order o = order(1);
        // An order that was never delivered cannot be signed for, deleted or reviewed.
        assertEquals("订单状态已改变，请刷新", postAsApp(Url.SURE_SIGN, "orderId", "" + o.id).getString("errorstr"));
        assertEquals("订单未完成，不能删除", postAsApp(Url.DELETE_ORDER, "orderId", "" + o.id).getString("errorstr"));
        assertEquals("订单状态已改变，请刷新", postAsApp(Url.REVIEW_ORDER, "orderId", "" + o.id, "reviewSub", "好").getString("errorstr"));
        login(seller.phone);
        // The seller is refused when buying from their own shop.
        assertEquals("不能购买自己的商品", postAsApp(Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "1",
                "payType", "3", "payPwd", "123456", "groupId", "" + shop.id).getString("errorstr"));
        // The seller cannot request a refund on the buyer's order; the server answers as if it did
        // not exist.
        assertEquals("订单不存在", postAsApp(Url.APPLY_REFUND, "orderId", "" + o.id).getString("errorstr"));
        // Of all the attempts only the one placed order was charged: 10000 - 1250.
        assertEquals(10000 - 1250, buyer.balance);
    }
}
