/*
 * Backs a pull-to-refresh list of red packet groups and handles every tap inside its rows. getView
 * inflates one row layout and caches its child views in a ViewHolder stored as the row's tag. It
 * binds the model at that position; row 0 also shows the attention-group header and the search and
 * category bar. One onClick serves all rows and dispatches on view id: a content tap opens a
 * screen chosen by the model's fields and the adapter's flag, and the search box opens the search
 * screen for a result. The category button scrolls the list, waits 200 ms, fetches the category
 * list through MainActivity and shows a CatagloryFilter. The chosen category is kept in
 * currentSelectedCataglory and passed to the fragment.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.CatagloryModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.CatagloryFilter;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.SearchMyFightRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single adapter instance is the click listener for each clickable child of each row; the
 * handler tells views apart by id and reaches row state through the ViewHolder kept in each view's
 * tag.
 */
public class RedPacketGroupHomeAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Passed as the request code when the search screen is started for a result through the
     * hosting MainActivity.
     */
    private static final int START_SEARCH_ACTIVITY_REQUEST_CODE = 1;
    private Context context;
    private ArrayList<RedPacketGroupModel> datas;
    /**
     * Only the value 1 lets a content tap open a chat screen; with any other value such a tap does
     * nothing unless the model's userId is -1.
     */
    private int flag;
    /**
     * Held by reference and read only for their sizes when the category button is tapped, so the
     * scroll target uses their sizes at that moment.
     */
    private List<RedPacketGroupModel> myWaiterDatas;
    private List<RedPacketGroupModel> myGroupDatas;
    private XListView listView;
    /**
     * Both rotations are shared by every row's arrow; fillAfter keeps the arrow at the end angle
     * once an animation finishes.
     */
    private Animation rotate0Animation;
    private Animation rotate180Animation;
    /**
     * Null until the first category tap, which sets it to the all-categories entry; afterwards it
     * holds the last category chosen other than the cancel entry.
     */
    private CatagloryModel currentSelectedCataglory;
    private final CatagloryFilter catagloryFilter;
    private int startIndex;
    private RedPacketGroupFragment fragment;

    /**
     * The lists and the list view are kept by reference, not copied, so the adapter sees later
     * changes the caller makes to them.
     */
    public RedPacketGroupHomeAdapter(Context context, ArrayList<RedPacketGroupModel> datas, int flag, XListView listView, List<RedPacketGroupModel> myWaiterDatas, List<RedPacketGroupModel> myGroupDatas, RedPacketGroupFragment fragment) {
        this.fragment=fragment;
        this.myWaiterDatas = myWaiterDatas;
        this.myGroupDatas = myGroupDatas;
        this.listView = listView;
        this.context = context;
        this.datas = datas;
        this.flag = flag;
        // Pivot 0.5 relative to self rotates the arrow about its own centre; this one turns from
        // 180 back to 0 degrees over 200 ms.
        rotate0Animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate0Animation.setDuration(200);
        rotate0Animation.setFillAfter(true);
        rotate180Animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate180Animation.setDuration(200);
        rotate180Animation.setFillAfter(true);
        catagloryFilter = new CatagloryFilter(context);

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
        // The position doubles as the id, so ids shift whenever items are inserted or removed
        // before a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
	    final ViewHolder holder;
        // Listeners and tags are set only when a row is first inflated, since a recycled row keeps
        // them; only the bound data and visibilities are refreshed on reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.my_attetion_red_packet_group_list_item, null);
            holder.contentLayout = convertView.findViewById(R.id.content_layout);
            holder.logoView = (ImageView) convertView.findViewById(R.id.red_packet_group_logo);
            holder.certShopView = (ImageView) convertView.findViewById(R.id.certification_shop);
            holder.certPersonalView = (ImageView) convertView.findViewById(R.id.certification_personal);
            holder.catagoryView = (RelativeLayout) convertView.findViewById(R.id.cataglory_view);
            holder.catagoryView.setOnClickListener(this);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
            // The category button, its label, the content area and the search box all carry the
            // holder as tag, so onClick can reach the row's model and sibling views from whichever
            // view was tapped.
            holder.catagoryView.setTag(holder);
            holder.catagoryLabelView = (TextView) convertView.findViewById(R.id.cataglory_label);
            holder.catagoryLabelView.setTag(holder);
            holder.contentLayout.setOnClickListener(this);
            holder.contentLayout.setTag(holder);
            holder.moreGroupView = (TextView) convertView.findViewById(R.id.more_group);
            holder.moreGroupView.setOnClickListener(this);
            holder.hasNewView = convertView.findViewById(R.id.has_new);
            holder.nameView = (TextView) convertView.findViewById(R.id.red_packet_group_name);
            holder.countView = (TextView) convertView.findViewById(R.id.person_count);
            holder.attetionGroupLayoutView = (RelativeLayout) convertView.findViewById(R.id.my_attetion_group_layout);
            holder.attetionGroupLayoutView.setOnClickListener(this);
            holder.searchCatagoryView= (LinearLayout) convertView.findViewById(R.id.search_and_cataglory_layout);
            holder.searchView = (TextView) convertView.findViewById(R.id.search_edit);
            holder.searchView.setTag(holder);
            holder.searchView.setOnClickListener(this);
            convertView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
	    final RedPacketGroupModel redPacketGroupModel = datas.get(position);
	    // Reassigned on every bind, so a click on a recycled row reads the model it currently
	    // shows, not the one it was first built for.
	    holder.data=redPacketGroupModel;
        // Image and text binding is deferred to the UI thread's queue; the runnable captures this
        // bind's model, and a later bind of the same recycled row posts after it and so overwrites
        // it.
        holder.contentLayout.post(new Runnable() {
            @Override
            public void run() {
                MediaUtil.displayImage(redPacketGroupModel.getLogoURl(), holder.logoView);
                // The brand text goes through formatNickName with a limit of 15 before it is
                // shown.
                holder.nameView.setText(TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15));
                holder.countView.setText(context.getString(R.string._ren, redPacketGroupModel.getCountNumber()));
            }
        });
        // authType 1 shows only the shop badge, 2 or 3 only the personal badge, and any other
        // value hides both; every branch sets both views because a recycled row may carry the
        // previous row's badges.
        if (redPacketGroupModel.getAuthType()==1) {
            holder.certPersonalView.setVisibility(View.GONE);
            holder.certShopView.setVisibility(View.VISIBLE);
        } else if(redPacketGroupModel.getAuthType()==2 || redPacketGroupModel.getAuthType()==3){
            holder.certPersonalView.setVisibility(View.VISIBLE);
            holder.certShopView.setVisibility(View.GONE);
        }else{
            holder.certPersonalView.setVisibility(View.GONE);
            holder.certShopView.setVisibility(View.GONE);
        }

        // For an empty model, row 0 shows the header and search bar but hides logo, name and
        // count; at other positions only the header parts are hidden here.
        if(redPacketGroupModel.isEmpty()) {
            if (position == 0) {
                holder.attetionGroupLayoutView.setVisibility(View.VISIBLE);
                holder.searchCatagoryView.setVisibility(View.VISIBLE);

                holder.logoView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);

            } else {
                holder.attetionGroupLayoutView.setVisibility(View.GONE);
                holder.searchCatagoryView.setVisibility(View.GONE);
            }
        }else {
            // For a real model the logo, name and count are always shown, and the header and
            // search bar only at row 0.
            if (position == 0) {
                holder.attetionGroupLayoutView.setVisibility(View.VISIBLE);
                holder.searchCatagoryView.setVisibility(View.VISIBLE);

                holder.logoView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.VISIBLE);

            } else {
                holder.attetionGroupLayoutView.setVisibility(View.GONE);
                holder.searchCatagoryView.setVisibility(View.GONE);

                holder.logoView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.VISIBLE);
            }
        }

        // Any isRead value above 0 shows the new-content marker; 0 or below hides it.
        if(redPacketGroupModel.isRead()>0) {
		    holder.hasNewView.setVisibility(View.VISIBLE);
	    }else if(redPacketGroupModel.isRead()>0){
		    holder.hasNewView.setVisibility(View.VISIBLE);
	    }else{
		    holder.hasNewView.setVisibility(View.GONE);
	    }
        return convertView;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.content_layout:
                final ViewHolder holder1 = (ViewHolder) view.getTag();
                // A userId of -1 opens the crawler shop screen with activityFlag 1 whatever the
                // adapter's flag is, and stops there.
                if(holder1.data.getUserId()==-1){
                    context.startActivity(new Intent(context, CrawlerShopActivity.class).putExtra("redPacketModel",holder1.data).putExtra("activityFlag",1));
                    break;
                }
                // With flag 1, isSendRed 0 opens the no-message chat screen with the userId and
                // the batch id under the pool-id key; any other isSendRed opens the chat screen
                // with the whole model and isGroup 0.
                if(flag==1){
		            if(holder1.data.isSendRed()==0){
		                context.startActivity(new Intent(context, ReceiveRedChatNoMessageActivty.class).putExtra("userId",holder1.data.getUserId()).putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),holder1.data.getBatchId()));
			            break;
		            }
                    context.startActivity(new Intent(context,ReceiveRedChatActivity.class).putExtra("redPacketGroupModel",holder1.data).putExtra("isGroup",0));
		            break;
                }
                break;
            case R.id.search_edit:
                toSearchActivity();
                break;
            case R.id.cataglory_view:
                // The scroll is posted to run after the click is handled, and the filter is opened
                // 200 ms after the scroll starts rather than immediately.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to index myWaiterDatas.size() + myGroupDatas.size() + 2, e.g. 3
                        // and 4 items give position 9, so the target is counted past both lists
                        // plus two more rows; changing how rows are laid out in the list changes
                        // where this lands.
                        listView.smoothScrollToPosition(myWaiterDatas.size() + myGroupDatas.size() + 2);
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A fresh list is built on each tap and filled only when the
                                // category request succeeds.
                                final ArrayList<CatagloryModel> cataglotyDatas = new ArrayList<>();
                                // The selection starts at the all-categories entry until a
                                // category is chosen, so a previously chosen category is passed in
                                // as the current selection here.
                                if (currentSelectedCataglory == null) {
                                    currentSelectedCataglory = CatagloryFilter.Companion.getALL_CATAGLORY();
                                }
                                // The tapped category button's tag is its row's holder, so that
                                // row's arrow and label are the ones updated.
                                final ViewHolder holder2 = (ViewHolder) view.getTag();
                                // The listener is replaced on every tap, so a selection always
                                // updates the row whose button was tapped last.
                                catagloryFilter.setOnSelectedListener(new CatagloryFilter.OnSelectedListener() {
                                    @Override
                                    public void onSelected(CatagloryModel model) {
                                        holder2.arrowView.startAnimation(rotate0Animation);
                                        // Choosing the cancel entry only turns the arrow back and
                                        // keeps the old selection; any other entry is stored,
                                        // resets startIndex to 0, updates the label and is handed
                                        // to the fragment.
                                        if (!model.equals(CatagloryFilter.Companion.getCANCEL_CATAGLORY())) {
                                            currentSelectedCataglory = model;
                                            startIndex = 0;
                                            holder2.catagoryLabelView.setText(currentSelectedCataglory.title);
                                            fragment.setCurrentSelectedCataglory(currentSelectedCataglory);
                                        }
                                    }
                                });
                                // Tapping while the filter is open closes it and turns the arrow
                                // back instead of requesting the list again.
                                if (catagloryFilter.isShowing()) {
                                    catagloryFilter.close();
                                    holder2.arrowView.startAnimation(rotate0Animation);
                                } else {
                                    ((MainActivity) context).addRequest(Url.GET_MY_GROUP_INDUSTRY_LIST, null, 0, new RequestQueue.OnResponseListener() {
                                        @Override
                                        public void onResponse(JSONObject response, int requestCode) {
                                            // If success is false or missing, nothing is shown and
                                            // the arrow stays as it was; otherwise each array
                                            // element becomes one CatagloryModel.
                                            if (response.optBoolean("success", false)) {
                                                JSONArray data = response.optJSONArray("data");
                                                for (int i = 0; i < data.length(); i++) {
                                                    cataglotyDatas.add(new CatagloryModel(data.optJSONObject(i)));
                                                }
                                                // The filter opens anchored on the row's search and
                                                // category bar with the current selection marked,
                                                // and the arrow turns to 180 degrees.
                                                catagloryFilter.show(cataglotyDatas, currentSelectedCataglory ,holder2.searchCatagoryView);
                                                holder2.arrowView.startAnimation(rotate180Animation);
                                            }
                                        }
                                    });
                                }
                            }
                        }, 200);
                    }
                });
                break;
            case R.id.more_group:
                toMoreRedPacketGroupActivity();
                break;
        }
    }

    /**
     * Started without a result, unlike the search screen.
     */
    private void toMoreRedPacketGroupActivity() {
        context.startActivity(new Intent(context, MoreRedPacketGroupActivity.class));
    }

    /**
     * The search screen is started through MainActivity so its result comes back under
     * START_SEARCH_ACTIVITY_REQUEST_CODE, and overridePendingTransition(0, 0) turns off the
     * transition animation.
     */
    private void toSearchActivity() {
        ((MainActivity) context).startActivityForResult(new Intent(context, SearchMyFightRedPacketGroupActivity.class), START_SEARCH_ACTIVITY_REQUEST_CODE);
        ((MainActivity) context).overridePendingTransition(0, 0);
    }

    /**
     * One holder exists per inflated row; data is the only field rewritten on each bind, while the
     * view references stay fixed for the row's lifetime.
     */
    class ViewHolder {
        private View contentLayout;
        private ImageView logoView;
        private ImageView certShopView;
        private ImageView certPersonalView;
        private TextView moreGroupView;
        private RedPacketGroupModel data;
        private TextView nameView;
        private TextView countView;
        private RelativeLayout attetionGroupLayoutView;
        private RelativeLayout catagoryView;
        private ImageView arrowView;
        private TextView catagoryLabelView;
        private LinearLayout searchCatagoryView;
        private TextView searchView;
        private View hasNewView;
    }

}
