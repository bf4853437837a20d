package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.RedGroupPrivateLetterActvitiy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.PrivateChats;

/** Private chat between a member and the group's owner, and the owner's inbox of letters. */
public class PrivateChatTest extends RpgTestBase {

    /** A group whose owner said hello in its feed, joined by me. */
    static Groups.Group chattyGroup(Accounts.User owner, String name, Accounts.User me) throws Exception {
        Groups.Group g = group(owner, name);
        g.logoUrl = "http://img.example/" + name + ".png";
        join(g, me);
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "欢迎光临", "messageType", "0");
        return g;
    }

    /** Group chat > private message: the chat with the owner. */
    static ChatActivity chatWithOwner(String groupName) {
        ReceiveRedChatActivity group = GroupChatTest.openChat(groupName);
        group.findViewById(R.id.private_msg).performClick();
        return next(group, ChatActivity.class);
    }

    @Test
    public void memberWritesAndTheOwnerReadsItInTheInbox() throws Exception {
        Accounts.User owner = user("13930004001");
        Accounts.User me = me("13930004002");
        Groups.Group g = chattyGroup(owner, "私信群", me);

        ChatActivity chat = chatWithOwner("私信群");
        ((EditText) chat.findViewById(R.id.send_edit)).setText("老板，今天营业吗");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> !server.privateChats.messages.isEmpty()
                && server.privateChats.messages.get(server.privateChats.messages.size() - 1).content.equals("老板，今天营业吗"));
        PrivateChats.Msg sent = server.privateChats.messages.get(server.privateChats.messages.size() - 1);
        assertEquals(me.id, sent.fromId);
        assertEquals(owner.id, sent.toId);

        login(owner.phone);
        RedGroupPrivateLetterActvitiy inbox = Robolectric.buildActivity(RedGroupPrivateLetterActvitiy.class,
                new Intent(RuntimeEnvironment.getApplication(), RedGroupPrivateLetterActvitiy.class)
                        .putExtra("door", 1).putExtra("brandContent", g.brandContent).putExtra("groupId", (int) g.id))
                .setup().get();
        until(() -> text(inbox, "老板，今天营业吗") != null);
        row(text(inbox, "老板，今天营业吗")).performClick();
        ChatActivity ownerChat = next(inbox, ChatActivity.class);
        until(() -> text(ownerChat, "老板，今天营业吗") != null);
        assertTrue(sent.read);
    }
}
