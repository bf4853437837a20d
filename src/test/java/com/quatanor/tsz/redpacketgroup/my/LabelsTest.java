/*
 * Exercises group labels from the group-info screen: creating one with a picked member, adding a
 * member to an existing label, then deleting it. Picker screens run through forResult, which
 * starts them, lets the lambda act and hands their result back; outcomes are checked in
 * server.myGroup.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;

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
        // The name editor and the member picker each return a result, and forResult delivers it to
        // add before the next step runs.
        forResult(add, EditTagNameActivity.class, name -> {
            ((EditText) name.findViewById(R.id.add_tag_name)).setText("老顾客");
            text(name, "保存").performClick();
        });
        add.findViewById(R.id.add_member).performClick();
        forResult(add, GroupMemberActivity.class, pick -> {
            waitFor(() -> text(pick, fan.nickName) != null);
            // The member row is found under the nickname's root view as the content_layout holding
            // that nickname, then tapped to select it.
            find(text(pick, fan.nickName).getRootView(), v -> v.getId() == R.id.content_layout
                    && text(v, fan.nickName) != null).performClick();
            text(pick, "确定").performClick();
        });
        text(add, "保存").performClick();

        // The label list shows each name with its member count, so one picked member gives
        // "老顾客(1)".
        waitFor(() -> add.isFinishing() && text(labels, "老顾客(1)") != null);
        List<MyGroup.Label> saved = server.myGroup.labelsOf(g.id);
        assertEquals(1, saved.size());
        // Only the picked member is stored, not the owner or the third user.
        assertEquals(Set.of(fan.id), saved.get(0).members);
    }

    @Test
    public void addsMemberToLabelThenDeletesLabel() throws Exception {
        Accounts.User fan = user("13940000212"), newcomer = user("13940000213");
        Accounts.User owner = me("13940000211");
        Groups.Group g = group(owner, fan, newcomer);
        // The label is created on the server with fan already in it, so the list first shows
        // VIP(1).
        long vip = as(owner, com.quatanor.tsz.constant.Url.ADD_DIVIDE_GROUP_LABEL, "groupId", "" + g.id,
                "labelName", "VIP", "memberIds", "" + fan.id).getJSONObject("data").getLong("id");
        MyRedPacketGroupInfoActivity info = GroupInfoTest.openInfo();
        info.findViewById(R.id.group_label).performClick();
        DivideGroupTagMainActivity labels = next(info, DivideGroupTagMainActivity.class);
        waitFor(() -> text(labels, "VIP(1)") != null);
        row(labels.findViewById(R.id.group_tag_list), "VIP(1)").performClick();
        EditTagActivity edit = next(labels, EditTagActivity.class);
        waitFor(() -> text(edit, fan.nickName) != null);
        edit.findViewById(R.id.add_member).performClick();
        forResult(edit, GroupMemberActivity.class, pick -> {
            waitFor(() -> text(pick, newcomer.nickName) != null);
            inRow(pick.findViewById(R.id.list_view), newcomer.nickName, R.id.content_layout).performClick();
            text(pick, "确定").performClick();
        });
        waitFor(() -> text(edit, newcomer.nickName) != null);
        // the row shows at once; the label is saved by the request that follows
        waitFor(() -> server.myGroup.labels.get(vip).members.contains(newcomer.id));
        assertEquals(Set.of(fan.id, newcomer.id), server.myGroup.labels.get(vip).members);

        // The label screen is not reopened, so its row is still found by the count it first
        // showed; a long press offers deletion.
        row(labels.findViewById(R.id.group_tag_list), "VIP(1)").performLongClick();
        tapInDialog(R.id.positive);
        // "VIP(" matches the row at any count, so this waits until the row is gone.
        waitFor(() -> text(labels, "VIP(") == null);
        assertEquals(List.of(), server.myGroup.labelsOf(g.id));
    }
}
