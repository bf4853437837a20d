/*
 * Stores and reads back group chat messages for one user in a local SQLite file, using two tables
 * of identical shape: one for the user's own groups and one for followed groups. The constructor
 * opens the database through the inner OpenHelper, which creates or rebuilds both tables. Every
 * public method then runs inserts, deletes, updates or queries on that shared handle. The paged
 * readers first ask the matching page-count method whether the requested page exists, then fetch
 * that page newest-first and return it in oldest-first order.
 */
package com.quatanor.tsz.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.quatanor.tsz.model.GroupMessageModel

class ChatRecordDBHelper(private val context: Context, private val userId: String) {
    private val myGroupMessagesTableName = "my_group_messages"
    private val myAttentionGroupMessagesTableName = "my_attention_group_messages"
    /**
     * Single handle shared by every method, assigned once in init.
     */
    private val db: SQLiteDatabase

    /**
     * Asking for writableDatabase opens or creates the file right here, so OpenHelper.onCreate or
     * onUpgrade runs during construction, before any other method can touch the tables.
     */
    init {

        val openHelper = OpenHelper()
        db = openHelper.writableDatabase

    }

    //保存群聊历史记录
    fun saveMyGroupChatRecord(messageModel: GroupMessageModel) {
        db.insert(myGroupMessagesTableName, null, messageModel.toContentValues())
    }

    //清空我的群聊记录
    fun clearMyGroupChatRecord() {
        db.execSQL("delete from " + myGroupMessagesTableName)
    }

    //按发送时间更新群聊记录发送状态
    fun updateMyGroupChatRecordSendStatus(groupId: Int, sendTime: Long, status: Int) {
        // Chooses the row by its send time within a group. Kotlin picks between this overload and
        // the next by the second argument's type: a Long selects this one and an Int selects the
        // status variant. The numbers are pasted into the SQL text, and a like with no wildcard
        // acts as a text equality test.
        db.execSQL("update " + myGroupMessagesTableName + " set sendStatus = " + status + " where groupId like " + groupId + " and sendTime like " + sendTime)
    }

    //按原发送状态更新群聊记录发送状态
    fun updateMyGroupChatRecordSendStatus(groupId: Int, status: Int, oldSendStatus: Int) {
        // Moves every row in the group still in oldSendStatus to status at once. For example, with
        // oldSendStatus 1 and status 2, all of the group's rows at 1 become 2.
        db.execSQL("update " + myGroupMessagesTableName + " set sendStatus = " + status + " where groupId like " + groupId + " and sendStatus like " + oldSendStatus)
    }

    //更新关注群聊天记录红包状态
    fun updateMyAttetionGroupChatRecordRedState(redState: Int, redAmount: Double, _id: Int, messageType: Int, groupId: Int) {
        // Targets one followed-group row by its local _id, together with messageType and groupId,
        // and sets both the red state and the amount.
        db.execSQL("update $myAttentionGroupMessagesTableName set redState = $redState ,redAmount =$redAmount where _id like $_id and messageType like $messageType and groupId like $groupId")
    }

    //按红包ID更新关注群聊天记录中分享红包状态
    fun updateMyAttetionGroupShareChatRecordRedState(redState: Int, redAmount: Double, redID: Int, messageType: Int, groupId: Int) {
        // Same update as above, but matches by redID, so every row in the group that shares that
        // redID and messageType is changed.
        db.execSQL("update $myAttentionGroupMessagesTableName set redState = $redState ,redAmount =$redAmount where redID like $redID and messageType like $messageType and groupId like $groupId")
    }

    //删除我的群聊记录
    fun deleteMyGroupChatRecord(id: Int, messageType: Int, groupId: Int) {
        // Matches on the id column, not the local _id primary key. The three ints are bound as
        // string arguments.
        db.delete(myGroupMessagesTableName, "id like ? and messageType like ? and groupId like ?", arrayOf(id.toString(), messageType.toString(), groupId.toString()))
    }

    //保存关注群聊历史记录
    fun saveMyAttetionChatRecord(attetionMsgModel: GroupMessageModel) {
        db.insert(myAttentionGroupMessagesTableName, null, attetionMsgModel.toContentValues())
    }

    //删除关注群聊记录
    fun deleteMyAttetionGroupChatRecord(id: Int, messageType: Int, groupId: Int) {
        db.delete(myAttentionGroupMessagesTableName, "id like ? and messageType like ? and groupId like ?", arrayOf(id.toString(), messageType.toString(), groupId.toString()))
    }

    //按发送时间删除我的群聊记录
    fun deleteMyGroupChatRecord(sendTime: Long) {
        // Removes rows in every group whose sendTime equals the given value, with no group filter.
        db.delete(myGroupMessagesTableName, "sendTime like ?", arrayOf(sendTime.toString()))
    }

    //获取我的群聊记录页数
    fun getMyGroupChatRecordPageCount(groupId: Int, labelId: Int, pageSize: Int): Int {
        // labelId 0 counts all of the group's rows; any other value applies the label filter
        // described in getPageCount.
        return getPageCount(groupId, myGroupMessagesTableName, labelId, pageSize)
    }

    //获取关注群聊记录页数
    fun getMyAttetionGroupChatRecordPageCount(groupId: Int, pageSize: Int): Int {
        // Counts without any label filter, because the followed-group table is never filtered by
        // label here.
        val cursor = db.rawQuery("select count(_id) c from " + myAttentionGroupMessagesTableName + " where groupId like " + groupId, null)
        val count: Int

        if (cursor != null) {
            // If a cursor comes back but has no row, the count stays 0, so the page count is 0.
            count = if (cursor.moveToNext()) cursor.getInt(cursor.getColumnIndex("c")) else 0
            cursor.close()
        } else {
            count = 0
        }

        // Ceiling division. For example, 25 rows with pageSize 10 gives 2 plus 1 for the
        // remainder, so 3 pages; 0 rows gives 0 pages. A pageSize of 0 throws ArithmeticException.
        var pageCount = count / pageSize
        if (count % pageSize != 0) {
            pageCount++
        }
        return pageCount
    }

    //获取最后一条我的群聊记录
    fun getLastMyGroupChatRecord(groupId: Int): GroupMessageModel? {
        // createTime is read back as a string, so desc orders by the stored values and limit 1
        // keeps only the top one. Returns null when the group has no rows.
        val cursor = db.rawQuery("select * from " + myGroupMessagesTableName + " where groupId like " + groupId + " order by createTime desc limit 1 offset 0", null)
        var messageModel: GroupMessageModel?

        if (cursor != null && cursor.moveToNext()) {
            messageModel = GroupMessageModel()
            messageModel._id = cursor.getInt(cursor.getColumnIndex("_id"))
            messageModel.id = cursor.getInt(cursor.getColumnIndex("id"))
            messageModel.batchId = cursor.getInt(cursor.getColumnIndex("batchId"))
            messageModel.channelId = cursor.getInt(cursor.getColumnIndex("channelId"))
            messageModel.groupMessage = cursor.getString(cursor.getColumnIndex("groupMessage"))
            messageModel.messageType = cursor.getInt(cursor.getColumnIndex("messageType"))
            messageModel.redID = cursor.getInt(cursor.getColumnIndex("redID"))
            messageModel.redState = cursor.getInt(cursor.getColumnIndex("redState"))
            messageModel.createTime = cursor.getString(cursor.getColumnIndex("createTime"))
            messageModel.sendStatus = cursor.getInt(cursor.getColumnIndex("sendStatus"))
            messageModel.batchIndex = cursor.getInt(cursor.getColumnIndex("batchIndex"))
            messageModel.groupId = cursor.getInt(cursor.getColumnIndex("groupId"))
            messageModel.sendTime = cursor.getLong(cursor.getColumnIndex("sendTime"))
            // A NULL labelIds column becomes an empty string instead of null.
            messageModel.labelIds = cursor.getString(cursor.getColumnIndex("labelIds")) ?: ""
            messageModel.redAmount = cursor.getDouble(cursor.getColumnIndex("redAmount"))

            cursor.close()
        } else {
            // Reached when the query returns no row; the cursor is still closed if it exists.
            cursor?.close()
            messageModel = null
        }

        return messageModel
    }

    //获取最后一条我的关注群聊记录
    fun getLastMyAttetionGroupChatRecord(groupId: Int): GroupMessageModel? {
        // Same lookup as getLastMyGroupChatRecord, run against the followed-group table.
        val cursor = db.rawQuery("select * from " + myAttentionGroupMessagesTableName + " where groupId like " + groupId + " order by createTime desc limit 1 offset 0", null)
        var messageModel: GroupMessageModel?

        if (cursor != null && cursor.moveToNext()) {
            messageModel = GroupMessageModel()
            messageModel._id = cursor.getInt(cursor.getColumnIndex("_id"))
            messageModel.id = cursor.getInt(cursor.getColumnIndex("id"))
            messageModel.batchId = cursor.getInt(cursor.getColumnIndex("batchId"))
            messageModel.channelId = cursor.getInt(cursor.getColumnIndex("channelId"))
            messageModel.groupMessage = cursor.getString(cursor.getColumnIndex("groupMessage"))
            messageModel.messageType = cursor.getInt(cursor.getColumnIndex("messageType"))
            messageModel.redID = cursor.getInt(cursor.getColumnIndex("redID"))
            messageModel.redState = cursor.getInt(cursor.getColumnIndex("redState"))
            messageModel.createTime = cursor.getString(cursor.getColumnIndex("createTime"))
            messageModel.sendStatus = cursor.getInt(cursor.getColumnIndex("sendStatus"))
            messageModel.batchIndex = cursor.getInt(cursor.getColumnIndex("batchIndex"))
            messageModel.groupId = cursor.getInt(cursor.getColumnIndex("groupId"))
            messageModel.sendTime = cursor.getLong(cursor.getColumnIndex("sendTime"))
            messageModel.labelIds = cursor.getString(cursor.getColumnIndex("labelIds")) ?: ""
            messageModel.redAmount = cursor.getDouble(cursor.getColumnIndex("redAmount"))

            cursor.close()
        } else {
            cursor?.close()
            messageModel = null
        }

        return messageModel
    }

    //获取我的群聊记录
    fun getMyGroupChatRecord(groupId: Int, labelId: Int, pageIndex: Int, pageSize: Int): List<GroupMessageModel> {
        val messageModels = ArrayList<GroupMessageModel>()
        // Skips the query and returns an empty list when pageIndex is past the last page. For
        // example, with 3 pages, pageIndex 3 gives an empty list, as does any index when the group
        // has no rows.
        if (pageIndex <= getMyGroupChatRecordPageCount(groupId, labelId, pageSize) - 1) {
            val cursor: Cursor?
            val offset = pageIndex * pageSize
            if (labelId == 0) {
                cursor = db.rawQuery("select * from " + myGroupMessagesTableName + " where groupId like " + groupId + " order by createTime desc limit " + pageSize + " offset " + offset, null)
            } else {
                // labelIds is matched as comma-wrapped text, so ",3,5," matches labelId 3. Rows
                // whose list contains ",0," match every label. This filter must stay identical to
                // the one in getPageCount, or the page bound and the query will disagree.
                cursor = db.rawQuery("select * from " + myGroupMessagesTableName + " where groupId like " + groupId + " and (labelIds like '%," + labelId + ",%' or labelIds like '%,0,%') order by createTime desc limit " + pageSize + " offset " + offset, null)
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val messageModel = GroupMessageModel()
                    messageModel._id = cursor.getInt(cursor.getColumnIndex("_id"))
                    messageModel.id = cursor.getInt(cursor.getColumnIndex("id"))
                    messageModel.batchId = cursor.getInt(cursor.getColumnIndex("batchId"))
                    messageModel.channelId = cursor.getInt(cursor.getColumnIndex("channelId"))
                    messageModel.groupMessage = cursor.getString(cursor.getColumnIndex("groupMessage"))
                    messageModel.messageType = cursor.getInt(cursor.getColumnIndex("messageType"))
                    messageModel.redID = cursor.getInt(cursor.getColumnIndex("redID"))
                    messageModel.redState = cursor.getInt(cursor.getColumnIndex("redState"))
                    messageModel.createTime = cursor.getString(cursor.getColumnIndex("createTime"))
                    messageModel.sendStatus = cursor.getInt(cursor.getColumnIndex("sendStatus"))
                    messageModel.batchIndex = cursor.getInt(cursor.getColumnIndex("batchIndex"))
                    messageModel.groupId = cursor.getInt(cursor.getColumnIndex("groupId"))
                    messageModel.sendTime = cursor.getLong(cursor.getColumnIndex("sendTime"))
                    messageModel.labelIds = cursor.getString(cursor.getColumnIndex("labelIds")) ?: ""
                    messageModel.redAmount = cursor.getDouble(cursor.getColumnIndex("redAmount"))
                    // The query returns rows newest first. Inserting each one at index 0 reverses
                    // them, so the returned page runs oldest to newest.
                    messageModels.add(0, messageModel)

                }

                cursor.close()
            }
        }

        return messageModels
    }

    //获取关注群聊记录
    fun getMyAttetionGroupChatRecord(groupId: Int, pageIndex: Int, pageSize: Int): List<GroupMessageModel> {
        val messageModels = ArrayList<GroupMessageModel>()
        // Uses the unfiltered count, matching the unfiltered query below.
        if (pageIndex <= getMyAttetionGroupChatRecordPageCount(groupId, pageSize) - 1) {
            val offset = pageIndex * pageSize
            var cursor: Cursor? = null
            cursor = db.rawQuery("select * from " + myAttentionGroupMessagesTableName + " where groupId like " + groupId + " order by createTime desc limit " + pageSize + " offset " + offset, null)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val messageModel = GroupMessageModel()
                    messageModel._id = cursor.getInt(cursor.getColumnIndex("_id"))
                    messageModel.id = cursor.getInt(cursor.getColumnIndex("id"))
                    messageModel.batchId = cursor.getInt(cursor.getColumnIndex("batchId"))
                    messageModel.channelId = cursor.getInt(cursor.getColumnIndex("channelId"))
                    messageModel.groupMessage = cursor.getString(cursor.getColumnIndex("groupMessage"))
                    messageModel.messageType = cursor.getInt(cursor.getColumnIndex("messageType"))
                    messageModel.redID = cursor.getInt(cursor.getColumnIndex("redID"))
                    messageModel.redState = cursor.getInt(cursor.getColumnIndex("redState"))
                    messageModel.createTime = cursor.getString(cursor.getColumnIndex("createTime"))
                    messageModel.sendStatus = cursor.getInt(cursor.getColumnIndex("sendStatus"))
                    messageModel.batchIndex = cursor.getInt(cursor.getColumnIndex("batchIndex"))
                    messageModel.groupId = cursor.getInt(cursor.getColumnIndex("groupId"))
                    messageModel.sendTime = cursor.getLong(cursor.getColumnIndex("sendTime"))
                    messageModel.labelIds = cursor.getString(cursor.getColumnIndex("labelIds")) ?: ""
                    messageModel.redAmount = cursor.getDouble(cursor.getColumnIndex("redAmount"))
                    // Front insertion reverses the newest-first cursor order, the same as in
                    // getMyGroupChatRecord.
                    messageModels.add(0, messageModel)

                }

                cursor.close()
            }
        }
        return messageModels
    }


    //数据库建表与升级
    private inner class OpenHelper : SQLiteOpenHelper(context, userId + "_msg.db3", null, 11) {

        override fun onCreate(db: SQLiteDatabase) {

            try {
                // Apart from _id, the columns are declared without types, so SQLite stores
                // whatever each value's own type is. _id is an integer primary key, so SQLite
                // assigns it on insert.
                db.execSQL("create table " + myGroupMessagesTableName +
                        "(_id integer primary key, " +
                        "id, " +
                        "batchId, " +
                        "channelId, " +
                        "labelIds, " +
                        "groupMessage, " +
                        "messageType, " +
                        "redID, " +
                        "redState, " +
                        "createTime, " +
                        "sendStatus, " +
                        "batchIndex, " +
                        "groupId, " +
                        "sendTime, " +
                        "redAmount)")
            } catch (e: Exception) {
                // Each create has its own try block, so a failure on the first table still lets
                // the second one be created.
                e.printStackTrace()
            }

            try {
                db.execSQL("create table " + myAttentionGroupMessagesTableName +
                        "(_id integer primary key, " +
                        "id, " +
                        "batchId, " +
                        "channelId, " +
                        "labelIds, " +
                        "groupMessage, " +
                        "messageType, " +
                        "redID, " +
                        "redState, " +
                        "createTime, " +
                        "sendStatus, " +
                        "batchIndex, " +
                        "groupId, " +
                        "sendTime," +
                        "redAmount)")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Every version change, upward or not from the code's point of view, drops both tables and
         * rebuilds them empty, so all stored messages are lost.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            try {
                // A drop on a missing table throws; it is caught so the second drop and onCreate
                // still run.
                db.execSQL("drop table " + myGroupMessagesTableName)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                db.execSQL("drop table " + myAttentionGroupMessagesTableName)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Rebuilds both tables with the current schema after the drops.
            onCreate(db)
        }
    }

    //根据标签获取记录页数
    private fun getPageCount(groupId: Int, tableName: String, labelId: Int, pageSize: Int): Int {
        // Shared counter for the my-groups page count, with the same label rule as
        // getMyGroupChatRecord: labelId 0 means no filter.
        var cursor: Cursor? = null
        if (labelId == 0) {
            cursor = db.rawQuery("select count(_id) c from " + tableName + " where groupId like " + groupId, null)
        } else {
            cursor = db.rawQuery("select count(_id) c from " + tableName + " where groupId like " + groupId + " and (labelIds like '%," + labelId + ",%' or labelIds like '%,0,%')", null)
        }

        // Stays 0 when the cursor is null or empty, which gives 0 pages.
        var count = 0
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("c"))
            }

            cursor.close()
        }

        // Rounds up the same way as the followed-group count. For example, 10 rows with pageSize
        // 10 is exactly 1 page, and 11 rows is 2 pages.
        var pageCount = count / pageSize
        if (count % pageSize != 0) {
            pageCount++
        }

        return pageCount
    }
}
