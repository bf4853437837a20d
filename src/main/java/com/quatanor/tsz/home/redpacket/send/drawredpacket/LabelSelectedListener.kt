/*
 * When labels are chosen, asks for a share URL with channel code 9. The same selected ids go to
 * both the request and the handler that later reports them back as labelId.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler

import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog

class LabelSelectedListener(val groupListener: GroupLabelsResponseListener) : SelectLabelDialog.OnSelectedListener {

    override  fun onSelected(selectedIds: String) {
            groupListener.activity.getShareUrlFromServer(9, selectedIds, Handler(
                    SelectLabelSelectedHandler(this, selectedIds)
            ))
    }
}
