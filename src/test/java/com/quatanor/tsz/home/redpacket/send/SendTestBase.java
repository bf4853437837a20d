package com.quatanor.tsz.home.redpacket.send;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import tszserver.Accounts;
import tszserver.Groups;

/** Helpers of the send tests: a sender with money and a group, the home door, screens started in turn. */
abstract class SendTestBase extends AppTestBase {

    static final String PWD = "123456";

    /** Signs in phone with 100 yuan, a payment password and an own group. */
    static Accounts.User sender(String phone) throws Exception {
        login(phone);
        Accounts.User u = server.accounts.byPhone(phone);
        u.balance = 100_00;
        u.payPwd = PWD;
        server.groups.create(u.id, "群" + phone.substring(7), 0, 0);
        return u;
    }

    static Groups.Group groupOf(Accounts.User u) {
        for (Groups.Group g : server.groups.groups.values()) if (g.ownerId == u.id) return g;
        return null;
    }

    /** Home > send red packet: the type chooser, as the home tab opens it. */
    static SendRedPacketToChooseTypeActivity chooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send_red_packet_layout).performClick();
        return start(SendRedPacketToChooseTypeActivity.class, started(main));
    }

    /** The next screen a started, once it has. */
    static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + " " + intent.getExtras());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, started(from));
    }

    /** Types the payment password into the password dialog now showing. */
    static void typePassword(String pwd) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pwd_edit) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.pwd_edit)).setText(pwd);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A picture file on the device, as the gallery would give it. */
    static String picture(String name) throws Exception {
        File f = File.createTempFile("pic-" + name, ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }
}
