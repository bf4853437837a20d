/*
 * Fills a list with hot-ranking rows, one per model in the list given to the constructor, and
 * handles the taps on each row. getView inflates a row, binds the model's text and images to a
 * ViewHolder, and tags the clickable views with that model. The holder registers the adapter as
 * the click listener, so onClick reads the model back from the tapped view's tag. Taps on the
 * enter button or the champion block chain server requests through the hosting MainActivity before
 * opening a screen. The context must therefore be a MainActivity.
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
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.MoreRedPacketGroupModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.more.AddToRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.util.MediaUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts both as the list adapter and as the one click listener shared by every row, which is why
 * the row model travels on view tags rather than in per-row listeners.
 */
public class HotRankDetailAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Kept by reference, so the adapter reads the caller's list directly.
     */
    private List<TszHotModel> tszModelList;
    /**
     * Used for inflation, string resources and starting activities, and cast to MainActivity
     * whenever a request is sent.
     */
    private Context context;

    public HotRankDetailAdapter(Context context,   List<TszHotModel> tszModelList) {
        this.context = context;
        this.tszModelList = tszModelList;
    }

    @Override
    public int getCount() {
        // Throws if the list passed in was null; an empty list gives zero rows.
        return tszModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return tszModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row and holder are built on every call, and convertView is not read.
        View v = LayoutInflater.from(context).inflate(R.layout.home_tsz_hot_list_item, parent, false);
        ViewHolder holder = new ViewHolder(v);
        TszHotModel tszHotModel = tszModelList.get(position);
        // Only the top-ranked row, position 0, shows the champion badge; for example, positions 1
        // and 2 hide it with GONE, so it takes no space.
        if (position == 0) {
            holder.categoryChampionView.setVisibility(View.VISIBLE);
        } else {
            holder.categoryChampionView.setVisibility(View.GONE);
        }
        holder.titleView.setText(tszHotModel.industryName);
        MediaUtil.displayImage(tszHotModel.logoUrl, holder.logoView);
        // Tags hold the row's model so onClick can recover it, because one listener serves every
        // row.
        holder.logoView.setTag(tszHotModel);
        holder.groupTitleView.setText(tszHotModel.groupName);
        MediaUtil.displayImage(tszHotModel.productPic, holder.goodsLogoView);
        holder.grandChampionLayout.setTag(tszHotModel);
        holder.goodsNameView.setText(tszHotModel.productContent);
        // Only isFree equal to 0 counts as free shipping; any other value, such as 1, shows the
        // postage amount through the express format string.
        if (tszHotModel.isFree == 0) {
            holder.expressView.setText(context.getResources().getString(R.string.is_free));
        } else {
            holder.expressView.setText(context.getString(R.string.express, tszHotModel.postageAmount));
        }
        holder.districtView.setText(tszHotModel.cityName);
        // Each count or amount is inserted into a format resource, so the resource text must have
        // a matching placeholder.
        holder.priceView.setText(context.getString(R.string.group_account_balance, tszHotModel.productAmount));
        holder.monthSalesVolume.setText(context.getString(R.string.month_sales_volume, tszHotModel.saleNum));
        holder.goodAppraiseView.setText(context.getString(R.string.good_appraise, tszHotModel.praiseNum));
        holder.lookMoreRedPacketView.setText(context.getString(R.string.look_more_red_packet,tszHotModel.industryName));
        // Set on all three clickable views, so the cast in onClick always finds a TszHotModel on
        // them.
        holder.enterRedPacketGroup.setTag(tszHotModel);
        holder.lookMoreRedPacketView.setTag(tszHotModel);
        return v;
    }

    @Override
    public void onClick(View view) {
        // The view id decides the action, and the tag gives the row the tap came from.
        TszHotModel tszHotModel = (TszHotModel) view.getTag();
        switch (view.getId()) {
            case R.id.enter:
                // A user who is not logged in is sent to login first, and no request is made.
                if (!TszApplication.getInstance().getLoginModel().isLogin) {
                    context.startActivity(new Intent(context, LoginActivity.class).putExtra("isFromRelogin", true));
                } else {
                    // Built from the tapped row rather than from the server, and later passed to
                    // the add-to-group screen.
                    MoreRedPacketGroupModel moreRedPacketGroupModel = new MoreRedPacketGroupModel(null);
                    moreRedPacketGroupModel.setBrandContent(tszHotModel.groupName);
                    moreRedPacketGroupModel.setGroupId(tszHotModel.groupId);
                    moreRedPacketGroupModel.setUserId(tszHotModel.userId);
                    moreRedPacketGroupModel.setLogoUrl(tszHotModel.logoUrl);
                    HashMap<String, String> groupStateParams = new HashMap<>();
                    // Numbers are turned into strings by concatenation because the request takes a
                    // string map.
                    groupStateParams.put("groupUserId", moreRedPacketGroupModel.getUserId() + "");
                    groupStateParams.put("groupId", moreRedPacketGroupModel.getGroupId() + "");
                    ((MainActivity) context).addRequest(Url.GET_RED_GROUP_STATE, groupStateParams, 0, (response, requestCode) -> {
                        // A response without success true does nothing, so a failed lookup shows
                        // no message.
                        if (response.optBoolean("success", false)) {
                            JSONObject data = response.optJSONObject("data");
                            RedPacketGroupModel redPacketGroupModel = new RedPacketGroupModel(data);
                            // This model is built from the server data, unlike the one above, and
                            // only the crawler-shop branch uses it.
                            MoreRedPacketGroupModel moreRedPacketGroupModel1 = new MoreRedPacketGroupModel(data);
                            // Both ids are compared as strings so the types need not match; for
                            // example, a login id 42 and a group owner id 42 both become "42" and
                            // block entry.
                            if (("" + TszApplication.getInstance().getLoginModel().id).equals("" + redPacketGroupModel.getUserId())) {
                                Toast.makeText(context, "不可进入自己的群~", Toast.LENGTH_SHORT).show();
                            } else if (data.optInt("hasAdd") == 1) {
                                context.startActivity(new Intent(context, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", redPacketGroupModel));
                            } else if (data.optInt("authState") > 0) {
                                Toast.makeText(context, "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                            } else if (data.optInt("authType") == 2) {
                                context.startActivity(new Intent(context, CrawlerShopActivity.class).putExtra("moreRedPacketModel", moreRedPacketGroupModel1).putExtra("activityFlag", 5));
                            } else {
                                HashMap<String, String> groupParams = new HashMap<>();
                                // The owner id comes from the server data rather than the row
                                // model.
                                groupParams.put("userId", data.optLong("userId") + "");
                                ((MainActivity) context).addRequest(Url.GET_USER_IS_SEND, groupParams, 0, (response1, requestCode1) -> {
                                    // When data is true the user goes to the add-to-group screen
                                    // with the row-built model; otherwise a join request is sent
                                    // at once.
                                    if (response1.optBoolean("data")) {
                                        context.startActivity(new Intent(context, AddToRedPacketGroupActivity.class).putExtra(AddToRedPacketGroupActivity.Companion.getPARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE(), moreRedPacketGroupModel));
                                    } else {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
                                        // The group id is read as an int and the owner id as a
                                        // long, matching the lookups above.
                                        params.put("groupId", data.optInt("groupId") + "");
                                        params.put("groupUserId", data.optLong("userId") + "");
                                        ((MainActivity) context).addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 0, (response2, requestCode2) -> {
                                            // A failed join ends silently.
                                            if (!response2.optBoolean("success", false)) {
                                                return;
                                            }
                                            // isAddAuth comes from the first lookup, not from the
                                            // join reply; any value other than 1 opens the chat
                                            // right away.
                                            if (redPacketGroupModel.isAddAuth() != 1) {
                                                // The chat opens with the group returned by the join
                                                // call, not the one from the state lookup.
                                                RedPacketGroupModel redPacketGroupModel1 = new RedPacketGroupModel(response2.optJSONObject("data"));
                                                ((MainActivity) context).sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
                                                context.startActivity(new Intent(context, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", redPacketGroupModel1));
                                            } else {
                                                Toast.makeText(context, "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                                            }
                                        });//加群
                                    }
                                });
                            }

                        }
                    });
                }
                break;
            // Same login gate and state lookup as the enter button, but success leads to the
            // product detail instead of the chat.
            case R.id.grand_champion_layout:
                if (!TszApplication.getInstance().getLoginModel().isLogin) {
                    context.startActivity(new Intent(context, LoginActivity.class).putExtra("isFromRelogin", true));
                } else {
                    HashMap<String, String> groupStateParams = new HashMap<>();
                    groupStateParams.put("groupUserId", tszHotModel.userId + "");
                    groupStateParams.put("groupId", tszHotModel.groupId + "");
                    ((MainActivity) context).addRequest(Url.GET_RED_GROUP_STATE, groupStateParams, 0, (response, requestCode) -> {
                        if (response.optBoolean("success", false)) {
                            JSONObject data = response.optJSONObject("data");
                            RedPacketGroupModel redPacketGroupModel = new RedPacketGroupModel(data);
                            new MoreRedPacketGroupModel(data);
                            // The isBlack check stops all further steps and exists only on this
                            // path.
                            if (data.optInt("isBlack") == 1) {
                                Toast.makeText(context, "由于权限限制,无法加群~", Toast.LENGTH_SHORT).show();
                            } else {
                                if (data.optInt("hasAdd") == 1) {
                                    // Members go straight to the product detail, which gets the
                                    // product, group and owner ids from the row model.
                                    context.startActivity(new Intent(context, TszHotDetailActivity.class).putExtra("productId", tszHotModel.id).putExtra("groupId", tszHotModel.groupId).putExtra("userId", tszHotModel.userId));
                                } else if (data.optInt("authState") > 0) {
                                    Toast.makeText(context, "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The user is not a member and has no pending request, so a
                                    // join is sent first, and the detail opens only if the join
                                    // succeeds and the group needs no approval.
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
                                    params.put("groupId", data.optInt("groupId") + "");
                                    params.put("groupUserId", data.optLong("userId") + "");
                                    ((MainActivity) context).addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 0, (response2, requestCode2) -> {
                                        // With no success flag nothing is shown, and the user
                                        // stays on the list.
                                        if (!response2.optBoolean("success", false)) {
                                            return;
                                        }
                                        // Uses the approval flag from the state lookup made before
                                        // joining.
                                        if (redPacketGroupModel.isAddAuth() != 1) {
                                            context.startActivity(new Intent(context, TszHotDetailActivity.class).putExtra("productId", tszHotModel.id).putExtra("groupId", tszHotModel.groupId).putExtra("userId", tszHotModel.userId));
                                        } else {
                                            Toast.makeText(context, "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                                        }

                                    });//加群
                                }
                            }
                        }
                    });
                }
                break;
            // Needs no login and sends no request; it passes the row's owner and industry to the
            // more-red-packet screen.
            case R.id.look_more_red_packet:
                context.startActivity(new Intent(context, HomeMoreRedPacketActivity.class).putExtra("userId",tszHotModel.userId).putExtra("industryId",tszHotModel.industry).putExtra("industryName",tszHotModel.industryName));
                break;
            default:
                break;
        }
    }

    /**
     * Holds the row's child views and attaches the adapter as listener; it is never stored on the
     * row, so each getView call creates one.
     */
    public class ViewHolder {
        private TextView titleView;
        private TextView categoryChampionView;
        private TextView enterRedPacketGroup;
        private ImageView logoView;
        private TextView groupTitleView;
        private ImageView goodsLogoView;
        private TextView goodsNameView;
        private TextView expressView;
        private TextView districtView;
        private TextView priceView;
        private TextView monthSalesVolume;
        private TextView goodAppraiseView;
        private TextView lookMoreRedPacketView;
        private LinearLayout grandChampionLayout;

        /**
         * Every id must exist in home_tsz_hot_list_item, because a missing clickable view would
         * make its setOnClickListener call throw.
         */
        public ViewHolder(View v) {
            titleView = (TextView) v.findViewById(R.id.title);
            categoryChampionView = (TextView) v.findViewById(R.id.category_champion);
            enterRedPacketGroup = (TextView) v.findViewById(R.id.enter);
            // Registering here means every row built by getView routes its taps to onClick.
            enterRedPacketGroup.setOnClickListener(HotRankDetailAdapter.this);
            logoView = (ImageView) v.findViewById(R.id.logo);
            groupTitleView = (TextView) v.findViewById(R.id.group_title);
            goodsLogoView = (ImageView) v.findViewById(R.id.goods_logo);
            goodsNameView = (TextView) v.findViewById(R.id.goods_name);
            expressView = (TextView) v.findViewById(R.id.express);
            districtView = (TextView) v.findViewById(R.id.district);
            priceView = (TextView) v.findViewById(R.id.price);
            monthSalesVolume = (TextView) v.findViewById(R.id.month_sales_volume);
            goodAppraiseView = (TextView) v.findViewById(R.id.good_appraise);
            lookMoreRedPacketView = (TextView) v.findViewById(R.id.look_more_red_packet);
            // The text set here includes the industry name, and the tag set in getView supplies
            // the ids for the next screen.
            lookMoreRedPacketView.setOnClickListener(HotRankDetailAdapter.this);
            grandChampionLayout = (LinearLayout) v.findViewById(R.id.grand_champion_layout);
            // The whole champion block is clickable, so a tap anywhere in it starts the
            // group-state check.
            grandChampionLayout.setOnClickListener(HotRankDetailAdapter.this);
        }
    }
}
