/*
 * Turns a contact JSON object into a sortable list entry. Each field falls back across alternative
 * keys, so both user records and group or brand records fill it. Property initializers run first.
 * The init block then fills any empty fields from fallback keys and derives the pinyin key from
 * the final nickname. compareTo orders entries by that key, puts "#" entries last, and breaks ties
 * by nickname.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

import org.json.JSONObject

/**
 * 好友联系人model
 */
class ContactsModel(json: JSONObject?) : Serializable, Comparable<ContactsModel> {
	//头像
	var headPic = json?.optString("head_pic", "") ?: ""

	//昵称
	var nickName: String

	//中文转拼音
	var pinyin: String = ""

	var userId: Long = json?.optLong("id", 0) ?: 0
	var groupId: Int = json?.optInt("groupId", 0) ?: 0

	companion object {
		/**
		 * Shared by every instance, and configured once in the companion init so readings come
		 * back uppercase, without tones, and with "v" for ü.
		 */
		private val format = HanyuPinyinOutputFormat()
		private val aToz = arrayOf("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z")
		private val AToZ = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

		init {
			format.caseType = HanyuPinyinCaseType.UPPERCASE
			format.toneType = HanyuPinyinToneType.WITHOUT_TONE
			format.vCharType = HanyuPinyinVCharType.WITH_V
		}

		/**
		 * Returns one index letter: "#" for an empty name, the uppercased first letter for a Latin
		 * initial (e.g. "bob" gives "B"), or the first letter of the first reading of a Chinese
		 * initial (e.g. "张" gives "Z").
		 */
		private fun toPinyin(name: String): String {
			if (name == "") {
				return "#"
			}
			return if (aToz.contains(name[0].toString()) || AToZ.contains(name[0].toString())) {
				name[0].toString().uppercase()
			} else {
				val pinyins = PinyinHelper.toHanyuPinyinStringArray(name[0], format)
				// A first character with no reading, such as a digit or symbol, gives a null
				// array, so it maps to "#".
				if (pinyins == null || pinyins.isEmpty()) "#" else if (pinyins[0].isEmpty()) "#" else pinyins[0][0].toString()
			}
		}
	}

	/**
	 * Runs after the property initializers, so headPic, userId and groupId already hold their
	 * primary keys here and are only replaced when those came back empty or zero.
	 */
	init {
		if (this.headPic == "") {
			this.headPic = json?.optString("headPic", "") ?: ""
			if (this.headPic == "") {
				this.headPic = json?.optString("logoURl", "") ?: ""
			}
		}

		nickName = json?.optString("nickname", "") ?: ""
		if (nickName == "") {
			nickName = json?.optString("brandContent", "") ?: ""
		}

		// Must follow the nickname fallback so the index letter reflects the name actually shown.
		pinyin = toPinyin(nickName)

		if (userId == 0L) {
			userId = json?.optLong("userId", 0) ?: 0
		}
		if (groupId == 0) {
			groupId = json?.optInt("id", 0) ?: 0
		}
	}

	/**
	 * Example: "#" against "A" returns 1, so the "#" entry sorts after. Two "#" entries fall
	 * through to the plain comparison, which returns 0, and then compare by nickname.
	 */
	override fun compareTo(other: ContactsModel): Int {
		var ct = -1
		if("#" == pinyin && (pinyin.hashCode() != other.pinyin.hashCode())) {
			ct = 1
		} else if("#" == other.pinyin && (pinyin.hashCode() != other.pinyin.hashCode())){
			ct = -1
		} else {
			ct = pinyin.compareTo(other.pinyin)
			if (ct == 0) {
				ct = try {
					nickName.compareTo(other.nickName)
				} catch (e: Exception) {
					0
				}
			}
		}
		return ct
	}

	override fun toString(): String {
		return "ContactsModel(headPic='$headPic', nickName='$nickName', pinyin='$pinyin', userId=$userId, groupId=$groupId)"
	}
}
