/*
 * Tests two screens reached from a group: the full-screen viewer opened by a picture message in
 * the chat, and the blacklist menu an owner gets on a member's profile. The viewer test uploads a
 * 64 by 48 PNG and posts its url as a picture message. The profile test moves the member onto the
 * black list and back off it, checking the server group after each confirm.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.personal.PersonalActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tszserver.Accounts;
import tszserver.Groups;

/** The picture viewer opened from a picture in the feed, and the owner's menu on a member's profile. */
public class ImageAndProfileTest extends RpgTestBase {

    @Test
    public void pictureInTheFeedOpensFullScreenAndClosesOnTap() throws Exception {
        Accounts.User owner = user("13930010001");
        Groups.Group g = group(owner, "图片群");
        Accounts.User me = me("13930010002");
        join(g, me);
        String url = uploadPng(64, 48);
        // The url is posted as a picture message; the chat shows it in image_msg_src.
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", url, "messageType", "7");

        ReceiveRedChatActivity chat = GroupChatTest.openChat("图片群");
        until(() -> chat.findViewById(R.id.image_msg_src) != null && chat.findViewById(R.id.image_msg_src).isShown());
        chat.findViewById(R.id.image_msg_src).performClick();
        Intent open = started(chat);
        // The viewer receives the url unchanged in its imageUrl extra.
        assertTrue(url.equals(open.getStringExtra("imageUrl")));
        ImageBrowserActivity viewer = start(ImageBrowserActivity.class, open);
        ViewGroup content = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The picture is the second child of the viewer's root layout, and it is polled until its
        // drawable has loaded.
        ImageView picture = (ImageView) content.getChildAt(1);
        until(() -> picture.getDrawable() != null);
        // A tap on the layout finishes the viewer.
        content.performClick();
        until(viewer::isFinishing);
    }

    @Test
    public void ownerBlacklistsAMemberFromTheProfileMenuAndTakesThemBack() throws Exception {
        Accounts.User owner = me("13930010003");
        Groups.Group g = group(owner, "黑名单群");
        Accounts.User member = user("13930010004");
        join(g, member);

        // The profile is opened as the group owner would open it, with the member's name and id,
        // the group id, and the owner flag in the extras.
        PersonalActivity profile = Robolectric.buildActivity(PersonalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class)
                        .putExtra("personalName", member.nickName).putExtra("groupmaster", true).putExtra("door", 1)
                        .putExtra("groupId", (int) g.id).putExtra("personalId", member.id)).setup().get();
        ViewGroup bar = profile.findViewById(R.id.action_bar);
        // The menu is the last child of the action bar, and it is clicked only once shown.
        View menu = bar.getChildAt(bar.getChildCount() - 1);
        until(menu::isShown);
        menu.performClick();
        until(() -> popup() instanceof PersonalMoveInBlackPopupWindow && popup().isShowing());
        popup().getContentView().findViewById(R.id.move_in_blacklist).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Confirming adds the member to the black list and also removes them from the group.
        waitFor(() -> g.black.contains(member.id));
        assertFalse(g.members.containsKey(member.id));

        settle(1500); // the profile is fetched again and the menu hidden by the dismissal comes back
        until(menu::isShown);
        menu.performClick();
        // After the move-in, the same menu offers the move-out popup instead.
        until(() -> popup() instanceof PersonalMoveOutBlackPopupWindow && popup().isShowing());
        assertNotNull(popup().getContentView().findViewById(R.id.move_out_blacklist));
        popup().getContentView().findViewById(R.id.move_out_blacklist).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Confirming the move-out takes the member off the black list.
        waitFor(() -> !g.black.contains(member.id));
        settle(1000); // the profile the answer asks for again arrives before the test ends
    }
}
