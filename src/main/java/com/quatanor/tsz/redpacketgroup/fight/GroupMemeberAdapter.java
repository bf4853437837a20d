/*
 * Binds each MemeberUserInfoModel in the list to a grid cell with a square avatar and a shortened
 * nickname, and opens PersonalActivity for that member on click. The list is the activity's own
 * instance, so its changes appear after notifyDataSetChanged.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.MemeberUserInfoModel;
import com.quatanor.tsz.personal.PersonalActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.util.ArrayList;

public class GroupMemeberAdapter extends BaseAdapter {

    class ViewHolder {
        RoundRectImageView imageView;
        TextView nameView;
    }

    private ArrayList<MemeberUserInfoModel> datas;
    private Context context;
    private int width;
    public GroupMemeberAdapter(Context context, ArrayList<MemeberUserInfoModel> datas) {
        this.context = context;
        this.datas = datas;
        // Cell side in pixels: the screen width minus 12 margins, split into 4. With a 1080 px
        // screen and a 15 px margin, (1080 - 180) / 4 = 225.
        width = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.margin_size) * 12) / 4;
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
        return position;
    }

    @Override
    public View getView(final int position, View layout, ViewGroup parent) {
        ViewHolder holder;
        // New rows inflate the layout once, size the image square and keep the views in a
        // ViewHolder tag; recycled rows reuse that holder.
        if (layout == null) {
            holder = new ViewHolder();
            layout = View.inflate(context, R.layout.item_groupmemeber, null);
            holder.imageView = (RoundRectImageView) layout.findViewById(R.id.image);
            holder.nameView = (TextView) layout.findViewById(R.id.name);
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            layoutParams.height = width;
            layoutParams.width = width;
            holder.imageView.setLayoutParams(layoutParams);
            layout.setTag(holder);
        } else {
            holder = (ViewHolder) layout.getTag();
        }

        MediaUtil.displayImage(datas.get(position).headPic, holder.imageView);
        // Nicknames are cut by formatNickName with a limit of 7.
        holder.nameView.setText(TextFormat.formatNickName(datas.get(position).nickname, 7));
        // The listener is set on every bind because a recycled row may now show a different
        // position.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PersonalActivity.class);
                intent.putExtra("personalName", datas.get(position).nickname);
                intent.putExtra("personalId", datas.get(position).userId);
                // context must be a GroupMemeberActivity or a subclass, or this cast fails; type 2
                // adds the groupmaster flag to the profile intent.
                if(((GroupMemeberActivity)context).getMemeberType() == 2){
                    intent.putExtra("groupmaster", true);
                }
                context.startActivity(intent);
            }
        });
        return layout;
    }
}
