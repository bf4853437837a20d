package com.quatanor.tsz.redpacketgroup.my.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.StoreAuthInfoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Second step of the store certification, after the owner's identity (PersonalAuthActivity in
 * store mode): pick the kind of store, fill its data in the matching editor, then submit identity
 * and store together. Answers 200 when the certification was submitted.
 */
public class StoreAuthActivity extends BaseActivity {
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_FULL_NAME_STRING = "fullName";
    public static final String PARAM_ID_CARD_STRING = "idCard";
    public static final String PARAM_ID_CARD_PICS_ARRAYLIST = "idCardPics";
    public static final String PARAM_BUSI_ID_STRING = "busiId";

    /** Request codes are the store kinds, as in the groups' authType. */
    private static final int TYPE_ENTITY_STORE = 2;

    private int groupId;
    private String fullName;
    private String idCard;
    private ArrayList<String> idCardPics;
    private String busiId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.business_auth);
        setContentView(R.layout.activity_store_auth);
        findViewById(R.id.entity_store).setOnClickListener(v -> editStore(TYPE_ENTITY_STORE));
        View webStore = findViewById(R.id.web_store);
        // A crawled shop (busiId) being claimed is a street store.
        if (busiId != null && !busiId.isEmpty()) {
            webStore.setVisibility(View.GONE);
        } else {
            webStore.setOnClickListener(v -> editStore(StoreAuthInfoActivity.TYPE_WEB_STORE));
        }
    }

    private void editStore(int type) {
        StoreAuthInfoModel model = new StoreAuthInfoModel(null);
        model.type = type;
        Class<?> editor = type == StoreAuthInfoActivity.TYPE_WEB_STORE
                ? EditWebStoreAuthInfoActivity.class : EditStoreAuthInfoActivity.class;
        startActivityForResult(new Intent(this, editor).putExtra("storeAuthInfoModel", model), type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200 && data != null) {
            StoreAuthInfoModel model = (StoreAuthInfoModel) data.getSerializableExtra("resultStoreAuthInfoModel");
            if (model != null) {
                submit(model, requestCode);
            }
        }
    }

    /**
     * Uploads the identity card pictures and the store pictures in one go, then saves the
     * certification.
     */
    private void submit(StoreAuthInfoModel model, int type) {
        TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setHint(R.string.please_wait).setCancelable(false).build();
        dialog.show();
        List<String> pics = new ArrayList<>(idCardPics);
        pics.addAll(model.picUrl);
        StoreAuthInfoActivity.uploadLocalPics(this, pics, urls -> {
            if (urls == null) {
                dialog.dismiss();
                return;
            }
            model.picUrl = new ArrayList<>(urls.subList(idCardPics.size(), urls.size()));
            Map<String, String> params = StoreAuthInfoActivity.storeParams(model, groupId, type);
            params.put("userName", fullName.trim());
            params.put("cardNo", idCard.trim());
            params.put("cardPicUrl", StoreAuthInfoActivity.join(urls.subList(0, idCardPics.size())));
            if (busiId != null) {
                params.put("busiId", busiId);
            }
            addRequest(Url.SAVE_STORE_CERTIFICATION_INFO, params, 0, (response, requestCode) -> {
                dialog.dismiss();
                if (response.optBoolean("success", false)) {
                    setResult(200);
                    finish();
                }
            });
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        fullName = intent.getStringExtra(PARAM_FULL_NAME_STRING);
        idCard = intent.getStringExtra(PARAM_ID_CARD_STRING);
        // Put as a Serializable ArrayList by PersonalAuthActivity.
        @SuppressWarnings("unchecked")
        ArrayList<String> pics = (ArrayList<String>) intent.getSerializableExtra(PARAM_ID_CARD_PICS_ARRAYLIST);
        idCardPics = pics;
        busiId = intent.getStringExtra(PARAM_BUSI_ID_STRING);
        // groupId 0 (the group tab's "create a group") certifies a store for a new group.
        return fullName != null && idCard != null && idCardPics != null;
    }
}
