/*
 * Binds one letter row per model, reusing inflated rows through a `ViewHolder` kept in the view's
 * tag. `getView` writes the row's current model into that holder on every bind. `onClick`,
 * registered once per inflated row with the adapter itself as listener, reads the model back from
 * there. The list is held by reference, so callers change it and call `notifyDataSetChanged`.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.PrivateLetterListModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;

/**
 * Rows of a group's private letter list: sender, last message, time and an unread badge. A tap
 * opens the chat with that member on the group's side; the context must be the
 * RedGroupPrivateLetterActvitiy, which reloads the list when the chat returns.
 */
public class PrivateLettersAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    /**
     * The caller's list, not a copy.
     */
    private ArrayList<PrivateLetterListModel> datas;

    public PrivateLettersAdapter(Context context, ArrayList<PrivateLetterListModel> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_private_letter, null);
            holder = new ViewHolder();
            holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_private);
            holder.newMessageView = (TextView) convertView.findViewById(R.id.new_message);
            holder.timeView = (TextView) convertView.findViewById(R.id.new_time);
            holder.nameView = (TextView) convertView.findViewById(R.id.nick_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);
            holder.lineView = convertView.findViewById(R.id.line);
            holder.marginLineView = convertView.findViewById(R.id.margin_line);
            convertView.setTag(holder);
            // The listener is set only when a row is inflated. A recycled row keeps it, and the
            // click target follows the holder's data instead.
            convertView.setOnClickListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PrivateLetterListModel model = datas.get(position);
        // Refreshing `data` on every bind is what makes a recycled row open the member it now
        // shows, not the one it was created for.
        holder.data = model;

        holder.nameView.setText(TextFormat.formatNickName(model.nickname, 13));

        // Above 99 the badge reads "99+" and is 1.5 times as wide as high; 1 to 99 is square; 0
        // hides it.
        if (model.isRead > 99) {
            // For example, a badge 40 px high becomes 60 px wide. The width is written into the
            // shared layout params, so every branch must set it again.
            holder.newMessageView.getLayoutParams().width = (int) (holder.newMessageView.getLayoutParams().height * 1.5);
            holder.newMessageView.setText("99+");
            holder.newMessageView.setVisibility(View.VISIBLE);
        } else if (model.isRead > 0) {
            // This resets the width, because a recycled row may still carry the 1.5-times width of
            // an earlier "99+" badge.
            holder.newMessageView.getLayoutParams().width = holder.newMessageView.getLayoutParams().height;
            holder.newMessageView.setText(model.isRead + "");
            holder.newMessageView.setVisibility(View.VISIBLE);
        } else {
            holder.newMessageView.setVisibility(View.GONE);
        }

        if (model.headPic != null && !"".equals(model.headPic)) {
            MediaUtil.displayImage(model.headPic, holder.thumbView);
        } else {
            // Recording no picture drops a late load for the reused row's previous member.
            MediaUtil.displayImage(model.headPic, holder.thumbView);
            // Clearing the drawable removes the previous member's picture, which would otherwise
            // stay on the reused row.
            holder.thumbView.setImageDrawable(null);
        }

        holder.contentView.setText(model.content);
        holder.timeView.setText(model.dateTime);

        // Only the last row draws the full-width divider.
        if (position == datas.size() - 1) {
            holder.marginLineView.setVisibility(View.GONE);
            holder.lineView.setVisibility(View.VISIBLE);
        } else {
            holder.marginLineView.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the `ViewHolder` that `getView` attached, holding the model last bound to
        // this row.
        PrivateLetterListModel model = ((ViewHolder) v.getTag()).data;
        // Any other context type makes this cast throw a `ClassCastException` on the first tap.
        RedGroupPrivateLetterActvitiy activity = (RedGroupPrivateLetterActvitiy) context;
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra(ChatActivity.PARAM_GROUPID_INTEGER, model.groupId)
                .putExtra(ChatActivity.PARAM_PERSONAL_ID_LONG, model.userId)
                .putExtra(ChatActivity.PARAM_PERSONAL_NAME_STRING, model.nickname)
                .putExtra(ChatActivity.PARAM_PERSONAL_THUMB_STRING, model.headPic)
                .putExtra(ChatActivity.PARAM_PERSONAL_IS_WAITER_INT, model.isWaiter)
                // The group owner answers as the group.
                .putExtra(ChatActivity.PARAM_ISGROUP_INT, 1)
                .putExtra(ChatActivity.PARAM_IN_DOOR_INTEGER, activity.getDoor());
        // Starting from the activity sends the chat's result to that activity's `onActivityResult`
        // under `CHATLISTRESULT`.
        activity.startActivityForResult(intent, RedGroupPrivateLetterActvitiy.CHATLISTRESULT);
    }

    /**
     * This is static, so holders keep no reference to the adapter. Its fields are rewritten on
     * each bind, except the views found at inflation.
     */
    private static class ViewHolder {
        PrivateLetterListModel data;
        ImageView thumbView;
        TextView newMessageView;
        TextView timeView;
        TextView nameView;
        TextView contentView;
        View lineView;
        View marginLineView;
    }
}
