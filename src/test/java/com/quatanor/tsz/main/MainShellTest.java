/*
 * Checks the main screen's startup work for a signed-in user and how it routes notification
 * clicks. The first test builds a returning user who owns a group that another account has joined.
 * It then collects the next two screens that main starts, in either order (the permission prompt
 * and the account binder), and waits for the group tab's dot. The second test puts push payloads
 * as JSON in XGPushManager's clicked-content extra, once when main is launched and once as a new
 * intent to the running main, and reads the extras of the chat screen each click opens. Neither
 * test launches the expected screens; it only inspects their intents.
 */
package com.quatanor.tsz.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.constant.PushConstant;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.my.settings.BindOtherAccountActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import tszserver.Accounts;
import tszserver.Groups;

/** The main screen's own work: permissions, the old user's binder, the group tab's dot, push clicks. */
public class MainShellTest extends CoreTestBase {

    @Test
    public void returningUserGetsPermissionsBinderAndTheGroupDot() throws Exception {
        login("13900000041");
        login("13900000041"); // signed in before: an old user
        Accounts.User me = server.accounts.byPhone("13900000041");
        Groups.Group g = server.groups.create(me.id, "我的群", 1, 289);
        // Another account, signed in on the server only, joins the group through the same join
        // request the app sends, using its own session.
        as(user("13900000042"), Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id);
        login("13900000041");

        MainActivity main = start(MainActivity.class, new Intent());
        // the permission prompt and the binder, in either order
        Map<String, Intent> opened = new HashMap<>();
        // Intents are keyed by class name, so a screen started twice counts once; the loop ends
        // after two distinct screens, and started() waits for each of them.
        while (opened.size() < 2) {
            Intent i = started();
            opened.put(i.getComponent().getClassName(), i);
        }
        // The prompt asks for exactly fine location and external storage, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                opened.get(PermissionsActivity.class.getName()).getStringArrayExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY()));
        assertNotNull(opened.get(BindOtherAccountActivity.class.getName()));
        View dot = main.findViewById(R.id.redgroup_red_dot);
        // The dot appears only after main has loaded the group state, so the test polls for it
        // instead of checking once.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pushClicksOpenTheScreenTheirTypeNames() throws Exception {
        login("13900000051");
        Accounts.User owner = server.accounts.byPhone("13900000051");
        Groups.Group g = server.groups.create(owner.id, "推送群", 1, 289);
        // a group red packet notice: the notification starts the app with the click on its intent
        JSONObject group = new JSONObject().put("notificationType", PushConstant.NOTIFICATION_TYPE_NEW_RED_PACKET).put("id", g.id).put("brandContent", g.brandContent)
                .put("userId", owner.id);
        // The extra goes on the launch intent itself, as when a notification starts the app cold.
        ActivityController<MainActivity> main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(XGPushManager.EXTRA_CLICKED_CUSTOM_CONTENT, group.toString()));
        // startedOf skips any screen started earlier, such as the permission prompt.
        Intent chat = startedOf(ReceiveRedChatActivity.class);
        RedPacketGroupModel model = (RedPacketGroupModel) chat.getSerializableExtra(ReceiveRedChatActivity.PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE);
        assertEquals(g.id, model.getId());
        assertEquals("推送群", model.getBrandContent());

        // a private letter while the app runs: the click comes as a new intent
        JSONObject letter = new JSONObject().put("notificationType", PushConstant.CHAT_TYPE_NEWMESSAGE).put("userId", 10001).put("nickname", "小王")
                .put("headPic", "http://127.0.0.1:1/a.png").put("groupId", g.id).put("isGroup", 1).put("isWaiter", 0);
        // pause, newIntent and resume replay what a running screen goes through when a
        // notification is clicked.
        main.pause().newIntent(new Intent().putExtra(XGPushManager.EXTRA_CLICKED_CUSTOM_CONTENT, letter.toString())).resume();
        Intent p = startedOf(ChatActivity.class);
        // The payload's userId becomes the chat's personal id as a long, and its groupId is passed
        // as an int.
        assertEquals(10001, p.getLongExtra(ChatActivity.PARAM_PERSONAL_ID_LONG, 0));
        assertEquals("小王", p.getStringExtra(ChatActivity.PARAM_PERSONAL_NAME_STRING));
        assertEquals((int) g.id, p.getIntExtra(ChatActivity.PARAM_GROUPID_INTEGER, 0));
        assertEquals(1, p.getIntExtra(ChatActivity.PARAM_ISGROUP_INT, 0));
    }
}
