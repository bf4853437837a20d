/*
 * Shows a goods red packet preview before it is claimed. It reads group, review, amount and sender
 * values from the launching intent, then asks the server for product pictures, text, shop link,
 * video link and sender profile, and fills a square image pager with dot indicators. A one-second
 * timer counts the claim button down from adTime; at zero it changes the label and hides the
 * next_disable view. The button's handler closes this screen and opens ShareGoodsRedActivity with
 * the intent values. A broadcast receiver closes the screen when its action arrives, and onDestroy
 * cancels the timer and unregisters that receiver.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.favorablecommentredpacketboom.SendFavorableCommentStepTwoActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 领取商品红包前的预览页面：展示商品图片、视频及店铺信息，倒计时结束后可领取红包
 */
public class ReceiveGoodsRedPreviewActivity extends BaseActivity {
    /**
     * Intent extra keys read in checkIntent; the suffix names the getter type used: int for the
     * two ids, String for nickname and thumb, double for both amounts, long for the sender id.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_REVIEW_ID_INTEGER = "reviewId";
    public static final String PARAM_NICKNAME_STRING = "nickName";
    public static final String PARAM_THUMB_STRING = "thumb";
    public static final String PARAM_AMOUNT_DOUBLE = "amount";
    public static final String PARAM_SUM_AMOUNT_DOUBLE = "sumAmount";
    public static final String PARAM_SEND_USER_ID_LONG = "sendUserId";
    /**
     * Defaults to 0 when the extra is missing, and checkIntent returns false in that case; sent as
     * groupId in both requests and forwarded to the next screen.
     */
    public int groupId;
    /**
     * Sent as redId in the preview request, as reviewId in the template request, and forwarded as
     * tranId to ShareGoodsRedActivity.
     */
    public int reviewId;
    private String nickName;
    private String thumb;
    private double amount;
    private double sumAmount;
    private long sendUserId;
    private TextView nickNameView;
    private TextView reviewSubView;
    private ImageView thumbView;

    /**
     * Filled from the productPic array of the preview response and cleared before each successful
     * load; the adapter, the dots and next all read it.
     */
    List<String> images; //网络图片集合
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private LinearLayout dotLayout;
    /**
     * One LayoutParams instance shared by every dot that updateDotLayout adds.
     */
    private LinearLayout.LayoutParams dotParams;
    private TextView contentView;
    private String storeLink;
    /**
     * Counts 5, 4, 3, 2, 1, 0 in the label, one step per tick; the tick that reaches 0 swaps in
     * the receive text, so the button unlocks about five seconds after initView.
     */
    int adTime = 5;  //领取按钮倒计时秒数


    /**
     * Null until the first successful response, then the server value or an empty string; a
     * non-empty value adds a video page in front of the images.
     */
    String videoUrl;


    private View topBar;
    private TszProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(nickName + "");
        // initData must run before initView, because initView hands the adapter and dot layout
        // params it creates to the views; progress is only assigned in initView, so loading() has
        // to come after it.
        setContentView(R.layout.activity_review_goods_red_preview);
        initData();
        initView();
        progress.loading();
        getDataFromServer();
        registerReceiver();
    }


    private BroadcastReceiver receiver;

    /**
     * Any broadcast with this action finishes the screen; the receiver is kept in a field so
     * onDestroy can unregister the same instance.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(receiver, new IntentFilter("com.quatanor.tsz.action/actionSenbdFavorableCommentRedPacketSuccess"));
    }

    private void initData() {

        images = new ArrayList<>();

        // The page count is the image count plus one when videoUrl is not the empty string and
        // there is at least one image, so 3 images with a video give 4 pages.
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                int count = images.size();
                if(!("".equals(videoUrl)) && count != 0){
                    count++;
                }
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                View view;
                // With a video, page 0 shows images.get(0) under a centered play icon, and page n
                // shows images.get(n - 1); with 3 images, pages 1 to 3 show images 0 to 2.
                if(!("".equals(videoUrl)) && videoUrl != null){
                    if ( position == 0){
                        RelativeLayout relativeLayout = new RelativeLayout(ReceiveGoodsRedPreviewActivity.this);
                        ImageView imageView = new ImageView(ReceiveGoodsRedPreviewActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        MediaUtil.displayImage(images.get(position), false, imageView);
                        relativeLayout.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        ImageView playVideoView = new ImageView(ReceiveGoodsRedPreviewActivity.this);
                        playVideoView.setImageResource(R.mipmap.video_view);
                        playVideoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        playVideoView.setClickable(true);
                        // Opens the video link in BrowserActivity under the link extra, the same
                        // extra the shop link uses.
                        playVideoView.setOnClickListener(v -> startActivity(new Intent(ReceiveGoodsRedPreviewActivity.this, BrowserActivity.class).putExtra("link", videoUrl)));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        relativeLayout.addView(playVideoView, params);
                        container.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        view = relativeLayout;
                    }else {
                        ImageView imageView = new ImageView(ReceiveGoodsRedPreviewActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        MediaUtil.displayImage(images.get(position - 1), false, imageView);
                        imageView.setClickable(true);
                        imageView.setOnClickListener(v -> {
                        });
                        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        view = imageView;
                    }
                }else {
                    // Without a video, page positions map straight onto image indexes.
                    ImageView imageView = new ImageView(ReceiveGoodsRedPreviewActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    MediaUtil.displayImage(images.get(position), false, imageView);
                    imageView.setClickable(true);
                    imageView.setOnClickListener(v -> {
                    });
                    container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    view = imageView;
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Works because instantiateItem returns the page view itself as the key, which
                // isViewFromObject compares by identity.
                container.removeView((View) object);
            }
        };

        int size = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // The dot grows by two fifths of the base size, using integer division: a 10 px base gives
        // 10 + 2 * 2 = 14 px, and 12 px gives 12 + 2 * 2 = 16 px.
        size += (size / 5) * 2;
        dotParams = new LinearLayout.LayoutParams(size, size);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        dotParams.leftMargin = margin;
        dotParams.rightMargin = margin;
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(3);  //设置最多缓存几个页面
        // Height is the screen width plus one pixel, giving a square banner; a 1080 px wide screen
        // gives 1081 px.
        viewPager.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels + 1; //设置banner的宽高为屏幕的宽和宽
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dots are rebuilt on every selection so the highlight follows getCurrentItem.
                updateDotLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        progress = (TszProgress) findViewById(R.id.progress);
        // Reload repeats the same preview request after a failure.
        progress.setOnReloadListener(() -> getDataFromServer());
        contentView = (TextView) findViewById(R.id.content);
        topBar = findViewById(R.id.top_bar);
        View linkLayout = findViewById(R.id.link_layout);
        // Before the first response storeLink is still null, so the link extra is empty until data
        // arrives.
        linkLayout.setOnClickListener(view -> startActivity(new Intent(ReceiveGoodsRedPreviewActivity.this, BrowserActivity.class).putExtra("link", storeLink)));
        nickNameView = (TextView) findViewById(R.id.nick_name);
        reviewSubView = (TextView) findViewById(R.id.review_sub);
        thumbView = (ImageView)findViewById(R.id.thumb);

        final TextView nextView = (TextView) findViewById(R.id.next);
        RelativeLayout.LayoutParams nextViewParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        // Scales the button to 500 of every 1080 screen pixels; a 720 px screen gives 720 / 1080 *
        // 500 = 333.3, truncated to 333 px.
        nextViewParams.width = (int) (((double)getResources().getDisplayMetrics().widthPixels/1080)*500);
        nextView.setLayoutParams(nextViewParams);
        nextView.setOnClickListener(v -> {
            // finish runs before startActivity, so this preview leaves the back stack; nickName
            // fills both the brand content and the group name extras.
            finish();
            startActivity(new Intent(ReceiveGoodsRedPreviewActivity.this, ShareGoodsRedActivity.class)
                    .putExtra(ShareGoodsRedActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), nickName)
                    .putExtra(ShareGoodsRedActivity.Companion.getPARAM_RED_PACKET_GROUP_NAME_STRING(), nickName)
                    .putExtra(PARAM_GROUP_ID_INTEGER, groupId)
                    .putExtra("tranId", reviewId)
                    .putExtra(PARAM_SUM_AMOUNT_DOUBLE, sumAmount)
                    .putExtra(PARAM_SEND_USER_ID_LONG, sendUserId)
                    .putExtra(ShareGoodsRedActivity.Companion.getPARAM_RED_PACKET_AMOUNT_DOUBLE(), amount)
                    .putExtra(ShareGoodsRedActivity.Companion.getPARAM_RED_PACKET_GROUP_LOGO_STRING(), thumb)
            );
        });
        findViewById(R.id.back).setVisibility(View.GONE);
        // The first label shows the full adTime; the timer ticks afterwards only lower it.
        nextView.setText(getResources().getString(R.string.click_get_red, adTime));

        //每秒刷新倒计时，结束后按钮变为可领取红包
        timer = new Timer();
        // Timer runs this task on its own background thread, which is why the work is posted with
        // runOnUiThread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // This runs on the UI thread, so adTime and the label change only there. The
                    // timer is cancelled once the countdown ends.
                    adTime--;
                    nextView.setText(getResources().getString(R.string.click_get_red, adTime));
                    if (adTime < 1) {
                        timer.cancel();
                        nextView.setText(R.string.receive_red_envelope);
                        findViewById(R.id.next_disable).setVisibility(View.GONE);
                    }
                });
            }
        };
        // First tick after one second, then one every second until cancelled here or in onDestroy.
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Requests the preview with groupId and redId. Success rebuilds images and the header views
     * and reports success to the progress view; a false or missing success flag reports failure,
     * which offers the reload.
     */
    final void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        params.put("redId", reviewId + "");
        addRequest(Url.REVIEWRED_PREVIEW_INFO, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                // Cleared before adding, so a reload replaces the list rather than appending
                // duplicates.
                images.clear();
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray imgs = data.optJSONArray("productPic");
                    if (imgs != null) {
                        for (int i = 0; i < imgs.length(); i++) {
                            // A missing or null array entry becomes an empty string, which still
                            // takes a page.
                            images.add(imgs.optString(i, ""));
                        }
                    }
                    contentView.setText(data.optString("productContent", ""));
                    storeLink = data.optString("shopLink", "");
                    // An empty shop link hides the top bar that holds the link.
                    if("".equals(storeLink)){
                        topBar.setVisibility(View.GONE);
                    }
                    // videoUrl is set before notifyDataSetChanged, so the new page count includes
                    // the video page.
                    videoUrl = data.optString("videoUrl","");
                    MediaUtil.displayImage(data.optString("headPic",""), thumbView);
                    nickNameView.setText(data.optString("nickName",""));
                    reviewSubView.setText(data.optString("reviewSub",""));
                }
                // If data was absent, images stays empty and the pager and dots clear.
                adapter.notifyDataSetChanged();
                updateDotLayout();
                progress.loadingSuccess();
            } else {
                progress.loadingFailed();
            }
        });
    }

    /**
     * Builds one dot per pager page, highlighting the current item, and hides the row when there
     * are zero or one pages; one image plus a video gives two visible dots.
     */
    private void updateDotLayout() {
        dotLayout.removeAllViews();

        int len = images.size();
        // Unlike getCount, this also requires videoUrl to be non-null before counting the video
        // page.
        if(!("".equals(videoUrl)) && videoUrl != null && len != 0){
            len++;
        }
        for (int i = 0; i < len; i++) {
            View view = new View(this);
            if (viewPager.getCurrentItem() == i) {
                view.setBackgroundResource(R.drawable.guide_dot_highlight_shape);
            } else {
                view.setBackgroundResource(R.drawable.guide_dot_normal_shape);
            }
            dotLayout.addView(view, i, dotParams);
        }
        if (len == 0 || len == 1) {
            dotLayout.setVisibility(View.GONE);
        } else {
            dotLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves a template of type 2 from the texts on screen, the shop link and the image list, then
     * opens SendFavorableCommentStepTwoActivity with the returned template id. The dialog cannot
     * be cancelled and is dismissed on both outcomes.
     */
    public void next(View view) {
        final TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("templateType", "2");
        params.put("title", nickNameView.getText().toString());
        params.put("extensionSub", contentView.getText().toString());
        // Concatenation with an empty string turns a null storeLink into the text null.
        params.put("extensionUrl", storeLink+"");
        params.put("groupId", groupId+"");
        params.put("reviewId", reviewId+"");
        StringBuilder picUrl = new StringBuilder("");
        for(String url:images){
            picUrl.append(url).append(",");
        }
        // Drops the trailing comma: images a and b build "a,b," and send "a,b"; an empty list
        // sends "".
        params.put("picUrls", picUrl.length() > 0 ? picUrl.substring(0,picUrl.length() - 1) : "");
        addRequest(Url.SAVE_TEMPLATE_INFO, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {

                dialog.dismiss();
                // optInt yields 0 when data is missing or not numeric.
                int templateId = response.optInt("data");
                startActivity(new Intent(ReceiveGoodsRedPreviewActivity.this, SendFavorableCommentStepTwoActivity.class)
                        .putExtra("groupId",groupId)
                        .putExtra("reviewId",reviewId)
                        .putExtra("templateId", templateId));
            } else {
                dialog.dismiss();
            }
        });

    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Every extra falls back to 0 or null; only groupId decides the return value.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        reviewId = intent.getIntExtra(PARAM_REVIEW_ID_INTEGER, 0);
        nickName = intent.getStringExtra(PARAM_NICKNAME_STRING);
        thumb = intent.getStringExtra(PARAM_THUMB_STRING);
        amount = intent.getDoubleExtra(PARAM_AMOUNT_DOUBLE, 0);
        sumAmount = intent.getDoubleExtra(PARAM_SUM_AMOUNT_DOUBLE, 0);
        sendUserId = intent.getLongExtra(PARAM_SEND_USER_ID_LONG, 0);
        return groupId != 0;
    }

    /**
     * 收尾工作，需要解除广播接收器
     */
    private Timer timer;

    @Override
    protected void onDestroy() {
        // Stops further ticks, so no label updates run against a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the receiver instance is the one stored there.
        unregisterReceiver(receiver);
    }
}
