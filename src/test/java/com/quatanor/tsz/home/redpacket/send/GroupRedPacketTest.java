/*
 * Covers the normal group packet from the chooser to the group feed, the refusal when the shares
 * cost more than the balance, and the closing of the balance loading dialog when the server is
 * down. Sending goes through step one, then step two with a count and a per-share amount, then the
 * payment password. Step three follows, where the group is chosen from a dialog, and the resulting
 * group message is checked. passwordAsked tells whether the latest dialog is the password entry.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepTwoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Normal and lucky red packets for the sender's own group: paid, then put into the group's feed. */
public class GroupRedPacketTest extends SendTestBase {

    @Test
    public void sendNormalRedPacketIntoOwnGroup() throws Exception {
        Accounts.User u = sender("13921000021");
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.normal_red_packet_item).performClick();
        SendGroupRedPacketStepOneActivity one = next(chooser, SendGroupRedPacketStepOneActivity.class);
        // The title is left empty: the packet takes the default one.
        one.findViewById(R.id.to_bind_red).performClick();

        SendGroupRedPacketStepTwoActivity two = next(one, SendGroupRedPacketStepTwoActivity.class);
        type(two, R.id.redpacket_et_count, "3");
        type(two, R.id.redpacket_et_amount, "2"); // each share
        // The balance is ticked already.
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);

        SendRedPacketStepThreeActivity three = next(two, SendRedPacketStepThreeActivity.class);
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        assertEquals(RedPackets.NORMAL, p.type);
        // With per-share amounts, 3 shares of 2 yuan give 600 cents, so the balance falls from
        // 100_00 to 94_00.
        assertEquals(600, p.amount);
        assertEquals(94_00, u.balance);
        Groups.Group g = groupOf(u);
        // Waits until step three's datas list, read by field name, is no longer empty before the
        // group button is clicked.
        waitFor(() -> !((List<?>) field(three, "datas")).isEmpty());
        three.findViewById(R.id.red_packet_group).performClick();
        tapInDialog(R.id.send); // all labels
        // The message reaches the group asynchronously, so the feed is polled.
        waitFor(() -> !g.messages.isEmpty());
        Map<String, Object> m = g.messages.get(0);
        assertEquals(8, m.get("messageType"));
        assertEquals(p.id, m.get("batchId"));
        // With the title left empty, the message carries this default greeting.
        assertEquals("恭喜发财，大吉大利", m.get("groupMessage"));
    }

    /** Five packets of 2 yuan each cost 10 yuan, more than a 5 yuan balance holds. */
    @Test
    public void normalRedPacketBeyondBalanceShowsBalanceHint() throws Exception {
        Accounts.User u = sender("13921000022");
        // At 5_00 the balance cannot cover 5 shares of 2 yuan, 10_00 in all.
        u.balance = 5_00;
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.normal_red_packet_item).performClick();
        SendGroupRedPacketStepOneActivity one = next(chooser, SendGroupRedPacketStepOneActivity.class);
        one.findViewById(R.id.to_bind_red).performClick();

        SendGroupRedPacketStepTwoActivity two = next(one, SendGroupRedPacketStepTwoActivity.class);
        // Waits for the balance text, which ends in 元 once loaded, so the send check sees the real
        // balance.
        waitFor(() -> ((TextView) two.findViewById(R.id.account_balance)).getText().toString().endsWith("元"));
        type(two, R.id.redpacket_et_count, "5");
        type(two, R.id.redpacket_et_amount, "2"); // each share
        two.findViewById(R.id.send_red_packet).performClick();

        TextView hint = two.findViewById(R.id.hint);
        // Waiting for either the hint or the password dialog lets a wrong path fail on the
        // assertion below instead of timing out.
        waitFor(() -> hint.getVisibility() == View.VISIBLE || passwordAsked());
        assertFalse("the payment password was asked", passwordAsked());
        assertEquals("账户可用余额不足", hint.getText().toString());
        assertTrue(server.redPackets.sentBy(u.id).isEmpty());
        assertEquals(5_00, u.balance);
    }

    /** With the server out of reach, the balance request's failure closes its loading dialog. */
    @Test
    public void unreachableServerClosesTheBalanceLoadingDialog() throws Exception {
        sender("13921000023");
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.normal_red_packet_item).performClick();
        SendGroupRedPacketStepOneActivity one = next(chooser, SendGroupRedPacketStepOneActivity.class);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network and a stopped server together make the balance request fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The port is kept so the finally block can restart the server on it whether or not the
        // checks pass.
        int port = server.port();
        server.stop();
        try {
            one.findViewById(R.id.to_bind_red).performClick();
            next(one, SendGroupRedPacketStepTwoActivity.class);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof TszLoadingDialog);
            // The loading dialog opened for the balance request must close once that request
            // fails.
            waitFor(() -> !loading.isShowing());
        } finally {
            server.start(port);
        }
    }

    private static boolean passwordAsked() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a pwd_edit view counts as the password prompt; a null or
        // hidden dialog does not.
        return d != null && d.isShowing() && d.findViewById(R.id.pwd_edit) != null;
    }
}
