/*
 * Shows a grid of chosen images plus an add cell, up to a maximum count, and lets the user add one
 * picture at a time by camera or gallery and then crop it. Tapping the add cell opens a popup. Its
 * choice starts a camera or picker activity, and the hosting activity must pass the results to
 * handleActivityResult. That method sends the picture to a crop activity and, on the crop result,
 * appends the cropped file to datas. The adapter reads datas and maxCount directly, and each
 * change notifies both the adapter and the optional OnDataChangedListener.
 */
package com.quatanor.tsz.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.quatanor.tsz.R
import com.quatanor.tsz.application.CropImageActivity
import com.quatanor.tsz.application.PhotoPickerActivity
import com.quatanor.tsz.my.ImageSelectorPopupWindow
import com.quatanor.tsz.util.MediaUtil
import java.io.File
import java.io.Serializable
import java.util.UUID
import org.json.JSONObject

/**
 * Needs an Activity as its context, because the camera, picker and crop steps cast context to
 * Activity to start them for a result.
 */
class AddImageGridView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : GridView(context, attrs, defStyleAttr) {
    /**
     * Assigning a list replaces the contents of the existing list through setDatas and never swaps
     * the reference, so the adapter keeps reading the same list object.
     */
    var datas = mutableListOf<ImageModel>()
        set(value) = setDatas(value)
    private val photoAdapter = PhotoListAdapter(context)
    private val imageSelectorWindow: ImageSelectorPopupWindow
    /**
     * Set when the camera is launched and read back in handleActivityResult; deleted after a
     * successful crop.
     */
    private var cameraTempPhoto: File? = null
    /**
     * Output path handed to the crop activity; if this file exists on return, the crop produced
     * output.
     */
    private var tempCropFile: File? = null

    init {
        adapter = photoAdapter
        imageSelectorWindow = ImageSelectorPopupWindow(context).apply {
            setOnSelectedListener {
                when (it) {
                    ImageSelectorPopupWindow.OnSelectedListener.TYPE_CAMERA -> {
                        val photo = File(context.externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")
                        // Stored before launching so the result handler knows which file the
                        // camera was asked to write.
                        cameraTempPhoto = photo
                        (context as Activity).startActivityForResult(
                                Intent("android.media.action.IMAGE_CAPTURE")
                                        .putExtra("return-data", false)
                                        .putExtra("output", Uri.fromFile(photo)),
                                SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE)
                    }
                    // The picker is limited to one image, so the result handler uses only the
                    // first entry of its result.
                    ImageSelectorPopupWindow.OnSelectedListener.TYPE_GALLERY -> {
                        (context as Activity).startActivityForResult(
                                Intent(context, PhotoPickerActivity::class.java)
                                        .putExtra("maxNum", 1)
                                        .putExtra("autoComplete", true),
                                SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE)
                    }
                }
            }
        }
    }

    /**
     * Used by the adapter's click handler to hide the soft keyboard before the popup opens.
     */
    private var imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // region 属性
    private var maxCount = 4
    /**
     * Width and height are passed to the crop activity as clip sizes; set them before the user
     * picks an image.
     */
    private var imageWidth = 1080
    private var imageHeight = 1460
    private var onDataChangedListener: OnDataChangedListener? = null

    // endregion

    @JvmName("replaceDatas")
    fun setDatas(datas: List<ImageModel>) {
        // Copies first, because the argument may be this same list, and clear() would otherwise
        // empty it too.
        val list = datas.toList()
        this.datas.clear()
        this.datas.addAll(list)
        photoAdapter.notifyDataSetChanged()
        onDataChangedListener?.onDataChanged()
    }

    @JvmName("copyDatas")
    fun getDatas(): MutableList<ImageModel> {
        // Returns a copy, so a caller that edits it does not change the grid without a
        // notification.
        val list = mutableListOf<ImageModel>()
        list.addAll(datas)
        return list
    }

    /**
     * Only decides whether the add cell is shown, from the next adapter refresh on; existing items
     * are not trimmed.
     */
    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
    }

    fun setImageWidth(width: Int) {
        imageWidth = width
    }

    fun setImageHeight(height: Int) {
        imageHeight = height
    }

    fun setOnDataChangedListener(listener: OnDataChangedListener) {
        this.onDataChangedListener = listener
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The camera branch ignores resultCode and relies on the file existing instead, so a
        // capture that left no file is skipped.
        if (requestCode == SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE) {
            cameraTempPhoto?.let {
                if (it.exists()) {
                    cropImage(it.absolutePath)
                }
            }
        } else if (requestCode == SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the picker's list from the resultData extra and takes its first element as
                // the image path.
                val selects = data?.getSerializableExtra("resultData") as? List<*>
                if (selects?.size != 0) {
                    cropImage(selects?.get(0)!! as String)
                }
            }
        } else if (requestCode == CROP_IMAGE_REQUEST_CODE) {
            // Adds an item only when the crop output file exists; otherwise datas stays unchanged.
            if (tempCropFile?.exists() == true) {
                datas.add(ImageModel(tempCropFile?.absolutePath ?: ""))
                photoAdapter.notifyDataSetChanged()
                onDataChangedListener?.onDataChanged()
                // Only the camera capture held in cameraTempPhoto is deleted, because the cropped
                // copy is what gets kept; gallery originals are never deleted here.
                cameraTempPhoto?.takeIf { it.exists() }?.run {
                    delete()
                    cameraTempPhoto = null
                }
                tempCropFile = null
            }
        }
    }

    private fun cropImage(path: String) {
        // Each crop gets a new timestamped name; the field is cleared only after a successful
        // crop.
        tempCropFile = File(context.externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")
        (context as Activity).startActivityForResult(
                Intent(context, CropImageActivity::class.java).putExtra("sourceImagePath", path)
                        .putExtra("outputPath", tempCropFile?.absolutePath)
                        .putExtra("clipWidthSize", imageWidth)
                        .putExtra("clipHeightSize", imageHeight),
                CROP_IMAGE_REQUEST_CODE)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The top two bits of a MeasureSpec hold the mode, so Int.MAX_VALUE shr 2 is the largest
        // size it can carry. Measuring AT_MOST that size lets the grid take the full height of all
        // its rows, as it must inside a scrolling parent.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2,
                MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }

    private inner class PhotoListAdapter(private val context: Context) : BaseAdapter(), View.OnClickListener {
        private val itemSize: Int
        private val inflater: LayoutInflater
        private val params: AbsListView.LayoutParams

        init {
            val displayMetrics = context.resources.displayMetrics
            // Four equal square cells per row: for example, a 1080 px wide screen with margin_size
            // of 10 px gives (1080 - 40) / 4 = 260 px.
            itemSize = (displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.margin_size) * 4) / 4
            params = AbsListView.LayoutParams(itemSize, itemSize)
            inflater = LayoutInflater.from(context)
        }


        override fun getCount(): Int {
            // One extra cell for adding while below maxCount: with maxCount 4, two images give 3
            // cells, and four images give 4 cells with no add cell.
            return if (datas.size < maxCount) datas.size + 1 else datas.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: inflater.inflate(R.layout.send_red_packet_photos_list_item, null)
            // Reuses the holder stored in a recycled view's tag; a new holder also sets the cell
            // size and the click listeners.
            val holder = (view.tag ?: ViewHolder(view)) as ViewHolder
            // The add cell exists only when count exceeds datas.size, and it is always at the last
            // position.
            if (datas.size != count && position == count - 1) {
                //添加图片
                holder.photoView.setBackgroundResource(R.mipmap.add_photo)
                holder.photoView.isEnabled = true
                holder.photoView.setImageBitmap(null)
                holder.deletePhotoView.visibility = View.GONE
                // onClick opens the selector only when this tag is null.
                holder.photoView.tag = null
            } else {
                //选择的图片
                holder.photoView.setBackgroundColor(Color.TRANSPARENT)
                val path = datas[position].path
                if (path.startsWith("/")) {
                    MediaUtil.displayImage("file://$path", holder.photoView)
                } else {
                    MediaUtil.displayImage(datas[position].path, holder.photoView)
                }
                // Disabled so that tapping a chosen image does nothing; only its delete button
                // reacts.
                holder.photoView.isEnabled = false
                holder.deletePhotoView.visibility = View.VISIBLE
                // The position is stored for the delete click and rewritten on every bind, so
                // recycled views carry the current index.
                holder.deletePhotoView.tag = position
            }
            view.tag = holder
            return view
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.photo -> {
                    try {
                        // When nothing has focus, the !! throws, and the catch skips hiding the
                        // keyboard and clearing focus.
                        imm.hideSoftInputFromWindow((context as Activity).currentFocus!!.applicationWindowToken, 0)
                        (context as Activity).currentFocus!!.clearFocus()
                    } catch (ignored: Exception) {
                    }
                    if (v.tag == null) {
                        imageSelectorWindow.show(v)
                    }
                }
                R.id.delete_photo -> {
                    val position = v.tag as Int
                    // Guards against a stale position from a view bound before an earlier removal.
                    if (position < datas.size) {
                        datas.removeAt(position)
                    }
                    notifyDataSetChanged()
                    postInvalidate()
                    onDataChangedListener?.onDataChanged()
                }
            }
        }

        private inner class ViewHolder(convertView: View) {
            val photoView: ImageView = convertView.findViewById(R.id.photo)
            val deletePhotoView: View = convertView.findViewById(R.id.delete_photo)

            init {
                convertView.layoutParams = params
                photoView.setOnClickListener(this@PhotoListAdapter)
                deletePhotoView.setOnClickListener(this@PhotoListAdapter)
            }
        }
    }

    interface OnDataChangedListener {
        fun onDataChanged()
    }

    class ImageModel() : Serializable {
        var id: Int = 0
        var path: String = ""
        /**
         * Holds a fresh random value for each instance, so two models with equal id and path still
         * differ in equals and hashCode.
         */
        var randomStr: String = UUID.randomUUID().toString()

        constructor(json: JSONObject?) : this() {
            // A missing JSON object or missing keys leave id at 0 and path empty.
            id = json?.optInt("id", 0) ?: 0
            path = json?.optString("extensionPicUrl", "") ?: ""
        }

        constructor(path: String) : this() {
            this.path = path
        }

        override fun toString(): String {
            return "UploadImageModel(id=$id, path='$path', randomStr='$randomStr')"
        }

        override fun hashCode(): Int {
            var result = id
            // Works out to 1024*id + 32*pathHash + randomStrHash with Int wraparound; for example,
            // id 1 with an empty path gives 1024 plus the randomStr hash.
            result += result * 31 + path.hashCode()
            return result + (result * 31 + randomStr.hashCode())
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false
            other as ImageModel
            if (id != other.id) return false
            if (path != other.path) return false
            return randomStr == other.randomStr
        }
    }

    companion object {
        /**
         * Three distinct codes let handleActivityResult tell the camera, picker and crop results
         * apart.
         */
        private const val SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE = 0x8764
        private const val CROP_IMAGE_REQUEST_CODE = 0x8763
        private const val SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE = 0x8765
    }
}
