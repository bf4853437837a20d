/*
 * Drives private chat between a member signed in to the app and a group's owner or waiter,
 * checking each outcome in the server's in-memory stores: messages, read flags, balances and
 * wallet entries. Each test builds its group with chattyGroup, opens the chat through the group
 * chat's private-message button, and acts on screen. It then switches the app login to the owner
 * and checks the owner's inbox or waiter chat list. waitFor polls server state, while until also
 * advances the main looper so views update.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.my.PreviewImageActivity;
import com.quatanor.tsz.redpacketgroup.my.waiter.WaiterChatListActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.RedGroupPrivateLetterActvitiy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.PrivateChats;

/** Private chat between a member and the group's owner or waiter (text, pictures, rewards, likes), and the owner's inboxes. */
public class PrivateChatTest extends RpgTestBase {

    /** A group whose owner said hello in its feed, joined by me. */
    static Groups.Group chattyGroup(Accounts.User owner, String name, Accounts.User me) throws Exception {
        // The logo is set on the server object directly. Joining goes through the app endpoint as
        // the member, then the owner posts a text message (messageType "0") into the feed under
        // the owner's own session.
        Groups.Group g = group(owner, name);
        g.logoUrl = "http://img.example/" + name + ".png";
        join(g, me);
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "欢迎光临", "messageType", "0");
        return g;
    }

    /** Group chat > private message: the chat with the owner. */
    static ChatActivity chatWithOwner(String groupName) {
        // The chat is reached the way a user reaches it: through the group chat screen and its
        // private-message button.
        ReceiveRedChatActivity group = GroupChatTest.openChat(groupName);
        group.findViewById(R.id.private_msg).performClick();
        return next(group, ChatActivity.class);
    }

    @Test
    public void memberWritesAndTheOwnerReadsItInTheInbox() throws Exception {
        // The owner is signed in on the server only, and the member through the app, so the chat
        // screen runs as the member.
        Accounts.User owner = user("13930004001");
        Accounts.User me = me("13930004002");
        Groups.Group g = chattyGroup(owner, "私信群", me);

        ChatActivity chat = chatWithOwner("私信群");
        ((EditText) chat.findViewById(R.id.send_edit)).setText("老板，今天营业吗");
        chat.findViewById(R.id.send).performClick();
        // The newest message sits at the end of the list, so the wait checks only the last entry's
        // content.
        waitFor(() -> !server.privateChats.messages.isEmpty()
                && server.privateChats.messages.get(server.privateChats.messages.size() - 1).content.equals("老板，今天营业吗"));
        PrivateChats.Msg sent = server.privateChats.messages.get(server.privateChats.messages.size() - 1);
        assertEquals(me.id, sent.fromId);
        assertEquals(owner.id, sent.toId);

        // Switches the app session to the owner. The inbox is opened with door 1, the group's
        // brand text and an int group id.
        login(owner.phone);
        RedGroupPrivateLetterActvitiy inbox = Robolectric.buildActivity(RedGroupPrivateLetterActvitiy.class,
                new Intent(RuntimeEnvironment.getApplication(), RedGroupPrivateLetterActvitiy.class)
                        .putExtra("door", 1).putExtra("brandContent", g.brandContent).putExtra("groupId", (int) g.id))
                .setup().get();
        until(() -> text(inbox, "老板，今天营业吗") != null);
        row(text(inbox, "老板，今天营业吗")).performClick();
        ChatActivity ownerChat = next(inbox, ChatActivity.class);
        until(() -> text(ownerChat, "老板，今天营业吗") != null);
        // The flag is read only after the owner's chat shows the message, so opening that chat is
        // what marks it read on the server.
        assertTrue(sent.read);
    }

    @Test
    public void pictureFromTheGalleryIsUploadedAndSent() throws Exception {
        Accounts.User owner = user("13930004011");
        Accounts.User me = me("13930004012");
        Groups.Group g = chattyGroup(owner, "图片私信群", me);
        // Writes a blank 64×48 JPEG into the app's cache dir; its width is checked again after the
        // upload round trip.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        ChatActivity chat = chatWithOwner("图片私信群");
        chat.findViewById(R.id.add).performClick();
        chat.findViewById(R.id.picture).performClick();
        // Backing out of the picker brings no intent and sends nothing.
        shadowOf(chat).receiveResult(started(chat), Activity.RESULT_CANCELED, null);
        // The second tap's intent is kept so the preview's result can be routed back to the chat
        // under that request.
        chat.findViewById(R.id.picture).performClick();
        Intent pick = started(chat);
        PreviewImageActivity preview = start(PreviewImageActivity.class, pick);
        // The preview's own picker returns the photo path as a one-item "resultData" list. The
        // preview's result intent is then handed to the chat with result code 200.
        shadowOf(preview).receiveResult(started(preview), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("resultData", new ArrayList<>(List.of(photo.getAbsolutePath()))));
        preview.findViewById(R.id.use_pic).performClick();
        shadowOf(chat).receiveResult(pick, 200, shadowOf(preview).getResultIntent());

        // Looks up the member's latest message to the owner in this group. Its content must be a
        // URL whose image downloads back at width 64.
        waitFor(() -> server.privateChats.last(me.id, owner.id, g.id) != null);
        PrivateChats.Msg sent = server.privateChats.last(me.id, owner.id, g.id);
        assertEquals(PrivateChats.IMAGE, sent.msgType);
        assertEquals(64, ImageIO.read(new URL(sent.content)).getWidth());
        // Waits for the image bubble to show with its row's sending indicator hidden, that is, the
        // send finished on screen, before tapping it to open the viewer.
        until(() -> chat.findViewById(R.id.image) != null && chat.findViewById(R.id.image).isShown()
                && !inRow(chat.findViewById(R.id.image), R.id.sending_view).isShown());
        chat.findViewById(R.id.image).performClick();
        assertEquals(sent.content, started(chat).getStringExtra("imageUrl"));
    }

    @Test
    public void memberTalksToTheWaiterRewardsAndLikesThem() throws Exception {
        Accounts.User owner = user("13930004021"), staff = user("13930004022");
        Accounts.User me = me("13930004023");
        // Balances are in cents: 10_00 is 10 yuan.
        me.balance = 10_00;
        Groups.Group g = chattyGroup(owner, "服务号群", me);
        join(g, staff);
        // A type "3" store certification followed by ADD_WAITER with staff's id makes staff the
        // waiter, so the member's message lands with staff as receiver rather than the owner.
        as(owner, Url.SAVE_STORE_CERTIFICATION_INFO, "groupId", "" + g.id, "type", "3", "storeName", "网店", "phone", "1",
                "webPlatform", "淘宝", "storeLink", "https://shop.example/9", "userName", "赵六", "cardNo", "11010519491231002X",
                "cardPicUrl", "http://127.0.0.1:1/a.jpg,http://127.0.0.1:1/b.jpg,http://127.0.0.1:1/c.jpg");
        as(owner, Url.ADD_WAITER, "groupId", "" + g.id, "memberIds", "" + staff.id);

        ChatActivity chat = chatWithOwner("服务号群");
        ((EditText) chat.findViewById(R.id.send_edit)).setText("有包间吗");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> server.privateChats.last(me.id, staff.id, g.id) != null);

        // Both reward and like buttons must be visible in this chat before either is used.
        assertTrue(chat.findViewById(R.id.exceptional).isShown() && chat.findViewById(R.id.thumb_up).isShown());
        chat.findViewById(R.id.exceptional).performClick();
        // The reward dialog's note field becomes the visible reward message, and the dialog's own
        // exceptional button pays.
        Dialog reward = ShadowDialog.getLatestDialog();
        ((EditText) reward.findViewById(R.id.text_hint)).setText("谢谢小哥");
        reward.findViewById(R.id.exceptional).performClick();
        // Staff started with 100_00 from user(), so both balances move by exactly REWARD_CENTS.
        // Staff's first wallet entry must name the member as the other party.
        until(() -> text(chat, "谢谢小哥") != null && text(chat, staff.nickName + "领取了你的打赏红包") != null);
        assertEquals(10_00 - PrivateChats.REWARD_CENTS, me.balance);
        assertEquals(100_00 + PrivateChats.REWARD_CENTS, staff.balance);
        assertEquals(me.id, server.wallet.entries(staff.id).get(0).otherId);

        chat.findViewById(R.id.thumb_up).performClick();
        until(() -> text(chat, "你给" + staff.nickName + "点了赞") != null);
        // A second like raises a new dialog, told apart from the reward dialog by identity,
        // showing the already-liked notice.
        chat.findViewById(R.id.thumb_up).performClick();
        until(() -> ShadowDialog.getLatestDialog() != reward
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您已经赞过了") != null);

        login(owner.phone);
        // The owner's view of one waiter's chats; waiterId is passed as a long, unlike the int
        // group id.
        WaiterChatListActivity chats = Robolectric.buildActivity(WaiterChatListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WaiterChatListActivity.class)
                        .putExtra("groupId", (int) g.id).putExtra("waiterId", staff.id)).setup().get();
        until(() -> text(chats, me.nickName) != null);
        row(text(chats, me.nickName)).performClick();
        ChatActivity read = next(chats, ChatActivity.class);
        until(() -> text(read, "有包间吗") != null && text(read, "谢谢小哥") != null);
        // When the owner reads the waiter's conversation, the input bar is hidden.
        assertFalse(read.findViewById(R.id.input_bar).isShown());
    }
}
