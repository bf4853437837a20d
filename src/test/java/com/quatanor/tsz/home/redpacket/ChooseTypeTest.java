/*
 * Tests the red-packet type chooser opened from the home tab and the template lists it leads to.
 * chooser starts the main screen, clicks send and starts the chooser from the intent main fired.
 * row climbs from a title's text view to its content_layout row. The test checks that the lucky
 * kind and the normal kind each list only their own templates. It also checks that a long press
 * and confirm delete a template on the server, and that next starts step one of a general packet.
 */
package com.quatanor.tsz.home.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.HomeTestBase;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tszserver.Accounts;
import tszserver.RedPackets;

/** Choosing the kind of red packet to send, and the saved templates of one kind. */
public class ChooseTypeTest extends HomeTestBase {

    /** Home > send red packet: the type chooser. */
    static SendRedPacketToChooseTypeActivity chooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send_red_packet_layout).performClick();
        return next(main, SendRedPacketToChooseTypeActivity.class);
    }

    static View row(GroupRedPacketTemplateActivity a, String title) {
        View v = text(a, title);
        while (v.getId() != R.id.content_layout) v = (View) v.getParent();
        return v;
    }

    @Test
    public void eachGroupKindOpensItsOwnTemplates() throws Exception {
        Accounts.User me = me("13910000501");
        // The user owns a group, which the chooser loads as its groupId.
        group(me, "发红包的群");
        template(me, RedPackets.T_LUCKY, "拼手气模板", 0);

        SendRedPacketToChooseTypeActivity chooser = chooser();
        // The item clicks wait for the chooser to load the group id, which is read by reflection.
        waitFor(() -> (int) ReflectionHelpers.getField(chooser, "groupId") != 0);
        chooser.findViewById(R.id.spell_luck_red_packet_item).performClick();
        GroupRedPacketTemplateActivity lucky = next(chooser, GroupRedPacketTemplateActivity.class);
        waitFor(() -> text(lucky, "拼手气模板") != null);

        // These templates are saved after the lucky list opened, so the normal list must fetch
        // them when it opens.
        template(me, RedPackets.T_NORMAL, "普通模板", 0);
        long drop = template(me, RedPackets.T_NORMAL, "旧普通模板", 0);
        chooser.findViewById(R.id.normal_red_packet_item).performClick();
        GroupRedPacketTemplateActivity normal = next(chooser, GroupRedPacketTemplateActivity.class);
        waitFor(() -> text(normal, "普通模板") != null && text(normal, "旧普通模板") != null);
        // A lucky template must not appear among the normal ones.
        assertNull(text(normal, "拼手气模板"));

        row(normal, "旧普通模板").performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positive).performClick();
        waitFor(() -> text(normal, "旧普通模板") == null);
        // Templates are kept on the server by id, so a deleted one is gone from the map.
        assertFalse(server.redPackets.templates.containsKey(drop));

        normal.findViewById(R.id.next).performClick();
        Intent create = started(normal);
        // The packet kind travels to step one as a serializable enum extra.
        assertEquals(SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_GENERAL_RED_PACKET,
                create.getSerializableExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM));
    }
}
