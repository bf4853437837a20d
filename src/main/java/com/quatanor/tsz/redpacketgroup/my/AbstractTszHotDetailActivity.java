/*
 * Shows one product's detail screen: a square picture pager with a row of position dots, text for
 * title, price, shipping, sales and city, and a bottom bar whose content a subclass supplies. The
 * data either arrives as a serialized model in the launching intent or is fetched by group and
 * product id. checkIntent reads these values, getDataFromServer either binds at once or sends a
 * request, and onResponse stores the parsed model before binding. The pager adapter and the dot
 * row derive the same page count from the model, so there is one dot per page, and each page
 * selection redraws the dots.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgress;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractTszHotDetailActivity extends BaseActivity {
    /**
     * Intent extra keys read by checkIntent; the suffixes name the expected extra type, an int for
     * the two ids and a Serializable TszHotModel for the third.
     */
    public static final String PARAM_PRODUCT_ID_INTEGER = "productId";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_TSZ_HOT_MODEL = "tszHotModel";

    /**
     * Passed to addRequest and matched in onResponse to recognise the detail reply.
     */
    protected static final int GET_DATA_FROM_SERVER_REQUEST_CODE = 1;

    protected TszProgress progress;
    protected LinearLayout dotLayout;
    protected ViewPager viewPager;

    protected TextView titleView;
    protected TextView priceView;
    protected TextView expressView;
    protected TextView salesView;
    protected TextView addressView;

    /**
     * Shared by every dot view, so all dots get the same size and spacing; built once in initData.
     */
    protected LinearLayout.LayoutParams dotParams;

    protected int productId;
    protected int groupId;
    /**
     * Null until it comes from the intent or from a successful server reply; bindData and the
     * adapter's instantiateItem dereference it.
     */
    protected TszHotModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.detail);
        setContentView(R.layout.activity_tsz_hot_detail);
        // initData must run before any dots are drawn, and initView must run before
        // getDataFromServer, because a model passed in the intent is bound straight away into the
        // views found there.
        initData();
        initView();
        getDataFromServer();
    }

    private void initData() {
        int size = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Enlarges the dot by two fifths using integer division, e.g. 20 px becomes 20 + 20/5*2 =
        // 28 px, and 12 px becomes 12 + 2*2 = 16 px.
        size += size / 5 * 2;
        dotParams = new LinearLayout.LayoutParams(size, size);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        dotParams.leftMargin = padding;
        dotParams.rightMargin = padding;
    }

    private void initView() {
        progress = (TszProgress) findViewById(R.id.progress);
        // A retry from the progress view reruns the same load path, so a model that is already
        // present is just rebound.
        progress.setOnReloadListener(new TszProgress.OnReloadListener() {
            @Override
            public void onReload() {
                getDataFromServer();
            }
        });
        dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Sets the pager height to the screen width so the pictures show as squares.
        viewPager.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        // Keeps up to three pages on each side of the current one attached, so nearby pictures are
        // not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDotLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        titleView = (TextView) findViewById(R.id.tsz_hot_title);
        priceView = (TextView) findViewById(R.id.price);
        expressView = (TextView) findViewById(R.id.express);
        salesView = (TextView) findViewById(R.id.sales);
        addressView = (TextView) findViewById(R.id.address);
        findViewById(R.id.guarantee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TransactionHelpDialog(AbstractTszHotDetailActivity.this, getResources().getString(R.string.what_secured_transaction), getResources().getString(R.string.secured_transaction)).show();
            }
        });
        final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
        // Subclasses supply the bottom bar's content; returning null leaves the bar empty.
        View contentLayout = onCreateContentLayout();
        if (contentLayout != null) {
            bottomBar.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Once laid out, give the placeholder view the same height as the bottom bar
        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                View bottomBarMajia = findViewById(R.id.bottom_bar_majia);
                // Reading the height is only meaningful after layout, which is why this runs
                // inside post; calling requestLayout makes the new height take effect.
                bottomBarMajia.getLayoutParams().height = bottomBar.getHeight();
                bottomBarMajia.requestLayout();
            }
        });
    }

    /**
     * Called once from initView, before any data is loaded, so the returned view cannot rely on
     * the model.
     */
    protected abstract View onCreateContentLayout();

    protected void getDataFromServer() {
        // A model handed over in the intent skips the network and is shown immediately.
        if (model != null) {
            progress.loadingSuccess();
            bindData();
        } else {
            progress.loading();
            // A request is sent only when both ids are non-zero, e.g. groupId 5 and productId 0
            // sends nothing.
            if (groupId != 0 && productId != 0) {
                Map<String, String> params = new HashMap<>();
                params.put("groupId", "" + groupId);
                params.put("productId", "" + productId);
                addRequest(Url.GET_EXPLOSION, params, GET_DATA_FROM_SERVER_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_DATA_FROM_SERVER_REQUEST_CODE:
                // A missing "success" field counts as failure; on success the "data" object is
                // parsed and bound before the loading view is cleared.
                if (response.optBoolean("success", false)) {
                    model = new TszHotModel(response.optJSONObject("data"));
                    bindData();
                    progress.loadingSuccess();
                } else {
                    progress.loadingFailed();
                }
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    protected void bindData() {
        // A new adapter is set on every bind so the page count is recomputed from the current
        // model, and the dots are redrawn to match.
        viewPager.setAdapter(new ViewPagerAdapter());
        updateDotLayout();
        titleView.setText(model.productContent);
        priceView.setText(getString(R.string.rmb) + TextFormat.formatMoney(model.productAmount));
        // An isFree value of 0 shows the baoyou text; any other value shows the postage amount
        // with the currency prefix.
        if (model.isFree == 0) {
            expressView.setText(getString(R.string.express1, getString(R.string.baoyou)));
        } else {
            expressView.setText(getString(R.string.express1, getString(R.string.rmb) + TextFormat.formatMoney(model.postageAmount)));
        }
        salesView.setText(getString(R.string.sales_, model.saleNum));
        addressView.setText(model.cityName);
    }

    /**
     * The dot count follows the same rule as the adapter's getCount; the dot at the pager's
     * current item is highlighted and the others use the normal shape.
     */
    protected void updateDotLayout() {
        dotLayout.removeAllViews();
        int count = 0;
        if (model != null) {
            count = model.productPics.size();
            // An extra page holds the video entry
            if (!"".equals(model.videoUrl)) {
                if (count != 0) {
                    count++;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            View view = new View(this);
            if (viewPager.getCurrentItem() == i) {
                view.setBackgroundResource(R.drawable.guide_dot_highlight_shape);
            } else {
                view.setBackgroundResource(R.drawable.guide_dot_normal_shape);
            }
            dotLayout.addView(view, i, dotParams);
        }
        // A single page or no pages needs no indicator, so the row is hidden.
        if (count == 0 || count == 1) {
            dotLayout.setVisibility(View.GONE);
        } else {
            dotLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Missing ids default to 0, which getDataFromServer treats as absent.
        productId = intent.getIntExtra(PARAM_PRODUCT_ID_INTEGER, 0);
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        model = (TszHotModel) intent.getSerializableExtra(PARAM_TSZ_HOT_MODEL);
        // Accepts the intent if both ids are present or a model is given, e.g. productId 7 with no
        // groupId and no model is rejected.
        return (productId != 0 && groupId != 0) || model != null;
    }

    protected class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            int count = 0;
            if (model != null) {
                count = model.productPics.size();
                if (!"".equals(model.videoUrl)) {
                    if (count != 0) {
                        count++;
                    }
                }
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // With a video, page 0 is the video entry and later positions are shifted down by one
            // when picking a picture, e.g. position 2 shows productPics index 1.
            if(!"".equals(model.videoUrl)) {
                if (position == 0) {
                    // First page shows the first picture with a play button that opens the video
                    RelativeLayout relativeLayout = new RelativeLayout(AbstractTszHotDetailActivity.this);
                    ImageView imageView = new ImageView(AbstractTszHotDetailActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    MediaUtil.displayImage(model.productPics.get(position), false, imageView);
                    relativeLayout.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ImageView playVideoView = new ImageView(AbstractTszHotDetailActivity.this);
                    playVideoView.setImageResource(R.mipmap.video_view);
                    playVideoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    playVideoView.setClickable(true);
                    playVideoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the video address in BrowserActivity under the "link" extra.
                            startActivity(new Intent(AbstractTszHotDetailActivity.this, BrowserActivity.class).putExtra("link", model.videoUrl));
                        }
                    });
                    // The play icon fills the whole page, and with CENTER_INSIDE it is drawn
                    // centred over the picture, so its click area covers the whole page.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    relativeLayout.addView(playVideoView, params);
                    container.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    view = relativeLayout;
                } else {
                    ImageView imageView = new ImageView(AbstractTszHotDetailActivity.this);
                    view = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    MediaUtil.displayImage(model.productPics.get(position - 1), false, imageView);
                    imageView.setClickable(true);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }else{
                // Without a video, positions map directly to picture indexes.
                ImageView imageView = new ImageView(AbstractTszHotDetailActivity.this);
                view = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                MediaUtil.displayImage(model.productPics.get(position), false, imageView);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }
    }
}
