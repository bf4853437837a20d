/*
 * Feeds a grid of square photo cells for choosing up to four images, plus an add-photo cell while
 * fewer than four are chosen. getView decides for each position whether a cell shows a chosen
 * image with its delete button or shows the add button. The adapter is its own click listener: a
 * delete tap removes that image from datas, refreshes the grid and asks the hosting
 * SendRedPacketStepOneActivity to check its data again. datas is changed in place, so the caller's
 * list also loses the image.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import com.quatanor.tsz.R
import com.quatanor.tsz.model.SendExtensionCacheModel
import com.quatanor.tsz.util.MediaUtil

@Deprecated("")
class PhotoListAdapter(
    private val context: Context,
    private var datas: MutableList<SendExtensionCacheModel.UploadImageModel>
) : BaseAdapter(), View.OnClickListener {

    /**
     * Splits the screen width, minus four margins, into four equal columns; a 1080 px screen with
     * a 20 px margin gives (1080 - 80) / 4 = 250 px per cell.
     */
    private val itemSize: Int = (context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.margin_size) * 4) / 4

    /**
     * One shared params object makes every cell a square of itemSize.
     */
    private val params = AbsListView.LayoutParams(itemSize, itemSize)

    // One extra cell for the add-photo button while fewer than four photos are set
    override fun getCount(): Int {
        return if (datas.size < 4) datas.size + 1 else datas.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.send_red_packet_photos_list_item, null)
        val holder: ViewHolder = (view.tag ?: ViewHolder(view)) as ViewHolder

        // This is true for every cell except the add cell. With two photos, count is 3, so
        // positions 0 and 1 show photos and position 2 is the add button. With four photos, count
        // equals datas.size and there is no add cell.
        if (datas.size == count || position != count - 1) {
            holder.photoView.setBackgroundColor(Color.TRANSPARENT)
            val imgPath = datas[position].path
            if (imgPath.startsWith("/")) {
                MediaUtil.displayImage("file://" + imgPath, holder.photoView)
            } else {
                MediaUtil.displayImage(datas[position].path, holder.photoView)
            }
            holder.photoView.isEnabled = false
            holder.deletePhotoView.visibility = View.VISIBLE
            // The delete button carries its position so onClick knows which image to remove.
            holder.deletePhotoView.tag = position
        } else {
            holder.photoView.setBackgroundResource(R.mipmap.add_photo)
            holder.photoView.isEnabled = true
            holder.photoView.setImageBitmap(null)
            holder.deletePhotoView.visibility = View.GONE
            holder.photoView.tag = null
        }
        view.tag = holder
        return view
    }

    /**
     * Replaces the list without notifying; call notifyDataSetChanged afterwards to redraw the
     * grid.
     */
    fun setDatas(datas: MutableList<SendExtensionCacheModel.UploadImageModel>) {
        this.datas = datas
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.delete_photo -> {
                val position = v.tag as Int
                // The bounds check keeps a stale tag from removing past the end of the list.
                if (position < datas.size) {
                    datas.removeAt(position)
                }
                // After refreshing, the context is cast to SendRedPacketStepOneActivity, so the
                // adapter must be built with that activity as its context or the cast throws.
                notifyDataSetChanged()
                (context as SendRedPacketStepOneActivity).checkData()
            }
        }
    }

    private inner class ViewHolder(private val convertView: View) {

        /**
         * The init block is declared before the properties below, so it runs first and gives each
         * cell its square size when the holder is made.
         */
        init {
            convertView.layoutParams = params
        }

        val photoView: ImageView = (convertView.findViewById<ImageView>(R.id.photo)).apply {
            setOnClickListener(this@PhotoListAdapter)
        }
        val deletePhotoView: View = (convertView.findViewById<View>(R.id.delete_photo)).apply {
            setOnClickListener(this@PhotoListAdapter)
        }
    }
}
