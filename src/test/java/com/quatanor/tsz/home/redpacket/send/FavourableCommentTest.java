/*
 * Runs a favourable-comment packet from shop set-up to resend. The seller's group is made a
 * certified store. A buyer then buys, receives, signs for and reviews a product through the
 * server's URLs. The seller picks the group, opens step one for that review and pays from the
 * balance in step two. The packet is checked for type, review id and total, and for the group
 * message it posts. The template saved in step one is then opened from the template list and
 * resent once, charging the balance again.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity;
import com.quatanor.tsz.home.redpacket.send.favorablecomment.FavorableCommentDetailActivity;
import com.quatanor.tsz.home.redpacket.send.favorablecomment.FavorableCommentListActivity;
import com.quatanor.tsz.home.redpacket.send.favorablecommentredpacketboom.SendFavorableCommentStepTwoActivity;
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity;
import com.quatanor.tsz.redpacketgroup.my.reviews.SendFavorableCommentStep1Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyShop;
import tszserver.Orders;
import tszserver.RedPackets;

/** A favourable-comment red packet: a certified shop rewards a buyer's review, paid from the balance, in its group. */
public class FavourableCommentTest extends SendTestBase {

    @Test
    public void sendFavourableCommentRedPacket() throws Exception {
        Accounts.User seller = sender("13921000061");
        Groups.Group g = groupOf(seller);
        g.isAuth = true;
        g.authType = MyShop.ENTITY_STORE;
        // The Store constructor is fetched with getDeclaredConstructor and made accessible, so the
        // test can build one whatever its access level; the store is then keyed by the group id.
        Constructor<MyShop.Store> store = MyShop.Store.class.getDeclaredConstructor(long.class);
        store.setAccessible(true);
        MyShop.Store certified = store.newInstance(61L);
        certified.auditState = MyShop.CERTIFIED;
        server.myShop.stores.put(g.id, certified);
        // Saves a product for the group and keeps the id the server returns under data.id, which
        // the buyer's order refers to.
        long product = as(seller, Url.SAVE_EXPLOSION, "groupId", "" + g.id, "productContent", "手工面",
                "productAmount", "12.5", "productPic", server.baseUrl() + "files/noodle.png", "isFree", "0")
                .getJSONObject("data").getLong("id");
        Accounts.User buyer = member("13921000062", g);
        // The buyer gets 50_00 and the payment password so the order can be paid with payPwd.
        buyer.balance = 50_00;
        buyer.payPwd = PWD;
        long orderId = as(buyer, Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "1", "payType", "3",
                "payPwd", PWD, "groupId", "" + g.id, "remarks", "").getJSONObject("data").getLong("orderId");
        // The order then goes through delivery, signing and review in that order, each acting on
        // the server's record for this order id.
        Orders.Order o = server.orders.order(orderId);
        server.orders.deliver(o);
        as(buyer, Url.SURE_SIGN, "orderId", "" + o.id);
        as(buyer, Url.REVIEW_ORDER, "orderId", "" + o.id, "reviewSub", "面很筋道");
        o.isPraise = 1;

        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.good_appraise_red_packet_item).performClick();
        // Answers the group picker the chooser opens, after which the chooser starts the comment
        // list for that group.
        pickerAnswers(chooser, SelectGroupListActivity.class);
        Intent list = started(chooser);
        assertEquals(FavorableCommentListActivity.class.getName(), list.getComponent().getClassName());
        // The group id travels as an int extra, hence the cast.
        assertEquals((int) g.id, list.getIntExtra("groupId", 0));

        // the review's row in that list opens step one
        Intent review = new Intent(RuntimeEnvironment.getApplication(), SendFavorableCommentStep1Activity.class)
                .putExtra("groupId", (int) g.id).putExtra("reviewId", (int) o.id);
        SendFavorableCommentStep1Activity one = start(SendFavorableCommentStep1Activity.class, review);
        TextView sub = one.findViewById(R.id.review_sub);
        // Step one loads the review text asynchronously, so the test waits for it before calling
        // next with that view.
        waitFor(() -> "面很筋道".equals(sub.getText().toString()));
        one.next(sub);

        SendFavorableCommentStepTwoActivity two = next(one, SendFavorableCommentStepTwoActivity.class);
        type(two, R.id.redpacket_et_count, "2");
        type(two, R.id.redpacket_et_amount, "4");
        two.findViewById(R.id.account_balance_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);
        // Step two finishing marks the send as done before the server is checked.
        waitFor(two::isFinishing);

        RedPackets.Packet p = server.redPackets.sentBy(seller.id).get(0);
        assertEquals(RedPackets.REVIEW, p.type);
        assertEquals(o.id, p.reviewId);
        // 400 is the 4 yuan total in cents, split over the 2 shares.
        assertEquals(400, p.amount);
        // Only the newest group message is checked, the one this send posted.
        assertEquals(21, g.messages.get(g.messages.size() - 1).get("messageType"));

        // the template saved in step one opens the review it was made for, and its resend
        chooser.findViewById(R.id.good_appraise_red_packet_item).performClick();
        pickerAnswers(chooser, SelectGroupListActivity.class);
        GroupRedPacketTemplateActivity templates = next(chooser, GroupRedPacketTemplateActivity.class);
        ListView rows = templates.findViewById(R.id.list_view);
        // Exactly one data row is expected, the template step one saved.
        waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
        tapRow(rows, 0);
        FavorableCommentDetailActivity detail = next(templates, FavorableCommentDetailActivity.class);
        waitFor(() -> "面很筋道".equals(((TextView) detail.findViewById(R.id.review_sub)).getText().toString()));
        long before = seller.balance;
        detail.findViewById(R.id.resend).performClick();
        SendFavorableCommentStepTwoActivity again = next(detail, SendFavorableCommentStepTwoActivity.class);
        type(again, R.id.redpacket_et_count, "1");
        type(again, R.id.redpacket_et_amount, "3");
        again.findViewById(R.id.account_balance_layout).performClick();
        again.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);
        waitFor(again::isFinishing);
        assertEquals(2, server.redPackets.sentBy(seller.id).size());
        // The resend of 1 share totalling 3 yuan costs 300 cents, and the detail screen closes as
        // well.
        assertEquals(before - 300, seller.balance);
        assertTrue(detail.isFinishing());
    }
}
