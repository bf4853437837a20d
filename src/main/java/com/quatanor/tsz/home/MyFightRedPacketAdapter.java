/*
 * Feeds a ListView with red-packet group rows, where row 0 also shows a section title, a search
 * field and a divider that every other row hides. Each row shows the group's logo, name, member
 * count, an unread dot and, for authenticated groups, a yellow or blue badge. A tap on the search
 * field opens the search screen for a result through the hosting activity, passing row 0's
 * industry id. A tap on a row's content area opens the group chat screen with that row's model.
 * The adapter implements the click listener itself and tells the two targets apart by view id,
 * with the model read back from the view's tag.
 */
package com.quatanor.tsz.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.SearchMyFightRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.RoundRectImageView;

import java.util.List;

public class MyFightRedPacketAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Extra key under which the industry id is handed to the search screen.
     */
    private static final String INDUSTRY_ID_INT = "industryId";
    /**
     * Request code the host activity receives back in onActivityResult when the search screen
     * finishes.
     */
    private static final int START_SEARCH_ACTIVITY_REQUEST_CODE = 1;
    private Context context;
    /**
     * The caller's list is kept by reference, so rows reflect later changes to it once the adapter
     * is told the data changed.
     */
    private List<RedPacketGroupModel> modelList;

    public MyFightRedPacketAdapter(Context context, List<RedPacketGroupModel> modelList) {
        this.context = context;
        this.modelList = modelList;
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RedPacketGroupModel model = modelList.get(position);
        ViewHolder viewHolder = null;
        // A fresh row is inflated only when no recycled view is offered; the holder is stored in
        // the tag so later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.my_fight_red_packet_group_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows can come from position 0, so the else branch must hide the header views
        // explicitly or a reused row would still show the search field.
        if (position == 0) {
            viewHolder.myFightRedPacketGroupView.setVisibility(View.VISIBLE);
            viewHolder.searchLayout.setVisibility(View.VISIBLE);
            viewHolder.line3View.setVisibility(View.VISIBLE);
            // The search field carries row 0's model so onClick can read its industry id.
            viewHolder.searchEditView.setTag(model);
            viewHolder.searchEditView.setOnClickListener(this);
        } else {
            viewHolder.myFightRedPacketGroupView.setVisibility(View.GONE);
            viewHolder.searchLayout.setVisibility(View.GONE);
            viewHolder.line3View.setVisibility(View.GONE);
        }
        MediaUtil.displayImage(model.getLogoURl(), viewHolder.groupLogoView);
        viewHolder.groupName.setText(model.getBrandContent());
        // The member count is formatted into the _ren string resource.
        viewHolder.personCountView.setText(context.getString(R.string._ren, model.getCountNumber()));
        // A value of zero or below hides the new-content dot; any positive value shows it.
        if (model.isRead() <= 0) {
            viewHolder.hasNewView.setVisibility(View.GONE);
        } else {
            viewHolder.hasNewView.setVisibility(View.VISIBLE);
        }
        // Auth type 2 gets the yellow badge and type 3 the blue one, each only when isAuth is
        // true; any other type, or an unauthenticated group, hides the badge so a recycled row
        // drops a stale one.
        if (model.getAuthType() == 2 && model.isAuth()) {
            viewHolder.attentionView.setVisibility(View.VISIBLE);
            viewHolder.attentionView.setImageResource(R.mipmap.common_icon_yellow);
        } else if (model.getAuthType() == 3 && model.isAuth()) {
            viewHolder.attentionView.setVisibility(View.VISIBLE);
            viewHolder.attentionView.setImageResource(R.mipmap.common_icon_blue);
        } else {
            viewHolder.attentionView.setVisibility(View.GONE);
        }
        // The tag is reset on every bind so a recycled row opens the chat for its current model,
        // not the one it showed before.
        viewHolder.contentLayout.setTag(model);
        viewHolder.contentLayout.setOnClickListener(this);
        return convertView;
    }

    private void toSearchActivity(int industryId) {
        Intent intent = new Intent(context, SearchMyFightRedPacketGroupActivity.class);
        intent.putExtra(INDUSTRY_ID_INT, industryId);
        ((HomeMoreRedPacketActivity) context).startActivityForResult(intent, START_SEARCH_ACTIVITY_REQUEST_CODE);
        ((HomeMoreRedPacketActivity) context).overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // Both clickable views carry a RedPacketGroupModel tag, so the cast holds for either case
        // below.
        RedPacketGroupModel model = (RedPacketGroupModel) v.getTag();
        switch (v.getId()) {
            case R.id.search_edit:
                toSearchActivity(model.getIndustryId());
                break;
            case R.id.content_layout:
                context.startActivity(new Intent(context, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", model));
                break;
        }
    }

    /**
     * Caches the row's child views once per inflated layout.
     */
    private class ViewHolder {
        private TextView myFightRedPacketGroupView;
        private LinearLayout searchLayout;
        private TextView searchEditView;
        private View line3View;
        private RelativeLayout contentLayout;
        private RoundRectImageView groupLogoView;
        private TextView personCountView;
        private TextView groupName;
        private ImageView attentionView;
        private View hasNewView;

        public ViewHolder(View parent) {
            myFightRedPacketGroupView = (TextView) parent.findViewById(R.id.my_fight_red_packet_group);
            searchLayout = (LinearLayout) parent.findViewById(R.id.search_layout);
            searchEditView = (TextView) parent.findViewById(R.id.search_edit);
            line3View = parent.findViewById(R.id.line3);
            contentLayout = (RelativeLayout) parent.findViewById(R.id.content_layout);
            groupLogoView = (RoundRectImageView) parent.findViewById(R.id.red_packet_group_logo);
            personCountView = (TextView) parent.findViewById(R.id.person_count);
            groupName = (TextView) parent.findViewById(R.id.red_packet_group_name);
            attentionView = (ImageView) parent.findViewById(R.id.attention);
            hasNewView = parent.findViewById(R.id.has_new);
        }
    }
}
