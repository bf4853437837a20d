/*
 * Keeps a local SQLite cache of the city list, categories and general content, and a short city
 * search history. Each public read first calls checkUpdate, which sends the table's last-update
 * time and the selected city id as a request with this object as listener, then reads whatever
 * rows are stored now. onResponse maps the request code back to a table and writes any returned
 * dataList on a new thread through writeDataToDataBasse. That method upserts rows by id,
 * broadcasts ACTION_UPDATE_DATA_STATUS with the table name and a status, and then stamps the
 * table's last_update row. Rows become model objects through query, which builds a JSONObject from
 * columns whose names match the model's instance fields.
 */
package com.quatanor.tsz.constant;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.model.CatagloryModel;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.model.GeneralContentModel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TszLocalDataPrivider implements RequestQueue.OnResponseListener {
    
    /**
     * Action of every status broadcast; receivers read TABLE_NAME and STATUS from its extras.
     */
    public static final String ACTION_UPDATE_DATA_STATUS = "com.quatanor.tsz.aciton_updateDataStatus";
    
    public static final String STATUS = "status";//状态
    public static final String TABLE_NAME = "tableName";
    
    /**
     * Values carried in the STATUS extra; they are compared as ints, and only their distinctness
     * matters to this class.
     */
    public static final int STATUS_SUCCESS = 200;//成功
    public static final int STATUS_NO_UPDATE = 1;//无新数据
    public static final int STATUS_FAILED = 0; //失败
    
    
    /**
     * Request codes passed to addRequest and switched on in onResponse to recover which table a
     * response belongs to, so each must be distinct.
     */
    private static final int UPDATE_CITY_LIST_REQUEST_CODE = 1;
    private static final int UPDATE_CATEGORIES_REQUEST_CODE = 2;
    private static final int UPDATE_GENERAL_CONTENT_REQUEST_CODE = 4;
    /**
     * Used as lastUpdated when a table has no last_update row; it uses the same pattern as
     * dateFormat.
     */
    private static final String DEFAULT_LAST_UPDATE_TIME = "1970-01-01 00:00:00";
    
    private SQLiteDatabase db;
    /**
     * Eagerly created singleton, so the database is opened when the class is first used.
     */
    private static final TszLocalDataPrivider instance = new TszLocalDataPrivider();
    
    private SimpleDateFormat dateFormat; 
    
    @SuppressLint("SimpleDateFormat")
    private TszLocalDataPrivider(){
        TszDataBaseHelper dbHelper = new TszDataBaseHelper(); 
        db = dbHelper.getWritableDatabase();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    
    public static TszLocalDataPrivider getInstance(){
        return instance;
    }
    
    /**
     * Collects the non-static, non-final fields of a model class, made accessible. query uses
     * their names both as column names and as JSON keys, so a model field takes part only if a
     * column of the same name exists.
     */
    private List<Field> extraFields(Class<?> clazz){
        List<Field> fields = new ArrayList<Field>();
        Field[] fs = clazz.getDeclaredFields();
        int len = fs.length;
        for(int i = 0 ; i < len ; i++){
            Field field = fs[i];
            if(Modifier.isStatic(field.getModifiers())){
                continue;
            }
            if(Modifier.isFinal(field.getModifiers())){
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }
    
    /**
     * Returns the first row whose id matches, or null when none is stored yet, for example before
     * the first update has been written.
     */
    public GeneralContentModel getGeneralContent(int id){
        checkUpdate(Url.GENERAL_CONTENT, "general_content", UPDATE_GENERAL_CONTENT_REQUEST_CODE);
        List<GeneralContentModel> gcm = query(GeneralContentModel.class, "general_content", "id like ?", null, null, ""+id);
        if(gcm.size() != 0){
            return gcm.get(0);
        }
        return null;
    }
    
    public List<CityModel> getAllCityList(){
        checkUpdate(Url.CITY_LIST, "city_list", UPDATE_CITY_LIST_REQUEST_CODE);
        return query(CityModel.class, "city_list", null, "capital", null);
    }
  
    public List<CityModel> getHotCityList(){
        checkUpdate(Url.CITY_LIST, "city_list", UPDATE_CITY_LIST_REQUEST_CODE);
        return query(CityModel.class, "city_list", "isHot like ?", null, null, "1");
    }
    
    /**
     * Looks up a city by its baiduId column; returns null when no stored row matches.
     */
    public CityModel getCityModel(String baiduId){
        checkUpdate(Url.CITY_LIST, "city_list", UPDATE_CITY_LIST_REQUEST_CODE);
        List<CityModel> list = query(CityModel.class, "city_list", "baiduId like ?", null, null, baiduId);
        if(list.size() != 0){
            return list.get(0);
        }
        return null;
    }
    
    /**
     * A single ASCII letter is treated as an initial. "b" queries capital like "B", while "sh" or
     * any non-letter queries label like "%sh%", matching anywhere in the label.
     */
    @SuppressLint("DefaultLocale") public List<CityModel> queryCityList(String kwd){
        checkUpdate(Url.CITY_LIST, "city_list", UPDATE_CITY_LIST_REQUEST_CODE);
        if(kwd.length() == 1 && (kwd.charAt(0) >= 'A' && kwd.charAt(0) <= 'Z' || kwd.charAt(0) >= 'a' && kwd.charAt(0) <= 'z')){
            return query(CityModel.class, "city_list", "capital like ?", null, null, kwd.toUpperCase());
        } else {
            return query(CityModel.class, "city_list", "label like ?", null, null, "%"+kwd+"%");
        }
    }
    
    /**
     * Root categories are the rows whose parentId is "-1", ordered by title.
     */
    public List<CatagloryModel> getRootCataglory(){
        checkUpdate(Url.CATEGORIES, "categories", UPDATE_CATEGORIES_REQUEST_CODE);
        return query(CatagloryModel.class, "categories", "parentId like ?", "title", null, "-1");
    }
    
    
    /**
     * Reads rows into model objects by passing a JSONObject of column values to the model's public
     * constructor that takes a JSONObject. A field whose column read throws is left out of that
     * object, and a row whose construction throws is skipped, so the list can hold fewer items
     * than the cursor has rows. selectionArgs is the varargs tail, so callers without a selection
     * pass none.
     */
    private <E> List<E> query(Class<E> clazz, String tableName, String selection, String orderBy, String limit, String ... selectionArgs){
        List<E> list = new ArrayList<E>();
        List<Field> fileds = extraFields(clazz);
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, orderBy, limit);
        if(cursor != null){
            while(cursor.moveToNext()){
                JSONObject object = new JSONObject();
                for(Field field : fileds){
                    try { 
                       object.put(field.getName(), cursor.getString(cursor.getColumnIndex(field.getName()))); 
                    } catch (Exception e) {
                    }
                }
                try { 
                    E e = clazz.getConstructor(JSONObject.class).newInstance(object); 
                    list.add(e);
                } catch (Exception e) {
                }
            }
            cursor.close();
        }
        return list;
    }
    
    /**
     * Starts an update check for all three cached tables at once, without reading any data.
     */
    public void initData(){
        checkUpdate(Url.CITY_LIST, "city_list", UPDATE_CITY_LIST_REQUEST_CODE);
        checkUpdate(Url.CATEGORIES, "categories", UPDATE_CATEGORIES_REQUEST_CODE);
        checkUpdate(Url.GENERAL_CONTENT, "general_content", UPDATE_GENERAL_CONTENT_REQUEST_CODE);
    }
    
    /**
     * Takes the stored last_update time for the table, or the 1970 default when no row exists, and
     * sends it together with the user's selected city id. Every public getter calls this before
     * reading, so each read also issues a request.
     */
    private void checkUpdate(String url, String tableName, int requestCode){
        String lastUpdate = DEFAULT_LAST_UPDATE_TIME;
        Cursor cursor = db.query("last_update", null, "table_name like ?", new String[]{tableName}, null, null, null);
        if(cursor != null){
            if(cursor.moveToNext()){
                lastUpdate = cursor.getString(cursor.getColumnIndex("last_update"));
            }
            cursor.close();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("lastUpdated", lastUpdate);
        params.put("cityId", ""+TszApplication.getInstance().getUserSelectedCityModel().id);
        TszApplication.getInstance().addRequest(url, params, requestCode, this);
    }
    
    /**
     * Synchronized so that writes from separate response threads do not interleave their
     * transactions on the shared db. Each object's keys become column values. Rows are replaced by
     * id, by deleting and then inserting, so a repeated id keeps only the latest version. Any
     * exception rolls the whole batch back, broadcasts a failure and returns before
     * writeLastUpdate, so the stored time does not advance and the next check asks from the same
     * time again.
     */
    private synchronized void writeDataToDataBasse(String tableName, JSONArray array){
        db.beginTransaction();
        try{
            for(int i = 0 ; i < array.length() ; i++){
                JSONObject object = array.optJSONObject(i);
                ContentValues values = new ContentValues();
                for ( Iterator<String> it = object.keys(); it.hasNext(); ) {  
                    String key = it.next();
                    values.put(key, object.optString(key));
                } 
                db.delete(tableName, "id like ?", new String[]{object.optString("id")});
                db.insert(tableName, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception ignore){
            ignore.printStackTrace();
            sendUpdateFailedBroadcast(tableName);
            return;
        } finally {
            db.endTransaction();
        }
        
        // An empty dataList is reported as "no new data" rather than as success; a failed write
        // is reported as a failure instead.
        if(array.length() == 0) {//无新数据
            TszApplication.getInstance().sendBroadcast(
                    new Intent(ACTION_UPDATE_DATA_STATUS)//更新数据广播
                    .putExtra(TABLE_NAME, tableName)
                    .putExtra(STATUS, STATUS_NO_UPDATE));
        } else {//更新成功
            TszApplication.getInstance().sendBroadcast(
                    new Intent(ACTION_UPDATE_DATA_STATUS)//更新数据广播
                    .putExtra(TABLE_NAME, tableName)
                    .putExtra(STATUS, STATUS_SUCCESS));
        }
        writeLastUpdate(tableName);
    }
    /**
     * Stamps the current time in dateFormat's pattern. It uses update, which changes only a
     * last_update row already present for that table.
     */
    private synchronized void writeLastUpdate(String tableName){
        db.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("last_update", dateFormat.format(new Date(System.currentTimeMillis())));
            db.update("last_update", cv, "table_name like ?", new String[]{tableName});
            db.setTransactionSuccessful();
        } catch (Exception ignore){
        } finally {
            db.endTransaction();
        }
    }
    
    @Override
    public void onResponse(JSONObject response, int requestCode) {
        String tableName = null;
        switch (requestCode) {
        case UPDATE_CITY_LIST_REQUEST_CODE:
            tableName = "city_list";
            break;
        case UPDATE_CATEGORIES_REQUEST_CODE:
            tableName = "categories";
            break;
        case UPDATE_GENERAL_CONTENT_REQUEST_CODE:
            tableName = "general_content";
            break;
        }
        
        // A final copy so the anonymous Runnable can capture the table name.
        final String tName = tableName;
        if(response.has("success")){
            boolean success = response.optBoolean("success", false);
            if(success){
                JSONObject data = response.optJSONObject("data");
                if(data != null && tableName != null){
                    final JSONArray array = data.optJSONArray("dataList");
                    if(array != null){
                        // The database write runs on a new thread, so the thread delivering the
                        // response does not wait on the transaction.
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                writeDataToDataBasse(tName, array);
                            }
                        }).start();
                    
                    }
                }
                
            } else {
                sendUpdateFailedBroadcast(tableName);
            }
        } else {
            sendUpdateFailedBroadcast(tableName);
        }
    }
    private void sendUpdateFailedBroadcast(String tableName) {
        TszApplication.getInstance().sendBroadcast(
                new Intent(ACTION_UPDATE_DATA_STATUS)//更新数据广播
                .putExtra(TABLE_NAME, tableName)
                .putExtra(STATUS, STATUS_FAILED));
    }
    
    /**
     * Deletes any entry holding the same city JSON, then reinserts it, so a repeated city moves to
     * the newest _id instead of appearing twice. The count is taken after that delete, so
     * re-adding an existing city does not trim another entry.
     */
    public void addCitySearchHistory(CityModel cityModel){
        int _id = -1;
        Cursor c = db.query("city_search_history", new String[]{"_id"}, "city like ?", new String[]{cityModel.toJSONString()}, null, null, null);
        if(c != null){
            if(c.moveToNext()){
                _id = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        if(_id != -1){
            db.delete("city_search_history", "_id like ?", new String[]{""+_id});
        }
        
        Cursor cursor = db.rawQuery("select count(*) as count from city_search_history", null);
        int count = 0 ;
        if(cursor != null){
            if(cursor.moveToNext()){
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        // keep at most 5 entries: drop the oldest one before inserting
        if(count == 5){
            db.execSQL("delete from city_search_history where _id = (select _id from city_search_history order by _id limit 1)");
        }
        ContentValues values = new ContentValues();
        values.put("city", cityModel.toJSONString());
        db.insert("city_search_history", null, values);
    }
    
    /**
     * Returns entries newest first, since the highest _id is the last inserted. Each stored JSON
     * string is rebuilt with the CityModel string constructor.
     */
    public List<CityModel> getCitySearchHistory(){
        List<CityModel> cityModels = new ArrayList<CityModel>();
        Cursor cursor = db.query("city_search_history", null, null, null, null, null, "_id desc");
        if(cursor != null){
            while(cursor.moveToNext()){
                cityModels.add(new CityModel(cursor.getString(cursor.getColumnIndex("city"))));
            }
            cursor.close();
        }
        return cityModels;
    }
    
    /**
     * Removes every history row, with no filter.
     */
    public void cleanCitySearchHistory(){
        db.delete("city_search_history", null, null);
    }
    
}
