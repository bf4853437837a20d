/*
 * Runs a full-screen city search overlay that opens and closes through chained animations. On
 * open, the search field scales in, then the background and result panel appear, then the field
 * takes focus and the keyboard shows. On close, the background and panel hide, then the field
 * hides, then the activity finishes. One list instance backs the adapter and is refilled in place.
 * It holds stored search history while the query is empty and provider query results otherwise.
 * Choosing a city saves it to history and returns it as the activity result.
 */
package com.quatanor.tsz.home.city;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.model.CityModel;

import java.util.ArrayList;
import java.util.List;

public class SearchCityActivity extends RootActivity implements Animation.AnimationListener, TextWatcher {

    /**
     * Used as the resultCode in setResult, and the chosen city travels under RESULT_DATA.
     */
    public static final int RESULT_CODE = 30297;
    public static final String RESULT_DATA = "resultData";

    private Animation searchEditShowAnimation;
    private Animation searchEditHideAnimation;

    private Animation bgShowAnimation;
    private Animation bgHideAnimation;

    private Animation resultLayoutShowAnimation;
    private Animation resultLayoutHideAnimation;

    private EditText searchEdit;
    private View bgView;

    private View searchResultLayout;
    private ListView listView;
    private TextView headerHintView;
    private TextView footerHintView;
    private View footerHintLineView;
    private View cleanSearchHistoryView;

    /**
     * This list is the same instance given to the adapter, so it is cleared and refilled rather
     * than reassigned, followed by notifyDataSetChanged.
     */
    private List<CityModel> datas;
    private BaseAdapter adapter;

    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_city);

        // 将状态栏占位视图的高度设为系统状态栏高度
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            View statusBar = findViewById(R.id.status_bar);
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = TszApplication.getInstance().getStatusBarHeight();
        }

        // initData must run before initView, which attaches the adapter it creates.
        // loadSearchHistory comes last because it needs the hint views that initView looks up.
        initData();
        initView();
        loadSearchHistory();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Starts the open chain 100 ms after attachment; the rest of the sequence continues from
        // onAnimationEnd.
        searchEdit.postDelayed(() -> {
            searchEdit.startAnimation(searchEditShowAnimation);
            searchEdit.setVisibility(View.VISIBLE);
        }, 100);
    }

    private void initData() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // X scales from 0 to 1 around the view's right edge, so the field grows leftward. The hide
        // animation reverses this around the same pivot.
        searchEditShowAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        searchEditShowAnimation.setDuration(150);
        // Only the field and background animations get this listener, and onAnimationEnd tells
        // them apart by identity. The panel animations just run alongside.
        searchEditShowAnimation.setAnimationListener(this);

        bgShowAnimation = new AlphaAnimation(0, 1);
        bgShowAnimation.setDuration(150);
        bgShowAnimation.setAnimationListener(this);

        // Y scales from 0 to 1 around the top edge, so the panel unrolls downward. The hide
        // animation rolls it back up.
        resultLayoutShowAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        resultLayoutShowAnimation.setDuration(150);

        searchEditHideAnimation = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        searchEditHideAnimation.setDuration(150);
        searchEditHideAnimation.setAnimationListener(this);

        resultLayoutHideAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        resultLayoutHideAnimation.setDuration(150);

        bgHideAnimation = new AlphaAnimation(1, 0);
        bgHideAnimation.setDuration(150);
        bgHideAnimation.setAnimationListener(this);

        datas = new ArrayList<>();
        adapter = new SearchCityListAdapter(this, datas);
    }

    private void initView() {

        bgView = findViewById(R.id.bg);
        bgView.setOnClickListener(v -> exit());

        searchEdit = (EditText) findViewById(R.id.search_edit);
        // A release less than 80 pixels from the field's left edge is treated as a request to
        // close. The event is consumed so the field does not handle it.
        searchEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() < 80) {
                    exit();
                    return true;
                }
            }
            return false;
        });
        searchEdit.addTextChangedListener(this);

        searchResultLayout = findViewById(R.id.result_layout);

        listView = (ListView) findViewById(R.id.search_result_list);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The city is saved to history before the result is set. exit then starts the close
            // chain, and finish runs only after the field hide animation ends.
            CityModel cityModel = datas.get(position);
            saveSearchHistory(cityModel);
            setResult(RESULT_CODE, new Intent().putExtra(RESULT_DATA, cityModel));
            exit();
        });

        headerHintView = (TextView) findViewById(R.id.header_hint);
        footerHintView = (TextView) findViewById(R.id.footer_hint);
        footerHintLineView = findViewById(R.id.footer_line);

        cleanSearchHistoryView = findViewById(R.id.clean_sesarch_history);
    }

    private void saveSearchHistory(CityModel cityModel) {
        TszLocalDataPrivider.getInstance().addCitySearchHistory(cityModel);
    }

    private void loadSearchHistory() {
        headerHintView.setText(R.string.search_history);
        // Refills the shared list in place so the adapter sees the stored history.
        datas.clear();
        datas.addAll(TszLocalDataPrivider.getInstance().getCitySearchHistory());

        footerHintLineView.setVisibility(View.VISIBLE);

        // With no history, the footer shows the empty-history text and the clear button is hidden.
        // Otherwise the divider line and the clear button are shown instead.
        if (datas.size() == 0) {
            footerHintView.setText(R.string.not_search_history);
            footerHintLineView.setVisibility(View.GONE);
            footerHintView.setVisibility(View.VISIBLE);
            cleanSearchHistoryView.setVisibility(View.GONE);
        } else {
            footerHintLineView.setVisibility(View.VISIBLE);
            footerHintView.setVisibility(View.GONE);
            cleanSearchHistoryView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    public void cleanSearchHistory(View view) {
        // Reloading right after clearing shows the empty-history state.
        TszLocalDataPrivider.getInstance().cleanCitySearchHistory();
        loadSearchHistory();
    }

    /**
     * Hides the keyboard and starts the background and panel hide animations. The end of the
     * background animation continues the chain.
     */
    private void exit() {
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        bgView.startAnimation(bgHideAnimation);
        bgView.setVisibility(View.GONE);
        searchResultLayout.startAnimation(resultLayoutHideAnimation);
        searchResultLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Back is routed through exit so the close animation plays before finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected int[] getThisActivityFinishAnimation() {
        // Both finish animations are no_animation because the overlay animates its own exit.
        return new int[]{R.anim.no_animation, R.anim.no_animation};
    }

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Each animation end starts the next step: field shown leads to background and panel
        // shown, then focus and keyboard. Background hidden leads to field hidden, then finish.
        if (animation.equals(searchEditShowAnimation)) {
            bgView.startAnimation(bgShowAnimation);
            bgView.setVisibility(View.VISIBLE);
            searchResultLayout.startAnimation(resultLayoutShowAnimation);
            searchResultLayout.setVisibility(View.VISIBLE);
        } else if (animation.equals(bgShowAnimation)) {
            searchEdit.requestFocus();
            imm.showSoftInput(searchEdit, 0);
        } else if (animation.equals(bgHideAnimation)) {
            searchEdit.startAnimation(searchEditHideAnimation);
            searchEdit.setVisibility(View.GONE);
        } else if (animation.equals(searchEditHideAnimation)) {
            finish();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The list is cleared first. An empty query reloads history, and any other text replaces
        // the list with query results; deleting all typed text brings the history back.
        datas.clear();
        if ("".equals(s.toString())) {
            loadSearchHistory();
        } else {
            List<CityModel> queryResults = TszLocalDataPrivider.getInstance().queryCityList(s.toString());

            // With no matches, the footer shows the no-result text. In both branches the header
            // switches to the search-result title and the clear-history button is hidden.
            if (queryResults.size() != 0) {
                datas.addAll(queryResults);
                footerHintLineView.setVisibility(View.GONE);
                footerHintView.setVisibility(View.GONE);
            } else {
                footerHintView.setText(R.string.not_search_result);
                footerHintLineView.setVisibility(View.GONE);
                footerHintView.setVisibility(View.VISIBLE);
            }

            headerHintView.setText(R.string.search_result);
            cleanSearchHistoryView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
