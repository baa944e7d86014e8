package com.veldaro.plugins.alarm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public abstract class TimeUtil {

    /**
     * 将本地时间 "yyyy-MM-dd HH:mm:ss" 转为秒级时间戳
     * @param dateTime 本地日期时间
     * @return 秒级时间戳；为空或无法解析时返回 null
     */
    public static Integer getDateTimeSeconds(String dateTime) {
        // A null input returns null at once and is not logged; only text that fails to parse is
        // logged.
        if (dateTime == null) {
            return null;
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps the digits and separators ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them into the next year.
            format.setLenient(false);
            // Surrounding spaces are trimmed first. A time whose seconds do not fit in an int
            // makes toIntExact throw, and the catch returns null.
            return Math.toIntExact(format.parse(dateTime.trim()).getTime() / 1000);
        } catch (ParseException | ArithmeticException e) {
            LogUtil.w("TimeUtil::getDateTimeSeconds => cannot parse dateTime['" + dateTime + "']");
            return null;
        }
    }

    /**
     * 毫秒时间戳转为便于阅读的本地时间（用于日志）
     */
    public static String toHumanString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
