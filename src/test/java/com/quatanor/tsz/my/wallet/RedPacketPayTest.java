/*
 * Pays for red packets from the personal balance through two screens, then checks the server's
 * amounts in cents. The private-message screen is started with the extras a private chat passes,
 * and the QR-code top-up list is started directly. In each case the test picks the balance option,
 * enters the payment password and waits for the screen to finish before it reads the server.
 */
package com.quatanor.tsz.my.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity;
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity;
import com.quatanor.tsz.my.RedPacketRechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;
import tszserver.Wallet;

/** Paying for a private-message red packet, and topping up a QR-code red packet. */
public class RedPacketPayTest extends WalletTestBase {

    @Test
    public void payForAPrivateMessageRedPacket() throws Exception {
        Accounts.User friend = user("13960000501");
        Accounts.User u = user("13960000502");
        u.balance = 1000;
        u.payPwd = "123456";
        Groups.Group g = server.groups.create(u.id, "私信店", 0, 0);
        // as the private chat opens it (door 0: to one member)
        PrivatemsgRedpacketActivity send = Robolectric.buildActivity(PrivatemsgRedpacketActivity.class, new Intent()
                .putExtra("personalId", friend.id).putExtra("personalName", friend.nickName)
                .putExtra("groupLogo", "").putExtra("door", 0).putExtra("groupId", (int) g.id)).setup().get();
        // the amount field has the focus as after typing into it (Robolectric keeps getCurrentFocus apart)
        org.robolectric.Shadows.shadowOf(send).setCurrentFocus(send.findViewById(R.id.amount));
        type(send, R.id.amount, "2");
        // Opens the payment-method popup; the balance option is clicked in it, then the pay
        // button.
        send.findViewById(R.id.payment_method).performClick();
        android.view.View popup = WithdrawTest.popup();
        popup.findViewById(R.id.account_balance_title).performClick();
        popup.findViewById(R.id.pay_click).performClick();
        enterPayPwd("123456");
        waitFor(send::isFinishing);
        // 2 yuan is 200 cents, taken from 1000.
        assertEquals(800, u.balance);
        // The first packet u sent is this private one, addressed to friend, and its ledger entry
        // is the last one for u.
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        assertEquals(RedPackets.PRIVATE, p.type);
        assertEquals(friend.id, p.acceptId);
        List<Wallet.Entry> entries = server.wallet.entries(u.id);
        assertEquals(Wallet.PRIVATE_RED, entries.get(entries.size() - 1).moneyType);
    }

    @Test
    public void topUpAQrCodeRedPacket() throws Exception {
        Accounts.User u = user("13960000511");
        u.balance = 3000;
        u.payPwd = "123456";
        RedPackets.Packet p = server.redPackets.create(u.id, RedPackets.QR);
        p.brandContent = "扫码有礼";
        // Sends the packet first: 500 cents over 5 packets, which leaves 2500 cents, shown on the
        // top-up screen as 25.00.
        server.redPackets.pay(p, u, RedPackets.PAY_BALANCE, "123456", 500, 5);
        // nothing in the app opens this list: started directly
        RedPacketRechargeActivity list = Robolectric.buildActivity(RedPacketRechargeActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        waitFor(() -> row(rows, "扫码有礼") != null);
        // Clicks the row's recharge button, not the row itself.
        row(rows, "扫码有礼").findViewById(R.id.recharge).performClick();
        SendRedPacketStepTwoActivity pay = next(list, SendRedPacketStepTwoActivity.class);
        waitFor(() -> text(pay, R.id.account_balance).contains("25.00"));
        pay.findViewById(R.id.account_balance_layout).performClick();
        type(pay, R.id.redpacket_et_count, "4");
        // 8 is the total top-up for the 4 extra packets, not the amount of each packet.
        type(pay, R.id.redpacket_et_amount, "8");
        pay.findViewById(R.id.send_red_packet).performClick();
        enterPayPwd("123456");
        waitFor(pay::isFinishing);
        // left goes from 500 to 500 + 800 = 1300 cents, leftCount from 5 to 5 + 4 = 9, and the
        // balance from 3000 to 3000 - 500 - 800 = 1700.
        assertEquals(1300, p.left);
        assertEquals(9, p.leftCount);
        assertEquals(1700, u.balance);
    }
}
