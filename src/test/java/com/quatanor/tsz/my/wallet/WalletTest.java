/*
 * Checks the personal wallet's screens in Robolectric against the test server. The tests cover the
 * balance shown from the My tab, ledger entries in the account details, the sent red-packet
 * record, and a recharge that is not paid from the balance. The server stores integer cents, and
 * the screens show yuan with two decimals.
 */
package com.quatanor.tsz.my.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.RedPackets;
import tszserver.Wallet;

/** The wallet: overview, account details, the sent red-packet record. */
public class WalletTest extends WalletTestBase {

    @Test
    public void walletShowsBalanceFromMyTab() throws Exception {
        // user signs in and returns the server's record, so the wallet loads the balance set here:
        // 1234 cents, shown as 12.34.
        user("13960000001").balance = 1234;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_tab).performClick();
        waitFor(() -> main.findViewById(R.id.my_wallet) != null);
        main.findViewById(R.id.my_wallet).performClick();
        MyWalletActivity wallet = next(main, MyWalletActivity.class);
        waitFor(() -> text(wallet, R.id.mywalleny_allmoney).equals("12.34"));
        assertEquals("用户0001", text(wallet, R.id.user_name));
    }

    @Test
    public void accountDetailsListEveryMovement() throws Exception {
        Accounts.User u = user("13960000002");
        // Credits 250 and debits 100 cents directly on the server, which leaves 150 cents, shown
        // as 1.50, and the details show each movement with its sign.
        server.wallet.credit(u, 250, Wallet.GOODS_INCOME, 0);
        server.wallet.debit(u, 100, Wallet.PAY_SHOP, 0);
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        waitFor(() -> text(wallet, R.id.mywalleny_allmoney).equals("1.50"));
        // The account details screen is reached through an action-bar entry found by its text.
        find(wallet.getBaseActionBar(), "账户明细").performClick();
        AccountDetailActivity details = next(wallet, AccountDetailActivity.class);
        waitFor(() -> shows(details, "爆款收入") && shows(details, "付款给商家"));
        assertTrue(shows(details, "+2.50"));
        assertTrue(shows(details, "-1.00"));
    }

    @Test
    public void sentRecordListsSentPackets() throws Exception {
        Accounts.User u = user("13960000003");
        u.balance = 1000;
        u.payPwd = "123456";
        RedPackets.Packet p = server.redPackets.create(u.id, RedPackets.NORMAL);
        // Paying from the balance with the right password returns PAID, here 600 cents over 3
        // packets.
        assertEquals(RedPackets.PAID, server.redPackets.pay(p, u, RedPackets.PAY_BALANCE, "123456", 600, 3));
        // Started directly with personalAccount set to 1, and then waits for the sent packet's
        // entry to appear.
        AccountDetailActivity details = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("personalAccount", 1)).setup().get();
        waitFor(() -> shows(details, "发普通群红包"));
        find(details.getBaseActionBar(), "已发红包").performClick();
        SendRedPacketRecording record = next(details, SendRedPacketRecording.class);
        // The 600 cents show as 6.00元 in the record.
        waitFor(() -> shows(record, "6.00元"));
        assertTrue(shows(record, "普通红包"));
    }

    @Test
    public void rechargeThroughWeChatStaysUnpaid() throws Exception {
        Accounts.User u = user("13960000004");
        u.balance = 100;
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // Waits until the recharge button is enabled before clicking it.
        waitFor(() -> wallet.findViewById(R.id.balance_recharge).isEnabled());
        wallet.findViewById(R.id.balance_recharge).performClick();
        BalanceRechargeActivity recharge = next(wallet, BalanceRechargeActivity.class);
        waitFor(() -> text(recharge, R.id.account_balance).contains("1.00"));
        // No balance row is chosen, so no password dialog appears, and the payment ends in the
        // failure toast.
        type(recharge, R.id.amount_edit, "10");
        recharge.findViewById(R.id.recharge).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the amount field can be edited again and the screen stays open.
        assertTrue(recharge.findViewById(R.id.amount_edit).isEnabled());
        assertFalse(recharge.isFinishing());
        assertEquals(100, u.balance);
        // The server holds an unpaid pre-order of 1000 cents for u, while the balance stays at 100
        // and the ledger stays empty.
        assertTrue(server.wallet.preOrders.values().stream().anyMatch(o -> o.userId == u.id && o.cents == 1000 && !o.paid));
        assertTrue(server.wallet.entries(u.id).isEmpty());
    }
}
