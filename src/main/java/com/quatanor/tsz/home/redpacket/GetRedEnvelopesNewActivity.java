/*
 * A red-packet detail screen that counts down before the user may go on to receive the packet.
 * checkIntent takes the detail model from the intent; onCreateContentLayout inflates the countdown
 * layout, binds data, reads the ad time from the model and starts a one-second Timer. Each tick
 * runs on the UI thread, lowers adTime and updates the button label. Once it drops below 1, the
 * label changes and the next_disable view is hidden. Tapping the button closes this screen and
 * opens ReceiveRedEnvelopeActivity.
 */
package com.quatanor.tsz.home.redpacket;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.model.RedPacketDetailModel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 名称：GetRedEnvelopesNewActivity 红包详情
 */
public class GetRedEnvelopesNewActivity extends AbstractRedPacketDetailActivity {
	/**
	 * 红包详情数据的Key
	 */
	public static final String PARAM_RED_PACKET_DETAIL_MODEL = "redPacketDetailModel";

	TextView nextView;
	int adTime;
	Timer mTimer;

	@Override
	public boolean checkIntent(Intent intent) {
		setModel((RedPacketDetailModel) intent.getSerializableExtra(PARAM_RED_PACKET_DETAIL_MODEL));
		setRedPoolId(0);
		// Returns false when the extra is absent.
		return getModel() != null;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key never reaches the base class here; other keys fall through to it.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);

	}

	@Override
	public View onCreateContentLayout() {
		View view = LayoutInflater.from(this).inflate(R.layout.preview_red_packet_countdown_layout, null);
		nextView = (TextView) view.findViewById(R.id.next);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
		// Scales 500 px of a 1080 px wide design: on a 720 px screen, 720 / 1080 * 500 gives 333.
		layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels / 1080.0 * 500.0);
		nextView.setLayoutParams(layoutParams);
		nextView.setOnClickListener(v -> {
			Intent mIntent = new Intent(this, ReceiveRedEnvelopeActivity.class);
			RedPacketDetailModel model = getModel();
			if (model != null) {
				// Extras go under the keys name, amout, brandcontent and headpic; with a null
				// model the next screen opens with none of them.
				mIntent.putExtra("name", model.getNickName());
				mIntent.putExtra("amout", model.getRedAmount());
				mIntent.putExtra("brandcontent", model.getBrandContent());
				mIntent.putExtra("headpic", model.getHeadPic());
			}
			finish();
			startActivity(mIntent);
		});
		findViewById(R.id.back).setVisibility(View.GONE);
		bindData();
		RedPacketDetailModel model = getModel();
		if (model != null) {
			// adTime stays 0 without a model, so the first tick already shows the receive label.
			adTime = model.getAdTime();
		}
		nextView.setText(getResources().getString(R.string.click_get_red, adTime));
		mTimer = new Timer();
		// Ticks every second starting one second from now; the timer is only cancelled at destroy,
		// so it keeps decrementing past zero.
		mTimer.schedule(task, 1000, 1000);

		return view;
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			runOnUiThread(() -> {
				adTime--;
				nextView.setText(getResources().getString(R.string.click_get_red, adTime));
				// Example: with adTime 3, ticks show 2 and 1, and at 0 the countdown text is
				// replaced by the receive label. Every later tick writes the countdown text and
				// then overwrites it again.
				if (adTime < 1) {
					nextView.setText(R.string.receive_red_envelope);
					findViewById(R.id.next_disable).setVisibility(View.GONE);
				}
			});
		}
	};
}
