/*
 * Represents a group member, built either from JSON or from an explicit id, nickname and avatar,
 * and sortable for an alphabetically indexed list. On construction the nickname is reduced to one
 * uppercase index letter: a leading Latin letter is kept, a leading Chinese character becomes the
 * first letter of its pinyin, and anything else becomes "#". compareTo orders members by that
 * letter with "#" last, then by nickname.
 */
package com.quatanor.tsz.model

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

import org.json.JSONObject

class GroupMemberModel(jsonObj:JSONObject?) :Serializable, Comparable<GroupMemberModel> {

    companion object {
        private val FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        private val aToz = arrayOf("a", "b", "c", "d", "e", "f", "g", "h", "i",
                "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z")
        private val AToZ = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I",
                "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

        private val format = HanyuPinyinOutputFormat()
        init {
            format.caseType = HanyuPinyinCaseType.UPPERCASE//大写
            format.toneType = HanyuPinyinToneType.WITHOUT_TONE//不带声调
            format.vCharType = HanyuPinyinVCharType.WITH_V//ü显示为v
        }

        /**
         * Examples: "张三" gives pinyin "ZHANG" and so "Z", "bob" gives "B", and "" or "1abc" give
         * "#" because pinyin4j has no reading for '1'.
         */
        private fun toPinyin(name: String): String {
            return if ("" == name) {
                "#"
            } else if (!aToz.contains(name[0].toString()) && !AToZ.contains(name[0].toString())) {
                val pinyins = PinyinHelper.toHanyuPinyinStringArray(name[0], format)
                if (pinyins == null || pinyins.isEmpty())
                    "#"
                else
                    if (pinyins[0].isEmpty()) "#" else {
                        pinyins[0][0].toString()
                    }
            } else {
                name[0].toString().uppercase(Locale.getDefault())
            }
        }

    }


    var userId = jsonObj?.optLong("userId",0) ?: 0
    var nickName = jsonObj?.optString("nickname","") ?: ""
    var headPic = jsonObj?.optString("headPic","") ?: ""
    var pinyin: String = ""
    var createTime = jsonObj?.optString("createTime","") ?: ""
    init {
        pinyin = toPinyin(nickName)

        try {
            FORMAT.parse(createTime)
            createTime = ""
        }catch (e: Exception){}

    }

    /**
     * The JSON init runs first with null, so every field starts at its default. pinyin must be
     * recomputed here because the init block derived it from the empty nickname.
     */
    constructor(userId: Long, nickName: String, headPic: String) : this(null){
        this.userId = userId
        this.nickName = nickName
        this.headPic = headPic
        pinyin = toPinyin(nickName)

        try {
            FORMAT.parse(createTime)
            createTime = ""
        }catch (e: Exception){}
    }

    override fun compareTo(other: GroupMemberModel): Int {
        // In plain string order '#' sorts before 'A', so these two branches push "#" members after
        // lettered ones. When both are "#", the hash codes match and the comparison below returns
        // 0, falling through to nickname order.
        return if ("#" == pinyin && pinyin.hashCode() != other.pinyin.hashCode()) {
            1
        } else if ("#" == other.pinyin && pinyin.hashCode() != other.pinyin.hashCode()) {
            -1
        } else {
            val ct = this.pinyin.compareTo(other.pinyin)
            if (0 == ct) {
                try {
                    this.nickName.compareTo(other.nickName)
                } catch (e: java.lang.Exception) {
                    0
                }
            } else ct
        }
    }

    override fun toString(): String {
        return "GroupMemberModel(nickName='$nickName', userId=$userId, headPic='$headPic', createTime='$createTime')"
    }

}
