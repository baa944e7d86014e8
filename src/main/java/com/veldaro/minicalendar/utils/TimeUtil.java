/*
 * Formats the device's current time, or a time some seconds ahead, as strings in the default time
 * zone.
 */
package com.veldaro.minicalendar.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class TimeUtil {
    // 获取当前时间
    public static String getCurrentDate(){
        // 请注意此实例中的时间和系统时间一致，不代表具体某个时区的时间戳
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(cal.getTime());
    }

  // 获取xx秒后日期
  public static String getNextAlarmDate(int second){
    Date date = Calendar.getInstance().getTime();
    // Multiplying by 1000L makes the product a long, so large second counts do not overflow int.
    // For example, 90 adds 90000 ms.
    long nextTimeStamp = date.getTime() + second * 1000L;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return simpleDateFormat.format(nextTimeStamp);
  }
}
