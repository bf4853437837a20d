/*
 * Shows a received red packet: the sender's name and avatar, the formatted amount, and a hint
 * built from the brand content, all taken from intent extras. checkIntent fills the four data
 * fields and initView reads them, so the screen relies on checkIntent having run before onCreate
 * calls initView. Both the back arrow and the fighting button only close the screen.
 */
package com.quatanor.tsz.home.redpacket;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;

/**
 * 收到的红包
 */
public class ReceiveRedEnvelopeActivity extends RootActivity {

    /**
     * Intent extra keys. A caller must supply all four, because checkIntent rejects the intent
     * when any string is missing or the amount is zero.
     */
    public static final String PARAM_NAME_STRING = "name";
    public static final String PARAM_BRANDCONTENT_STRING = "brandcontent";
    public static final String PARAM_THUMB_STRING = "headpic";
    public static final String PARAM_AMOUT_DOUBLE = "amout";

    private String name;
    private String content;
    private String thumb;
    private double amout;

    private CircleImageView thumbView;
    private TextView nameView;
    private TextView amoutView;
    private TextView brandContentView;
    private TextView fightingView;
    private TextView titleView;
    private ImageView backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_red_envelope);
        initView();
    }

    /**
     * Adds a strip in the main color to the content frame, as tall as the status bar height the
     * application reports, so the top of the layout gets a colored band.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBarColorView() {
        View colorView = new View(this);
        colorView.setBackgroundResource(R.color.color_main);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,TszApplication.getInstance().getStatusBarHeight());
        ViewGroup decorViewGroup = (ViewGroup) findViewById(android.R.id.content);
        decorViewGroup.addView(colorView, layoutParams);
    }

    private void initView() {
        if (TszApplication.SDK_VERSION_CODE >=Build.VERSION_CODES.KITKAT){
            setupStatusBarColorView();
        }
        titleView = (TextView) findViewById(R.id.title);
        // The brand content is formatted once, with 13 as the argument, and reused for both the
        // title and the brand-content hint, so both show the same text.
        String shortBrandContent = TextFormat.formatNickName(content,13);
        titleView.setText(shortBrandContent);

        backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        thumbView = (CircleImageView) findViewById(R.id.thumb);
        MediaUtil.displayImage(thumb, thumbView);
        nameView = (TextView) findViewById(R.id.name);
        nameView.setText(name);

        amoutView = (TextView) findViewById(R.id.amout);
        amoutView.setText(TextFormat.formatMoney(amout));

        brandContentView = (TextView) findViewById(R.id.brand_content);
        brandContentView.setText(getString(R.string.receive_red_packet_hint2, shortBrandContent));

        fightingView = (TextView) findViewById(R.id.fighting);
        fightingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Posted so it runs after layout, when getHeight returns the measured size. The negative
        // top margin shifts the avatar up by half its own height; for example, a 120 px avatar
        // gets a margin of -60.
        thumbView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
                layoutParams.topMargin = -thumbView.getHeight() / 2;
                thumbView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        name = intent.getStringExtra(PARAM_NAME_STRING);
        content = intent.getStringExtra(PARAM_BRANDCONTENT_STRING);
        thumb = intent.getStringExtra(PARAM_THUMB_STRING);
        amout = intent.getDoubleExtra(PARAM_AMOUT_DOUBLE, 0.00);
        // A missing double extra comes back as the 0.00 default, so a zero amount is treated like
        // an absent one and rejected.
        return name != null && content != null && thumb != null && amout != 0.00;
    }

}
