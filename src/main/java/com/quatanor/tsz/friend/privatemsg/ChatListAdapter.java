/*
 * Draws each chat row from the message list it shares with ChatActivity, showing a message either
 * as outgoing (`type` 1) or incoming. A time label appears above a row depending on the time gap
 * or the change of day from the previous row. Because row views are reused, every visibility is
 * set again on each bind.
 */
package com.quatanor.tsz.friend.privatemsg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Held but not read anywhere in the adapter.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The caller's list, kept without copying; the activity changes it and then calls
	 * notifyDataSetChanged.
	 */
	private List<PrivateMsgModel> datas;
	/**
	 * Must match the pattern ChatActivity uses for `newsDate`, or parsing fails and the time label
	 * is hidden.
	 */
	private SimpleDateFormat format;

	public ChatListAdapter(Context context, List<PrivateMsgModel> datas) {
		this.context = context;
		this.datas = datas;
		this.inflater = LayoutInflater.from(context);
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_list_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);

			viewHolder.receiveLayout = convertView.findViewById(R.id.receive_layout);
			viewHolder.receiveThumbView = (RoundRectImageView) convertView.findViewById(R.id.receive_thumb);
			viewHolder.receiveThumbView.setOnClickListener(this);
			viewHolder.receiveContentView = (TextView) convertView.findViewById(R.id.receive_content);

			viewHolder.sendLayout = convertView.findViewById(R.id.send_layout);
			viewHolder.sendThumbView = (RoundRectImageView) convertView.findViewById(R.id.send_thumb);
			viewHolder.sendThumbView.setOnClickListener(this);
			viewHolder.sendContentView = (TextView) convertView.findViewById(R.id.send_content);
			viewHolder.sendStatusSending = convertView.findViewById(R.id.send_status_sendding);
			viewHolder.sendStatusFailed = convertView.findViewById(R.id.send_status_failed);

			convertView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		PrivateMsgModel model = datas.get(position);
		// The first row always shows its time.
		if (position == 0) {
			viewHolder.timeView.setText(TextFormat.formatChatTime(model.newsDate));
			viewHolder.timeView.setVisibility(View.VISIBLE);
		} else {
			Date date = null;
			Date lastDate = null;
			try {
				date = format.parse(model.newsDate);
				lastDate = format.parse(datas.get(position - 1).newsDate);
			} catch (Exception e) {

			}
			// If either date fails to parse, the label is hidden.
			if (date != null && lastDate != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				Calendar lastCalendar = Calendar.getInstance();
				lastCalendar.setTime(lastDate);
				// Compares the local calendar day with today, counting across month and year
				// boundaries.
				if (Math.abs(TextFormat.localDay(Calendar.getInstance()) - TextFormat.localDay(calendar)) <= 2) {
					// Within the recent window, a label appears when more than 300000 ms separate
					// the two messages. For example, 10:00:00 followed by 10:06:00 is 360000 ms
					// apart, so the label shows, while 10:04:00 would not.
					if (date.getTime() - lastDate.getTime() > 5 * 60 * 1000) {
						viewHolder.timeView.setText(TextFormat.formatChatTime(model.newsDate));
						viewHolder.timeView.setVisibility(View.VISIBLE);
					} else {
						viewHolder.timeView.setVisibility(View.GONE);
					}
				} else {
					// For older messages, a label appears only when the calendar day changes
					// between adjacent rows.
					if (TextFormat.localDay(calendar) != TextFormat.localDay(lastCalendar)) {
						viewHolder.timeView.setText(TextFormat.formatChatTime(model.newsDate));
						viewHolder.timeView.setVisibility(View.VISIBLE);
					} else {
						viewHolder.timeView.setVisibility(View.GONE);
					}
				}
			}else{
				viewHolder.timeView.setVisibility(View.GONE);
			}
		}
		// `type` 1 is what ChatActivity.send sets for the user's own messages, so those use the
		// right-hand send layout and the other layout is hidden.
		if (model.type == 1) {
			viewHolder.receiveLayout.setVisibility(View.GONE);
			viewHolder.sendContentView.setText("" + model.newsContent);
			MediaUtil.displayImage(model.thumb, viewHolder.sendThumbView);
			viewHolder.sendLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sendLayout.setVisibility(View.GONE);
			viewHolder.receiveContentView.setText("" + model.newsContent);
			MediaUtil.displayImage(model.thumb, viewHolder.receiveThumbView);
			viewHolder.receiveLayout.setVisibility(View.VISIBLE);
		}

		// `flag` -1 shows the failed icon and 0 shows the sending indicator; any other value hides
		// both, which covers messages delivered from the server.
		if (model.flag == -1) {
			viewHolder.sendStatusSending.setVisibility(View.GONE);
			viewHolder.sendStatusFailed.setVisibility(View.VISIBLE);
		} else if (model.flag == 0) {
			viewHolder.sendStatusFailed.setVisibility(View.GONE);
			viewHolder.sendStatusSending.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sendStatusSending.setVisibility(View.GONE);
			viewHolder.sendStatusFailed.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Caches the row's child views in the row tag, so that findViewById runs only when a new row
	 * is inflated.
	 */
	private class ViewHolder {
		public TextView timeView;// 时间

		public View receiveLayout;
		public RoundRectImageView receiveThumbView;// 接收方头像
		public TextView receiveContentView;// 接收方消息内容

		public View sendLayout;
		public RoundRectImageView sendThumbView;// 发送方头像
		public TextView sendContentView;// 发送方内容
		public View sendStatusSending;// 发送中
		public View sendStatusFailed;// 发送失败
	}
}
