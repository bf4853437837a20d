/*
 * Shows a private chat as a list. getItemViewType maps each PrivateMsgModel, by its msgType and
 * type, to one of thirteen row kinds, and getView inflates the matching layout, fills a holder and
 * binds the row. Binding covers the time label, text or image, avatars, red-packet or transfer
 * status and send state. The time label shows on the first row; on later rows it depends on the
 * gap from the row above, parsed with the shared SimpleDateFormat. Avatars, transfer cards and
 * red-packet cards send taps to the adapter's own onClick, which reads the model stored as the
 * view's tag and opens the matching activity or popup. The user's own avatar URL comes from
 * setThumb and is written into the models of rows drawn with that avatar.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.home.redpacket.monitor.SentRedPacketMonitorActivity;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveNormalRedPacketActivity;
import com.quatanor.tsz.redpacketgroup.fight.RecieveRedChatPopuwindow;
import com.quatanor.tsz.redpacketgroup.my.ReceiveLuckyRedPacketPopupWindow;
import com.quatanor.tsz.redpacketgroup.my.RedPacketGroupLogoActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgressPopupWindow;

import extra.view.RoundRectImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One instance serves as the click listener for the avatars, transfer cards and red-packet cards
 * of every row. Each of those views carries its PrivateMsgModel as a tag, so onClick can tell rows
 * apart without knowing positions.
 */
public class ChatListAdapter extends BaseAdapter implements OnClickListener{
    /**
     * Used to inflate layouts, read strings, colors and dimensions, and start activities. onClick
     * also casts it to ChatActivity for the avatar transition, so the adapter must be built with
     * that activity as its context.
     */
    private Context context;
    /**
     * Read by position on every bind, including the entry at position-1 for the time-label check.
     * Binding also writes into its entries: sent rows overwrite model.thumb with the user's
     * avatar.
     */
    private List<PrivateMsgModel> datas;
    private LayoutInflater inflater;
    /**
     * Inserted into the red-packet and thumb-up hint texts. It is also passed to the detail
     * screens as group name, brand content and nickName.
     */
    private final String personalName;
    /**
     * The user's own avatar URL. It stays null until setThumb is called, and rows bound before
     * then use that null.
     */
    private String thumb;
    private TszProgressPopupWindow progressPopupWindow;
    /**
     * Passed only to the goods red-packet popup opened from onClick.
     */
    private int groupId;
    /**
     * Kept in a field so the anonymous open() callback can reach the popup's fightingView and
     * animation. Each tap on a claimable received packet replaces it with a new popup.
     */
    private RecieveRedChatPopuwindow popuwindow;
    /**
     * Created once and reused for every newsDate parse in getView. Its pattern must match the
     * stored newsDate text, or parsing throws and that row hides its time label.
     */
    private SimpleDateFormat format;
    /**
     * Keeps the list reference passed in, so later changes the caller makes to that list appear
     * the next time rows are bound.
     */
    public ChatListAdapter(Context context, List<PrivateMsgModel> datas, String personalName,int groupId) {
        this.context = context;
        this.datas = datas;
        this.personalName = personalName;
        inflater = LayoutInflater.from(context);
        format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.groupId = groupId;
    }

    /**
     * Only rows bound after this call pick up the new URL. Rows already on screen keep the value
     * they were bound with until they are bound again.
     */
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * Must be greater than every value getItemViewType returns. Those values run from 0 to 12,
     * which is thirteen kinds.
     */
    @Override
    public int getViewTypeCount() {
        return 13;
    }

    /**
     * Maps a message to a row kind from msgType and, for most kinds, model.type. For example,
     * msgType 1 with type 0 gives 1, a received red packet; msgType 1 with type 1 gives 2, a sent
     * one. Kinds 0 and 10 and kinds 9, 11 and 12 ignore type.
     */
    @Override
    public int getItemViewType(int position) {
        PrivateMsgModel model = datas.get(position);
        int type;
        switch (model.msgType){
            //文字聊天
            case 0:
                type=0;
                break;
            //图片
            case 4:
                type = 10;
                break;
            //普通红包
            case 1:
                // type 0 selects the received-side layout; any other value, not just 1, selects
                // the sent side.
                if (model.type == 0) {
                    type = 1;
                } else {
                    type = 2;
                }
                break;
            //转账
            case 2:
                // Both transfer kinds, 3 and 4, use the same two-sided transfer layout. getView
                // then picks the visible half by model.type.
                if (model.type == 0) {
                    type = 3;
                } else {
                    type = 4;
                }
                break;
            // Kinds 5 and 6 reuse the received and sent red-packet layouts, but bind them with
            // fixed hint text and their own status messages.
            case 5:
                if(model.type ==0){
                    type =5;
                }else{
                    type =6;
                }
                break;
            // Kinds 7 and 8 both use the thumb-up hint layout. They differ only in the string
            // resource used for the hint.
            case 8:
                if(model.type==0) {
                    type = 7;
                }else{
                    type = 8;
                }
                break;
            // msgType 6 has no type split, so it always uses the received red-packet layout and
            // shares the binding of kind 1.
            case 6:
                type=11;
                break;
            //拆品牌货款
            case 7:
                // Also bound like kind 1. The difference shows on tap, where onClick treats
                // msgType 7 with its own redState branches.
                type = 12;
                break;
            // Any unlisted msgType lands on kind 9. That kind inflates the thumb-up layout but
            // binds nothing, so it shows the layout's own defaults.
            default:
                type = 9;
                break;
        }
        return type;
    }

    @Override
    public int getCount() {
        // Counts the list directly, so any change to the list's size shows on the next layout
        // pass.
        return datas.size();
    }

    /**
     * Returns null for every position. Callers that need a message must read it from the list
     * passed to the constructor.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Every row reports id 0. BaseAdapter's default hasStableIds is false, so the list does not
     * rely on these ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Works in two passes. The first switch inflates a fresh layout for the row kind and stores a
     * holder as its tag. The second reads that holder back and binds the model. A passed-in
     * convertView is always replaced, so each row starts from its layout's default visibility and
     * text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        PrivateMsgModel model = datas.get(position);
        // Kinds 1, 5, 11 and 12 share the received red-packet layout, and kinds 2 and 6 share the
        // sent one. Kinds 7, 8 and 9 share the thumb-up layout.
        switch (type){
            //文字消息
            case 0:
                // The text layout holds both a received and a sent bubble. Binding later shows one
                // side and hides the other.
                convertView = inflater.inflate(R.layout.chat_list_item,null);
                BaseHolder holder = new BaseHolder();
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.receiveLayout = convertView.findViewById(R.id.receive_layout);
                holder.receiveThumbView = (RoundRectImageView) convertView.findViewById(R.id.receive_thumb);
                // Both avatars get the shared listener here, but each receives its model tag only
                // during binding, for the side that is shown.
                holder.receiveThumbView.setOnClickListener(this);
                holder.receiveContentView = (TextView) convertView.findViewById(R.id.receive_content);
                holder.sendLayout = convertView.findViewById(R.id.send_layout);
                holder.sendThumbView = (RoundRectImageView) convertView.findViewById(R.id.send_thumb);
                holder.sendThumbView.setOnClickListener(this);
                holder.sendContentView = (TextView) convertView.findViewById(R.id.send_content);
                // These indicators are filled in for every text row. The status step below sets
                // them from model.flag whichever side is shown.
                holder.sendStatusSending = convertView.findViewById(R.id.send_status_sendding);
                holder.sendStatusFailed = convertView.findViewById(R.id.send_status_failed);
                convertView.setTag(holder);
                break;
            case 1:
            case 5:
            case 11:
            case 12:
                // Red-packet containers get their model tag here, at inflate time, instead of in
                // the binding pass. Because the view is new for this call, the tag always matches
                // this position.
                convertView = inflater.inflate(R.layout.item_receive_private_chat_red_packet,null);
                RedPacketHolder receiverHolder = new RedPacketHolder();
                receiverHolder.timeReceiveView = (TextView) convertView.findViewById(R.id.receive_time);
                receiverHolder.receiveThumbView = (RoundRectImageView) convertView.findViewById(R.id.receive_logo);
                receiverHolder.receiveThumbView.setOnClickListener(this);
                receiverHolder.message_type1 = (RelativeLayout) convertView.findViewById(R.id.receive_red_packet_content);
                receiverHolder.message_type1.setOnClickListener(this);
                receiverHolder.text_message_receive = (TextView) convertView.findViewById(R.id.receive_red_packet_hint);
                receiverHolder.receiveStatusView = (TextView) convertView.findViewById(R.id.get_receive_red_packet_hint);
                receiverHolder.message_type1.setTag(model);
                convertView.setTag(receiverHolder);
                break;
            case 2:
            case 6:
                // Same structure as the received layout, but with the sent-side view ids. It fills
                // the send fields of RedPacketHolder and leaves the receive fields null.
                convertView = inflater.inflate(R.layout.item_send_private_chat_red_packet, null);
                RedPacketHolder sendHolder = new RedPacketHolder();
                sendHolder.sendTimeView = (TextView) convertView.findViewById(R.id.time_send);
                sendHolder.sendThumbView = (RoundRectImageView) convertView.findViewById(R.id.logo_send);
                sendHolder.sendThumbView.setOnClickListener(this);
                sendHolder.message_type1 = (RelativeLayout) convertView.findViewById(R.id.message_type1);
                sendHolder.message_type1.setOnClickListener(this);
                sendHolder.text_message = (TextView) convertView.findViewById(R.id.text_message);
                sendHolder.receiveStatusView = (TextView) convertView.findViewById(R.id.i_receive);
                sendHolder.message_type1.setTag(model);
                convertView.setTag(sendHolder);
                break;
            case 3:
            case 4:
                // A transfer row holds two halves: the user's own transfer with the other party's
                // answer, and the other party's transfer with the user's answer. Binding hides the
                // half that does not apply.
                convertView = inflater.inflate(R.layout.item_send_chat_transfer_detail,null);
                TransferHolder transferHolder = new TransferHolder();
                transferHolder.mySendTransferLayout = (RelativeLayout) convertView.findViewById(R.id.my_send_transfer_layout);
                transferHolder.mySendTransferView = (RelativeLayout) convertView.findViewById(R.id.my_send_transfer);
                // Three containers open transfer details: my_send_transfer, other_receive and
                // my_receive_transfer. All three get the same model tag in the binding pass.
                transferHolder.mySendTransferView.setOnClickListener(this);
                transferHolder.sendTimeView = (TextView) convertView.findViewById(R.id.my_send_time);
                transferHolder.oTimeView = (TextView) convertView.findViewById(R.id.other_send_time);
                transferHolder.sLogoView = (RoundRectImageView) convertView.findViewById(R.id.my_logo);
                transferHolder.sLogoView.setOnClickListener(this);
                transferHolder.sTransferMsgView = (TextView) convertView.findViewById(R.id.transfer_message);
                transferHolder.sTransferMoneyView = (TextView) convertView.findViewById(R.id.transfer_money);
                transferHolder.rLogoView = (RoundRectImageView) convertView.findViewById(R.id.r_logo);
                transferHolder.rLogoView.setOnClickListener(this);
                transferHolder.rTransferMsgView = (TextView) convertView.findViewById(R.id.r_transfer_message);
                transferHolder.rTransferMoneyView = (TextView) convertView.findViewById(R.id.r_transfer_money);
                transferHolder.rStatusView = (ImageView) convertView.findViewById(R.id.r_status_logo);
                transferHolder.receiveLayout = (RelativeLayout) convertView.findViewById(R.id.other_receive_layout);
                transferHolder.receiveView = (RelativeLayout) convertView.findViewById(R.id.other_receive);
                transferHolder.receiveView.setOnClickListener(this);
                transferHolder.mLogoView = (RoundRectImageView) convertView.findViewById(R.id.m_logo);
                transferHolder.mLogoView.setOnClickListener(this);
                transferHolder.mTransferMsgView = (TextView) convertView.findViewById(R.id.m_transfer_message);
                transferHolder.mTransferMoneyView = (TextView) convertView.findViewById(R.id.m_transfer_money);
                transferHolder.mStatusView = (ImageView) convertView.findViewById(R.id.m_status_logo);
                transferHolder.myReceiveTransferLayout = (RelativeLayout) convertView.findViewById(R.id.my_receive_transfer_layout);
                transferHolder.myReceiveTransferView = (RelativeLayout) convertView.findViewById(R.id.my_receive_transfer);
                transferHolder.myReceiveTransferView.setOnClickListener(this);
                convertView.setTag(transferHolder);
                break;
            case 7:
            case 8:
            case 9:
                // Only the hint and time fields of BaseHolder are filled here. The text-row fields
                // stay null, and the thumb-up binding never touches them.
                convertView = inflater.inflate(R.layout.item_thumb_up_hint,null);
                BaseHolder thumbUpHolder = new BaseHolder();
                thumbUpHolder.thumbUpHintView = (TextView) convertView.findViewById(R.id.thumb_up_hint);
                thumbUpHolder.thumbUpSendTime = (TextView) convertView.findViewById(R.id.thumb_time_send);
                convertView.setTag(thumbUpHolder);
                break;
            //图片
            case 10:
                // Image rows use a single layout with the user's logo. There is no received-side
                // variant, so every image row is drawn as the user's own.
                convertView = inflater.inflate(R.layout.private_msg_send_img_list_item, null);
                ImageHolder imageHolder = new ImageHolder();
                imageHolder.sendTimeView = (TextView) convertView.findViewById(R.id.send_time);
                imageHolder.logoView = (RoundRectImageView) convertView.findViewById(R.id.logo);
                imageHolder.logoView.setOnClickListener(this);
                imageHolder.contentView = (ImageView) convertView.findViewById(R.id.image);
                imageHolder.sendingView = (ProgressBar) convertView.findViewById(R.id.sending_view);
                imageHolder.sendStatusFailed = (ImageView) convertView.findViewById(R.id._send_status_failed);
                convertView.setTag(imageHolder);
                break;
        }
        // Each case casts the tag to the holder type its kind stored in the first switch. The two
        // switches must keep the same grouping of kinds, or the cast fails.
        switch (type){
            case 0:
                BaseHolder holder = (BaseHolder) convertView.getTag();
                //time
                if(position == 0){
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText(TextFormat.formatChatTime(model.newsDate));
                }else{
                    Date currentItemTime=null;
                    Date upItemTime=null;
                    // If either newsDate fails to parse, its Date stays null. The check below then
                    // hides the label instead of guessing.
                    try {
                        currentItemTime=format.parse(model.newsDate);
                        upItemTime=format.parse(datas.get(position-1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(currentItemTime!=null && upItemTime!=null){
                        Calendar calendarCurrentTime=Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime=Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        // A fresh Calendar holds the current moment. cha compares it with this
                        // message, not with the row above, so the rule chosen depends on how old
                        // the message is.
                        Calendar calendar=Calendar.getInstance();
                        // cha is the distance in calendar days between the current date and this
                        // message, across months and years. For example, today the 15th and a
                        // message on the 14th gives cha 1, while a message on the 10th gives 5.
                        int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                        // For recent messages the label appears only after a gap of more than
                        // 5*60*1000 = 300000 ms. For example, a row above at 12:00:00 and this one
                        // at 12:04:30 gives 270000, so the label is hidden; 12:06:00 gives 360000,
                        // so it shows.
                        if(cha<=2){
                            // The difference is signed. If the row above has the later time, the
                            // result is negative and the label stays hidden.
                            if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                holder.timeView.setText(TextFormat.formatChatTime(model.newsDate));
                                holder.timeView.setVisibility(View.VISIBLE);
                            } else{
                                holder.timeView.setVisibility(View.GONE);
                            }
                        }else{
                            // For older messages, the time shows only when the calendar day
                            // differs from the row above. Messages on the same day are grouped
                            // under one label.
                            if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                holder.timeView.setVisibility(View.GONE);
                            }else{
                                holder.timeView.setText(TextFormat.formatChatTime(model.newsDate));
                                holder.timeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }else{
                        holder.timeView.setVisibility(View.GONE);
                    }
                }
                //type

                if (model.type == 1) {// 发送消息
                    holder.receiveLayout.setVisibility(View.GONE);
                    holder.sendContentView.setText(model.newsContent);
                    model.thumb = thumb;
                    // The tag is the model object itself, so onClick reads whatever model.thumb
                    // holds at the moment of the tap.
                    holder.sendThumbView.setTag(model);
                    MediaUtil.displayImage(thumb, holder.sendThumbView);
                    holder.sendLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.sendLayout.setVisibility(View.GONE);
                    holder.receiveContentView.setText(model.newsContent);
                    holder.receiveThumbView.setTag(model);
                    MediaUtil.displayImage(model.thumb, holder.receiveThumbView);
                    holder.receiveLayout.setVisibility(View.VISIBLE);
                }
                //status
                if (model.flag == -1) {//发送失败
                    holder.sendStatusSending.setVisibility(View.GONE);
                    holder.sendStatusFailed.setVisibility(View.VISIBLE);
                } else if (model.flag == 0) {//正在发送

                    holder.sendStatusFailed.setVisibility(View.GONE);
                    holder.sendStatusSending.setVisibility(View.VISIBLE);
                } else {
                    holder.sendStatusSending.setVisibility(View.GONE);
                    holder.sendStatusFailed.setVisibility(View.GONE);
                }
                break;
            // Kinds 11 and 12 reuse this received-packet binding. Kind 5 has its own case because
            // it adds a fixed hint and a different status message.
            case 1:
            case 11:
            case 12:
                RedPacketHolder receiveHolder = (RedPacketHolder) convertView.getTag();
                if(position == 0){
                    // This time check repeats the rule used for text rows: first row always,
                    // otherwise a five-minute gap for recent days or a change of calendar day for
                    // older ones.
                    receiveHolder.timeReceiveView.setText(TextFormat.formatChatTime(model.newsDate));
                    receiveHolder.timeReceiveView.setVisibility(View.VISIBLE);
                }else{
                    Date currentItemTime=null;
                    Date upItemTime=null;
                    try {
                        currentItemTime=format.parse(model.newsDate);
                        upItemTime=format.parse(datas.get(position-1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(currentItemTime!=null && upItemTime!=null){
                        Calendar calendarCurrentTime=Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime=Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        Calendar calendar=Calendar.getInstance();
                        int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                        if(cha<=2){
                            if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                receiveHolder.timeReceiveView.setText(TextFormat.formatChatTime(model.newsDate));
                                receiveHolder.timeReceiveView.setVisibility(View.VISIBLE);
                            } else{
                                receiveHolder.timeReceiveView.setVisibility(View.GONE);
                            }
                        }else{
                            if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                receiveHolder.timeReceiveView.setVisibility(View.GONE);
                            }else{
                                receiveHolder.timeReceiveView.setVisibility(View.VISIBLE);
                                receiveHolder.timeReceiveView.setText(TextFormat.formatChatTime(model.newsDate));
                            }
                        }
                    }else{
                        receiveHolder.timeReceiveView.setVisibility(View.GONE);
                    }
                }
                //领取状态
                if(model.redState==3) {
                    receiveHolder.receiveStatusView.setVisibility(View.VISIBLE);
                    String receivMsg = "你领取了" + personalName + "的红包";
                    SpannableString msp = new SpannableString(receivMsg);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.color_main));
                    // The span starts two characters before the end, so only the last two
                    // characters of the hint take the main color, whatever length personalName
                    // has.
                    msp.setSpan(fcs, receivMsg.length()-2, receivMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    receiveHolder.receiveStatusView.setText(msp);
                    // A new listener is attached on every bind and captures this row's model. A
                    // tap on the status line therefore opens details for this message, not for the
                    // one the view was last bound to.
                    receiveHolder.receiveStatusView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
                            intent.putExtra("redPacketGroupName", personalName);
                            intent.putExtra("redPacketAmount", model.amount);
                            intent.putExtra("redPacketGroupLogo", model.thumb);
                            intent.putExtra("brandContent", personalName);
                            intent.putExtra("messageType", model.msgType);
                            intent.putExtra("activityId", 12);
                            context.startActivity(intent);
                        }
                    });
                }else{
                    receiveHolder.receiveStatusView.setVisibility(View.GONE);
                }
                // The received-side avatar keeps the sender's thumb from the model; it is not
                // replaced with the user's own.
                receiveHolder.receiveThumbView.setTag(model);
                MediaUtil.displayImage(model.thumb, receiveHolder.receiveThumbView);
                break;
            // Binds a sent red packet. Unlike the received case, its status text puts personalName
            // first, and its detail launch adds isTimeout and the whole model.
            case 2:
                RedPacketHolder sendHolder = (RedPacketHolder) convertView.getTag();
                if(position == 0){
                    sendHolder.sendTimeView.setVisibility(View.VISIBLE);
                    sendHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                }else{
                    Date currentItemTime=null;
                    Date upItemTime=null;
                    try {
                        currentItemTime=format.parse(model.newsDate);
                        upItemTime=format.parse(datas.get(position-1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(currentItemTime!=null && upItemTime!=null){
                        Calendar calendarCurrentTime=Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime=Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        Calendar calendar=Calendar.getInstance();
                        int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                        if(cha<=2){
                            if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                sendHolder.sendTimeView.setVisibility(View.VISIBLE);
                                sendHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                            } else{
                                sendHolder.sendTimeView.setVisibility(View.GONE);
                            }
                        }else{
                            if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                sendHolder.sendTimeView.setVisibility(View.GONE);
                            }else{
                                sendHolder.sendTimeView.setVisibility(View.VISIBLE);
                                sendHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                            }
                        }
                    }else{
                        sendHolder.sendTimeView.setVisibility(View.GONE);
                    }
                }
                //领取状态
                if(model.redState==3) {
                    sendHolder.receiveStatusView.setVisibility(View.VISIBLE);
                    String receivMsg = personalName + "领取了你的红包";
                    SpannableString msp = new SpannableString(receivMsg);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.color_main));
                    msp.setSpan(fcs, receivMsg.length()-2, receivMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sendHolder.receiveStatusView.setText(msp);
                    sendHolder.receiveStatusView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
                            intent.putExtra("redPacketGroupName", personalName);
                            intent.putExtra("redPacketAmount", model.amount);
                            intent.putExtra("redPacketGroupLogo", model.thumb);
                            intent.putExtra("brandContent", personalName);
                            intent.putExtra("messageType", model.msgType);
                            // Sent-side detail launches set isTimeout to true, both here and in
                            // the sent-packet branch of onClick.
                            intent.putExtra("isTimeout", true);
                            intent.putExtra("privateMsgRedModel",model);
                            intent.putExtra("activityId", 12);
                            context.startActivity(intent);
                        }
                    });
                }else{
                    sendHolder.receiveStatusView.setVisibility(View.GONE);
                }
                // This overwrites the sender's thumb in the shared model with the user's avatar.
                // The status listener above reads model.thumb only when tapped, so it also sees
                // this value.
                model.thumb = thumb;
                sendHolder.sendThumbView.setTag(model);
                MediaUtil.displayImage(model.thumb, sendHolder.sendThumbView);
                break;
            // Kinds 3 and 4 share one binding. Which half shows, and which time label is used,
            // both depend on model.type.
            case 3:
            case 4:
                TransferHolder transferHolder = (TransferHolder) convertView.getTag();
                // All three tappable containers carry the same model. onClick tells them apart by
                // view id to choose the isSender flag.
                transferHolder.mySendTransferView.setTag(model);
                transferHolder.receiveView.setTag(model);
                transferHolder.myReceiveTransferView.setTag(model);
                // Received transfers, type 0, use the other party's time label, oTimeView. Any
                // other type uses sendTimeView, so only one of the two ever becomes visible.
                if(position == 0){
                    if (model.type == 0) {
                        transferHolder.oTimeView.setVisibility(View.VISIBLE);
                        transferHolder.oTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                    } else {
                        transferHolder.sendTimeView.setVisibility(View.VISIBLE);
                        transferHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                    }
                }else{
                    Date currentItemTime=null;
                    Date upItemTime=null;
                    try {
                        currentItemTime=format.parse(model.newsDate);
                        upItemTime=format.parse(datas.get(position-1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(currentItemTime!=null && upItemTime!=null){
                        Calendar calendarCurrentTime=Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime=Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        Calendar calendar=Calendar.getInstance();
                        int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                        if(cha<=2){
                            if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                if (model.type == 0) {
                                    transferHolder.oTimeView.setVisibility(View.VISIBLE);
                                    transferHolder.oTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                                } else {
                                    transferHolder.sendTimeView.setVisibility(View.VISIBLE);
                                    transferHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                                }
                            } else{
                                // Both labels are hidden here, because the half that is not shown
                                // may still hold a visible label from the layout.
                                transferHolder.sendTimeView.setVisibility(View.GONE);
                                transferHolder.oTimeView.setVisibility(View.GONE);
                            }
                        }else{
                            // This check is inverted compared with the other row types, but it
                            // gives the same result: the time shows when the calendar day changed.
                            if(TextFormat.localDay(calendarCurrentTime)!=TextFormat.localDay(calendarUpTime)){
                                if (model.type == 0) {
                                    transferHolder.oTimeView.setVisibility(View.VISIBLE);
                                    transferHolder.oTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                                } else {
                                    transferHolder.sendTimeView.setVisibility(View.VISIBLE);
                                    transferHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                                }
                            }else{
                                transferHolder.sendTimeView.setVisibility(View.GONE);
                                transferHolder.oTimeView.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        transferHolder.sendTimeView.setVisibility(View.GONE);
                        transferHolder.oTimeView.setVisibility(View.GONE);
                    }
                }
                //type
                if (model.type == 1) {// 我发出去的转账
                    String otherThumb = model.thumb;
                    model.thumb = this.thumb;
                    transferHolder.sLogoView.setTag(model);
                    MediaUtil.displayImage(model.thumb, transferHolder.sLogoView);
                    transferHolder.sTransferMsgView.setText(model.content);
                    transferHolder.sTransferMoneyView.setText(context.getString(R.string.group_account_balance, model.amount));

                    transferHolder.mySendTransferLayout.setVisibility(View.VISIBLE);
                    transferHolder.myReceiveTransferLayout.setVisibility(View.GONE);
                    // isLead is checked before redState. A transfer with isLead 1 shows as
                    // received even if its redState is 2 or 4.
                    if(model.isLead==1){
                        transferHolder.rTransferMsgView.setText(context.getString(R.string.received_money));
                        transferHolder.rStatusView.setImageResource(R.mipmap.private_msg_send_receive_transfer);
                    }else if(model.redState==4 || model.redState==2){
                        transferHolder.rTransferMsgView.setText(context.getString(R.string.returned));
                        transferHolder.rStatusView.setImageResource(R.mipmap.private_msg_transfer);
                    }else {
                        // For any other state, the other party's answer is hidden. Only the user's
                        // own transfer card remains.
                        transferHolder.receiveLayout.setVisibility(View.GONE);
                    }
                    // The amount is formatted into the answer card even when the card is hidden in
                    // the branch above.
                    transferHolder.rTransferMoneyView.setText(context.getString(R.string.group_account_balance, model.amount));
                    //头像
                    model.thumb = otherThumb;
                    transferHolder.rLogoView.setTag(model);
                    MediaUtil.displayImage(model.thumb, transferHolder.rLogoView);
                } else {//对方给我的转账
                    transferHolder.rLogoView.setTag(model);
                    MediaUtil.displayImage(model.thumb, transferHolder.rLogoView);
                    transferHolder.rTransferMsgView.setText(model.content);
                    transferHolder.rTransferMoneyView.setText(context.getString(R.string.group_account_balance, model.amount));
                    transferHolder.rStatusView.setImageResource(R.mipmap.private_msg_send_transfer);

                    transferHolder.mySendTransferLayout.setVisibility(View.GONE);
                    transferHolder.myReceiveTransferLayout.setVisibility(View.VISIBLE);
                    // Uses the same isLead-then-redState order as the sent half, but sets the
                    // answer card's text and icon.
                    if(model.isLead==1){
                        transferHolder.mTransferMsgView.setText(context.getString(R.string.received_money));
                        transferHolder.mStatusView.setImageResource(R.mipmap.private_msg_send_receive_transfer);
                    }else if(model.redState==4 || model.redState==2){
                        transferHolder.mTransferMsgView.setText(context.getString(R.string.returned));
                        transferHolder.mStatusView.setImageResource(R.mipmap.private_msg_transfer);
                    }else {
                        // If the transfer has not been received or returned, the whole answer half
                        // is hidden, even though its amount text is still set just below.
                        transferHolder.myReceiveTransferLayout.setVisibility(View.GONE);
                    }
                    transferHolder.mTransferMoneyView.setText(context.getString(R.string.group_account_balance, model.amount));

                    //头像
                    String otherThumb = model.thumb;
                    model.thumb = this.thumb;
                    transferHolder.mLogoView.setTag(model);
                    MediaUtil.displayImage(this.thumb, transferHolder.mLogoView);
                    model.thumb = otherThumb;
                }
                break;
            // Received kind 5 binds like kind 1, with its own status wording. Its detail launch
            // also carries the whole model.
            case 5:
                RedPacketHolder bestLuckHolder = (RedPacketHolder) convertView.getTag();
                if(position == 0){
                    bestLuckHolder.timeReceiveView.setVisibility(View.VISIBLE);
                    bestLuckHolder.timeReceiveView.setText(TextFormat.formatChatTime(model.newsDate));
                }else {
                    Date currentItemTime = null;
                    Date upItemTime = null;
                    try {
                        currentItemTime = format.parse(model.newsDate);
                        upItemTime = format.parse(datas.get(position - 1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (currentItemTime != null && upItemTime != null) {
                        Calendar calendarCurrentTime = Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime = Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        Calendar calendar = Calendar.getInstance();
                        int cha = Math.abs(TextFormat.localDay(calendar) - TextFormat.localDay(calendarCurrentTime));
                        if (cha <= 2) {
                            if ((currentItemTime.getTime() - upItemTime.getTime()) > 5 * 60 * 1000) {
                                bestLuckHolder.timeReceiveView.setVisibility(View.VISIBLE);
                                bestLuckHolder.timeReceiveView.setText(TextFormat.formatChatTime(model.newsDate));
                            } else {
                                bestLuckHolder.timeReceiveView.setVisibility(View.GONE);
                            }
                        } else {
                            if (TextFormat.localDay(calendarCurrentTime) == TextFormat.localDay(calendarUpTime)) {
                                bestLuckHolder.timeReceiveView.setVisibility(View.GONE);
                            } else {
                                bestLuckHolder.timeReceiveView.setVisibility(View.VISIBLE);
                                bestLuckHolder.timeReceiveView.setText(TextFormat.formatChatTime(model.newsDate));
                            }
                        }
                    } else {
                        bestLuckHolder.timeReceiveView.setVisibility(View.GONE);
                    }
                }
                //领取状态
                if(model.redState==3) {
                    bestLuckHolder.receiveStatusView.setVisibility(View.VISIBLE);
                    String receivMsg = "你领取了" + personalName + "的打赏红包";
                    SpannableString msp = new SpannableString(receivMsg);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.color_main));
                    msp.setSpan(fcs, receivMsg.length()-2, receivMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bestLuckHolder.receiveStatusView.setText(msp);
                    bestLuckHolder.receiveStatusView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
                            intent.putExtra("redPacketGroupName", personalName);
                            intent.putExtra("redPacketAmount", model.amount);
                            intent.putExtra("redPacketGroupLogo", model.thumb);
                            intent.putExtra("brandContent", personalName);
                            intent.putExtra("messageType", model.msgType);
                            intent.putExtra("privateMsgRedModel",model);
                            intent.putExtra("activityId", 12);
                            context.startActivity(intent);
                        }
                    });
                }else{
                    bestLuckHolder.receiveStatusView.setVisibility( View.GONE);
                }
                bestLuckHolder.receiveThumbView.setTag(model);
                MediaUtil.displayImage(model.thumb, bestLuckHolder.receiveThumbView);
                // A fixed hint string replaces the layout's text for every kind-5 row, whatever
                // the message content is.
                bestLuckHolder.text_message_receive.setText("辛苦了,大傻蛋");
                break;
            // Sent kind 6 binds like kind 2: it sets isTimeout in its detail launch and writes the
            // user's avatar into model.thumb.
            case 6:
                RedPacketHolder sendBestLuckHolder =  (RedPacketHolder) convertView.getTag();
                if(position == 0){
                    sendBestLuckHolder.sendTimeView.setVisibility(View.VISIBLE);
                    sendBestLuckHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                }else{
                    Date currentItemTime=null;
                    Date upItemTime=null;
                    try {
                        currentItemTime=format.parse(model.newsDate);
                        upItemTime=format.parse(datas.get(position-1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(currentItemTime!=null && upItemTime!=null){
                        Calendar calendarCurrentTime=Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime=Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        Calendar calendar=Calendar.getInstance();
                        int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                        if(cha<=2){
                            if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                sendBestLuckHolder.sendTimeView.setVisibility(View.VISIBLE);
                                sendBestLuckHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                            } else{
                                sendBestLuckHolder.sendTimeView.setVisibility(View.GONE);
                            }
                        }else{
                            if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                sendBestLuckHolder.sendTimeView.setVisibility(View.GONE);
                            }else{
                                sendBestLuckHolder.sendTimeView.setVisibility(View.VISIBLE);
                                sendBestLuckHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                            }
                        }
                    }else{
                        sendBestLuckHolder.sendTimeView.setVisibility(View.GONE);
                    }
                }
                //领取状态
                if(model.redState==3) {
                    sendBestLuckHolder.receiveStatusView.setVisibility(View.VISIBLE);
                    String receivMsg = personalName + "领取了你给的打赏红包";
                    SpannableString msp = new SpannableString(receivMsg);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.color_main));
                    msp.setSpan(fcs, receivMsg.length()-2, receivMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sendBestLuckHolder.receiveStatusView.setText(msp);
                    sendBestLuckHolder.receiveStatusView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
                            intent.putExtra("redPacketGroupName", personalName);
                            intent.putExtra("redPacketAmount", model.amount);
                            intent.putExtra("redPacketGroupLogo", model.thumb);
                            intent.putExtra("brandContent", personalName);
                            intent.putExtra("messageType", model.msgType);
                            intent.putExtra("isTimeout", true);
                            intent.putExtra("privateMsgRedModel",model);
                            intent.putExtra("activityId", 12);
                            context.startActivity(intent);
                        }
                    });
                }else{
                    sendBestLuckHolder.receiveStatusView.setVisibility( View.GONE);
                }
                model.thumb = thumb;
                sendBestLuckHolder.sendThumbView.setTag(model);
                MediaUtil.displayImage(thumb, sendBestLuckHolder.sendThumbView);
                // Fixed hint text for every kind-6 row. It differs from the received kind-5 text.
                sendBestLuckHolder.text_message.setText("辛苦了,傻蛋");
                break;
             // Kind 7, from msgType 8 with type 0, fills the thumb_up_hint2 resource with
             // personalName.
             case 7:
                 BaseHolder thumbUpSendHolder = (BaseHolder) convertView.getTag();
                 if(position == 0){
                     thumbUpSendHolder.thumbUpSendTime.setVisibility(View.VISIBLE);
                     thumbUpSendHolder.thumbUpSendTime.setText(TextFormat.formatChatTime(model.newsDate));
                 }else{
                     Date currentItemTime=null;
                     Date upItemTime=null;
                     try {
                         currentItemTime=format.parse(model.newsDate);
                         upItemTime=format.parse(datas.get(position-1).newsDate);
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                     if(currentItemTime!=null && upItemTime!=null){
                         Calendar calendarCurrentTime=Calendar.getInstance();
                         calendarCurrentTime.setTime(currentItemTime);
                         Calendar calendarUpTime=Calendar.getInstance();
                         calendarUpTime.setTime(upItemTime);
                         Calendar calendar=Calendar.getInstance();
                         int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                         if(cha<=2){
                             if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                 thumbUpSendHolder.thumbUpSendTime.setVisibility(View.VISIBLE);
                                 thumbUpSendHolder.thumbUpSendTime.setText(TextFormat.formatChatTime(model.newsDate));
                             } else{
                                 thumbUpSendHolder.thumbUpSendTime.setVisibility(View.GONE);
                             }
                         }else{
                             if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                 thumbUpSendHolder.thumbUpSendTime.setVisibility(View.GONE);
                             }else{
                                 thumbUpSendHolder.thumbUpSendTime.setVisibility(View.VISIBLE);
                                 thumbUpSendHolder.thumbUpSendTime.setText(TextFormat.formatChatTime(model.newsDate));
                             }
                         }
                     }else{
                         thumbUpSendHolder.thumbUpSendTime.setVisibility(View.GONE);
                     }
                 }
                 // The string resource must take one format argument, because personalName is
                 // passed as its only argument.
                 thumbUpSendHolder.thumbUpHintView.setText(context.getResources().getString(R.string.thumb_up_hint2, personalName));
                 break;
            // Kind 8, from msgType 8 with any nonzero type, uses thumb_up_hint1 instead. Its time
            // logic matches kind 7.
            case 8:
                 BaseHolder thumbUpReceiveHolder = (BaseHolder) convertView.getTag();
                 if(position == 0){
                     thumbUpReceiveHolder.thumbUpSendTime.setVisibility(View.VISIBLE);
                     thumbUpReceiveHolder.thumbUpSendTime.setText(TextFormat.formatChatTime(model.newsDate));
                 }else{
                     Date currentItemTime=null;
                     Date upItemTime=null;
                     try {
                         currentItemTime=format.parse(model.newsDate);
                         upItemTime=format.parse(datas.get(position-1).newsDate);
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                     if(currentItemTime!=null && upItemTime!=null){
                         Calendar calendarCurrentTime=Calendar.getInstance();
                         calendarCurrentTime.setTime(currentItemTime);
                         Calendar calendarUpTime=Calendar.getInstance();
                         calendarUpTime.setTime(upItemTime);
                         Calendar calendar=Calendar.getInstance();
                         int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                         if(cha<=2){
                             if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                 thumbUpReceiveHolder.thumbUpSendTime.setVisibility(View.VISIBLE);
                                 thumbUpReceiveHolder.thumbUpSendTime.setText(TextFormat.formatChatTime(model.newsDate));
                             } else{
                                 thumbUpReceiveHolder.thumbUpSendTime.setVisibility(View.GONE);
                             }
                         }else{
                             if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                 thumbUpReceiveHolder.thumbUpSendTime.setVisibility(View.GONE);
                             }else{
                                 thumbUpReceiveHolder.thumbUpSendTime.setVisibility(View.VISIBLE);
                                 thumbUpReceiveHolder.thumbUpSendTime.setText(TextFormat.formatChatTime(model.newsDate));
                             }
                         }
                     }else{
                         thumbUpReceiveHolder.thumbUpSendTime.setVisibility(View.GONE);
                     }
                 }
                 thumbUpReceiveHolder.thumbUpHintView.setText(context.getResources().getString(R.string.thumb_up_hint1, personalName));
                break;
            // Unknown message kinds bind nothing. The row shows the thumb-up layout's defaults,
            // with no time label logic.
            case 9:

                break;

            // Image rows always show the user's logo and load newsContent as the picture's URL or
            // path, through MediaUtil.
            case 10:
                ImageHolder imageHolder = (ImageHolder) convertView.getTag();
                //time
                if(position == 0){
                    imageHolder.sendTimeView.setVisibility(View.VISIBLE);
                    imageHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                }else{
                    Date currentItemTime=null;
                    Date upItemTime=null;
                    try {
                        currentItemTime=format.parse(model.newsDate);
                        upItemTime=format.parse(datas.get(position-1).newsDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(currentItemTime!=null && upItemTime!=null){
                        Calendar calendarCurrentTime=Calendar.getInstance();
                        calendarCurrentTime.setTime(currentItemTime);
                        Calendar calendarUpTime=Calendar.getInstance();
                        calendarUpTime.setTime(upItemTime);
                        Calendar calendar=Calendar.getInstance();
                        int cha=Math.abs(TextFormat.localDay(calendar)-TextFormat.localDay(calendarCurrentTime));
                        if(cha<=2){
                            if((currentItemTime.getTime()-upItemTime.getTime())>5*60*1000){
                                imageHolder.sendTimeView.setVisibility(View.VISIBLE);
                                imageHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                            } else{
                                imageHolder.sendTimeView.setVisibility(View.GONE);
                            }
                        }else{
                            if(TextFormat.localDay(calendarCurrentTime)==TextFormat.localDay(calendarUpTime)){
                                imageHolder.sendTimeView.setVisibility(View.GONE);
                            }else{
                                imageHolder.sendTimeView.setVisibility(View.VISIBLE);
                                imageHolder.sendTimeView.setText(TextFormat.formatChatTime(model.newsDate));
                            }
                        }
                    }else{
                        imageHolder.sendTimeView.setVisibility(View.GONE);
                    }
                }

                // The tag is set before the thumb is overwritten, but it is the same object, so
                // onClick reads the user's avatar URL.
                imageHolder.logoView.setTag(model);
                model.thumb = thumb;
                MediaUtil.displayImage(thumb, imageHolder.logoView);
                MediaUtil.displayImage(model.newsContent, imageHolder.contentView);
                // Image rows use 2 for failed, 0 for sending and 1 for sent. Any other flag leaves
                // both indicators at their layout defaults.
                switch (model.flag){
                    case 2:
                        imageHolder.sendStatusFailed.setVisibility(View.VISIBLE);
                        imageHolder.sendingView.setVisibility(View.GONE);
                        break;
                    case 0:
                        imageHolder.sendStatusFailed.setVisibility(View.GONE);
                        imageHolder.sendingView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        imageHolder.sendStatusFailed.setVisibility(View.GONE);
                        imageHolder.sendingView.setVisibility(View.GONE);
                        break;
                }
                break;
        }
        return convertView;
    }

    /**
     * Holds the views of an image row. Only the fields assigned in getView's kind-10 case are
     * filled.
     */
    private class ImageHolder{
        public TextView sendTimeView;
        public RoundRectImageView logoView;
        public TextView textMessageView;
        public ImageView contentView;

        public ImageView sendStatusFailed;
        public ProgressBar sendingView;
    }

    /**
     * Shared by text rows and thumb-up rows. Text rows fill the send and receive fields, thumb-up
     * rows fill only the last two fields, and the rest stay null.
     */
    private class BaseHolder{
        public TextView timeView;
        public View receiveLayout;
        public RoundRectImageView receiveThumbView;
        public TextView receiveContentView;
        public View sendLayout;
        public RoundRectImageView sendThumbView;
        public TextView sendContentView;
        public View sendStatusSending;
        public View sendStatusFailed;
        public TextView thumbUpHintView;
        public TextView thumbUpSendTime;
    }

    /**
     * One holder type for both directions. Received layouts fill the time, receive thumb and hint
     * fields; sent layouts fill the sendTime, sendThumb and text_message fields; both fill
     * message_type1 and receiveStatusView.
     */
    private class RedPacketHolder{
        public TextView timeReceiveView;
        public RoundRectImageView receiveThumbView;
        public TextView sendTimeView;
        public RoundRectImageView sendThumbView;
        public RelativeLayout message_type1;
        public TextView text_message;
        public TextView receiveStatusView;
        public TextView text_message_receive;
    }

    /**
     * Fields are grouped by half of the transfer layout. The s- and r- views form the card pair
     * for the user's own transfer, and the m- views with the receive layouts form the pair for the
     * other party's.
     */
    private class TransferHolder{
        public TextView oTimeView;
        public TextView sendTimeView;
        public RelativeLayout mySendTransferLayout;
        public RelativeLayout mySendTransferView;
        public RoundRectImageView sLogoView;
        public TextView sTransferMsgView;
        public TextView sTransferMoneyView;

        public RelativeLayout receiveLayout;
        public RelativeLayout receiveView;
        public RoundRectImageView mLogoView;
        public TextView mTransferMsgView;
        public TextView mTransferMoneyView;
        public ImageView mStatusView;

        public RoundRectImageView rLogoView;
        public TextView rTransferMsgView;
        public TextView rTransferMoneyView;
        public ImageView rStatusView;
        public RelativeLayout myReceiveTransferLayout;
        public RelativeLayout myReceiveTransferView;
    }


    @Override
    public void onClick(View v) {
        // Every view that uses this listener must carry a PrivateMsgModel tag. The cast runs
        // before the id switch, so a view without one fails here.
        final PrivateMsgModel model = (PrivateMsgModel) v.getTag();
        switch (v.getId()){
            case R.id.logo:
            case R.id.receive_thumb:
            case R.id.send_thumb:
            case R.id.receive_logo:
            case R.id.r_logo:
            case R.id.m_logo:
            case R.id.logo_send:
                // The avatar's window position and size are passed to the logo screen so it can
                // start its view from where the avatar sits.
                int[] location=new int[2];
                v.getLocationInWindow(location);
                // The logo screen receives the thumb URL, the start position, the width and
                // height, and the round dimension as an offset. Skipping the pending transition
                // works only because the context is cast to ChatActivity.
                context.startActivity(
                        new Intent(context, RedPacketGroupLogoActivity.class)
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_LOGO_URL_STRING(), model.thumb)
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_X_INTEGER(), location[0])
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_Y_INTEGER(), location[1])
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_OFFSET_INTEGER(), context.getResources().getDimensionPixelSize(R.dimen.round))
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_WIDTH_INTEGER(), v.getWidth())
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_HEIGHT_INTEGER(), v.getHeight()));
                ((ChatActivity)context).overridePendingTransition(0, 0);
                break;
            // Tapping the user's own transfer opens details with isSender true and the message's
            // redId.
            case R.id.my_send_transfer:
                //我发起的转账
                context.startActivity(new Intent(context, TransferDetailActivity.class)
                    .putExtra("nickName", personalName).putExtra("isSender", true)
                    .putExtra("redId", model.redId));
                break;
            // Both containers tied to the other party's transfer open the same details screen with
            // isSender false.
            case R.id.other_receive://对方发起的转账
            case R.id.my_receive_transfer:
                context.startActivity(new Intent(context, TransferDetailActivity.class)
                .putExtra("nickName", personalName).putExtra("isSender", false)
                 .putExtra("redId", model.redId));
                 break;
            // Both the sent card and the received card land here. model.type decides which side's
            // rules apply: 0 is handled as a received packet, any other value as a sent one.
            case R.id.message_type1:
            case R.id.receive_red_packet_content:
                if(model.type == 0){
                    // Received msgType 7 packets are handled only by redState. State 1 opens the
                    // goods popup, 2 shows the finished popup and 3 opens the monitor screen; any
                    // other state does nothing.
                    if(model.msgType==7){
                        switch (model.redState){
                            case 1: //红包可领
                                // The goods popup is the only place groupId is used. It is passed
                                // along with the friend id and the packet's redId.
                                new ReceiveGoodsRedPopupWindow(context).show(model.thumb, personalName, model.redId, groupId, model.friendId);
                                break;
                            case 2: //已领完
                                ReceiveLuckyRedPacketPopupWindow receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                                // The trailing integer arguments are fixed for every call from
                                // this adapter. The same call is made in the non-goods redState 2
                                // branch below.
                                receiveLuckyRedPacketPopupWindow.show(model.thumb, model.newsContent, 0, 0, 0, 0, 1, 2);
                                break;
                            case 3:
                                // A claimed goods packet opens the monitor screen keyed by redId,
                                // with personalName as brand content and the packet thumb as group
                                // logo.
                                context.startActivity(new Intent(context, SentRedPacketMonitorActivity.class).putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BATCH_ID_INTEGER(), model.redId)
                                        .putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GOODS_RED_PACKET).putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), personalName)
                                        .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_GROUP_LOGO_STRING(), model.thumb));
                                break;
                        }
                    }else if(model.redState==2){
                        // For other received packets, redState 2 shows the same finished popup as
                        // goods packets.
                        ReceiveLuckyRedPacketPopupWindow receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                        receiveLuckyRedPacketPopupWindow.show(model.thumb, model.newsContent, 0, 0, 0, 0, 1, 2);
                    } else if(model.redState==3){
                        //已领去
                        Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
                        // A claimed packet, redState 3, opens details directly with its content,
                        // amount and the whole model. No popup is shown.
                        intent.putExtra("redPacketGroupName", personalName);
                        intent.putExtra("newContent", model.newsContent);
                        intent.putExtra("redPacketAmount", model.amount);
                        intent.putExtra("redPacketGroupLogo", model.thumb);
                        intent.putExtra("privateMsgRedModel",model);
                        intent.putExtra("activityId", 12);
                        context.startActivity(intent);
                    }else{
                        // Any other redState counts as still claimable. The popup is shown, and
                        // its callbacks decide what happens after it opens or closes.
                        popuwindow = new RecieveRedChatPopuwindow(context);
                        popuwindow.setReceiveOpenList(new RecieveRedChatPopuwindow.ReceiveRedPacketOpenListen() {

                            @Override
                            public void open() {
                                // Starts the popup's own animation on its fightingView. This is
                                // why the popup is kept in a field.
                                popuwindow.fightingView.startAnimation(popuwindow.startFightAnimation);
                            }

                            @Override
                            public void closed(int isRob, double redAmount, int occupyTime, int isAdvert) {
                                // Of the values the popup reports, only isAdvert is forwarded. The
                                // amount comes from the model and occupyTime is always 0.
                                PrivateMsgRedPacketDetail(model,model.amount,0,isAdvert);
                            }
                        });
                        // The popup receives the thumb, personalName, the fixed activity value 12,
                        // the packet's redId and its msgType.
                        popuwindow.show(model.thumb, personalName, 12, model.redId, model.msgType);
                    }
                } else {
                    // For the user's own goods packet, the monitor screen shows the logged-in
                    // user's nickName as brand content, not personalName.
                    if(model.msgType==7){
                        context.startActivity(new Intent(context ,SentRedPacketMonitorActivity.class).putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BATCH_ID_INTEGER(), model.redId)
                                .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), TszApplication.getInstance().getLoginModel().nickName)
                                .putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GOODS_RED_PACKET).putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_GROUP_LOGO_STRING(),model.thumb ));
                    }else{
                        // Every other sent packet opens the normal detail screen with isTimeout
                        // true, whatever its redState.
                        Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
                        intent.putExtra("redPacketGroupName", personalName);
                        intent.putExtra("redPacketAmount", model.amount);
                        intent.putExtra("redPacketGroupLogo", model.thumb);
                        intent.putExtra("brandContent", personalName);
                        intent.putExtra("messageType", model.msgType);
                        intent.putExtra("isTimeout", true);
                        intent.putExtra("privateMsgRedModel",model);
                        intent.putExtra("activityId", 12);
                        context.startActivity(intent);
                    }
                }
                break;
        }
    }

  /**
   * Chooses the detail screen after a packet is opened from the popup: the advert detail screen
   * when isAdvert is 1, otherwise the normal detail screen. The only caller passes model.amount as
   * amount and 0 as occupyTime.
   */
  private void PrivateMsgRedPacketDetail(PrivateMsgModel model,double amount,int occupyTime,int isAdvert){
      // Only the value 1 selects the advert screen. Any other isAdvert value, including 0, falls
      // through to the normal screen, which still receives it as an extra.
      if(isAdvert==1){
        Intent intent = new Intent(context,ReceivePrivateMsgRedDetailActivity.class);
              intent.putExtra("amount",amount);
              intent.putExtra("privateMsgModel",model);
              intent.putExtra("occupyTime",occupyTime);
              intent.putExtra("isAdvert",isAdvert);
              intent.putExtra("redId",model.redId);
              intent.putExtra("personalName",personalName);
              intent.putExtra("activityId", 12);
              context.startActivity(intent);
     }else {
        // This branch sends model.amount and does not use the amount or occupyTime parameters.
        // With the only caller in this adapter, model.amount and the amount parameter are the same
        // value.
        Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
        intent.putExtra("redPacketGroupName", personalName);
        intent.putExtra("redPacketAmount", model.amount);
        intent.putExtra("redPacketGroupLogo", model.thumb);
        intent.putExtra("brandContent", personalName);
        intent.putExtra("isAdvert", isAdvert);
        intent.putExtra("messageType", model.msgType);
        intent.putExtra("privateMsgRedModel",model);
        intent.putExtra("activityId", 12);
        context.startActivity(intent);
      }
  }

    /**
     * Opens the normal detail screen with name, amount, logo, brand content and message type.
     * Unlike the other launches, it passes no model, isTimeout or isAdvert extras.
     */
    private void PrivateMsgLookLuckyDetail(PrivateMsgModel model){
        Intent intent = new Intent(context,ReceiveNormalRedPacketActivity.class);
        intent.putExtra("redPacketGroupName", personalName);
        intent.putExtra("redPacketAmount", model.amount);
        intent.putExtra("redPacketGroupLogo", model.thumb);
        intent.putExtra("brandContent", personalName);
        intent.putExtra("messageType", model.msgType);
        intent.putExtra("activityId", 12);
        context.startActivity(intent);
    }
}
