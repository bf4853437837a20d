/*
 * Supplies the pages of an auto-scrolling image carousel from a list of local paths or URLs. With
 * two or more entries the count is reported as Integer.MAX_VALUE, and positions wrap onto the list
 * by modulo for endless swiping; with zero or one entry the count is the real size.
 * instantiateItem builds each page as a layout that holds a hidden image and a centred spinner,
 * then loads the image asynchronously through MediaUtil. When the load ends, the image takes the
 * spinner's place. destroyItem removes the view that instantiateItem returned.
 */
package com.quatanor.tsz.redpacketgroup.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.view.AutoScrollViewPagerAdapter;

import java.util.ArrayList;

public class ShopScrollPagerAdater extends AutoScrollViewPagerAdapter {
    private Context context;
    /**
     * The adapter keeps the caller's list itself, not a copy, so later changes to it alter both
     * the count and the position mapping.
     */
    private ArrayList<String> datas;

    public ShopScrollPagerAdater(Context context, ArrayList<String> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // For 3 images the count is Integer.MAX_VALUE. For an empty list it is 0, so no page is
        // requested and the modulo below never divides by zero.
        return datas.size() == 0 || datas.size() == 1 ? datas.size() : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A plain identity test is enough because instantiateItem returns the page view itself as
        // the key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout view = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClickable(true);
        //消费点击事件，不做处理
        imageView.setOnClickListener(v -> {

        });

        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.addView(imageView, imageViewParams);
        //imageView默认的初始状态是不可见，当图片加载完成后再显示
        imageView.setVisibility(View.GONE);

        final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.addView(progressBar, progressBarParams);
        //progressBar的可见性默认是可见的，逻辑上保持和imageView的可见性互斥
        progressBar.setVisibility(View.VISIBLE);

        // Wraps the virtual position onto the list; with 3 images, position 7 maps to index 1.
        String imageUrl = datas.get(position % datas.size());
        // An empty entry starts no load, leaving the spinner visible and the image hidden for
        // good.
        if(!"".equals(imageUrl)){
            if(imageUrl.startsWith("/")){
                //认为是本地图片，在imageUrl前加"file://"前缀
                imageUrl="file://"+imageUrl;
                // Paths starting with a slash are loaded as local files with the file scheme; any
                // other string goes through volleyLoadImage below.
                MediaUtil.loadImage(imageUrl, new MediaUtil.OnImageLoadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailed() {
                        // A failed load still swaps the spinner for the image view, which then
                        // shows no bitmap.
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    // Cancelling changes nothing, so the spinner keeps turning on that page.
                    @Override
                    public void onCanceled() {

                    }
                });
            }else{
                // Handles visibility the same way as the local branch; only the loader called is
                // different.
                MediaUtil.volleyLoadImage(imageUrl, new MediaUtil.OnImageLoadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailed() {
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
            }
        }

        // The page is inserted at child index 0 and then returned as the key that isViewFromObject
        // compares.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, because that view was also the key it
        // returned.
        container.removeView((View) object);
    }
}
