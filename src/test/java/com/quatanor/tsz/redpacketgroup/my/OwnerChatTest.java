package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quatanor.tsz.R;

import org.junit.Test;

import java.util.Map;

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
        MyGroup.Label vip = server.myGroup.labels.get(as(owner, com.quatanor.tsz.constant.Url.ADD_DIVIDE_GROUP_LABEL,
                "groupId", "" + g.id, "labelName", "VIP", "memberIds", "" + fan.id).getJSONObject("data").getLong("id"));

        MyRedPacketGroupActivity chat = openMyGroup();
        ((EditText) chat.findViewById(R.id.content)).setText("今晚八点发红包");
        chat.findViewById(R.id.send).performClick();
        Dialog pick = dialog();
        CheckBox label = (CheckBox) find(pick.getWindow().getDecorView(), v -> v.getId() == R.id.check_box);
        label.performClick();
        pick.findViewById(R.id.send).performClick();

        waitFor(() -> g.messages.size() == 1 && text(chat, "今晚八点发红包") != null);
        Map<String, Object> m = g.messages.get(0);
        assertEquals(",%d,".formatted(vip.id), m.get("labelIds"));
        assertNotNull(find(chat.getWindow().getDecorView(), v -> v.getId() == R.id.label_members && v.isShown()));
    }
}
