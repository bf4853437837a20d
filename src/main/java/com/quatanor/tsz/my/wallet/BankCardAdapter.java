/*
 * Adapts a list of bank cards into list rows for a ListView. Each row shows the card's logo,
 * title, a masked tail of the card number and holder name, and a badge for the default card. Rows
 * are recycled through a ViewHolder kept in the view's tag. The holder also carries the bound card
 * so click handlers can read it back from the row view. The row background is chosen from the
 * row's position so the list draws as one grouped block.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.BankCardMode;
import com.quatanor.tsz.util.MediaUtil;

import java.util.ArrayList;

public class BankCardAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BankCardMode> list;

    /**
     * The list is held by reference, not copied, so the owner can change it in place and then call
     * notifyDataSetChanged to refresh the rows.
     */
    public BankCardAdapter(Context context, ArrayList<BankCardMode> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable for a card across reloads that reorder
        // or remove cards.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        // A row is inflated and its child views looked up only when there is no recycled view;
        // after that the holder in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_bankcardlist, null);
            holder.bankCardLogo = (ImageView) convertView.findViewById(R.id.bankcard_logo);
            holder.bankCardName = (TextView) convertView.findViewById(R.id.bankcard_name);
            holder.defaultCard = (TextView) convertView.findViewById(R.id.default_card);
            holder.bankCardInfo= (TextView) convertView.findViewById(R.id.bank_card_info);
            holder.layoutView = (RelativeLayout) convertView.findViewById(R.id.layout_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Storing the card on the holder lets the activity's click listeners get the card from
        // view.getTag() without looking up the position.
        holder.data=list.get(position);
        BankCardMode mode = list.get(position);
        MediaUtil.displayImage(mode.thumb,false,holder.bankCardLogo);
        holder.bankCardName.setText(mode.title);
        // The card number needs at least four characters and the name at least one, or substring
        // throws; for example, cardNum "1234567890123456" and name "Lee" give the tail-number text
        // followed by "3456    *e".
        holder.bankCardInfo.setText(context.getString(R.string.tailNumber)+mode.cardNum.substring(mode.cardNum.length()-4)+"    *"+mode
                .name.substring(mode.name.length()-1));
        if (mode.isDefault==1){
            holder.defaultCard.setVisibility(View.VISIBLE);
        }else {
            holder.defaultCard.setVisibility(View.GONE);
        }
        // With one card the row gets the single-item background; with three cards, position 0 gets
        // first, 1 gets middle and 2 gets last.
        if (position == 0) {
            if(list.size() == 1) {
                holder.layoutView.setBackgroundResource(R.drawable.bank_list_single_item_selector);
            } else {
                holder.layoutView.setBackgroundResource(R.drawable.bank_list_first_item_selector);
            }
        } else if (position == list.size() - 1) {
            holder.layoutView.setBackgroundResource(R.drawable.bank_list_last_item_selector);
        } else {
            holder.layoutView.setBackgroundResource(R.drawable.bank_list_item_selector);
        }
        return convertView;
    }

     /**
      * This is a non-static inner class, so the activity can reach its data field through the
      * adapter's type.
      */
     class ViewHolder {
        private RelativeLayout layoutView;
        private ImageView bankCardLogo;
        private TextView bankCardName;
        private TextView defaultCard;
        public BankCardMode data;
        private TextView bankCardInfo;

    }

}
