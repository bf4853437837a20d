/*
 * A bottom sheet that pays for a red-packet send from the account balance or through WX pay, then
 * sends it. show() stores the send parameters and the balance, then displays the sheet. The pay
 * button takes one of two routes: it uploads local pictures and saves a template first
 * (saveTemplate, then saveTemplateFromServer), or it goes straight to the balance and password
 * checks. Both routes meet in startPayment, which calls getPaymentResultFromServer; a WX payment
 * is then confirmed by orderReturnFromServer. The fields amount, door, templateId, payPwd and
 * progress carry state between these steps, and every request casts the context to
 * PrivatemsgRedpacketActivity, so the popup must be built with that activity.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.PaymentPwdVerifyDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SharePrivateRedActivity;
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity;
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.AddImageGridView;
import com.quatanor.tsz.wxapi.WXPayHelper;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the whole window in both directions, so the outer layout acts as a backdrop around the
 * payment panel, and the popup handles its own clicks through onClick.
 */
public class PrivateMsgSelectPayWayPopupWindow extends PopupWindow implements View.OnClickListener {

    public CheckBox wxPayCheckBoxView;
    public CheckBox accountPayCheckBoxView;
    private final TextView totalPayMoneyView;
    private final TextView accountLeftMoney;
    private View contentView;
    private final TextView payMoneyView;
    private Context context;

    private final RelativeLayout contentLayoutView;
    private final RelativeLayout accountBalanceLayout;
    private final RelativeLayout wxPayLayout;
    private final RelativeLayout controlLayout;

    /**
     * Amount to pay, in currency units. It is shown formatted and sent to the server as its double
     * text, so 10.5 goes out as "10.5" and 10 as "10.0".
     */
    private double amount;
    private Animation hideAnimation;
    private Animation showAnimation;

    private List<AddImageGridView.ImageModel> datas;
    private String personalName;
    private Long personalId;
    private int groupId;
    private String content;
    private String groupThumb;
    /**
     * Selects the target: 1 or 2 marks the send as a group send, 0 or 1 adds groupId and acceptId,
     * and 2 opens the share screen after success instead of finishing the host activity.
     */
    private int door;
    /**
     * Balance in hundredths of a currency unit, so 1050 means 10.5. It is divided by 100 before it
     * is compared with amount or displayed.
     */
    private int userResidue;
    /**
     * 0 shows the prompt to set a payment password and 1 asks for the password. Other values make
     * the balance route do nothing.
     */
    private int isSecurityPwd;
    /**
     * Password from the last successful password entry. It stays null on the WX route.
     */
    private String payPwd;
    private boolean isPhoneNum;
    /**
     * Id returned by the template save. It keeps its previous value, 0 at first, when the pay
     * click skips the picture route.
     */
    private int templateId;
    /**
     * Loading dialog shared by all steps. Each network callback dismisses whichever dialog is
     * stored here at that moment.
     */
    private TszLoadingDialog progress;
    /**
     * This dialog and the next one are built lazily on first use and then reused, so their
     * listeners keep the context of the first build.
     */
    private LollipopDialog securityPwd_Wrong_lollipopDialog = null;
    private LollipopDialog securityPwd_Null_lollipopDialog = null;

    public PrivateMsgSelectPayWayPopupWindow(Context context) {
        super(context, null, 0);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.lollipop_dialog_animation);
        setClippingEnabled(true);
        contentView = LayoutInflater.from(context).inflate(R.layout.private_msg_red_popupwindow_item, null);
        // Tapping this outer layout dismisses the popup (see onClick). Because the popup fills the
        // screen, this acts as the outside tap.
        contentLayoutView = (RelativeLayout) contentView.findViewById(R.id.popup_content_layout);
        contentLayoutView.setOnClickListener(this);

        accountBalanceLayout = (RelativeLayout) contentView.findViewById(R.id.account_balance_title);
        accountBalanceLayout.setOnClickListener(this);

        wxPayLayout = (RelativeLayout) contentView.findViewById(R.id.wx_pay_title);
        wxPayLayout.setOnClickListener(this);

        // The panel that slides out on the back key; only this view is animated, not the whole
        // popup.
        controlLayout = (RelativeLayout) contentView.findViewById(R.id.extra_bar_payment_method);

        accountPayCheckBoxView = (CheckBox) contentView.findViewById(R.id.account_balance_checkbox);
        wxPayCheckBoxView = (CheckBox) contentView.findViewById(R.id.wx_pay_checkbox);

        // Account balance is the default payment choice each time the popup is created.
        accountPayCheckBoxView.setChecked(true);

        totalPayMoneyView = (TextView) contentView.findViewById(R.id.total_pay);
        accountLeftMoney = (TextView) contentView.findViewById(R.id.balance_textview);


        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);

        // These two listeners keep the boxes mutually exclusive. Only a check event is acted on.
        // Re-checking the box that is already checked fires no new event, and unchecking the other
        // box fires its listener with false, which is ignored, so the calls do not recurse.
        accountPayCheckBoxView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                accountPayCheckBoxView.setChecked(true);
                wxPayCheckBoxView.setChecked(false);
            }
        });
        wxPayCheckBoxView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                accountPayCheckBoxView.setChecked(false);
                wxPayCheckBoxView.setChecked(true);
            }
        });

        // Lets the content view take focus, so the key listener below receives the back key.
        contentView.setFocusableInTouchMode(true);

        payMoneyView = (TextView) contentView.findViewById(R.id.pay_click);
        payMoneyView.setOnClickListener(this);
        //popwindow显示动画

        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0F);
        // The show animation slides the panel up from one panel height below its place, taking 150
        // ms.
        showAnimation.setDuration(150);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // The hide animation slides the panel down by its own height over 150 ms. Its listener
        // below calls dismiss only when the slide ends.
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setDuration(150);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        setContentView(contentView);
        contentView.setOnKeyListener((v, keyCode, event) -> {
            boolean handled = false;
            // Only the key-up of back is consumed, and it starts the hide slide instead of
            // dismissing at once.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                controlLayout.startAnimation(hideAnimation);
                handled = true;
            }
            return handled;
        });
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Must run before the pay button is used, since it fills datas, amount, door and the balance
     * that onClick and the request builders read. Each call overwrites the previous values.
     */
    public void show(int door, boolean isPhoneNum, boolean isHide, double amount, int userResidue,
                     int isSecurityPwd, Long personalId, String personalName, int groupId, List<AddImageGridView.ImageModel> datas,
                     String groupThumb, String content) {
        this.door = door;
        this.isPhoneNum = isPhoneNum;
        this.amount = amount;
        this.userResidue = userResidue;
        this.isSecurityPwd = isSecurityPwd;
        this.personalId = personalId;
        this.personalName = personalName;
        this.groupId = groupId;
        this.datas = datas;
        this.content = content;
        this.groupThumb = groupThumb;
        totalPayMoneyView.setText("¥" + TextFormat.formatMoney(amount));
        // The balance is shown from hundredths. For example, userResidue 1050 becomes 10.5f before
        // formatting.
        accountLeftMoney.setText(context.getResources().getString(R.string.balance_, (TextFormat.formatMoney(userResidue / 100f))));
        // Anchors to the root of its own inflated view at the bottom center. Since the size is
        // MATCH_PARENT, the sheet covers the window.
        showAtLocation(contentView.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onClick(View view) {
        // Row taps set the two checkboxes directly, and the checkbox listeners then keep them
        // exclusive.
        switch (view.getId()) {
            case R.id.account_balance_title:
                accountPayCheckBoxView.setChecked(true);
                wxPayCheckBoxView.setChecked(false);
                break;
            case R.id.wx_pay_title:
                accountPayCheckBoxView.setChecked(false);
                wxPayCheckBoxView.setChecked(true);
                break;
            // A tap on the backdrop dismisses at once, without the hide slide used for the back
            // key.
            case R.id.popup_content_layout:
                dismiss();
                break;
            case R.id.pay_click:
                // With pictures present, the checks below run only after the upload and template
                // save succeed (see saveTemplateFromServer). Without pictures, they run now and
                // templateId is sent as it stands.
                if (datas.size() > 0) {
                    saveTemplate();
                } else {
                    if (accountPayCheckBoxView.isChecked()) {
                        // Balance check in currency units. With userResidue 1050 and amount 10.5,
                        // 10.5 >= 10.5 passes, and with amount 10.51 the toast is shown instead.
                        if ((userResidue / 100.0) >= amount) {
                            switch (isSecurityPwd) {
                                case 0:
                                    // Built once and reused on later clicks.
                                    if (securityPwd_Null_lollipopDialog == null) {
                                        securityPwd_Null_lollipopDialog = new LollipopDialog.Builder(context)
                                                .setContent(R.string.set_payment_and_withdrawal_pwd2)
                                                .setPositiveButtonText(R.string.go_to_set)
                                                .setNegativeButtonText(R.string.cancel)
                                                .setCancelable(true)
                                                .setDialogListener(buttonId -> {
                                                    // The positive button closes the prompt and this
                                                    // popup, then opens the password screen with
                                                    // isForgetPassword set to true.
                                                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                        securityPwd_Null_lollipopDialog.dismiss();
                                                        dismiss();
                                                        Intent intent = new Intent(context, PaymentAndWithdrawalPwdActivity.class);
                                                        intent.putExtra("isForgetPassword", true);
                                                        context.startActivity(intent);
                                                    }
                                                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                        securityPwd_Null_lollipopDialog.dismiss();
                                                    }
                                                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                        securityPwd_Null_lollipopDialog.dismiss();
                                                    }
                                                })
                                                .build();
                                    }
                                    securityPwd_Null_lollipopDialog.show();
                                    break;
                                case 1:
                                    CharSequence hint = "给小伙伴发红包";
                                    // On a successful entry the password is stored in payPwd
                                    // before startPayment, because getPaymentResultFromServer
                                    // reads it from that field.
                                    PaymentPwdVerifyDialog paymentPwdVerifyDialog = new PaymentPwdVerifyDialog(context, hint, amount, userResidue / 100.0, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE);
                                    paymentPwdVerifyDialog.setOnInputSuccessListener((type, password) -> {
                                        payPwd = password;
                                        startPayment();
                                    })
                                            .show();
                                    break;
                            }
                        } else {
                            Toast.makeText(context, "账户余额不足，请选择其他支付方式", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any state where the balance box is unchecked takes this route. It pays
                        // only when a phone number is bound; otherwise it opens the binding screen
                        // and sends nothing.
                        if (isPhoneNum) {
                            startPayment();
                        } else {
                            context.startActivity(new Intent(context, BindPhoneNumActivity.class));
                        }
                    }
                }
                break;
        }
    }

    private void saveTemplate() {
        // Reuses the stored loading dialog and builds one with the saving hint only when none
        // exists yet.
        if (progress == null) {
            progress = new TszLoadingDialog.Builder(context)
                    .setCancelable(false)
                    .setHint(R.string.saveing_template)
                    .build();
        }
        progress.show();

        ArrayList<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
        if (datas.size() > 0) {
            for (int i = 0; i < datas.size(); i++) {
                // Paths that already start with "http" are treated as uploaded and skipped. Only
                // local paths are sent, each as a part named "files".
                if (!datas.get(i).getPath().startsWith("http")) {
                    files.add(new MultipartJSONObjectRequest.FileModel("files", datas.get(i).getPath()));
                }
            }
            if (files.size() > 0) {
                HashMap<String, String> params = new HashMap<>();
                // The upload request is sent with type "13" and request code 0.
                params.put("type", "13");
                ((PrivatemsgRedpacketActivity) context).addUploadRequest(Url.UPLOAD_MORE_FILE, params, files,
                        0, (response, requestCode) -> {

                            // On success the loading dialog is dismissed before the template save.
                            // saveTemplateFromServer does not show it again, but it dismisses the
                            // stored dialog when its own response arrives.
                            if (response.optBoolean("success", false)) {
                                progress.dismiss();
                                JSONArray data = response.optJSONArray("data");
                                int next = 0;
                                for (int i = 0; i < data.length(); i++) {
                                    for (int j = next; j < datas.size(); j++) {
                                        // The outer index i walks the returned "data" array, while
                                        // j walks datas from the item after the last one filled.
                                        // The i-th returned url goes to the next item in datas
                                        // that still holds a local path, in upload order.
                                        if (!datas.get(j).getPath().startsWith("http")) {
                                            datas.get(j).setPath(data.optJSONObject(i).optString("url"));
                                            next = j + 1;
                                            break;
                                        }
                                    }
                                }
                                this.saveTemplateFromServer();
                            } else {
                                // A failed upload ends the flow here, and no template is saved.
                                progress.dismiss();
                            }
                        });
            } else {
                // Every picture already has an http path, so the template is saved without an
                // upload.
                saveTemplateFromServer();
            }
        }
    }

    private void startPayment() {
        // A new dialog with the payment hint is built on every call and replaces the stored one,
        // so later callbacks dismiss this one.
        progress = new TszLoadingDialog.Builder(context)
                .setCancelable(false)
                .setHint(R.string.payment_ing)
                .build();
        progress.show();

        // Pay type 3 is sent for the balance and 1 for the other route. The response handler
        // checks the checkbox again rather than this number.
        if (accountPayCheckBoxView.isChecked()) {
            getPaymentResultFromServer(3);
        } else {
            getPaymentResultFromServer(1);
        }
    }

    /**
     * This is step one of the paid flow. It saves a type-5 template with fixed greeting texts and
     * the picture urls joined by commas, for example "a.jpg,b.jpg". The returned id is kept in
     * templateId for the send request. On failure the loading dialog is dismissed.
     */
    private void saveTemplateFromServer() { //第一步,先保存模版
        HashMap<String, String> params = new HashMap<>();
        // userId comes from the current login model and is sent as decimal text.
        params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
        params.put("templateType", "5");
        params.put("title", "恭喜发财，大吉大利!");
        params.put("brandContent", "恭喜发财，大吉大利!");
        params.put("extensionSub", "恭喜发财，大吉大利!");
        params.put("picFlag", "1");

        StringBuilder sbPicUrl = new StringBuilder();
        for (int i = 0; i < datas.size(); i++) {
            if (i == datas.size() - 1) {
                sbPicUrl.append(datas.get(i).getPath());
            } else {
                sbPicUrl.append(datas.get(i).getPath());
                sbPicUrl.append(",");
            }
        }
        // Items are joined in datas order, so the order of the uploaded urls matches the order of
        // the pictures.
        params.put("picUrls", sbPicUrl.toString());

        ((PrivatemsgRedpacketActivity) context).addRequest(Url.SAVE_TEMPLATE_INFO, params, 1, (response, requestCode) -> {
            if (response.optBoolean("success")) {
                // optInt yields 0 when "data" is missing or not a number, and that 0 is then sent
                // as templateId.
                templateId = response.optInt("data");
                progress.dismiss();
                // Repeats the pay-click checks from onClick, now that templateId is set, so a
                // change to one copy needs the same change in the other.
                if (accountPayCheckBoxView.isChecked()) {
                    //检验账户余额是否足够
                    if ((userResidue / 100.0) >= amount) {
                        switch (isSecurityPwd) {
                            case 0:
                                if (securityPwd_Null_lollipopDialog == null) {
                                    securityPwd_Null_lollipopDialog = new LollipopDialog.Builder(context)
                                            .setContent(R.string.set_payment_and_withdrawal_pwd2)
                                            .setPositiveButtonText(R.string.go_to_set)
                                            .setNegativeButtonText(R.string.cancel)
                                            .setCancelable(true)
                                            .setDialogListener(buttonId -> {
                                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                    securityPwd_Null_lollipopDialog.dismiss();
                                                    dismiss();
                                                    Intent intent = new Intent(context, PaymentAndWithdrawalPwdActivity.class);
                                                    intent.putExtra("isForgetPassword", true);
                                                    context.startActivity(intent);
                                                }
                                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                    securityPwd_Null_lollipopDialog.dismiss();
                                                }
                                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                    securityPwd_Null_lollipopDialog.dismiss();
                                                }
                                            })
                                            .build();
                                }
                                securityPwd_Null_lollipopDialog.show();
                                break;
                            case 1:
                                CharSequence hint = "给小伙伴发红包";
                                // Here userResidue / 100.0 keeps the fraction of the balance shown
                                // in the password dialog. For example, 1050 becomes 10.5, as on
                                // the onClick path.
                                PaymentPwdVerifyDialog paymentPwdVerifyDialog = new PaymentPwdVerifyDialog(context, hint, amount, userResidue / 100.0, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE);
                                paymentPwdVerifyDialog.setOnInputSuccessListener((type, password) -> {
                                    payPwd = password;
                                    startPayment();
                                })
                                        .show();
                                break;
                        }
                    } else {
                        Toast.makeText(context, "账户余额不足，请选择其他支付方式", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (isPhoneNum) {
                        startPayment();
                    } else {
                        context.startActivity(new Intent(context, BindPhoneNumActivity.class));
                    }
                }
            } else {
                // A failed save only closes the loading dialog, and no payment is attempted.
                progress.dismiss();
            }
        });
    }

    private void getPaymentResultFromServer(int payType) {

        HashMap<String, String> pms = new HashMap<>();
        // Builds the send request from the stored fields, so show() and, on the picture route, the
        // template save must already have set them.
        pms.put("userId", "" + TszApplication.getInstance().getLoginModel().id);

        pms.put("payType", "" + payType);
        pms.put("amount", "" + amount);

        // Door 1 or 2 marks the send as a group send; any other door value sends "0".
        if (door == 1 || door == 2) {
            pms.put("isGroup", "1");
        } else {
            pms.put("isGroup", "0");
        }
        pms.put("templateId", "" + templateId);
        pms.put("content", content);
        // String concatenation turns a null password into the text "null", which is what the WX
        // route sends.
        pms.put("payPwd", "" + payPwd);

        // Only doors 0 and 1 include groupId and acceptId; door 2 sends neither.
        if (door == 0 || door == 1) {
            pms.put("groupId", "" + groupId);
            pms.put("acceptId", "" + personalId);
        }

        ((PrivatemsgRedpacketActivity) context).addRequest(Url.PRIVATE_MSG_REDPACKET_SEND, pms, 0, (response, requestCode) -> {

            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // id is the created send's id. It is passed on to the share screen and the
                    // order confirmation.
                    int id = data.optInt("id");  //发红包ID
                    String codeStr = data.optString("code");
                    // The code must be an integer string. optString gives an empty string when the
                    // key is missing, and parseInt then throws before either branch runs.
                    int code = Integer.parseInt(codeStr);
                    // The route is chosen from the checkbox state when the response arrives, not
                    // from the payType argument.
                    if (wxPayCheckBoxView.isChecked()) { //微信支付

                        String partnerId = data.optString("partnerId");
                        String prepayId = data.optString("prepayId");
                        String orderId = data.optString("orderId");
                        // partnerId and prepayId from the response are handed to the WX pay
                        // helper. orderId is kept for the confirmation call made after ERR_OK.
                        WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, resp -> {
                            // Success, cancel and a generic failure all close the loading dialog.
                            switch (resp.errCode) {
                                case BaseResp.ErrCode.ERR_OK:
                                    progress.dismiss();
                                    // Only a successful WX payment is confirmed with the server,
                                    // and it passes on the send id and the original payType.
                                    orderReturnFromServer(id, orderId, payType);
                                    break;
                                case BaseResp.ErrCode.ERR_USER_CANCEL:
                                    progress.dismiss();
                                    Toast.makeText(context, R.string.not_pay, Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    progress.dismiss();
                                    Toast.makeText(context, R.string.pay_failed, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        });
                    } else { //余额支付

                        // The result code decides the next step on the balance route: 0 success, 1
                        // wrong password, 4 a server message followed by a retry, and any other
                        // value just closes the loading dialog.
                        switch (code) {
                            case 0: //支付成功；

                                // Door 2 opens the share screen with the new id as redPoolId and
                                // door extra 1, using a fade transition. Other doors broadcast a
                                // refresh and finish the host activity.
                                if (door == 2) {
                                    progress.dismiss();
                                    context.startActivity((new Intent(context, SharePrivateRedActivity.class))
                                            .putExtra("groupId", groupId)
                                            .putExtra("redPoolId", id)
                                            .putExtra("door", 1)
                                            .putExtra("payType", payType)
                                    );
                                    ((PrivatemsgRedpacketActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                } else {
                                    progress.dismiss();
                                    context.sendBroadcast(new Intent("com.quatanor.tsz.sendPrivateRedRefresh"));
                                    ((PrivatemsgRedpacketActivity) context).finish();
                                }

                                break;
                            case 1: //支付密码错误，显示错误提示，提供重新支付功能（弹出支付密码输入框，提交后再次请求支付）

                                progress.dismiss();
                                // Built once and reused. Its negative button retries and its
                                // positive button opens the password screen.
                                if (securityPwd_Wrong_lollipopDialog == null) {
                                    securityPwd_Wrong_lollipopDialog = new LollipopDialog.Builder(context)
                                            .setContent(R.string.pwd_error_lock)
                                            .setPositiveButtonText(R.string.forget_pwdd)
                                            .setNegativeButtonText(R.string.retry)
                                            .setCancelable(true)
                                            .setDialogListener(buttonId -> {
                                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                    securityPwd_Wrong_lollipopDialog.dismiss();
                                                    Intent intent = new Intent(context, PaymentAndWithdrawalPwdActivity.class);
                                                    intent.putExtra("isForgetPassword", true);
                                                    context.startActivity(intent);
                                                }
                                                // Retry asks for the password again and starts a new
                                                // payment with it, which builds a new loading
                                                // dialog.
                                                if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {

                                                    CharSequence hint = "给小伙伴发红包";
                                                    PaymentPwdVerifyDialog paymentPwdVerifyDialog = new PaymentPwdVerifyDialog(context, hint, amount, userResidue / 100.0, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE);
                                                    paymentPwdVerifyDialog.setOnInputSuccessListener((type, password) -> {
                                                        payPwd = password;
                                                        startPayment();
                                                    })
                                                            .show();
                                                }
                                                // Closes the dialog only on the cancel button id,
                                                // which is a separate id from the negative retry
                                                // button.
                                                if (buttonId == LollipopDialog.ButtonId.BUTTON_CANCEL) {
                                                    securityPwd_Wrong_lollipopDialog.dismiss();
                                                }
                                            })
                                            .build();
                                }
                                securityPwd_Wrong_lollipopDialog.show();
                                break;
                            // Shows the server's msg text, then asks for the password again so the
                            // user can retry right away.
                            case 4:
                                progress.dismiss();
                                String msg = data.optString("msg");
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                CharSequence hint = "给小伙伴发红包";
                                PaymentPwdVerifyDialog paymentPwdVerifyDialog = new PaymentPwdVerifyDialog(context, hint, amount, userResidue / 100.0, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE);
                                paymentPwdVerifyDialog.setOnInputSuccessListener((type, password) -> {
                                    payPwd = password;
                                    startPayment();
                                })
                                        .show();
                                break;
                            default:
                                progress.dismiss();
                                break;
                        }
                    }
                }
            } else {
                // A response without success only closes the loading dialog.
                progress.dismiss();
            }

        });
    }

    /**
     * Confirms a WX payment by its order id. The loading dialog is dismissed again here even
     * though the ERR_OK branch already dismissed it.
     */
    private void orderReturnFromServer(int id, String payOrderId, int payType) {
        progress.dismiss();
        HashMap<String, String> params = new HashMap<>();
        params.put("payOrderId", "" + payOrderId);
        // redPoolId is always sent as "0" here, while the id argument is used only for the share
        // screen.
        params.put("redPoolId", "0");
        ((PrivatemsgRedpacketActivity) context).addRequest(Url.APPRENTICE_ORDER_RETURN, params, 0, (response, requestCode) -> {
            // On success it routes like result code 0 on the balance route. On failure nothing
            // more happens, and no message is shown.
            if (response.optBoolean("success", false)) {
                if (door == 2) {
                    context.startActivity((new Intent(context, SharePrivateRedActivity.class))
                            .putExtra("groupId", groupId)
                            .putExtra("redPoolId", id)
                            .putExtra("door", 1)
                            .putExtra("payType", payType)
                    );
                    ((PrivatemsgRedpacketActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // The refresh broadcast is sent before the host activity finishes, so
                    // listeners can update their lists.
                    context.sendBroadcast(new Intent("com.quatanor.tsz.sendPrivateRedRefresh"));
                    ((PrivatemsgRedpacketActivity) context).finish();
                }
            }
        });
    }

}
