/*
 * Backs a list of red packet groups, with one inflated row per model showing a logo, a highlighted
 * name, a count, a certification badge and either an add button or a waiting label. The first row
 * can also show a search header, and only the last row swaps its divider. The adapter itself is
 * the click listener for every row. The add button's tag carries the row's model into onClick,
 * which runs a chain of server requests through the hosting RootActivity: a GET_USER_IS_SEND
 * check, then either opening AddToRedPacketGroupActivity or sending JOIN_TO_RED_PACKET_GROUP, then
 * broadcasts and possibly opening the group chat.
 */
package com.quatanor.tsz.redpacketgroup.more

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.HomeMoreRedPacketActivity
import com.quatanor.tsz.model.MoreRedPacketGroupModel
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment
import com.quatanor.tsz.redpacketgroup.SearchMyFightRedPacketGroupActivity
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

import org.json.JSONObject

/**
 * datas is read by index on every getView, so it must hold at least as many items as getCount
 * reports. When isShowSearchFlag is true, row 0 also shows the search header.
 */
class MoreRedPacketGroupListAdapter(private val context: Context, private val datas: List<MoreRedPacketGroupModel>, private val isShowSearchFlag: Boolean) : BaseAdapter(), View.OnClickListener {
    private val inflater: LayoutInflater
    /**
     * Substring of each group name that gets a colour span in getView; it is set only through
     * setKwd.
     */
    private var kwd = ""
    private val highlightColor = Color.parseColor("#2BA245")
    /**
     * Sent to the search screen as the INDUSTRY_ID_INT extra; it stays 0 unless the four-argument
     * constructor sets it.
     */
    private var industryId = 0
    /**
     * When it is 1, an add click first checks the model's isAddAuth and may only show a toast; any
     * other value goes straight to the server check.
     */
    private var activityFlag = 0
    /**
     * Request code passed with the search intent to the host's startActivityForResult.
     */
    private val START_SEARCH_ACTIVITY_REQUEST_CODE = 1

    init {
        inflater = LayoutInflater.from(context)
        setKwd("")
    }

    /**
     * Builds the adapter through the primary constructor and then sets the industry id that the
     * search header forwards.
     */
    constructor(context: Context, datas: List<MoreRedPacketGroupModel>, isShowSearchFlag: Boolean, industryId: Int) : this(context, datas, isShowSearchFlag) {
        this.industryId = industryId
    }

    /**
     * Builds the adapter through the primary constructor and then stores activityFlag, which
     * selects the add-click branch in onClick.
     */
    constructor(context: Context, datas: List<MoreRedPacketGroupModel>, isShowSearchFlag: Boolean, activityFlag: Int, activityFlag1: Int) : this(context, datas, isShowSearchFlag) {
        this.activityFlag = activityFlag
    }

    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas.size
    }

    /**
     * Rows are recycled, so each visibility below is set in both branches; otherwise a recycled
     * row would keep the header, badge or button state of the item it last showed.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.more_red_packet_group_list_item, null)
            holder = ViewHolder(convertView)
        } else {
            // A recycled view without a holder tag gets a new holder, and the tag is written back
            // at the end of the method.
            holder = convertView.tag as ViewHolder? ?: ViewHolder(convertView)
        }
        val model = datas[position]
        if (position == 0 && isShowSearchFlag) {
            holder.moreRedPacketGroupView.visibility = View.VISIBLE
            holder.searchLayout.visibility = View.VISIBLE
            holder.line3View.visibility = View.VISIBLE
        } else {
            holder.moreRedPacketGroupView.visibility = View.GONE
            holder.searchLayout.visibility = View.GONE
            holder.line3View.visibility = View.GONE
        }

        // Because && binds tighter than ||, the personal badge shows for authType 3 or for
        // authType 2 with isAuth 1. For example, authType 2 with isAuth 0 shows no badge.
        if (model.authType == 1) {//认证商铺
            holder.certificationPersonalView.visibility = View.GONE
            holder.certificationShopView.visibility = View.VISIBLE
        } else if (model.authType == 2 && model.isAuth == 1 || model.authType == 3) {//认证群主
            holder.certificationPersonalView.visibility = View.VISIBLE
            holder.certificationShopView.visibility = View.GONE
        } else {//没有认证
            holder.certificationPersonalView.visibility = View.GONE
            holder.certificationShopView.visibility = View.GONE
        }

        // When verification is needed but authState isn't 1, the add button is shown and the
        // waiting label hidden, the same as for groups without verification.
        if (model.isAddAuth == 1) {//需要验证
            if (model.authState == 1) {//已经申请加群并等待验证
                holder.addView.visibility = View.GONE
                holder.waitVerify.visibility = View.VISIBLE
            } else {
                holder.addView.visibility = View.VISIBLE
                holder.waitVerify.visibility = View.GONE
            }
        } else {//不需要验证
            holder.addView.visibility = View.VISIBLE
            holder.waitVerify.visibility = View.GONE
        }

        // The image URL comes from the model and is loaded by MediaUtil.
        MediaUtil.displayImage(model.logoUrl, holder.logoView)
        var group_name = model.brandContent
        group_name = TextFormat.formatNickName(group_name, 21)
        // The keyword is highlighted where it first appears. If it is absent, the last "..." in
        // the formatted name is coloured instead. For example, "Fruit..." with a keyword it lacks
        // gets the span over indices 5 to 8. If neither is found, the name is set as plain text.
        var highlightStartIndex = group_name.indexOf(kwd)
        var highlightEndIndex = highlightStartIndex + kwd.length
        if (highlightStartIndex == -1) {
            highlightStartIndex = group_name.lastIndexOf("...")
            highlightEndIndex = highlightStartIndex + 3
        }
        if (highlightStartIndex != -1) {
            val highlightedName = SpannableString(group_name)
            // The span covers the range between the start and end indices worked out above and is
            // exclusive at both ends.
            highlightedName.setSpan(ForegroundColorSpan(highlightColor), highlightStartIndex, highlightEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.nameView.text = highlightedName
        } else {
            holder.nameView.text = group_name
        }

        // The send_red_packet__count string resource is filled with the model's countNumber.
        holder.countView.text = context.getString(R.string.send_red_packet__count, model.countNumber)
        // onClick reads the model back from this tag. The search field never gets a tag, so for it
        // the model is null.
        holder.addView.tag = model

        // The last row shows line2 in place of line1, so the final divider differs from the ones
        // between rows.
        if (position == datas.size - 1) {
            holder.line1.visibility = View.GONE
            holder.line2.visibility = View.VISIBLE
        } else {
            holder.line1.visibility = View.VISIBLE
            holder.line2.visibility = View.GONE
        }
        convertView!!.tag = holder
        return convertView
    }

    /**
     * Looks up each child view once per inflated row. It registers the adapter as the click
     * listener for the search field and the add button, so onClick tells them apart by view id.
     */
    private inner class ViewHolder(convertView: View) {
        val moreRedPacketGroupView: TextView
        val searchLayout: LinearLayout
        val searchEditView: TextView

        val line3View: View
        val logoView: ImageView
        val nameView: TextView
        val countView: TextView
        val addView: View
        val line1: View
        val line2: View

        val certificationShopView: View
        val certificationPersonalView: View
        val waitVerify: TextView

        init {

            moreRedPacketGroupView = convertView.findViewById<TextView>(R.id.more_red_packet_group)
            searchLayout = convertView.findViewById<LinearLayout>(R.id.search_layout)
            searchEditView = convertView.findViewById<TextView>(R.id.search_edit)
            searchEditView.setOnClickListener(this@MoreRedPacketGroupListAdapter)

            line3View = convertView.findViewById(R.id.line3)
            logoView = convertView.findViewById<ImageView>(R.id.logo)
            nameView = convertView.findViewById<TextView>(R.id.name)
            countView = convertView.findViewById<TextView>(R.id.send_red_packet_count)
            addView = convertView.findViewById(R.id.add_red_packet_group)
            addView.setOnClickListener(this@MoreRedPacketGroupListAdapter)
            line1 = convertView.findViewById(R.id.line1)
            line2 = convertView.findViewById(R.id.line2)

            certificationShopView = convertView.findViewById(R.id.certification_shop)//认证商铺
            certificationPersonalView = convertView.findViewById(R.id.certification_personal)//认证群主
            waitVerify = convertView.findViewById<TextView>(R.id.wait_verify)
        }
    }

    /**
     * Only the init block calls this, so kwd holds the value passed there.
     */
    private fun setKwd(kwd: String) {
        this.kwd = kwd
    }

    /**
     * The model comes from the clicked view's tag and is null for the search field.
     */
    override fun onClick(v: View) {
        val model = v.tag as? MoreRedPacketGroupModel
        when (v.id) {
            R.id.add_red_packet_group -> {
                // authType 2 opens CrawlerShopActivity with the model and makes no server request.
                if (model?.authType == 2) {//认证微店
                    context.startActivity(Intent(context, CrawlerShopActivity::class.java)
                            .putExtra("moreRedPacketModel", model))
                } else {
                    // For isAddAuth 1 this branch only shows a toast, which says the join request
                    // is sent and asks the user to wait; no request is made.
                    if (activityFlag == 1) {
                        if (model!!.isAddAuth == 1) {
                            Toast.makeText(context, "加群验证已经发送，请耐心等待~", Toast.LENGTH_SHORT).show()
                        } else {
                            // The server call is made through the host activity, so context must
                            // be a RootActivity or the cast throws.
                            val params = HashMap<String, String>()
                            params.put("userId", model.userId.toString())
                            (context as RootActivity).addRequest(Url.GET_USER_IS_SEND, params, 0, object : RequestQueue.OnResponseListener {
                                override fun onResponse(response: JSONObject, requestCode: Int) {
                                    // If success is missing or false, nothing happens and the user
                                    // sees no message.
                                    if (response.optBoolean("success", false)) {
                                        val isSend = response.optBoolean("data")
                                        // If data is true, AddToRedPacketGroupActivity opens with
                                        // the model. If it is false, the join request is sent with
                                        // the logged-in user's id, the groupId and the model's
                                        // userId as groupUserId.
                                        if (isSend) {
                                            context.startActivity(Intent(context, AddToRedPacketGroupActivity::class.java)
                                                    .putExtra(AddToRedPacketGroupActivity.PARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE, model))
                                        } else {//直接加群
                                            val params = HashMap<String, String>()
                                            params.put("userId", "" + TszApplication.getInstance().loginModel.id)
                                            params.put("groupId", model.groupId.toString())
                                            params.put("groupUserId", model.userId.toString())
                                            (context as RootActivity).addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 0, object : RequestQueue.OnResponseListener {
                                                override fun onResponse(response: JSONObject, requestCode: Int) {
                                                    if (response.optBoolean("success", false)) {
                                                        // isAddAuth 0 means the join takes effect at once.
                                                        // The response's data becomes a RedPacketGroupModel,
                                                        // the lists are told to refresh and the chat opens.
                                                        // Any other value only broadcasts so the add button
                                                        // can change its state.
                                                        if (model.isAddAuth == 0) {//不需要验证，直接加入红包群
                                                            val res = response.optJSONObject("data")
                                                            val redPacketGroupModel = RedPacketGroupModel(res)
                                                            // Only this branch sends the refreshGroupStatus
                                                            // broadcast; the branch for other activityFlag
                                                            // values below does not.
                                                            context.sendBroadcast(Intent("com.quatanor.tsz.action/refreshGroupStatus"))
                                                            context.sendBroadcast(Intent(RedPacketGroupFragment.ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST))
                                                            context.startActivity(Intent(context, ReceiveRedChatActivity::class.java)
                                                                    .putExtra("redPacketGroupModel", redPacketGroupModel))
                                                        } else {
                                                            context.sendBroadcast(Intent("com.quatanor.tsz.action/refreshGroupStatus"))
                                                            context.sendBroadcast(Intent(MoreRedPacketGroupActivity.ACTION_REFRESH_ADD_GROUP_STATUS))//刷新加入红包群按钮状态
                                                        }
                                                    }
                                                }
                                            })
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                        // Runs the same server chain as above but skips the isAddAuth toast check
                        // and sends no refreshGroupStatus broadcast.
                        val params = HashMap<String, String>()
                        params.put("userId", model!!.userId.toString())
                        (context as RootActivity).addRequest(Url.GET_USER_IS_SEND, params, 0, object : RequestQueue.OnResponseListener {
                            override fun onResponse(response: JSONObject, requestCode: Int) {
                                if (response.optBoolean("success", false)) {
                                    val isSend = response.optBoolean("data")
                                    if (isSend) {
                                        context.startActivity(Intent(context, AddToRedPacketGroupActivity::class.java)
                                                .putExtra(AddToRedPacketGroupActivity.PARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE, model))
                                    } else {//直接加群
                                        val params = HashMap<String, String>()
                                        params.put("userId", "" + TszApplication.getInstance().loginModel.id)
                                        params.put("groupId", model.groupId.toString())
                                        params.put("groupUserId", model.userId.toString())
                                        (context as RootActivity).addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 0, object : RequestQueue.OnResponseListener {
                                            override fun onResponse(response: JSONObject, requestCode: Int) {
                                                if (response.optBoolean("success", false)) {
                                                    // Same split as the activityFlag 1 path: open the
                                                    // chat only when no verification is needed,
                                                    // otherwise just broadcast the button refresh.
                                                    if (model.isAddAuth == 0) {//不需要验证，直接加入红包群
                                                        val res = response.optJSONObject("data")
                                                        val redPacketGroupModel = RedPacketGroupModel(res)
                                                        context.sendBroadcast(Intent(RedPacketGroupFragment.ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST))
                                                        context.startActivity(Intent(context, ReceiveRedChatActivity::class.java)
                                                                .putExtra("redPacketGroupModel", redPacketGroupModel))
                                                    } else {
                                                        context.sendBroadcast(Intent(MoreRedPacketGroupActivity.ACTION_REFRESH_ADD_GROUP_STATUS))//刷新加入红包群按钮状态
                                                    }
                                                }
                                            }
                                        })
                                    }
                                }
                            }
                        })
                    }
                }
            }

            // Clicks on any other view id fall through to the empty else branch and do nothing.
            R.id.search_edit -> toSearchActivity(industryId)
            else -> {
            }
        }
    }

    /**
     * context must be a HomeMoreRedPacketActivity or the casts throw. overridePendingTransition(0,
     * 0) turns off the transition animation when the search screen opens.
     */
    private fun toSearchActivity(industryId: Int) {
        val intent = Intent(context, SearchMyFightRedPacketGroupActivity::class.java)
        intent.putExtra(INDUSTRY_ID_INT, industryId)
        (context as HomeMoreRedPacketActivity).startActivityForResult(intent, START_SEARCH_ACTIVITY_REQUEST_CODE)
        (context as HomeMoreRedPacketActivity).overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * Extra key under which toSearchActivity stores the industry id in the search intent.
         */
        const val INDUSTRY_ID_INT = "industryId"
    }
}
