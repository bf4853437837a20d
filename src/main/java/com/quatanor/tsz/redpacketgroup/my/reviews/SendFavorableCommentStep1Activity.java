/*
 * Shows a preview of a review's product images, text and shop link, then saves that preview as a
 * template and moves on to the second sending step. onCreate builds the pager adapter and dot
 * sizing, binds the views, and then requests the preview data for groupId and reviewId. The
 * response fills the images, videoUrl and storeLink fields, which the pager, the dot row and
 * next() all read. next() posts these values to save a template and opens the second step with the
 * id it gets back. A broadcast receiver closes the screen when the matching action arrives, and
 * onDestroy unregisters it.
 */
package com.quatanor.tsz.redpacketgroup.my.reviews;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFavorableCommentStep1Activity extends BaseActivity{
    public static final String PARAM_GROUP_ID_INTEGER="groupId";
    public static final String PARAM_REVIEW_ID_INTEGER="reviewId";
    /**
     * Both ids are read from the launch intent in checkIntent, with 0 as the default, and are sent
     * with both server requests.
     */
    public int groupId;
    public int reviewId;
    private TszProgress progress;

    private TextView nickNameView,reviewSubView,contentView;
    private ImageView thumbView;
    private LinearLayout dotLayout;
    private LinearLayout.LayoutParams dotParams;
    private ViewPager viewPager;
    private View topBar;
    private BroadcastReceiver receiver;

    /**
     * Created empty in initData and refilled on each successful preview response. The adapter,
     * updateDotLayout and next() all read this list, so it must never be null.
     */
    List<String> images;
    /**
     * Stays null until a response with a data object arrives, and then holds the video link or "".
     * The adapter and the dot row use it to decide whether an extra video slot is added.
     */
    String videoUrl;
    private String storeLink;

    private PagerAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.favorable_comment_red_packet_boom);
        setContentView(R.layout.activity_send_favorable_comment_step_1);
        initData();
        initView();
        progress.loading();
        getDataFromServer();
        registerReceiver();
    }

    /**
     * Any broadcast carrying this action finishes the activity, whatever its extras.
     */
    private void registerReceiver() {
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(receiver,new IntentFilter("com.quatanor.tsz.action/actionSenbdFavorableCommentRedPacketSuccess"));
    }

    private void initData() {
        images = new ArrayList<>();
        // The pager shows one page per image. When a video link exists and there is at least one
        // image, it adds one leading video page. For example, three images plus a video give four
        // pages: page 0 shows images[0] with a play button, and pages 1 to 3 show images[0] to
        // images[2].
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                int count = images.size();
                // The video page is counted only when there is at least one image, because page 0
                // reuses images[0] as the video cover.
                if ((!"".equals(videoUrl)) && count != 0) {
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
                // With a video, every image page is shifted one place to the right, so positions
                // above 0 read images.get(position - 1).
                if ((!"".equals(videoUrl)) && (videoUrl != null)) {
                    if (position == 0) {
                        RelativeLayout relativeLayout = new RelativeLayout(SendFavorableCommentStep1Activity.this);
                        ImageView imageView = new ImageView(SendFavorableCommentStep1Activity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        MediaUtil.displayImage(images.get(position), false, imageView);
                        relativeLayout.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        ImageView playVideoView=new ImageView(SendFavorableCommentStep1Activity.this);
                        playVideoView.setImageResource(R.mipmap.video_view);
                        playVideoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        playVideoView.setClickable(true);
                        // Tapping the play overlay opens BrowserActivity with the video link. The
                        // cover image underneath has no click handler of its own.
                        playVideoView.setOnClickListener(v ->
                                startActivity(new Intent(SendFavorableCommentStep1Activity.this, BrowserActivity.class).putExtra("link", videoUrl)));
                        RelativeLayout.LayoutParams playVideoViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        playVideoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        relativeLayout.addView(playVideoView, playVideoViewParams);

                        container.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        view = relativeLayout;
                    } else {
                        ImageView imageView = new ImageView(SendFavorableCommentStep1Activity.this);
                        view = imageView;
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        MediaUtil.displayImage(images.get(position - 1), false, imageView);
                        imageView.setClickable(true);
                        imageView.setOnClickListener(v -> {
                        });
                        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }

                } else {
                    ImageView imageView = new ImageView(SendFavorableCommentStep1Activity.this);
                    view = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    MediaUtil.displayImage(images.get(position), false, imageView);
                    imageView.setClickable(true);
                    imageView.setOnClickListener(v -> {
                    });
                    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }


                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object here is the view that instantiateItem added and returned, which is
                // also why isViewFromObject can compare by identity.
                container.removeView((View) object);
            }  
        };
        int dotSize = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Enlarges the dot using integer arithmetic. For a base size of 12 px, 12/5 = 2, times 2 =
        // 4, giving 16 px.
        dotSize += dotSize/5*2;
        dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        dotParams.leftMargin = margin;
        dotParams.rightMargin = margin;
    }

    private void initView() {


        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps up to three pages on each side of the current one alive, so they do not need to be
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Sets the pager height to the screen width plus one pixel, which gives a roughly square
        // image area.
        viewPager.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels+1;
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {// 选中
                // The dots are rebuilt on every page change so that the highlight follows the
                // current item.
                updateDotLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {// 滑动状态改变
            }
        });
        dotLayout = (LinearLayout) findViewById(R.id.dot_layout);

        progress = (TszProgress) findViewById(R.id.progress);
        // After a failed load, reloading repeats the same request with the same ids.
        progress.setOnReloadListener(() -> getDataFromServer());

        contentView = (TextView) findViewById(R.id.content);

        topBar= findViewById(R.id.top_bar);
        View linkLayout=findViewById(R.id.link_layout);
        // Uses whatever storeLink holds at click time. When the response gives an empty shop link,
        // the top bar is hidden instead.
        linkLayout.setOnClickListener(v -> startActivity(new Intent (SendFavorableCommentStep1Activity.this, BrowserActivity.class).putExtra("link", storeLink)));

        nickNameView = (TextView) findViewById(R.id.nick_name);
        reviewSubView = (TextView) findViewById(R.id.review_sub);
        thumbView = (ImageView) findViewById(R.id.thumb);
    }

    void getDataFromServer(){
        Map<String,String> map = new HashMap<>();
        map.put("groupId",groupId+"");
        map.put("reviewId",reviewId+"");
        addRequest(Url.REVIEWRED_PREVIEW_INFO, map, 0, (response, requestCode) -> {
            // A response without success=true leaves the old images and fields untouched and shows
            // the failure state.
            if (response.optBoolean("success",false)){
                // The list is cleared before the data check. A successful response with no data
                // object therefore empties the pager but keeps the previous videoUrl.
                images.clear();
                JSONObject data = response.optJSONObject("data");
                if (data != null){
                    JSONArray productPic = data.optJSONArray("productPic");
                    if (productPic != null){
                        for (int i = 0; i < productPic.length(); i++) {
                            // A missing entry falls back to "". The entry is still added, so the
                            // image count matches the array length.
                            images.add(productPic.optString(i,""));
                        }
                    }
                    contentView.setText(data.optString("productContent", ""));
                    storeLink = data.optString("shopLink","");
                    if ("".equals(storeLink)){
                        topBar.setVisibility(View.GONE);
                    }
                    videoUrl = data.optString("videoUrl", "");

                    MediaUtil.displayImage(data.optString("headPic", ""), thumbView);
                    nickNameView.setText(data.optString("nickName", ""));
                    reviewSubView.setText(data.optString("reviewSub", ""));
                }

                // Refreshes the pager page count and the dots only after images and videoUrl are
                // both updated, so the two always agree on the slot count.
                adapter.notifyDataSetChanged();
                updateDotLayout();
                progress.loadingSuccess();
            }else {
                progress.loadingFailed();
            }

        });
    }

    /**
     * Rebuilds the dot row from scratch. It uses the same count rule as getCount, plus an explicit
     * null check on videoUrl.
     */
    private void updateDotLayout() {
        dotLayout.removeAllViews();
        int count = images.size();
        if (!"".equals(videoUrl) && videoUrl != null && count != 0) {
            count++;
        }
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            if (viewPager.getCurrentItem() == i) {
                dot.setBackgroundResource(R.drawable.guide_dot_highlight_shape);
            } else {
                dot.setBackgroundResource(R.drawable.guide_dot_normal_shape);
            }
            dotLayout.addView(dot, i, dotParams);
        }

        // A single page or no page at all needs no position indicator, so the row is hidden.
        if (count == 0 || count == 1){
            dotLayout.setVisibility(View.GONE);
        }else {
            dotLayout.setVisibility(View.VISIBLE);
        }
    }


    public void next(View view) {
         // The dialog cannot be cancelled, so it stays up until one of the two response branches
         // dismisses it.
         final TszLoadingDialog dialog=new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();
         dialog.show();

        Map<String, String> map = new HashMap<>();
        map.put("templateType", "2");
        // The title and description are taken from the text already shown on screen, which was
        // filled by the preview response.
        map.put("title", nickNameView.getText().toString());
        map.put("extensionSub", contentView.getText().toString());
        // storeLink is converted to a string by concatenation.
        map.put("extensionUrl", storeLink + "");
        map.put("groupId", groupId + "");
        map.put("reviewId", reviewId + "");

        StringBuilder sb = new StringBuilder("");
        // Only the product images are sent. The video page in the pager is not part of picUrls.
        // For example, images [a, b] build "a,b," here.
        for (String image : images) {
            sb.append(image);
            sb.append(",");
        }

        // drop the trailing comma
        map.put("picUrls", sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");

        addRequest(Url.SAVE_TEMPLATE_INFO, map, 0, (response, requestCode) -> {

            if (response.optBoolean("success", false)) {
                dialog.dismiss();
                // On success, the data field holds the new template id, which the second step
                // receives together with the two ids.
                int templateId = response.optInt("data");
                startActivity(new Intent (SendFavorableCommentStep1Activity.this, SendFavorableCommentStepTwoActivity.class)
                        .putExtra("groupId", groupId).putExtra("reviewId", reviewId).putExtra("templateId", templateId));

            } else {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER,0);
        reviewId = intent.getIntExtra(PARAM_REVIEW_ID_INTEGER,0);
        // A missing or zero group id marks the intent as unusable. reviewId may stay 0.
        return groupId!=0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }
}
