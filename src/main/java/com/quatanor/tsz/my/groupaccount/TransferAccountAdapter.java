/*
 * Backs the transfer-target list. Row 0 is treated as the personal wallet and every later row as a
 * target group; tapping a row opens TransferMoneyActivity with extras describing the transfer. The
 * list is shared with the caller and read live, so changes appear after notifyDataSetChanged.
 * Group rows share one click listener, the adapter itself, which gets the row's model back from
 * the tag set in getView; the wallet row gets its own lambda.
 */
package com.quatanor.tsz.my.groupaccount;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.RoundRectImageView;

import java.util.List;

public class TransferAccountAdapter extends BaseAdapter implements View.OnClickListener{
    private Context context;
    private boolean isPersonalWallet = true;
    /**
     * The source group id, sent as "groupId" in every launched intent; the two-argument
     * constructor leaves it 0.
     */
    private int groupId = 0;
    private int groupAccountBalance = 0;

    /**
     * Read only when a row is tapped, so a value set after rows are drawn still reaches the next
     * launch.
     */
    public void setGroupAccountBalance(int groupAccountBalance) {
        this.groupAccountBalance = groupAccountBalance;
    }

    private List<RedPacketGroupModel> modelList;
    public TransferAccountAdapter(List<RedPacketGroupModel> models, Context context){
        this.modelList = models;
        this.context = context;
    }

    public TransferAccountAdapter(List<RedPacketGroupModel> models, Context context,int groupId){
        this.modelList = models;
        this.context = context;
        this.groupId = groupId;

    }
    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int i) {
        return modelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids follow list order rather than the model's id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        RedPacketGroupModel model = modelList.get(i);
        // Inflates and caches a ViewHolder only for a new view; recycled views reuse the holder
        // stored in their tag.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.transfer_account_list_item,viewGroup,false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MediaUtil.displayImage(model.getLogoURl(), viewHolder.groupLogo);
        // The model goes on contentLayout, not on convertView (which holds the ViewHolder),
        // because onClick receives contentLayout. It is reset on each bind, so a recycled view
        // points at its current row.
        viewHolder.contentLayout.setTag(model);
        // Position 0 is the wallet row: its label comes from resources, while the nickname is
        // still passed on as acceptNickName.
        if(i == 0){
            viewHolder.groupName.setText(context.getString(R.string.my_personal_wallet));
            // The wallet transfer uses transferType 2 with isGroupToPersonalWallet, and it carries
            // no toGroupId.
            viewHolder.contentLayout.setOnClickListener(v -> context.startActivity(new
                    Intent(context, TransferMoneyActivity.class).putExtra("groupId", groupId)
                    .putExtra("acceptThumb", model.getLogoURl())
                    .putExtra("acceptNickName", model.getBrandContent())
                    .putExtra("transferType", 2)
                    .putExtra("isGroupToPersonalWallet", true)
                    .putExtra("groupAccountBalance",groupAccountBalance)
            ));
        }else{
            viewHolder.groupName.setText(model.getBrandContent());
            // Replacing the listener on each bind stops a recycled view that once held the wallet
            // row from keeping the wallet lambda.
            viewHolder.contentLayout.setOnClickListener(this);
        }
        // Only the last row shows line2: with 3 rows, positions 0 and 1 show line1 and position 2
        // shows line2. Both are set on each bind because recycled views keep their old visibility.
        if(i == getCount() - 1){
            viewHolder.line1.setVisibility(View.GONE);
            viewHolder.line2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.line1.setVisibility(View.VISIBLE);
            viewHolder.line2.setVisibility(View.GONE);
        }
        return convertView;
    }
    @Override
    public void onClick(View view) {
        // The model comes from the tag that getView set on contentLayout.
        RedPacketGroupModel model = (RedPacketGroupModel) view.getTag();
        // A group-to-group transfer uses transferType 4 and passes the tapped group's id as
        // toGroupId.
        context.startActivity(new Intent(context, TransferMoneyActivity.class).putExtra("groupId", groupId)
                .putExtra("transferType", 4)
                .putExtra("acceptThumb", model.getLogoURl())
                .putExtra("acceptNickName", model.getBrandContent())
                .putExtra("toGroupId", model.getId())
                .putExtra("isGroupToGroup", true)
                .putExtra("groupAccountBalance",groupAccountBalance));
    }
    /**
     * Caches one row's view lookups so scrolling avoids repeated findViewById calls.
     */
    private class ViewHolder{
        private RelativeLayout contentLayout;
        private RoundRectImageView groupLogo;
        private TextView groupName;
        public View line1;
        public View line2;

        public ViewHolder(View view) {
            contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
            groupLogo = (RoundRectImageView) view.findViewById(R.id.group_logo);
            groupName = (TextView) view.findViewById(R.id.group_name);
            line1 = view.findViewById(R.id.line1);
            line2 = view.findViewById(R.id.line2);
        }
    }
}
