package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatNoMessageActivty;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.redpacketgroup.more.FindGroupMasterActivity;
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.more.SearchMoreRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;
import tszserver.Shops;

/** A joined group with nothing in its feed yet, and a shop of the city nobody opened a group for. */
public class ShopAndQuietGroupTest extends RpgTestBase {

    @Test
    public void groupWithNoMessagesShowsTheOwnersAd() throws Exception {
        Accounts.User owner = user("13930008001");
        Groups.Group g = group(owner, "安静的群");
        RedPackets.Packet ad = server.redPackets.create(owner.id, RedPackets.AD);
        ad.content = "本店新品上市";
        server.redPackets.pay(ad, owner, RedPackets.PAY_BALANCE, PWD, 500, 5);
        Accounts.User me = me("13930008002");
        join(g, me);

        MainActivity main = groupTab();
        until(() -> text(main, "安静的群") != null);
        inRow(text(main, "安静的群"), R.id.content_layout).performClick();
        ReceiveRedChatNoMessageActivty quiet = next(main, ReceiveRedChatNoMessageActivty.class);
        assertFalse(quiet.isFinishing());
        until(() -> text(quiet, "本店新品上市") != null);
    }

    @Test
    public void memberOpensTheShopsGroupAndGoesOnToClaimIt() throws Exception {
        Accounts.User me = me("13930008003");
        MoreRedPacketGroupActivity more = Robolectric.buildActivity(MoreRedPacketGroupActivity.class).setup().get();
        more.findViewById(R.id.search_edit).performClick();
        SearchMoreRedPacketGroupActivity search = next(more, SearchMoreRedPacketGroupActivity.class);
        EditText kwd = search.findViewById(R.id.search_edit);
        kwd.setText("咖啡");
        kwd.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> text(search, "街角咖啡") != null);
        inRow(text(search, "街角咖啡"), R.id.add_red_packet_group).performClick();
        CrawlerShopActivity shop = next(search, CrawlerShopActivity.class);
        until(() -> "上海市长宁区仙霞路8号".equals(((TextView) shop.findViewById(R.id.shop_location)).getText().toString()));
        assertEquals("021-62000002", ((TextView) shop.findViewById(R.id.shop_phone)).getText().toString());

        shop.findViewById(R.id.join_in).performClick();
        Intent master = started(shop);
        FindGroupMasterActivity find = start(FindGroupMasterActivity.class, master);
        Shops.Shop s = server.shops.shops.get("B289002");
        Groups.Group g = server.groups.groups.get(s.groupId);
        assertEquals("街角咖啡", g.brandContent);
        assertTrue(g.members.containsKey(me.id));
        assertEquals(s.groupId, master.getIntExtra("groupId", 0));

        find.findViewById(R.id.find_master).performClick();
        Intent claim = started(find);
        assertEquals(PersonalAuthActivity.class.getName(), claim.getComponent().getClassName());
        assertEquals("B289002", claim.getStringExtra("busiId"));
    }
}
