/*
 * Red packet detail screen that supplies no content layout of its own and returns null to its
 * parent class.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.view.View;

import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;

import org.jetbrains.annotations.Nullable;

public class ReceiveRedPacketAdverstingActivity extends AbstractRedPacketDetailActivity {

    @Nullable
    @Override
    public View onCreateContentLayout() {
        return null;
    }

}
