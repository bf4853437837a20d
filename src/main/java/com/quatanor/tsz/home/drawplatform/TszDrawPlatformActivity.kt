/*
 * Hosts the draw platform screen, where four tabs each swap a new DrawDetailFragment into
 * R.id.fragment with its own ORDER_TYPE of 0 to 3. Each tab is a clickable layout holding a label
 * and an underline. onCreate sets the layout and calls initView, which also shows the first tab,
 * then adds a help icon to the action bar. onClick resets all four tabs and then highlights the
 * one that was tapped, so at most one tab is ever highlighted. The fragments cast their activity
 * to this class and send their requests through it, so they depend on being hosted here.
 */
package com.quatanor.tsz.home.drawplatform

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog

class TszDrawPlatformActivity : BaseActivity(), View.OnClickListener{

    /**
     * Each tab has four fields: label, underline, clickable layout, and the fragment it created
     * most recently.
     */
    private var sortHotView: TextView? = null
    private var sortHotLine: View? = null
    private var sortHotLayout: RelativeLayout? = null
    private var sortHotFrag: Fragment? = null

    private var nowAnnounceView: TextView? = null
    private var nowAnnounceLine: View? = null
    private var nowAnnounceLayout: RelativeLayout? = null
    private var nowAnnounceFrag: Fragment? = null

    private var newestReleaseView: TextView? = null
    private var newestReleaseLine: View? = null
    private var newestReleaseLayout: RelativeLayout? = null
    private var newestReleaseFrag: Fragment? = null

    private var announcedView: TextView? = null
    private var announcedLine: View? = null
    private var announcedLayout: RelativeLayout? = null
    private var announcedFrag: Fragment? = null

    /**
     * initView must run after setContentView because it looks views up by id; it also commits the
     * default fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tsz_draw_platform);
        setTitle(R.string.tsz_draw_platform)
        initView()
        initActionBar()
    }
    /**
     * Returns true for any intent, including null, so no extras are checked here.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        return true;
    }

    /**
     * Adds a right-aligned, vertically centred help icon to baseActionBar, padded horizontally by
     * margin_size.
     */
    private fun initActionBar() {
        val padding = resources.getDimensionPixelSize(com.quatanor.tsz.R.dimen.margin_size)
        val helpView = ImageView(this)
        helpView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        helpView.setClickable(true)
        helpView.setPadding(padding, 0, padding, 0)
        helpView.setImageResource(com.quatanor.tsz.R.mipmap.sned_ad_red_packet_boom_help)
        val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        baseActionBar.addView(helpView, lp)
        helpView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A new dialog is built from the two string resources on every tap.
                val transactionHelpDialog = TransactionHelpDialog(this@TszDrawPlatformActivity, getString(R.string.what_tsz_draw_platform), getString(R.string.draw_detail))
                transactionHelpDialog.show()
            }
        })
    }

    /**
     * All four layouts share this activity as click listener; onClick tells them apart by view id.
     */
    private fun initView() {
        sortHotView = findViewById<TextView>(R.id.sort_hot)
        sortHotLine = findViewById(R.id.sort_hot_line)
        sortHotLayout = findViewById<RelativeLayout>(R.id.sort_hot_layout)
        sortHotLayout!!.setOnClickListener(this)
        nowAnnounceView = findViewById<TextView>(R.id.now_announce)
        nowAnnounceLine = findViewById(R.id.now_announce_line)
        nowAnnounceLayout = findViewById<RelativeLayout>(R.id.now_announce_layout)
        nowAnnounceLayout!!.setOnClickListener(this)
        newestReleaseView = findViewById<TextView>(R.id.newest_release)
        newestReleaseLine = findViewById(R.id.newest_release_line)
        newestReleaseLayout = findViewById<RelativeLayout>(R.id.newest_release_layout)
        newestReleaseLayout!!.setOnClickListener(this)
        announcedView = findViewById<TextView>(R.id.announced)
        announcedLine = findViewById(R.id.announced_line)
        announcedLayout = findViewById<RelativeLayout>(R.id.announced_layout)
        announcedLayout!!.setOnClickListener(this)
        defaultFragment()
    }

    /**
     * Repeats the sort_hot branch of onClick, so changing the starting tab means editing both
     * places.
     */
    private fun defaultFragment() {
        sortHotView!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
        sortHotLine!!.visibility = View.VISIBLE
        sortHotFrag = DrawDetailFragment()
        val bundle = Bundle()
        bundle.putInt(DrawDetailFragment.ORDER_TYPE, 0)
        sortHotFrag!!.arguments = bundle
        // replace, not add, keeps a single list fragment in the container, and the old one's
        // onDestroy unregisters its receiver.
        supportFragmentManager.beginTransaction().replace(R.id.fragment, sortHotFrag!!).commit()
    }

    /**
     * Every tab is first reset to black with its underline hidden; the matching branch below then
     * restores one.
     */
    override fun onClick(view: View) {
        sortHotView!!.setTextColor(ContextCompat.getColor(this, R.color.color_black))
        nowAnnounceView!!.setTextColor(ContextCompat.getColor(this, R.color.color_black))
        newestReleaseView!!.setTextColor(ContextCompat.getColor(this, R.color.color_black))
        announcedView!!.setTextColor(ContextCompat.getColor(this, R.color.color_black))
        sortHotLine!!.visibility = View.GONE
        nowAnnounceLine!!.visibility = View.GONE
        newestReleaseLine!!.visibility = View.GONE
        announcedLine!!.visibility = View.GONE
        // Any other id leaves every tab unhighlighted and the current fragment in place.
        when (view.id) {
            // ORDER_TYPE 0, the same value defaultFragment uses; tapping a tab that is already
            // selected still builds a new fragment, which reloads from the first page.
            R.id.sort_hot_layout -> {//按热度排序
                sortHotView!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                sortHotLine!!.visibility = View.VISIBLE
                sortHotFrag = DrawDetailFragment()
                val bundle = Bundle()
                bundle.putInt(DrawDetailFragment.ORDER_TYPE, 0)
                sortHotFrag!!.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.fragment, sortHotFrag!!).commit()
            }
            // ORDER_TYPE 1 is sent to the server as orderType=1.
            R.id.now_announce_layout -> {
                nowAnnounceView!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                nowAnnounceLine!!.visibility = View.VISIBLE
                nowAnnounceFrag = DrawDetailFragment()
                val bundle = Bundle()
                bundle.putInt(DrawDetailFragment.ORDER_TYPE, 1)
                nowAnnounceFrag!!.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.fragment, nowAnnounceFrag!!).commit()
            }
            // ORDER_TYPE 2 is sent as orderType=2.
            R.id.newest_release_layout -> {
                newestReleaseView!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                newestReleaseLine!!.visibility = View.VISIBLE
                newestReleaseFrag = DrawDetailFragment()
                val bundle = Bundle()
                bundle.putInt(DrawDetailFragment.ORDER_TYPE, 2)
                newestReleaseFrag!!.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.fragment, newestReleaseFrag!!).commit()
            }
            // ORDER_TYPE 3 is sent as orderType=3.
            R.id.announced_layout -> {
                announcedView!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                announcedLine!!.visibility = View.VISIBLE
                announcedFrag = DrawDetailFragment()
                val bundle = Bundle()
                bundle.putInt(DrawDetailFragment.ORDER_TYPE, 3)
                announcedFrag!!.arguments = bundle
                supportFragmentManager.beginTransaction().replace(R.id.fragment, announcedFrag!!).commit()
            }
        }
    }


}
