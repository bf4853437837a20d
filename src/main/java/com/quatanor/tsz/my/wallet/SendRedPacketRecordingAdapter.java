/*
 * Renders the rows of the sent red packet list and opens a detail screen when a row's content area
 * is tapped. The list is the one instance the activity owns and fills, and the activity also
 * supplies the group logo through setLogo and a brand model through getBrandModel. getView picks a
 * label from the row's redType, a status from its remaining amount and state, and stores the row's
 * model in the tag of the content layout. onClick reads that tag back: type 29 opens
 * PrivateMsgRedPacketDetailActivity, and every other type opens SentRedPacketMonitorActivity with
 * the batch and type extras.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.home.redpacket.monitor.SentRedPacketMonitorActivity;
import com.quatanor.tsz.model.BrandModel;
import com.quatanor.tsz.model.SentRedPacketModel;
import com.quatanor.tsz.redpacketgroup.fight.PrivateMsgRedPacketDetailActivity;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;

public class SendRedPacketRecordingAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * The activity adds to and clears this list directly, and it then calls notifyDataSetChanged.
     */
    private ArrayList<SentRedPacketModel> datas;
    private Context context;
    /**
     * Set by the activity from the first page's logoURl, and passed as the logo extra on every
     * tap. It is null until that first reply arrives.
     */
    private String logoUrl;
    private BrandModel brandModel;

    public SendRedPacketRecordingAdapter(Context context, ArrayList<SentRedPacketModel> datas) {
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
        // The row position doubles as the id, since the models give no id here.
        return i;
    }

    public void setLogo(String url) {
        logoUrl = url;
    }

    /**
     * Stores the model that the activity passes on each successful response.
     */
    public void getBrandModel(BrandModel model) {
        brandModel = model;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are recycled. A new row gets its holder and its click listener once, and reused
        // rows take the holder from their tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.send_red_packet_recording_item, null);
            holder.hintView = (TextView) view.findViewById(R.id.hint);
            holder.boomLogoView = (ImageView) view.findViewById(R.id.boom_logo);
            holder.amountView = (TextView) view.findViewById(R.id.amount);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.statusView = (TextView) view.findViewById(R.id.status);
            holder.contentLayoutView = (RelativeLayout) view.findViewById(R.id.content_layout);
            // This one adapter listens for every row, so the tapped row is identified through the
            // model tag set on each bind.
            holder.contentLayoutView.setOnClickListener(this);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        SentRedPacketModel model = datas.get(position);
        // The hint text comes from redType. For example, types 40 and 41 both show
        // R.string.qr_code_red, and 21, 26, 34 and 35 all show R.string.advert_red_packet.
        if (model.getRedType() == 33) {
            holder.hintView.setText(context.getResources().getString(R.string.spell_red_packet));
        } else if (model.getRedType() == 21 || model.getRedType() == 26  || model.getRedType() == 34
                     || model.getRedType() == 35) {
            holder.hintView.setText(context.getResources().getString(R.string.advert_red_packet));
        } else if (model.getRedType() == 40 || model.getRedType() == 41) {
            holder.hintView.setText(context.getResources().getString(R.string.qr_code_red));
        } else if (model.getRedType() == 39) {
            holder.hintView.setText(context.getResources().getString(R.string.appraise_red_bomb));
        } else if (model.getRedType() == 29) {
            holder.hintView.setText(context.getResources().getString(R.string.private_letter_red));
        }else if (model.getRedType() == 30) {
            holder.hintView.setText(context.getResources().getString(R.string.lucky_draw_red));
        }else if (model.getRedType() == 32) {
            holder.hintView.setText(context.getResources().getString(R.string.normal_red));
        } else if (model.getRedType() == 37) {
            holder.hintView.setText(context.getResources().getString(R.string.good));
        } else if (model.getRedType() == 38) {
            holder.hintView.setText(context.getResources().getString(R.string.dashan));
        }
        // The order of the checks matters: a zero remaining amount wins even when redState is 2,
        // then state 2, and otherwise the status shows the formatted remaining balance.
        if (model.getSurplusAmount() == 0) {
            holder.statusView.setText(R.string.student_red_status1);
        } else if (model.getRedState() == 2) {
            holder.statusView.setText(R.string.friend_apply_status3);
        } else {
            holder.statusView.setText(context.getString(R.string.red_packet_balance__, TextFormat.formatMoney(model.getSurplusAmount())));
        }
        // Reset on every bind, so that after recycling a tap reads the model of the row now shown.
        holder.contentLayoutView.setTag(model);
        // Amounts pass through TextFormat.formatMoney before they are placed into the currency
        // string resource.
        holder.amountView.setText(context.getResources().getString(R.string._yuan,TextFormat.formatMoney(model.getRedAmount())));
        holder.timeView.setText(model.getDateTime());
        return view;
    }

    @Override
    public void onClick(View view) {
        SentRedPacketModel model = (SentRedPacketModel) view.getTag();
        // Private-message packets use the logged-in user's nickname as the group name, together
        // with the shared logo and the batch id.
        if (model.getRedType() == 29) {
            Intent intent = new Intent(context, PrivateMsgRedPacketDetailActivity.class);
            intent.putExtra("redPacketGroupLogo", logoUrl);
            intent.putExtra("redPacketGroupName", TszApplication.getInstance().getLoginModel().nickName);
            intent.putExtra("batchId", model.getBatchId());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, SentRedPacketMonitorActivity.class);
            intent.putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_GROUP_LOGO_STRING(), logoUrl);
            intent.putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), model.getBrandContent());
            intent.putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BATCH_ID_INTEGER(), model.getBatchId());
            // The raw redType travels alongside the mapped redPacketType, so the monitor screen
            // gets both.
            intent.putExtra("redType", model.getRedType());
            // Types 30, 32 and 38 map to general, 33 to random, 37 and 39 to goods, and 34, 40 and
            // 41 to ad boom. Types such as 21, 26 and 35 get no redPacketType extra.
            switch (model.getRedType()) {
                case 29:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GENERAL_RED_PACKET);
                    break;
                case 30:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GENERAL_RED_PACKET);
                    break;
                case 32:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GENERAL_RED_PACKET);
                    break;
                case 33:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_RANDOM_RED_PACKET);
                    break;
                case 37:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GOODS_RED_PACKET);
                    break;
                case 38:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GENERAL_RED_PACKET);
                    break;
                case 34:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_AD_RED_PACKET_BOOM);
                    break;
                case 39:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GOODS_RED_PACKET);
                    break;
                case 40:
                case 41:
                    intent.putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_AD_RED_PACKET_BOOM);
                    break;
            }
            context.startActivity(intent);
        }
    }

    /**
     * Caches the child views of one inflated row so that rebinding skips findViewById.
     */
    private class ViewHolder{
        private TextView hintView;
        private ImageView boomLogoView;
        private TextView amountView;
        private TextView timeView;
        private TextView statusView;
        private RelativeLayout contentLayoutView;
    }
}
