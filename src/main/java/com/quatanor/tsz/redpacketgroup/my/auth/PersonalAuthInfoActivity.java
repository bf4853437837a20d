/*
 * Loads the user's personal real-name certification record from the server and shows the ID
 * number, name, three ID-card photos and audit status. checkIntent supplies groupId, and onCreate
 * builds the views and starts the first load. The progress view's reload and onActivityResult both
 * call getDataFromServer again. The fetched name, card number, phone and picture URLs are kept in
 * fields, so changeAuthInfo can pass them to PersonalAuthActivity for editing.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看实名认证信息页
 */
public class PersonalAuthInfoActivity extends BaseActivity {
	public static final String PARAM_GROUP_ID_INTEGER = "groupId";

	/**
	 * Read from the launching Intent in checkIntent; zero makes getDataFromServer return without
	 * sending anything.
	 */
	private int groupId;
	/**
	 * Filled only by a successful load; until then they are null, and changeAuthInfo passes those
	 * nulls on.
	 */
	private String cardNo, userName, phone;
	private List<String> pics;
	private ImageView idCardIPImageView, idCardINImageView, idCardIHImageView;
	private TszProgress progress;
	private TextView idCardView, fullNameView, statusView;
	private View bottomBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.personal_auth_info);
		setContentView(R.layout.activity_personal_auth_info);

		initView();

		progress.loading();
		getDataFromServer();
	}

	private void initView() {
		idCardIPImageView = (ImageView) findViewById(R.id.id_card_ip_image);
		// The view's width is only known after layout, so this sizing is posted to run then; each
		// of the three images gets a height equal to its width, making it square.
		idCardIPImageView.post(() -> {
			idCardIPImageView.getLayoutParams().height = idCardIPImageView.getWidth();
			idCardIPImageView.requestLayout();
		});
		idCardINImageView = (ImageView) findViewById(R.id.id_card_in_image);
		idCardINImageView.post(() -> {
			idCardINImageView.getLayoutParams().height = idCardINImageView.getWidth();
			idCardINImageView.requestLayout();
		});
		idCardIHImageView = (ImageView) findViewById(R.id.id_card_ih_image);
		idCardIHImageView.post(() -> {
			idCardIHImageView.getLayoutParams().height = idCardIHImageView.getWidth();
			idCardIHImageView.requestLayout();
		});

		progress = (TszProgress) findViewById(R.id.progress);
		progress.setOnReloadListener(() -> getDataFromServer());

		idCardView = (TextView) findViewById(R.id.id_card);
		fullNameView = (TextView) findViewById(R.id.full_name);
		statusView = (TextView) findViewById(R.id.auth_status);
		bottomBar = findViewById(R.id.bottom_bar);
	}

	/**
	 * When groupId is 0 it returns at once and the progress view stays in its loading state. A
	 * response with success true but no data object still ends in loadingSuccess, with the views
	 * left unchanged.
	 */
	final void getDataFromServer() {
		if (groupId == 0) {
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("groupId", "0");

		addRequest(Url.GET_PERSONCERTIFICATION_INFO, params, 0, (response, requestCode) -> {
			if (response.optBoolean("success", false)) {
				JSONObject data = response.optJSONObject("data");

				if (data != null) {
					cardNo = data.optString("cardNo", "");
					idCardView.setText(getString(R.string.id_card_, cardNo));

					userName = data.optString("userName", "");
					fullNameView.setText(getString(R.string.full_name_, userName));

					phone = data.optString("phone", "");

					pics = new ArrayList<>();
					JSONArray cardPicUrl = data.optJSONArray("cardPicUrl");

					if (cardPicUrl != null) {
						// optString with a fallback turns null entries into empty strings, so pics
						// always has one entry per array slot.
						for (int i = 0; i < cardPicUrl.length(); i++) {
							pics.add(cardPicUrl.optString(i, ""));
						}
					}

					// The pictures are placed by position 0, 1 and 2. With fewer than three URLs,
					// get throws and the catch swallows it, so the remaining images stay unset;
					// for example, two URLs fill only the first two views.
					try {
						MediaUtil.displayImage(pics.get(0), idCardIPImageView);
						MediaUtil.displayImage(pics.get(1), idCardINImageView);
						MediaUtil.displayImage(pics.get(2), idCardIHImageView);
					} catch (Exception ignored) {}

					// optInt yields 0 when the key is absent. For 0, or any value other than 1 to
					// 3, the status text and bottom bar keep whatever they showed before.
					int auditState = data.optInt("auditState");

					switch (auditState) {
						case 1:
							statusView.setText(R.string.personal_auth_status1);
							bottomBar.setVisibility(View.GONE);
							break;
						case 2:
							statusView.setText(R.string.personal_auth_status2);
							bottomBar.setVisibility(View.VISIBLE);
							break;
						case 3:
							statusView.setText(R.string.personal_auth_status3);
							bottomBar.setVisibility(View.VISIBLE);
							break;
					}
				}

				progress.loadingSuccess();
			} else {
				progress.loadingFailed();
			}
		});
	}

	/**
	 * Opens PersonalAuthActivity in change mode with request code 0, prefilled with the last
	 * loaded values. The cast holds because pics is only ever created as an ArrayList, and it is
	 * null before the first load.
	 */
	public void changeAuthInfo(View view) {
		startActivityForResult(new Intent(this, PersonalAuthActivity.class)
				.putExtra(PARAM_GROUP_ID_INTEGER, groupId)
				.putExtra("isChangeMode", true)
				.putExtra("fullName", userName)
				.putExtra("idCard", cardNo)
				.putExtra("phone", phone)
				.putExtra("picList", (ArrayList<String>) pics)
		, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on any return, whatever the request or result code, so the page shows whatever
		// was changed there.
		progress.loading();
		getDataFromServer();
	}

	@Override
	public boolean checkIntent(Intent intent) {
		// Returns false when the extra is missing or zero.
		groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);

		if (groupId == 0) {
			return false;
		}

		return true;
	}
}
