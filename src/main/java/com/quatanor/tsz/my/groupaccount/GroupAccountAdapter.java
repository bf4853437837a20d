/*
 * Binds each group model to a list row showing logo, name, creation date and balance, and opens
 * the group's detail screen when a row is tapped. It reads straight from the list it was given, so
 * whatever the owner clears or adds shows after notifyDataSetChanged. Each row's content layout
 * carries its current model as a tag, and the shared onClick reads that tag to build the detail
 * intent.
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
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.util.List;

/**
 * 小组账户界面列表适配器
 */
public class GroupAccountAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<RedPacketGroupModel> accountModels;

    public GroupAccountAdapter(Context context, List<RedPacketGroupModel> accountModels) {
        this.context = context;
        this.accountModels = accountModels;
    }

    @Override
    public int getCount() {
        return accountModels.size();
    }

    @Override
    public Object getItem(int position) {
        return accountModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever the list contents change order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        RedPacketGroupModel accountModel = accountModels.get(position);
        // A new row is inflated only when no recycled one is offered; the ViewHolder caches the
        // child views in the row's tag, so later binds skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_account_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //logo
        MediaUtil.displayImage(accountModel.getLogoURl(), false, viewHolder.groupCountView);
        //小组名字
        viewHolder.groupNameView.setText(accountModel.getBrandContent());
        //日期
        viewHolder.createDateView.setText(context.getResources().getString(R.string.create_date, accountModel.getCreateTime()));
        //小组余额
        viewHolder.groupAccountBalanceView.setText(context.getString(R.string._yuan, TextFormat.formatMoney(accountModel.getGroupAccount() / 100.0)));

        // The tag is reset on every bind, so a recycled row's click reports the model it shows
        // now, not the one it was built for. The balance above is divided by 100.0 before
        // formatting, e.g. 2550 shows as 25.5.
        viewHolder.contentLayout.setTag(accountModel);

        // The last row shows line2 and hides line1, and every other row does the reverse. Both are
        // set on each bind because a recycled row keeps the visibility from its previous position.
        if (position == accountModels.size() - 1) {
            viewHolder.line1.setVisibility(View.GONE);
            viewHolder.line2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.line1.setVisibility(View.VISIBLE);
            viewHolder.line2.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The model is the one set as the tag in getView. Amounts are passed undivided, and the
        // detail screen divides them by 100 for display.
        RedPacketGroupModel accountModel = (RedPacketGroupModel) v.getTag();
        Intent intent = new Intent(context, GroupAccountDetailActivity.class);
        intent.putExtra(GroupAccountDetailActivity.GROUP_LOGO_STRING, accountModel.getLogoURl());
        intent.putExtra(GroupAccountDetailActivity.GROUP_NAME_STRING, accountModel.getBrandContent());
        intent.putExtra(GroupAccountDetailActivity.GROUP_ACCOUNT_BALANCE_INT, accountModel.getGroupAccount());
        intent.putExtra(GroupAccountDetailActivity.HOT_GOODS_ACCOUNT_BALANCE_INT, accountModel.getEarningsAmount());
        intent.putExtra(GroupAccountDetailActivity.TRANSFER_GROUP_ID_INTEGER, accountModel.getId());
        context.startActivity(intent);
    }

    public class ViewHolder {
        private RelativeLayout contentLayout;
        private RoundRectImageView groupCountView;
        private TextView groupNameView;
        private TextView createDateView;
        private TextView groupAccountBalanceView;
        public View line1, line2;

        public ViewHolder(View itemView) {
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
            // The listener is attached once, when the holder is built, which is why the model
            // travels through the tag rather than a captured variable.
            contentLayout.setOnClickListener(GroupAccountAdapter.this);
            groupCountView = (RoundRectImageView) itemView.findViewById(R.id.group_count);
            groupNameView = (TextView) itemView.findViewById(R.id.group_name);
            createDateView = (TextView) itemView.findViewById(R.id.create_date);
            groupAccountBalanceView = (TextView) itemView.findViewById(R.id.group_account_balance);
            line1 = itemView.findViewById(R.id.line1);
            line2 = itemView.findViewById(R.id.line2);
        }
    }
}
