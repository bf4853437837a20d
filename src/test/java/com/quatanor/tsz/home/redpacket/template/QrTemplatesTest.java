/*
 * Checks the QR-code list of the home send flow for a group with a paid QR packet and two QR
 * templates. One template is put in use by ordering a QR packet on the server. The list then links
 * to that packet's QR address. Long presses show that only the unused template can be deleted.
 */
package com.quatanor.tsz.home.redpacket.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.HomeTestBase;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.RedPacketQRCodeActivity;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** The QR-code red packets: the sender's groups with their QR packet and QR templates. */
public class QrTemplatesTest extends HomeTestBase {

    /**
     * Climbs from the view that shows the name up to the enclosing content_layout, the row that
     * takes long presses.
     */
    static View row(QrCodeRedPacketTemplateListActivity a, String name) {
        View v = text(a, name);
        while (v.getId() != R.id.content_layout) v = (View) v.getParent();
        return v;
    }

    @Test
    public void groupsShowTheirQrPacketAndTemplatesThatCanBeDeleted() throws Exception {
        Accounts.User me = me("13910000701");
        me.balance = 100_00;
        me.payPwd = PWD;
        Groups.Group g = group(me, "扫码小店");
        long using = template(me, RedPackets.T_QR, "扫码模板", g.id);
        long spare = template(me, RedPackets.T_QR, "备用模板", g.id);
        // Ordering 5 yuan in 5 shares with the first template puts that template in use, and the
        // new pool id is read from the response's data.
        long qr = as(me, Url.QR_ORDER, "amount", "5", "count", "5", "payType", "3", "payPwd", PWD,
                "templateId", "" + using, "groupId", "" + g.id, "cityId", "" + CITY)
                .getJSONObject("data").getLong("redPoolId");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send_red_packet_layout).performClick();
        SendRedPacketToChooseTypeActivity chooser = next(main, SendRedPacketToChooseTypeActivity.class);
        chooser.findViewById(R.id.qr_code_red_packet_item).performClick();
        QrCodeRedPacketTemplateListActivity list = next(chooser, QrCodeRedPacketTemplateListActivity.class);
        // Waits for the group, the in-use label and the spare template, so the rows exist before
        // they are pressed.
        waitFor(() -> text(list, "扫码小店") != null && text(list, "使用中") != null && text(list, "备用模板") != null);

        list.findViewById(R.id.qr_code).performClick();
        Intent code = started(list);
        assertEquals(RedPacketQRCodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals(server.redPackets.packet(qr).qrUrl, code.getStringExtra(RedPacketQRCodeActivity.Companion.getPARAM_LINK_STRING()));

        // A long press on the template in use only gives a hint toast, and the template is still
        // on the server at the end.
        row(list, "扫码模板").performLongClick();
        assertEquals(list.getString(R.string.cannot_del_qr_code_template_hint), ShadowToast.getTextOfLatestToast());
        row(list, "备用模板").performLongClick();
        // Confirming the dialog deletes the spare template from both the list and the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        waitFor(() -> text(list, "备用模板") == null);
        assertFalse(server.redPackets.templates.containsKey(spare));
        assertTrue(server.redPackets.templates.containsKey(using));
    }
}
