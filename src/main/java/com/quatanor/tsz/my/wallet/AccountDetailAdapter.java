/*
 * Builds one list row per account-detail record, filling each row from the AccountDetailModel at
 * that position. getView inflates item_accountdetail only when the list offers no row to reuse,
 * and caches the child views in a ViewHolder kept as the row's tag. A large switch on moneyType
 * then picks the icon, nickname visibility, hint text and amount format. A second pass adds the
 * withdrawal status line for type 9, then the date and divider lines are set. The adapter keeps
 * the caller's list and Context for its whole life, and types 62 to 64 need that Context to be an
 * AccountDetailActivity.
 */
package com.quatanor.tsz.my.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.AccountDetailModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;
import extra.view.RoundRectImageView;

import java.util.ArrayList;

/**
 * 账户明细的布局
 */
public class AccountDetailAdapter extends BaseAdapter {

	/**
	 * Created once from the constructor's Context and reused for every row inflation in getView.
	 */
	private LayoutInflater inflater;
	/**
	 * This is the caller's own list, not a copy, and getCount, getItem and getView all read it
	 * directly. The list must not be null. Changes made to it elsewhere appear only after the list
	 * view redraws, usually after notifyDataSetChanged.
	 */
	private ArrayList<AccountDetailModel> datas;
	/**
	 * Resolves the hint and amount format strings through getString. For types 62 to 64 it is also
	 * cast to AccountDetailActivity to read the door value.
	 */
	private Context context;

	/**
	 * Only stores references and builds no rows. An empty list gives a count of zero, so the list
	 * view never asks for a row.
	 */
	public AccountDetailAdapter(Context context,
			ArrayList<AccountDetailModel> datas) {
		super();
		this.datas = datas;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// The row count always matches the current list size, so a null list fails here on the
		// first layout pass.
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the model at that index. An index outside 0 to size minus one makes ArrayList
		// throw IndexOutOfBoundsException.
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when items are inserted or reordered.
		// hasStableIds keeps its BaseAdapter default of false.
		return position;
	}

	/**
	 * Silences the lint warnings for inflating with a null parent and for setting text that is
	 * built in code.
	 */
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means the list has no row to recycle, so a new row is inflated and
		// its views are looked up once. Recycled rows skip this block and reuse the holder stored
		// in their tag.
		if (convertView == null) {
			// Passing null as root means the item layout's own layout_ attributes are not resolved
			// against parent; the list view supplies the row's layout params instead.
			convertView = inflater.inflate(R.layout.item_accountdetail, null);
			ViewHolder holder = new ViewHolder();
			// Each cast assumes item_accountdetail declares this id with this view type. A wrong
			// type throws ClassCastException at the first inflation, and a missing id returns
			// null, which fails later on first use.
			holder.userIconView = (CircleImageView) convertView
					.findViewById(R.id.item_account_detail_thumb);
			holder.storeIconView = (RoundRectImageView) convertView
					.findViewById(R.id.item_account_detail_storethumb);
			holder.nickView = (TextView) convertView
					.findViewById(R.id.item_accountdetail_nick);
			holder.hintView = (TextView) convertView
					.findViewById(R.id.item_accountdetail_hint);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.item_accountdetail_status);
			holder.moneyView = (TextView) convertView
					.findViewById(R.id.money);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.item_account_detail_time);
			// The two dividers are plain Views. Only their visibility changes, at the end of
			// getView, depending on whether the row is last.
			holder.line1View = convertView.findViewById(R.id.line_view1);
			holder.line2View = convertView.findViewById(R.id.line_view2);
			// Storing the holder as the tag lets later calls with this same convertView reach the
			// child views without another findViewById pass.
			convertView.setTag(holder);
		}
		AccountDetailModel adm = datas.get(position);
		// This works for new and recycled rows alike, because the tag was set when the row was
		// first inflated. A convertView that did not come from this adapter would carry no holder,
		// and the first holder access would fail.
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// each money type picks its own icon, hint text and sign of the amount
		switch (adm.moneyType) {
		// Type 8 is the only type that shows the rounded store thumbnail and hides the circular
		// user icon. Types 8 and 12 are the only ones that show nickView, filled through
		// TextFormat.formatNickName.
		case 8:
			// Every case sets the visibility of both icons, because a recycled row may still have
			// the other icon showing from its previous type.
			viewHolder.userIconView.setVisibility(View.GONE);
			viewHolder.storeIconView.setVisibility(View.VISIBLE);
			// The thumbnail loads only when thumb is non-null and non-empty. The null test comes
			// first, and the equals call then rejects the empty string.
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.storeIconView);
			}
			viewHolder.nickView.setText(TextFormat.formatNickName(adm.nick));
			viewHolder.nickView.setVisibility(View.VISIBLE);
			// setText with a resource id resolves the string itself, which gives the same text as
			// the getString calls used in the other cases.
			viewHolder.hintView.setText(R.string.reward_red_packet);
			// The amount is first formatted by TextFormat.formatMoney and then substituted into a
			// format string. Across the types, this line varies only in which format string is
			// used: jia_normal, jia or jian.
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Type 9 also gets a status line from the second switch below. There, withdrawStatus 4
		// overwrites the jian amount set here with jia_normal and replaces the loaded thumbnail
		// with the launcher icon.
		case 9:
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint2));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Type 12 shows the circular user icon and the formatted nickname together. Every other
		// user-icon type hides nickView.
		case 12:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setText(TextFormat.formatNickName(adm.nick));
			viewHolder.nickView.setVisibility(View.VISIBLE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint3));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Type 17 uses the same row shape as most types below: user icon from thumb when present,
		// nickname hidden, its own hint, and in this case the jian amount.
		case 17:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint7));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Type 18 has the same shape as 17 but uses hint5 and the jia_normal amount.
		case 18:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint5));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Types 19, 24, 26 and 29 through 34 ignore thumb and always show the launcher icon from
		// mipmap. They use jia_normal for 19, 26, 29, 31 and 34, and jian for 24, 30, 32 and 33.
		case 19:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			// setImageResource replaces whatever image the recycled row last showed, so these
			// types never depend on thumb.
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint6));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 24:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint9));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Type 25 calls MediaUtil.displayImage directly, without the null and empty test the other
		// cases wrap around it.
		case 25:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint8));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// A switch matches by value, not by the order of its case labels, so 23 placed after 25
		// behaves exactly as it would in numeric order. Type 23, like 25, calls displayImage
		// without the thumb test.
		case 23:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint10));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 26:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint11));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Types 27, 28 and 36 through 46 share one shape and differ only in their hint and amount
		// format. The format is jian for 27, 28, 36, 40, 42, 43 and 44; jia_normal for 38, 39, 41,
		// 45 and 46; and jia for 37.
		case 27:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint12));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 28:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint13));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 29:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint14));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 30:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint15));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 31:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint16));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 32:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint17));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 33:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint18));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 34:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint20));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// The hint is a format string that takes the raw adm.nick as its argument, not the
		// formatNickName output, while nickView itself stays hidden. Type 79 builds its hint the
		// same way.
		case 35:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context.getString(
					R.string.account_detail_hint19, adm.nick));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 36:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint36));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Types 37 and 75 are the only types that format the amount with jia rather than
		// jia_normal or jian.
		case 37:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint37));
			viewHolder.moneyView.setText(context.getString(R.string.jia,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 38:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint38));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 39:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint39));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 40:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint40));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 41:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint41));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 42:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint42));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 43:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint43));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 44:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint44));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 45:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint45));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 46:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint46));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// Types 52 through 61 keep the common user-icon shape. The amount uses jian for 52 to 57
		// and 59, and jia_normal for 58, 60 and 61.
		case 52:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint52));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// No statement sits between the labels 53 and 54, so both values fall through to the one
		// body below with hint53. The same holds for 65 and 66 with hint65, for 67, 68 and 72 with
		// hint72, and for 73, 74 and 80 with hint80.
		case 53:
		case 54:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint53));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 55:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint55));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 56:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint56));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 57:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint57));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 58:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint58));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 59:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint59));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 60:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint60));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		case 61:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint61));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		// These three types read the door value of the hosting activity. A door of 1 gives
		// hint64_2 with the jian amount; any other value gives hint64_1 with jia_normal. For
		// example, type 63 with door 1 shows hint64_2 and a jian amount.
		case 62:
		case 63:
		case 64:
				// The cast requires the constructor's Context to be an AccountDetailActivity. Any
				// other Context throws ClassCastException as soon as a row of type 62, 63 or 64 is
				// drawn.
				if (((AccountDetailActivity) context).getDoor()==1) {
					viewHolder.userIconView.setVisibility(View.VISIBLE);
					viewHolder.storeIconView.setVisibility(View.GONE);
					if (adm.thumb != null && !"".equals(adm.thumb)) {
						MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
					}
					viewHolder.nickView.setVisibility(View.GONE);
					viewHolder.hintView.setText(context
							.getString(R.string.account_detail_hint64_2));
					viewHolder.moneyView.setText(context.getString(R.string.jian,
							TextFormat.formatMoney(adm.amount)));
				}else {
					viewHolder.userIconView.setVisibility(View.VISIBLE);
					viewHolder.storeIconView.setVisibility(View.GONE);
					if (adm.thumb != null && !"".equals(adm.thumb)) {
						MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
					}
					viewHolder.nickView.setVisibility(View.GONE);
					viewHolder.hintView.setText(context
							.getString(R.string.account_detail_hint64_1));
					viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
							TextFormat.formatMoney(adm.amount)));
				}
			break;
		// Types 65 and 66 share hint65 and the jian amount.
		case 65:
		case 66:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint65));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
		// The label 72 sits with 67 and 68, so all three show hint72 with a jian amount, even
		// though 69 to 71 come between them numerically.
		case 67:
		case 68:
		case 72:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint72));
			viewHolder.moneyView.setText(context.getString(R.string.jian,
					TextFormat.formatMoney(adm.amount)));
			break;
			// Types 69 and 70 use jian and type 71 uses jia_normal, each with its own hint.
			case 69:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint69));
				viewHolder.moneyView.setText(context.getString(R.string.jian,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 70:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint70));
				viewHolder.moneyView.setText(context.getString(R.string.jian,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 71:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint71));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		// The label 80 sits with 73 and 74, so all three show hint80 with the jian amount.
		case 73:
		case 74:
		case 80:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint80));
				viewHolder.moneyView.setText(context.getString(R.string.jian,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 75:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint75));
				viewHolder.moneyView.setText(context.getString(R.string.jia,
						TextFormat.formatMoney(adm.amount)));
				break;
		// Type 76 uses jian. Types 77, 78 and 81 through 85 use jia_normal.
		case 76:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint76));
				viewHolder.moneyView.setText(context.getString(R.string.jian,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 77:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint77));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 78:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint78));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		// Type 79 pairs a hint formatted with the raw nickname and the jian amount.
		case 79:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint79, adm.nick));
				viewHolder.moneyView.setText(context.getString(R.string.jian,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 81:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint81));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 82:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint82));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 83:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint83));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 84:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint83));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 85:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint85));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		case 86:
			// For type 86 the hint depends on withdrawStatus 0 to 4, mapping to hint86_1 through
			// hint86_5. Only status 4 shows the amount, using jia_normal. Statuses outside 0 to 4
			// change nothing else in the row for this case.
			viewHolder.moneyView.setText("");
			// The five branches repeat the same icon and nickname setup and differ only in the
			// hint. For example, withdrawStatus 2 shows hint86_3 with an empty amount, and
			// withdrawStatus 4 shows hint86_5 followed by the jia_normal amount.
			if(adm.withdrawStatus == 0){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
								.getString(R.string.account_detail_hint86_1));
			}else if(adm.withdrawStatus == 1){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
								.getString(R.string.account_detail_hint86_2));
			}else if(adm.withdrawStatus == 2){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
								.getString(R.string.account_detail_hint86_3));
			}else if(adm.withdrawStatus == 3){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
								.getString(R.string.account_detail_hint86_4));
			}else if(adm.withdrawStatus == 4){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
								.getString(R.string.account_detail_hint86_5));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
			}
			break;

		// Type 87 sits between the two withdrawal-status types but uses the plain shape: user icon
		// from thumb, hint87 and the jia_normal amount.
		case 87:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
								.getString(R.string.account_detail_hint87));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
			break;
		case 88:
			// Type 88 follows the same withdrawStatus mapping as type 86. The hints are shared,
			// and only status 4 shows the amount.
			viewHolder.moneyView.setText("");
			if(adm.withdrawStatus == 0){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint86_1));
			}else if(adm.withdrawStatus == 1){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint86_2));
			}else if(adm.withdrawStatus == 2){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint86_3));
			}else if(adm.withdrawStatus == 3){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint86_4));
			}else if(adm.withdrawStatus == 4){
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint86_5));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
			}
			break;

		// Type 89 uses jian and type 90 uses jia_normal, each with its own hint.
		case 89:
						viewHolder.userIconView.setVisibility(View.VISIBLE);
						viewHolder.storeIconView.setVisibility(View.GONE);
						if (adm.thumb != null && !"".equals(adm.thumb)) {
							MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
						}
						viewHolder.nickView.setVisibility(View.GONE);
						viewHolder.hintView.setText(context
										.getString(R.string.account_detail_hint89));
						viewHolder.moneyView.setText(context.getString(R.string.jian,
								TextFormat.formatMoney(adm.amount)));
			break;

		case 90:
						viewHolder.userIconView.setVisibility(View.VISIBLE);
						viewHolder.storeIconView.setVisibility(View.GONE);
						if (adm.thumb != null && !"".equals(adm.thumb)) {
							MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
						}
						viewHolder.nickView.setVisibility(View.GONE);
						viewHolder.hintView.setText(context
										.getString(R.string.account_detail_hint90));
						viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
								TextFormat.formatMoney(adm.amount)));
			break;
			// Types 91 through 103 all share the plain user-icon shape with their own hint and the
			// jia_normal amount.
			case 91:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint91));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 92:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint92));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 93:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint93));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 94:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint94));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 95:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint95));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 96:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint96));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 97:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint97));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 98:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint98));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 99:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint99));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 100:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint100));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 101:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint101));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
			case 102:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint102));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;

			case 103:
				viewHolder.userIconView.setVisibility(View.VISIBLE);
				viewHolder.storeIconView.setVisibility(View.GONE);
				if (adm.thumb != null && !"".equals(adm.thumb)) {
					MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
				}
				viewHolder.nickView.setVisibility(View.GONE);
				viewHolder.hintView.setText(context
						.getString(R.string.account_detail_hint103));
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				break;
		// Any moneyType not listed above falls through to here, for example 10, 11, 13 to 16, 20
		// to 22, 47 to 51, or any value below 8. These rows show hint4 and the jia_normal amount.
		default:
			viewHolder.userIconView.setVisibility(View.VISIBLE);
			viewHolder.storeIconView.setVisibility(View.GONE);
			if (adm.thumb != null && !"".equals(adm.thumb)) {
				MediaUtil.displayImage(adm.thumb, viewHolder.userIconView);
			}
			viewHolder.nickView.setVisibility(View.GONE);
			viewHolder.hintView.setText(context
					.getString(R.string.account_detail_hint4));
			viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
					TextFormat.formatMoney(adm.amount)));
			break;
		}
		// This check runs after the main switch so that it can override what case 9 set.
		// statusView is shown only for type 9 and hidden for all other types, which matters
		// because rows are recycled.
		if (adm.moneyType == 9) {
			viewHolder.statusView.setVisibility(View.VISIBLE);
			// Statuses 0 to 3 change only the status text, so the jian amount and thumbnail from
			// case 9 stay as they were set.
			switch (adm.withdrawStatus) {
			case 0:
				viewHolder.statusView
						.setText(context
								.getString(R.string.account_detail_withdraw_status0));
				break;
			case 1:
				viewHolder.statusView
						.setText(context
								.getString(R.string.account_detail_withdraw_status1));
				break;
			case 2:
				viewHolder.statusView
						.setText(context
								.getString(R.string.account_detail_withdraw_status2));
				break;
			case 3:
				viewHolder.statusView
						.setText(context
								.getString(R.string.account_detail_withdraw_status3));
				break;
			// Worked example: a type-9 row with withdrawStatus 4 first gets jian text and its
			// thumbnail from the main switch. This case then rewrites the amount with jia_normal
			// and swaps the icon to the launcher, so the row ends with jia_normal text and the
			// launcher icon.
			case 4:
				// Unlike the branches above it, this line passes the resource id straight to
				// setText. That shows the same string as calling getString first.
				viewHolder.statusView.setText(R.string.account_detail_withdraw_status4);
				viewHolder.moneyView.setText(context.getString(R.string.jia_normal,
						TextFormat.formatMoney(adm.amount)));
				viewHolder.userIconView.setImageResource(R.mipmap.ic_launcher);
				break;
			}
		} else {
			viewHolder.statusView.setVisibility(View.GONE);
		}
		// Concatenating with an empty string turns moneyDate into its String form, whatever its
		// declared type. No date formatting is applied here.
		viewHolder.timeView.setText(adm.moneyDate + "");
		// The last row shows line2View and hides line1View, and every other row does the reverse.
		// For example, in a list of 5 only position 4 takes the first branch. Both views are set
		// in each branch because a recycled row may arrive in either state.
		if (position == datas.size() - 1) {
			viewHolder.line1View.setVisibility(View.GONE);
			viewHolder.line2View.setVisibility(View.VISIBLE);
		} else {
			viewHolder.line2View.setVisibility(View.GONE);
			viewHolder.line1View.setVisibility(View.VISIBLE);
		}
		// Returns either the reused row or the newly inflated one, already carrying its holder
		// tag, so the list can hand it back on a later call.
		return convertView;
	}

	/**
	 * Caches a row's child views so they are looked up only once per inflated row. It is an inner
	 * class, not static, so each holder also keeps a reference to its adapter.
	 */
	class ViewHolder {
		/**
		 * The circular icon is shown for every moneyType except 8. Depending on the type, it shows
		 * thumb or the launcher icon.
		 */
		private CircleImageView userIconView;
		/**
		 * Visible only for type 8, which loads thumb into this rounded view instead.
		 */
		private RoundRectImageView storeIconView;
		/**
		 * Shown only for types 8 and 12. Every other type hides it.
		 */
		private TextView nickView;
		private TextView hintView;
		/**
		 * Visible only for type 9 rows, and filled from withdrawStatus in the second switch.
		 */
		private TextView statusView;
		private TextView moneyView;
		private TextView timeView;
		/**
		 * Exactly one of the two dividers is visible, depending on whether the row is the last in
		 * the list.
		 */
		View line1View;
		View line2View;
	}
}
