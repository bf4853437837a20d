/*
 * Saves three group messages through ChatRecordDBHelper, then reads them back by group and label
 * to check which rows are returned and in what order.
 */
package com.quatanor.tsz.database;

import static org.junit.Assert.assertEquals;

import com.quatanor.tsz.model.GroupMessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatRecordDBHelperTest {

    private static GroupMessageModel message(int id, int groupId, String labelIds, String createTime) {
        GroupMessageModel model = new GroupMessageModel();
        model.setId(id);
        model.setGroupId(groupId);
        model.setLabelIds(labelIds);
        model.setCreateTime(createTime);
        // The text is 消息 followed by the id, which the test checks for message 2.
        model.setGroupMessage("消息" + id);
        return model;
    }

    @Test
    public void storedGroupRecordsComeBackByGroupAndLabelOldestFirst() {
        ChatRecordDBHelper helper = new ChatRecordDBHelper(RuntimeEnvironment.getApplication(), "42");
        // Message 1 has label 3 and message 2 has label 0, both in group 7. Message 3 is in group
        // 8, so it must never come back.
        helper.saveMyGroupChatRecord(message(1, 7, ",3,", "2026-01-01 10:00:00"));
        helper.saveMyGroupChatRecord(message(2, 7, ",0,", "2026-01-01 11:00:00"));
        helper.saveMyGroupChatRecord(message(3, 8, ",3,", "2026-01-01 12:00:00"));

        // Label 3 returns messages 1 and 2, earliest create time first, so the label-0 row is
        // included.
        List<GroupMessageModel> labelThree = helper.getMyGroupChatRecord(7, 3, 0, 10);
        assertEquals(2, labelThree.size());
        assertEquals(1, labelThree.get(0).getId());
        assertEquals("消息2", labelThree.get(1).getGroupMessage());

        // Label 5 returns only the label-0 row.
        List<GroupMessageModel> labelFive = helper.getMyGroupChatRecord(7, 5, 0, 10);
        assertEquals(1, labelFive.size());
        assertEquals(2, labelFive.get(0).getId());
    }
}
