/*
 * Keeps every alarm's configuration as one JSON array string in a private SharedPreferences file,
 * placed in device-protected storage when possible so it can be read before the user first unlocks
 * the device. Each change loads the whole list, edits it in memory and writes the whole array back
 * synchronously, so saveAlarm and deleteAlarm each go through loadAllAlarms and then
 * saveAllAlarms.
 */
package com.veldaro.plugins.alarm.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldaro.plugins.alarm.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟配置存储 - 独立于服务实例
 */
public class AlarmStorage {
    private static final String PREF_NAME_CE = "jp_alarm_storage";
    /**
     * Single key under which the whole serialized array is kept.
     */
    private static final String ALARMS_KEY = "alarms";
    
    public final SharedPreferences prefs;
    
    public AlarmStorage(Context context) {
        // The storage context is resolved before opening prefs so that the move of an existing
        // file happens before the file is first read.
        Context storageContext = getStorageContext(context);
        this.prefs = storageContext.getSharedPreferences(PREF_NAME_CE, Context.MODE_PRIVATE);
    }

    /**
     * Returns the device-protected context after moving any existing file of the same name out of
     * credential storage, so alarms saved earlier stay visible. The move is attempted on every
     * construction and its boolean result is ignored. If either call throws an Exception, the
     * application context is used instead.
     */
    public final Context getStorageContext(Context context) {
        Context baseContext = context.getApplicationContext();

        try {
            Context deviceProtectedContext = baseContext.createDeviceProtectedStorageContext();
            if (deviceProtectedContext != null) {
                deviceProtectedContext.moveSharedPreferencesFrom(baseContext, PREF_NAME_CE);
                return deviceProtectedContext;
            }
        } catch (Exception e) {
            LogUtil.e("AlarmStorage::getStorageContext => fallback to credential storage: " + e.getMessage(), e);
        }
        return baseContext;
    }
    
    /**
     * 保存闹钟配置
     */
    public boolean saveAlarm(JSONObject alarmConfig) {
        try {
            // A config without an integer id throws here, and the method returns false without
            // writing.
            int id = alarmConfig.getInt("id");
            List<JSONObject> alarms = loadAllAlarms();
            
            // 移除相同id的闹钟（覆盖更新）
            for (int i = alarms.size() - 1; i >= 0; i--) {
                if (alarms.get(i).getInt("id") == id) {
                    alarms.remove(i);
                    break;
                }
            }
            
            alarms.add(alarmConfig);
            return saveAllAlarms(alarms);
        } catch (JSONException e) {
            LogUtil.e("AlarmStorage::saveAlarm => error: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 删除闹钟配置
     */
    public boolean deleteAlarm(int id) {
        try {
            List<JSONObject> alarms = loadAllAlarms();
            
            for (int i = alarms.size() - 1; i >= 0; i--) {
                if (alarms.get(i).getInt("id") == id) {
                    alarms.remove(i);
                    return saveAllAlarms(alarms);
                }
            }
            // No stored entry had this id, so nothing is written.
            return false;
        } catch (JSONException e) {
            LogUtil.e("AlarmStorage::deleteAlarm => error: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 加载所有闹钟配置
     */
    public List<JSONObject> loadAllAlarms() {
        List<JSONObject> alarms = new ArrayList<>();
        
        try {
            // A missing key reads as an empty array and gives an empty list. On a parse error, the
            // returned list holds whatever was read before the failure.
            String jsonStr = prefs.getString(ALARMS_KEY, "[]");
            JSONArray jsonArray = new JSONArray(jsonStr);
            
            for (int i = 0; i < jsonArray.length(); i++) {
                alarms.add(jsonArray.getJSONObject(i));
            }
            
            LogUtil.d("AlarmStorage::loadAllAlarms => loaded " + alarms.size() + " alarms");
        } catch (JSONException e) {
            LogUtil.e("AlarmStorage::loadAllAlarms => error: " + e.getMessage(), e);
        }
        
        return alarms;
    }
    
    /**
     * 保存所有闹钟配置
     */
    public final boolean saveAllAlarms(List<JSONObject> alarms) {
        try {
            JSONArray array = new JSONArray();
            for (JSONObject alarm : alarms) {
                array.put(alarm);
            }
            
            // commit writes synchronously and reports whether the write reached disk, and that
            // result is returned to the caller.
            boolean success = prefs.edit().putString(ALARMS_KEY, array.toString()).commit();
            LogUtil.d("AlarmStorage::saveAllAlarms => saved " + alarms.size() + " alarms, success: " + success);
            return success;
        } catch (Exception e) {
            LogUtil.e("AlarmStorage::saveAllAlarms => error: " + e.getMessage(), e);
            return false;
        }
    }
}
