/*
 * Builds the preview pager's pages from the activity's model, which is read on every call and must
 * be non-null by then. With a non-blank video URL, page 0 is a cover made from the first picture.
 * A full-size play button on it opens the video, and later pages show the pictures shifted back by
 * one. Without a video, pages map straight onto the pictures. Each page is a plain View added to
 * the container and returned as its own key, which isViewFromObject compares and destroyItem
 * removes.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.quatanor.tsz.R
import com.quatanor.tsz.util.MediaUtil

import org.jetbrains.annotations.Nullable

class PreviewPagerAdapter(val activity: PreviewDrawRedPacketActivity) : PagerAdapter() {

    /**
     * Instantiated pages are their own keys, so a view matches only the object it was returned as;
     * a null view gives false.
     */
    override fun isViewFromObject(@Nullable view: View?, @Nullable `object`: Any?): Boolean {
        return view?.equals(`object`) ?: false
    }

    override fun getCount(): Int {

        // A non-blank video URL adds one extra video page in front of the pictures, so 3 pictures
        // give a count of 4; with no pictures there is no cover for it.
        return if ("" != activity.model!!.videoUrl.trim() && activity.model!!.productPics.isNotEmpty()) {
            activity.model!!.productPics.size + 1
        } else {
            activity.model!!.productPics.size
        }
    }

    override fun destroyItem(@Nullable container: ViewGroup?, position: Int, @Nullable `object`: Any?) {
        // The safe cast turns a non-View key into null instead of throwing.
        container!!.removeView(`object` as? View)
    }

    @Nullable
    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        val view: View
        // This check trims, like getCount, so a whitespace-only URL counts as no video in
        // both places.
        if ("" != activity.model!!.videoUrl.trim()) {
            // The video page takes productPics[0] as its cover, so the video page needs at least
            // one picture.
            if (position == 0) {
                val relativeLayout = RelativeLayout(activity)
                // cropped cover image
                val imageView = ImageView(activity)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                MediaUtil.displayImage(activity.model!!.productPics[position], false, imageView)
                relativeLayout.addView(
                    imageView, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                )

                // play video button

                val playVideoView = ImageView(activity)
                playVideoView.setImageResource(R.mipmap.video_view)
                // The button matches the page size, so a tap anywhere on the cover opens the
                // video. CENTER_INSIDE keeps the icon centered and only shrinks it if it is larger
                // than the page.
                playVideoView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                playVideoView.isClickable = true
                playVideoView.setOnClickListener(VideoPlayClickListener( this))
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout.addView(playVideoView, params)

                container!!.addView(
                    relativeLayout,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                view = relativeLayout
            } else { // product image, shifted by the video page
                val imageView = ImageView(activity)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // With a video, position 2 shows productPics[1], and the last position, size,
                // shows productPics[size - 1].
                MediaUtil.displayImage(activity.model!!.productPics[position - 1], false, imageView)
                view = imageView
                imageView.isClickable = true
                // Clickable with an empty listener, so taps on a picture are handled here and do
                // nothing.
                imageView.setOnClickListener(NoOpClickListenerOne)
                container!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }

        } else {
            val imageView = ImageView(activity)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // No video page here, so position 0 shows productPics[0].
            MediaUtil.displayImage(activity.model!!.productPics[position], false, imageView)
            view = imageView
            imageView.isClickable = true
            imageView.setOnClickListener(NoOpClickListenerTwo)
            container!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return view
    }
}
