/*
 * Exercises withdrawal end to end. Each test seeds a user and cards straight into the server's
 * objects, walks the real screens with clicks and typing, then checks the server's balance,
 * ledger, cards or log. Balances are kept in cents, so 5000 shows as ¥50.00. Screens started by
 * one another are picked up with next. Where a result must travel back, the started intent is kept
 * and the result is handed over with receiveResult, since Robolectric does not deliver it by
 * itself. One test posts straight to the withdrawal endpoint to check each refusal, and smsPdu
 * builds the raw message that a received-SMS broadcast carries.
 */
package com.quatanor.tsz.my.wallet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.constant.Url;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import tszserver.Accounts;
import tszserver.Wallet;

/** Withdrawal with payment password and SMS code, and the bank cards it pays out to. */
public class WithdrawTest extends WalletTestBase {

    @Test
    public void withdrawWithPasswordAndSmsCode() throws Exception {
        // Each test uses its own phone number, and so its own user, cards and ledger entries.
        Accounts.User u = user("13960000101");
        u.balance = 5000;
        u.payPwd = "123456";
        // A last argument of 1 makes this the card the withdrawal screen shows without any pick,
        // as the card-list test below also shows.
        assertEquals("", addCard("6222000011112222", 1, 1));
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // Waits for the wallet to enable the withdrawal button before clicking it.
        waitFor(() -> wallet.findViewById(R.id.withdrawal_button).isEnabled());
        wallet.findViewById(R.id.withdrawal_button).performClick();
        WithDrawalActivity w = next(wallet, WithDrawalActivity.class);
        // 5000 cents shows as ¥50.00, and the card line ends with the card's last four digits and
        // the masked holder name.
        waitFor(() -> text(w, R.id.with_drawal_balance).equals("¥50.00")
                && text(w, R.id.bank_card_info).endsWith("2222    *三"));
        w.findViewById(R.id.withdrawal_get_code).performClick();
        // The get-code button switches to its countdown label once the code request has gone out,
        // so lastCode has a code to return below.
        waitFor(() -> text(w, R.id.withdrawal_get_code).endsWith("秒后重新获取"));
        type(w, R.id.withdrawal_amount, "20");
        type(w, R.id.withdrawal_password, "123456");
        // lastCode reads the code the server just issued for this phone, as a user would read it
        // off the SMS.
        type(w, R.id.verify_code, server.accounts.lastCode(u.phone));
        tap(w.findViewById(R.id.withdrawal_button));
        // The screen finishes on success, so finishing is the signal to check the server.
        waitFor(w::isFinishing);
        // 20 yuan is 2000 cents, and 5000 − 2000 leaves 3000.
        assertEquals(3000, u.balance);
        List<Wallet.Entry> entries = server.wallet.entries(u.id);
        // The newest ledger entry, the last in the list, must be the withdrawal.
        assertEquals(Wallet.WITHDRAW, entries.get(entries.size() - 1).moneyType);
    }

    /** The card tapped in the card list, not the default one, is the one paid out to. */
    @Test
    public void withdrawToCardPickedFromList() throws Exception {
        Accounts.User u = user("13960000105");
        u.balance = 5000;
        u.payPwd = "123456";
        // 7777 gets a last argument of 1 and 8888 gets 0, so the screen opens on 7777 and the pick
        // has to switch it.
        addCard("6222000011117777", 1, 1);
        addCard("6222000011118888", 3, 0);
        WithDrawalActivity w = Robolectric.buildActivity(WithDrawalActivity.class).setup().get();
        waitFor(() -> text(w, R.id.bank_card_info).endsWith("7777    *三"));
        w.findViewById(R.id.select_bank_card).performClick();
        // peek leaves the started intent in place for next below, and keeps it so the list's
        // result can be handed back with the matching request.
        Intent pick = shadowOf(w).peekNextStartedActivity();
        BankCardListActivity list = next(w, BankCardListActivity.class);
        ListView rows = list.findViewById(R.id.bank_card_list);
        waitFor(() -> rows.getChildCount() == 2);
        // Position 1 is the second row, card 8888. The list finishes at once and hands the pick
        // back as its result.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertTrue(list.isFinishing());
        // The result goes back by hand, after which the card line shows 8888.
        shadowOf(w).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(text(w, R.id.bank_card_info).endsWith("8888    *三"));
        w.findViewById(R.id.withdrawal_get_code).performClick();
        waitFor(() -> text(w, R.id.withdrawal_get_code).endsWith("秒后重新获取"));
        type(w, R.id.withdrawal_amount, "20");
        type(w, R.id.withdrawal_password, "123456");
        type(w, R.id.verify_code, server.accounts.lastCode(u.phone));
        // The stand-in server logs the card each withdrawal goes to.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Keeps the real System.out so it can be put back.
        PrintStream out = System.out;
        // Auto-flush is on, so each println reaches the buffer before the check reads it.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            tap(w.findViewById(R.id.withdrawal_button));
            waitFor(w::isFinishing);
        } finally {
            // Restored in finally, so a failed or timed-out wait does not leave later output
            // captured.
            System.setOut(out);
        }
        // The server's log names the picked card, not the default 7777.
        assertThat(log.toString(StandardCharsets.UTF_8), containsString("to card 6222000011118888"));
        // The same 20-yuan withdrawal: 5000 − 2000 = 3000.
        assertEquals(3000, u.balance);
    }

    /** Once the user allows reading SMS, the code in the arriving message fills the code field. */
    @Test
    public void smsCodeFillsTheFieldOnceSmsReadingIsAllowed() throws Exception {
        Accounts.User u = user("13960000106");
        u.payPwd = "123456";
        addCard("6222000011119999", 1, 1);
        // RECEIVE_SMS is granted before the screen starts, so its permission screen finishes
        // straight away with the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        WithDrawalActivity w = Robolectric.buildActivity(WithDrawalActivity.class).setup().get();
        // Runs the main looper 200 ms ahead so the screen's posted work, which starts the
        // permission request, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Kept so the permission screen's result can be returned with the intent that asked for
        // it.
        Intent ask = shadowOf(w).peekNextStartedActivity();
        PermissionsActivity allowed = next(w, PermissionsActivity.class);
        assertTrue(allowed.isFinishing());
        shadowOf(w).receiveResult(ask, shadowOf(allowed).getResultCode(), shadowOf(allowed).getResultIntent());
        w.findViewById(R.id.withdrawal_get_code).performClick();
        waitFor(() -> text(w, R.id.withdrawal_get_code).endsWith("秒后重新获取"));
        String code = server.accounts.lastCode(u.phone);
        // A real SMS_RECEIVED broadcast whose pdus extra holds one raw SMS-DELIVER PDU with the
        // code in its text.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("10690000", "【天生赚】您在提现，验证码：" + code + "，请勿泄露。")}));
        // Idles the looper so the receiver runs and fills the field before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, text(w, R.id.verify_code));
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from the given number, its body in UCS-2. */
    static byte[] smsPdu(String from, String body) {
        // Lays the PDU out field by field in the order SMS-DELIVER fixes. Nothing is validated, so
        // callers must pass digits only and a short body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: "10690000" gives 8.
        pdu.write(from.length());
        pdu.write(0x81); // national number
        // Digits are packed two to a byte, so an odd count gets an F filler: "123" becomes "123F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is stored low digit first, so "10" is written as 0x01 and "3F" as 0xF3.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00}); // 2025-01-12 12:34:56
        // UCS-2 for these characters is UTF-16 big-endian, two bytes each.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length is a byte count. write keeps only its low 8 bits, so the
        // body must stay within 127 characters.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    /**
     * Posts withdrawals that the server must refuse, one wrong field at a time, and checks that
     * nothing moved.
     */
    @Test
    public void withdrawalsTheServerRefuses() throws Exception {
        Accounts.User u = user("13960000102");
        u.balance = 1500;
        u.payPwd = "123456";
        addCard("6222000011113333", 1, 1);
        // The card's server id as a string, the form the bankcardId field takes.
        String card = "" + server.wallet.cards.values().stream().filter(c -> c.userId == u.id).findFirst().get().id;
        // Asks for a code the way the screen does, so each later post pairs a valid code with one
        // other wrong field.
        post(Url.VERIFICATIONCODE, "type", "2", "mobileNum", u.phone);
        String code = server.accounts.lastCode(u.phone);
        // Only the password is wrong here: 654321 against the stored 123456.
        assertEquals("支付密码错误", postAsApp(Url.WITHDRAW, "amount", "12", "pwd", "654321", "mobileCode", code,
                "bankcardId", card).getString("errorstr"));
        // Picking 1111 when the issued code is 0000, and 0000 otherwise, keeps this code wrong in
        // every case.
        assertEquals("验证码错误", postAsApp(Url.WITHDRAW, "amount", "12", "pwd", "123456", "mobileCode", "0000".equals(code) ? "1111" : "0000",
                "bankcardId", card).getString("errorstr"));
        // 9.99 sits just under the minimum named in the message, with every other field valid.
        assertEquals("提现金额不能少于10元", postAsApp(Url.WITHDRAW, "amount", "9.99", "pwd", "123456", "mobileCode", code,
                "bankcardId", card).getString("errorstr"));
        // A balance of 1500 cents is ¥15.00, so 15.01 is one cent over.
        assertEquals("账户余额不足", postAsApp(Url.WITHDRAW, "amount", "15.01", "pwd", "123456", "mobileCode", code,
                "bankcardId", card).getString("errorstr"));
        // An id that no card has, with every other field valid.
        assertEquals("银行卡不存在", postAsApp(Url.WITHDRAW, "amount", "12", "pwd", "123456", "mobileCode", code,
                "bankcardId", "999999").getString("errorstr"));
        // No refusal may touch the balance or add a ledger entry.
        assertEquals(1500, u.balance);
        assertTrue(server.wallet.entries(u.id).isEmpty());
    }

    /**
     * A user with no card opens withdrawal, adds a card from there, and that card becomes the
     * default.
     */
    @Test
    public void addFirstCardFromWithdrawal() throws Exception {
        Accounts.User u = user("13960000103");
        WithDrawalActivity w = Robolectric.buildActivity(WithDrawalActivity.class).setup().get();
        // With no card on file, the card line is hidden.
        waitFor(() -> w.findViewById(R.id.bank_card_info).getVisibility() == View.GONE);
        w.findViewById(R.id.select_bank_card).performClick();
        AddBankCardActivity add = next(w, AddBankCardActivity.class);
        type(add, R.id.add_bankcard_name, "李四");
        type(add, R.id.add_bankcard_number, "6222000011114444");
        add.findViewById(R.id.bankcard_choose).performClick();
        // selectPopuWindow is static, so it is read from the class rather than from the activity.
        waitFor(() -> AddBankCardActivity.selectPopuWindow.isShowing());
        ListView banks = AddBankCardActivity.selectPopuWindow.getContentView().findViewById(R.id.card_choose_list);
        // Builds the adapter's row view at position 1 and clicks it. Bank ids run one above list
        // positions, so this picks bank 2.
        banks.getAdapter().getView(1, null, banks).performClick();
        assertEquals("中国农业银行", text(add, R.id.add_card_bank));
        tap(add.findViewById(R.id.add_bankcard_sure));
        AddCardSureActivity sure = next(add, AddCardSureActivity.class);
        sure.findViewById(R.id.add_card_sure).performClick();
        waitFor(sure::isFinishing);
        Wallet.Card c = server.wallet.cards.values().stream().filter(x -> x.userId == u.id).findFirst().get();
        assertEquals("6222000011114444", c.cardNum);
        assertEquals(2, c.bankId);
        // The first card added becomes the default.
        assertEquals(1, c.isDefault);
    }

    /**
     * Uses the card list's long-press menu to make the second card the default, change its bank,
     * and delete the other card.
     */
    @Test
    public void setDefaultEditAndDeleteCards() throws Exception {
        Accounts.User u = user("13960000104");
        addCard("6222000011115555", 1, 1);
        addCard("6222000011116666", 3, 0);
        // Kept so its fields show the server's changes directly.
        Wallet.Card second = server.wallet.cards.values().stream().filter(c -> c.cardNum.endsWith("6666")).findFirst().get();
        WithDrawalActivity w = Robolectric.buildActivity(WithDrawalActivity.class).setup().get();
        waitFor(() -> text(w, R.id.bank_card_info).endsWith("5555    *三"));
        w.findViewById(R.id.select_bank_card).performClick();
        BankCardListActivity list = next(w, BankCardListActivity.class);
        ListView rows = list.findViewById(R.id.bank_card_list);
        waitFor(() -> rows.getChildCount() == 2);
        // long press the second card, then "set as default": it comes first
        longPress(rows, 1);
        popup().findViewById(R.id.bank_card_set_default).performClick();
        // Waits on both the server flag and the list reload, whose first row now shows the bank of
        // card 6666.
        waitFor(() -> second.isDefault == 1 && rows.getChildCount() == 2
                && find(rows.getChildAt(0), "中国银行") != null);
        // edit it: another bank
        longPress(rows, 0);
        popup().findViewById(R.id.bank_card_edit).performClick();
        EditBankCardActivity edit = next(list, EditBankCardActivity.class);
        edit.findViewById(R.id.bankcard_choose).performClick();
        waitFor(() -> EditBankCardActivity.selectPopuWindow.isShowing());
        ListView banks = EditBankCardActivity.selectPopuWindow.getContentView().findViewById(R.id.card_choose_list);
        // Position 5 picks bank id 6.
        banks.getAdapter().getView(5, null, banks).performClick();
        tap(edit.findViewById(R.id.add_bankcard_sure));
        AddCardSureActivity sure = next(edit, AddCardSureActivity.class);
        sure.findViewById(R.id.add_card_sure).performClick();
        // Waits until either the server has the new bank or the confirm screen has finished. The
        // assert below then reads bankId.
        waitFor(() -> second.bankId == 6 || sure.isFinishing());
        // BANKS is indexed from zero while ids start at 1, so id 6 reads entry 5.
        assertEquals("招商银行", Wallet.BANKS[second.bankId - 1]);
        // delete the other card
        longPress(rows, 1);
        popup().findViewById(R.id.bank_card_delete).performClick();
        // Only one of the user's cards may remain.
        waitFor(() -> server.wallet.cards.values().stream().filter(c -> c.userId == u.id).count() == 1);
    }

    /**
     * Calls the long-click listener directly, passing the row index as both the position and the
     * id.
     */
    static void longPress(ListView rows, int i) {
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(i), i, i);
    }

    static android.view.View popup() {
        // The most recent popup the app has shown, taken from Robolectric's shadow of the
        // application object.
        android.widget.PopupWindow p = org.robolectric.Shadows.shadowOf(com.quatanor.tsz.application.TszApplication.getInstance()).getLatestPopupWindow();
        // Waits until it is showing before handing back its content.
        waitFor(p::isShowing);
        return p.getContentView();
    }
}
