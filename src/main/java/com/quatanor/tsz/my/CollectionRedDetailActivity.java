/*
 * Detail screen that reuses the abstract red-packet detail activity and returns no content layout
 * of its own.
 */
package com.quatanor.tsz.my;

import android.view.View;

import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;

import org.jetbrains.annotations.Nullable;

public class CollectionRedDetailActivity extends AbstractRedPacketDetailActivity {
    @Nullable
    @Override
    public View onCreateContentLayout() {
        return null;
    }
}
