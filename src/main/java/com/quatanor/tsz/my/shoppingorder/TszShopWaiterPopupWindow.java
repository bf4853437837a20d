/*
 * Shows a popup list of shop waiters built from the list handed to the constructor; tapping a row
 * opens a chat screen for that waiter and closes the popup. show places the popup relative to an
 * anchor view in one of three modes and grows the list into view, while the overridden dismiss
 * first collapses the list and only closes the window when that animation ends. The adapter reads
 * the same waiter list and context the popup stores, and each row keeps its waiter in a holder so
 * the click handler knows whom to open.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.CircleImageView;

import java.util.ArrayList;

public class TszShopWaiterPopupWindow extends PopupWindow {
	private final RelativeLayout contentView;
	private Context context;
	private final ListView listView;
	private ArrayList<WaiterInfoModel> shopWaiterInfoDatas;

	public TszShopWaiterPopupWindow(Context context, ArrayList<WaiterInfoModel> shopWaiterInfoDatas) {
		super(context, null, 0);
		this.context = context;
		this.shopWaiterInfoDatas = shopWaiterInfoDatas;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = (RelativeLayout) inflater.inflate(R.layout.popupwindow_find_waiter, null);
		setContentView(contentView);
		// Taps on the root layout around the list go through the animated dismiss, not an instant
		// close.
		contentView.setOnClickListener(view -> {
			dismiss();
		});

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A non-null background with focus on lets outside touches and the back key close the
		// popup through the dismiss override below.
		setBackgroundDrawable(new ColorDrawable());
        listView = (ListView) contentView.findViewById(R.id.list_view);
		ChatShopServiceAdapter adapter = new ChatShopServiceAdapter();
		listView.setAdapter(adapter);

    }

	@Override
	public void dismiss() {
		// Fades and collapses the list over 500 ms; the window itself closes only in
		// onAnimationEnd, so it stays on screen while the list shrinks.
		AnimationSet hideSet = new AnimationSet(true);
		hideSet.setDuration(500);
		hideSet.setInterpolator(new DecelerateInterpolator());

		AlphaAnimation hideAlpha = new AlphaAnimation(1, 0);
		hideSet.addAnimation(hideAlpha);

		// Width stays at 1 while height goes from 1 to 0, pivoting on the horizontal centre and
		// the bottom edge, so the list folds down toward the anchor.
		ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
		hideSet.addAnimation(scaleAnim);

		hideSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Goes to PopupWindow.dismiss directly; calling dismiss here would start the hide
				// animation again and never close.
				superDismiss();
			}
		});

		listView.startAnimation(hideSet);
	}

	/**
	 * Mode 1 keeps the anchor's x with width anchor+20; mode 2 uses 1.6 times the anchor width and
	 * shifts left by two anchor widths; other values show at screen origin. Example: anchor 100x40
	 * at (300, 800) gives width 120 at (300, 760) in mode 1, width 160 at (100, 760) in mode 2.
	 */
	public void show(View anchor, int x) {
		final int[] arr = new int[2];
		anchor.getLocationOnScreen(arr);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		// The bottom margin lifts the list clear of the anchor by its height plus a small gap.
		params.bottomMargin = anchor.getHeight() + context.getResources().getDimensionPixelSize(R.dimen.margin_small_size);
		listView.setVisibility(View.INVISIBLE);
		if(x==1){
			// Width and showAtLocation run in a later pass of the anchor's message queue, after
			// the grow animation below has been attached.
			anchor.post(() -> {
				params.width = anchor.getWidth()+20;
				listView.setLayoutParams(params);
				showAtLocation(anchor, Gravity.NO_GRAVITY,arr[0],arr[1] - anchor.getHeight());
			});
		}else if(x==2){
			anchor.post(() -> {
				params.width = (int) (anchor.getWidth() * 1.6);
				listView.setLayoutParams(params);
				Log.d("locationXXXXXX",arr[0]+", "+arr[1]);
				showAtLocation(anchor, Gravity.NO_GRAVITY,arr[0]-anchor.getWidth()*2,arr[1] - anchor.getMeasuredHeight());
			});
		}else{
			anchor.post(() -> showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0));
		}

		// Mirror of the hide animation: 150 ms, height from 0 to 1 around the same bottom pivot.
		AnimationSet inSet = new AnimationSet(true);
		inSet.setDuration(150);
		inSet.setInterpolator(new AccelerateInterpolator());

		AlphaAnimation showAlpha = new AlphaAnimation(0, 1);
		inSet.addAnimation(showAlpha);

		ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
		inSet.addAnimation(scaleAnim);

		inSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Clicks stay off while the list grows. They are turned back on in
				// onAnimationEnd once the list has finished growing.
				listView.setClickable(false);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listView.setClickable(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				listView.setClickable(true);
			}
		});
		listView.startAnimation(inSet);
		listView.setVisibility(View.VISIBLE);

	}

	/**
	 * Gives the anonymous listener in dismiss a way to call the superclass method.
	 */
	private void superDismiss() {
		super.dismiss();
	}

	/**
	 * Binds one row per waiter and handles row clicks itself.
	 */
	private class ChatShopServiceAdapter extends BaseAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			return shopWaiterInfoDatas.size();
		}

		@Override
		public Object getItem(int i) {
			return shopWaiterInfoDatas.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = View.inflate(context, R.layout.shop_waiter_item, null);
				vh.thumbView = (CircleImageView) view.findViewById(R.id.thumb_view);
				vh.waiterNameView = (TextView) view.findViewById(R.id.waiter_name);
				// The listener is set once per inflated row; the holder's data is rebound each
				// time, so a recycled row opens the waiter it now shows.
				view.setOnClickListener(this);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			WaiterInfoModel model = shopWaiterInfoDatas.get(i);
			vh.data = model;
			MediaUtil.displayImage(model.waiterPic, vh.thumbView);
			vh.waiterNameView.setText(context.getResources().getString(R.string.waiter_name,model.waiterName));
			SpannableString spString = new SpannableString(vh.waiterNameView.getText());
			ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
			// The span colours only the last waiterName.length() characters, so the formatted text
			// must end with the name; for 11 characters and a 3-letter name it covers 8 to 11.
			spString.setSpan(span, vh.waiterNameView.length()-model.waiterName.length(), vh.waiterNameView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			vh.waiterNameView.setText(spString);
			return view;
		}

		@Override
		public void onClick(View view) {
			ViewHolder vh = (ViewHolder) view.getTag();
			// Passes name, id and group of the tapped waiter plus a waiter flag of 1, then closes
			// the popup with its animation.
			context.startActivity(new Intent(context, ChatActivity.class).putExtra("personalName", vh.data.waiterName).putExtra("persionalId", vh.data.waiterId).putExtra("groupId",vh.data.groupId).putExtra("isWaiter",1));
			dismiss();
		}


		private class ViewHolder {
			private CircleImageView thumbView;
			private TextView waiterNameView;
			private WaiterInfoModel data;
		}
	}
}
