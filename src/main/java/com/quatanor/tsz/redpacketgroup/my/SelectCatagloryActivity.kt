/*
 * Lets the user pick one industry category from a server list and hands the choice back to the
 * calling activity. onCreate sets up the XListView and ListAdapter and starts a single request,
 * whose listener fills datas and refreshes the adapter. The choice travels through the companion's
 * RESULT_SELECTED_CATAGLORY rather than Intent extras, alongside result code RESULT_CODE_SUCCESS,
 * so the caller must read that field once the result arrives. Pull-to-refresh only closes its
 * indicators and does not fetch again.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.CatagloryModel

import extra.view.xlistview.XListView

import org.json.JSONArray
import org.json.JSONObject

class SelectCatagloryActivity : BaseActivity() {

    private var listView: XListView? = null
    private var adapter: BaseAdapter? = null
    private val datas = mutableListOf<CatagloryModel>()

    companion object {
        // Shared slot for the selection: a row click sets it and the back button clears it to
        // null.
        var RESULT_SELECTED_CATAGLORY: CatagloryModel? = null
        const val RESULT_CODE_SUCCESS = 0x200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.select_cataglory)
        setContentView(R.layout.activity_select_cataglory)
        listView = findViewById<XListView>(R.id.list_view)
        // Load-more stays off because the whole list comes from one request that sends no paging
        // parameters.
        listView!!.setPullLoadEnable(false)
        listView!!.setPullRefreshEnable(true)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            // Only closes the indicators; the list is not fetched again.
            override fun onRefresh() {
                listView!!.stopRefresh()
                listView!!.stopLoadMore()
            }

            override fun onLoadMore() {
                onRefresh()
            }
        })
        adapter = ListAdapter()
        listView!!.setAdapter(adapter)

        listView!!.loading()
        getDataFromServer()
    }

    private fun getDataFromServer() {
        // The listener passed here handles the reply itself, so request code 0 is never checked.
        addRequest(Url.GET_RED_GROUP_INDUSTRY_LIST, null, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    // A missing array becomes empty, so the old rows are still cleared and the
                    // list shows no categories.
                    val data = response.optJSONArray("data") ?: JSONArray()
                    datas.clear()

                    for (i in 0..(data.length() - 1)) {
                        datas.add(CatagloryModel(data.optJSONObject(i)))
                    }

                    adapter!!.notifyDataSetChanged()
                }
                // Called on failure too, so the list's status is updated either way.
                listView!!.updateStatus()
            }

        })
    }

    override fun checkIntent(intent: Intent?): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackButtonClicked(view: View?) {
        // Clears any earlier selection so the caller cannot read a stale category after the user
        // backs out.
        RESULT_SELECTED_CATAGLORY = null
        super.onBackButtonClicked(view)
    }

    private inner class ListAdapter : BaseAdapter(), View.OnClickListener {
        private val textColor = ContextCompat.getColor(this@SelectCatagloryActivity, R.color.color_dark_grey)
        private val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        private val params = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)

        override fun getItem(position: Int): Nothing? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // A convertView that is not a TextView casts to null, so a fresh row is built.
            var view = convertView as? TextView
            // Build and style a new row only when there is no view to reuse
            if (view == null) {
                view = TextView(this@SelectCatagloryActivity)
                view.setBackgroundResource(R.drawable.list_item_selector)
                view.textSize = 14F
                // Horizontal padding is 1.5 times the vertical; with a margin_size of 20 px that
                // gives 30 px left and right and 20 px top and bottom.
                view.setPadding((padding * 1.5F).toInt(), padding, (padding * 1.5F).toInt(), padding)
                view.setTextColor(textColor)
                view.isClickable = true
                view.layoutParams = params
                view.setOnClickListener(this)
            }

            view.text = datas.get(position).title
            // The tag carries the model to onClick, so one listener serves every row.
            view.tag = datas.get(position)
            return view
        }

        override fun onClick(v: View) {
            val cataglory = v.tag as CatagloryModel

            RESULT_SELECTED_CATAGLORY = cataglory

            // Finishing with RESULT_CODE_SUCCESS (0x200) tells the caller to read the choice from
            // RESULT_SELECTED_CATAGLORY.
            this@SelectCatagloryActivity.setResult(RESULT_CODE_SUCCESS)
            this@SelectCatagloryActivity.finish()
        }
    }
}
