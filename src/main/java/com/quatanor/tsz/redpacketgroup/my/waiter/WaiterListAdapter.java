/*
 * Binds each waiter in the list shared with WaiterListActivity to one row, showing avatar, name
 * and on/off status. Each ViewHolder registers the adapter as the click listener for its row when
 * the row is inflated. getView stores the current WaiterModel in the row's content view tag on
 * every bind, so a recycled row opens the waiter it now shows. A click starts ManageWaiterActivity
 * with request code 26505, which the activity's onActivityResult handles.
 */
package com.quatanor.tsz.redpacketgroup.my.waiter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.model.WaiterModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.List;

public class WaiterListAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * The activity's list object itself. Its size drives getCount, and rows are read from it by
     * position.
     */
    private List<WaiterModel> datas;
    private Context context;
    private int groupId;

    public WaiterListAdapter(Context context, List<WaiterModel> datas, int groupId) {
        this.context = context;
        this.datas = datas;
        this.groupId = groupId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        // getView reads items from datas by position and never calls getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.waiter_list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder tag = (ViewHolder) convertView.getTag();
        WaiterModel model = datas.get(position);
        MediaUtil.displayImage(model.headPic, tag.thumbView);
        // An isWaiter of 0 shows "off"; any other value shows "on".
        if (model.isWaiter == 0) {
            tag.statusView.setText(R.string.turned_off);
        } else {
            tag.statusView.setText(R.string.turned_on);
        }
        // A type of 0 marks the row with the group-master format around the formatted nickname;
        // other types show the remark text as is.
        if (model.type == 0) {
            tag.remarkView.setText(context.getString(R.string._group_master, TextFormat.formatNickName(model.remarks)));
        } else {
            tag.remarkView.setText(model.remarks);
        }
        // The last row swaps which divider is visible. For example, with 3 waiters position 2
        // shows line2 and positions 0 and 1 show line1.
        if (position == getCount() - 1) {
            tag.line1.setVisibility(View.GONE);
            tag.line2.setVisibility(View.VISIBLE);
        } else {
            tag.line1.setVisibility(View.VISIBLE);
            tag.line2.setVisibility(View.GONE);
        }
        // The tag is set again on every bind because rows are reused for different positions.
        tag.contentLayout.setTag(model);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag set in getView supplies the waiter. The context must be a RootActivity for the
        // cast to succeed.
        WaiterModel model = (WaiterModel) view.getTag();
        ((RootActivity) context).startActivityForResult(new Intent(context, ManageWaiterActivity.class)
                .putExtra("waiterId", model.userId)
                .putExtra("groupId", groupId), 26505);
    }

    private class ViewHolder {
        public View contentLayout;
        public ImageView thumbView;
        public TextView remarkView;
        public TextView statusView;
        public View line1;
        public View line2;

        public ViewHolder(View convertView) {
            contentLayout = convertView.findViewById(R.id.content_layout);
            // The listener is attached once per inflated row, and every row shares this adapter as
            // its listener.
            contentLayout.setOnClickListener(WaiterListAdapter.this);
            thumbView = (ImageView) convertView.findViewById(R.id.thumb);
            remarkView = (TextView) convertView.findViewById(R.id.remark);
            statusView = (TextView) convertView.findViewById(R.id.status);
            line1 = convertView.findViewById(R.id.line1);
            line2 = convertView.findViewById(R.id.line2);
        }
    }
}
