/*
 * A full-screen prompt window for a called-number red packet that shows one of four messages with
 * a matching button label. The constructor builds the view, wires the close icon and the button to
 * dismiss, and places the close icon once layout has run. show picks the text from Type and, if
 * the window is not already showing, attaches it to the activity's decor view and fades the
 * background in. dismiss only starts a fade-out; the real dismissal runs when that animation ends.
 */
package com.quatanor.tsz.home.redpacket;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;

/**
 * 名称：FightRedPacketPromptPopupWindow 描述：叫号红包提示窗口
 */
public class FightRedPacketPromptPopupWindow extends PopupWindow {
	/**
	 * FightRedPacketPromptPopupWindow类型
	 */
	public static enum Type {
		/**
		 * 未开抢
		 */
		TYPE_NOT_FIGHTING,
		/**
		 * 未抢
		 */
		TYPE_NOT_FIGHT,
		/**
		 * 活动结束
		 */
		TYPE_FIGHT_END,
		/**
		 * 无红包
		 */
		TYPE_NO_REDPACKET,
	}

	public FightRedPacketPromptPopupWindow(Context context) {
		super(context, null, 0);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Height is the display height in pixels, and with clipping off the window may extend past
		// the screen edges.
		setHeight(context.getResources().getDisplayMetrics().heightPixels);
		setFocusable(true);
		// Style 0 turns off the window's own transition; fading is done by the background
		// animations instead.
		setAnimationStyle(0);
		setClippingEnabled(false);

		final View view = LayoutInflater.from(context).inflate(R.layout.fight_red_packet_prompt_popupwindow, null);

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Only the release of the back key is consumed; the press returns false and passes on.
		view.setOnKeyListener((view1, keyCode, keyEvent) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
			return false;
		});
		setContentView(view);

		closeView = view.findViewById(R.id.close);
		closeView.setOnClickListener(v -> dismiss());
		// 关闭按钮定位到内容区域的右上角
		view.post(() -> {
			// Runs after layout so getRight and getTop hold real values.
			View contentView = view.findViewById(R.id.content_layout);
			int r = contentView.getRight();
			int t = contentView.getTop();
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) FightRedPacketPromptPopupWindow.this.closeView
					.getLayoutParams();
			// Integer division comes first: for a 90 px wide icon and a right edge at 900, the
			// margin is 900 - 30*2 = 840, so a third of the icon sticks out past the right edge.
			// The top margin likewise lifts it by a third of its height.
			layoutParams.leftMargin = r - FightRedPacketPromptPopupWindow.this.closeView.getWidth() / 3 * 2;
			layoutParams.topMargin = t - FightRedPacketPromptPopupWindow.this.closeView.getHeight() / 3;
			FightRedPacketPromptPopupWindow.this.closeView.setLayoutParams(layoutParams);
		});

		textView = (TextView) view.findViewById(R.id.text);
		buttonView = (TextView) view.findViewById(R.id.button);
		buttonView.setOnClickListener(v -> dismiss());

		bgView = view.findViewById(R.id.bg);

		showAnimation = new AlphaAnimation(0.0F, 1.0F);
		showAnimation.setDuration(200L);
		showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		hideAnimation = new AlphaAnimation(1.0F, 0.0F);
		hideAnimation.setDuration(200L);
		hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		hideAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Calls PopupWindow's own dismiss, bypassing the override, which would only start
				// the fade again.
				FightRedPacketPromptPopupWindow.super.dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		// The close icon and the button both end up here; the window stays attached for the 200 ms
		// fade and is removed in onAnimationEnd.
		bgView.startAnimation(hideAnimation);
	}

	/**
	 * 显示
	 * 
	 * @param type Type
	 */
	public void show(Type type) {
		// Texts are set on every call, so calling show while visible just swaps the message.
		switch (type) {
		case TYPE_NOT_FIGHTING:
			textView.setText(R.string.fight_red_packet_prompt_hint3);
			buttonView.setText(R.string.i_know);
			break;
		case TYPE_NOT_FIGHT:
			textView.setText(R.string.fight_red_packet_prompt_hint2);
			buttonView.setText(R.string.fighting);
			break;
		case TYPE_FIGHT_END:
			textView.setText(R.string.fight_red_packet_prompt_hint1);
			buttonView.setText(R.string.i_know);
			break;
		case TYPE_NO_REDPACKET:
			textView.setText(R.string.fight_red_packet_prompt_hint4);
			buttonView.setText(R.string.i_know);
			break;
		default:
			break;
		}
		// A window that is already visible is updated in place, without reattaching or fading in
		// again.
		if (!isShowing()) {
			showAtLocation(getAnchorView(), Gravity.NO_GRAVITY, 0, 0);
			bgView.startAnimation(showAnimation);
		}
	}

	private View getAnchorView() {
		Context context = bgView.getContext();
		// Peels ContextWrapper layers, such as a theme wrapper around an Activity, until an
		// Activity is reached; if none is found, the background's root view is used as the anchor.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : bgView.getRootView();
	}

	// 关闭按钮
	private View closeView;
	// 文本
	private TextView textView;
	// 按钮
	private TextView buttonView;
	// 背景
	private View bgView;
	// 开始动画
	private Animation showAnimation;
	// 消失动画
	private Animation hideAnimation;
}
