/*
 * Walks the certification screens reached from the group's store menu and checks the person and
 * store records kept by the test server. The first test certifies a real name through the form,
 * using three ID pictures and an SMS code, then changes only the front picture and checks that the
 * other two are kept. The second test first certifies the person through the API, so the business
 * flow opens with the identity already filled in. It then picks an entity store, fills in its
 * details, address and photo, and finally edits the contact phone from the info page. Results of
 * child screens are handed back by hand with receiveResult, and the calling screen only moves on
 * after that.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.my.auth.AddressEditActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.AuthHomeActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.EditStoreAuthInfoActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthInfoActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.SelectAreaActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.StoreAuthActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.StoreAuthInfoActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyShop;

/** Certification: personal real name, then the store (entity), its info page and an edit. */
public class CertificationTest extends MyGroupTestBase {

    /**
     * One fixed ID card number, used both in the form and in the API call.
     */
    static final String ID_CARD = "11010519491231002X";

    /**
     * Opens the auth home from the store popup of the group screen and returns it once the
     * personal status shows a certification state.
     */
    static AuthHomeActivity openAuthHome() {
        MyRedPacketGroupActivity chat = openMyGroup();
        chat.findViewById(R.id.my_store_).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.certification).performClick();
        AuthHomeActivity home = next(chat, AuthHomeActivity.class);
        // The check matches text containing "认证", so it waits for the status to load whichever
        // state it shows.
        waitFor(() -> text(home.findViewById(R.id.personal_auth_status), "认证") != null);
        return home;
    }

    @Test
    public void certifiesRealName() throws Exception {
        Accounts.User owner = me("13940000501");
        group(owner);
        AuthHomeActivity home = openAuthHome();
        assertNotNull(text(home.findViewById(R.id.personal_auth_status), "未认证"));
        home.findViewById(R.id.personal_auth_layout).performClick();
        PersonalAuthActivity form = next(home, PersonalAuthActivity.class);

        ((EditText) form.findViewById(R.id.full_name)).setText("张三");
        ((EditText) form.findViewById(R.id.id_card)).setText(ID_CARD);
        // The form needs all three pictures, front, back and in hand, before next is enabled; the
        // server stores them in this order.
        pickPicture(form, form.findViewById(R.id.id_card_positive_image));
        pickPicture(form, form.findViewById(R.id.id_card_negative_image));
        pickPicture(form, form.findViewById(R.id.id_card_hand_image));
        form.findViewById(R.id.get_mobile_code).performClick();
        // The code is read from the server once it has been issued, so the test never types a code
        // it guessed.
        waitFor(() -> server.accounts.lastCode(owner.phone) != null);
        ((EditText) form.findViewById(R.id.mobile_code)).setText(server.accounts.lastCode(owner.phone));
        // next is enabled only when every field and the code are filled, so the click waits for
        // that.
        waitFor(() -> form.findViewById(R.id.next).isEnabled());
        form.findViewById(R.id.next).performClick();

        waitFor(form::isFinishing);
        MyShop.Person p = server.myShop.persons.get(owner.id);
        assertEquals("张三", p.userName);
        // One stored URL for each picture picked.
        assertEquals(3, p.pics.size());
        AuthHomeActivity again = openAuthHome();
        waitFor(() -> text(again.findViewById(R.id.personal_auth_status), "已认证") != null);

        // A change that replaces only the front picture keeps the other two.
        List<String> before = p.pics;
        again.findViewById(R.id.personal_auth_layout).performClick();
        PersonalAuthInfoActivity info = next(again, PersonalAuthInfoActivity.class);
        waitFor(() -> text(info, "张三") != null);
        // Calls the change handler directly; the view argument is not needed, so null is passed.
        info.changeAuthInfo(null);
        PersonalAuthActivity change = next(info, PersonalAuthActivity.class);
        pickPicture(change, change.findViewById(R.id.id_card_positive_image));
        String used = server.accounts.lastCode(owner.phone);
        change.findViewById(R.id.get_mobile_code).performClick();
        waitFor(() -> server.accounts.lastCode(owner.phone) != used); // a new code, even with the same digits
        ((EditText) change.findViewById(R.id.mobile_code)).setText(server.accounts.lastCode(owner.phone));
        waitFor(() -> change.findViewById(R.id.next).isEnabled());
        change.findViewById(R.id.next).performClick();
        waitFor(change::isFinishing);
        List<String> after = server.myShop.persons.get(owner.id).pics;
        assertNotEquals(before.get(0), after.get(0));
        // Indexes 1 and 2, the back and in-hand pictures, must be the same URLs as before the
        // change.
        assertEquals(before.subList(1, 3), after.subList(1, 3));
    }

    @Test
    public void certifiesEntityStoreThenEditsIt() throws Exception {
        Accounts.User owner = me("13940000511");
        Groups.Group g = group(owner);
        // A code of type 5 must be issued first so that lastCode on the next call returns it.
        post(Url.SEND_MOBILE_CODE, "mobileNum", owner.phone, "type", "5");
        // Certifies the person straight through the API; this is why the identity screen below
        // opens with "李四" already filled in.
        as(owner, Url.SAVE_PERSONCERTIFICATION_INFO, "groupId", "0", "userName", "李四", "cardNo", ID_CARD,
                "picUrl", "http://127.0.0.1:1/a.jpg,http://127.0.0.1:1/b.jpg,http://127.0.0.1:1/c.jpg",
                "phone", owner.phone, "mobileCode", server.accounts.lastCode(owner.phone));

        AuthHomeActivity home = openAuthHome();
        home.findViewById(R.id.business_auth_layout).performClick();
        PersonalAuthActivity identity = next(home, PersonalAuthActivity.class);
        assertEquals("李四", ((EditText) identity.findViewById(R.id.full_name)).getText().toString());
        // With the identity already filled in, next goes straight on to the store-type choice.
        identity.findViewById(R.id.next).performClick();
        StoreAuthActivity kind = next(identity, StoreAuthActivity.class);
        kind.findViewById(R.id.entity_store).performClick();
        // The edit screen is captured from the intent the store-type screen started and is built
        // by hand, so its result has to be delivered back by hand too.
        Intent editIntent = started(kind);
        EditStoreAuthInfoActivity edit = start(EditStoreAuthInfoActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.lnc_name)).setText("长宁面馆有限公司");
        ((EditText) edit.findViewById(R.id.brand_content_name)).setText("老弄堂面馆");
        ((EditText) edit.findViewById(R.id.contact_phone)).setText("021-62000001");
        edit.findViewById(R.id.address_layout).performClick();
        // Address editing is a nested result flow: the address screen opens the area picker and
        // gets the picked area back.
        forResult(edit, AddressEditActivity.class, address -> {
            ((View) address.findViewById(R.id.area).getParent()).performClick();
            forResult(address, SelectAreaActivity.class, area -> {
                // The picker goes down three levels; the first list is loaded once "北京市" appears.
                waitFor(() -> text(area, "北京市") != null);
                text(area, "上海市").performClick();
                // After the first tap the list moves down a level, where "北京市" is gone but "上海市"
                // is listed again, so it is tapped a second time.
                waitFor(() -> text(area, "北京市") == null && text(area, "上海市") != null);
                text(area, "上海市").performClick();
                waitFor(() -> text(area, "长宁区") != null);
                text(area, "长宁区").performClick();
            });
            ((EditText) address.findViewById(R.id.detail_address)).setText("天山路100号");
            text(address, "保存").performClick();
        });
        // Several views share the photo id; the one with a null tag is the one that receives the
        // picked picture.
        pickPicture(edit, find(edit.getWindow().getDecorView(), v -> v.getId() == R.id.photo && v.getTag() == null));
        edit.findViewById(R.id.save_edit).performClick();
        // The store-type screen finishes only after it gets the editor's result code and intent.
        shadowOf(kind).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        waitFor(kind::isFinishing);
        assertTrue(g.isAuth);
        // Choosing the entity store is recorded as auth type 2.
        assertEquals(2, g.authType);
        MyShop.Store store = server.myShop.stores.get(g.id);
        // The district picked in the three-level selector is stored on the store as a numeric area
        // code.
        assertEquals(310105, store.area);

        AuthHomeActivity certified = openAuthHome();
        waitFor(() -> text(certified.findViewById(R.id.business_auth_status), "已认证") != null);
        certified.findViewById(R.id.business_auth_layout).performClick();
        StoreAuthInfoActivity info = next(certified, StoreAuthInfoActivity.class);
        // Waits for both the district name and the certified state, so the info page is fully
        // loaded before the change.
        waitFor(() -> text(info, "长宁区") != null && text(info, "已认证") != null);
        info.findViewById(R.id.change_store_info).performClick();
        Intent changeIntent = started(info);
        EditStoreAuthInfoActivity change = start(EditStoreAuthInfoActivity.class, changeIntent);
        ((EditText) change.findViewById(R.id.contact_phone)).setText("021-62000002");
        change.findViewById(R.id.save_edit).performClick();
        // Delivered with result code 200 regardless of what the editor set.
        shadowOf(info).receiveResult(changeIntent, 200, shadowOf(change).getResultIntent());
        // Checks both the store object read earlier and the current map entry, so it passes
        // whether the server updates the store in place or replaces it.
        waitFor(() -> "021-62000002".equals(store.phone) || "021-62000002".equals(server.myShop.stores.get(g.id).phone));
        // Editing only the phone keeps the single photo picked during certification.
        assertEquals(1, server.myShop.stores.get(g.id).pics.size());
    }
}
