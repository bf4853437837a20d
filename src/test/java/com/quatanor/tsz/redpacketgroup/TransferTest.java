/*
 * Drives the private-chat transfer screens against the in-process test server and checks balances
 * and transfer state on the server after each step. The first test sends money through the UI as a
 * member, then switches to the owner, finds the transfer through the private-letter inbox and
 * accepts it. The second test creates the transfer through the API, resends it from the sender's
 * detail page, returns it from the receiver's side, and then checks that a later accept is
 * refused. Both tests rely on the login switch in detail, or on the login call, before each
 * activity is built.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.RedGroupPrivateLetterActvitiy;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferDetailActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.Transfers;

/** Money sent to someone in a group's private chat: accepted, resent as a reminder, or returned, each once. */
public class TransferTest extends RpgTestBase {

    /**
     * Logs in as the viewer before the activity is built, so the detail screen loads as that user;
     * the transfer id is passed as an int extra, so it must fit in an int.
     */
    static TransferDetailActivity detail(Accounts.User viewer, long redId, boolean isSender, String peerName) throws Exception {
        login(viewer.phone);
        return Robolectric.buildActivity(TransferDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransferDetailActivity.class)
                        .putExtra("nickName", peerName).putExtra("isSender", isSender).putExtra("redId", (int) redId))
                .setup().get();
    }

    @Test
    public void memberTransfersAndTheOwnerAcceptsIt() throws Exception {
        Accounts.User owner = user("13930005001");
        Accounts.User me = me("13930005002");
        // Balances are held in hundredths, so 100_00 is 100.00.
        me.balance = 100_00;
        me.payPwd = PWD;
        Groups.Group g = PrivateChatTest.chattyGroup(owner, "转账群", me);

        ChatActivity chat = PrivateChatTest.chatWithOwner("转账群");
        chat.findViewById(R.id.transfer_accounts).performClick();
        TransferMoneyActivity transfer = next(chat, TransferMoneyActivity.class);
        // Waits until the loaded balance is on screen before typing, so the amount is entered
        // against a known balance.
        until(() -> ((TextView) transfer.findViewById(R.id.account_balance)).getText().toString().contains("100"));
        ((EditText) transfer.findViewById(R.id.transfer_amount)).setText("12.5");
        ((EditText) transfer.findViewById(R.id.transfer_content)).setText("房租");
        transfer.findViewById(R.id.transfer_money).performClick();
        // Submitting opens a password dialog asynchronously, so the test waits for a dialog that
        // actually has the password field.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pwd_edit) != null);
        Dialog pwd = ShadowDialog.getLatestDialog();
        ((EditText) pwd.findViewById(R.id.pwd_edit)).setText(PWD);
        // Typing the full password is enough to submit; no confirm tap follows, and the transfer
        // screen finishing marks success.
        waitFor(transfer::isFinishing);
        // Worked example: "12.5" becomes 12_50 hundredths, so 100_00 - 12_50 leaves 87_50.
        assertEquals(100_00 - 12_50, me.balance);

        // The rest of the test runs as the receiving owner.
        login(owner.phone);
        RedGroupPrivateLetterActvitiy inbox = Robolectric.buildActivity(RedGroupPrivateLetterActvitiy.class,
                new Intent(RuntimeEnvironment.getApplication(), RedGroupPrivateLetterActvitiy.class)
                        .putExtra("door", 1).putExtra("brandContent", g.brandContent).putExtra("groupId", (int) g.id))
                .setup().get();
        // The inbox row for this chat shows the "[转账]" preview once the transfer message has
        // loaded.
        until(() -> text(inbox, "[转账]") != null);
        row(text(inbox, "[转账]")).performClick();
        ChatActivity ownerChat = next(inbox, ChatActivity.class);
        until(() -> text(ownerChat, "房租") != null);
        // The owner taps the receive control inside the message row that carries the note "房租".
        inRow(text(ownerChat, "房租"), R.id.other_receive).performClick();
        TransferDetailActivity detail = next(ownerChat, TransferDetailActivity.class);
        until(() -> detail.findViewById(R.id.receive) != null && detail.findViewById(R.id.receive).isShown());
        long before = owner.balance;
        detail.findViewById(R.id.receive).performClick();
        // Acceptance is done once the waiting-to-receive text is gone and the receive button has
        // been removed from the layout, not merely hidden.
        until(() -> text(detail, detail.getString(R.string.wait_receive__transfer, "")) == null
                && detail.findViewById(R.id.receive) == null);
        assertEquals(before + 12_50, owner.balance);
    }

    @Test
    public void senderResendsAndTheReceiverReturnsOnlyOnce() throws Exception {
        Accounts.User owner = user("13930005003");
        Accounts.User me = user("13930005004");
        Groups.Group g = group(owner, "退还群");
        join(g, me);
        // Sets up the transfer through the API rather than the UI; "20" is whole units, so 20_00
        // hundredths leave the sender.
        JSONObject sent = as(me, Url.SAVE_USER_PRIVATE_TRANSFER, "payType", "3", "amount", "20", "acceptId", "" + owner.id,
                "groupId", "" + g.id, "payPwd", PWD, "isGroup", "0").getJSONObject("data");
        long id = sent.getLong("redId");
        // Shows the sender started at 100_00: 100_00 - 20_00 = 80_00.
        assertEquals(80_00, me.balance);

        TransferDetailActivity mine = detail(me, id, true, owner.nickName);
        // hint2 is the resend control on the sender's own detail page.
        until(() -> mine.findViewById(R.id.hint2) != null && mine.findViewById(R.id.hint2).isShown());
        // Counts stored private messages so the resend can be shown to add exactly one.
        int before = server.privateChats.messages.size();
        mine.findViewById(R.id.hint2).performClick();
        waitFor(() -> mine.getString(R.string.resend_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, server.privateChats.messages.size());

        TransferDetailActivity theirs = detail(owner, id, false, me.nickName);
        until(() -> theirs.findViewById(R.id.receive) != null && theirs.findViewById(R.id.receive).isShown());
        // Calls the return handler directly with the transfer id instead of tapping a control.
        theirs.sendBackTransfer((int) id);
        // Returning the transfer credits the full 20_00 back to the sender.
        waitFor(() -> me.balance == 100_00);
        assertEquals(Transfers.RETURNED, server.transfers.transfers.get(id).state());
        // A returned transfer can no longer be accepted, so the server reports failure and, as the
        // next line checks, no money moves again.
        assertFalse(as(owner, Url.USER_PRIVATE_LEAD_TRANSFER, "redId", "" + id).getBoolean("success"));
        assertEquals(100_00, me.balance);
    }
}
