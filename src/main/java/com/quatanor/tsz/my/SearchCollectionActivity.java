/*
 * Runs a search over the user's red-packet collections with an animated entry and exit. Once laid
 * out, a background thread posts twelve timed messages to a main-thread handler that slides the
 * search bar up and widens the cancel button, while the content fades in. A search action passes
 * the keyword to the adapter and resets the list, and refresh and load-more requests page through
 * results using startIndex. Back clears input and runs the same twelve steps in reverse, then
 * finishes.
 */
package com.quatanor.tsz.my;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.RedCollectionModel;

import extra.view.xlistview.XListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCollectionActivity extends RootActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Used both to select the request in CollectionItemFromServer and as the request code matched
	 * in onResponse.
	 */
	private final int COLLECTIONRESPONSE = 1;
	private View searchLayout;
	private XListView listview;
	private ArrayList<RedCollectionModel> list;
	private BaseAdapter adapter;
	private String kwd;
	private TextView cancelView;
	private EditText searchView;
	private View contentLayout;

	/**
	 * Paging cursor: 0 requests the first page, and later values come from the server's
	 * nextStartIndex.
	 */
	private long startIndex;

	private Handler showAnimationHandler;
	private int actionBarHeight = 0;
	private int cancelViewWidth = 0;
	/**
	 * Per-message increments, each one twelfth of the distance; for example, an action bar height
	 * of 144 px gives searchLayoutStep = 12.
	 */
	private int searchLayoutStep = 0;
	private int cancelViewStep = 0;
	private Handler hideAnimationHandler;
	private InputMethodManager imm;
	public static final int COLLECION_DETIAL_RESULT_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchcollection);
		if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT)
			setupStatusBarColorView();
		initData();
		initView();

	}

	private void initData() {
		// Message contents are ignored; each message moves the bar up by searchLayoutStep and widens
		// cancel by cancelViewStep, clamping at 0 and the full width. Focus and the soft keyboard are
		// only requested on the message that clamps the margin to 0.
		showAnimationHandler = new Handler(msg -> {
			RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) searchLayout.getLayoutParams();
			if (slp.topMargin - searchLayoutStep > 0) {
				slp.topMargin -= searchLayoutStep;
			} else {
				slp.topMargin = 0;
				searchView.requestFocus();
				imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
			}
			searchLayout.setLayoutParams(slp);
			LinearLayout.LayoutParams clp = (android.widget.LinearLayout.LayoutParams) cancelView
					.getLayoutParams();
			if (clp.width + cancelViewStep < cancelViewWidth) {
				clp.width += cancelViewStep;
			} else {
				clp.width = cancelViewWidth;
			}
			cancelView.setLayoutParams(clp);
			return true;
		});
		// A message with what 0 is the final signal and finishes without a transition; any other
		// value undoes one show step, clamping at actionBarHeight and zero width.
		hideAnimationHandler = new Handler(msg -> {
			if (msg.what == 0) {
				finish();
				overridePendingTransition(0, 0);
			} else {
				RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) searchLayout.getLayoutParams();
				if (slp.topMargin + searchLayoutStep < actionBarHeight) {
					slp.topMargin += searchLayoutStep;
				} else {
					slp.topMargin = actionBarHeight;
				}
				searchLayout.setLayoutParams(slp);
				LinearLayout.LayoutParams clp = (android.widget.LinearLayout.LayoutParams) cancelView
						.getLayoutParams();
				if (clp.width - cancelViewStep > 0) {
					clp.width -= cancelViewStep;
				} else {
					clp.width = 0;
				}
				cancelView.setLayoutParams(clp);
			}
			return true;
		});
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onAttachedToWindow() {
		// Posted so views are measured first; read before layout, the cancel width would be 0 and
		// cancelViewStep would be 0 too. The full width is captured before collapsing the button, so
		// the show animation has a target to grow back to.
		searchLayout.post(() -> {
			searchView.clearFocus();
			cancelViewWidth = cancelView.getWidth();
			actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
			searchLayoutStep = (actionBarHeight + 11) / 12;
			cancelViewStep = (cancelViewWidth + 11) / 12;
			LinearLayout.LayoutParams clp = (android.widget.LinearLayout.LayoutParams) cancelView
					.getLayoutParams();
			clp.width = 0;
			cancelView.setLayoutParams(clp);
			startShowAnimation();
		});
	}

	private void startShowAnimation() {
		// The layout changes run on the main thread through the handler; this thread only paces
		// twelve messages about 17 ms apart, roughly matching the 200 ms fade.
		new Thread(() -> {
			for (int i = 0; i < 12; i++) {
				showAnimationHandler.sendEmptyMessage(200);
				SystemClock.sleep(17);
			}
			SystemClock.sleep(17);
		}).start();

		AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setDuration(200);
		fadeInAnimation.setFillAfter(true);
		contentLayout.startAnimation(fadeInAnimation);
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancle:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the activity stays open until the what 0 message
		// arrives after the twelve hide steps.
		searchView.setText("");
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		new Thread(() -> {
			for (int i = 0; i < 12; i++) {
				hideAnimationHandler.sendEmptyMessage(200);
				SystemClock.sleep(17);
			}
			SystemClock.sleep(17);
			hideAnimationHandler.sendEmptyMessage(0);
		}).start();
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.setFillAfter(true);
		contentLayout.startAnimation(fadeOutAnimation);
	}
	
	/**
	 * Lays a status-bar-high view in the main colour over the top of the content; onCreate only
	 * calls it on SDK 19 and above.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBarColorView() {
        View statusBarColorView = new View(this);
        statusBarColorView.setBackgroundResource(R.color.color_main);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                TszApplication.getInstance().getStatusBarHeight());
        ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
        decorView.addView(statusBarColorView, params);
    }

	private void initView() {
		contentLayout = findViewById(R.id.content_layout);
		searchLayout = findViewById(R.id.search_edit_layout);
		searchView = (EditText) findViewById(R.id.search_edit);
		searchView.setOnClickListener(this);
		listview = (XListView) findViewById(R.id.collect_listview);
		// Load-more stays off until a response reports a further page.
		listview.setPullLoadEnable(false);
		listview.setXListViewListener(this);
		list = new ArrayList<>();
		adapter = new RedCollectionAdapter(this, list);
		listview.setAdapter(adapter);
		cancelView = (TextView) findViewById(R.id.cancle);
		cancelView.setOnClickListener(this);
		// Only the search action consumes the event. The trimmed keyword is handed to the adapter
		// by invoking a declared setKwd(String) on its runtime class; if that lookup or call
		// fails, the trace is printed and the search still proceeds. An empty keyword leaves the
		// current list untouched.
		searchView.setOnEditorActionListener((v, actionId, event) -> {
			boolean isEnterPressed = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				kwd = searchView.getText().toString().trim();
				try {
					Class<? extends BaseAdapter> clazz = adapter.getClass();
					Method method = clazz.getDeclaredMethod("setKwd", String.class);
					method.setAccessible(true);
					method.invoke(adapter, kwd);
				} catch (Exception e) {
					e.printStackTrace();
				}

				isEnterPressed = true;
				if (!"".equals(kwd)) {
					list.clear();
					adapter.notifyDataSetChanged();
					listview.loading();
				}
			}
			return isEnterPressed;
		});
	}

	/**
	 * Sends nothing when the user is not logged in. The keyword sent is read from the text field
	 * at request time.
	 */
	private void CollectionItemFromServer(int what) {
		switch (what) {
		case COLLECTIONRESPONSE:
			if (TszApplication.getInstance().isLogin()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", TszApplication.getInstance().getLoginModel().id);
				map.put("startIndex", startIndex + "");
				map.put("kwd", searchView.getText().toString());
				addRequest(Url.USER_REDFAV_INFO, map, COLLECTIONRESPONSE);
			}
			break;
		}
	}

	@Override
	public void onResponse(JSONObject response, int requestCode) {
		switch (requestCode) {
		case COLLECTIONRESPONSE:
			if (startIndex == 0) {
				listview.postDelayed(() -> {
					listview.stopRefresh();
					listview.stopLoadMore();
				},
						1000);

			} else {
				listview.stopLoadMore();
			}

			if (startIndex == 0) {
				list.clear();
				adapter.notifyDataSetChanged();
			}
			if (response.optBoolean("success")) {
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					JSONArray dataList = data.optJSONArray("dataList");
					if (dataList != null) {
						for (int i = 0; i < dataList.length(); i++) {
							JSONObject object = dataList.optJSONObject(i);
							RedCollectionModel redCollectionModel = new RedCollectionModel(object);
							list.add(redCollectionModel);
						}
					}
					startIndex = data.optLong("nextStartIndex", 0);
				}
				if (startIndex == 0 || startIndex == -1) {
					listview.setPullLoadEnable(false);
				} else {
					listview.setPullLoadEnable(true);
				}
				adapter.notifyDataSetChanged();
			}
			// Runs whether or not the response succeeded, so the no-result text can appear after a
			// failure.
			listview.updateStatus(getString(R.string.search_no_result));
			break;
		}
		super.onResponse(response, requestCode);
	}

	@Override
	public void onRefresh() {
		startIndex = 0;
		CollectionItemFromServer(COLLECTIONRESPONSE);
	}

	@Override
	public void onLoadMore() {
		CollectionItemFromServer(COLLECTIONRESPONSE);

	}

	@Override
	protected int[] getThisActivityFinishAnimation() {
		return new int[] { R.anim.extra_lollipopdialog_fade_in, R.anim.extra_lollipopdialog_fade_out };
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case COLLECION_DETIAL_RESULT_CODE:
			onRefresh();
			sendBroadcast(new Intent(RedCollectionActivity.REFRESH_COLLECTIONDATA_BROADCAST));
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean checkIntent(Intent intent) {
		if (!TszApplication.getInstance().isLogin()) {
			startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
		}
		return true;
	}
}
