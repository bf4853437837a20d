package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;

import org.junit.Test;

import java.util.List;
import java.util.Set;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyGroup;

/** Labels (tags) of a group and their members. */
public class LabelsTest extends MyGroupTestBase {

    /** Starts what from started for a result, lets act finish it, and hands the result back. */
    static <T extends Activity> void forResult(Activity from, Class<T> type, java.util.function.Consumer<T> act) {
        Intent intent = started(from);
        T screen = start(type, intent);
        act.accept(screen);
        waitFor(screen::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void createsLabelWithPickedMember() throws Exception {
        Accounts.User fan = user("13940000202");
        Groups.Group g = group(me("13940000201"), fan, user("13940000203"));
        MyRedPacketGroupInfoActivity info = GroupInfoTest.openInfo();
        info.findViewById(R.id.group_label).performClick();
        DivideGroupTagMainActivity labels = next(info, DivideGroupTagMainActivity.class);
        labels.findViewById(R.id.add_member).performClick();
        AddNewTagActivity add = next(labels, AddNewTagActivity.class);

        add.findViewById(R.id.add_tag_name).performClick();
        forResult(add, EditTagNameActivity.class, name -> {
            ((EditText) name.findViewById(R.id.add_tag_name)).setText("老顾客");
            text(name, "保存").performClick();
        });
        add.findViewById(R.id.add_member).performClick();
        forResult(add, GroupMemberActivity.class, pick -> {
            waitFor(() -> text(pick, fan.nickName) != null);
            find(text(pick, fan.nickName).getRootView(), v -> v.getId() == R.id.content_layout
                    && text(v, fan.nickName) != null).performClick();
            text(pick, "确定").performClick();
        });
        text(add, "保存").performClick();

        waitFor(() -> add.isFinishing() && text(labels, "老顾客(1)") != null);
        List<MyGroup.Label> saved = server.myGroup.labelsOf(g.id);
        assertEquals(1, saved.size());
        assertEquals(Set.of(fan.id), saved.get(0).members);
    }
}
