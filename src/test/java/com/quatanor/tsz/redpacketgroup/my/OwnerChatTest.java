/*
 * Tests the owner's chat screen against the server's record of the group's messages (g.messages,
 * g.deleted) and the owner's balance. Labels, earlier messages or used-up free pictures are made
 * by posting as the owner before the chat opens. The chat is then driven through its send dialog,
 * long-press menus and hand-delivered result intents. Pictures beyond MyGroup.FREE_PICTURES are
 * charged against the balance.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quatanor.tsz.R;

import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.my.wallet.BalanceRechargeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyGroup;

/** The owner's group chat: posting to chosen labels, recall, paid pictures, who saw a message. */
public class OwnerChatTest extends MyGroupTestBase {

    @Test
    public void postsTextToChosenLabel() throws Exception {
        Accounts.User fan = user("13940000002");
        Accounts.User owner = me("13940000001");
        Groups.Group g = group(owner, fan, user("13940000003"));
        MyGroup.Label vip = server.myGroup.labels.get(as(owner, Url.ADD_DIVIDE_GROUP_LABEL,
                "groupId", "" + g.id, "labelName", "VIP", "memberIds", "" + fan.id).getJSONObject("data").getLong("id"));

        MyRedPacketGroupActivity chat = openMyGroup();
        ((EditText) chat.findViewById(R.id.content)).setText("今晚八点发红包");
        chat.findViewById(R.id.send).performClick();
        // Sending first shows a label-choice dialog, recognised by its all_check_box.
        Dialog pick = dialog(R.id.all_check_box);
        // Only the VIP label exists, so the first check_box in the dialog is that label.
        CheckBox label = (CheckBox) find(pick.getWindow().getDecorView(), v -> v.getId() == R.id.check_box);
        label.performClick();
        pick.findViewById(R.id.send).performClick();

        waitFor(() -> g.messages.size() == 1 && text(chat, "今晚八点发红包") != null);
        Map<String, Object> m = g.messages.get(0);
        // Label ids reach the server wrapped in commas, so label 7 would be stored as ",7,".
        assertEquals(",%d,".formatted(vip.id), m.get("labelIds"));
        // A message sent to a label shows the label_members view in its chat row.
        waitFor(() -> find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.label_members && v.isShown()) != null);
    }

    @Test
    public void recallsOnlyWithinTwoMinutes() throws Exception {
        Accounts.User owner = me("13940000011");
        Groups.Group g = group(owner, user("13940000012"));
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "发错了", "labelId", "0", "messageType", "0");
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "早上好", "labelId", "0", "messageType", "0");
        // The message at index 1 is backdated 180 000 ms, three minutes, which is past the
        // two-minute window, so the server refuses to revoke it.
        Map<String, Object> old = g.messages.get(1);
        old.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 180_000)));
        JSONObject late = as(owner, Url.REVOKE_GROUP_MESSAGE, "groupId", "" + g.id, "messageId", "" + old.get("id"));
        assertFalse(late.getBoolean("success"));

        MyRedPacketGroupActivity chat = openMyGroup();
        waitFor(() -> text(chat, "发错了") != null);
        // The recent message is recalled from its long-press menu's cancel entry; afterwards one
        // message remains and one is recorded as deleted.
        text(chat, "发错了").performLongClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.cancel).performClick();
        waitFor(() -> g.messages.size() == 1 && text(chat, "发错了") == null);
        assertEquals(1, g.deleted.size());
    }

    @Test
    public void chargedPictureBeyondBalanceOffersRecharge() throws Exception {
        Accounts.User owner = me("13940000021");
        // Balance is in cents (user gives 100_00 for 100 yuan), so 20 cents is below the 50 cents
        // a charged picture costs.
        owner.balance = 20;
        Groups.Group g = group(owner, user("13940000022"));
        // Posting FREE_PICTURES picture messages (type 7) uses up the free ones, so the next
        // picture is charged.
        for (int i = 0; i < MyGroup.FREE_PICTURES; i++) {
            as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "http://127.0.0.1:1/" + i + ".jpg",
                    "labelId", "0", "messageType", "7");
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        MyRedPacketGroupActivity chat = openMyGroup();
        chat.findViewById(R.id.picture).performClick();
        Intent pickIntent = started(chat);
        PreviewImageActivity preview = start(PreviewImageActivity.class, pickIntent);
        Intent gallery = started(preview);
        ArrayList<String> picked = new ArrayList<>(List.of(photo.getAbsolutePath()));
        // Gallery and preview results both use code 200, and each result is handed to its screen
        // by hand because the screens are built separately here.
        shadowOf(preview).receiveResult(gallery, 200, new Intent().putStringArrayListExtra("resultData", picked));
        preview.findViewById(R.id.use_pic).performClick();
        shadowOf(chat).receiveResult(pickIntent, 200, shadowOf(preview).getResultIntent());

        Dialog toll = dialog(R.id.i_know);
        assertNotNull(text(toll.getWindow().getDecorView(), "每张收费0.50元"));
        toll.findViewById(R.id.i_know).performClick();
        dialog(R.id.all_check_box).findViewById(R.id.send).performClick();
        // With 20 cents against a 50-cent charge the send is refused: a recharge dialog appears,
        // nothing is stored and the balance is untouched.
        dialog(R.id.recharge_help);
        assertEquals(MyGroup.FREE_PICTURES, g.messages.size());
        assertEquals(20, owner.balance);
        dialog(R.id.recharge_help).findViewById(R.id.send).performClick();
        assertEquals(BalanceRechargeActivity.class.getName(), started(chat).getComponent().getClassName());
        ListView list = chat.findViewById(R.id.list_view);
        // Scrolling to the last row brings the failed picture into view so its failed marker can
        // be found.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.send_status_failed && v.isShown()) != null);

        // With 100 cents the charge can be met; pass lets pending main-looper delays run before
        // the retry.
        owner.balance = 100;
        pass(600);
        View failed = find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.send_status_failed && v.isShown());
        waitFor(() -> ((View) failed.getParent()).findViewById(R.id.text_message).isShown());
        ((View) failed.getParent()).findViewById(R.id.text_message).performLongClick();
        // Resending from the failed message's menu goes through the label dialog again.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.resend).performClick();
        dialog(R.id.all_check_box).findViewById(R.id.send).performClick();
        waitFor(() -> g.messages.size() == MyGroup.FREE_PICTURES + 1);
        // One more picture is stored and 50 cents taken: 100 - 50 = 50.
        assertEquals(50, owner.balance);
    }

    @Test
    public void showsWhoMessageReached() throws Exception {
        Accounts.User fan = user("13940000032");
        Accounts.User owner = me("13940000031");
        Groups.Group g = group(owner, fan, user("13940000033"));
        long vip = as(owner, Url.ADD_DIVIDE_GROUP_LABEL, "groupId", "" + g.id, "labelName", "VIP",
                "memberIds", "" + fan.id).getJSONObject("data").getLong("id");
        // The message goes to the VIP label only, which holds fan alone.
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "VIP专享", "labelId", "" + vip, "messageType", "0");

        MyRedPacketGroupActivity chat = openMyGroup();
        waitFor(() -> find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.label_members && v.isShown()) != null);
        find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.label_members && v.isShown()).performClick();
        VisibleMembersActivity labels = next(chat, VisibleMembersActivity.class);
        waitFor(() -> text(labels, "VIP") != null);
        text(labels, "VIP").performClick();
        GroupLabelMembersActivity members = next(labels, GroupLabelMembersActivity.class);
        waitFor(() -> text(members, fan.nickName) != null);
        // The label's member list shows fan, and the text 用户0033 must not appear.
        assertNull(text(members, "用户0033"));
    }
}
