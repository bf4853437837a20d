package com.quatanor.tsz.redpacketgroup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;

public class ZzScratchTest extends RpgTestBase {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.isShown() ? "" : " [hidden]") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void scratch() throws Exception {
        Accounts.User owner = user("13939990011");
        Groups.Group g = group(owner, "抢红包群");
        Accounts.User me = me("13939990012");
        join(g, me);
        sendPacket(owner, false, "10", 5, "恭喜发财");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.red_packet_group_tab).performClick();
        until(() -> text(main, "抢红包群") != null);
        inRow(text(main, "抢红包群"), R.id.content_layout).performClick();
        com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity chat = next(main, com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity.class);
        until(() -> text(chat, "恭喜发财") != null);
        inRow(text(chat, "恭喜发财"), R.id.red_envelope_bubble).performClick();
        until(() -> popup() != null);
        android.widget.PopupWindow pw = popup();
        for (int i = 0; i < 20; i++) { pass(20); Thread.sleep(10); }
        dump(pw.getContentView(), "");
        pw.getContentView().findViewById(R.id.fighting).performClick();
        android.content.Intent in = started(chat);
        System.out.println("STARTED " + in + " " + in.getExtras());
        System.out.println("BAL " + me.balance);
    }
}
