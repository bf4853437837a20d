/*
 * Shows the user's red packet groups as list rows, and opens a group's screen when the content
 * area of a row is tapped. getView inflates a row once and caches its views in a ViewHolder stored
 * as the row's tag. It then rebinds that holder on every call, so recycled rows reuse the same
 * widgets. The holder is also the tag of the content area, and onClick reads the bound model from
 * it to build the launch intent. The caller's list is kept by reference and not copied, so edits
 * to it appear the next time rows are bound.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.my.MyRedPacketGroupActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;

/**
 * 我的红包群
 *
 * */
public class MyRedGroupAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<RedPacketGroupModel> datas;

    private Context context;

    /**
     * context inflates rows, formats strings and starts the group activity; onClick adds no
     * new-task flag to the intent.
     */
    public MyRedGroupAdapter(Context context, ArrayList<RedPacketGroupModel> datas){
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an id does not follow its item when entries are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.my_red_packet_group_list_item, null);
            holder.contentLayout = convertView.findViewById(R.id.content_layout);
            // Clicks on the content area and on the whole row both reach onClick, but only a click
            // whose view id is content_layout starts anything.
            holder.contentLayout.setOnClickListener(this);

            // The holder becomes the content area's tag so that onClick can reach the row's
            // current model through holder.data.
            holder.contentLayout.setTag(holder);

            holder.certShopView = (ImageView) convertView.findViewById(R.id.certification_shop);
            holder.certPersonalView = (ImageView) convertView.findViewById(R.id.certification_personal);
            holder.myRedPacketHint = (TextView) convertView.findViewById(R.id.my_red_packet);
            holder.logoView = (ImageView) convertView.findViewById(R.id.red_packet_group_logo);
            holder.hasNewView = convertView.findViewById(R.id.has_new);
            holder.nameView = (TextView)convertView.findViewById(R.id.red_packet_group_name);
            holder.countView = (TextView)convertView.findViewById(R.id.person_count);

            convertView.setOnClickListener(this);

            convertView.setTag(holder);
        }else{
            // A reused row keeps the views that were looked up when it was first inflated.
            holder = (ViewHolder)convertView.getTag();
        }


        RedPacketGroupModel redPacketGroupModel = datas.get(position);

        // This is reassigned on every bind, so a recycled row opens the group it shows now and not
        // the one it showed before.
        holder.data = redPacketGroupModel;

        // Each branch sets both badges because a recycled row keeps the visibility of its previous
        // item. Auth type 1 shows the shop badge, 2 or 3 shows the personal badge, and any other
        // value shows neither.
        if(redPacketGroupModel.getAuthType() == 1){
            holder.certPersonalView.setVisibility(View.GONE);
            holder.certShopView.setVisibility(View.VISIBLE);
        }else if(redPacketGroupModel.getAuthType() == 2 || redPacketGroupModel.getAuthType() == 3){
            holder.certPersonalView.setVisibility(View.VISIBLE);
            holder.certShopView.setVisibility(View.GONE);
        }else {
            holder.certPersonalView.setVisibility(View.GONE);
            holder.certShopView.setVisibility(View.GONE);
        }

        // Only the first row shows this hint; every other position hides it again after recycling.
        if(position == 0){
            holder.myRedPacketHint.setVisibility(View.VISIBLE);
        }else{
            holder.myRedPacketHint.setVisibility(View.GONE);
        }

        MediaUtil.displayImage(redPacketGroupModel.getLogoURl(), holder.logoView);
        // The group name is passed through formatNickName with a limit of 15 before display.
        holder.nameView.setText(TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15));
        holder.countView.setText(context.getString(R.string._ren, redPacketGroupModel.getCountNumber()));

        // A zero or negative isRead() hides the new-content marker, and any positive value shows
        // it.
        if(redPacketGroupModel.isRead() <= 0){
            holder.hasNewView.setVisibility(View.GONE);
        }else{
            holder.hasNewView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.content_layout:
                ViewHolder holder = (ViewHolder) view.getTag();
                // Opens the group's screen with entry code 1 and the row's model as a serializable
                // extra.
                context.startActivity(new Intent(context, MyRedPacketGroupActivity.class)
                        .putExtra(MyRedPacketGroupActivity.Companion.getPARAM_IN_DOOR_INTEGER(), 1)
                        .putExtra(MyRedPacketGroupActivity.Companion.getPARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE(), holder.data));

                break;
        }
    }

    /**
     * Per-row cache of looked-up views, plus the model that is bound to that row at the moment.
     */
    class ViewHolder{
        private RedPacketGroupModel data;

        private View contentLayout;
        private ImageView certShopView;
        private ImageView certPersonalView;
        private TextView countView;
        private TextView myRedPacketHint;
        private ImageView logoView;
        private TextView nameView;
        private View hasNewView;
    }
}
