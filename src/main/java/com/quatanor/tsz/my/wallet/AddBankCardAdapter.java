/*
 * Lists banks by name for selection, and each row's holder carries that row's model. A row tap
 * writes the model and its name into the static fields of AddBankCardActivity or
 * EditBankCardActivity, chosen by type, and dismisses that screen's popup.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.SelectBankCardModel;

import java.util.ArrayList;

public class AddBankCardAdapter extends BaseAdapter implements View.OnClickListener{
    private Context context;
    private ArrayList<SelectBankCardModel> list;
    /**
     * Decides which screen receives the selection; other values make row taps do nothing.
     */
    private int type = 0;

    public AddBankCardAdapter(Context context, ArrayList<SelectBankCardModel> list,int type) {
        this.context = context;
        this.list = list;
        this.type = type;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_bankcard, null);
            holder.bankName = (TextView) convertView.findViewById(R.id.bank_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stored on the holder, which is the row's tag, so the shared click listener finds the
        // tapped row's model even after views are recycled.
        holder.data = list.get(position);
        holder.bankName.setText(list.get(position).bankName);
        convertView.setOnClickListener(this);
        return convertView;
    }
    @Override
    public void onClick(View v) {
        ViewHolder tag = (ViewHolder) v.getTag();
        if (tag != null) {
            // Dismissing fires AddBankCardActivity's dismiss listener, which re-checks its confirm
            // button now that the bank label is filled.
            if (type == AddBankCardActivity.ADDBANKLIST_TYPE){
                AddBankCardActivity.data = tag.data;
                AddBankCardActivity.addCardBank.setText(tag.data.bankName);
                AddBankCardActivity.selectPopuWindow.dismiss();
            }else if (type == EditBankCardActivity.EDITBANKCARDLIST){
                EditBankCardActivity.data = tag.data;
                EditBankCardActivity.addCardBank.setText(tag.data.bankName);
                EditBankCardActivity.selectPopuWindow.dismiss();
            }
        }
    }
    class ViewHolder {
        private TextView bankName;
        public SelectBankCardModel data;
    }
}
