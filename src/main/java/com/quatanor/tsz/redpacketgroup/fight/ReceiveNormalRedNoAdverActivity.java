/*
 * Provides a red-packet detail screen without an advert: it inflates its own content layout for
 * the abstract parent and keeps an amount plus two serialized models read from the Intent.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.RedPacketGroupModel;

import org.jetbrains.annotations.Nullable;

//继承自AbstractReceiveRedPacketDetailActivity
public class ReceiveNormalRedNoAdverActivity extends AbstractReceiveRedPacketDetailActivity {

    public static final String PARAM_AMOUT_DOUBLE = "amout";
    public static final String PARAM_MODEL_SERIALIZABLE = "modelSerializable";
    public static final String PARAM_REDPACKET_MODEL_SERIALIZABLE = "groupMessageModelSerializable";


    private GroupMessageModel model;

    private double amout;
    private RedPacketGroupModel redPacketGroupModel;

    /**
     * Returns a newly inflated view with no parent attached.
     */
    @Nullable
    @Override
    public View onCreateContentLayout() {
        return View.inflate(this, R.layout.activity_normal_red_no_adver_detail, null);
    }

    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        // Defaults to 0 when absent; a missing model extra leaves the field null, and the final
        // validity decision is left to the parent's checkIntent.
        amout = intent.getDoubleExtra(PARAM_AMOUT_DOUBLE, 0);
        model = (GroupMessageModel) intent.getSerializableExtra(PARAM_MODEL_SERIALIZABLE);
        redPacketGroupModel = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_REDPACKET_MODEL_SERIALIZABLE);
        return super.checkIntent(intent);
    }
}
