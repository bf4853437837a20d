/*
 * Binds collection models to list rows, using the same ArrayList the owning activity fills, so its
 * notifyDataSetChanged calls redraw the new content. Rows are recycled through a ViewHolder kept
 * in the view's tag. Each bind colours the first match of kwd in the shortened nickname and in the
 * brand content. A long press hands the item's id and position to
 * RedCollectionActivity.deleteCollection, and a tap opens CollectionRedDetailActivity for the
 * item's batchId.
 */
package com.quatanor.tsz.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.RedCollectionModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;

import java.util.ArrayList;

public class RedCollectionAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<RedCollectionModel> datas;
	/**
	 * One fifth of the screen width, used as both sides of the square advert image; for example,
	 * 1080 px wide gives 216.
	 */
	private int thmubWidth;
	/**
	 * Search term to highlight; a change appears only when rows are bound again.
	 */
	private String kwd;
	private int highlightColor;

	public RedCollectionAdapter(Context context, ArrayList<RedCollectionModel> datas) {
		this.context = context;
		this.datas = datas;
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		int width = display.widthPixels;
		thmubWidth = (int) (width * 0.2);
		highlightColor = Color.parseColor("#2BA245");
		kwd = "";
		setKwd("");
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
		// Items have no stable ids, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up and the image resized only when a row is inflated; recycled rows
		// reuse the holder from the tag.
		if (convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_red_collection, null);
			holder.thumbView = (CircleImageView) convertView.findViewById(R.id.thumb);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.collect_nickname);
			holder.collectTimeView = (TextView) convertView.findViewById(R.id.collect_time);
			holder.adverstingImageView = (ImageView) convertView.findViewById(R.id.adversting_image);
			holder.brandTitleView = (TextView) convertView.findViewById(R.id.brand_title);
			holder.brandContentView = (TextView) convertView.findViewById(R.id.brand_content);
			holder.marginLineView = convertView.findViewById(R.id.margin_line);
			holder.lineView = convertView.findViewById(R.id.line);
			ViewGroup.LayoutParams layoutParams = holder.adverstingImageView.getLayoutParams();
			layoutParams.height = thmubWidth;
			layoutParams.width = thmubWidth;
			holder.adverstingImageView.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder)convertView.getTag();
		MediaUtil.displayImage(datas.get(position).headPic, holder.thumbView);
		String picUrl = datas.get(position).picUrl;
		MediaUtil.displayImage(picUrl, holder.adverstingImageView);
		if ("".equals(picUrl))
			holder.adverstingImageView.setImageDrawable(null);
		holder.collectTimeView.setText(datas.get(position).updateTime);
		holder.brandContentView.setText(datas.get(position).extensionSub);

		// The nickname is cut to 15 before the search, so match offsets refer to the displayed
		// text, and a term only past the cut is not found in it.
		String collectionNickName = TextFormat.formatNickName(datas.get(position).nickName, 15);
		String collectionBrandContent = datas.get(position).brandContent;
		int indexNickName = collectionNickName.indexOf(kwd);
		int indexCollectionBrandContent = collectionBrandContent.indexOf(kwd);
		// The span runs from the match start to start plus term length, end exclusive; for
		// example, "abcdef" with term "cd" colours 2 to 4.
		if (indexNickName != -1) {
			int nickNameLen = indexNickName + kwd.length();
			SpannableString ss = new SpannableString(collectionNickName);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
			ss.setSpan(colorSpan, indexNickName, nickNameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.nicknameView.setText(ss);
		} else if (indexCollectionBrandContent == -1) {
			// 关键字不在可见文字中时，高亮昵称末尾的省略号
			int pointIndex = collectionNickName.lastIndexOf("...");
			SpannableString ss = new SpannableString(collectionNickName);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
			ss.setSpan(colorSpan, pointIndex, pointIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.nicknameView.setText(ss);
		} else {
			// Reached when the term is found only in the brand content, so the nickname shows
			// uncoloured.
			holder.nicknameView.setText(collectionNickName);
		}

		// Brand content is shown in brandTitleView and coloured the same way as the nickname.
		if (indexCollectionBrandContent != -1) {
			int brandTitleLen = indexCollectionBrandContent + kwd.length();
			SpannableString ss = new SpannableString(collectionBrandContent);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
			ss.setSpan(colorSpan, indexCollectionBrandContent, brandTitleLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.brandTitleView.setText(ss);
		} else {
			holder.brandTitleView.setText(collectionBrandContent);
		}
		
		// Listeners are set on every bind so a recycled view acts on its current position and
		// item.
		// Only the collection list deletes; the search screen reuses this adapter without it.
		convertView.setOnLongClickListener(view ->{
			if (context instanceof RedCollectionActivity) {
				((RedCollectionActivity)context).deleteCollection(
						datas.get(position).id, position);
				return true;
			}
			return false;
		});
		
		// Inside RedCollectionActivity the detail screen opens with COLLECION_DETIAL_RESULT_CODE,
		// whose result reloads the list; any other context is cast to SearchCollectionActivity and
		// uses request code 1.
		convertView.setOnClickListener(view -> {
			Intent intent = new Intent(context,CollectionRedDetailActivity.class);
			intent.putExtra(CollectionRedDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
					datas.get(position).batchId);
			if (context instanceof  RedCollectionActivity){
				((RedCollectionActivity) context).startActivityForResult(intent, RedCollectionActivity.COLLECION_DETIAL_RESULT_CODE);
				((RedCollectionActivity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
			}else {
				((SearchCollectionActivity) context).startActivityForResult(intent, SearchCollectionActivity.COLLECION_DETIAL_RESULT_CODE);
				((SearchCollectionActivity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
			}
		});
		// The last row shows the margin line and hides the separator, the others do the reverse;
		// both branches set both views so recycled rows are reset.
		if (position == datas.size() - 1){
			holder.marginLineView.setVisibility(View.VISIBLE);
			holder.lineView.setVisibility(View.GONE);
		} else {
			holder.marginLineView.setVisibility(View.GONE);
			holder.lineView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}


	public void setKwd(String kwd) {
		this.kwd = kwd;
	}


	/**
	 * Caches the row's child views, found once when the row is inflated.
	 */
	class ViewHolder {
		private CircleImageView thumbView;
		private TextView nicknameView;
		private TextView collectTimeView;
		private ImageView adverstingImageView;
		private TextView brandTitleView;
		private TextView brandContentView;
		private View marginLineView;
		private View lineView;
	}
}
