/*
 * Supplies a list view with one row per string in the given list. Recycled rows are reused and
 * only their text is rebound. Each row's id equals its position.
 */
package com.quatanor.tsz.home.redpacket.send.privatemsgredpacket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;

import java.util.ArrayList;

/**
 * Rows of the common words popup (ContentListResult): one phrase per row, in the
 * textview_commonwords_hint view that the popup reads back on a tap.
 */
@SuppressLint("InflateParams")
public class CommonwordsHintAdapter extends BaseAdapter {

    private ArrayList<String> list;
    private LayoutInflater inflater;

    /**
     * Rows are inflated with the inflater the caller passes in. The adapter keeps the caller's
     * list itself, not a copy.
     */
    public CommonwordsHintAdapter(Context context, ArrayList<String> list, LayoutInflater inflater) {
        this.list = list;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // The size is read on every call, so changes to the caller's list show up once
        // notifyDataSetChanged is called.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated; a recycled row keeps its layout and just receives the new
        // phrase below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.commonwords_hint_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.textview_commonwords_hint)).setText(list.get(position));
        return convertView;
    }
}
