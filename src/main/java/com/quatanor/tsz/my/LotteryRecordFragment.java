/*
 * Shows a paged list of the user's lottery records for one status taken from the fragment
 * arguments, fetched through the host RootActivity's request queue. Pull-to-refresh resets the
 * paging cursor to 0 and reuses the load-more path, which sends the cursor the server returned
 * last time. The inner adapter runs a one-second Timer that counts down each record's remaining
 * time on the main thread and redraws the rows. Its rows offer delete, complain and private-chat
 * actions that post further requests or open the chat screen. The datas list is shared by the
 * response callback, the countdown handler and the row rendering.
 */
package com.quatanor.tsz.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.DrawRedPacketModel;
import com.quatanor.tsz.model.TimeModel;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryRecordFragment extends Fragment {
    /**
     * Sent to the server as the status parameter, and it picks the row layout: 1 and 2 show the
     * result layout, and any other value shows the countdown.
     */
    private int status;
    /**
     * Paging cursor: 0 asks for the first page, and each successful response replaces it with the
     * server's nextStartIndex.
     */
    private int startIndex;

    private XListView listView;
    private BaseAdapter adapter;
    /**
     * Created by the adapter's constructor, so it exists only after the first onCreateView.
     */
    private Timer timer;

    /**
     * Rows backing the adapter; entries are appended per page and dropped only when a first-page
     * response succeeds.
     */
    private List<DrawRedPacketModel> datas;

    /**
     * Used both as the arguments key and as the request parameter name.
     */
    public static final String PARAM_STATUS_INTEGER = "status";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments must be set before the view is created; a missing key reads as 0, which falls
        // into the countdown layout.
        status = getArguments().getInt(PARAM_STATUS_INTEGER);
        datas = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_lottery_record, container, false);
        listView = view.findViewById(R.id.list_view);
        // Stays off until a response reports a further page.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Restarts paging from the first page, then loads through the same path as
                // load-more.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        // Building the adapter also starts its countdown timer, so each new view gets its own
        // timer.
        adapter = new LotteryRecordListAdapter();
        listView.setAdapter(adapter);
        listView.loading();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view gets a new adapter and timer in onCreateView, so this view's timer stops here.
        timer.cancel();
    }

    /**
     * Sends nothing when the user is not logged in. The callback reads startIndex as it stands
     * when the response arrives, so the request's cursor decides whether the list is replaced or
     * appended.
     */
    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put(LotteryRecordFragment.PARAM_STATUS_INTEGER, "" + status);
            params.put("startIndex", "" + startIndex);
            ((RootActivity) getActivity()).addRequest(Url.GET_MYLOTTERY_LIST, params,
                    0, (JSONObject response, int requestCode) -> {
                        // Runs before the success check, so the indicators stop even when the
                        // request fails. A first-page reply stops them after a one-second delay;
                        // later pages stop load-more at once.
                        if (startIndex == 0) {
                            listView.postDelayed(() -> {
                                listView.stopRefresh();
                                listView.stopLoadMore();
                            }, 1000);
                        } else {
                            listView.stopLoadMore();
                        }
                        if (response.optBoolean("success", false)) {
                            if (startIndex == 0) {
                                // Clearing only after a successful first-page reply keeps the old
                                // rows visible if a refresh fails.
                                datas.clear();
                            }
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                JSONArray dataList = data.optJSONArray("dataList");
                                if (dataList != null) {
                                    for (int i = 0; i < dataList.length(); i++) {
                                        datas.add(new DrawRedPacketModel(dataList.optJSONObject(i)));
                                    }
                                }
                                // For example, nextStartIndex 20 makes the next load-more send 20
                                // and turns load-more on. A missing field or -1 turns it off. When
                                // data is absent, the cursor keeps its old value.
                                startIndex = data.optInt("nextStartIndex", 0);
                                if (startIndex == 0 || startIndex == -1) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(true);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Called whether or not the request succeeded.
                        listView.updateStatus();
                    });
        }
    }

    /**
     * Called from outside this file after a login; it returns the list to the same loading call
     * that onCreateView makes.
     */
    public void onUserLogin() {
        listView.loading();
    }

    /**
     * getItem returns null and getItemId returns 0, so rows read datas by position, and click
     * handlers find their record through the view tags set in getView.
     */
    class LotteryRecordListAdapter extends BaseAdapter implements View.OnClickListener {
        private RelativeLayout.LayoutParams logoParams;

        LotteryRecordListAdapter() {
            // Scales a 250 px logo from a 1080 px-wide screen. On a 720 px screen that gives 250 ×
            // 720 / 1080 = 166 px, plus a margin on each side.
            int logoWidth = (int) (250 * getResources().getDisplayMetrics().widthPixels / 1080.0);
            logoParams = new RelativeLayout.LayoutParams(logoWidth + getResources().getDimensionPixelSize(R.dimen.margin_size) * 2,
                    logoWidth + getResources().getDimensionPixelSize(R.dimen.margin_middle_size) * 2);
            // A Handler built without a Looper binds to the constructing thread, here the main
            // thread. The timer thread's message therefore changes datas and notifies the list on
            // the UI thread.
            Handler handler = new Handler(msg -> {
                for( DrawRedPacketModel data: datas){
                    // Counts each row's remaining time down by one tick. A value of 1000 or less
                    // becomes 0, so the row shows the drawing notice, and the row's status is set
                    // to 1; the countdown never goes negative through this path.
                    if((data.getOverTime() -1000) > 0){
                        data.setOverTime(data.getOverTime() - 1000);
                    }else{
                        data.setOverTime(0);
                        data.setStatus(1);
                    }
                }
                notifyDataSetChanged();
                return true;
            });
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The message code is not read by the callback; any message triggers one tick.
                    handler.sendEmptyMessage(1);
                }
            };
            // Fires immediately and then every 1000 ms, matching the 1000 subtracted per tick in
            // the handler. onDestroyView cancels it.
            timer.schedule(timerTask,0,1000);
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view state must be set on each call. That is why each
            // branch sets the visibility of both the countdown layout and the text line.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.lottery_record_list_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder tag = (ViewHolder) convertView.getTag();
            DrawRedPacketModel model = datas.get(position);
            MediaUtil.displayImage( model.getProductPic(),tag.logoView);
            tag.groupNameView.setText(model.getGroupName());
            tag.productNameVew.setText(model.getProductSub());
            // Status 1 and 2 show the lottery time and the delete layout. Status 1 hides the
            // bottom bar and shows the lucky mark only when isLottery is 1. Status 2 shows the
            // bottom bar and always hides the lucky mark.
            if (status == 1|| status==2) {
                tag.deleteLayout.setVisibility(View.VISIBLE);
                tag.overTimeLayout.setVisibility(View.INVISIBLE);
                tag.overTimeView.setVisibility(View.VISIBLE);
                tag.overTimeView.setText(getString(R.string._run_a_lottery_time, model.getLotteryTime()));
                tag.winNumView.setText(getString(R.string.extract_win_number_of_people, model.getWinNum()));
                tag.shareCountView.setText(getString(R.string.joined_share_number_of_people, model.getPartakeNum()));
                if (status == 1) {
                    tag.bottomBar.setVisibility(View.GONE);
                    if (model.isLottery() == 1) {
                        tag.luckyView.setVisibility(View.VISIBLE);
                    } else {
                        tag.luckyView.setVisibility(View.GONE);
                    }
                } else {
                    tag.bottomBar.setVisibility(View.VISIBLE);
                    tag.luckyView.setVisibility(View.GONE);
                }
            } else {
                // Any other status hides the delete controls and shows either a countdown or the
                // drawing notice.
                tag.deleteLayout.setVisibility(View.GONE);
                tag.bottomBar.setVisibility(View.GONE);
                tag.overTimeLayout.setVisibility(View.VISIBLE);
                tag.overTimeView.setVisibility(View.INVISIBLE);
                tag.winNumView.setText(getString(R.string.win_number_of_people, model.getWinNum()));
                tag.shareCountView.setText(getString(R.string.join_share_number_of_people, model.getPartakeNum()));
                tag.luckyView.setVisibility(View.GONE);
                // The handler clamps finished countdowns to 0, so this branch catches them, along
                // with records that arrive already expired.
                if (model.getOverTime() <= 0) {
                    tag.overTimeLayout.setVisibility(View.INVISIBLE);
                    tag.overTimeView.setVisibility(View.VISIBLE);
                    tag.overTimeView.setText(Html.fromHtml("<font color=red>正在开奖中,请稍候...</font>"));
                } else {
                    tag.overTimeLayout.setVisibility(View.VISIBLE);
                    tag.overTimeView.setVisibility(View.INVISIBLE);
                    // Splits the remaining milliseconds into days, hours, minutes and seconds.
                    TimeModel   timeModel = opTime(model.getOverTime());
                    tag.dayView.setText(String.valueOf(timeModel.getDay()));
                    // Two-digit values are split into their tens and ones characters, and smaller
                    // values get a leading "0". Hour 15 shows "1" and "5"; hour 7 shows "0" and
                    // "7".
                    if (timeModel.getHour() > 9 && timeModel.getHour() < 24) {
                        tag.hour1View.setText(String.valueOf(timeModel.getHour()).substring(0, 1));
                        tag.hour2View.setText(String.valueOf(timeModel.getHour()).substring(1, 2));
                    } else {
                        tag.hour1View.setText("0");
                        tag.hour2View.setText(String.valueOf(timeModel.getHour()));
                    }
                    if (timeModel.getMinute() > 9 && timeModel.getMinute() < 60) {
                        tag.minute1View.setText(String.valueOf(timeModel.getMinute()).substring(0, 1));
                        tag.minute2View.setText(("" + timeModel.getMinute()).substring(1, 2));
                    } else {
                        tag.minute1View.setText("0");
                        tag.minute2View.setText(String.valueOf(timeModel.getMinute()));
                    }

                    if (timeModel.getSecond() > 9 && timeModel.getSecond() < 60) {
                        tag.second1View.setText(String.valueOf(timeModel.getSecond()).substring(0, 1));
                        tag.second2View.setText(String.valueOf(timeModel.getSecond()).substring(1, 2));
                    } else {
                        tag.second1View.setText("0");
                        tag.second2View.setText(String.valueOf(timeModel.getSecond()));
                    }
                }
            }
            // Tags carry the record so the shared onClick can tell which row's button was pressed.
            tag.deleteView.setTag(model);
            tag.delete2View.setTag(model);
            tag.contactView.setTag(model);
            tag.complaintsView.setTag(model);

            return convertView;
        }

        /**
         * Example: 90,061,000 ms gives day 1 (86,400,000 ms), leaving 3,661,000 ms. That is hour 1
         * (3,600,000 ms), leaving 61,000 ms, which is minute 1 and second 1.
         */
        public TimeModel opTime(Long drawTime) {
            Long day = drawTime / (24 * 60 * 60 * 1000);
            Long hour = (drawTime % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));
            Long minute = (drawTime % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) / (60 * 1000));
            Long second = (drawTime % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) % (60 * 1000) / 1000);
            TimeModel timeModel = new TimeModel();
            timeModel.setDay(day);
            timeModel.setHour(hour);
            timeModel.setMinute(minute);
            timeModel.setSecond(second);
            return timeModel;
        }


        @Override
        public void onClick(View v) {
            // Only views tagged in getView carry a record; other views are ignored.
            DrawRedPacketModel model = (DrawRedPacketModel) v.getTag();
            if (model != null) {
                switch (v.getId()) {
                    // 删除
                    case R.id.delete:
                    case R.id.delete2:
                        // Asks for confirmation first. On the positive button, a non-cancelable
                        // wait dialog covers the request. Success resets the cursor and reloads
                        // the first page, and the wait dialog closes in either case.
                        new LollipopDialog.Builder(getActivity())
                                .setContent(R.string.delete_lottery_record_hint).setPositiveButtonText
                                (R.string.delete).setDialogListener(buttonId -> {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                final TszLoadingDialog dialog = new TszLoadingDialog.Builder(getActivity()).setCancelable(false).setHint(R.string.please_wait).build();
                                dialog.show();
                                Map<String, String> params = new HashMap<>();
                                params.put("lotteryId", "" + model.getId());
                                ((RootActivity)getActivity()).addRequest(Url.DEL_MYLOTTERY, params, 0,(JSONObject response, int requestCode) -> {
                                    if (response.optBoolean("success", false)) {
                                        startIndex = 0;
                                        getDataFromServer();
                                    }

                                    dialog.dismiss();
                                });
                            }
                        }).build().show();
                        break;
                    // 投诉
                    case R.id.complaints:
                        // Once the complaint text is entered, it is posted with the record id
                        // behind a non-cancelable wait dialog. A toast appears only on success,
                        // and the wait dialog closes either way.
                        new ComplaintsDialog(getActivity()).setOnComplateListener(content -> {
                            final TszLoadingDialog dialog = new TszLoadingDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setHint(R.string.please_wait).build();
                            dialog.show();
                            Map<String, String> params = new HashMap<>();
                            params.put("lotteryId", "" + model.getId());
                            params.put("complainSub", content);
                            ((RootActivity)getActivity()).addRequest(Url.USER_COMPLAIN_LOTTERY, params,
                                    0, (JSONObject response, int requestCode) -> {
                                        if (response.optBoolean("success", false)) {
                                            Toast.makeText(getActivity(), R.string
                                                    .complaints_success, Toast.LENGTH_SHORT).show();
                                        }
                                        dialog.dismiss();
                                    });
                        }).show();
                        break;
                    // 私聊
                    case R.id.contact:
                        // Opens a private chat with the record's group user, passing isGroup as 0
                        // and the extra keys exactly as ChatActivity reads them here.
                        getActivity().startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("personalName", model.getGroupNickname()).putExtra
                                ("groupId", model.getGroupId()).putExtra("isGroup", 0).putExtra("persionalId", model.getGroupUserId()).putExtra
                                ("userThumb", model.getGroupUserPic()));
                        break;
                }

            }
        }

        /**
         * Looks up each child view once per inflated row and routes all four action buttons to the
         * adapter's onClick.
         */
        class ViewHolder {
            public ImageView logoView;
            public TextView groupNameView;
            public TextView productNameVew;
            public TextView winNumView;
            public TextView shareCountView;
            public TextView dayView;
            public TextView hour1View;
            public TextView hour2View;
            public TextView minute1View;
            public TextView minute2View;
            public TextView second1View;
            public TextView second2View;
            public View overTimeLayout;
            public TextView overTimeView;
            public View deleteLayout;
            public View deleteView;
            public View luckyView;
            public View delete2View;
            public View bottomBar;
            public View complaintsView;
            public View contactView;

            public ViewHolder(View convertView) {
                logoView = convertView.findViewById(R.id.logo);
                // Every row's logo shares the single logoParams object built in the adapter
                // constructor.
                logoView.setLayoutParams(logoParams);
                groupNameView = convertView.findViewById(R.id.group_name);
                productNameVew = convertView.findViewById(R.id.product_name);
                winNumView = convertView.findViewById(R.id.win_num);
                shareCountView = convertView.findViewById(R.id.share_count);
                dayView = convertView.findViewById(R.id.day);
                hour1View = convertView.findViewById(R.id.hour1);
                hour2View = convertView.findViewById(R.id.hour2);
                minute1View = convertView.findViewById(R.id.minute1);
                minute2View = convertView.findViewById(R.id.minute2);
                second1View = convertView.findViewById(R.id.second1);
                second2View = convertView.findViewById(R.id.second2);
                deleteLayout = convertView.findViewById(R.id.delete_layout);
                deleteView = convertView.findViewById(R.id.delete);
                deleteView.setOnClickListener(LotteryRecordListAdapter.this);
                overTimeLayout = convertView.findViewById(R.id.over_time_layout);
                overTimeView = convertView.findViewById(R.id.over_time);
                luckyView = convertView.findViewById(R.id.lucky);
                delete2View = convertView.findViewById(R.id.delete2);
                delete2View.setOnClickListener(LotteryRecordListAdapter.this);
                bottomBar = convertView.findViewById(R.id.bottom_bar);
                complaintsView = convertView.findViewById(R.id.complaints);
                complaintsView.setOnClickListener(LotteryRecordListAdapter.this);
                contactView = convertView.findViewById(R.id.contact);
                contactView.setOnClickListener(LotteryRecordListAdapter.this);
                View leftLayout = convertView.findViewById(R.id.left_layout);
                View rightLayout = convertView.findViewById(R.id.right_layout);
                // Heights are 0 until layout has run, so the right column is sized to the left
                // column's measured height in a posted task.
                leftLayout.post(() -> {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightLayout
                            .getLayoutParams();
                    params.height = leftLayout.getHeight();
                    rightLayout.setLayoutParams(params);
                    rightLayout.postInvalidate();
                });
            }
        }
    }
}
