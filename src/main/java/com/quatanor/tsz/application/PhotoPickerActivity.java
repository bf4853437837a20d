/*
 * Lets the user pick up to a requested number of images from the device media store and returns
 * their file paths. checkIntent reads the limit and auto-complete flag, onCreate builds the shared
 * lists and an OK button in the action bar, then asks PermissionsActivity for storage access after
 * a short delay. If access is granted, a worker thread fills the shared photos list and posts to
 * the handler, which refreshes the grid. Every adapter refresh also runs updateOKView, so the
 * selection count, the OK button and auto-finish all follow from each tap or load.
 */
package com.quatanor.tsz.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerActivity extends BaseActivity {
    // This static final variable indicates
    // the maximum number of photos.
    public static final String PARAM_MAX_NUM_INTEGER = "maxNum";
    // This static final variable indicates
    // whether the page automatically
    // returns the results when the user
    // select photos equal to the maxNum.
    public static final String PARAM_AUTO_COMPLETE_BOOLEAN = "autoComplete";
    // If exit Activity, the result is put
    // under this variable file path.
    public static final String RESULT_DATA_LIST_ARRAYLIST = "resultData";
    /**
     * Matched in onActivityResult to recognise the reply from the permission screen started in
     * onCreate.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * The adapter is given this same list instance, so filling it and then refreshing the adapter
     * is enough to show new photos.
     */
    private List<PhotoPickerModel> photos;
    /**
     * Holds a PhotoPickerListAdapter, whose notifyDataSetChanged also updates the OK button.
     */
    private BaseAdapter adapter;
    // This variable was used to put the
    // variable of photos which user select.
    private List<String> selectPhotos;
    /**
     * Shown only while at least one photo is selected; onCreate also uses it to post the delayed
     * permission request.
     */
    private TextView okView;
    /**
     * Created on the UI thread in initData, so the worker thread can use it to get the grid
     * refreshed on that thread.
     */
    private Handler handler;

    private int maxNum;
    private boolean autoComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.photo_picker);
        setContentView(R.layout.activity_photo_picker);

        // initData must run first, because initView hands the adapter to the grid and the click
        // listener reads selectPhotos.
        initData();
        initView();
        // Detect permission while use storage.
        // If the application with sufficient
        // permissions, the current reading
        // image local storage.
        okView.postDelayed(() -> startActivityForResult(new Intent(PhotoPickerActivity.this,
                PermissionsActivity.class)
                .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{Manifest
                        .permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string
                        .storage)), PERMISSIONS_REQUEST_CODE), 200);
    }

    private void initData() {
        photos = new ArrayList<PhotoPickerModel>();
        selectPhotos = new ArrayList<String>();
        adapter = new PhotoPickerListAdapter(this, photos);
        // Ignores the message contents and only refreshes the grid; returning false lets the
        // Handler's own handleMessage run as well.
        handler = new Handler((msg) -> {
            adapter.notifyDataSetChanged();
            return false;
        });
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        okView = new TextView(this);
        okView.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        okView.setTextSize(14);
        okView.setBackgroundResource(R.drawable.lollipop_button_selector);
        okView.setClickable(true);
        okView.setGravity(Gravity.CENTER_VERTICAL);
        okView.setVisibility(View.GONE);
        // The cast holds because initData creates selectPhotos as an ArrayList.
        okView.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA_LIST_ARRAYLIST, (ArrayList<String>) selectPhotos));
            onBackButtonClicked(v);
        });
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_size);
        okView.setPadding(margin, margin, margin, margin);
        // Pins the button to the right edge of the action bar, at full bar height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(okView, params);

        GridView listView = (GridView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // holder.data, set in getView, identifies the tapped photo. A checked photo is unchecked
        // and its path removed. An unchecked one is added only while below maxNum, otherwise a
        // hint naming the limit is shown. For example, with maxNum 3 and 3 selected, a fourth tap
        // only shows the hint, while tapping a selected photo drops the count to 2.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PhotoPickerListAdapter.ViewHolder holder = (PhotoPickerListAdapter.ViewHolder)
                    view.getTag();
            PhotoPickerModel model = holder.data;
            if (model != null) {
                if (model.isChecked) {
                    model.isChecked = false;
                    selectPhotos.remove(model.path);
                    adapter.notifyDataSetChanged();
                } else if (selectPhotos.size() < maxNum) {
                    selectPhotos.add(model.path);
                    model.isChecked = true;
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, String.format(getString(R.string
                            .photo_picker_max_num_hint), maxNum), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {
                    // The query runs off the UI thread. External images are read first, then
                    // internal ones, each sorted newest-modified first. Column 0 is DATA, the file
                    // path.
                    new Thread(() -> {
                        Cursor cursor;
                        ContentResolver contentResolver = getContentResolver();
                        String[] columns = {MediaStore.Images.Media.DATA};
                        if ((cursor = contentResolver.query(MediaStore.Images.Media
                                .EXTERNAL_CONTENT_URI, columns, null, null, "date_modified desc")) != null) {
                            while (cursor.moveToNext()) {
                                photos.add(new PhotoPickerModel(cursor.getString(0)));
                            }
                            cursor.close();
                        }
                        if ((cursor = contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                columns, null, null, "date_modified desc")) != null) {
                            while (cursor.moveToNext()) {
                                photos.add(new PhotoPickerModel(cursor.getString(0)));
                            }
                            cursor.close();
                        }
                        // The handler does not read the value 200; the message only triggers the
                        // refresh.
                        handler.sendEmptyMessage(200);
                    }).start();
                } else {
                    // Without storage access there is nothing to show, so the page closes after
                    // the hint.
                    Toast.makeText(this, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * Runs after every adapter refresh. With 0 selected the button hides; with 2 selected it shows
     * the count formatted into the label.
     */
    private void updateOKView() {
        if (selectPhotos.size() == 0) {
            okView.setVisibility(View.GONE);
        } else {
            okView.setText(String.format(getString(R.string.photo_picker_ok), selectPhotos.size()));
            okView.setVisibility(View.VISIBLE);
        }
        // With maxNum 2 and autoComplete on, the second selection returns both paths and leaves at
        // once, as if OK had been tapped.
        if (selectPhotos.size() == maxNum && autoComplete) {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA_LIST_ARRAYLIST, (ArrayList<String>) selectPhotos));
            onBackButtonClicked(okView);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing limit defaults to 0, which makes checkIntent return false.
        maxNum = intent.getIntExtra(PARAM_MAX_NUM_INTEGER, 0);
        autoComplete = intent.getBooleanExtra(PARAM_AUTO_COMPLETE_BOOLEAN, false);
        return maxNum != 0;
    }

    private class PhotoPickerListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<PhotoPickerModel> datas;
        private AbsListView.LayoutParams itemParams;

        public PhotoPickerListAdapter(Context context, List<PhotoPickerModel> datas) {
            super();
            this.context = context;
            this.datas = datas;
            this.inflater = LayoutInflater.from(this.context);
            // Square cells one third of the screen width give three per row; a 1080-pixel-wide
            // screen gives 360-pixel cells.
            int itemSize = context.getResources().getDisplayMetrics().widthPixels / 3;
            itemParams = new AbsListView.LayoutParams(itemSize, itemSize);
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

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.photos_picker_list_item, null);
                convertView.setLayoutParams(itemParams);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.is_checked);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            PhotoPickerModel model = datas.get(position);
            // Rebound on every call, so a recycled view always points the click listener at the
            // photo it now shows.
            holder.data = model;
            MediaUtil.displayImage(model.dir, holder.imageView);
            if (model.isChecked) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // With a limit of one, the checkbox is hidden but taps still select and deselect.
            if (maxNum == 1) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView imageView;
            public CheckBox checkBox;
            public PhotoPickerModel data;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateOKView();
        }
    }

    private class PhotoPickerModel {
        public String dir, path;
        public boolean isChecked;

        public PhotoPickerModel(String path) {
            this.dir = "file://" + path;
            this.path = path;
            this.isChecked = false;
        }
    }
}
