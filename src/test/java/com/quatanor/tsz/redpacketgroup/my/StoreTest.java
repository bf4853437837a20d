/*
 * Drives the store menu of the owner's own group through the app's screens under Robolectric: the
 * signed-in owner opens the group chat, picks an entry from the store popup, and the test follows
 * each started activity, then checks what the server recorded. entityStore() certifies the owner
 * and an entity store through the endpoints beforehand, because the store page shows that data.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.MyDrawRedPacketActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;
import tszserver.Shops;

/** The store menu: my store's page, and the winners of the group's lottery. */
public class StoreTest extends MyGroupTestBase {

    /**
     * The popup exists only after the my_store_ tap, so the item is looked up in the latest popup
     * window right after it.
     */
    static void storeMenu(MyRedPacketGroupActivity chat, int item) {
        chat.findViewById(R.id.my_store_).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The owner's real name and an entity store, certified through the app's endpoints. */
    static void entityStore(Accounts.User owner, Groups.Group g) throws Exception {
        // A code must be sent first so that lastCode below has one to read.
        post(Url.SEND_MOBILE_CODE, "mobileNum", owner.phone, "type", "5");
        as(owner, Url.SAVE_PERSONCERTIFICATION_INFO, "groupId", "0", "userName", "王五", "cardNo", CertificationTest.ID_CARD,
                "picUrl", "http://127.0.0.1:1/a.jpg,http://127.0.0.1:1/b.jpg,http://127.0.0.1:1/c.jpg",
                "phone", owner.phone, "mobileCode", server.accounts.lastCode(owner.phone));
        // Type 2 is the entity store, with region codes and a street address that the store page
        // shows later.
        as(owner, Url.SAVE_STORE_CERTIFICATION_INFO, "groupId", "" + g.id, "type", "2", "storeName", "老弄堂面馆",
                "phone", "021-1", "province", "310000", "city", "310100", "area", "310105", "address", "天山路100号",
                "picUrl", "http://127.0.0.1:1/shop.jpg");
    }

    @Test
    public void editsMyStorePage() throws Exception {
        Accounts.User owner = me("13940000701");
        Groups.Group g = group(owner);
        entityStore(owner, g);
        MyRedPacketGroupActivity chat = openMyGroup();
        storeMenu(chat, R.id.my_store);
        MyStoreActivity store = next(chat, MyStoreActivity.class);
        // The page has loaded once the address saved by entityStore() appears.
        waitFor(() -> text(store, "长宁区天山路100号") != null);
        ((EditText) store.findViewById(R.id.contact_phone)).setText("021-62000003");
        ((EditText) store.findViewById(R.id.service)).setText("堂食,外卖");
        text(store, "保存").performClick();
        // Saving runs asynchronously, so the test waits for the server's shop to get the new phone
        // before checking the rest; the phone must also reach the myShop store record.
        Shops.Shop shop = server.shops.shopOf(g);
        waitFor(() -> "021-62000003".equals(shop.phone));
        assertEquals("堂食,外卖", shop.storeService);
        assertEquals("021-62000003", server.myShop.stores.get(g.id).phone);
    }

    @Test
    public void marksLotteryPrizeSent() throws Exception {
        Accounts.User owner = me("13940000711");
        Accounts.User lucky = user("13940000712");
        Groups.Group g = group(owner, lucky);
        certified(g);
        // The lottery has already ended and has one partaker and one prize, so drawIfDue makes
        // that partaker the winner at once.
        RedPackets.Lottery l = server.redPackets.createLottery(owner.id, g.id);
        l.title = "招牌牛肉面一碗";
        l.winNum = 1;
        l.endTime = System.currentTimeMillis() - 1000;
        l.partakers.put(lucky.id, lucky.id);
        server.redPackets.drawIfDue(l);

        MyRedPacketGroupActivity chat = openMyGroup();
        storeMenu(chat, R.id.lottery_red_packet);
        MyDrawRedPacketActivity draws = next(chat, MyDrawRedPacketActivity.class);
        // More than one winner_list view may exist; only the shown one is waited for and tapped.
        waitFor(() -> find(draws.getWindow().getDecorView(), v -> v.getId() == R.id.winner_list && v.isShown()) != null);
        find(draws.getWindow().getDecorView(), v -> v.getId() == R.id.winner_list && v.isShown()).performClick();
        MyGroupWinnerListActivity winners = next(draws, MyGroupWinnerListActivity.class);
        waitFor(() -> text(winners, lucky.nickName) != null);
        text(winners, "标记已发货").performClick();
        // the list is reloaded, so the row shows its new mark and no stale one stays
        waitFor(() -> l.delivered.contains(lucky.id) && text(winners, "取消标记") != null);
        assertEquals(null, text(winners, "标记已发货"));
        // Marking the prize as sent keeps the partaker among the winners.
        assertTrue(l.winners.contains(lucky.id));
    }
}
