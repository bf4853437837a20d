/*
 * Full-screen, transparent popup that lists waiters through WaiterListAdapter in a panel placed
 * relative to an anchor view. show sizes and positions the panel from the anchor, displays the
 * window and grows the panel upward from its bottom edge with a fade. dismiss runs the reverse
 * animation and closes the window only when it ends. Tapping the root view dismisses. With more
 * than four entries, the list height is capped to the height of the first four rows.
 */
package com.quatanor.tsz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.WaiterListAdapter;
import com.quatanor.tsz.model.WaiterModel;

import extra.view.animation.AnimationListener;

import java.util.List;

public class WaiterListPopupWindow extends PopupWindow {

    private Context context;
    private WaiterListAdapter adapter;
    private ListView listView;
    private View contentLayout;
    private View.OnClickListener listener;

    public WaiterListPopupWindow(Context context, List<WaiterModel> waiterModelList) {
        super(context, null, 0);

        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_tsz_hot_list, null);
        setContentView(view);

        listView = (ListView) view.findViewById(R.id.list_view);
        // A tap on the root backdrop runs the animated dismiss below rather than closing at once.
        view.setOnClickListener(v -> {
            dismiss();
        });

        contentLayout = view.findViewById(R.id.content_layout);

        // 不需要剪切屏幕边界
        setClippingEnabled(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // A transparent background drawable keeps the area around the panel see-through.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        adapter = new WaiterListAdapter(this.context, waiterModelList);
        listView.setAdapter(adapter);

        // Only lists longer than four rows are capped, to the first four rows plus one divider
        // height; shorter lists keep the height declared in the layout.
        if (waiterModelList.size() > 4) {
            ViewGroup.LayoutParams para = listView.getLayoutParams();
            para.height = getListViewHeight() + listView.getDividerHeight();
        }
    }

    private int totalHeight = 0;

    // 获取ListView前4项的高度
    public int getListViewHeight() {
        // Each of the first four rows is built and measured with UNSPECIFIED specs, so it reports
        // its natural height. This needs at least four adapter items, which the caller guarantees
        // with size() > 4. E.g. rows of 60 px give 240.
        for (int i = 0; i < 4; i++) {
            View listItem = listView.getAdapter().getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        return totalHeight;
    }

    @Override
    public void dismiss() {
        // 150 ms fade-out combined with a vertical collapse toward the panel's bottom edge (pivot
        // y 1.0); the window stays open until the animation finishes.
        AnimationSet set = new AnimationSet(true);
        set.setDuration(150);
        set.setInterpolator(new DecelerateInterpolator());

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        set.addAnimation(alpha);

        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(scale);

        set.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls the PopupWindow dismiss directly, because calling this class's dismiss
                // would start the animation again instead of closing.
                WaiterListPopupWindow.super.dismiss();
            }
        });

        contentLayout.startAnimation(set);
    }

    public void show(View parentView) {
        int[] location = new int[2];
        parentView.getLocationOnScreen(location);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // The cast requires the panel's parent in the inflated layout to be a RelativeLayout. The
        // bottom margin is the anchor height plus a small gap. The panel spans the anchor width
        // minus margin_size on each side; e.g. an anchor at x 0 and 1080 px wide with margin 20
        // gives leftMargin 20 and width 1040.
        layoutParams.bottomMargin = parentView.getHeight() + context.getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        layoutParams.leftMargin = location[0] + context.getResources().getDimensionPixelSize(R.dimen.margin_size);
        layoutParams.width = parentView.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.margin_size) * 2;
        contentLayout.setLayoutParams(layoutParams);
        // Kept invisible while the window attaches, so the panel does not appear at full size
        // before the animation starts.
        contentLayout.setVisibility(View.INVISIBLE);

        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);

        AnimationSet set = new AnimationSet(true);
        set.setDuration(150);
        set.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        set.addAnimation(alpha);

        // Y scales from 0 to 1 around the bottom edge, so the panel grows upward from just above
        // the anchor.
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(scale);

        contentLayout.startAnimation(set);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public WaiterListPopupWindow setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
