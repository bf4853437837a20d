/*
 * Reward red packet receiving page built on the shared receive-detail screen; it hides the brand
 * text and returns null from onCreateContentLayout.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity;

import org.jetbrains.annotations.Nullable;

/**
 * 功能描述：奖励金红包领取页面
 */

public class ReceiveRedPacketRewardDetialActivity extends AbstractReceiveRedPacketDetailActivity {

    @Nullable
    @Override
    public View onCreateContentLayout() {
        View brandContent = findViewById(R.id.brand_content);
        brandContent.setVisibility(View.INVISIBLE);
        return null;
    }
}
