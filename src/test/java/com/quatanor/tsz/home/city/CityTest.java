/*
 * Tests the city picker started from the home tab. result waits until the picker is finishing and
 * then hands its result code and intent back to the screen that started it, which Robolectric
 * leaves to the test. The first test seeds a Beijing pool and one grab there, then picks Beijing
 * from the hot cities. It then waits until the home tab shows the city and the grab count for
 * Beijing. The second test jumps the city list by letter, then finds Shanghai by search and
 * returns it as the picker's result.
 */
package com.quatanor.tsz.home.city;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.HomeTestBase;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.CityModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;

/** Choosing the city on the home tab: a hot city, the letter index, the search. */
public class CityTest extends HomeTestBase {

    static final long BEIJING = 131;

    /** Hands a's result to the screen that started it for a result. */
    static void result(Activity from, Intent started, Activity a) {
        // Reading the result before the screen finishes could return a code that was not set yet.
        waitFor(a::isFinishing);
        shadowOf(from).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    @Test
    public void hotCityPickedDrivesTheTimedGrab() throws Exception {
        roundOpen();
        adInPool(user("13910000101"), "烤鸭", "2", 2, BEIJING);
        // One grab in Beijing, so the count should read one person.
        as(user("13910000102"), Url.FIGHT_OR_GET_PACKET, "cityId", "" + BEIJING);
        me("13910000103");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.select_city).performClick();
        Intent open = started(main);
        SelectCityActivity select = start(SelectCityActivity.class, open);
        View hot = select.findViewById(R.id.hot_city_list);
        waitFor(() -> text(hot, "北京") != null);
        ((View) text(hot, "北京").getParent()).performClick();
        result(main, open, select);

        waitFor(() -> ((TextView) main.findViewById(R.id.city_name)).getText().toString().contains("北京"));
        // Each try moves the looper on by a second, so the home tab's timers can run and fetch the
        // new city's count.
        waitFor(() -> {
            pass(1000);
            return text(main, "已有1人抢到现金红包") != null;
        });
    }

    @Test
    public void letterIndexAndSearch() throws Exception {
        SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        ListView list = select.findViewById(R.id.city_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // Calls the letter index callback directly, the way a touch on the index would.
        select.onTouchingLetterChanged("S");
        pass(100);
        // the first row shown is the first city under S
        assertEquals("上海", ((TextView) list.getChildAt(0).findViewById(R.id.city_name)).getText().toString());

        // The search button is the last child of the action bar.
        View search = select.getBaseActionBar().getChildAt(select.getBaseActionBar().getChildCount() - 1);
        search.performClick();
        Intent open = started(select);
        SearchCityActivity find = start(SearchCityActivity.class, open);
        ((EditText) find.findViewById(R.id.search_edit)).setText("上海");
        ListView results = find.findViewById(R.id.search_result_list);
        waitFor(() -> results.getAdapter().getCount() == 1);
        shadowOf(results).performItemClick(0);
        // Looper time lets the item click's handling run until it finishes the search screen.
        waitFor(() -> {
            pass(200);
            return find.isFinishing();
        });
        result(select, open, find);
        // The search result must pass through as the picker's own result.
        assertEquals("上海", ((CityModel) shadowOf(select).getResultIntent().getSerializableExtra("selectedCity")).label);
    }
}
