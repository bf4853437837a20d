package com.quatanor.tsz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.LoginModel;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import tszserver.TszServer;

/**
 * Base of the app's tests: the stand-in server runs in-process (started before Url reads its
 * address), and answers reach the app on Volley's threads, so tests wait on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static TszServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TszServer.shared();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves the view's animation on to the looper's clock. Robolectric plays an endless animation
     * for one turn only, and the app's spinning buttons hand on the server's answer as a turn ends.
     */
    protected static void spin(View spinning) {
        Animation a = spinning.getAnimation();
        if (a != null) a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
    }

    /** Posts a form to one of the app's addresses (Url) and returns the server's JSON answer. */
    protected static JSONObject post(String url, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Signs in with an SMS code on the server and stores the session in the app, as LoginActivity does. */
    protected static LoginModel login(String phone) throws Exception {
        post(Url.SEND_MOBILE_CODE, "mobileNum", phone, "type", "1");
        JSONObject data = post(Url.LOGIN, "phone", phone,
                "password", server.accounts.lastCode(phone)).getJSONObject("data");
        LoginModel model = new LoginModel();
        model.isLogin = true;
        model.phoneNumber = phone;
        model.verifyCode = data.getString("verifyCode");
        model.id = data.getJSONObject("loginUser").getString("userId");
        model.nickName = data.getJSONObject("loginUser").optString("nickName");
        TszApplication.getInstance().login(model, true);
        return model;
    }
}
