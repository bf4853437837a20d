/*
 * Walks the group tab and the more-groups screens for four cases: a joined group with no feed
 * messages, a shop's group with no owner, claiming a shop's group, and creating a group by
 * certifying a web store. Shops and their busi ids come from the server's in-memory shop data.
 * Each activity is built separately, so every child screen's result is handed back to its parent
 * by hand with receiveResult, in the order the real flow returns them. Outcomes are checked both
 * on the server's group objects and by reopening the group tab.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.redpacketgroup.fight.GroupMemeberActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatNoMessageActivty;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.redpacketgroup.more.FindGroupMasterActivity;
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.more.SearchMoreRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.my.MyGroupTestBase;
import com.quatanor.tsz.redpacketgroup.my.MyRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.AddressEditActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.EditStoreAuthInfoActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.EditWebStoreAuthInfoActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.SelectAreaActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.StoreAuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;
import tszserver.Shops;

/**
 * A joined group with nothing in its feed yet, a shop nobody opened a group for: opened, then claimed,
 * and a group created through a store certification.
 */
public class ShopAndQuietGroupTest extends RpgTestBase {

    @Test
    public void groupWithNoMessagesShowsTheOwnersAd() throws Exception {
        Accounts.User owner = user("13930008001");
        Groups.Group g = group(owner, "安静的群");
        // The ad is created and paid but never posted to the feed, unlike adPacket, so the group
        // stays without messages while the quiet screen still has an ad to show.
        RedPackets.Packet ad = server.redPackets.create(owner.id, RedPackets.AD);
        ad.content = "本店新品上市";
        server.redPackets.pay(ad, owner, RedPackets.PAY_BALANCE, PWD, 500, 5);
        Accounts.User me = me("13930008002");
        join(g, me);

        MainActivity main = groupTab();
        until(() -> text(main, "安静的群") != null);
        inRow(text(main, "安静的群"), R.id.content_layout).performClick();
        ReceiveRedChatNoMessageActivty quiet = next(main, ReceiveRedChatNoMessageActivty.class);
        // The no-message screen must stay open rather than finishing straight away.
        assertFalse(quiet.isFinishing());
        until(() -> text(quiet, "本店新品上市") != null);

        // The members screen is reached through the action bar's last child. The count text must
        // equal the string resource formatted with 1.
        android.widget.RelativeLayout bar = quiet.getBaseActionBar();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        GroupMemeberActivity members = next(quiet, GroupMemeberActivity.class);
        until(() -> text(members, "安静的群") != null);
        assertEquals(members.getString(R.string.all_group_member, 1), ((TextView) members.findViewById(R.id.all_group_member)).getText().toString());
    }

    @Test
    public void memberOfAShopsGroupNobodyOwnsOpensTheShopFromTheTab() throws Exception {
        Accounts.User me = me("13930008004");
        // Opening a group for busi id "B131001" returns the new group's id under "data"; the
        // member then joins it.
        long id = as(me, Url.SAVE_BUSI_GROUP_BASE, "busiId", "B131001").getLong("data");
        join(server.groups.groups.get(id), me);

        MainActivity main = groupTab();
        until(() -> text(main, "胡同烤鸭") != null);
        inRow(text(main, "胡同烤鸭"), R.id.content_layout).performClick();
        CrawlerShopActivity shop = next(main, CrawlerShopActivity.class);
        until(() -> "北京市东城区东四北大街12号".equals(((TextView) shop.findViewById(R.id.shop_location)).getText().toString()));
        // The find-master layout is visible on this shop screen.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.find_master_layout).getVisibility());
    }

    @Test
    public void memberOpensTheShopsGroupAndClaimsIt() throws Exception {
        Accounts.User me = me("13930008003");
        MoreRedPacketGroupActivity more = Robolectric.buildActivity(MoreRedPacketGroupActivity.class).setup().get();
        more.findViewById(R.id.search_edit).performClick();
        SearchMoreRedPacketGroupActivity search = next(more, SearchMoreRedPacketGroupActivity.class);
        EditText kwd = search.findViewById(R.id.search_edit);
        kwd.setText("咖啡");
        // Sends the keyboard's search action, as the search field reacts to that rather than to
        // typing.
        kwd.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> text(search, "街角咖啡") != null);
        inRow(text(search, "街角咖啡"), R.id.add_red_packet_group).performClick();
        CrawlerShopActivity shop = next(search, CrawlerShopActivity.class);
        until(() -> "上海市长宁区仙霞路8号".equals(((TextView) shop.findViewById(R.id.shop_location)).getText().toString()));
        assertEquals("021-62000002", ((TextView) shop.findViewById(R.id.shop_phone)).getText().toString());

        // Pressing join_in has the server open the shop's group: the shop now points to a group
        // named after it, the member belongs to it, and the next screen's intent carries that
        // group id.
        shop.findViewById(R.id.join_in).performClick();
        Intent master = started(shop);
        FindGroupMasterActivity find = start(FindGroupMasterActivity.class, master);
        Shops.Shop s = server.shops.shops.get("B289002");
        Groups.Group g = server.groups.groups.get(s.groupId);
        assertEquals("街角咖啡", g.brandContent);
        assertTrue(g.members.containsKey(me.id));
        assertEquals(s.groupId, master.getIntExtra("groupId", 0));

        find.findViewById(R.id.find_master).performClick();
        // The claim starts the identity form with the shop's busi id.
        Intent claim = started(find);
        assertEquals("B289002", claim.getStringExtra("busiId"));
        PersonalAuthActivity identity = start(PersonalAuthActivity.class, claim);
        Intent storeIntent = identify(identity, "王五");
        StoreAuthActivity kind = start(StoreAuthActivity.class, storeIntent);
        kind.findViewById(R.id.entity_store).performClick();
        Intent editIntent = started(kind);
        EditStoreAuthInfoActivity edit = start(EditStoreAuthInfoActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.lnc_name)).setText("街角咖啡有限公司");
        ((EditText) edit.findViewById(R.id.brand_content_name)).setText("街角咖啡");
        ((EditText) edit.findViewById(R.id.contact_phone)).setText("021-62000002");
        edit.findViewById(R.id.address_layout).performClick();
        Intent addressIntent = started(edit);
        AddressEditActivity address = start(AddressEditActivity.class, addressIntent);
        ((View) address.findViewById(R.id.area).getParent()).performClick();
        Intent areaIntent = started(address);
        SelectAreaActivity area = start(SelectAreaActivity.class, areaIntent);
        until(() -> text(area, "北京市") != null);
        // The first "上海市" is the province entry. Once "北京市" is gone the list has moved a level
        // down, and the second "上海市" is the city, followed by the district.
        text(area, "上海市").performClick();
        until(() -> text(area, "北京市") == null && text(area, "上海市") != null);
        text(area, "上海市").performClick();
        until(() -> text(area, "长宁区") != null);
        text(area, "长宁区").performClick();
        // Results climb back one screen at a time: area to address, address to edit form, edit
        // form to kind, kind to identity.
        shadowOf(address).receiveResult(areaIntent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        ((EditText) address.findViewById(R.id.detail_address)).setText("仙霞路8号");
        text(address, "保存").performClick();
        shadowOf(edit).receiveResult(addressIntent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        // Picks a picture for the first photo slot that has no tag yet.
        MyGroupTestBase.pickPicture(edit, MyGroupTestBase.find(edit.getWindow().getDecorView(), v -> v.getId() == R.id.photo && v.getTag() == null));
        edit.findViewById(R.id.save_edit).performClick();
        shadowOf(kind).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        until(kind::isFinishing);
        // Only the kind screen's result code is passed on; its data is null.
        shadowOf(identity).receiveResult(storeIntent, shadowOf(kind).getResultCode(), null);

        // the claimer owns the shop's group now, certified; the open screen shows the claim under review
        assertTrue(identity.isFinishing());
        assertEquals(me.id, g.ownerId);
        assertTrue(g.isAuth);
        // After the claim the member owns the group, it is certified, and the member is no longer
        // in its members map.
        assertFalse(g.members.containsKey(me.id));
        // The open screen's find-master button becomes disabled and reads "认证中".
        until(() -> !find.findViewById(R.id.find_master).isEnabled());
        assertEquals("认证中", ((TextView) find.findViewById(R.id.find_master)).getText().toString());
        // and the group tab lists it as the claimer's own group
        MainActivity main = groupTab();
        until(() -> text(main, "街角咖啡") != null);
        inRow(text(main, "街角咖啡"), R.id.content_layout).performClick();
        next(main, MyRedPacketGroupActivity.class);
    }

    @Test
    public void memberCreatesARedPacketGroupFromTheGroupTab() throws Exception {
        Accounts.User me = me("13930008005");
        MainActivity main = groupTab();
        until(() -> text(main, "更多红包群") != null);
        text(main, "更多红包群").performClick();
        MoreRedPacketGroupActivity more = next(main, MoreRedPacketGroupActivity.class);
        text(more, "创建红包群").performClick();
        PersonalAuthActivity identity = next(more, PersonalAuthActivity.class);
        Intent storeIntent = identify(identity, "赵六");
        StoreAuthActivity kind = start(StoreAuthActivity.class, storeIntent);
        assertFalse(kind.isFinishing());
        kind.findViewById(R.id.web_store).performClick();
        Intent editIntent = started(kind);
        EditWebStoreAuthInfoActivity edit = start(EditWebStoreAuthInfoActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.store_name)).setText("小赵网店");
        ((EditText) edit.findViewById(R.id.web_store_platfrom)).setText("淘宝");
        ((EditText) edit.findViewById(R.id.store_link)).setText("https://shop.example.com/xz");
        MyGroupTestBase.pickPicture(edit, MyGroupTestBase.find(edit.getWindow().getDecorView(), v -> v.getId() == R.id.photo && v.getTag() == null));
        edit.findViewById(R.id.save_edit).performClick();
        shadowOf(kind).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        until(kind::isFinishing);

        // a new certified web-store group of the user's, with the store's name and picture
        Groups.Group g = server.groups.groups.values().stream().filter(x -> x.ownerId == me.id).findFirst().get();
        assertEquals("小赵网店", g.brandContent);
        // The logo must be an http address, set from the uploaded store picture.
        assertTrue(g.isAuth && g.logoUrl.startsWith("http"));
        // and the group tab lists it as the user's own group
        MainActivity tab = groupTab();
        until(() -> text(tab, "小赵网店") != null);
        inRow(text(tab, "小赵网店"), R.id.content_layout).performClick();
        next(tab, MyRedPacketGroupActivity.class);
    }

    /** Fills in the identity form with three ID-card pictures; the store form it opens next. */
    private static Intent identify(PersonalAuthActivity identity, String name) throws Exception {
        ((EditText) identity.findViewById(R.id.full_name)).setText(name);
        ((EditText) identity.findViewById(R.id.id_card)).setText("11010519491231002X");
        MyGroupTestBase.pickPicture(identity, identity.findViewById(R.id.id_card_positive_image));
        MyGroupTestBase.pickPicture(identity, identity.findViewById(R.id.id_card_negative_image));
        MyGroupTestBase.pickPicture(identity, identity.findViewById(R.id.id_card_hand_image));
        identity.findViewById(R.id.next).performClick();
        return started(identity);
    }
}
