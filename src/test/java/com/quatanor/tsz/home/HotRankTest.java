/*
 * Tests the hot-goods rank on the home tab. The helper shop creates a certified web-store group in
 * the given industry of the city. The helper goods saves a product through the app's endpoint and
 * then writes its sales number straight into the server's goods list, so each test can set how
 * much a product has sold. The first test opens the champion product and checks that viewing it
 * joins the user to the shop's group. It then follows the buy button and the shop-service button.
 * The second test enters a group from a rank row, then opens the list of more groups of that
 * industry.
 */
package com.quatanor.tsz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.my.shoppingorder.TszPayOrderActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyShop;

/** The hot-goods rank on the home tab: champion, product detail, entering a shop's group, more groups. */
public class HotRankTest extends HomeTestBase {

    /** A certified web store's group of an industry in the city. */
    static Groups.Group shop(Accounts.User owner, String name, long industry) {
        // The third argument is the industry, so shops of the same industry can be grouped
        // together. isAuth and authType then mark the group as a certified web store.
        Groups.Group g = server.groups.create(owner.id, name, industry, CITY);
        g.isAuth = true;
        g.authType = MyShop.WEB_STORE;
        return g;
    }

    /** Goods on sale in g that sold saleNum; the product id. */
    static long goods(Accounts.User owner, Groups.Group g, String name, int saleNum) throws Exception {
        // The new product's id comes back in data.id. The price is fixed at 18.
        long id = as(owner, Url.SAVE_EXPLOSION, "groupId", "" + g.id, "productContent", name, "productAmount", "18",
                "productPic", "http://127.0.0.1:1/" + name + ".png").getJSONObject("data").getLong("id");
        // The save call sends no sales figure, so the matching entry in the server's goods list is
        // edited directly. Ids are compared as long values because the map holds them as Number.
        for (Map<String, Object> p : server.home.goods) if (((Number) p.get("id")).longValue() == id) p.put("saleNum", saleNum);
        return id;
    }

    @Test
    public void championOpensTheProductToBuyOrAskTheShop() throws Exception {
        Accounts.User seller = user("13910000301");
        Groups.Group g = shop(seller, "老街面馆", 1);
        // A sales figure this large lets the product lead the rank in this test.
        long product = goods(seller, g, "牛肉面", 1_000_000);
        Accounts.User me = me("13910000302");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main.findViewById(R.id.champion_layout), "牛肉面") != null);
        main.findViewById(R.id.grand_champion_layout).performClick();
        TszHotDetailActivity detail = next(main, TszHotDetailActivity.class);
        // Opening the detail alone must have joined me to the shop's group on the server.
        assertTrue(g.members.containsKey(me.id));

        waitFor(() -> detail.findViewById(R.id.buy_now).isEnabled());
        detail.findViewById(R.id.buy_now).performClick();
        Intent buy = started(detail);
        assertEquals(TszPayOrderActivity.class.getName(), buy.getComponent().getClassName());
        // productId travels as an int extra, so the long product id is compared against the
        // widened int.
        assertEquals(product, buy.getIntExtra("productId", 0));

        // The service button needs the shop's waiter list to be loaded first. Here that list holds
        // only the seller.
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(detail, "waiterModelList")).size() == 1);
        detail.findViewById(R.id.find_shop_service).performClick();
        Intent chat = started(detail);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat must open with the seller's id under the extra name persionalId, spelled as the
        // app uses it.
        assertEquals(seller.id, chat.getLongExtra("persionalId", 0));
    }

    @Test
    public void rankRowEntersTheGroupAndListsMoreOfItsIndustry() throws Exception {
        Accounts.User seller = user("13910000311");
        Groups.Group g = shop(seller, "川味小馆", 2);
        goods(seller, g, "回锅肉", 99_999);
        Accounts.User top = user("13910000312");
        // A shop in another industry (3) whose product outsells 回锅肉.
        goods(top, shop(top, "冠军店", 3), "冠军面", 200_000);
        // A third shop, in industry 2 like 川味小馆. It is the group the more-groups list should
        // offer.
        Groups.Group other = shop(user("13910000314"), "火锅城", 2);
        Accounts.User me = me("13910000313");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view);
        // A one-element array lets the lambda record the row index it finds.
        int[] at = {-1};
        waitFor(() -> {
            ListAdapter a = list.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                if (a.getItem(i) instanceof TszHotModel && "回锅肉".equals(((TszHotModel) a.getItem(i)).productContent)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The row view is built straight from the adapter, so its buttons can be clicked without
        // laying out the list.
        View row = list.getAdapter().getView(at[0], null, list);
        row.findViewById(R.id.enter).performClick();
        ReceiveRedChatActivity chat = next(main, ReceiveRedChatActivity.class);
        assertEquals(g.id, ((RedPacketGroupModel) chat.getIntent().getSerializableExtra("redPacketGroupModel")).getId());
        assertTrue(g.members.containsKey(me.id));

        row.findViewById(R.id.look_more_red_packet).performClick();
        HomeMoreRedPacketActivity more = next(main, HomeMoreRedPacketActivity.class);
        ListView moreList = more.findViewById(R.id.more_red_packet_group_listview);
        ListView joined = more.findViewById(R.id.my_fight_red_packet_group_listview);
        // After entering g, the joined list holds exactly that one group, and the more list must
        // show 火锅城 of the same industry.
        waitFor(() -> joined.getAdapter().getCount() == 1 && rows(moreList, "火锅城"));
        // The group already joined must not be offered again as another group.
        assertTrue(!rows(moreList, "川味小馆"));
    }
}
