/*
 * Sets up orders and reviews by posting as the owner and buyers, then checks the owner's sales
 * screens reached from the chat's hot-goods popup. buy pays for one item from the buyer's balance
 * and returns the server's order, whose state and praise flag the tests assert along with users'
 * balances. Balances are in cents, so the starting 100_00 is 100 yuan and an 18-yuan product costs
 * 18_00.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.favorablecommentredpacketboom.SendFavorableCommentStepTwoActivity;
import com.quatanor.tsz.redpacketgroup.my.order.OrderActivity;
import com.quatanor.tsz.redpacketgroup.my.reviews.SendFavorableCommentStep1Activity;
import com.quatanor.tsz.redpacketgroup.my.reviews.UserReviewsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.Orders;

/** Sales orders (send the goods, agree a refund) and buyers' reviews with the praise red packet. */
public class SalesTest extends MyGroupTestBase {

    /** buyer orders one of product from the balance; the order. */
    static Orders.Order buy(Accounts.User buyer, long product) throws Exception {
        // The pay password is set on the server's user and then sent with the payment, so the
        // password check passes.
        buyer.payPwd = "123456";
        String id = as(buyer, Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "1", "payType", "3",
                "payPwd", "123456", "remarks", "").getJSONObject("data").getString("orderId");
        // The reply carries the order id as a string, parsed to look the order up on the server.
        return server.orders.order(Long.parseLong(id));
    }

    /** Chat > hot goods popup > one of its entries. */
    static void hotMenu(MyRedPacketGroupActivity chat, int item) {
        chat.findViewById(R.id.tsz_hot).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /**
     * Waits for a shown view containing text, then taps the first such view.
     */
    static void tapShown(Activity a, String text) {
        waitFor(() -> text(a, text) != null);
        text(a, text).performClick();
    }

    @Test
    public void sendsGoodsAndAgreesRefund() throws Exception {
        Accounts.User owner = me("13940000401");
        Accounts.User buyer = user("13940000402"), changedMind = user("13940000403");
        Groups.Group g = group(owner, buyer, changedMind);
        certified(g);
        long product = HotGoodsTest.goods(owner, g, "牛肉面");
        // Both buyers order the same product and the second asks for a refund, so the owner has
        // one order to send and one refund to answer.
        Orders.Order sent = buy(buyer, product), refunded = buy(changedMind, product);
        as(changedMind, Url.APPLY_REFUND, "orderId", "" + refunded.id);

        MyRedPacketGroupActivity chat = openMyGroup();
        waitFor(() -> chat.findViewById(R.id.new_tsz_hot_dot).getVisibility() == View.VISIBLE);
        hotMenu(chat, R.id.my_sale_order);
        OrderActivity orders = next(chat, OrderActivity.class);
        // The awaiting-delivery and refund tabs each carry a dot, one per pending order.
        waitFor(() -> orders.findViewById(R.id.wait_deliver_dot).getVisibility() == View.VISIBLE
                && orders.findViewById(R.id.chargeback_dot).getVisibility() == View.VISIBLE);

        orders.findViewById(R.id.wait_deliver_view).performClick();
        tapShown(orders, "确认发货");
        tapInDialog(R.id.positive);
        waitFor(() -> sent.state == Orders.DELIVERED);

        orders.findViewById(R.id.chargeback).performClick();
        tapShown(orders, "同意退款");
        tapInDialog(R.id.positive);
        waitFor(() -> refunded.state == Orders.REFUNDED);
        // The refunded buyer gets the 18_00 back and ends at 100_00, while the other has paid
        // 18_00.
        assertEquals(100_00, changedMind.balance);
        assertEquals(100_00 - 18_00, buyer.balance);
    }

    @Test
    public void favourableReviewPaysPraiseAndLeadsToPraisePacket() throws Exception {
        Accounts.User owner = me("13940000411");
        Accounts.User buyer = user("13940000412");
        Groups.Group g = group(owner, buyer);
        certified(g);
        // This product costs 20 and carries a praise red packet (isPraiseRed 1, praiseRedAmount
        // 10); the order is sent, signed for and reviewed before the chat opens.
        long product = as(owner, Url.SAVE_EXPLOSION, "groupId", "" + g.id, "productContent", "牛肉面", "productAmount", "20",
                "productPic", "http://127.0.0.1:1/p.png", "isPraiseRed", "1", "praiseRedType", "0", "praiseRedAmount", "10")
                .getJSONObject("data").getLong("id");
        Orders.Order o = buy(buyer, product);
        as(owner, Url.CONFIRM_EXPLOSION_ORDER, "groupId", "" + g.id, "orderId", "" + o.id);
        as(buyer, Url.SURE_SIGN, "orderId", "" + o.id);
        as(buyer, Url.REVIEW_ORDER, "orderId", "" + o.id, "reviewSub", "面条筋道，汤很鲜", "reviewPic", "");

        MyRedPacketGroupActivity chat = openMyGroup();
        // The chat must count the one unhandled review before the review screen opens.
        waitFor(() -> chat.getReviewNumber() == 1);
        hotMenu(chat, R.id.user_review);
        UserReviewsActivity reviews = next(chat, UserReviewsActivity.class);
        tapShown(reviews, "审核");
        // Marking the review favourable sets isPraise on the order; the owner is expected at 20_00
        // - 2_00 = 18_00 and the buyer has paid the 20_00 price.
        tapInDialog(R.id.is_favorable_comment);
        waitFor(() -> o.isPraise == 1);
        assertEquals(20_00 - 2_00, owner.balance);
        assertEquals(100_00 - 20_00, buyer.balance);

        // The dialog's positive button leads to step one of the praise red packet, which shows the
        // review text.
        tapInDialog(R.id.positive);
        SendFavorableCommentStep1Activity step1 = next(reviews, SendFavorableCommentStep1Activity.class);
        waitFor(() -> text(step1, "面条筋道，汤很鲜") != null);
        text(step1, "下一步").performClick();
        assertEquals(SendFavorableCommentStepTwoActivity.class.getName(), started(step1).getComponent().getClassName());

        hotMenu(chat, R.id.user_review);
        UserReviewsActivity again = next(chat, UserReviewsActivity.class);
        // Reopened, the review screen lists the handled review on its second page, whose fragment
        // carries the FragmentPagerAdapter tag for index 1.
        waitFor(() -> text(again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")
                .getView(), "面条筋道，汤很鲜") != null);
    }

    /** The 退款 tab lists the refunded order and the 已完成 tab the completed one. */
    @Test
    public void chargebackAndCompletedTabsShowTheirOrders() throws Exception {
        Accounts.User owner = me("13940000421");
        Accounts.User buyer = user("13940000422"), changedMind = user("13940000423");
        Groups.Group g = group(owner, buyer, changedMind);
        certified(g);
        Orders.Order refunded = buy(changedMind, HotGoodsTest.goods(owner, g, "阳春面"));
        Orders.Order completed = buy(buyer, HotGoodsTest.goods(owner, g, "牛肉面"));
        as(changedMind, Url.APPLY_REFUND, "orderId", "" + refunded.id);
        // One order is refunded and the other sent and signed for, so each tab should list only
        // its own product.
        as(owner, Url.CONFIRM_REFUND, "groupId", "" + g.id, "orderId", "" + refunded.id);
        as(owner, Url.CONFIRM_EXPLOSION_ORDER, "groupId", "" + g.id, "orderId", "" + completed.id);
        as(buyer, Url.SURE_SIGN, "orderId", "" + completed.id);

        MyRedPacketGroupActivity chat = openMyGroup();
        hotMenu(chat, R.id.my_sale_order);
        OrderActivity orders = next(chat, OrderActivity.class);

        orders.findViewById(R.id.chargeback).performClick();
        // Each tab click moves the pager, and currentPage reads the page now shown, so presence
        // and absence are checked on the same page.
        waitFor(() -> text(currentPage(orders), "阳春面") != null);
        assertNull(text(currentPage(orders), "牛肉面"));

        orders.findViewById(R.id.completed).performClick();
        waitFor(() -> text(currentPage(orders), "牛肉面") != null);
        assertNull(text(currentPage(orders), "阳春面"));
    }

    /** The order list of the page the pager shows. */
    static View currentPage(OrderActivity orders) {
        int page = ((ViewPager) orders.findViewById(R.id.view_pager)).getCurrentItem();
        // "android:switcher:<pager id>:<index>" is the tag FragmentPagerAdapter gives its
        // fragments, and the fragment's view holds the order list.
        return orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
    }
}
