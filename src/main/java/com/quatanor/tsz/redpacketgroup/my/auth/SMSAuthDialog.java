/*
 * Dialog that sends an SMS code to the logged-in user's phone and reports the entered code once it
 * is four characters long. Tapping the get-code view calls getMobileCode, which sends the request
 * through the owning RootActivity. On success, a worker thread queues delayed messages that
 * mobileCodeHandler turns into a 60-second countdown on that view. The handler and the thread
 * share isWaitingMobileCode, and the thread skips queuing while a countdown is already running.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.TextWatcherImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 短信验证对话框
 */
public class SMSAuthDialog extends Dialog {
	private EditText mobileCodeEdit;
	private TextView getMobileCodeView;
	/**
	 * Bound to the looper of the thread that constructs the dialog, so messages sent from the
	 * worker thread update the views there.
	 */
	private Handler mobileCodeHandler;
	private boolean isWaitingMobileCode;
	private Context context;
	private InputMethodManager imm;

	public SMSAuthDialog(Context context, SMSAuthDialog.onInputSuccessListener listener) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		this.context = context;

		setContentView(R.layout.dialog_sms_auth);
		findViewById(R.id.close).setOnClickListener(v -> dismiss());
		// Not cancelable: the only ways out are the close view and a completed four-character
		// code.
		setCancelable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		TextView phoneNumberView = (TextView) findViewById(R.id.phone_number);
		phoneNumberView.setText(context.getString(R.string.phone_number_, TszApplication.getInstance().getLoginModel().phoneNumber));

		getMobileCodeView = (TextView) findViewById(R.id.get_mobile_code);
		getMobileCodeView.setOnClickListener(v -> getMobileCode(v));

		mobileCodeEdit = (EditText) findViewById(R.id.mobile_code);
		mobileCodeEdit.addTextChangedListener(new TextWatcherImpl() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires only when the text is exactly four characters long. The dialog is
				// dismissed first and then the code is handed to the listener; with a null
				// listener, typing never closes the dialog.
				if (listener != null && mobileCodeEdit.getText().toString().length() == 4) {
					dismiss();
					listener.onInputSuccess(mobileCodeEdit.getText().toString());
				}
			}
		});

		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mobileCodeHandler = new Handler(msg -> {
			// Message 0 starts waiting and disables the view, 1 shows arg1 seconds left, and 2
			// ends waiting and re-enables it. Messages 1 and 2 are ignored unless a wait is
			// active.
			switch (msg.what) {
				case 0:
					isWaitingMobileCode = true;
					getMobileCodeView.setEnabled(false);
					break;
				case 1:
					if (isWaitingMobileCode) {
						getMobileCodeView.setText(context.getString(R.string.seconds, msg.arg1));
					}

					break;
				case 2:
					if (isWaitingMobileCode) {
						isWaitingMobileCode = false;
						getMobileCodeView.setText(context.getString(R.string.reget_mobile_code));
						getMobileCodeView.setEnabled(true);
					}

					break;
			}

			return true;
		});
	}

	/**
	 * The view is disabled before the request and re-enabled when the response arrives, so
	 * repeated taps cannot send again during the round trip. context must be a RootActivity or the
	 * cast throws ClassCastException.
	 */
	final void getMobileCode(View v) {
		getMobileCodeView.setEnabled(false);
		String phoneNumber = TszApplication.getInstance().getLoginModel().phoneNumber + "";
		Map<String, String> params = new HashMap<>();
		params.put("cityId", "" + TszApplication.getInstance().getUserSelectedCityModel().id);
		params.put("mobileNum", phoneNumber);
		params.put("type", "5");

		((RootActivity) context).addRequest(Url.SEND_MOBILE_CODE, params, 0, (response, requestCode) -> {
			getMobileCodeView.setEnabled(true);

			if (response.optBoolean("success", false)) {
				new Thread(() -> {
					if (!isWaitingMobileCode) {
						mobileCodeHandler.sendEmptyMessage(0);

						// Ticks are scheduled ahead of time: i=60 at 0 ms, i=59 at 1000 ms, and so
						// on down to i=1 at 59000 ms. Message 2 at 60010 ms therefore lands just
						// after the last tick.
						for (int i = 60; i > 0; i--) {
							mobileCodeHandler.sendMessageDelayed(mobileCodeHandler.obtainMessage(1, i, 0), (60 - i) * 1000);
						}

						mobileCodeHandler.sendEmptyMessageDelayed(2, 60 * 1000 + 10);
					}
				}).start();
			}
		});

		// Runs right after the request is queued, not in its callback, so the keyboard opens while
		// the code is still on its way.
		mobileCodeEdit.requestFocus();
		imm.showSoftInput(mobileCodeEdit, 0);
	}

	@Override
	public void show() {
		super.show();
		// Once the dialog is showing, focus is moved to the request_focus view.
		findViewById(R.id.request_focus).requestFocus();
	}

	public interface onInputSuccessListener{
		void onInputSuccess(String mobileCode);
	}
}
