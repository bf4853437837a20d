/*
 * Builds one carousel card in code: a 90dp picture on the left and, beside it, a column with the
 * group name, the product line, a winners and joiners line, and a countdown row. The constructor
 * creates every child once. setControlsValue fills the children from a model and sets where a tap
 * goes. The seven public digit cells are left for outside code to write.
 */
package extra.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity;
import com.quatanor.tsz.model.DrawRedPacketModel;
import com.quatanor.tsz.util.MediaUtil;

/**
 * One page of the home carousel: a lottery card (product picture, group, product, winners and
 * joiners) with a countdown whose digit cells the pager's adapter fills every second. Tapping it
 * opens the lottery's detail.
 */
public class HomeCarouselLayout extends LinearLayout {
    private static final int TEXT_DARK = Color.parseColor("#333333");
    private static final int TEXT_GREY = Color.parseColor("#999999");
    private static final int MAIN = Color.parseColor("#F2504B");

    /**
     * Public so outside code can set each countdown digit directly; each one starts as "0" from
     * digit().
     */
    public TextView dayView;
    public TextView hour1View;
    public TextView hour2View;
    public TextView minute1View;
    public TextView minute2View;
    public TextView second1View;
    public TextView second2View;

    private final ImageView logoView;
    private final TextView groupNameView;
    private final TextView goodsNameView;
    private final TextView numberView;

    public HomeCarouselLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        logoView = new RoundRectImageView(context);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(logoView, new LayoutParams(dp(90), dp(90)));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take all the width left after the picture,
        // so long names are cut with an ellipsis instead of widening the card.
        LayoutParams infoParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        infoParams.leftMargin = pad;
        addView(info, infoParams);

        groupNameView = text(16, TEXT_DARK);
        groupNameView.setTypeface(Typeface.DEFAULT_BOLD);
        info.addView(groupNameView);
        goodsNameView = text(14, TEXT_DARK);
        // Overrides the single-line default from text(), so the product line can wrap to two lines
        // before it is cut.
        goodsNameView.setSingleLine(false);
        goodsNameView.setMaxLines(2);
        info.addView(goodsNameView);
        numberView = text(12, TEXT_GREY);
        info.addView(numberView);

        LinearLayout timeLayout = new LinearLayout(context);
        timeLayout.setOrientation(HORIZONTAL);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);
        timeLayout.setPadding(0, dp(4), 0, 0);
        info.addView(timeLayout);
        // The countdown reads in addView order: label, day cell, day word, two hour cells, colon,
        // two minute cells, colon, two second cells.
        timeLayout.addView(text(12, TEXT_GREY, "距开奖 "));
        dayView = digit(timeLayout);
        timeLayout.addView(text(12, TEXT_GREY, " 天 "));
        hour1View = digit(timeLayout);
        hour2View = digit(timeLayout);
        timeLayout.addView(text(12, TEXT_GREY, ":"));
        minute1View = digit(timeLayout);
        minute2View = digit(timeLayout);
        timeLayout.addView(text(12, TEXT_GREY, ":"));
        second1View = digit(timeLayout);
        second2View = digit(timeLayout);
    }

    /**
     * Shows the lottery; a tap opens its detail from the given activity.
     */
    public void setControlsValue(final DrawRedPacketModel model, final Activity activity) {
        // MediaUtil.displayImage records this URL as the view's latest, so when the page is reused
        // for another model an older picture that loads late is not shown on it.
        MediaUtil.displayImage(model.getProductPic(), logoView);
        groupNameView.setText(model.getGroupName());
        // Shows the subtitle when there is one; a null or empty subtitle falls back to the product
        // name.
        goodsNameView.setText(TextUtils.isEmpty(model.getProductSub()) ? model.getProductName() : model.getProductSub());
        numberView.setText("抽取" + model.getWinNum() + "人  " + model.getPartakeNum() + "人已参与");
        // Each call replaces the listener, so a tap always opens the last model shown; only its id
        // is passed to the detail screen.
        setOnClickListener(v -> activity.startActivity(new Intent(activity, PreviewDrawRedPacketActivity.class)
                .putExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, model.getId())));
    }

    private TextView digit(LinearLayout parent) {
        TextView view = text(12, Color.WHITE, "0");
        view.setBackgroundColor(MAIN);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(14));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(1);
        parent.addView(view, params);
        return view;
    }

    private TextView text(int sp, int color, String value) {
        TextView view = text(sp, color);
        view.setText(value);
        return view;
    }

    /**
     * Base factory for every label: one line with an end ellipsis by default, and size in sp so it
     * follows the user's font scale.
     */
    private TextView text(int sp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 1dp at density 2.75 gives 2.75 + 0.5 = 3.25, cut to 3.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
