/*
 * Overlay that starts hidden and shows either a loading animation with a hint or a failure image
 * with a hint. In the failure state, tapping the centred content calls the reload listener and
 * switches straight back to loading. The overloads that take a resource id resolve the string
 * through the application instance and delegate to the String versions. loadingSuccess hides the
 * overlay again. Clickability is switched off while loading and on after a failure.
 */
package com.quatanor.tsz.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;

public class TszProgress extends RelativeLayout {

    private View view;
    private ImageView imageView;
    private TextView hintView;

    private OnReloadListener listener;

    public TszProgress(Context context) {
        this(context, null);
    }

    public TszProgress(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TszProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("InflateParams")
    private void init(Context context) {
        //设置不显示
        setVisibility(GONE);

        // Inflated with a null root, so the layout's own root params are dropped and the
        // wrap-content, centred params below are used instead.
        view = LayoutInflater.from(context).inflate(R.layout.tsz_progress, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(view, layoutParams);

        imageView = (ImageView) view.findViewById(R.id.image);
        hintView = (TextView) view.findViewById(R.id.hint);

        // Taps reach this only while clickable, which loadingFailed turns on and loading turns
        // off. Without a listener, a tap leaves the failure state showing.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReload();
                    // 点击重新加载之后展示加载框
                    loading();
                }
            }
        });
    }

    /**
     * 提示框绘制数据中显示加载动画
     */
    public void loading() {
        loading(R.string.loading_data);
    }

    /**
     * 提示框绘制数据中显示加载动画
     *
     * @param hint 提示字符串
     */
    public void loading(String hint) {
        // Turning clicks off here means taps during loading cannot fire onReload again.
        view.setClickable(false);
        imageView.setImageResource(R.drawable.tsz_loadding_large);
        // The cast requires the loading drawable to be an animation list; any other drawable type
        // throws ClassCastException.
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        drawable.start();
        hintView.setText(hint);

        setVisibility(View.VISIBLE);
    }

    /**
     * 提示框绘制数据中显示加载动画
     *
     * @param id 提示字符串
     */
    public void loading(int id) {
        loading(TszApplication.getInstance().getString(id));
    }

    /**
     * 加载数据成功
     */
    public void loadingSuccess() {
        // Replaces the animated drawable with nothing before hiding, so the view no longer holds
        // the running animation.
        imageView.setImageBitmap(null);

        setVisibility(View.GONE);
    }

    /**
     * 显示加载数据失败
     */
    public void loadingFailed() {
        loadingFailed(R.string.load_data_failed);
    }

    /**
     * 显示加载数据失败
     *
     * @param hint 提示字符串
     */
    public void loadingFailed(String hint) {
        imageView.setImageResource(R.mipmap.no_data_01);
        hintView.setText(hint);

        // Makes the content tappable again so a tap can trigger the reload path.
        view.setClickable(true);
        setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载数据失败
     *
     * @param id 提示字符串
     */
    public void loadingFailed(int id) {
        loadingFailed(TszApplication.getInstance().getString(id));
    }

    /**
     * Exposed so hosts can restyle the hint, as the popup window does with white text.
     */
    public TextView getHintView() {
        return hintView;
    }

    public interface OnReloadListener {
        void onReload();
    }

    public void setOnReloadListener(OnReloadListener listener) {
        this.listener = listener;
    }

}
