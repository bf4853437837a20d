/*
 * Feeds the waiter popup list: each row shows a waiter's avatar and a formatted name whose text
 * from index 4 to the end is drawn in red. Tapping a row opens a private chat with that waiter,
 * passing the waiter's name, group id, user id and avatar. The click listener is attached once per
 * inflated row, and each bind refreshes the tag it reads.
 */
package com.quatanor.tsz.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.WaiterModel;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.CircleImageView;

import java.util.List;

public class WaiterListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Held by reference, so it shows whatever the caller's list holds when the list is redrawn.
     */
    private List<WaiterModel> waiterModelList;

    public WaiterListAdapter(Context context, List<WaiterModel> waiterModelList) {
        this.context = context;
        this.waiterModelList = waiterModelList;
    }

    @Override
    public int getCount() {
        return waiterModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return waiterModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WaiterModel model = waiterModelList.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.show_waiter_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MediaUtil.displayImage(model.headPic, viewHolder.thumbView);
        viewHolder.waiterView.setText(context.getString(R.string.waiter_name, model.remarks));
        // The span is built on a plain copy of the formatted text, then set back, so earlier
        // styling is replaced.
        SpannableStringBuilder style = new SpannableStringBuilder(viewHolder.waiterView.getText().toString());
        ForegroundColorSpan foregroundColor = new ForegroundColorSpan(Color.parseColor("#D84E43"));
        // Characters 0 to 3 keep the default color. The formatted text must be at least four
        // characters long, or setSpan throws. EXCLUSIVE_INCLUSIVE extends the red span over text
        // inserted at its end.
        style.setSpan(foregroundColor, 4, viewHolder.waiterView.getText().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        viewHolder.waiterView.setText(style);

        // Refreshed on every bind so a recycled row opens the chat for the waiter it now shows.
        viewHolder.contentLayout.setTag(model);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        //启动和服务员的单独聊天
        WaiterModel model = (WaiterModel) v.getTag();
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("personalName", model.remarks);
        // Converting through a string turns the group id into an int, for example 7 becomes "7"
        // and then 7.
        intent.putExtra("groupId", Integer.parseInt(model.groupId + ""));
        intent.putExtra("persionalId", model.userId);
        intent.putExtra("userThumb", model.headPic);
        intent.putExtra("isWaiter", 1);
        intent.putExtra("isGroup", 0);
        // The same user id is sent both as the chat partner and as the waiter id.
        intent.putExtra("waiterId", model.userId);
        context.startActivity(intent);
    }

    private class ViewHolder {
        private RelativeLayout contentLayout;
        private CircleImageView thumbView;
        private TextView waiterView;

        /**
         * The listener is set here, once per inflated row, and reused when the row is recycled.
         */
        public ViewHolder(View parent) {
            contentLayout = (RelativeLayout) parent.findViewById(R.id.content_layout);
            contentLayout.setOnClickListener(WaiterListAdapter.this);
            thumbView = (CircleImageView) parent.findViewById(R.id.thumb);
            waiterView = (TextView) parent.findViewById(R.id.waiter);
        }
    }
}
