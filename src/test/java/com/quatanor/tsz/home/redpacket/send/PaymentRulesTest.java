/*
 * Tests the rules a red packet send rests on, mostly without going through the chooser.
 * luckyStepTwo opens step two of a lucky group packet directly, with a titled template, a group id
 * and the round packet type, and fills in 4 shares and 10 yuan. The tests then send with a wrong
 * password and pick WeChat Pay with an unpaid answer. They also ask the server for more than the
 * balance. Finally they grab from lucky and normal packets created on the server to check how the
 * shares split.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepTwoActivity;
import com.quatanor.tsz.model.RedPacketTemplateModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tszserver.Accounts;
import tszserver.RedPackets;

/** What a send rests on: the payment password, the balance, WeChat Pay's answer, and how shares split. */
public class PaymentRulesTest extends SendTestBase {

    /** Step two of a lucky group packet, as step one opens it without pictures. */
    static SendGroupRedPacketStepTwoActivity luckyStepTwo(Accounts.User u) {
        // The template is built from a null argument and given only a title, as step one would
        // pass it without pictures.
        RedPacketTemplateModel t = new RedPacketTemplateModel(null);
        t.setTitle("手气红包");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendGroupRedPacketStepTwoActivity.class)
                .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_RED_PACKET_TEMPLATE, t)
                .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_GROUP_ID_INTEGER, (int) groupOf(u).id)
                .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_RED_PACKET_TYPE_ENUM,
                        SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_ROUND_RED_PACKET);
        SendGroupRedPacketStepTwoActivity two = Robolectric.buildActivity(SendGroupRedPacketStepTwoActivity.class, intent).setup().get();
        type(two, R.id.redpacket_et_count, "4");
        type(two, R.id.redpacket_et_amount, "10");
        return two;
    }

    @Test
    public void wrongPasswordChargesNothingAndAsksAgain() throws Exception {
        Accounts.User u = sender("13921000071");
        SendGroupRedPacketStepTwoActivity two = luckyStepTwo(u);
        two.findViewById(R.id.account_balance_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword("654321");
        // The wrong password brings an error toast, then the password field is emptied for another
        // try, while neither the balance nor the packets change.
        waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> ((EditText) dialog(R.id.pwd_edit).findViewById(R.id.pwd_edit)).getText().length() == 0);
        assertEquals(100_00, u.balance);
        assertTrue(server.redPackets.sentBy(u.id).isEmpty());
    }

    @Test
    public void weChatPayStandInLeavesPacketUnpaid() throws Exception {
        Accounts.User u = sender("13921000072");
        install("com.tencent.mm");
        SendGroupRedPacketStepTwoActivity two = luckyStepTwo(u);
        two.findViewById(R.id.wx_pay_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        // The payment answer is delivered to WXPayEntryActivity, after which the toast reports the
        // packet as not paid.
        answerArrives("WXPayEntryActivity");
        waitFor(() -> two.getString(R.string.not_pay).equals(ShadowToast.getTextOfLatestToast()));
        // The packet exists on the server, found by its sender, but stays unpaid with nothing left
        // and no charge, and step two stays open.
        RedPackets.Packet p = server.redPackets.packets.values().stream().filter(x -> x.senderId == u.id).findFirst().get();
        assertFalse(p.paid);
        assertEquals(0, p.left);
        assertEquals(100_00, u.balance);
        assertFalse(two.isFinishing());
    }

    @Test
    public void sendRefusedWhenBalanceIsShort() throws Exception {
        Accounts.User u = sender("13921000073");
        // Asks the server directly for 100.01 yuan against a 100_00 balance, one cent too much;
        // the reply has code 2 with a balance message and creates no packet.
        JSONObject data = as(u, Url.SEND_FIGHT_LUCK_RED, "redNumber", "2", "amount", "100.01", "payType", "3",
                "payPwd", PWD, "brandContent", "太多了").getJSONObject("data");
        assertEquals(2, data.getInt("code"));
        assertEquals("账户余额不足", data.getString("msg"));
        assertEquals(100_00, u.balance);
        assertTrue(server.redPackets.packets.values().stream().noneMatch(p -> p.senderId == u.id));
    }

    @Test
    public void sharesSplitTheWholePacketOncePerUser() throws Exception {
        Accounts.User u = sender("13921000074");
        RedPackets rp = server.redPackets;
        RedPackets.Packet lucky = rp.create(u.id, RedPackets.LUCKY);
        // A lucky packet of 100 cents over 7 shares and a normal one of 600 cents over 3 shares
        // are paid on the server.
        rp.pay(lucky, u, RedPackets.PAY_BALANCE, PWD, 100, 7);
        RedPackets.Packet normal = rp.create(u.id, RedPackets.NORMAL);
        rp.pay(normal, u, RedPackets.PAY_BALANCE, PWD, 600, 3);
        List<Long> shares = new ArrayList<>();
        Set<Long> normalShares = new HashSet<>();
        // Users 1 to 8 each grab once from both packets: the eighth finds the lucky packet empty
        // and users 4 to 8 find the normal one empty, so those grabs return null.
        for (long user = 1; user <= 8; user++) {
            RedPackets.Grab g = rp.grab(lucky, user, 0);
            if (user <= 7) shares.add(g.amount);
            else assertNull(g);
            RedPackets.Grab n = rp.grab(normal, user, 0);
            if (user <= 3) normalShares.add(n.amount);
            else assertNull(n);
        }
        // The seven lucky shares add up to exactly 100, none below 1 cent, and the normal shares
        // are all 600 / 3 = 200.
        assertEquals(100, shares.stream().mapToLong(Long::longValue).sum());
        assertTrue(shares.stream().allMatch(c -> c >= 1));
        assertEquals(Set.of(200L), normalShares);
        // A second grab by user 1 also returns null, and the lucky packet has nothing left.
        assertNull(rp.grab(lucky, 1, 0));
        assertEquals(0, lucky.left);
    }
}
