/*
 * Drives the group-account screens in Robolectric against the in-process test server, then checks
 * money both on screen and on the server, which holds amounts as integer cents while screens show
 * yuan. group creates an owned group with a logo, and detailFromMyTab reaches a group's detail
 * screen the way a user does: My tab, the group count, then that group's row. The tests recharge a
 * group account from the personal balance and move money out of one, both to the wallet and to
 * another group. A last test posts refused moves straight to the server, checks its error strings,
 * and confirms that no balance changed.
 */
package com.quatanor.tsz.my.wallet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.my.groupaccount.GroupAccountActivity;
import com.quatanor.tsz.my.groupaccount.GroupAccountDetailActivity;
import com.quatanor.tsz.my.groupaccount.TransferAccountActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.Wallet;

/** Group accounts: the overview, recharging one from the balance, transfers out of it. */
public class GroupAccountTest extends WalletTestBase {

    static Groups.Group group(Accounts.User owner, String name) {
        Groups.Group g = server.groups.create(owner.id, name, 0, 0);
        g.logoUrl = server.baseUrl() + "files/logo.png";
        return g;
    }

    /** The group account overview (My tab), opened on the row of group g. */
    static GroupAccountDetailActivity detailFromMyTab(Groups.Group g) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_tab).performClick();
        // group_count is looked up again on each poll, and it is clicked only once it exists and
        // is visible.
        waitFor(() -> main.findViewById(R.id.group_count) != null
                && main.findViewById(R.id.group_count).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.group_count).performClick();
        GroupAccountActivity accounts = next(main, GroupAccountActivity.class);
        ListView rows = accounts.findViewById(R.id.list_view);
        // Waits for more than one child as well as the group's text, because the loop below never
        // treats child 0 as a group row.
        waitFor(() -> rows.getChildCount() > 1 && find(rows, g.brandContent) != null);
        // Starts at 1, skipping child 0, and clicks every row that shows the group's text; next
        // then builds the detail screen that was started.
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), g.brandContent) != null) rows.getChildAt(i).findViewById(R.id.content_layout).performClick();
        }
        return next(accounts, GroupAccountDetailActivity.class);
    }

    @Test
    public void rechargeGroupAccountFromBalance() throws Exception {
        Accounts.User u = user("13960000201");
        u.balance = 2000;
        u.payPwd = "123456";
        Groups.Group g = group(u, "小王的店");
        GroupAccountDetailActivity detail = detailFromMyTab(g);
        // A new group account holds 0 cents, shown as ¥0.00.
        assertEquals("¥0.00", text(detail, R.id.group_account_balance));
        detail.findViewById(R.id.balance_recharge).performClick();
        BalanceRechargeActivity recharge = next(detail, BalanceRechargeActivity.class);
        // 2000 cents of personal balance show as 20.00; waiting for this means the balance has
        // loaded before the balance row is chosen.
        waitFor(() -> text(recharge, R.id.account_balance).contains("20.00"));
        // Picks the personal balance as the source, so the payment password is asked for next.
        recharge.findViewById(R.id.account_balance_layout).performClick();
        type(recharge, R.id.amount_edit, "5");
        recharge.findViewById(R.id.recharge).performClick();
        enterPayPwd("123456");
        waitFor(recharge::isFinishing);
        // The detail screen updates once the recharge screen closes: 5 yuan is 500 cents, shown as
        // ¥5.00, and the personal balance falls to 2000 - 500 = 1500.
        waitFor(() -> text(detail, R.id.group_account_balance).equals("¥5.00"));
        assertEquals(500, server.wallet.groupBalance(g.id));
        assertEquals(1500, u.balance);
        // 0.29 yuan into an empty account shows as 29 cents, not the 28 that 0.29 * 100 cuts to
        Groups.Group empty = group(u, "小王的二店");
        GroupAccountDetailActivity emptyDetail = detailFromMyTab(empty);
        emptyDetail.findViewById(R.id.balance_recharge).performClick();
        BalanceRechargeActivity small = next(emptyDetail, BalanceRechargeActivity.class);
        // 15.00 is the 1500 cents left after the first recharge.
        waitFor(() -> text(small, R.id.account_balance).contains("15.00"));
        small.findViewById(R.id.account_balance_layout).performClick();
        type(small, R.id.amount_edit, "0.29");
        small.findViewById(R.id.recharge).performClick();
        enterPayPwd("123456");
        waitFor(small::isFinishing);
        assertEquals(29, server.wallet.groupBalance(empty.id));
        waitFor(() -> text(emptyDetail, R.id.group_account_balance).equals("¥0.29"));
    }

    @Test
    public void transferOutOfGroupAccount() throws Exception {
        Accounts.User u = user("13960000202");
        Groups.Group g1 = group(u, "一号店"), g2 = group(u, "二号店");
        // Seeds g1 with 1000 cents directly on the server, which shows as ¥10.00.
        server.wallet.groupMove(g1.id, 1000, Wallet.GROUP_ACCOUNT, u.id);
        GroupAccountDetailActivity detail = detailFromMyTab(g1);
        assertEquals("¥10.00", text(detail, R.id.group_account_balance));
        detail.findViewById(R.id.transfer_money).performClick();
        TransferAccountActivity choose = next(detail, TransferAccountActivity.class);
        ListView rows = choose.findViewById(R.id.list_view);
        // Exactly two targets are expected. Row 0 is the user's own wallet and row 1 the other
        // group, and the clicks below depend on that order.
        waitFor(() -> rows.getChildCount() == 2);
        // to my own wallet
        rows.getChildAt(0).findViewById(R.id.content_layout).performClick();
        TransferMoneyActivity toWallet = next(choose, TransferMoneyActivity.class);
        type(toWallet, R.id.transfer_amount, "4");
        toWallet.findViewById(R.id.transfer_money).performClick();
        // the server debits the group before it credits the balance: wait for both
        waitFor(() -> server.wallet.groupBalance(g1.id) == 600 && u.balance == 400);
        // Taking 4 yuan from 10 leaves 600 cents, so the detail screen must show ¥6.00.
        waitFor(() -> text(detail, R.id.group_account_balance).equals("¥6.00"));
        // to my other group
        rows.getChildAt(1).findViewById(R.id.content_layout).performClick();
        TransferMoneyActivity toGroup = next(choose, TransferMoneyActivity.class);
        type(toGroup, R.id.transfer_amount, "1");
        toGroup.findViewById(R.id.transfer_money).performClick();
        waitFor(() -> server.wallet.groupBalance(g2.id) == 100);
        // 1 yuan moves 100 cents: g2 gets 100, and g1 falls from 600 to 500.
        assertEquals(500, server.wallet.groupBalance(g1.id));
    }

    @Test
    public void groupAccountMovesTheServerRefuses() throws Exception {
        // user signs in on each call, so other signs in first and then u; every post below goes
        // out as u.
        Accounts.User other = user("13960000203");
        Groups.Group theirs = group(other, "别人的店");
        Accounts.User u = user("13960000204");
        u.balance = 300;
        u.payPwd = "123456";
        Groups.Group mine = group(u, "我的店");
        // A transfer out of a group that u does not own is refused with this error string.
        assertEquals("不是你的群账户", postAsApp(Url.PAY_GROUP_TRANSFER_ACCOUNT, "groupId", "" + theirs.id,
                "amount", "1").getString("errorstr"));
        // u's own group is empty, so even one cent is more than it holds.
        assertEquals("群账户余额不足", postAsApp(Url.PAY_GROUP_TRANSFER_ACCOUNT, "groupId", "" + mine.id,
                "amount", "0.01").getString("errorstr"));
        // A recharge with payType 3 and a wrong password reports code 4 inside data, not an
        // errorstr.
        JSONObject wrong = postAsApp(Url.ACCOUNT_PRE_GROUP_ACCOUNT, "groupId", "" + mine.id, "amount", "1",
                "payType", "3", "payPwd", "111111").getJSONObject("data");
        assertEquals(4, wrong.getInt("code"));
        // 300 cents is 3.00, so 3.01 is one cent over the personal balance.
        assertEquals("账户余额不足", postAsApp(Url.ACCOUNT_PRE_GROUP_ACCOUNT, "groupId", "" + mine.id, "amount", "3.01",
                "payType", "3", "payPwd", "123456").getString("errorstr"));
        assertEquals("不是你的群账户", postAsApp(Url.Immediate_Withdrawal, "groupId", "" + theirs.id,
                "startIndex", "0").getString("errorstr"));
        // None of the refused calls moved money: the balance stays at 300 and the group at 0.
        assertEquals(300, u.balance);
        assertEquals(0, server.wallet.groupBalance(mine.id));
    }
}
