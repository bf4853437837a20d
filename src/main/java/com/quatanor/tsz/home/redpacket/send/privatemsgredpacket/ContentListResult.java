/*
 * Shows a list of strings in a full-width popup and passes a tap on a row to the caller's
 * item-click listener. The constructor inflates the layout, binds the list through
 * CommonwordsHintAdapter, installs the click handler and then sets the popup's size, animation and
 * focus; showing the popup is left to the caller.
 */
package com.quatanor.tsz.home.redpacket.send.privatemsgredpacket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatanor.tsz.R;

import java.util.ArrayList;

public class ContentListResult extends PopupWindow {
    private EditText top_bar;

    private View contentView;
    private ListView CommonwordsListView;
    private OnItemClickListener listener;
    private ArrayList<String> list = new ArrayList<String>();

    /**
     * The passed list replaces the field's empty default before the adapter is built from it.
     */
    public ContentListResult(Context con, LayoutInflater inflater, ArrayList<String> list, int type, OnItemClickListener listener) {
        super(con);
        this.listener = listener;
        this.list = list;

        //将布局文件转换为View对象，添加到popuowindow中
        contentView = inflater.inflate(R.layout.popupwindow_private_redpacket_commonwords_hint, null);

        CommonwordsListView = (ListView) contentView.findViewById(R.id.commonwords_hint);
        CommonwordsHintAdapter adapter = new CommonwordsHintAdapter(con, list, inflater);
        CommonwordsListView.setAdapter(adapter);

        // Forwards the row's parent, view, position and id unchanged to the caller's listener,
        // then closes the popup; with a null listener a tap does nothing and the popup stays open.
        CommonwordsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ContentListResult.this.listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("address", ((TextView) (view.findViewById(R.id.textview_commonwords_hint))).getText().toString().trim());
                    ContentListResult.this.listener.onItemClick(parent, view, position, id);
                    dismiss();
                }
            }
        });

        // Width fills the parent and height wraps the list, so the popup grows with the number of
        // rows.
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.anim.anima_filter_fade_in);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
    }
}
