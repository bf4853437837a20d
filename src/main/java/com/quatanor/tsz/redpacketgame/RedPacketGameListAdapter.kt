package com.quatanor.tsz.redpacketgame

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.model.RedPacketGameModel
import com.quatanor.tsz.util.Downloader
import com.quatanor.tsz.util.MediaUtil

import java.io.File

class RedPacketGameListAdapter(private val context: Context, private val datas: List<RedPacketGameModel>) : BaseAdapter(), View.OnClickListener, View.OnLongClickListener {
    private val inflater: LayoutInflater
    /**
     * Addresses of downloads in progress; an address is added when its download starts and removed
     * on the 200 or -1 handler message.
     */
    private var downloadList: MutableList<String> = ArrayList()

    private var uninstallDialog: LollipopDialog? = null
    /**
     * Game chosen by the last long press; the shared uninstall dialog reads it when its button is
     * clicked.
     */
    private var tempModel: RedPacketGameModel? = null

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return datas.size
    }

    /**
     * No item objects are exposed; the click handlers reach each model through the ViewHolder tag
     * instead.
     */
    override fun getItem(position: Int): Nothing? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view: View =
                if (convertView != null) convertView
                else inflater.inflate(R.layout.game_list_item, null)

        var viewHolder: ViewHolder? = view.getTag() as ViewHolder?
        if (viewHolder == null) viewHolder = ViewHolder(view)

        val model: RedPacketGameModel = datas.get(position)

        // Tagging both clickable views lets onClick and onLongClick find the holder, and through
        // setData the model, of the row that was touched.
        viewHolder!!.contentLayout.setTag(viewHolder)
        viewHolder!!.buttonView.setTag(viewHolder)
        viewHolder!!.setData(model)

        // An installed game shows its own app icon; if the package lookup throws, the remote logo
        // is loaded instead.
        try {
            viewHolder!!.logoView.setImageDrawable(context.getPackageManager().getApplicationIcon(model.packageName))
        } catch (e: Exception) {
            MediaUtil.displayImage(model.logo, viewHolder!!.logoView)
        }
        viewHolder!!.nameView.text = model.name
        viewHolder!!.introductionView.text = model.introduction

        // The last row shows line2 as its divider and every other row shows line1.
        if (position == datas.size - 1) {
            viewHolder!!.line1.visibility = View.GONE
            viewHolder!!.line2.visibility = View.VISIBLE
        } else {
            viewHolder!!.line2.visibility = View.GONE
            viewHolder!!.line1.visibility = View.VISIBLE
        }

        return view
    }

    override fun onClick(v: View?) {
        val viewHolder: ViewHolder? = v?.getTag() as? ViewHolder
        if (viewHolder != null) {
            val model: RedPacketGameModel = viewHolder!!.getData()!!
            // Type 0 is an installable package; any other type is played in the browser.
            if (model.type == 0) {//安装
                if (isInstallPackage(model.packageName)) {
                    // Starts from the model's version, so if the installed version cannot be read
                    // the check below passes and the game is launched.
                    var versionCode: Int = model.versionCode

                    try {
                        versionCode = context.packageManager.getPackageInfo(model.packageName, 0).versionCode
                    } catch (e: Exception) {

                    }

                    // An installed copy older than the listed version is replaced by downloading
                    // the new APK.
                    if (versionCode >= model.versionCode) {
                        var intent: Intent = Intent(Intent.ACTION_VIEW)

                        val packageName = model.packageName.split(".")
                        var strPackageName = StringBuilder("")
                        var i = packageName.size - 1
                        while (i >= 0) {
                            strPackageName.append(packageName.get(i--) + ".")
                        }
                        intent.data = Uri.parse("tsz://" + strPackageName.substring(0, strPackageName.length - 1) + "?userId=" + TszApplication.getInstance().getLoginModel().id + "&verifyCode=" + TszApplication.getInstance().getLoginModel().verifyCode)

                        // Any exception during the launch, including a context that is not a
                        // RootActivity, is swallowed and the tap does nothing.
                        try {
                            (context as RootActivity).startActivityForResult(intent, 0)
                            (context as RootActivity).overridePendingTransition(0, 0)
                        } catch (e: Exception) {

                        }
                    } else startDownload(viewHolder)
                } else startDownload(viewHolder)
            } else {
                // Appends the logged-in user's id, verify code and clientType=1 to the game
                // address before passing it as the "link" extra.
                context!!.startActivity(Intent(context, GameBrowserActivity::class.java)
                        .putExtra("link", model.address + "?userId=" + TszApplication.getInstance().getLoginModel().id + "&verifyCode=" + TszApplication.getInstance().getLoginModel().verifyCode + "&clientType=1"))
            }
        }
    }

    private fun startDownload(viewHolder: ViewHolder?) {
        val model: RedPacketGameModel = viewHolder!!.getData()!!

        // Returns if a download of this address is already in progress, so repeated taps do not
        // start it twice.
        if (downloadList.indexOf(model.address) != -1) return

        // The file is named after the last path segment of the address, e.g. ".../files/game.apk"
        // is saved as "game.apk" in the external storage root.
        val file: File = File(Environment.getExternalStorageDirectory(), model.address.substring(model.address.lastIndexOf("/") + 1))

        val downloader: Downloader = Downloader(context, model.address, Handler(Handler.Callback {
            // The handler reads what as the status: 1 for progress, 200 for a finished download
            // and -1 for a failed one.
            when (it.what) {
                1 -> {
                    viewHolder!!.buttonView.visibility = View.INVISIBLE
                    // Treats arg1 as the total size and arg2 as the size received, e.g. arg1 2000
                    // and arg2 500 give 25, shown as "25%".
                    val progress: Int = (it.arg2.toDouble() / it.arg1.toDouble() * 100).toInt()
                    viewHolder!!.progressView.progress = progress
                    viewHolder!!.downloadSizeView.text = progress.toString() + "%"
                    viewHolder!!.progressLayout.visibility = View.VISIBLE
                }
                200 -> {
                    viewHolder!!.buttonView.visibility = View.VISIBLE
                    viewHolder!!.progressLayout.visibility = View.GONE
                    downloadList.remove(model.address)
                    // Opens the downloaded file with the APK MIME type so the system installer
                    // handles it.
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"))
                }
                -1 -> {
                    viewHolder!!.buttonView.visibility = View.VISIBLE
                    viewHolder!!.progressLayout.visibility = View.GONE
                    downloadList.remove(model.address)
                }
            }
            true
        }))
        downloader.startDownload()

        downloadList.add(model.address)
    }

    override fun onLongClick(v: View?): Boolean {
        val viewHolder: ViewHolder? = v?.tag as? ViewHolder
        var model: RedPacketGameModel?
        if (viewHolder != null) {
            model = viewHolder.getData()
            if (model != null) {
                if (model.type == 0) {
                    if (isInstallPackage(model.packageName)) {
                        //卸载
                        tempModel = model

                        // The dialog is built once and reused; because the listener reads
                        // tempModel when clicked, it always targets the most recent long-pressed
                        // game.
                        if (uninstallDialog == null) {
                            uninstallDialog = LollipopDialog.Builder(context)
                                    .setContent(R.string.uninstall_game_hint)
                                    .setPositiveButtonText(R.string.cancel)
                                    .setNegativeButtonText(R.string.ok)
                                    .setCancelable(true)
                                    .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                            // The positive button is labelled cancel and the
                                            // negative button ok, so only the negative button
                                            // starts the uninstall.
                                            if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) try {
                                                context.startActivity(Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + (tempModel?.packageName))))
                                            } catch (e: Exception) {

                                            }
                                        }
                                    }).build()
                        }
                        uninstallDialog!!.show()
                    }
                }
            }
        }
        // Always returns true, which consumes the long press so that no tap is reported for the
        // same gesture.
        return true
    }

    /**
     * A package counts as installed only if getPackageInfo returns it; any exception, such as an
     * unknown name, yields false.
     */
    private fun isInstallPackage(packageName: String): Boolean {
        var info: PackageInfo? = null
        try {
            info = context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
        }
        return if (info != null) true else false
    }

    /**
     * Looks up the row's views once and registers the adapter as their listener: contentLayout for
     * taps and long presses, buttonView for taps only.
     */
    private inner class ViewHolder(convertView: View) {
        public val contentLayout = convertView.findViewById<View>(R.id.content_layout)
        public val logoView = convertView.findViewById<ImageView>(R.id.logo)
        public val nameView = convertView.findViewById<TextView>(R.id.name)
        public val introductionView = convertView.findViewById<TextView>(R.id.introduction)
        public val buttonView = convertView.findViewById<TextView>(R.id.button)
        public val line1 = convertView.findViewById<View>(R.id.line1)
        public val line2 = convertView.findViewById<View>(R.id.line2)
        public val progressLayout = convertView.findViewById<View>(R.id.download_progress_layout)
        public val progressView = convertView.findViewById<ProgressBar>(R.id.download_progress)
        public val downloadSizeView = convertView.findViewById<TextView>(R.id.download_size)

        /**
         * The model for this row, replaced by setData on every getView call so a reused row points
         * at its current item.
         */
        private var data: RedPacketGameModel? = null

        init {
            contentLayout.setOnClickListener(this@RedPacketGameListAdapter)
            contentLayout.setOnLongClickListener(this@RedPacketGameListAdapter)
            buttonView.setOnClickListener(this@RedPacketGameListAdapter)
        }

        fun getData(): RedPacketGameModel? {
            return data
        }

        fun setData(data: RedPacketGameModel?) {
            this.data = data
        }
    }
}
