/*
 * Binds a list of group chat messages to list rows, using one row layout per message type, and
 * turns taps on red-packet bubbles, avatars and notice lines into server checks, popups and
 * activity launches. getView first picks the view type. It then decides whether the row shows its
 * time by comparing it with the previous message, fills the views that type uses, and attaches
 * long-press menus for copying, deleting or reporting. onClick reads the message back from the
 * tapped view's tag and branches on message type and red state, often asking the server through
 * the hosting ReceiveRedChatActivity before opening a popup or calling a helper that builds a
 * launch intent. The context must be that activity, because many paths cast it to reach its
 * request queue, spacer height, model and activity results.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.database.ChatRecordDBHelper;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.my.shoppingorder.TszHotGoodsItemActivity;
import com.quatanor.tsz.redpacketgroup.ImageBrowserActivity;
import com.quatanor.tsz.redpacketgroup.my.ReceiveLuckyRedPacketPopupWindow;
import com.quatanor.tsz.redpacketgroup.my.ReceiveMessageControlPopupWindow;
import com.quatanor.tsz.redpacketgroup.my.RedPacketGroupLogoActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgressPopupWindow;

import extra.view.RoundRectImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the list adapter and also as the click listener for the avatar, bubble, receive-line and
 * share-line views wired in getView. The id of the tapped view picks the branch of onClick that
 * runs, and each branch reads its message from the view's tag rather than from a position.
 */
public class ReceiveRedGroupAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Holds the same list object the caller passed in. The delete actions remove entries from it
     * directly and then call notifyDataSetChanged, so the caller's list loses the message too.
     */
    private ArrayList<GroupMessageModel> datas;
    private Context context;

    /**
     * Request code sent with every report-message request to the activity's request queue; the
     * response listeners do not check it.
     */
    private final static int REPORT_GROUP_MESSAGE_TYPE_REQUEST_CODE = 1;

    /**
     * Measured height of the time label on the first row, in pixels. A Runnable posted in getView
     * writes it after layout, so it stays 0 until row 0 has been laid out at least once.
     */
    public int height;
    /**
     * Group the chat belongs to. Its logo URL is the avatar on every message row, and the model
     * itself, its user id and its id are passed to the detail and goods screens.
     */
    private RedPacketGroupModel redPacketModel;
    /**
     * Created on first need in onClick and then reused on every later tap; shown while a
     * red-packet check is pending.
     */
    private TszProgressPopupWindow progressPopupWindow;
    /**
     * Name shown as the sender on every row and passed as the group name to most of the launched
     * screens.
     */
    private final String newRemarkName;
    /**
     * Holds the latest opening popup. Its open() callbacks start the animation on whatever
     * instance this field holds when they run.
     */
    private RecieveRedChatPopuwindow popuwindow;
    /**
     * Parses createTime strings for the time-gap rule in getView; a string that does not match the
     * pattern throws, and that row's time label is hidden.
     */
    private SimpleDateFormat format;
    /**
     * Chat record store for the logged-in user; used to delete stored messages and to write new
     * red states and amounts.
     */
    private ChatRecordDBHelper chatRecordDBHelper;
    private int shareRedCount;
    /**
     * Latest popup shown for lucky-packet results; replaced by a new instance on each use.
     */
    private ReceiveLuckyRedPacketPopupWindow receiveLuckyRedPacketPopupWindow;
    /**
     * Row most recently bound by getView. Click handlers read their message from view tags
     * instead, because this field changes on every bind and so does not match the tapped row.
     */
    private GroupMessageModel model;
    /**
     * Target of the copy action in the text-message menu.
     */
    private ClipboardManager clipboardManager;

    /**
     * Needs a logged-in user at construction time, because the database helper is opened with
     * getLoginModel().id. The list is stored by reference, so later changes by either side are
     * seen by both.
     */
    public ReceiveRedGroupAdapter(Context context, ArrayList<GroupMessageModel> data, RedPacketGroupModel model, int shareRedCount, String newRemarkName) {
        chatRecordDBHelper = new ChatRecordDBHelper(context, TszApplication.getInstance().getLoginModel().id);
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.context = context;
        datas = data;
        redPacketModel = model;
        this.shareRedCount = shareRedCount;
        this.newRemarkName = newRemarkName;
        // The explicit Locale.CHINA makes parsing independent of the device locale. createTime
        // values must follow this exact pattern for the five-minute and same-day checks to run.
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    @Override
    public int getCount() {
        // Adds one position after the messages for a blank spacer row at the bottom. With an empty
        // list the count is 1 and only the spacer is shown.
        return datas.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for message positions 0 to size-1; the trailing spacer position has no
        // backing item.
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The spacer gets view type 24, and every other row uses its message type directly as its
        // view type. ListView needs types in the range 0 to getViewTypeCount()-1. A message of
        // type 24 at any other position would be drawn as a spacer by getView.
        return position == getCount() - 1 ? 24 : this.datas.get(position).getMessageType();
    }

    @Override
    public int getViewTypeCount() {
        // 25 types cover the values 0 to 24. ListView only hands back a convertView that was last
        // used for the same type, so a recycled row was last bound with the same message type.
        // This is why each case below sets only the views its own type uses.
        return 25;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Spacer row: a new View is built on each call and convertView is ignored. It is sized to
        // the height the activity reports for the last message, and the cast fails if the context
        // is not a ReceiveRedChatActivity.
        if (type == 24) {
            convertView = new View(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ((ReceiveRedChatActivity) context).getLastMessageHeight());
            convertView.setLayoutParams(layoutParams);
            return convertView;
        }
        final ViewHolder holder;
        // Each inflated row contains every layout variant, and the holder caches the lookups so
        // rebinding skips findViewById. Listeners registered here point to this adapter's onClick
        // and stay for the row's life unless a case below replaces them.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_receive_redgroup, null);

            holder = new ViewHolder();
            holder.redTypeLogoView = (ImageView) convertView.findViewById(R.id.red);//红包logo---
            holder.redTypeNameView = (TextView) convertView.findViewById(R.id.red_type_name);//红包类型名字----
            holder.giftView = (ImageView) convertView.findViewById(R.id.gift);//礼物图标---
            holder.timeView = (TextView) convertView.findViewById(R.id.time);//消息时间---
            holder.nameView = (TextView) convertView.findViewById(R.id.name);//红包名字---
            holder.redBoomContentView = (TextView) convertView.findViewById(R.id.content);//红包内容---
            holder.statusView = (TextView) convertView.findViewById(R.id.status);//状态
            holder.sendRedLayout = (RelativeLayout) convertView.findViewById(R.id.message_type11_layout);//发送的信息的布局--
            holder.thumbView = (RoundRectImageView) convertView.findViewById(R.id.thumb);//群logo---
            holder.thumbView.setOnClickListener(this);
            holder.receiveVIew = (TextView) convertView.findViewById(R.id.i_receive);//抢红包的内容---
            holder.redBubbleLayout = (RelativeLayout) convertView.findViewById(R.id.red_envelope_bubble);// 红包泡布局
            holder.awardRedView = (TextView) convertView.findViewById(R.id.award_red);//百发有礼标题---
            holder.bubbleBgView = (ImageView) convertView.findViewById(R.id.bubble_background);// 红包泡背景
            // Bubble and receive-line taps reach onClick, which reads the message from the tag set
            // on each bind.
            holder.redBubbleLayout.setOnClickListener(this);
            holder.receiveVIew.setOnClickListener(this);
            holder.charMsgViewLayout = (RelativeLayout) convertView.findViewById(R.id.message_type00_layout);
            holder.charMsgHeaderView = (RoundRectImageView) convertView.findViewById(R.id.char_head_thumb);
            holder.charMsgHeaderView.setOnClickListener(this);
            holder.charMsg = (TextView) convertView.findViewById(R.id.message_type0);
            holder.charMsgMasterName = (TextView) convertView.findViewById(R.id.msg_master_name);
            holder.photoMsgLayout = (RelativeLayout) convertView.findViewById(R.id.message_type77_layout);
            holder.photoMsgHeader = (RoundRectImageView) convertView.findViewById(R.id.image_msg_head_thumb);
            holder.photoMsgHeader.setOnClickListener(this);
            holder.photoMsgName = (TextView) convertView.findViewById(R.id.image_msg_master_name);
            holder.photoMsg = (ImageView) convertView.findViewById(R.id.image_msg_src);
            holder.firstInLayout = (RelativeLayout) convertView.findViewById(R.id.message_type66_layout);
            holder.redFirstInHeader = (RoundRectImageView) convertView.findViewById(R.id.first_in_head_view);
            holder.redFirstInHeader.setOnClickListener(this);
            holder.firstMsgName = (TextView) convertView.findViewById(R.id.first_in_master_name);
            holder.firstWelcomeMsgView = (TextView) convertView.findViewById(R.id.wel_msg_view);
            holder.shareRedInfo = (TextView) convertView.findViewById(R.id.share_info);
            // In type 2 rows getView replaces this listener. Types 19 and 20 keep it and so reach
            // the share_info branch of onClick.
            holder.shareRedInfo.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tags are refreshed on every bind, so handlers on a recycled row act on the message
        // now shown, not on the message that was shown when the listener was set.
        model = datas.get(position);//model
        holder.redBubbleLayout.setTag(model);
        holder.receiveVIew.setTag(model);
        holder.photoMsg.setTag(model);
        holder.charMsg.setTag(model);
        holder.shareRedInfo.setTag(model);
        // The first row always shows its time. The posted Runnable runs after the label is laid
        // out, so height gets the measured value instead of 0.
        if (position == 0) {// 第一条信息显示时间
            holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.post(new Runnable() {
                @Override
                public void run() {
                    height = holder.timeView.getHeight();
                }
            });
        } else {// 大于 5 分钟显示一次时间
            // Every row after the first compares its time with the previous message's time. If
            // either string fails to parse, the exception is printed, a date stays null, and the
            // label is hidden further down.
            Date date = null;
            Date lastDate = null;
            try {
                date = format.parse(datas.get(position).getCreateTime());
                lastDate = format.parse(datas.get(position - 1).getCreateTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (date != null && lastDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Calendar lastCalendar = Calendar.getInstance();
                lastCalendar.setTime(lastDate);

                // Compares day-of-month numbers within the current month. Example: today is the
                // 10th and the message is from the 9th, so |10-9| = 1 <= 2 and the five-minute rule
                // applies.
                Calendar today = Calendar.getInstance();
                int now = today.get(Calendar.DAY_OF_MONTH);
                int cur = calendar.get(Calendar.DAY_OF_MONTH);
                boolean sameMonth = today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                        && today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
                if (sameMonth && Math.abs(now - cur) <= 2) {
                    // 300000 ms is five minutes. Example: previous message at 10:00:00 and this
                    // one at 10:06:00 gives 360000 > 300000, so the time shows. At 10:04:00 the
                    // gap is 240000 and the label is hidden, and a gap of exactly five minutes is
                    // also hidden.
                    if (date.getTime() - lastDate.getTime() > 1000 * 60 * 5) {//判断时间大于300000毫秒的时候就显示时间
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    } else {
                        holder.timeView.setVisibility(View.GONE);
                    }
                } else {
                    // For older messages the time is shown only at the first message of a new day.
                    // Example: the 3rd after the 2nd shows it, and two on the 3rd do
                    // not.
                    if (calendar.get(Calendar.YEAR) != lastCalendar.get(Calendar.YEAR)
                            || calendar.get(Calendar.DAY_OF_YEAR) != lastCalendar.get(Calendar.DAY_OF_YEAR)) {//判断是否是同一天
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    } else {
                        holder.timeView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Reached only when a parse failed and left one of the dates null.
                holder.timeView.setVisibility(View.GONE);
            }
        }
        // 根据不同的消息类型显示
        switch (type) {
            // Several cases set the time text again but never change its visibility, so the rule
            // above still decides whether the time shows. A type with no case keeps the row as it
            // was inflated or last bound.
            case 0:
                holder.charMsgViewLayout.setVisibility(View.VISIBLE);
                // Text rows use the group logo as the avatar and the remark name as the sender, so
                // each text message is shown as coming from the group.
                MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.charMsgHeaderView);
                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.charMsgMasterName.setText(newRemarkName);
                holder.charMsg.setText(model.getGroupMessage());
                // A long press opens the message menu with copy, delete and report. The message
                // comes from the photoMsg tag, which holds the same model as charMsg after each
                // bind.
                holder.charMsg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final GroupMessageModel model = (GroupMessageModel) holder.photoMsg.getTag();
                        final ReceiveMessageControlPopupWindow popWin = new ReceiveMessageControlPopupWindow(context);
                        popWin.setOnClickListener(new ReceiveMessageControlPopupWindow.OnClickListener() {
                            @Override
                            public void onClick(ReceiveMessageControlPopupWindow.Button button) {
                                switch (button) {
                                    case BUTTON_COPY:
                                        // Copies the label's current text, which is the group
                                        // message set for this row.
                                        clipboardManager.setText(holder.charMsg.getText());
                                        Toast.makeText(context, context.getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                                        break;
                                    case BUTTON_DELETE:
                                        // Removes the model object from the shared list, deletes
                                        // the stored record by id, type and group id, and then
                                        // refreshes, so the row disappears and getCount drops by
                                        // one.
                                        datas.remove(model);
                                        chatRecordDBHelper.deleteMyAttetionGroupChatRecord(model.getId(), model.getMessageType(), model.getGroupId());
                                        notifyDataSetChanged();
                                        break;
                                    case BUTTON_REPORT:
                                        // Reporting runs only for a logged-in user and sends the
                                        // user id, message id and group id. On success the
                                        // server's data string is shown as a toast, and a failed
                                        // response shows nothing.
                                        if (TszApplication.getInstance().isLogin()) {
                                            Map<String, String> map = new HashMap<String, String>();
                                            map.put("userId", TszApplication.getInstance().getLoginModel().id);
                                            map.put("messageId", "" + model.getId());
                                            map.put("groupId", "" + model.getGroupId());
                                            ((ReceiveRedChatActivity) context).addRequest(Url.REPORT_GROUP_MESSAGE_REQUEST,
                                                    map, REPORT_GROUP_MESSAGE_TYPE_REQUEST_CODE, new RequestQueue.OnResponseListener() {
                                                        @Override
                                                        public void onResponse(JSONObject response, int requestCode) {
                                                            boolean isSuccess = response.optBoolean("success");
                                                            if (isSuccess) {
                                                                String message = response.optString("data");
                                                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                        break;
                                }
                            }
                        });

                        // Returning true consumes the long press, so no click is delivered after
                        // it.
                        popWin.show(v, ReceiveMessageControlPopupWindow.MessageType.TYPE_TEXT_MESSAGE, model.getCreateTime(), 0);
                        return true;
                    }
                });
                break;
            case 1:

                // Type 1 shows the packet bubble with the sender and the message, and never the
                // receive line.
                holder.receiveVIew.setVisibility(View.GONE);
                holder.sendRedLayout.setVisibility(View.VISIBLE);
                holder.redBoomContentView.setText(model.getGroupMessage());
                MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                // Sender names on packet rows are formatted with 15 as the second argument; type
                // 14 passes 13.
                holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                holder.statusView.setText(context.getString(R.string.receive_red_packet));
                break;
            case 8:// 普通红包

                // Red state 3 marks a packet already received. The row then adds the receive line
                // with a formatted string whose last 4 characters are colored. Example: a
                // 20-character string gets the span from index 16 to 20. The formatted string must
                // be at least 4 characters long, or setSpan throws.
                if (model.getRedState() == 3) {  //已领取
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                    holder.receiveVIew.setText(context.getString(R.string.you_receive_normal_red,
                            TextFormat.formatNickName(newRemarkName,15)));
                    SpannableString spannableString = new SpannableString(holder.receiveVIew.getText().toString());
                    ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge uncolored.
                    // The span is applied to a copy of the plain text, and the next setText
                    // replaces the plain text with it.
                    spannableString.setSpan(foregroungColorSpan, holder.receiveVIew.getText().toString().length() - 4, holder.receiveVIew.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.receiveVIew.setText(spannableString);
                } else {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.receiveVIew.setVisibility(View.GONE);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                }
                break;
            case 10: // 广告红包

                // Advert packet: same layout as the normal packet, but the received variant uses
                // you_receive_adver_red and also sets the logo background.
                if (model.getRedState() == 3) {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                    holder.receiveVIew.setText(context.getString(R.string.you_receive_adver_red,
                            TextFormat.formatNickName(newRemarkName,15)));
                    SpannableString spannableString = new SpannableString(holder.receiveVIew.getText().toString());
                    ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    spannableString.setSpan(foregroungColorSpan, holder.receiveVIew.getText().toString().length() - 4, holder.receiveVIew.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.receiveVIew.setText(spannableString);
                } else {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.receiveVIew.setVisibility(View.GONE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                }
                break;
            case 9:  // --幸运红包

                // Lucky packet colors the last 5 characters instead of 4, in line with the end of
                // its own string; a 20-character string gets the span from 15 to 20.
                if (model.getRedState() == 3) {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                    holder.receiveVIew.setText(context.getString(R.string.you_receive_lucky_red,
                            TextFormat.formatNickName(newRemarkName,15)));
                    SpannableString spannableString = new SpannableString(holder.receiveVIew.getText().toString());
                    ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    spannableString.setSpan(foregroungColorSpan, holder.receiveVIew.getText().toString().length() - 5, holder.receiveVIew.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.receiveVIew.setText(spannableString);
                } else {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.receiveVIew.setVisibility(View.GONE);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                }
                break;
            case 4://分享红包---
                // Share packet shows the award title in both states, formats it with the batch
                // index and swaps the bubble background. When received it colors only the last 2
                // characters of the receive line.
                if (model.getRedState() == 3) {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.VISIBLE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.bubbleBgView.setBackgroundResource(R.mipmap.share_red);
                    holder.awardRedView.setText(context.getString(R.string.share_red_num, model.getBatchIndex()));
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                    holder.receiveVIew.setText(context.getString(R.string.you_receive_share_red,
                            TextFormat.formatNickName(newRemarkName,15)));
                    SpannableString spannableString = new SpannableString(holder.receiveVIew.getText().toString());
                    ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    spannableString.setSpan(foregroungColorSpan, holder.receiveVIew.getText().toString().length() - 2, holder.receiveVIew.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.receiveVIew.setText(spannableString);
                } else {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.GONE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.bubbleBgView.setBackgroundResource(R.mipmap.share_red);
                    holder.awardRedView.setText(context.getString(R.string.share_red_num, model.getBatchIndex()));
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                }

                break;
            case 5:

                // Types 5, 14 and 15 are notices: the bubble layout is hidden and the receive line
                // carries the text.
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.receiveVIew.setVisibility(View.VISIBLE);
                holder.receiveVIew.setText(model.getGroupMessage());
                break;
            case 14:

                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                // For type 14 the second setText decides the text shown: you_receive_adver_red
                // with the name formatted to 13.
                holder.receiveVIew.setText(model.getGroupMessage());
                holder.receiveVIew.setText(context.getString(R.string.you_receive_adver_red,
                        TextFormat.formatNickName(newRemarkName,13)));
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.receiveVIew.setVisibility(View.VISIBLE);
                break;
            case 15:

                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                holder.receiveVIew.setText(model.getGroupMessage());
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.receiveVIew.setVisibility(View.VISIBLE);
                break;
            case 6:

                // Shows the welcome layout with the group logo, the remark name and the message
                // text, and hides the bubble and the receive line.
                holder.firstInLayout.setVisibility(View.VISIBLE);
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.receiveVIew.setVisibility(View.GONE);
                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                holder.firstMsgName.setText(TextFormat.formatNickName(newRemarkName,15));
                holder.firstWelcomeMsgView.setText(model.getGroupMessage());
                MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.redFirstInHeader);
                break;
            case 2: {

                // Wraps the group message in fixed text and colors the last 4 characters, which
                // fall inside the fixed suffix whatever the message length. Example: a 5-character
                // message gives 3 + 5 + 8 = 16 characters and the span 12 to 16.
                holder.shareRedInfo.setVisibility(View.VISIBLE);
                holder.photoMsgLayout.setVisibility(View.GONE);
                holder.firstInLayout.setVisibility(View.GONE);
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.receiveVIew.setVisibility(View.GONE);
                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                String message = "群主在" + model.getGroupMessage() + "发了一批红包炸弹";
                SpannableString spannableString = new SpannableString(message);
                ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                spannableString.setSpan(foregroungColorSpan, message.length() - 4, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.shareRedInfo.setText(spannableString);
                // Replaces the listener set at inflation. View types do not share recycled rows,
                // so this affects only type 2 rows, whose tap opens the result screen for the
                // tagged message.
                holder.shareRedInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupMessageModel model = (GroupMessageModel) v.getTag();
                        ReceiveRedPacketEveryLucky(model);
                    }
                });
                break;
            }
            case 7:


                // Image message: the group message holds the image address that is given to
                // loadImage and to the image browser.
                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                holder.photoMsgLayout.setVisibility(View.VISIBLE);
                holder.sendRedLayout.setVisibility(View.GONE);
                holder.photoMsgName.setText(newRemarkName);
                MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.photoMsgHeader);
                final ViewHolder imageHolder = holder;
                // Captured before the asynchronous load so that onComplete can tell whether the
                // row still shows this message.
                final GroupMessageModel imageModel = (GroupMessageModel) holder.photoMsg.getTag();
                MediaUtil.loadImage(((GroupMessageModel) holder.photoMsg.getTag()).getGroupMessage(),
                        new MediaUtil.OnImageLoadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onComplete(Bitmap bitmap) {
                                // The view may have been rebound to another message while the
                                // image loaded. A different tag means the bitmap belongs to an
                                // older binding, so it is dropped.
                                if (imageHolder.photoMsg.getTag() != imageModel) {
                                    return;
                                }
                                try {
                                    ViewGroup.LayoutParams params = imageHolder.photoMsg.getLayoutParams();
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    // Scales the width by the ratio of the fixed view height to
                                    // the bitmap height. Example: a 600x400 bitmap with a view
                                    // height of 200 gives a width of 300. Any exception leaves the
                                    // view without the image.
                                    params.width = width * params.height / height;
                                    imageHolder.photoMsg.setLayoutParams(params);
                                    imageHolder.photoMsg.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                // Opens the full-screen browser with the thumbnail's on-screen position and size.
                // overridePendingTransition(0, 0) turns off the default window animation for the
                // launch.
                holder.photoMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupMessageModel model = (GroupMessageModel) holder.photoMsg.getTag();
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        Intent intent = new Intent(context, ImageBrowserActivity.class);
                        intent.putExtra("imageUrl", model.getGroupMessage());
                        intent.putExtra("startHtight", v.getHeight());
                        intent.putExtra("startWidth", v.getWidth());
                        intent.putExtra("startX", location[0]);
                        intent.putExtra("startY", location[1]);
                        context.startActivity(intent);
                        ((ReceiveRedChatActivity) context).overridePendingTransition(0, 0);
                    }
                });
                // The image menu offers delete and report; it has no copy case.
                holder.photoMsg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final GroupMessageModel model = (GroupMessageModel) v.getTag();
                        final ReceiveMessageControlPopupWindow popWin = new ReceiveMessageControlPopupWindow(context);
                        popWin.setOnClickListener(new ReceiveMessageControlPopupWindow.OnClickListener() {
                            @Override
                            public void onClick(ReceiveMessageControlPopupWindow.Button button) {
                                switch (button) {
                                    case BUTTON_DELETE:
                                        // Same removal as for text messages: the shared list, the
                                        // stored record and a refresh, in that order.
                                        datas.remove(model);
                                        chatRecordDBHelper.deleteMyAttetionGroupChatRecord(model.getId(), model.getMessageType(), model.getGroupId());
                                        notifyDataSetChanged();
                                        break;
                                    case BUTTON_REPORT:
                                        if (TszApplication.getInstance().isLogin()) {
                                            Map<String, String> map = new HashMap<String, String>();
                                            map.put("userId", TszApplication.getInstance().getLoginModel().id);
                                            map.put("messageId", "" + model.getId());
                                            map.put("groupId", "" + model.getGroupId());
                                            ((ReceiveRedChatActivity) context).addRequest(Url.REPORT_GROUP_MESSAGE_REQUEST,
                                                    map, REPORT_GROUP_MESSAGE_TYPE_REQUEST_CODE, new RequestQueue.OnResponseListener() {
                                                        @Override
                                                        public void onResponse(JSONObject response, int requestCode) {
                                                            boolean isSuccess = response.optBoolean("success");
                                                            if (isSuccess) {
                                                                String message = response.optString("data");
                                                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                        break;
                                }
                            }
                        });
                        popWin.show(v, ReceiveMessageControlPopupWindow.MessageType.TYPE_IMAGE_MESSAGE, model.getCreateTime(), 0);
                        return true;
                    }
                });
                break;

            // Type 18 is a draw packet with its own logo, title and gift icon. It reuses
            // you_receive_good_appraise_red and highlights its last 4 characters.
            case 18:
                if (model.getRedState() == 3) {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.giftView.setVisibility(View.VISIBLE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.lottery_red_big);
                    holder.redTypeNameView.setText(context.getResources().getString(R.string.tsz_draw_red));
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                    holder.receiveVIew.setText(context.getString(R.string.you_receive_good_appraise_red,
                            TextFormat.formatNickName(newRemarkName,15)));
                    SpannableString spannableString = new SpannableString(holder.receiveVIew.getText().toString());
                    ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    spannableString.setSpan(foregroungColorSpan, holder.receiveVIew.getText().toString().length() - 4, holder.receiveVIew.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.receiveVIew.setText(spannableString);
                } else {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.receiveVIew.setVisibility(View.GONE);
                    holder.giftView.setVisibility(View.VISIBLE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.lottery_red_big);
                    holder.redTypeNameView.setText(context.getResources().getString(R.string.tsz_draw_red));
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                }
                break;

            case 19:
                // Types 19 and 20 are drawn the same way. If the text contains the two-character
                // keyword 爆款, its first occurrence is colored, and otherwise the text is shown
                // plain. Example: a keyword at index 3 colors indexes 3 to 5. A tap goes to the
                // share_info branch of onClick.
                holder.shareRedInfo.setVisibility(View.VISIBLE);
                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                String detailMessage = model.getGroupMessage();
                int targetIndex = detailMessage.indexOf("爆款");
                if (targetIndex == -1) {//没有找到"爆款"字样
                    holder.shareRedInfo.setText(model.getGroupMessage());
                } else {
                    SpannableString detailSpannableString = new SpannableString(detailMessage);
                    ForegroundColorSpan detailForegroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    detailSpannableString.setSpan(detailForegroungColorSpan, targetIndex, targetIndex + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.shareRedInfo.setText(detailSpannableString);
                }
                break;
            case 20:
                // Same handling as type 19, with the same keyword search and two-character span.
                holder.shareRedInfo.setVisibility(View.VISIBLE);
                holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                String detailMessage2 = model.getGroupMessage();
                int targetIndex2 = detailMessage2.indexOf("爆款");
                if (targetIndex2 == -1) {//没有找到"爆款"字样
                    holder.shareRedInfo.setText(model.getGroupMessage());
                } else {
                    SpannableString detailSpannableString2 = new SpannableString(detailMessage2);
                    ForegroundColorSpan detailForegroungColorSpan2 = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    detailSpannableString2.setSpan(detailForegroungColorSpan2, targetIndex2, targetIndex2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.shareRedInfo.setText(detailSpannableString2);
                }
                break;

            // Same layout as the other packets. The same string resource is highlighted over its
            // last 4 characters here, as in type 18.
            case 21://好评红包
                if (model.getRedState() == 3) {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.receiveVIew.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                    holder.receiveVIew.setText(context.getString(R.string.you_receive_good_appraise_red,
                            TextFormat.formatNickName(newRemarkName,15)));
                    SpannableString spannableString = new SpannableString(holder.receiveVIew.getText().toString());
                    ForegroundColorSpan foregroungColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_main));
                    spannableString.setSpan(foregroungColorSpan, holder.receiveVIew.getText().toString().length() - 4, holder.receiveVIew.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.receiveVIew.setText(spannableString);
                } else {
                    holder.sendRedLayout.setVisibility(View.VISIBLE);
                    holder.awardRedView.setVisibility(View.GONE);
                    holder.receiveVIew.setVisibility(View.GONE);
                    holder.redTypeLogoView.setBackgroundResource(R.mipmap.red_big);
                    holder.nameView.setText(TextFormat.formatNickName(newRemarkName,15));
                    MediaUtil.displayImage(redPacketModel.getLogoURl(), holder.thumbView);// 网络图片
                    holder.timeView.setText(TextFormat.formatChatTime(model.getCreateTime()));
                    holder.redBoomContentView.setText(model.getGroupMessage());
                    holder.statusView.setText(context.getString(R.string.receive_red_packet));
                }
                break;
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        GroupMessageModel groupMessageModel;
        switch (v.getId()) {
            case R.id.thumb:
            case R.id.char_head_thumb:
            case R.id.image_msg_head_thumb:
            case R.id.first_in_head_view:
                int[] location = new int[2];
                // Window coordinates, the view size and the round dimension as an offset let the
                // logo screen place its starting image where the avatar sits. The image browser
                // uses screen coordinates instead.
                v.getLocationInWindow(location);
                Intent intent = new Intent(context, RedPacketGroupLogoActivity.class);
                intent.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_LOGO_URL_STRING(),
                        redPacketModel.getLogoURl())
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_X_INTEGER(), location[0])
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_Y_INTEGER(), location[1])
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_OFFSET_INTEGER(),
                                context.getResources().getDimensionPixelSize(R.dimen.round))
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_WIDTH_INTEGER(), v.getWidth())
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_HEIGHT_INTEGER(), v.getHeight());
                context.startActivity(intent);
                ((ReceiveRedChatActivity) context).overridePendingTransition(0, 0);
                break;
            case R.id.red_envelope_bubble:
                // This local model hides the field, and it is final so the nested request and
                // popup callbacks can use it.
                final GroupMessageModel model = (GroupMessageModel) v.getTag();

                // Draw packets skip every state check and always open the preview for their batch
                // id.
                if (model.getMessageType() == 18) { // TSZ抽奖红包.
                    context.startActivity(new Intent(context, PreviewDrawRedPacketActivity.class)
                            .putExtra("lotteryId", model.getBatchId()));
                    break;
                }

                // States 3 (received) and -1 open the result screen for the message. State 2 shows
                // the lucky popup with the stored amount, and every other state goes to the server
                // check below.
                if (model.getRedState() == 3) {    //已领取

                    ReceiveRedPacketEveryLucky(model);

                } else {
                    if (model.getRedState() == 2) {

                        receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                        // Passes the stored amount, batch, channel, type and state. The 0 sits in
                        // the place where the isRob 1 path further down passes isAdvert.
                        receiveLuckyRedPacketPopupWindow.show(redPacketModel.getLogoURl(), newRemarkName,
                                model.getRedAmount(), model.getBatchId(), model.getChannelId(), model.getMessageType(),
                                0, model.getRedState());
                    } else if (model.getRedState() == -1) {

                        ReceiveRedPacketEveryLucky(model);

                    } else {

                        // The progress popup is created once and reused on later taps.
                        if (progressPopupWindow == null) {
                            progressPopupWindow = new TszProgressPopupWindow(context);
                        }
                        progressPopupWindow.show(R.string.loading);

                        // Type 1 asks BATCHRED_ISEND about the batch, sending the user id. The
                        // progress popup is dismissed when the response arrives. An unsuccessful
                        // response or a missing data object ends the flow there, with nothing else
                        // shown.
                        if (model.getMessageType() == 1) {    //判断爆款

                            Map<String, String> map = new HashMap<String, String>();
                            map.put("userId", TszApplication.getInstance().getLoginModel().id);
                            map.put("batchId", "" + model.getBatchId());
                            ((ReceiveRedChatActivity) context).addRequest(Url.BATCHRED_ISEND, map, 0, new RequestQueue.OnResponseListener() {
                                @Override
                                public void onResponse(JSONObject response, int requestCode) {
                                    progressPopupWindow.dismiss();

                                    boolean success = response.optBoolean("success");
                                    if (success) {
                                        JSONObject jsonObject = response.optJSONObject("data");
                                        if (jsonObject != null) {
                                            int isRob = jsonObject.optInt("isRob", 0);
                                            // isRob 1 in the check response opens the grabbed
                                            // screen directly, without the opening popup.
                                            if (isRob == 1) {     //红包已经被领完了

                                                Intent intent = new Intent(context, RedEnvelopeGrabbedActivity.class);
                                                intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                                                        model.getBatchId());
                                                intent.putExtra("redPacketGroupName", newRemarkName);
                                                intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                intent.putExtra("brandContent", model.getGroupMessage());
                                                intent.putExtra("channalId", model.getChannelId());
                                                intent.putExtra("batchId", model.getBatchId());
                                                context.startActivity(intent);
                                            } else {
                                                // Otherwise the opening popup is shown. open()
                                                // starts its animation, and closed() receives the
                                                // server's isRob result together with the amount,
                                                // occupy time and advert flag.
                                                popuwindow = new RecieveRedChatPopuwindow(context);
                                                popuwindow.setReceiveOpenList(new RecieveRedChatPopuwindow.ReceiveRedPacketOpenListen() {
                                                    @Override
                                                    public void open() {
                                                        popuwindow.fightingView.startAnimation(popuwindow.startFightAnimation);
                                                    }

                                                    @Override
                                                    public void closed(int isRob, double amout, int occupyTime, int isAdvert) {
                                                        // isRob 0 stores the amount on the model before
                                                        // opening the detail screen. 1 opens the grabbed
                                                        // screen, and 2 opens the lucky result with the
                                                        // popup's amount. Any other value also opens the
                                                        // detail screen, without storing the amount.
                                                        if (isRob == 0) {      //0---拆开红包
                                                            model.setRedAmount(amout);
                                                            ReceiveRedGroupChatDetail(model, amout, redPacketModel, occupyTime, isAdvert);
                                                        } else if (isRob == 1) {

                                                            Intent intent = new Intent(context, RedEnvelopeGrabbedActivity.class);
                                                            intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                                                                    model.getBatchId());
                                                            intent.putExtra("redPacketGroupName", newRemarkName);
                                                            intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                            intent.putExtra("brandContent", model.getGroupMessage());
                                                            intent.putExtra("channalId", model.getChannelId());
                                                            intent.putExtra("batchId", model.getBatchId());
                                                            context.startActivity(intent);
                                                        } else if (isRob == 2) {
                                                            Intent intent = new Intent(context, ReceiveRedPacketEveryLuckyActivity.class);
                                                            intent.putExtra("redPacketGroupName", newRemarkName);
                                                            intent.putExtra("redPacketAmount", amout);
                                                            intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                            intent.putExtra("brandContent", redPacketModel.getBrandContent());
                                                            intent.putExtra("channalId", model.getChannelId());
                                                            intent.putExtra("batchId", model.getBatchId());
                                                            context.startActivity(intent);
                                                        } else {
                                                            ReceiveRedGroupChatDetail(model, amout, redPacketModel, occupyTime, isAdvert);
                                                        }
                                                    }
                                                });
                                                popuwindow.show(redPacketModel.getLogoURl(), newRemarkName, model.getMessageType(), model.getBatchId(),
                                                        model.getChannelId(), model.getRedID(), ((ReceiveRedChatActivity) context).model.getId(), 9, model.getId());
                                            }
                                        }
                                    }
                                }
                            });
                        } else {     //非爆款

                            // Advert, normal and lucky packets ask RED_PACKET_IS_END by channel
                            // id. Here the progress popup is dismissed before the request goes
                            // out, so no progress is shown while it runs.
                            if (model.getMessageType() == 10 || model.getMessageType() == 8 || model.getMessageType() == 9) {   //广告、普通或幸运红包
                                progressPopupWindow.dismiss();
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("channelId", model.getChannelId() + "");
                                ((ReceiveRedChatActivity) context).addRequest(Url.RED_PACKET_IS_END, map, 0, new RequestQueue.OnResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response, int requestCode) {
                                        boolean success = response.optBoolean("success");
                                        if (success) {
                                            boolean isEnd = response.optBoolean("data");
                                            // When data is false, an advert packet writes state -1
                                            // and its amount to the stored record and opens the
                                            // grabbed screen. -1 is the state that the tap path
                                            // above sends straight to the result screen. Normal
                                            // and lucky packets show the lucky popup instead.
                                            if (!isEnd) {    //我的领取中判断(isEnd == false)
                                                if (model.getMessageType() == 10) {  //广告

                                                    chatRecordDBHelper.updateMyAttetionGroupChatRecordRedState(-1, model.getRedAmount(), model.get_id(), model.getMessageType(), model.getGroupId());
                                                    Intent intent = new Intent(context, RedEnvelopeGrabbedActivity.class);
                                                    intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                                                            model.getBatchId());
                                                    intent.putExtra("redPacketGroupName", newRemarkName);
                                                    intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                    intent.putExtra("brandContent", model.getGroupMessage());
                                                    intent.putExtra("channalId", model.getChannelId());
                                                    intent.putExtra("batchId", model.getBatchId());
                                                    context.startActivity(intent);
                                                } else {

                                                    receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                                                    receiveLuckyRedPacketPopupWindow.show(redPacketModel.getLogoURl(), newRemarkName,
                                                            model.getRedAmount(), model.getBatchId(), model.getChannelId(), model.getMessageType(), 0, model.getRedState());
                                                }
                                            } else {   //再次弹出红包框

                                                // When data is true the opening popup is shown, and
                                                // closed() branches on isRob and then on type.
                                                popuwindow = new RecieveRedChatPopuwindow(context);
                                                popuwindow.setReceiveOpenList(new RecieveRedChatPopuwindow.ReceiveRedPacketOpenListen() {
                                                    @Override
                                                    public void open() {
                                                        popuwindow.fightingView.startAnimation(popuwindow.startFightAnimation);
                                                    }

                                                    @Override
                                                    public void closed(int isRob, double amout, int occupyTime, int isAdvert) {
                                                        // isRob 0 for an advert packet stores the amount,
                                                        // then opens the detail screen when isAdvert is 0,
                                                        // or else ReceiveLuckyRedPacketActivity.
                                                        if (isRob == 0) {      //0---拆开红包
                                                            if (model.getMessageType() == 10) {  //广告
                                                                model.setRedAmount(amout);
                                                                if (isAdvert == 0) {
                                                                    ReceiveRedGroupChatDetail(model, amout, redPacketModel, occupyTime, isAdvert);
                                                                } else {
                                                                    ReceiveLuckyRedPacketActivity(model, isAdvert, amout);
                                                                }
                                                            } else {
                                                                // Normal and lucky packets write state 3 and the
                                                                // amount to the stored record, then open the detail
                                                                // screen with an occupy time of 0.
                                                                chatRecordDBHelper.updateMyAttetionGroupChatRecordRedState(3, amout, model.get_id(), model.getMessageType(), model.getGroupId());
                                                                ReceiveRedGroupChatDetail(model, amout, redPacketModel, 0, isAdvert);
                                                            }

                                                        } else if (isRob == 1) {    //表示已经领完了
                                                            // isRob 1: an advert packet opens the grabbed
                                                            // screen, and the other types show the lucky popup
                                                            // with the popup's amount and advert flag.
                                                            if (model.getMessageType() == 10) {  //广告

                                                                Intent intent = new Intent(context, RedEnvelopeGrabbedActivity.class);
                                                                intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                                                                        model.getBatchId());
                                                                intent.putExtra("redPacketGroupName", newRemarkName);
                                                                intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                                intent.putExtra("brandContent", model.getGroupMessage());
                                                                intent.putExtra("channalId", model.getChannelId());
                                                                intent.putExtra("batchId", model.getBatchId());
                                                                context.startActivity(intent);
                                                            } else {

                                                                receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                                                                receiveLuckyRedPacketPopupWindow.show(redPacketModel.getLogoURl(), newRemarkName, amout,
                                                                        model.getBatchId(), model.getChannelId(), model.getMessageType(), isAdvert, model.getRedState());
                                                            }
                                                        } else if (isRob == 2) {    //一元幸运红包
                                                            // isRob 2: an advert packet opens the lucky result
                                                            // with the remark name as brand content, and the
                                                            // other types go to ReceiveLuckyRedPacketActivity.
                                                            // Other isRob values do nothing here.
                                                            if (model.getMessageType() == 10) {    //广告
                                                                Intent intent = new Intent(context, ReceiveRedPacketEveryLuckyActivity.class);
                                                                intent.putExtra("redPacketGroupName", newRemarkName);
                                                                intent.putExtra("redPacketAmount", amout);
                                                                intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                                intent.putExtra("brandContent", newRemarkName);
                                                                intent.putExtra("channalId", model.getChannelId());
                                                                intent.putExtra("batchId", model.getBatchId());
                                                                context.startActivity(intent);
                                                            } else {

                                                                ReceiveLuckyRedPacketActivity(model, isAdvert, amout);
                                                            }
                                                        }
                                                    }
                                                });
                                                popuwindow.show(redPacketModel.getLogoURl(), newRemarkName, model.getMessageType(), model.getBatchId(), model.getChannelId(), model.getRedID(),
                                                        ((ReceiveRedChatActivity) context).model.getId(), 9, model.getId());
                                            }
                                        }
                                    }
                                });
                            } else {

                                // Every remaining type dismisses the progress at once and shows
                                // the opening popup. Only type 21 acts on closed(), so for any
                                // other type closing the popup opens nothing.
                                progressPopupWindow.dismiss();
                                popuwindow = new RecieveRedChatPopuwindow(context);
                                popuwindow.setReceiveOpenList(new RecieveRedChatPopuwindow.ReceiveRedPacketOpenListen() {
                                    @Override
                                    public void open() {
                                        popuwindow.fightingView.startAnimation(popuwindow.startFightAnimation);
                                    }

                                    @Override
                                    public void closed(int isRob, double amout, int occupyTime, int isAdvert) {
                                        if (model.getMessageType() == 21) {
                                            if (isRob == 0) {      //0---拆开红包
                                                ReceiveRedGroupChatDetail(model, amout, redPacketModel, occupyTime, isAdvert);
                                            } else if (isRob == 1) {    //1---------已经领完了

                                                Intent intent = new Intent(context, RedEnvelopeGrabbedActivity.class);
                                                intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                                                        model.getBatchId());
                                                intent.putExtra("redPacketGroupName", newRemarkName);
                                                intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                intent.putExtra("brandContent", model.getGroupMessage());
                                                intent.putExtra("channalId", model.getChannelId());
                                                intent.putExtra("batchId", model.getBatchId());
                                                context.startActivity(intent);
                                            } else if (isRob == 2) {    //一元幸运红包

                                                Intent intent = new Intent(context, ReceiveRedPacketEveryLuckyActivity.class);
                                                intent.putExtra("redPacketGroupName", newRemarkName);
                                                intent.putExtra("redPacketAmount", amout);
                                                intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
                                                intent.putExtra("brandContent", newRemarkName);
                                                intent.putExtra("channalId", model.getChannelId());
                                                intent.putExtra("batchId", model.getBatchId());
                                                context.startActivity(intent);
                                            }
                                        }
                                    }
                                });
                                popuwindow.show(redPacketModel.getLogoURl(), newRemarkName, model.getMessageType(), model.getBatchId(), model.getChannelId(), model.getRedID(),
                                        ((ReceiveRedChatActivity) context).model.getId(), 9, model.getId());
                            }
                        }
                    }
                }

                break;

            case R.id.i_receive:
                // A receive-line tap opens the result screen for the tagged message.
                groupMessageModel = (GroupMessageModel) v.getTag();

                ReceiveRedPacketEveryLucky(groupMessageModel);
                break;
            case R.id.share_info:
                GroupMessageModel shareMsgModel = (GroupMessageModel) v.getTag();
                // Only types 19 and 20 open the goods screen, passing the group model, its user id
                // and its id. Type 2 rows never reach this branch, because their listener was
                // replaced in getView.
                if (shareMsgModel.getMessageType() == 19 || shareMsgModel.getMessageType() == 20) {
                    context.startActivity(new Intent(context,TszHotGoodsItemActivity.class)
                    .putExtra("model",redPacketModel)
                            .putExtra("userId",redPacketModel.getUserId())
                    .putExtra("groupId",redPacketModel.getId()));
                }
                break;
        }
    }

    /**
     * Opens the detail screen for a result with the activity's refresh request code, so the
     * activity's onActivityResult runs when it returns. The extras carry the message and group
     * models as serializables, the amount, occupy time, advert flag, batch id and stored row id.
     */
    private void ReceiveRedGroupChatDetail(GroupMessageModel model, double amout, RedPacketGroupModel redPacketGroupModel,
                                           int occupyTime, int isAdvert) {
        Intent intent = new Intent(context, ReceiveRedGroupChatDetailActivity.class);
        intent.putExtra("amout", amout);
        intent.putExtra("modelSerializable", model);
        intent.putExtra("occupyTime", occupyTime);
        intent.putExtra("groupMessageModelSerializable", redPacketGroupModel);
        intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                model.getBatchId());
        intent.putExtra("isAdvert", isAdvert);
        intent.putExtra("_id", model.get_id());
        ((ReceiveRedChatActivity) context).startActivityForResult(intent, ReceiveRedChatActivity.RED_PACKET_GROUP_REFRESH_REQUSE_CODE);
    }

    /**
     * Opens the result screen for a packet that is already settled, using the model's stored
     * amount. Normal packets (type 8) go to ReceiveNormalRedPacketActivity with the brand content
     * as the group name and the model itself. Every other type goes to
     * ReceiveRedPacketEveryLuckyActivity with the remark name, the message text as brand content
     * and the group id.
     */
    private void ReceiveRedPacketEveryLucky(GroupMessageModel model) {
        if (model.getMessageType() == 8) {
            Intent intent = new Intent(context, ReceiveNormalRedPacketActivity.class);
            intent.putExtra("redPacketGroupName", redPacketModel.getBrandContent());
            intent.putExtra("redPacketAmount", model.getRedAmount());
            intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
            intent.putExtra("brandContent", redPacketModel.getBrandContent());
            intent.putExtra("channalId", model.getChannelId());
            intent.putExtra("batchId", model.getBatchId());
            intent.putExtra("groupMsgRedModel", model);
            intent.putExtra("messageType", model.getMessageType());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ReceiveRedPacketEveryLuckyActivity.class);
            intent.putExtra("messageType", model.getMessageType());
            intent.putExtra("redPacketGroupName", newRemarkName);
            intent.putExtra("brandContent", model.getGroupMessage());
            intent.putExtra("redPacketAmount", model.getRedAmount());
            intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
            intent.putExtra("channalId", model.getChannelId());
            intent.putExtra("batchId", model.getBatchId());
            intent.putExtra("groupId", model.getGroupId());
            context.startActivity(intent);
        }
    }

    /**
     * Opens the result screen for a packet that was just opened, using the amount the popup
     * reported. Type 9 goes to ReceiveLuckyRedPacketActivity and type 8 to
     * ReceiveNormalRedPacketActivity. Any other type starts nothing.
     */
    private void ReceiveLuckyRedPacketActivity(GroupMessageModel model, int isAdvert, double amout) {
        if (model.getMessageType() == 9) {   //幸运红包
            Intent intent = new Intent(context, ReceiveLuckyRedPacketActivity.class);
            intent.putExtra("redPacketGroupName", redPacketModel.getBrandContent());
            intent.putExtra("redPacketAmount", amout);
            intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
            intent.putExtra("brandContent", redPacketModel.getBrandContent());
            intent.putExtra("channalId", model.getChannelId());
            intent.putExtra("batchId", model.getBatchId());
            intent.putExtra("isAdvert", isAdvert);
            intent.putExtra("messageType", model.getMessageType());
            context.startActivity(intent);
        } else if (model.getMessageType() == 8) {  //普通红包

            Intent intent = new Intent(context, ReceiveNormalRedPacketActivity.class);
            intent.putExtra("redPacketGroupName", redPacketModel.getBrandContent());
            intent.putExtra("redPacketAmount", amout);
            intent.putExtra("redPacketGroupLogo", redPacketModel.getLogoURl());
            intent.putExtra("brandContent", redPacketModel.getBrandContent());
            intent.putExtra("channalId", model.getChannelId());
            intent.putExtra("batchId", model.getBatchId());
            intent.putExtra("isAdvert", isAdvert);
            intent.putExtra("messageType", model.getMessageType());
            context.startActivity(intent);
        }
    }

    /**
     * Caches the views of one row. It is created once per inflated row and kept as that row's tag,
     * so each rebind reuses the same lookups.
     */
    class ViewHolder {
        private View emptyView;
        private ImageView redTypeLogoView;
        private TextView redTypeNameView;
        private ImageView giftView;
        private TextView timeView;
        private TextView nameView;
        private TextView redBoomContentView;
        private TextView statusView;
        private RelativeLayout sendRedLayout;
        private RoundRectImageView thumbView;//红包群头部logo
        private TextView receiveVIew;
        private RelativeLayout redBubbleLayout;
        private TextView awardRedView;
        private ImageView bubbleBgView;
        private ImageView shareRedView;

        public RelativeLayout charMsgViewLayout;
        public RoundRectImageView charMsgHeaderView;
        public TextView charMsg;
        private TextView charMsgMasterName;
        private RelativeLayout photoMsgLayout;
        private RoundRectImageView photoMsgHeader;
        private TextView photoMsgName;
        private ImageView photoMsg;
        private RelativeLayout firstInLayout;
        private RoundRectImageView redFirstInHeader;
        private TextView firstMsgName;
        private TextView firstWelcomeMsgView;
        private TextView shareRedInfo;
    }
}
