package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

/**
 * Screen for choosing group members. It accepts every intent, sets its title and layout, and adds
 * a confirm button reading 确定(0) at the right of the base action bar. It also finds the member
 * list view. The button registers this activity as its click listener.
 */
public class SelectGroupMemberActivity extends BaseActivity implements View.OnClickListener{
    private ListView selectMemberList;

    private TextView saveView;

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.select_group_member));
        setContentView(R.layout.activity_select_group_member);
        initView();
    }

    private void initView() {
        saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText("确定(0)");
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Horizontal padding and the right margin below are both twice the dimension; with 10 px
        // that is 20 px, and vertical padding is 10 px.
        saveView.setPadding(padding * 2, padding, padding * 2, padding);
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        saveView.setOnClickListener(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = padding * 2;
        getBaseActionBar().addView(saveView, lp);



        selectMemberList= (ListView) findViewById(R.id.tag_member_list);
    }


    @Override
    public void onClick(View view) {

    }
}
