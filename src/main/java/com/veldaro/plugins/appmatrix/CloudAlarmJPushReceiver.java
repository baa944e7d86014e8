/*
 * Receives push callbacks and starts the alarm foreground service for server-sent alarm payloads.
 * The three notification callbacks (arrived, opened, unshow) and custom messages all parse their
 * JSON extras and pass them to handleCloudAlarm. It requires an occurrenceId and a positive
 * alarmId, rejects payloads whose source is set to something other than "server", and checks a
 * private SharedPreferences file for two Long timestamp markers: one saying the alarm already
 * fired locally, one saying the occurrence was handled in the last 24 hours. Only when neither
 * marker applies does it build an Intent from the payload and start the service, writing the
 * handled marker after a successful start. For notification callbacks, a true result then clears
 * that notification from the tray.
 */
package com.veldaro.plugins.appmatrix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.Map;

import org.json.JSONObject;

public class CloudAlarmJPushReceiver extends JPushMessageReceiver {
    private static final String TAG = "CloudAlarmJPush";
    /**
     * Private preferences file holding both the handled_ and local_fired_ markers, each stored as
     * a millisecond timestamp.
     */
    private static final String PREF_NAME = "jp_cloud_alarm_native";
    private static final String HANDLED_PREFIX = "handled_";
    private static final String LOCAL_FIRED_PREFIX = "local_fired_";
    private static final String ALARM_SERVICE_CLASS =
            "com.veldaro.plugins.alarm.service.AlarmService";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; a marker younger than this suppresses a repeat, and
     * markHandled prunes entries at least this old.
     */
    private static final long DEDUPE_TTL_MS = 24L * 60L * 60L * 1000L;

    /**
     * The registration, connection, command, alias and settings callbacks only log and take no
     * part in alarm handling.
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        Log.i(TAG, "onRegister registrationId=" + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        Log.i(TAG, "onConnected connected=" + connected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage message) {
        Log.i(TAG, "onCommandResult message=" + message);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        Log.i(TAG, "onAliasOperatorResult message=" + message);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int operation) {
        Log.i(TAG, "onNotificationSettingsCheck isOn=" + isOn + ", source=" + operation);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.i(TAG, "onNotifyMessageArrived message=" + message);
        // Arrival, opening and unshow of one notification all route here, so a single push may
        // reach handleCloudAlarm more than once; the handled marker keeps later calls from
        // starting the service again.
        handleNotification(context, message, "arrived");
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.i(TAG, "onNotifyMessageOpened message=" + message);
        handleNotification(context, message, "opened");
    }

    @Override
    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
        Log.i(TAG, "onNotifyMessageUnShow message=" + message);
        handleNotification(context, message, "unshow");
    }

    @Override
    public void onMessage(Context context, CustomMessage message) {
        Log.i(TAG, "onMessage message=" + message);
        // A null message or empty extra gives an empty object, which handleCloudAlarm rejects for
        // lacking occurrenceId; notification id 0 is passed and is used only in the log line.
        JSONObject extras = parseJson(message == null ? null : message.extra);
        String title = message == null ? null : message.title;
        String content = message == null ? null : message.message;
        handleCloudAlarm(context, extras, title, content, "custom", 0);
    }

    private void handleNotification(
            Context context,
            NotificationMessage message,
            String source
    ) {
        // A null message or unparsable extras give an empty JSONObject, so handleCloudAlarm
        // returns false and nothing is cleared.
        JSONObject extras = parseJson(message == null ? null : message.notificationExtras);
        int notificationId = message == null ? 0 : message.notificationId;
        boolean handled = handleCloudAlarm(
                context,
                extras,
                message == null ? null : message.notificationTitle,
                message == null ? null : message.notificationContent,
                source,
                notificationId
        );
        // The tray entry is cleared only when handleCloudAlarm returned true (started, duplicate,
        // or already fired locally) and the id is positive; a failed start or a rejected payload
        // leaves the notification visible.
        if (!handled || notificationId <= 0) {
            return;
        }
        try {
            // An error while clearing is swallowed because the alarm itself has already been dealt
            // with.
            JPushInterface.clearNotificationById(context, notificationId);
        } catch (Throwable err) {
        }
    }

    /**
     * Returns true when the push needs no further action: the service was started, or the alarm
     * was skipped as a duplicate or as already fired locally. Returns false for null context or
     * data, missing ids, a non-server source, or a failed start.
     */
    private boolean handleCloudAlarm(
            Context context,
            JSONObject data,
            String notificationTitle,
            String notificationBody,
            String source,
            int notificationId
    ) {
        if (context == null || data == null) {
            return false;
        }
        String occurrenceId = optString(data, "occurrenceId", "");
        int alarmId = data.optInt("alarmId", 0);
        String explicitSource = optString(data, "source", "");
        String triggerAt = optString(data, "triggerAt", "");

        // optInt falls back to 0 when alarmId is absent or not numeric, so such payloads stop here
        // along with those lacking an occurrenceId.
        if (TextUtils.isEmpty(occurrenceId) || alarmId <= 0) {
            return false;
        }

        // Be tolerant: only skip when source is explicitly non-server.
        if (!TextUtils.isEmpty(explicitSource) && !"server".equals(explicitSource)) {
            // Example: source "local" ends here with false, while a payload with no source key
            // goes on as if it came from the server.
            return false;
        }
        // This check runs before the duplicate check and also writes the handled marker, so later
        // callbacks for the same occurrence are caught by isHandledRecently.
        if (wasLocalFired(context, alarmId, triggerAt)) {
            markHandled(context, occurrenceId);
            Log.i(
                    TAG,
                    "skip cloud alarm, local fired already: alarmId="
                            + alarmId
                            + ", triggerAt="
                            + triggerAt
            );
            return true;
        }

        if (isHandledRecently(context, occurrenceId)) {
            Log.i(TAG, "skip duplicate cloud alarm: occurrenceId=" + occurrenceId);
            return true;
        }

        Intent alarmIntent = buildAlarmIntent(context, data, notificationTitle, notificationBody);
        // The handled marker is written only after a successful start, so a failed start lets a
        // later callback for the same occurrence try again.
        boolean started = startAlarmService(context, alarmId, alarmIntent);
        if (started) {
            markHandled(context, occurrenceId);
        }

        Log.i(
                TAG,
                "cloud alarm " + (started ? "started" : "failed")
                        + ": callback="
                        + source
                        + ", notificationId="
                        + notificationId
                        + ", alarmId="
                        + alarmId
                        + ", occurrenceId="
                        + occurrenceId
        );
        return started;
    }

    /**
     * Copies the payload into Intent extras, with a default for each absent field. Example: title
     * falls back from the payload title to the notification title to "Alarm reminder"; volume
     * defaults to 0.3, and loopAudio, vibrate and notificationFullScreen default to true. source
     * is set to "server" whatever the payload says.
     */
    private Intent buildAlarmIntent(
            Context context,
            JSONObject data,
            String notificationTitle,
            String notificationBody
    ) {
        int alarmId = data.optInt("alarmId", 0);
        String triggerAt = optString(data, "triggerAt", "");
        String title = optString(data, "title", safeText(notificationTitle, "Alarm reminder"));
        String notifyBody = safeText(notificationBody, "Cloud alarm fallback is ringing.");

        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", alarmId);
        intent.putExtra("title", title);
        intent.putExtra("dateTime", triggerAt);
        intent.putExtra("alarmDate", toAlarmDate(triggerAt));
        intent.putExtra("assetAudioPath", optString(data, "assetAudioPath", "assets/audio/gentle.ogg"));
        intent.putExtra("loopAudio", optBoolean(data, "loopAudio", true));
        intent.putExtra("vibrate", optBoolean(data, "vibrate", true));
        intent.putExtra("volume", optDouble(data, "volume", 0.3));
        intent.putExtra("fadeDuration", optDouble(data, "fadeDuration", 0.0));
        intent.putExtra("notificationTitle", title);
        intent.putExtra("notificationBody", notifyBody);
        intent.putExtra("notificationFullScreen", optBoolean(data, "notificationFullScreen", true));
        intent.putExtra("repeatType", optString(data, "repeatType", "noRepeat"));
        intent.putExtra("alarmType", optString(data, "alarmType", "closeOnly"));
        intent.putExtra("alarmRingType", resolveRingType(data));
        intent.putExtra("source", "server");
        intent.putExtra("occurrenceId", optString(data, "occurrenceId", ""));
        intent.putExtra("category", optString(data, "category", ""));
        intent.putExtra("type", optString(data, "type", ""));
        return intent;
    }

    /**
     * Copies the seed Intent, targets the service class by name with ACTION_START_ALARM, and
     * starts it by the path for the running API level; any Throwable is logged and reported as
     * false.
     */
    private boolean startAlarmService(Context context, int alarmId, Intent seed) {
        Intent serviceIntent = new Intent(seed);
        serviceIntent.setClassName(context, ALARM_SERVICE_CLASS);
        serviceIntent.setAction("ACTION_START_ALARM");
        try {
            // On Android 12 (S) and later the service is started by sending a foreground-service
            // PendingIntent. The request code alarmId + 170000 (alarm 5 gives 170005) keeps one
            // PendingIntent per alarm, and FLAG_UPDATE_CURRENT replaces the extras of an earlier
            // one for the same alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent pendingIntent = PendingIntent.getForegroundService(
                        context,
                        alarmId + 170000,
                        serviceIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                pendingIntent.send();
                return true;
            }
            // Android 8 (O) through 11 use startForegroundService; older versions fall through to
            // a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
                return true;
            }
            context.startService(serviceIntent);
            return true;
        } catch (Throwable err) {
            Log.e(TAG, "start alarm service failed: " + err.getMessage(), err);
            return false;
        }
    }

    private boolean isHandledRecently(Context context, String occurrenceId) {
        if (TextUtils.isEmpty(occurrenceId)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long ts = prefs.getLong(HANDLED_PREFIX + occurrenceId, 0L);
        // A missing key reads as 0 and counts as not handled. Example: a marker stored 23 hours
        // ago skips the push, while one stored 24 hours or more ago is treated as new.
        return ts > 0 && now - ts < DEDUPE_TTL_MS;
    }

    private void markHandled(Context context, String occurrenceId) {
        if (TextUtils.isEmpty(occurrenceId)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        // Every Long entry in the file older than the TTL is removed, including local_fired_ keys,
        // so each write keeps the file bounded. The new entry is put after the prune, since an
        // editor's remove of a stale stored marker would otherwise win over the put.
        pruneExpired(editor, prefs.getAll(), now);
        editor.putLong(HANDLED_PREFIX + occurrenceId, now);
        editor.apply();
    }

    private boolean wasLocalFired(Context context, int alarmId, String triggerAt) {
        if (alarmId <= 0 || TextUtils.isEmpty(triggerAt)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The key joins alarmId and the raw triggerAt, e.g. alarm 7 gives "local_fired_7|"
        // followed by triggerAt, so only an exact string match of triggerAt counts.
        String key = LOCAL_FIRED_PREFIX + alarmId + "|" + triggerAt;
        long ts = prefs.getLong(key, 0L);
        return ts > 0 && System.currentTimeMillis() - ts < DEDUPE_TTL_MS;
    }

    /**
     * Queues removal of every Long value at least the TTL old and leaves values of other types
     * alone; the removals take effect only when the caller applies the editor.
     */
    private void pruneExpired(
            SharedPreferences.Editor editor,
            Map<String, ?> values,
            long now
    ) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long && now - (Long) value >= DEDUPE_TTL_MS) {
                editor.remove(entry.getKey());
            }
        }
    }

    /**
     * Null, empty or malformed input yields an empty object rather than null, so callers can read
     * the parsed data without a null check.
     */
    private JSONObject parseJson(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(raw);
        } catch (Throwable err) {
            Log.w(TAG, "parse extras failed: " + err.getMessage());
            return new JSONObject();
        }
    }

    /**
     * type is checked before category. Example: type "push" with category "birthday" gives
     * "birthday"; if neither is a ring type the result is "alarm".
     */
    private String resolveRingType(JSONObject data) {
        String type = optString(data, "type", "");
        if (isRingType(type)) {
            return type;
        }
        String category = optString(data, "category", "");
        if (isRingType(category)) {
            return category;
        }
        return "alarm";
    }

    private boolean isRingType(String value) {
        return "alarm".equals(value)
                || "anniversary".equals(value)
                || "birthday".equals(value)
                || "schedule".equals(value)
                || "reminder".equals(value);
    }

    /**
     * Takes the first ten characters and turns dashes into slashes, so a triggerAt beginning
     * "YYYY-MM-DD" gives "YYYY/MM/DD"; anything shorter gives an empty alarmDate.
     */
    private String toAlarmDate(String triggerAt) {
        if (TextUtils.isEmpty(triggerAt) || triggerAt.length() < 10) {
            return "";
        }
        return triggerAt.substring(0, 10).replace('-', '/');
    }

    private String optString(JSONObject data, String key, String fallback) {
        // An empty string counts as missing, so a payload value of "" also yields the fallback.
        String value = data.optString(key, "");
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private boolean optBoolean(JSONObject data, String key, boolean fallback) {
        // The has() check applies the fallback to absent keys; a present value that cannot be
        // converted also gets the fallback through optBoolean's second argument.
        if (!data.has(key)) {
            return fallback;
        }
        return data.optBoolean(key, fallback);
    }

    private double optDouble(JSONObject data, String key, double fallback) {
        if (!data.has(key)) {
            return fallback;
        }
        return data.optDouble(key, fallback);
    }

    private String safeText(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
