/*
 * Checks lottery packets along three paths. In the first, a lottery is created from the chooser
 * with a prize, a picture and a draw time picked in the date and time dialogs, then shared into
 * the sender's group. In the second, another user joins an open lottery by sharing it from its
 * preview into their own group. In the third, the preview of a lottery whose end time has passed
 * shows the draw result. The last two lotteries are made on the server with createLottery and
 * their fields set by hand.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.GroupListActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.ShareDrawRedPacketActivity;
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity;
import com.quatanor.tsz.view.AddImageGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Lottery red packets: published to the sender's group, and joined by sharing them. */
public class LotteryTest extends SendTestBase {

    @Test
    public void sendLotteryFromHomeAndShareIntoGroup() throws Exception {
        Accounts.User u = sender("13921000041");
        Groups.Group g = groupOf(u);
        g.isAuth = true;
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.draw_red_packet_item).performClick();
        // Answers the group picker so the chooser goes on to the lottery form.
        pickerAnswers(chooser, GroupListActivity.class);

        SendDrawRedPacketActivity send = next(chooser, SendDrawRedPacketActivity.class);
        type(send, R.id.prize_information, "蓝牙耳机");
        type(send, R.id.describe_prize, "抽一位送耳机");
        type(send, R.id.award_people_number, "1");
        ((AddImageGridView) send.findViewById(R.id.photos)).setDatas(List.of(new AddImageGridView.ImageModel(picture("prize"))));
        send.findViewById(R.id.run_a_lottery_time).performClick();
        // Picks tomorrow's date in the date dialog while the time dialog keeps its default, so
        // endTime lands later than now.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog appears only after the date is confirmed, so it is waited for.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        send.findViewById(R.id.success).performClick();

        ShareDrawRedPacketActivity share = next(send, ShareDrawRedPacketActivity.class);
        // The new lottery is found by its owner among all of the server's lotteries.
        RedPackets.Lottery l = server.redPackets.lotteries.values().stream().filter(x -> x.ownerId == u.id).findFirst().get();
        assertEquals("蓝牙耳机", l.title);
        assertEquals(1, l.winNum);
        assertTrue(l.endTime > System.currentTimeMillis());
        share.findViewById(R.id.red_packet_group).performClick();
        tapInDialog(R.id.send);
        waitFor(() -> !g.messages.isEmpty());
        Map<String, Object> m = g.messages.get(0);
        // The same message type 18 is expected below when a fan shares, and batchId carries the
        // lottery id.
        assertEquals(18, m.get("messageType"));
        assertEquals(l.id, m.get("batchId"));
    }

    @Test
    public void joinLotteryBySharingIt() throws Exception {
        Accounts.User owner = sender("13921000042");
        RedPackets.Lottery l = server.redPackets.createLottery(owner.id, groupOf(owner).id);
        l.title = "蓝牙耳机";
        l.content = "分享即可参与";
        l.winNum = 1;
        // An end time one hour (3_600_000 ms) ahead keeps the lottery open for joining.
        l.endTime = System.currentTimeMillis() + 3_600_000;
        l.lotteryTime = "2099-01-01 00:00:00";
        Accounts.User fan = sender("13921000043");
        Groups.Group fanGroup = groupOf(fan);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewDrawRedPacketActivity.class)
                .putExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, (int) l.id);
        PreviewDrawRedPacketActivity preview = Robolectric.buildActivity(PreviewDrawRedPacketActivity.class, intent).setup().get();
        waitFor(() -> preview.findViewById(R.id.go_share) != null);
        preview.findViewById(R.id.go_share).performClick();
        // Sharing opens a popup window; its group option leads to the group picker answered next,
        // and the send button in the following dialog posts the share.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.my_red_packet_group).performClick();
        pickerAnswers(preview, SelectGroupListActivity.class);
        tapInDialog(R.id.send);

        // Joining shows up as the fan's id in partakers; after that, the fan's group holds the
        // shared message and the preview's joined count reads 1.
        waitFor(() -> l.partakers.containsKey(fan.id));
        assertEquals(18, fanGroup.messages.get(0).get("messageType"));
        TextView joined = preview.findViewById(R.id.joined_share_number_of_people);
        waitFor(() -> joined.getText().toString().equals(preview.getString(R.string.join_share_number_of_people, 1)));
    }

    @Test
    public void lotteryPastItsTimeIsDrawnAmongPartakers() throws Exception {
        Accounts.User owner = sender("13921000044");
        RedPackets.Lottery l = server.redPackets.createLottery(owner.id, groupOf(owner).id);
        l.title = "茶叶";
        l.winNum = 2;
        // An end time a second in the past makes the lottery due when the preview loads.
        l.endTime = System.currentTimeMillis() - 1000;
        Accounts.User fan = sender("13921000045");
        // There is only one partaker although winNum is 2, so the draw can name just that one
        // user, as asserted below.
        l.partakers.put(fan.id, fan.id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewDrawRedPacketActivity.class)
                .putExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, (int) l.id);
        PreviewDrawRedPacketActivity preview = Robolectric.buildActivity(PreviewDrawRedPacketActivity.class, intent).setup().get();
        // Waits for the winner view to appear visible, which shows the draw result has been
        // loaded.
        waitFor(() -> preview.findViewById(R.id.winner_user) != null
                && preview.findViewById(R.id.winner_user).getVisibility() == android.view.View.VISIBLE);
        assertEquals(List.of(fan.id), l.winners);
        assertEquals(android.view.View.VISIBLE, preview.findViewById(R.id.end_draw).getVisibility());
    }
}
