/*
 * Feeds lucky-draw results into a list view, one row per EveryOneLuckyModel, reusing row views
 * through a ViewHolder kept as the row's tag. The activity passes in its own list, so rows change
 * whenever that list is mutated and notifyDataSetChanged is called. Each row shows the avatar, a
 * shortened nickname, a 1-based rank and the formatted amount. The first row always gets the crown
 * and the best-luck label, and the last row drops its divider line.
 */
package com.quatanor.tsz.home.redpacket;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.EveryOneLuckyModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.util.ArrayList;

/**
 * 文件名：EveryBodyLuckAdapter.java
 * 功能描述：看看大家的红包结果适配器
 */
public class EveryBodyLuckAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds the caller's list by reference: the activity clears and appends to this same object,
	 * and getCount reads its size on every call.
	 */
	private ArrayList<EveryOneLuckyModel> datas;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param datas
	 *            手气数据列表
	 */
	public EveryBodyLuckAdapter(Context context, ArrayList<EveryOneLuckyModel> datas) {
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
		// Ids are just positions, so an id refers to whatever row sits at that index after the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hodler = null;
		if (convertView == null) {

			// A row is built only when no recycled view is offered; the holder caches the child
			// views so later binds skip findViewById.
			convertView = View.inflate(context, R.layout.item_everybodyluck, null);
			hodler = new ViewHolder();
			hodler.crownView = (ImageView) convertView.findViewById(R.id.crown);
			hodler.indexView = (TextView) convertView.findViewById(R.id.index);
			hodler.luckyImageView = (RoundRectImageView) convertView.findViewById(R.id.lucky_image);
			hodler.luckyNameView = (TextView) convertView.findViewById(R.id.lucky_name);
			hodler.redStatusView = (TextView) convertView.findViewById(R.id.red_status);
			hodler.luckTimeView = (TextView) convertView.findViewById(R.id.luck_time);
			hodler.redLineView = convertView.findViewById(R.id.red_line);
			convertView.setTag(hodler);

		} else {
			hodler = (ViewHolder) convertView.getTag();
		}

		MediaUtil.displayImage(datas.get(position).headPic, hodler.luckyImageView);
		hodler.luckyNameView.setText(TextFormat.formatNickName(datas.get(position).nickname, 13));
		// Evaluated left to right as int addition first, so position 0 shows "1." and position 9
		// shows "10.".
		hodler.indexView.setText(position + 1 + ".");
		hodler.luckTimeView.setText(context.getResources().getString(R.string._yuan,
				TextFormat.formatMoney(datas.get(position).redAmount)));
		// Every branch sets visibility explicitly because a recycled row may still carry the crown
		// or label from the position it showed before.
		if (position == 0) {
			hodler.crownView.setVisibility(View.VISIBLE);
			hodler.redStatusView.setVisibility(View.VISIBLE);
			hodler.redStatusView.setText(context.getResources().getText(R.string.best_luck));
		} else {
			hodler.crownView.setVisibility(View.GONE);
			// For rows after the first, a redType of 0 hides the label and any other value shows
			// the share-reward text.
			if (datas.get(position).redType == 0) {
				hodler.redStatusView.setVisibility(View.GONE);
			} else {
				hodler.redStatusView.setVisibility(View.VISIBLE);
				hodler.redStatusView.setText(context.getResources().getText(R.string.share_reward_red_packet));
			}
		}
		// With a single item, position 0 is also the last, so that row shows the crown and hides
		// the divider.
		if (position == datas.size() - 1) {
			hodler.redLineView.setVisibility(View.GONE);
		} else {
			hodler.redLineView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		// 小皇冠图片
		private ImageView crownView;
		private TextView indexView;
		private RoundRectImageView luckyImageView;
		private TextView luckyNameView;
		private TextView redStatusView;
		private TextView luckTimeView;
		private View redLineView;
	}

}
