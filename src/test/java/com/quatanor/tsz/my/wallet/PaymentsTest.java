/*
 * Walks the wallet's pay and transfer paths in Robolectric against the in-process test server,
 * checking both the screens and the server's balances in cents. The app acts as whichever user
 * signed in last, so the order of the user, login and join calls decides who owns, who joins and
 * who pays. shop creates a group for a newly signed-in owner, and join posts a membership request
 * as whoever is signed in. Other tests bind a phone number, including once with the server
 * stopped. The last test shares a paid red packet into one of the user's groups and then tries the
 * same packet again.
 */
package com.quatanor.tsz.my.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Paying a group's owner, choosing whom to transfer to, group contacts, sharing into my groups. */
public class PaymentsTest extends WalletTestBase {

    /** owner's group with a logo, joined by member (who stays signed in when given last). */
    static Groups.Group shop(String ownerPhone, String name) throws Exception {
        // Signs in as the owner; a later user call signs in as someone else, so the payer must be
        // created after this.
        Accounts.User owner = user(ownerPhone);
        Groups.Group g = server.groups.create(owner.id, name, 0, 0);
        g.logoUrl = server.baseUrl() + "files/logo.png";
        return g;
    }

    static void join(Groups.Group g) throws Exception {
        // Joins as the signed-in user and fails the test unless the server reports success.
        assertTrue(postAsApp(Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id).getBoolean("success"));
    }

    @Test
    public void payAGroupOwnerFromTheBalance() throws Exception {
        Groups.Group g = shop("13960000301", "水果店");
        Accounts.User u = user("13960000302");
        u.balance = 2000;
        u.payPwd = "123456";
        // u signed in last, so u is the member who joins and later pays.
        join(g);
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.pay_money).performClick();
        ChoosePayMoneyAccountActivity choose = next(wallet, ChoosePayMoneyAccountActivity.class);
        ListView list = choose.findViewById(R.id.list_view);
        // The list fills asynchronously, and the row is found by the group's name.
        waitFor(() -> row(list, "水果店") != null);
        row(list, "水果店").findViewById(R.id.content_layout).performClick();
        PayMoneyActivity pay = next(choose, PayMoneyActivity.class);
        waitFor(() -> text(pay, R.id.account_balance).contains("20.00"));
        // Picks the personal balance as the source, so the payment password dialog opens.
        pay.findViewById(R.id.account_balance_layout).performClick();
        type(pay, R.id.transfer_amount, "3");
        pay.findViewById(R.id.pay_money).performClick();
        enterPayPwd("123456");
        // The result dialog with its i_know button is awaited before the balances are read: 2000 -
        // 300 leaves 1700 cents, and the owner receives the 300.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.i_know) != null);
        assertEquals(1700, u.balance);
        assertEquals(300, server.accounts.users.get(g.ownerId).balance);
        // the last payee shows on the choice screen
        dialog().findViewById(R.id.i_know).performClick();
        waitFor(() -> choose.findViewById(R.id.recent_pay_master).getVisibility() == View.VISIBLE);
    }

    @Test
    public void chooseWhomToTransferTo() throws Exception {
        Groups.Group theirs = shop("13960000311", "隔壁店");
        Accounts.User u = user("13960000312");
        u.balance = 1000;
        // u signed in last and joins theirs, so theirs' owner becomes one of u's contacts.
        join(theirs);
        // Created directly on the server, this group belongs to u without a request from the app.
        Groups.Group mine = server.groups.create(u.id, "我的店", 0, 0);
        mine.logoUrl = server.baseUrl() + "files/logo.png";
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.transfer_money).performClick();
        ChooseTransferAccountsActivity choose = next(wallet, ChooseTransferAccountsActivity.class);
        ListView myGroups = choose.findViewById(R.id.my_account_listview);
        ListView contacts = choose.findViewById(R.id.list_view);
        // The two lists load separately, so both are waited for before either is clicked.
        waitFor(() -> row(myGroups, "我的店") != null && row(contacts, "用户0311") != null);
        // a contact: the owner of the group I joined
        row(contacts, "用户0311").findViewById(R.id.content_layout).performClick();
        // Reads the started intent without building an activity; this also takes it off the queue,
        // so the later call to next sees the group transfer.
        Intent toPerson = shadowOf(choose).getNextStartedActivity();
        // The contact row passes the owner's id as acceptId and the group's id as the int extra
        // groupId.
        assertEquals(server.accounts.byPhone("13960000311").id, toPerson.getLongExtra("acceptId", 0));
        assertEquals(theirs.id, toPerson.getIntExtra("groupId", 0));
        // my own group account: a transfer from the balance
        row(myGroups, "我的店").findViewById(R.id.content_layout).performClick();
        TransferMoneyActivity toGroup = next(choose, TransferMoneyActivity.class);
        // 2.5 yuan is 250 cents, moved from u's 1000 into the group, which leaves 750.
        type(toGroup, R.id.transfer_amount, "2.5");
        toGroup.findViewById(R.id.transfer_money).performClick();
        waitFor(() -> server.wallet.groupBalance(mine.id) == 250);
        assertEquals(750, u.balance);
    }

    @Test
    public void groupContactsFromTheTransferScreen() throws Exception {
        Accounts.User member = user("13960000321");
        Accounts.User u = user("13960000322");
        Groups.Group mine = server.groups.create(u.id, "联系人店", 0, 0);
        // member signs in only to join, then u signs back in so the screens below run as the
        // owner.
        login(member.phone);
        join(mine);
        login(u.phone);
        ChooseTransferAccountsActivity choose = Robolectric.buildActivity(ChooseTransferAccountsActivity.class).setup().get();
        choose.findViewById(R.id.contacts_layout).performClick();
        MyGroupListActivity groups = next(choose, MyGroupListActivity.class);
        ListView list = groups.findViewById(R.id.list_view);
        waitFor(() -> row(list, "联系人店") != null);
        row(list, "联系人店").findViewById(R.id.content_layout).performClick();
        MyGroupContactsActivity contacts = next(groups, MyGroupContactsActivity.class);
        waitFor(() -> shows(contacts, "用户0321"));
        // the labels: their row shows only when MyGroupContactsActivity opens with activityFlag 0,
        // which nothing live does, so the label list is opened as that row would open it
        assertTrue(postAsApp(Url.ADD_DIVIDE_GROUP_LABEL, "groupId", "" + mine.id, "labelName", "老客户",
                "memberIds", "" + member.id).getBoolean("success"));
        // groupId is read as an int extra, so the long id is cast.
        LabelListActivity labels = Robolectric.buildActivity(LabelListActivity.class,
                new Intent().putExtra("groupId", (int) mine.id)).setup().get();
        // The expected row text is formatted from the same string resource, with the label name
        // and the count 1, so the match does not depend on wording.
        String label = labels.getString(R.string.label_name_person_count, "老客户", 1);
        ListView labelRows = labels.findViewById(R.id.list_view);
        waitFor(() -> row(labelRows, label) != null);
        // Here the whole row is clicked, not a content_layout inside it.
        row(labelRows, label).performClick();
        UserUnderLabelActivity inLabel = next(labels, UserUnderLabelActivity.class);
        waitFor(() -> shows(inLabel, "用户0321"));
    }

    @Test
    public void bindThePhoneNumberBeforeWeChatPay() throws Exception {
        Accounts.User other = user("13960000341");
        Accounts.User u = user("13960000342");
        // u signed in last, so the screen shows u's phone number.
        BindPhoneNumActivity bind = Robolectric.buildActivity(BindPhoneNumActivity.class).setup().get();
        assertEquals(u.phone, text(bind, R.id.phone_num));
        bind.findViewById(R.id.get_mobile_code).performClick();
        // The wait on the code button's changed text confirms that the code request went through.
        waitFor(() -> text(bind, R.id.get_mobile_code).contains("秒"));
        // lastCode reads the code that the test server issued for that number.
        type(bind, R.id.mobile_code, server.accounts.lastCode(u.phone));
        // tap fails the test if the login button is still disabled, which a bare performClick
        // would not do.
        tap(bind.findViewById(R.id.login));
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.i_know) != null);
        dialog().findViewById(R.id.i_know).performClick();
        // Once the confirmation is dismissed, the activity's result code is 200.
        assertEquals(200, shadowOf(bind).getResultCode());
        // someone else's number is refused
        post(Url.SEND_MOBILE_CODE, "mobileNum", other.phone, "type", "6");
        // Binding a number already tied to another account is refused even with its correct code.
        assertEquals("该手机号已绑定其他账号", postAsApp(Url.BIND_USER_MOBILE, "mobileNum", other.phone,
                "code", server.accounts.lastCode(other.phone)).getString("errorstr"));
    }

    /** With the server out of reach, the bind request's failure closes its dialog. */
    @Test
    public void unreachableServerClosesTheBindDialog() throws Exception {
        user("13960000343");
        BindPhoneNumActivity bind = Robolectric.buildActivity(BindPhoneNumActivity.class).setup().get();
        type(bind, R.id.mobile_code, "1234");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric now reports no active network, and stopping the server makes requests fail
        // as well.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The port is saved first so that the finally block can restart the server on the same
        // port.
        int port = server.port();
        server.stop();
        try {
            tap(bind.findViewById(R.id.login));
            Dialog binding = dialog();
            // The dialog opened by the tap must be the loading dialog, and it is kept so the test
            // can see the failure hide it.
            assertTrue(binding instanceof TszLoadingDialog);
            waitFor(() -> !binding.isShowing());
        } finally {
            // Restarts even if an assertion fails, so the shared server is up again for the tests
            // that follow.
            server.start(port);
        }
    }

    @Test
    public void shareASentPacketIntoOneOfMyGroups() throws Exception {
        Accounts.User u = user("13960000331");
        u.balance = 1000;
        u.payPwd = "123456";
        // The first group is used only by name, in the second attempt.
        server.groups.create(u.id, "一店", 0, 0);
        Groups.Group second = server.groups.create(u.id, "二店", 0, 0);
        RedPackets.Packet p = server.redPackets.create(u.id, RedPackets.NORMAL);
        // Pays 500 cents for 5 packets from the balance before the packet is shared.
        server.redPackets.pay(p, u, RedPackets.PAY_BALANCE, "123456", 500, 5);
        // The amount of 5.0 yuan matches the 500 cents paid, and the ids go in as ints.
        Intent intent = new Intent().putExtra("activityFlag", 4).putExtra("amount", 5.0)
                .putExtra("redPoolId", (int) p.id).putExtra("channelId", 0).putExtra("shareType", 26);
        MyGroupListActivity groups = Robolectric.buildActivity(MyGroupListActivity.class, intent).setup().get();
        ListView list = groups.findViewById(R.id.list_view);
        waitFor(() -> row(list, "二店") != null);
        row(list, "二店").findViewById(R.id.content_layout).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.send) != null);
        dialog().findViewById(R.id.send).performClick();
        waitFor(groups::isFinishing);
        // Sharing moves the packet into the chosen group and posts one message there.
        assertEquals(second.id, p.groupId);
        assertEquals(1, second.messages.size());
        // the same packet again: the server refuses, and the app must not report success
        MyGroupListActivity again = Robolectric.buildActivity(MyGroupListActivity.class, intent).setup().get();
        ListView list2 = again.findViewById(R.id.list_view);
        waitFor(() -> row(list2, "一店") != null);
        row(list2, "一店").findViewById(R.id.content_layout).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.send) != null);
        dialog().findViewById(R.id.send).performClick();
        // The refusal shows up as this toast text.
        waitFor(() -> "红包已发到群里".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the first attempt, the screen stays open.
        assertTrue(!again.isFinishing());
    }
}
