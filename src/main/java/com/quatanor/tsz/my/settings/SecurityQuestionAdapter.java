/*
 * Adapts a list of security question models to rows showing each model's content. The model itself
 * is the item, and its id is the item id.
 */
package com.quatanor.tsz.my.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.SecurityIssuesModel;

import java.util.ArrayList;

/**
 * Rows of the security question drop-down: one question text per row. The fragment's item click
 * listener reads the picked question from its own list by position.
 */
@SuppressLint("InflateParams")
public class SecurityQuestionAdapter extends BaseAdapter {

    private ArrayList<SecurityIssuesModel> list;
    private LayoutInflater inflater;

    /**
     * The caller's list is kept, not copied, so changes to it appear after notifyDataSetChanged.
     */
    public SecurityQuestionAdapter(ArrayList<SecurityIssuesModel> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the question's own id, not the row position. An item click's id argument
        // therefore carries that id, and the position is still what indexes the list.
        return list.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated; a recycled row just receives the new question's text.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.security_question_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.question)).setText(list.get(position).content);
        return convertView;
    }
}
