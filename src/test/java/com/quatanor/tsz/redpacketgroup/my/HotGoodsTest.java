/*
 * Drives the group owner's hot-goods screens against the test server. Goods come either from the
 * add screen or from posts made as the owner, and assertions read the server's goods list
 * (server.home.goods) to confirm what the screens sent. Each test signs in a fresh phone number
 * and certifies its group before it opens the chat.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import tszserver.Accounts;
import tszserver.Groups;

/** Hot goods: adding with preview from the empty state; detail, taking off the shelf, history: deleting, re-editing. */
public class HotGoodsTest extends MyGroupTestBase {

    /** Chat > hot goods > my hot goods. */
    static Activity openMyHotGoods(MyRedPacketGroupActivity chat) {
        chat.findViewById(R.id.tsz_hot).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.my_tsz_hot).performClick();
        Intent next = started(chat);
        try {
            // The target class is read from the intent because the app opens NoTszHotActivity when
            // the group has no goods and MyTszHotListActivity when it has some; start still checks
            // that the intent names this class.
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Saves a product for group g as owner, priced 18 with a picture URL built from name, and
     * returns the id from the reply's data object.
     */
    static long goods(Accounts.User owner, Groups.Group g, String name) throws Exception {
        return as(owner, Url.SAVE_EXPLOSION, "groupId", "" + g.id, "productContent", name, "productAmount", "18",
                "productPic", "http://127.0.0.1:1/" + name + ".png").getJSONObject("data").getLong("id");
    }

    static Map<String, Object> product(long id) {
        // Linear scan by id that returns null once the product is gone, which the deletion check
        // relies on.
        for (Map<String, Object> p : server.home.goods) if (((Number) p.get("id")).longValue() == id) return p;
        return null;
    }

    @Test
    public void addsFirstGoodsAfterPreview() throws Exception {
        Accounts.User owner = me("13940000301");
        Groups.Group g = group(owner);
        certified(g);
        MyRedPacketGroupActivity chat = openMyGroup();
        NoTszHotActivity none = (NoTszHotActivity) openMyHotGoods(chat);
        none.findViewById(R.id.add_tsz_hot).performClick();
        AddTszHotActivity add = next(none, AddTszHotActivity.class);

        ((EditText) add.findViewById(R.id.title_edit)).setText("手工牛肉面");
        ((EditText) add.findViewById(R.id.price)).setText("18");
        // The slot is the first view with id photo and no tag; pickPicture then supplies a gallery
        // pick and a crop result.
        pickPicture(add, find(add.getWindow().getDecorView(), v -> v.getId() == R.id.photo && v.getTag() == null));
        // The add button is enabled only once title, price and picture are all set, so the test
        // waits instead of clicking at once.
        waitFor(() -> add.findViewById(R.id.add_tsz_hot).isEnabled());
        add.findViewById(R.id.preview).performClick();
        PreviewTszHotActivity preview = next(add, PreviewTszHotActivity.class);
        assertNotNull(text(preview, "手工牛肉面"));

        // The click goes to the add screen, which stays alive under the preview.
        add.findViewById(R.id.add_tsz_hot).performClick();
        waitFor(() -> add.isFinishing());
        // The new product is the last entry on the server; status 0 means on the shelf, and taking
        // it off later turns it into 1.
        Map<String, Object> saved = server.home.goods.get(server.home.goods.size() - 1);
        assertEquals("手工牛肉面", saved.get("productContent"));
        assertEquals(g.id, ((Number) saved.get("groupId")).longValue());
        assertEquals(0L, ((Number) saved.get("status")).longValue());
        // The picked file was uploaded, so the stored URL points into the server's files path.
        assertTrue(((String) saved.get("productPic")).startsWith(server.baseUrl() + "files/"));
    }

    @Test
    public void takesOffShelfThenPutsBackFromHistory() throws Exception {
        Accounts.User owner = me("13940000311");
        Groups.Group g = group(owner);
        certified(g);
        long noodles = goods(owner, g, "牛肉面"), dumplings = goods(owner, g, "鲜肉饺");
        MyRedPacketGroupActivity chat = openMyGroup();
        // Waiting until both products are counted makes openMyHotGoods land on the list screen,
        // not the empty one.
        waitFor(() -> chat.getProductNumber() == 2);
        MyTszHotListActivity list = (MyTszHotListActivity) openMyHotGoods(chat);
        waitFor(() -> text(list, "牛肉面") != null && text(list, "鲜肉饺") != null);

        row(list.findViewById(R.id.list_view), "牛肉面").performClick();
        MyTszHotDetailActivity detail = next(list, MyTszHotDetailActivity.class);
        waitFor(() -> text(detail, "牛肉面") != null);
        // Taking goods off the shelf needs the confirm dialog; it closes the detail screen, drops
        // the row and sets status 1 on the server.
        text(detail, "下架").performClick();
        tapInDialog(R.id.positive);
        waitFor(detail::isFinishing);
        waitFor(() -> text(list, "牛肉面") == null);
        assertEquals(1L, ((Number) product(noodles).get("status")).longValue());

        long rice = goods(owner, g, "八宝饭");
        // The third product is taken off directly on the server, so history holds two items while
        // dumplings stay on the shelf and out of history.
        as(owner, Url.SHELVES_EXPLOSION, "groupId", "" + g.id, "productId", "" + rice, "status", "1");
        text(list, "历史").performClick();
        MyTszHotHistoryActivity history = next(list, MyTszHotHistoryActivity.class);
        waitFor(() -> text(history, "牛肉面") != null && text(history, "八宝饭") != null);
        assertEquals(null, text(history, "鲜肉饺"));
        inRow(history.findViewById(R.id.list_view), "八宝饭", R.id.delete_goods).performClick();
        tapInDialog(R.id.positive);
        waitFor(() -> text(history, "八宝饭") == null);
        // Deleting from history removes the product from the server, not just from the screen.
        assertEquals(null, product(rice));
        inRow(history.findViewById(R.id.list_view), "牛肉面", R.id.shelves).performClick();
        AddTszHotActivity edit = next(history, AddTszHotActivity.class);
        // Re-editing opens the add screen filled from the product, so the test waits for the title
        // before changing the price.
        waitFor(() -> "牛肉面".equals(((EditText) edit.findViewById(R.id.title_edit)).getText().toString()));
        ((EditText) edit.findViewById(R.id.price)).setText("20");
        waitFor(() -> edit.findViewById(R.id.add_tsz_hot).isEnabled());
        edit.findViewById(R.id.add_tsz_hot).performClick();
        // Saving again puts the product back on the shelf with price 20 and removes it from
        // history.
        waitFor(() -> ((Number) product(noodles).get("status")).longValue() == 0);
        assertEquals(20.0, ((Number) product(noodles).get("productAmount")).doubleValue(), 0);
        waitFor(() -> text(history, "牛肉面") == null);
        assertNotNull(product(dumplings));
    }
}
