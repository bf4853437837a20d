/*
 * Renders a private chat's message list in a ListView by turning each PrivateMsgModel into one of
 * five row layouts: text, image, red packet, transfer or hint. getView creates a layout and its
 * view holder only when no recycled row is passed in, then a bind method fills the holder and
 * picks the sent or received half of the row from the model's type. showTime, shared by all
 * binders, decides whether a row shows a timestamp by comparing the message with the one before
 * it. The adapter is also the click listener for avatars, images, red packets and transfers:
 * binders put a URL string or the model itself in each view's tag, and onClick reads that tag back
 * to start the matching activity or popup. The two avatar URLs live in fields, and red-packet
 * binding writes one of them into the model, which click handling later forwards.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.quatanor.tsz.redpacketgroup.ImageBrowserActivity;
import com.quatanor.tsz.redpacketgroup.fight.PrivateMsgRedPacketDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveNormalRedPacketActivity;
import com.quatanor.tsz.redpacketgroup.fight.RecieveRedChatPopuwindow;
import com.quatanor.tsz.redpacketgroup.my.ReceiveLuckyRedPacketPopupWindow;
import com.quatanor.tsz.redpacketgroup.my.RedPacketGroupLogoActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewChatListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Backing list shared with the caller; getCount reads its size live, and every binder and
     * showTime index it by the row position, so changes must be followed by a data-set
     * notification before the next layout pass.
     */
    private List<PrivateMsgModel> datas;
    private LayoutInflater inflater;
    /**
     * One formatter is reused for every parse in showTime, so each newsDate must match "yyyy-MM-dd
     * HH:mm:ss" or that row's timestamp is hidden. SimpleDateFormat keeps state between calls, so
     * parse only from the thread that calls getView.
     */
    private SimpleDateFormat format;
    private String personalName;
    /**
     * Avatar URL for the local user's side of each row. Neither constructor sets it; it stays null
     * until setThumb is called.
     */
    private String myThumb;
    /**
     * Avatar URL for the other side of each row; only the second constructor sets it, so with the
     * first constructor it stays null.
     */
    private String thumb;
    /**
     * When true, onClick returns at once, so no tap on any row opens anything.
     */
    private boolean isWaiterChat;

    /**
     * Only used as the group argument when opening the goods red-packet popup from a received
     * msgType 7 packet in redState 1.
     */
    private int groupId;

    /**
     * Held in a field so the anonymous open-listener in onClick can reach the popup's fightingView
     * and animation; each tap on an unopened received red packet replaces it with a new popup.
     */
    private RecieveRedChatPopuwindow popuwindow;

    /**
     * Same setup as the six-argument constructor except that thumb is left null.
     */
    public NewChatListAdapter(Context context,List<PrivateMsgModel> datas, String personalName,int groupId,boolean isWaiterChat){
        this.context=context;
        this.datas=datas;
        this.personalName=personalName;
        inflater = LayoutInflater.from(context);
        format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.groupId=groupId;
        this.isWaiterChat=isWaiterChat;
    }

    /**
     * Sets the shared fields; no view is inflated here, since getView creates rows on demand.
     */
    public NewChatListAdapter(Context context, List<PrivateMsgModel> datas, String personalName, int groupId, String thumb, boolean isWaiterChat) {
        this.context = context;
        this.datas = datas;
        this.personalName = personalName;
        inflater = LayoutInflater.from(context);
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.groupId = groupId;
        this.thumb=thumb;
        this.isWaiterChat=isWaiterChat;
    }

    @Override
    public int getCount() {
        // Rows map one-to-one onto list entries; an empty list yields no rows and getView is never
        // called.
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Sets the local avatar used by rows bound after this call; rows already on screen change only
     * when they are bound again.
     */
    public void setThumb(String thumb){
        myThumb=thumb;
    }
    
    /**
     * Layout kinds returned by getItemViewType. The values run from 0 to 4 with no gaps, which
     * ListView needs because getViewTypeCount returns 5.
     */
    private interface ViewType {
        int TYPE_TEXT_MSG_LAYOUT = 0;
        int TYPE_IMAGE_MSG_LAYOUT = 1;
        int TYPE_RED_MSG_LAYOUT = 2;
        int TYPE_TRANSFER_MSG_LAYOUT = 3;
        int TYPE_HINT_MSG_LAYOUT = 4;
    }

    @Override
    public int getItemViewType(int position) {
        PrivateMsgModel model = datas.get(position);
        int msgType = model.msgType;
        // Starting at the text layout means any msgType outside the cases below, such as 9 or -1,
        // is shown as a text message.
        int viewType = 0;
        // msgType 1, 5, 6 and 7 share the red-packet layout, 3 and 8 share the hint layout, 2 is a
        // transfer and 4 an image. The red-packet and hint binders then switch on msgType again to
        // pick their strings.
        switch (msgType) {
            case 0:
                viewType = ViewType.TYPE_TEXT_MSG_LAYOUT;
                break;
            case 1:
            case 5:
            case 6:
            case 7:
                viewType = ViewType.TYPE_RED_MSG_LAYOUT;
                break;
            case 2:
                viewType = ViewType.TYPE_TRANSFER_MSG_LAYOUT;
                break;
            case 3:
            case 8:
                viewType = ViewType.TYPE_HINT_MSG_LAYOUT;
                break;
            case 4:
                viewType = ViewType.TYPE_IMAGE_MSG_LAYOUT;
                break;
            default:
                break;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return; ListView keeps one
        // pool of recycled rows per type and passes a convertView only from the matching pool.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is worked out before the null check because it chooses both the layout to
        // inflate and the binder used below.
        int itemViewType = getItemViewType(position);
        // A non-null convertView always comes from the pool of this same type, so its tag already
        // holds the right holder class and the casts below succeed. Only a fresh row needs
        // inflating and a holder.
        if (convertView == null) {
            switch (itemViewType) {
                case ViewType.TYPE_TEXT_MSG_LAYOUT:
                    convertView = inflater.inflate(R.layout.chat_list_item, parent, false);
                    convertView.setTag(new TextMsgViewHolder(convertView));
                    break;
                case ViewType.TYPE_RED_MSG_LAYOUT:
                    convertView = inflater.inflate(R.layout.item_receive_private_chat_red_packet, parent, false);
                    convertView.setTag(new RedPacketViewHolder(convertView));
                    break;
                case ViewType.TYPE_TRANSFER_MSG_LAYOUT:
                    convertView = inflater.inflate(R.layout.item_send_chat_transfer_detail, parent, false);
                    convertView.setTag(new TransferViewHolder(convertView));
                    break;
                case ViewType.TYPE_IMAGE_MSG_LAYOUT:
                    convertView = inflater.inflate(R.layout.private_msg_send_img_list_item, parent, false);
                    convertView.setTag(new ImageViewHolder(convertView));
                    break;
                case ViewType.TYPE_HINT_MSG_LAYOUT:
                    convertView = inflater.inflate(R.layout.item_thumb_up_hint, parent, false);
                    convertView.setTag(new HintMsgViewHolder(convertView));
                    break;
                default:
                    break;
            }
        }
        // Binding runs for fresh and recycled rows alike; each binder sets the visibility of every
        // part it controls, because a recycled row still carries the previous message's state.
        switch (itemViewType) {
            case ViewType.TYPE_TEXT_MSG_LAYOUT:
                bindTextMsgViewHolder((TextMsgViewHolder) convertView.getTag(), position);
                break;
            case ViewType.TYPE_RED_MSG_LAYOUT:
                bindRedPacketViewHolder((RedPacketViewHolder) convertView.getTag(), position);
                break;
            case ViewType.TYPE_TRANSFER_MSG_LAYOUT:
                bindTransferViewHolder((TransferViewHolder) convertView.getTag(), position);
                break;
            case ViewType.TYPE_IMAGE_MSG_LAYOUT:
                bindImageViewHolder((ImageViewHolder) convertView.getTag(), position);
                break;
            case ViewType.TYPE_HINT_MSG_LAYOUT:
                bindHintMsgViewHolder((HintMsgViewHolder) convertView.getTag(), position);
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Shows or hides the timestamp for one row. The first row always shows its time. Later rows
     * parse their own newsDate and the previous row's; if either fails, the time is hidden. For
     * messages within two local days of today a time appears after a gap of more than five
     * minutes; older messages show one only when the day changes.
     */
    private void showTime(TextView timeView, int position) {
        PrivateMsgModel curModel = datas.get(position);
        // Position 0 has no previous message, so its time is always formatted and shown, even when
        // newsDate cannot be parsed.
        if (position == 0) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(TextFormat.formatChatTime(curModel.newsDate));
        } else {
            // Both dates stay null when parsing fails, which routes the row to the hidden branch
            // below.
            Date curTime = null;
            Date preTime = null;
            // If the current date fails to parse, the previous model is never read; an unparsable
            // or null newsDate makes parse throw, and the catch turns that into a hidden
            // timestamp.
            try {
                curTime = format.parse(curModel.newsDate);
                PrivateMsgModel preModel = datas.get(position - 1);
                preTime = format.parse(preModel.newsDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every path below sets the visibility explicitly, since a recycled row may arrive
            // with its time view in either state.
            if (curTime != null && preTime != null) {
                Calendar curCal = Calendar.getInstance();
                curCal.setTime(curTime);
                Calendar preCal = Calendar.getInstance();
                preCal.setTime(preTime);
                Calendar cal = Calendar.getInstance();
                // n is the gap in calendar days between now and this message, so a message on the
                // 30th viewed on the 1st of the next month gives n = 1 or 2.
                int n = Math.abs(TextFormat.localDay(cal) - TextFormat.localDay(curCal));
                // 300000 ms is five minutes. Example: previous message at 10:00:00 and this one at
                // 10:06:00 gives 360000, so the time is shown; at 10:04:00 the gap is 240000 and
                // the time is hidden.
                if (n <= 2) {
                    if (curTime.getTime() - preTime.getTime() > 300000) {
                        timeView.setText(TextFormat.formatChatTime(curModel.newsDate));
                        timeView.setVisibility(View.VISIBLE);
                    } else {
                        timeView.setVisibility(View.GONE);
                    }
                } else {
                    // Older messages compare only their local day with the previous message.
                    // Example: two messages from a week ago at 09:00 and 18:00 on the same day are
                    // nine hours apart, yet the second one shows no time.
                    if (TextFormat.localDay(curCal) != TextFormat.localDay(preCal)) {
                        timeView.setText(TextFormat.formatChatTime(curModel.newsDate));
                        timeView.setVisibility(View.VISIBLE);
                    } else {
                        timeView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Reached only when parsing failed.
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills an image row. Each branch shows one half and hides the other, since a recycled row may
     * have shown the opposite direction. The avatar views get a URL string as their tag and the
     * image views get the model, matching the casts in onClick.
     */
    private void bindImageViewHolder(ImageViewHolder imageViewHolder, int position) {
        PrivateMsgModel privateMsgModel = datas.get(position);
        // Type 1 is the local user's side; every other type, including unexpected ones, falls to
        // the other side.
        if (privateMsgModel.type == 1) {//发送消息
            imageViewHolder.mySendImgLayout.setVisibility(View.VISIBLE);
            imageViewHolder.otherSendImgLayout.setVisibility(View.GONE);
            showTime(imageViewHolder.sendTimeView, position);
            // onClick casts a logo tag to String to open the avatar viewer, so this tag must stay
            // a URL string.
            imageViewHolder.myLogoView.setTag(myThumb);
            MediaUtil.displayImage(myThumb, imageViewHolder.myLogoView);
            // onClick casts an image tag to PrivateMsgModel and reads newsContent as the image
            // URL, which is also what is displayed here.
            imageViewHolder.mySendImgView.setTag(privateMsgModel);
            MediaUtil.displayImage(privateMsgModel.newsContent, imageViewHolder.mySendImgView);
            // Any flag value other than 0, 1 or 2 leaves both status views as the recycled row had
            // them.
            switch (privateMsgModel.flag) {
                case 0:
                    //0 发送中，1 发送成功，2 发送失败
                    imageViewHolder.sendStatusFailedView.setVisibility(View.GONE);
                    imageViewHolder.sendingView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    imageViewHolder.sendStatusFailedView.setVisibility(View.GONE);
                    imageViewHolder.sendingView.setVisibility(View.GONE);
                    break;
                case 2:
                    imageViewHolder.sendStatusFailedView.setVisibility(View.VISIBLE);
                    imageViewHolder.sendingView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {//接受消息
            // The other side's status views are left untouched here.
            showTime(imageViewHolder.otherSendTimeView, position);
            imageViewHolder.otherSendImgLayout.setVisibility(View.VISIBLE);
            imageViewHolder.mySendImgLayout.setVisibility(View.GONE);
            imageViewHolder.otherLogoView.setTag(thumb);
            MediaUtil.displayImage(thumb, imageViewHolder.otherLogoView);
            imageViewHolder.otherSendImgView.setTag(privateMsgModel);
            MediaUtil.displayImage(privateMsgModel.newsContent, imageViewHolder.otherSendImgView);
        }

    }

    /**
     * Fills a transfer row. Each side has its own bubble, and a second bubble shows the reply to
     * that transfer once it has been accepted or returned. The sender's bubble uses the model's
     * own thumb, while the reply bubble uses the other party's or the local avatar.
     */
    private void bindTransferViewHolder(TransferViewHolder transferViewHolder, int position) {
        PrivateMsgModel privateMsgModel = datas.get(position);
        // All three clickable bubbles get the model as their tag before branching, so whichever
        // one is visible has a model for onClick to read redId from.
        transferViewHolder.mySendTransferView.setTag(privateMsgModel);
        transferViewHolder.receiveView.setTag(privateMsgModel);
        transferViewHolder.myReceiveTransferView.setTag(privateMsgModel);
        // Type 1 is a transfer the local user sent: the send bubble shows, and receiveLayout
        // becomes the other party's reply.
        if (privateMsgModel.type == 1) {
            showTime(transferViewHolder.mySendTimeView, position);
            // The sender's avatar comes from the model's thumb, not from myThumb.
            transferViewHolder.sLogoView.setTag(privateMsgModel.thumb);
            MediaUtil.displayImage(privateMsgModel.thumb, transferViewHolder.sLogoView);
            transferViewHolder.sTransferMsgView.setText(privateMsgModel.content);
            // The amount goes through the group_account_balance format string; the same formatting
            // is used for every money text in this method.
            transferViewHolder.sTransferMoneyView.setText(context.getString(R.string.group_account_balance, privateMsgModel.amount));
            transferViewHolder.mySendTransferLayout.setVisibility(View.VISIBLE);
            transferViewHolder.myReceiveTransferLayout.setVisibility(View.GONE);
            // An isLead of 1 takes priority over redState, so the reply bubble shows "received"
            // whatever redState holds.
            if (privateMsgModel.isLead == 1) {//已接收
                transferViewHolder.rTransferMsgView.setText(context.getString(R.string.received_money));
                transferViewHolder.rStatusView.setImageResource(R.mipmap.private_msg_send_receive_transfer);
                transferViewHolder.receiveLayout.setVisibility(View.VISIBLE);
                transferViewHolder.rTransferMoneyView.setText(context.getString(R.string.group_account_balance, privateMsgModel.amount));
                transferViewHolder.rLogoView.setTag(thumb);
                MediaUtil.displayImage(thumb, transferViewHolder.rLogoView);
            } else {
                // redState 2 and 4 both show the returned reply; any other state hides the reply
                // bubble.
                if (privateMsgModel.redState == 4 || privateMsgModel.redState == 2) {//已退还
                    transferViewHolder.rTransferMsgView.setText(context.getString(R.string.returned));
                    transferViewHolder.rStatusView.setImageResource(R.mipmap.private_msg_transfer);
                    transferViewHolder.receiveLayout.setVisibility(View.VISIBLE);
                    transferViewHolder.rTransferMoneyView.setText(context.getString(R.string.group_account_balance, privateMsgModel.amount));
                    transferViewHolder.rLogoView.setTag(thumb);
                    MediaUtil.displayImage(thumb, transferViewHolder.rLogoView);
                } else {//等待接受
                    transferViewHolder.receiveLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // Any type other than 1 is a transfer from the other party: receiveLayout always shows
            // their transfer, and the local reply bubble depends on isLead and redState as on the
            // send side.
            showTime(transferViewHolder.otherSendTimeView, position);
            // The incoming bubble's avatar comes from the model's thumb rather than the thumb
            // field.
            transferViewHolder.rLogoView.setTag(privateMsgModel.thumb);
            MediaUtil.displayImage(privateMsgModel.thumb, transferViewHolder.rLogoView);
            transferViewHolder.rTransferMsgView.setText(privateMsgModel.content);
            transferViewHolder.rTransferMoneyView.setText(context.getString(R.string.group_account_balance, privateMsgModel.amount));
            transferViewHolder.rStatusView.setImageResource(R.mipmap.private_msg_send_transfer);
            transferViewHolder.mySendTransferLayout.setVisibility(View.GONE);
            transferViewHolder.receiveLayout.setVisibility(View.VISIBLE);
            // The local user's reply uses myThumb, mirroring how the send branch uses thumb for
            // the other party's reply.
            if (privateMsgModel.isLead == 1) {//接收
                transferViewHolder.mTransferMsgView.setText(context.getString(R.string.received_money));
                transferViewHolder.mStatusView.setImageResource(R.mipmap.private_msg_send_receive_transfer);
                transferViewHolder.myReceiveTransferLayout.setVisibility(View.VISIBLE);
                transferViewHolder.mTransferMoneyView.setText(context.getString(R.string.group_account_balance, privateMsgModel.amount));
                transferViewHolder.mLogoView.setTag(myThumb);
                MediaUtil.displayImage(myThumb, transferViewHolder.mLogoView);
            } else {
                if (privateMsgModel.redState == 4 || privateMsgModel.redState == 2) {//已退还
                    transferViewHolder.mTransferMsgView.setText(context.getString(R.string.returned));
                    transferViewHolder.mStatusView.setImageResource(R.mipmap.private_msg_transfer);
                    transferViewHolder.myReceiveTransferLayout.setVisibility(View.VISIBLE);
                    transferViewHolder.mTransferMoneyView.setText(context.getString(R.string.group_account_balance, privateMsgModel.amount));
                    transferViewHolder.mLogoView.setTag(myThumb);
                    MediaUtil.displayImage(myThumb, transferViewHolder.mLogoView);
                } else {
                    transferViewHolder.myReceiveTransferLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills a hint row. Only msgType 3 and 8 are routed here by getItemViewType, so the default
     * case is never reached.
     */
    private void bindHintMsgViewHolder(HintMsgViewHolder hintMsgViewHolder, int position) {
        PrivateMsgModel privateMsgModel = datas.get(position);
        showTime(hintMsgViewHolder.thumbUpSendTime, position);
        // msgType 3 shows the model's content as given, while 8 builds its text from a string
        // resource and personalName.
        switch (privateMsgModel.msgType) {
            case 3:
                hintMsgViewHolder.thumbUpHintView.setText(privateMsgModel.content);
                break;
            // For msgType 8, type 0 chooses thumb_up_hint1 and any other type chooses
            // thumb_up_hint2.
            case 8:
                if (privateMsgModel.type == 0) {
                    hintMsgViewHolder.thumbUpHintView.setText(context.getResources().getString(R.string.thumb_up_hint1, personalName));

                } else {
                    hintMsgViewHolder.thumbUpHintView.setText(context.getResources().getString(R.string.thumb_up_hint2, personalName));

                }
                break;
            default:
                break;


        }
    }

    /**
     * Fills a text row. Unlike the image and red-packet rows, the text layout has a single time
     * view for both directions, so showTime runs before the branch.
     */
    private void bindTextMsgViewHolder(TextMsgViewHolder textMsgViewHolder, int position) {
        PrivateMsgModel privateMsgModel = datas.get(position);
        // A recycled row keeps whichever content view it last used, so the branch below sets both
        // layouts' visibility.
        showTime(textMsgViewHolder.timeView, position);
        if (privateMsgModel.type == 1) {//发送消息
            textMsgViewHolder.receiveLayout.setVisibility(View.GONE);
            textMsgViewHolder.sendContentView.setText(privateMsgModel.newsContent);
            // Tagged with the URL so onClick can open the avatar viewer for send_thumb and
            // receive_thumb.
            textMsgViewHolder.sendThumbView.setTag(myThumb);
            MediaUtil.displayImage(myThumb, textMsgViewHolder.sendThumbView);
            textMsgViewHolder.sendLayout.setVisibility(View.VISIBLE);

        } else {//接受消息
            textMsgViewHolder.sendLayout.setVisibility(View.GONE);
            textMsgViewHolder.receiveContentView.setText(privateMsgModel.newsContent);
            textMsgViewHolder.receiveThumbView.setTag(thumb);
            MediaUtil.displayImage(thumb, textMsgViewHolder.receiveThumbView);
            textMsgViewHolder.receiveLayout.setVisibility(View.VISIBLE);
        }
        // Text rows use -1 for failed and 0 for sending; any other flag hides both markers. This
        // differs from image rows, which show the failed marker for 2. The markers are set for
        // received messages too.
        if (privateMsgModel.flag == -1) {
            textMsgViewHolder.sendStatusSending.setVisibility(View.GONE);
            textMsgViewHolder.sendStatusFailed.setVisibility(View.VISIBLE);
        } else if (privateMsgModel.flag == 0) {
            textMsgViewHolder.sendStatusFailed.setVisibility(View.GONE);
            textMsgViewHolder.sendStatusSending.setVisibility(View.VISIBLE);
        } else {
            textMsgViewHolder.sendStatusSending.setVisibility(View.GONE);
            textMsgViewHolder.sendStatusFailed.setVisibility(View.GONE);

        }
    }

    /**
     * Fills a red-packet row for msgType 1, 5, 6 or 7. Each direction sets its text, avatar and,
     * when redState is 3, a "got it" hint with a string chosen by msgType. The bomb marker is
     * visible only for msgType 7.
     */
    private void bindRedPacketViewHolder(RedPacketViewHolder redPacketViewHolder, int position) {
        PrivateMsgModel privateMsgModel = datas.get(position);
        if (privateMsgModel.type == 1) {
            showTime(redPacketViewHolder.sendTimeView, position);
            // Writes the avatar into the shared model, not just the view; onClick later forwards
            // model.thumb as the logo extra, so a packet's logo is whatever was stored at its last
            // bind.
            privateMsgModel.thumb = myThumb;
            redPacketViewHolder.sendRedPacketLayout.setVisibility(View.VISIBLE);
            redPacketViewHolder.receiveRedPacketLayout.setVisibility(View.GONE);
            // The content layout carries the model so onClick can branch on msgType and redState.
            redPacketViewHolder.sendRedPacketContentLayout.setTag(privateMsgModel);
            redPacketViewHolder.sendLogoView.setTag(myThumb);
            MediaUtil.displayImage(privateMsgModel.thumb, redPacketViewHolder.sendLogoView);
            redPacketViewHolder.sendRedPacketHintView.setText(privateMsgModel.content);
            // The sent side always uses the same type label, whereas the received side picks one
            // per msgType below.
            redPacketViewHolder.sendRedPacketTypeHintView.setText(R.string.look_red_packet);

            // Each case sets both the hint and the bomb marker, so a recycled row cannot keep a
            // marker from another msgType. A msgType outside 1, 5, 6 and 7 would leave both as
            // they were.
            switch (privateMsgModel.msgType) {
                case 1:

                    if (privateMsgModel.redState == 3) {//已经抢过
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getSendRedPacketHintView.setText(context.getString(R.string._fighted_your_red_packet, personalName));
                    } else {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.GONE);
                    }

                    redPacketViewHolder.sendRedPacketBombView.setVisibility(View.GONE);
                    break;
                case 5:

                    if (privateMsgModel.redState == 3) {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getSendRedPacketHintView.setText(context.getString(R.string.people_get_your_exceptional_red_packet, personalName));
                    } else {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.GONE);
                    }
                    redPacketViewHolder.sendRedPacketBombView.setVisibility(View.GONE);
                    break;
                case 6:
                    if (privateMsgModel.redState == 3) {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getSendRedPacketHintView.setText(context.getString(R.string.people_get_your_good_appraise_red_packet, personalName));
                    } else {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.GONE);
                    }
                    redPacketViewHolder.sendRedPacketBombView.setVisibility(View.GONE);
                    break;
                case 7:
                    // Only msgType 7 shows the bomb marker; the other cases hide it.
                    redPacketViewHolder.sendRedPacketBombView.setVisibility(View.VISIBLE);
                    if (privateMsgModel.redState == 3) {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getSendRedPacketHintView.setText(context.getString(R.string.people_get_your_good_appraise_red_packet_bomb, personalName));
                    } else {
                        redPacketViewHolder.getSendRedPacketHintView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }


        } else {
            // Any type other than 1 is treated as a received packet and gets the other party's
            // avatar, written into the model as on the sent side.
            showTime(redPacketViewHolder.receiveTimeView, position);
            privateMsgModel.thumb = thumb;
            redPacketViewHolder.sendRedPacketLayout.setVisibility(View.GONE);
            redPacketViewHolder.receiveRedPacketLayout.setVisibility(View.VISIBLE);
            redPacketViewHolder.receiveRedPacketContentLayout.setTag(privateMsgModel);
            redPacketViewHolder.receiveLogoView.setTag(thumb);
            MediaUtil.displayImage(privateMsgModel.thumb, redPacketViewHolder.receiveLogoView);
            redPacketViewHolder.receiveRedPacketHintView.setText(privateMsgModel.content);

            // Cases 1, 5 and 6 share the receive_red_envelope label and differ only in the string
            // shown when redState is 3.
            switch (privateMsgModel.msgType) {
                case 1:
                    redPacketViewHolder.receiveRedPacketTypeHintView.setText(R.string.receive_red_envelope);
                    if (privateMsgModel.redState == 3) {//已经抢过
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getReceiveRedPacketHintView.setText(context.getString(R.string.your_get_red_packet, personalName));
                    } else {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.GONE);
                    }

                    redPacketViewHolder.receiveRedPacketBombView.setVisibility(View.GONE);
                    break;
                case 5:
                    redPacketViewHolder.receiveRedPacketTypeHintView.setText(R.string.receive_red_envelope);
                    if (privateMsgModel.redState == 3) {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getReceiveRedPacketHintView.setText(context.getString(R.string.your_get_exceptional_red_packet, personalName));
                    } else {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.GONE);
                    }
                    redPacketViewHolder.receiveRedPacketBombView.setVisibility(View.GONE);
                    break;
                case 6:
                    redPacketViewHolder.receiveRedPacketTypeHintView.setText(R.string.receive_red_envelope);
                    if (privateMsgModel.redState == 3) {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getReceiveRedPacketHintView.setText(context.getString(R.string.your_get_good_appraise_red_packet, personalName));
                    } else {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.GONE);
                    }
                    redPacketViewHolder.receiveRedPacketBombView.setVisibility(View.GONE);
                    break;
                case 7:
                    // msgType 7 alone uses the bomb label and shows the bomb marker.
                    redPacketViewHolder.receiveRedPacketTypeHintView.setText(R.string.receive_red_bomb);
                    if (privateMsgModel.redState == 3) {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.VISIBLE);
                        redPacketViewHolder.getReceiveRedPacketHintView.setText(context.getString(R.string.your_get_good_appraise_red_packet_bomb, personalName));
                    } else {
                        redPacketViewHolder.getReceiveRedPacketHintView.setVisibility(View.GONE);
                    }
                    redPacketViewHolder.receiveRedPacketBombView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Handles taps on every view that a holder constructor registered. The view id picks the
     * action and the view's tag supplies the data, so each case depends on the tag type its binder
     * set: a String for logos and a PrivateMsgModel for images, red packets and transfers.
     */
    @Override
    public void onClick(View v) {
        // A waiter chat disables every tap, including avatars and images.
        if(isWaiterChat){
            return;
        }
        // Ids appear in several layouts; for example R.id.logo is the local avatar in image rows.
        // Each id must map to the tag type set by the binder of every layout that uses it.
        switch (v.getId()) {
            case R.id.logo:
            case R.id.receive_thumb:
            case R.id.send_thumb:
            case R.id.send_logo:
            case R.id.receive_logo:
            case R.id.my_logo:
            case R.id.r_logo:
            case R.id.m_logo:
            case R.id.other_logo:

                // Every id in this group is tagged with a URL string by its binder; the avatar
                // viewer receives it along with the view's window position and size.
                String logoUrl = (String) v.getTag();
                int[] location = new int[2];
                // The tap position, width, height and the R.dimen.round pixel size are passed so
                // the logo activity can start from the avatar's place on screen. The later cast of
                // context to ChatActivity means this adapter must be built with that activity as
                // its context, or the cast throws ClassCastException.
                v.getLocationInWindow(location);
                context.startActivity(new Intent(context, RedPacketGroupLogoActivity.class)
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_LOGO_URL_STRING(), logoUrl)
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_X_INTEGER(), location[0])
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_Y_INTEGER(), location[1])
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_OFFSET_INTEGER(), context.getResources().getDimensionPixelSize(R.dimen.round))
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_WIDTH_INTEGER(), v.getWidth())
                        .putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_HEIGHT_INTEGER(), v.getHeight()));
                ((ChatActivity) context).overridePendingTransition(0, 0);
                break;

            case R.id.image:
            case R.id.other_image:

                // Both image views are tagged with the model, whose newsContent holds the image
                // URL.
                PrivateMsgModel privateMsgModel = (PrivateMsgModel) v.getTag();
                int[] loc = new int[2];
                // Uses screen coordinates here, whereas the avatar case above uses window
                // coordinates.
                v.getLocationOnScreen(loc);
                Intent it = new Intent(context, ImageBrowserActivity.class);
                it.putExtra("imageUrl",privateMsgModel.newsContent);
                it.putExtra("startHtight",v.getHeight());
                it.putExtra("startWidth",v.getWidth());
                it.putExtra("startX",loc[0]);
                it.putExtra("startY",loc[1]);
                context.startActivity(it);
                ((ChatActivity) context).overridePendingTransition(0, 0);

                break;
            // A red packet the local user sent. msgType 7 opens the sent-packet monitor, 1 opens
            // the detail screen, and 5 or 6 open the normal receive screen in a timed-out state.
            case R.id.send_red_packet_content:
                PrivateMsgModel model = (PrivateMsgModel) v.getTag();
                // The name extra comes from the logged-in user's nickName, since the local user
                // sent this packet; model.thumb is myThumb as written during binding.
                if (model.msgType == 7) {
                    context.startActivity(new Intent(context, SentRedPacketMonitorActivity.class)
                            .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BATCH_ID_INTEGER(), model.redId)
                            .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), TszApplication.getInstance().getLoginModel().nickName)
                            .putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GOODS_RED_PACKET)
                            .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_GROUP_LOGO_STRING(), model.thumb));
                } else if (model.msgType == 1) {
                    // redId is passed under the key batchId.
                    Intent intent = new Intent(context, PrivateMsgRedPacketDetailActivity.class);
                    intent.putExtra("redPacketGroupLogo", model.thumb);
                    intent.putExtra("redPacketGroupName", TszApplication.getInstance().getLoginModel().nickName);
                    intent.putExtra("batchId", model.redId);
                    context.startActivity(intent);
                } else {
                    // Reached for msgType 5 and 6; the whole model travels under
                    // privateMsgRedModel, so PrivateMsgModel must stay storable in an Intent
                    // extra.
                    Intent intent = new Intent(context, ReceiveNormalRedPacketActivity.class);
                    intent.putExtra("redPacketGroupName", TszApplication.getInstance().getLoginModel().nickName);
                    intent.putExtra("redPacketAmount", model.amount);
                    intent.putExtra("redPacketGroupLogo", model.thumb);
                    intent.putExtra("brandContent", model.content);
                    intent.putExtra("messageType", model.msgType);
                    intent.putExtra("isTimeout", true);
                    intent.putExtra("privateMsgRedModel", model);
                    intent.putExtra("activityId", 12);
                    intent.putExtra("prizeName", personalName);
                    context.startActivity(intent);
                }

                break;
            case R.id.receive_red_packet_content:
                // A red packet received from the other party; data is captured by the popup
                // listener below, so it must stay effectively final.
                PrivateMsgModel data = (PrivateMsgModel) v.getTag();
                if (data.msgType == 7) {
                    // msgType 7 branches only on redState 1, 2 and 3; any other state does nothing
                    // on tap.
                    switch (data.redState) {
                        case 1:
                            // The goods popup gets groupId and the sender's friendId along with
                            // the packet id.
                            new ReceiveGoodsRedPopupWindow(context).show(data.thumb, personalName, data.redId, groupId, data.friendId);
                            break;
                        case 2:
                            // The last six arguments differ from the non-7 branch's call below
                            // only in the fourth position (0 here, 1 there).
                            ReceiveLuckyRedPacketPopupWindow receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                            receiveLuckyRedPacketPopupWindow.show(data.thumb, data.newsContent, 0, 0, 0, 0,  1, 2);
                            break;
                        case 3:
                            context.startActivity(new Intent(context, SentRedPacketMonitorActivity.class)
                                    .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BATCH_ID_INTEGER(), data.redId)
                                    .putExtra("redPacketType", SentRedPacketMonitorActivity.RedPacketType.TYPE_GOODS_RED_PACKET)
                                    .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), personalName)
                                    .putExtra(SentRedPacketMonitorActivity.Companion.getPARAM_GROUP_LOGO_STRING(), data.thumb));
                            break;
                        default:
                            break;
                    }
                } else if (data.redState == 2) {//抢光
                    // redState 2 shows the lucky-packet popup with the packet's avatar and
                    // newsContent.
                    ReceiveLuckyRedPacketPopupWindow receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                    receiveLuckyRedPacketPopupWindow.show(data.thumb, data.newsContent, 0, 0, 0,  1, 1, 2);
                } else if (data.redState == 3) {//已经抢过
                    // redState 3 skips the popup and opens the receive screen directly, using
                    // personalName as the group name.
                    Intent intent = new Intent(context, ReceiveNormalRedPacketActivity.class);
                    intent.putExtra("redPacketGroupName", personalName);
                    intent.putExtra("brandContent", data.newsContent);
                    intent.putExtra("redPacketAmount", data.amount);
                    intent.putExtra("redPacketGroupLogo", data.thumb);
                    intent.putExtra("privateMsgRedModel", data);
                    intent.putExtra("activityId", 12);
                    context.startActivity(intent);
                } else {//显示开抢界面
                    // Any other redState opens the grab popup. A new instance is made per tap and
                    // stored in the field so the listener can reach it.
                    popuwindow = new RecieveRedChatPopuwindow(context);
                    // open() starts the popup's animation; closed() hands control to
                    // PrivateMsgRedPacketDetail.
                    popuwindow.setReceiveOpenList(new RecieveRedChatPopuwindow.ReceiveRedPacketOpenListen() {

                        @Override
                        public void open() {
                            popuwindow.fightingView.startAnimation(popuwindow.startFightAnimation);//开始特效
                        }

                        @Override
                        public void closed(int isRob, double redAmount, int occupyTime, int isAdvert) {
                            // Passes data.amount and an occupy time of 0 instead of the callback's
                            // redAmount and occupyTime; only isAdvert comes from the callback.
                            PrivateMsgRedPacketDetail(data, data.amount, 0, isAdvert);
                        }
                    });
                    // The popup receives the packet's msgType and content, so it can tell which
                    // kind of packet is opened.
                    popuwindow.show(data.thumb, personalName,12, data.redId, data.msgType, data.content);//传入红包的类型
                }
                break;
            case R.id.my_send_transfer:

                // The local user's own transfer bubble opens the detail screen as sender; redId
                // comes from the model set as its tag.
                PrivateMsgModel privateMsg = (PrivateMsgModel) v.getTag();
                context.startActivity(new Intent(context, TransferDetailActivity.class)
                        .putExtra("nickName", personalName)
                        .putExtra("isSender", true)
                        .putExtra("redId", privateMsg.redId));

                break;
            // Both reply bubbles and the incoming transfer open the detail screen as non-sender.
            // On a sent transfer, other_receive is the other party's reply, so tapping it also
            // passes isSender false.
            case R.id.other_receive:
            case R.id.my_receive_transfer:

                PrivateMsgModel model2 = (PrivateMsgModel) v.getTag();
                context.startActivity(new Intent(context, TransferDetailActivity.class)
                        .putExtra("nickName", personalName)
                        .putExtra("isSender", false)
                        .putExtra("redId", model2.redId));

                break;
            default:
                break;
        }
    }


    /**
     * Opens the screen shown after the grab popup closes. An isAdvert of 1 goes to the
     * private-message detail screen with the given amount and occupyTime. Any other value goes to
     * the normal receive screen, which uses model.amount, so the amount argument is unused there.
     */
    private void PrivateMsgRedPacketDetail(PrivateMsgModel model, double amount, int occupyTime, int isAdvert) {
        // Every call from onClick passes 0 for occupyTime, so the detail screen always receives 0.
        if (isAdvert == 1) {
            Intent intent = new Intent(context, ReceivePrivateMsgRedDetailActivity.class);
            intent.putExtra("amount", amount);
            intent.putExtra("privateMsgModel", model);
            intent.putExtra("occupyTime", occupyTime);
            intent.putExtra("isAdvert", isAdvert);
            intent.putExtra("redId", model.redId);
            intent.putExtra("personalName", personalName);
            intent.putExtra("activityId", 12);
            context.startActivity(intent);

        } else {
            // isAdvert is still forwarded so the receive screen gets the value from the popup even
            // on this branch.
            Intent intent = new Intent(context, ReceiveNormalRedPacketActivity.class);
            intent.putExtra("redPacketGroupName", personalName);
            intent.putExtra("redPacketAmount", model.amount);
            intent.putExtra("redPacketGroupLogo", model.thumb);
            intent.putExtra("brandContent", model.newsContent);
            intent.putExtra("isAdvert", isAdvert);
            intent.putExtra("messageType", model.msgType);
            intent.putExtra("privateMsgRedModel", model);
            intent.putExtra("activityId", 12);
            context.startActivity(intent);
        }
    }

    /**
     * Holds both halves of an image row. The avatars and images are wired to the adapter's
     * onClick, while the status views are only shown or hidden by the binder.
     */
    private class ImageViewHolder {
        public RelativeLayout mySendImgLayout;
        public TextView sendTimeView;
        public RoundRectImageView myLogoView;
        public ImageView mySendImgView;
        public ProgressBar sendingView;
        public ImageView sendStatusFailedView;

        public RelativeLayout otherSendImgLayout;
        public TextView otherSendTimeView;
        public RoundRectImageView otherLogoView;
        public ImageView otherSendImgView;

        /**
         * Runs once per inflated row; the ids must exist in private_msg_send_img_list_item or
         * findViewById returns null and the listener calls throw.
         */
        ImageViewHolder(View itemView) {
            mySendImgLayout = (RelativeLayout) itemView.findViewById(R.id.my_send_img_layout);
            sendTimeView = (TextView) itemView.findViewById(R.id.send_time);
            myLogoView = (RoundRectImageView) itemView.findViewById(R.id.logo);
            // The adapter is the single listener; onClick tells the views apart only by id.
            myLogoView.setOnClickListener(NewChatListAdapter.this);
            mySendImgView = (ImageView) itemView.findViewById(R.id.image);
            mySendImgView.setOnClickListener(NewChatListAdapter.this);
            sendingView = (ProgressBar) itemView.findViewById(R.id.sending_view);
            sendStatusFailedView = (ImageView) itemView.findViewById(R.id._send_status_failed);

            otherSendImgLayout = (RelativeLayout) itemView.findViewById(R.id.other_send_img_layout);
            otherSendTimeView = (TextView) itemView.findViewById(R.id.other_send_time);
            otherLogoView = (RoundRectImageView) itemView.findViewById(R.id.other_logo);
            otherLogoView.setOnClickListener(NewChatListAdapter.this);
            otherSendImgView = (ImageView) itemView.findViewById(R.id.other_image);
            otherSendImgView.setOnClickListener(NewChatListAdapter.this);
        }
    }

    /**
     * Holds three bubbles of a transfer row: the local user's transfer, the other side's transfer
     * or reply (r prefix) and the local user's reply (m prefix). Each bubble has an id that
     * onClick handles.
     */
    private class TransferViewHolder {
        public RelativeLayout mySendTransferLayout;
        public RelativeLayout mySendTransferView;
        public TextView mySendTimeView;
        public RoundRectImageView sLogoView;
        public TextView sTransferMsgView;
        public TextView sTransferMoneyView;

        public RelativeLayout receiveLayout;
        public RelativeLayout receiveView;
        public TextView otherSendTimeView;
        public RoundRectImageView rLogoView;
        public TextView rTransferMsgView;
        public TextView rTransferMoneyView;
        public ImageView rStatusView;


        public RelativeLayout myReceiveTransferLayout;
        public RelativeLayout myReceiveTransferView;
        public RoundRectImageView mLogoView;
        public TextView mTransferMsgView;
        public TextView mTransferMoneyView;
        public ImageView mStatusView;


        /**
         * Only the logos and the three bubble containers get the click listener; text and status
         * views stay inert.
         */
        TransferViewHolder(View itemView) {
            mySendTransferLayout = (RelativeLayout) itemView.findViewById(R.id.my_send_transfer_layout);
            mySendTransferView = (RelativeLayout) itemView.findViewById(R.id.my_send_transfer);
            mySendTransferView.setOnClickListener(NewChatListAdapter.this);
            mySendTimeView = (TextView) itemView.findViewById(R.id.my_send_time);
            sLogoView = (RoundRectImageView) itemView.findViewById(R.id.my_logo);
            sLogoView.setOnClickListener(NewChatListAdapter.this);
            sTransferMsgView = (TextView) itemView.findViewById(R.id.transfer_message);
            sTransferMoneyView = (TextView) itemView.findViewById(R.id.transfer_money);

            otherSendTimeView = (TextView) itemView.findViewById(R.id.other_send_time);
            rLogoView = (RoundRectImageView) itemView.findViewById(R.id.r_logo);
            rLogoView.setOnClickListener(NewChatListAdapter.this);
            rTransferMsgView = (TextView) itemView.findViewById(R.id.r_transfer_message);
            rTransferMoneyView = (TextView) itemView.findViewById(R.id.r_transfer_money);
            rStatusView = (ImageView) itemView.findViewById(R.id.r_status_logo);
            receiveLayout = (RelativeLayout) itemView.findViewById(R.id.other_receive_layout);
            receiveView = (RelativeLayout) itemView.findViewById(R.id.other_receive);
            // other_receive is the container onClick treats as a non-sender transfer.
            receiveView.setOnClickListener(NewChatListAdapter.this);


            mLogoView = (RoundRectImageView) itemView.findViewById(R.id.m_logo);
            mLogoView.setOnClickListener(NewChatListAdapter.this);
            mTransferMsgView = (TextView) itemView.findViewById(R.id.m_transfer_message);
            mTransferMoneyView = (TextView) itemView.findViewById(R.id.m_transfer_money);
            mStatusView = (ImageView) itemView.findViewById(R.id.m_status_logo);
            myReceiveTransferLayout = (RelativeLayout) itemView.findViewById(R.id.my_receive_transfer_layout);
            myReceiveTransferView = (RelativeLayout) itemView.findViewById(R.id.my_receive_transfer);
            myReceiveTransferView.setOnClickListener(NewChatListAdapter.this);
        }
    }

    /**
     * Holds both directions of a text row plus one shared time view and two send-status markers.
     */
    private class TextMsgViewHolder {

        public TextView timeView;
        public View receiveLayout;
        public RoundRectImageView receiveThumbView;
        public TextView receiveContentView;
        public View sendLayout;
        public RoundRectImageView sendThumbView;
        public TextView sendContentView;
        public View sendStatusSending;//发送中
        public View sendStatusFailed;//发送失败

        /**
         * Only the two avatars are clickable; the content views and status markers have no
         * listener.
         */
        private TextMsgViewHolder(View itemView) {
            timeView = (TextView) itemView.findViewById(R.id.time);
            receiveLayout = itemView.findViewById(R.id.receive_layout);
            receiveThumbView = (RoundRectImageView) itemView.findViewById(R.id.receive_thumb);
            receiveThumbView.setOnClickListener(NewChatListAdapter.this);
            receiveContentView = (TextView) itemView.findViewById(R.id.receive_content);
            sendLayout = itemView.findViewById(R.id.send_layout);
            sendThumbView = (RoundRectImageView) itemView.findViewById(R.id.send_thumb);
            sendThumbView.setOnClickListener(NewChatListAdapter.this);
            sendContentView = (TextView) itemView.findViewById(R.id.send_content);
            sendStatusSending = itemView.findViewById(R.id.send_status_sendding);
            sendStatusFailed = itemView.findViewById(R.id.send_status_failed);
        }
    }

    /**
     * Holds both halves of a red-packet row. The content layout of each half carries the model in
     * its tag and opens the packet on tap.
     */
    private class RedPacketViewHolder {

        private RelativeLayout sendRedPacketLayout;
        private RelativeLayout sendRedPacketContentLayout;
        private TextView sendTimeView;
        private RoundRectImageView sendLogoView;
        private TextView sendRedPacketHintView;
        private TextView sendRedPacketTypeHintView;
        private ImageView sendRedPacketBombView;//炸弹标识
        private TextView getSendRedPacketHintView;//对方已领取我发出红包的提示

        private RelativeLayout receiveRedPacketLayout;
        private RelativeLayout receiveRedPacketContentLayout;
        private TextView receiveTimeView;
        private RoundRectImageView receiveLogoView;
        private TextView receiveRedPacketHintView;
        private TextView receiveRedPacketTypeHintView;
        private ImageView receiveRedPacketBombView;
        private TextView getReceiveRedPacketHintView;//我已领取收到红包的提示

        /**
         * Wires the two content layouts and the two logos to onClick; ids must match the
         * send_red_packet_content and receive_red_packet_content cases there.
         */
        public RedPacketViewHolder(View itemView) {
            sendRedPacketLayout = (RelativeLayout) itemView.findViewById(R.id.send_red_packet_layout);
            sendRedPacketContentLayout = (RelativeLayout) itemView.findViewById(R.id.send_red_packet_content);
            sendRedPacketContentLayout.setOnClickListener(NewChatListAdapter.this);
            sendTimeView = (TextView) itemView.findViewById(R.id.send_time);
            sendLogoView = (RoundRectImageView) itemView.findViewById(R.id.send_logo);
            sendLogoView.setOnClickListener(NewChatListAdapter.this);
            sendRedPacketHintView = (TextView) itemView.findViewById(R.id.send_red_packet_hint);
            sendRedPacketTypeHintView = (TextView) itemView.findViewById(R.id.send_red_packet_type_hint);
            sendRedPacketBombView = (ImageView) itemView.findViewById(R.id.send_red_packet_bomb);
            getSendRedPacketHintView = (TextView) itemView.findViewById(R.id.get_send_red_packet_hint);

            receiveRedPacketLayout = (RelativeLayout) itemView.findViewById(R.id.receive_red_packet_layout);
            receiveRedPacketContentLayout = (RelativeLayout) itemView.findViewById(R.id.receive_red_packet_content);
            receiveRedPacketContentLayout.setOnClickListener(NewChatListAdapter.this);
            receiveTimeView = (TextView) itemView.findViewById(R.id.receive_time);
            receiveLogoView = (RoundRectImageView) itemView.findViewById(R.id.receive_logo);
            receiveLogoView.setOnClickListener(NewChatListAdapter.this);
            receiveRedPacketHintView = (TextView) itemView.findViewById(R.id.receive_red_packet_hint);
            receiveRedPacketTypeHintView = (TextView) itemView.findViewById(R.id.receive_red_packet_type_hint);
            receiveRedPacketBombView = (ImageView) itemView.findViewById(R.id.receive_red_packet_bomb);
            getReceiveRedPacketHintView = (TextView) itemView.findViewById(R.id.get_receive_red_packet_hint);
        }
    }

    /**
     * Hint rows hold only text and a time view and register no click listener, so taps on them
     * reach no handler in this adapter.
     */
    private class HintMsgViewHolder {
        public TextView thumbUpHintView;
        public TextView thumbUpSendTime;

        /**
         * thumb_time_send is the time view passed to showTime by the hint binder.
         */
        HintMsgViewHolder(View itemView) {
            thumbUpHintView = (TextView) itemView.findViewById(R.id.thumb_up_hint);
            thumbUpSendTime = (TextView) itemView.findViewById(R.id.thumb_time_send);

        }
    }

}
