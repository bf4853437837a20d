/*
 * Lists red packet groups together with the waiter attached to each, and opens a group's screen
 * when the content area of a row is tapped. Rows are inflated once and their views cached in a
 * ViewHolder tag, and each bind also tags the content area with the current RedPacketGroupModel.
 * onClick reads that model back and shows a toast instead when isWaiter() is false. Otherwise it
 * starts MyRedPacketGroupActivity with entry code 1 and red packet type 3. The caller's list is
 * used by reference and not copied.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.my.MyRedPacketGroupActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;

/**
 *
 * 我的服务员修饰
 *
 */

public class MyWaiterRedGroupAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<RedPacketGroupModel> datas;

    private Context context;

    /**
     * context inflates rows, formats strings, shows the toast and starts the group activity.
     */
    public MyWaiterRedGroupAdapter(Context context, ArrayList<RedPacketGroupModel> datas){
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
        // The position serves as the id, so an id does not follow its item when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.my_wait_red_packet_group_list_item, null);
            holder.contentLayout = convertView.findViewById(R.id.content_layout);
            // Clicks on the content area and on the row root both reach onClick, which acts only
            // for content_layout.
            holder.contentLayout.setOnClickListener(this);

            holder.certShopView = (ImageView) convertView.findViewById(R.id.certification_shop);
            holder.certPersonalView = (ImageView) convertView.findViewById(R.id.certification_personal);
            holder.logoView = (ImageView) convertView.findViewById(R.id.red_packet_group_logo);
            holder.nameView = (TextView) convertView.findViewById(R.id.red_packet_group_name);
            holder.countView = (TextView)convertView.findViewById(R.id.person_count);
            holder.waiterNameView = (TextView) convertView.findViewById(R.id.waiter_name);
            holder.hasNewView = convertView.findViewById(R.id.has_new);

            convertView.setOnClickListener(this);

            // The row root keeps the holder as its tag, while the content area gets the model as
            // its tag at each bind below.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }


        RedPacketGroupModel redPacketGroupModel = datas.get(position);


        // Every branch sets both badges, since recycled rows keep their old visibility. Type 1
        // shows the shop badge, 2 or 3 the personal badge, and any other value hides both.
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

        // This must be reset on every bind, because onClick casts this tag to RedPacketGroupModel
        // and a recycled row would otherwise open the previous item's group.
        holder.contentLayout.setTag(redPacketGroupModel);
        MediaUtil.displayImage(redPacketGroupModel.getLogoURl(), holder.logoView);
        // The name goes through formatNickName with a limit of 15.
        holder.nameView.setText(TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15));
        holder.countView.setText(context.getString(R.string._ren, redPacketGroupModel.getCountNumber()));
        // The waiter name is the model's remarks placed into the waiter_name format string.
        holder.waiterNameView.setText(context.getString(R.string.waiter_name, redPacketGroupModel.getRemarks()));

        // Zero or less hides the new-content marker, and any positive value shows it.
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
                RedPacketGroupModel redPacketGroupModel = (RedPacketGroupModel) view.getTag();

                // A group whose isWaiter() is false is not opened; the user gets a toast and
                // onClick returns before the intent is built.
                if(redPacketGroupModel.isWaiter() == false){
                    Toast.makeText(context, R.string.your_waiter_is_closed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Launches with entry code 1, the model as a serializable extra and red packet
                // type 3.
                context.startActivity(new Intent(context, MyRedPacketGroupActivity.class)
                        .putExtra(MyRedPacketGroupActivity.Companion.getPARAM_IN_DOOR_INTEGER(), 1)
                        .putExtra(MyRedPacketGroupActivity.Companion.getPARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE(), redPacketGroupModel)
                        .putExtra(MyRedPacketGroupActivity.Companion.getPARAM_RED_PACKET_TYPE_INT(), 3));

                break;
        }
    }

    /**
     * Cached row views; unlike the holder in MyRedGroupAdapter it carries no model, since the
     * model is held in the content area's tag.
     */
    private class ViewHolder{

        private View contentLayout;
        private ImageView certShopView;
        private ImageView certPersonalView;
        private TextView waiterNameView;
        private TextView countView;
        private ImageView logoView;
        private TextView nameView;
        private View hasNewView;
    }
}
