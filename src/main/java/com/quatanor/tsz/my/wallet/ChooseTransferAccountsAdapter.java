/*
 * Binds a list of RedPacketGroupModel rows to a list view and turns a tap on a row into an action
 * chosen by the integer activityFlag, which is fixed when the adapter is built. getView reuses row
 * views through ViewHolder and stores each row's model as the tag of its clickable layout. The
 * adapter is itself that layout's click listener, so onClick reads the model back from the tapped
 * view. The flag decides which image and name fields are shown and whether the first row gets a
 * header. It also decides the tap action: starting an activity, returning a result, or, for flag
 * 4, a chain of requests made through the hosting MyGroupListActivity (fetch labels, pick labels,
 * send the share). Flags 4 and 5 cast context to MyGroupListActivity, so the adapter must be
 * hosted there for those flags.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.GroupLabelModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.ShareModel;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseTransferAccountsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<RedPacketGroupModel> datas;
    /**
     * Selects both the fields bound in getView and the action in onClick. Values 1 to 8 are
     * handled. Any other value binds no image or name, and onClick does nothing.
     */
    private int activityFlag;
    /**
     * Built non-cancelable so the user cannot dismiss it while a request is running. The same
     * instance is shared by the label fetch and getShareFromServer2.
     */
    private final TszLoadingDialog loadingDialog;
    /**
     * Replaced by a new dialog each time the group labels load successfully in the flag 4 flow.
     */
    private SelectLabelDialog selectLabelDialog;
    private ArrayList<GroupLabelModel> groupLabelDatas;
    private boolean isMyGroupAccount;

    public ChooseTransferAccountsAdapter(Context context, ArrayList<RedPacketGroupModel> datas, int activityFlag) {
        this.context = context;
        this.datas = datas;
        this.activityFlag = activityFlag;
        loadingDialog = new TszLoadingDialog.Builder(context).setCancelable(false).build();
    }

    @Override
    public int getCount() {
        // The caller's list is stored by reference and not copied, so it must be non-null and must
        // match what the list view was last told about.
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = null;

        // Inflates and looks up the child views only when no recycled view is offered, then caches
        // the lookups in the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.choose_tranfer_account_item, null);
            viewHolder.myGroupAccountView = (TextView) view.findViewById(R.id.my_group_account);
            viewHolder.groupNameView = (TextView) view.findViewById(R.id.red_packet_group_name);
            //选择转账账户整体布局
            viewHolder.contentLayoutView = (RelativeLayout) view.findViewById(R.id.content_layout);
            // The listener is attached once at inflation. Because the model is re-tagged on every
            // bind, a recycled row still reports its current item.
            viewHolder.contentLayoutView.setOnClickListener(this);
            //头像
            viewHolder.headerView = (RoundRectImageView) view.findViewById(R.id.red_packet_group_logo);
            //下一步
            viewHolder.nextNormalView = (ImageView) view.findViewById(R.id.next_normal);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        RedPacketGroupModel redPacketGroupModel = datas.get(position);
        // Only the first row can show the section header. It is made visible first and then hidden
        // again for flags 1 and 4 to 8, while flags 2 and 3 keep it with the recent-contacts text.
        // Flag 1 shows the next arrow instead.
        if (position == 0) {
            viewHolder.myGroupAccountView.setVisibility(View.VISIBLE);
            if (activityFlag == 1) {
                viewHolder.nextNormalView.setVisibility(View.VISIBLE);
                viewHolder.myGroupAccountView.setVisibility(View.GONE);
            } else if (activityFlag == 3) {
                viewHolder.myGroupAccountView.setText(context.getResources().getString(R.string.recent_contacts_account));

            } else if (activityFlag == 4 || activityFlag == 5 || activityFlag == 7 || activityFlag == 6 || activityFlag == 8) {
                viewHolder.myGroupAccountView.setVisibility(View.GONE);
            } else if (activityFlag == 2) {
                viewHolder.myGroupAccountView.setText(context.getResources().getString(R.string.recent_contacts_account));
            }
        } else {
            // Later rows hide both the header and the arrow, because a recycled view may come from
            // row 0 with them still visible.
            viewHolder.myGroupAccountView.setVisibility(View.GONE);
            viewHolder.nextNormalView.setVisibility(View.GONE);
        }

        // onClick reads this tag, so it must be set on every bind and not only at inflation.
        viewHolder.contentLayoutView.setTag(redPacketGroupModel);
        // Flags 1, 2, 4, 5, 6 and 8 show the group logo and brand text. Flags 3 and 7 show the
        // person's head picture and nickname. The name is passed through formatNickName with a
        // limit of 15.
        if (activityFlag == 1 || activityFlag == 4 || activityFlag == 5) {
            MediaUtil.displayImage(redPacketGroupModel.getLogoURl(), viewHolder.headerView);
            viewHolder.groupNameView.setText(TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15));


        } else if (activityFlag == 2 || activityFlag == 6 || activityFlag == 8) {
            MediaUtil.displayImage(redPacketGroupModel.getLogoURl(), viewHolder.headerView);
            viewHolder.groupNameView.setText(TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15));

        } else if (activityFlag == 3 || activityFlag == 7) {
            MediaUtil.displayImage(redPacketGroupModel.getHeadPic(), viewHolder.headerView);
            viewHolder.groupNameView.setText(TextFormat.formatNickName(redPacketGroupModel.getNickName(), 15));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the model set in getView for the row that was tapped.
        final RedPacketGroupModel model = (RedPacketGroupModel) v.getTag();

        if (activityFlag == 1) {
            context.startActivity(new Intent(context, MyGroupContactsActivity.class).putExtra("groupId", model.getId()));

        } else if (activityFlag == 3) {
            Intent intent = new Intent(context, TransferMoneyActivity.class);
            intent.putExtra("groupId", model.getId());
            intent.putExtra("acceptThumb", model.getHeadPic());
            intent.putExtra("transferType", 5);
            intent.putExtra("acceptId", model.getUserId2());
            intent.putExtra("acceptNickName", model.getNickName());
            // Compares the logged-in id with the group owner's id, turned into a string by the ""
            // prefix. A match sends isGroup 1, otherwise 0.
            if (TszApplication.getInstance().getLoginModel().id.equals("" + model.getGroupUserId())) { //属于我的群
                intent.putExtra("isGroup", 1);
            } else {
                intent.putExtra("isGroup", 0);
            }

            context.startActivity(intent);
        } else if (activityFlag == 2) {
            // Refuses to pay when the row's userId2 is the logged-in user. Flag 7 has no such
            // check.
            if (TszApplication.getInstance().getLoginModel().id.equals("" + model.getUserId2())) {
                Toast.makeText(context, "不能给自己付款,请选择其他账户哦~", Toast.LENGTH_SHORT).show();
            } else {
                context.startActivity(new Intent(context, PayMoneyActivity.class).putExtra("groupId", model.getId())
                        .putExtra("userId", model.getUserId2()).putExtra("thumbLogo", model.getLogoURl())
                        .putExtra("brandContent", model.getBrandContent()));

            }

        } else if (activityFlag == 4) { //分享群组的时候，选择群组
            // Flag 4 flow: show the loading dialog, fetch this group's labels, then let the user
            // pick labels in a dialog before sharing. If the fetch fails, the loading dialog is
            // only dismissed.
            loadingDialog.setHint(context.getResources().getString(R.string.shareing));
            loadingDialog.show();
            //获取群标签
            HashMap<String, String> params = new HashMap<>();
            params.put("groupId", "" + model.getId());
            ((MyGroupListActivity) context).addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, (response, request_code) -> {
                if (response.optBoolean("success", false)) {
                    loadingDialog.dismiss();
                    //显示标签
                    groupLabelDatas = new ArrayList<>();
                    JSONArray dataArray = response.optJSONArray("data");
                    // Each element of the data array becomes one GroupLabelModel, kept in server
                    // order.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jObj = dataArray.optJSONObject(i);
                        groupLabelDatas.add(new GroupLabelModel(jObj));
                    }
                    // The callback receives the chosen labels as one string and branches on the
                    // host's share type. Type 26 calls SEND_COMMON_RED1, type 27 calls
                    // SEND_FIGHT_LUCK_RED1, and type 25 requests a share URL with platform 9. Any
                    // other type sends nothing.
                    selectLabelDialog = new SelectLabelDialog(context, groupLabelDatas, labels -> {

                        if (((MyGroupListActivity) context).getShareType() == 26) {
                            // The request carries the user, the group, the host's red pool id as
                            // batchId, the host's channel id and the chosen labels.
                            HashMap<String, String> params1 = new HashMap<>();
                            params1.put("userId", TszApplication.getInstance().getLoginModel().id);
                            params1.put("groupId", model.getId() + "");
                            params1.put("batchId", ((MyGroupListActivity) context).getRedPoolId() + "");
                            params1.put("channelId", ((MyGroupListActivity) context).getChannelId() + "");
                            params1.put("labelId", labels);

                            ((MyGroupListActivity) context).addRequest(Url.SEND_COMMON_RED1, params1, 0, (response1, request_code1) -> {
                                // A refusal was already shown (errorstr) and keeps the list open.
                                if (!response1.optBoolean("success", false)) return;
                                // On success this shows a toast, closes the host list and
                                // broadcasts the share-success action.
                                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                                ((MyGroupListActivity) context).finish();
                                context.sendBroadcast(new Intent("com.quatanor.tsz.action/shareNormalPacketSuccess"));
                            });

                        } else if (((MyGroupListActivity) context).getShareType() == 27) {
                            HashMap<String, String> params1 = new HashMap<>();
                            params1.put("userId", TszApplication.getInstance().getLoginModel().id);
                            params1.put("groupId", model.getId() + "");
                            params1.put("batchId", ((MyGroupListActivity) context).getRedPoolId() + "");
                            params1.put("channelId", ((MyGroupListActivity) context).getChannelId() + "");
                            params1.put("labelId", labels);

                            ((MyGroupListActivity) context).addRequest(Url.SEND_FIGHT_LUCK_RED1, params1, 0, (response12, request_code1) -> {
                                // Same parameters and success handling as the type 26 branch, but
                                // posted to the fight-luck endpoint.
                                if (!response12.optBoolean("success", false)) return;
                                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                                ((MyGroupListActivity) context).finish();
                                context.sendBroadcast(new Intent("com.quatanor.tsz.action/shareNormalPacketSuccess"));
                            });

                        } else if (((MyGroupListActivity) context).getShareType() == 25) {
                            //获取分享链接
                            getShareFromServer2(9, labels, model.getId(), new Handler(msg1 -> {
                                // Runs only when getShareFromServer2 posts a message, which
                                // happens only after the share URL request succeeds. The
                                // ShareModel carried in the message is not read here.
                                Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                                context.sendBroadcast(new Intent("com.quatanor.tsz.action/shareNormalPacketSuccess"));
                                ((MyGroupListActivity) context).finish();
                                return true;
                            }));
                        }
                    });
                    // Cancelling closes the label dialog and the loading dialog, and no share
                    // request is sent.
                    selectLabelDialog.setOnCancelButtonClickListener(() -> { //取消
                        loadingDialog.dismiss();
                        selectLabelDialog.dismiss();
                    });
                    selectLabelDialog.show();
                } else {
                    loadingDialog.dismiss();

                }
            });

        } else if (activityFlag == 5) {
            ((MyGroupListActivity) context).setResult(200, new Intent().putExtra("groupId", model.getId()));
            ((MyGroupListActivity) context).finish();

        } else if (activityFlag == 7) { //用户对群组付款
            // Flag 7 pays a group from a person row. It passes userId with the head picture and
            // nickname, where flag 2 passes userId2 with the logo and brand text.
            context.startActivity(new Intent(context, PayMoneyActivity.class).putExtra("groupId", model.getId())
                    .putExtra("userId", model.getUserId()).putExtra("thumbLogo", model.getHeadPic())
                    .putExtra("brandContent", model.getNickName()));

        } else if (activityFlag == 6) {
            // Flag 6 opens the group's contacts, passing activityFlag 1 and isGroup 2 to the next
            // screen.
            context.startActivity(new Intent(context, MyGroupContactsActivity.class).putExtra("groupId", model.getId()).putExtra("activityFlag", 1).putExtra("isGroup", 2));

        } else if (activityFlag == 8) {
            // Flag 8 opens the member list as group master, in send-red-packet mode.
            context.startActivity(new Intent(context, GroupMemberActivity.class).putExtra("groupId", model.getId()).putExtra("isGroupMaster", true).putExtra("activityFlag", 8).putExtra("isSendRedPacket", true));
        }
    }

    /**
     * Caches the child views of one row so rebinding needs no findViewById calls.
     */
    private class ViewHolder {
        private TextView myGroupAccountView;
        private RoundRectImageView headerView;
        private TextView groupNameView;
        private RelativeLayout contentLayoutView;
        private ImageView nextNormalView;
    }

    /**
     * Posts a share-URL request with share type 25, the given platform, the host's amount and red
     * pool id, the labels, level 1 and the group id. On success it passes the response data to the
     * handler as a ShareModel with what 200.
     */
    private void getShareFromServer2(final int platform, String labels, int groupId, final Handler handler) {
        loadingDialog.setHint(context.getResources().getString(R.string.shareing));
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("shareType", "25");
        params.put("platform", "" + platform);
        params.put("amount", "" + ((MyGroupListActivity) context).getAmount());

        params.put("tranId", "" + ((MyGroupListActivity) context).getRedPoolId()); // 红包池ID
        params.put("labelIds", labels);
        params.put("lvl", "1");
        params.put("groupId", "" + groupId);
        ((MyGroupListActivity) context).addRequest(Url.GET_SHARE_URL, params, 0, (response, request_code) -> {

            // A failed response sends no message, so the caller's handler never runs and the host
            // stays open.
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                handler.sendMessage(handler.obtainMessage(200, new ShareModel(data)));
            }
            // Dismissed after both outcomes, so the loading dialog never stays up once the
            // response arrives.
            loadingDialog.dismiss();

        });
    }
}
