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
        Accounts.User owner = user("13939990001");
        Groups.Group joined = group(owner, "老街面馆群");
        Accounts.User me = me("13939990002");
        join(joined, me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.red_packet_group_tab).performClick();
        for (int i = 0; i < 100; i++) { pass(20); Thread.sleep(10); }
        dump(main.getWindow().getDecorView(), "");
    }
}
