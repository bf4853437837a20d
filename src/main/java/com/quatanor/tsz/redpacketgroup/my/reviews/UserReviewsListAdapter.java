/*
 * Fills a list of user reviews, each row showing the reviewer, review text, product, order time
 * and a grid of pictures, with the row's controls chosen by the tab type given at construction.
 * Rows are recycled through a ViewHolder that also owns a per-row picture adapter. Tapping a row's
 * review button opens a verdict dialog, posts the verdict with the group and review ids, and then
 * either prompts a recharge or broadcasts a refresh and, for a favorable verdict, offers to send a
 * red packet. The context must be a RootActivity, since requests are sent through it.
 */
package com.quatanor.tsz.redpacketgroup.my.reviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.UserReviewsModel;
import com.quatanor.tsz.my.wallet.BalanceRechargeActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserReviewsListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Held by reference rather than copied, so getCount reads the caller's list directly and the
     * caller must call notifyDataSetChanged after changing it.
     */
    private List<UserReviewsModel> datas;

    /**
     * Decides which controls every row shows; nothing in this class reassigns it after
     * construction.
     */
    private UserReviewsFragment.Type type;
    /**
     * Sent with each audit request and passed on to the red-packet screen.
     */
    private int groupId;

    public UserReviewsListAdapter(Context context, int groupId, List<UserReviewsModel> datas, UserReviewsFragment.Type type) {
        this.context = context;
        this.datas = datas;
        this.type = type;
        inflater = LayoutInflater.from(context);

        this.groupId = groupId;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout is inflated only when there is no recycled row; the holder is kept as the
        // view's tag so later calls reuse its looked-up views and picture adapter.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_review_list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        UserReviewsModel data = datas.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        MediaUtil.displayImage(data.headPic, holder.thumbView);
        holder.nickNameView.setText(TextFormat.formatNickName(data.nickName));
        holder.timeView.setText(data.createTime);
        holder.reviewSubView.setText(data.reviewSub);
        holder.productNameView.setText(data.productName);
        holder.orderTimeView.setText(data.orderTime);
        // The holder's picture adapter copies this list, so picList must be non-null.
        holder.adapter.setDatas(data.picList);
        // The tag carries this row's model to onClick, which is shared by every row and has no
        // other way to tell which review was tapped.
        holder.reviewView.setTag(data);
        // Waiting reviews show the review button, not-entered reviews show their label, and
        // favorable comments show the red-packet amount instead.
        switch (type) {
            case TYPE_WAIT_REVIEW:
                //待审核
                holder.notEnteredReviewsView.setVisibility(View.GONE);
                holder.reviewView.setVisibility(View.VISIBLE);
                holder.redAmountView.setVisibility(View.GONE);
                break;
            case TYPE_NOT_ENTERED_REVIEWS:
                //不录入点评
                holder.notEnteredReviewsView.setVisibility(View.VISIBLE);
                // INVISIBLE hides the button but keeps its layout space, unlike GONE.
                holder.reviewView.setVisibility(View.INVISIBLE);
                holder.redAmountView.setVisibility(View.GONE);
                break;
            case TYPE_MY_FAVORABLE_COMMENT:
                //我的好评
                holder.notEnteredReviewsView.setVisibility(View.GONE);
                holder.reviewView.setVisibility(View.INVISIBLE);
                holder.redAmountView.setVisibility(View.VISIBLE);
                // The formatted amount fills the placeholder in the favorable_comment_red string.
                holder.redAmountView.setText(context.getString(R.string.favorable_comment_red, TextFormat.formatMoney(data.redAmount)));
                break;
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        UserReviewsModel data = (UserReviewsModel) v.getTag();
        // Inside this callback, type is the verdict chosen in the dialog and shadows the adapter's
        // type field.
        new UserReviewsDialog(context, data.redAmount, type -> {
            TszLoadingDialog dialog = new TszLoadingDialog.Builder(context).setCancelable(true).setHint(R.string.please_wait).build();
            dialog.show();

            Map<String, String> params = new HashMap<>();
            params.put("groupId", "" + groupId);
            params.put("reviewId", "" + data.id);
            // isPraise is 1 for a favorable verdict and 2 for any other verdict.
            if (type == UserReviewsDialog.Type.TYPE_IS_FAVORABLE_COMMENT) {
                params.put("isPraise", "1");
            } else {
                params.put("isPraise", "2");
            }
            ((RootActivity) context).addRequest(Url.EXPLOSION_REVIEW_AUDIT, params, 0, (response, requestCode) -> {
                // On a failed response the loading dialog is dismissed and nothing else happens.
                if (response.optBoolean("success", false)) {
                    JSONObject dataObject = response.optJSONObject("data");
                    if (dataObject != null) {
                        int code = dataObject.optInt("code", 0);
                        // A code of 1 leads to a prompt whose positive button opens
                        // BalanceRechargeActivity; no refresh is broadcast in this case.
                        if (code == 1) {
                            dialog.dismiss();
                            new LollipopDialog.Builder(context).setContent(R.string.user_reviews_dialog_hint1).setPositiveButtonText(R.string.go_to_recharge).setDialogListener(buttonId -> {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    context.startActivity(new Intent(context, BalanceRechargeActivity.class));
                                }
                            }).build().show();
                        } else {
                            // Any other code, including a missing one that defaults to 0,
                            // broadcasts a refresh so listening screens reload their review lists.
                            context.sendBroadcast(new Intent("com.quatanor.tsz.action/ActionUserReviewsRefresh"));
                            if (type == UserReviewsDialog.Type.TYPE_IS_FAVORABLE_COMMENT) {
                                //好评时再打开发送爆裂红包的对话框
                                showSendPraiseRedPacketBoomDialog(data);
                            }
                        }
                    }
                    // Reached on every successful response, so the loading dialog is dismissed
                    // even when the data object is absent.
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            });
        }).show();
    }

    /**
     * Offers to start the red-packet flow; the positive button opens
     * SendFavorableCommentStep1Activity with the review id and group id as extras.
     */
    private void showSendPraiseRedPacketBoomDialog(UserReviewsModel data) {
        new LollipopDialog.Builder(context).setContent(R.string.show_send_praise_red_packet_boom_dialog_content).setPositiveButtonText(R.string.send_red_packet_boom).setDialogListener(buttonId -> {
            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                context.startActivity(new Intent(context, SendFavorableCommentStep1Activity.class).putExtra("reviewId", data.id).putExtra("groupId", groupId));
            }
        }).build().show();
    }

    /**
     * Supplies the square picture cells for one row's grid.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private List<String> pics;

        private AbsListView.LayoutParams params;

        public ImageAdapter(Context context) {
            this.context = context;
            pics = new ArrayList<>();
            // Each cell is a square one third of the screen width after subtracting the margin on
            // both sides; for a 1080 px screen and a 30 px margin, (1080 - 60) / 3 gives 340 px,
            // with integer division dropping any remainder.
            int size = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.margin_size) * 2) / 3;
            params = new AbsListView.LayoutParams(size, size);
        }

        /**
         * Clears and refills the adapter's own list, so a recycled row shows only the new review's
         * pictures and later changes to the caller's list are not seen.
         */
        public void setDatas(List<String> datas) {
            this.pics.clear();
            this.pics.addAll(datas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An ImageView is created only when none is recycled; CENTER_CROP fills the square
            // without stretching the image.
            if (convertView == null) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(params);
                convertView = imageView;
            }
            MediaUtil.displayImage(pics.get(position), (ImageView) convertView);
            return convertView;
        }
    }

    /**
     * Created once per inflated row, so the view lookups and adapter setup below run only when a
     * layout is first inflated.
     */
    private class ViewHolder {
        public ImageView thumbView;
        public TextView nickNameView;
        public TextView timeView;
        public TextView reviewSubView;
        public TextView productNameView;
        public TextView orderTimeView;

        public ImageAdapter adapter;

        public View reviewView;
        public View notEnteredReviewsView;
        public TextView redAmountView;

        public ViewHolder(View view) {
            thumbView = (ImageView) view.findViewById(R.id.thumb);
            nickNameView = (TextView) view.findViewById(R.id.nick_name);
            timeView = (TextView) view.findViewById(R.id.time);
            reviewSubView = (TextView) view.findViewById(R.id.review_sub);
            productNameView = (TextView) view.findViewById(R.id.product_name);
            orderTimeView = (TextView) view.findViewById(R.id.order_time);
            GridView picsView = (GridView) view.findViewById(R.id.pics);
            // Each row owns its own picture adapter for as long as the view lives, so recycling a
            // row only swaps that adapter's data.
            adapter = new ImageAdapter(context);
            picsView.setAdapter(adapter);
            reviewView = view.findViewById(R.id.review);
            notEnteredReviewsView = view.findViewById(R.id.not_entered_reviews);
            // Every row's review button shares the outer adapter as its click listener.
            reviewView.setOnClickListener(UserReviewsListAdapter.this);

            redAmountView = (TextView) view.findViewById(R.id.red_amount);
        }
    }
}
