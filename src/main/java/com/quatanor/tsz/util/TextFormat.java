/*
 * Static helpers that turn names, money amounts, phone numbers, timestamps and durations into
 * display strings. Name helpers shorten text to a character or width budget and add an ellipsis.
 * Money is rounded up to two decimals, with a cap. The time helpers choose a pattern by how far
 * the time lies from now. The date formats are shared static instances, and the yesterday pattern
 * and duration units come from string resources through the application instance.
 */
package com.quatanor.tsz.util;

import android.annotation.SuppressLint;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 功能：格式化文本
 */
@SuppressLint("SimpleDateFormat")
public class TextFormat {

    /**
     * Five decimals give formatMoney the third decimal digit it checks.
     */
    public static final DecimalFormat FORMAT = new DecimalFormat("0.00000");
    public static final DecimalFormat FORMAT2 = new DecimalFormat("0.0");

    private TextFormat() {

    }

    public static String formatCityName(String name) {

        // Names over three characters keep only their first two characters plus "...". Null passes
        // through.
        return name != null && name.length() > 3 ? name.substring(0, 2) + "..." : name;
    }

    public static String formatNickName(String nickname) {

        return formatNickName(nickname, 13);
    }

    /**
     * ASCII chars below 0x80 count 1 and others count 2. A char is appended while the running
     * width is still <= l, so the result can pass l by one char. With l = 13, a 20-letter ASCII
     * name keeps 14 letters plus "...", and seven wide chars reach width 14 and stop. A null name
     * throws.
     */
    public static String formatNickName(String nickName, int l) {

        StringBuilder sb = new StringBuilder();
        int lenght = 0;
        for (int i = 0; i < nickName.length() && lenght <= l; i++) {

            char c = nickName.charAt(i);
            if (c < 0x80) {// 半角符号
                lenght++;
            } else {
                lenght += 2;
            }
            sb.append(c);
        }
        // The ellipsis is added only when something was cut.
        if (!sb.toString().equals(nickName)) {

            sb.append("...");
        }
        return sb.toString();
    }

    /**
     * 格式化金额 只保留小数点后两位小数
     */
    public static String formatMoney(double money) {

        // Amounts above the cap return a fixed string instead of a number.
        if (money > 9999999.99) {

            return "9999999.99+";
        } else {

            String str = FORMAT.format(money);
            int dotIndex = str.indexOf(".");
            // Rounds up: any nonzero third decimal adds 0.01 before cutting to two places. For
            // 1.231 the text is "1.23100" and the digit is '1', so 1.241 gives "1.24"; 1.23 stays
            // "1.23".
            double d = str.charAt(dotIndex + 3) > '0' ? money + 0.01 : money;
            String rounded = FORMAT.format(d);
            return rounded.substring(0, rounded.indexOf(".") + 3);
        }
    }

    public static String formatHidePhoneNumber(String phone) {

        // Numbers longer than 7 chars keep the first 3 and last 4; for example, "12345678901"
        // gives "123****8901". Shorter input is returned as is, and null throws.
        return phone.length() > 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4,
                phone.length()) : phone;
    }

    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat formatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat formatMMDD = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Built once at class load from a string resource, so the application instance must exist
     * before TextFormat is first used.
     */
    private static SimpleDateFormat formatY = new SimpleDateFormat(TszApplication.getInstance().getString(R.string.zuo_tian) + " HH:mm");
    private static SimpleDateFormat formatCurrentDay = new SimpleDateFormat("HH:mm");

    public static String formatChatTime(String dataString) {

        // Returned when the text cannot be parsed with the yyyy-MM-dd HH:mm:ss pattern.
        String time = "01-01";
        try {
            time = formatChatTime(format.parse(dataString).getTime());
        } catch (Exception e) {
        }
        return time;
    }

    /** The local calendar day of c counted from the epoch, so that days compare across months and years. */
    public static int localDay(Calendar c) {
        return (int) ((c.getTimeInMillis() + c.getTimeZone().getOffset(c.getTimeInMillis())) / (24L * 60 * 60 * 1000));
    }

    public static String formatChatTime(long milliseconds) {

        String time;
        Calendar sendTime = Calendar.getInstance();
        sendTime.setTimeInMillis(milliseconds);
        Calendar nowTime = Calendar.getInstance();
        // Day differences are compared only within the same year and month. An earlier month, or
        // more than one day back, gives MM-dd HH:mm. Exactly one day back gives the
        // resource-prefixed time. Anything else, including a later day this month, gives HH:mm
        // alone. So the last day of the previous month shows as MM-dd HH:mm.
        if (sendTime.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR)) {

            if (sendTime.get(Calendar.MONTH) != nowTime.get(Calendar.MONTH)
                    || (nowTime.get(Calendar.DAY_OF_MONTH) - sendTime.get(Calendar.DAY_OF_MONTH)) > 1) {

                time = formatMMDD.format(sendTime.getTime());
            } else {
                if ((nowTime.get(Calendar.DAY_OF_MONTH) - sendTime.get(Calendar.DAY_OF_MONTH)) == 1) {
                    time = formatY.format(sendTime.getTime());
                }else {
                    time = formatCurrentDay.format(sendTime.getTime());
                }
            }
        } else {

            // A different year, past or future, shows the full date.
            time = formatYYYYMMDD.format(sendTime.getTime());
        }
        return time;
    }

    /**
     * Shows only the two largest units, truncating the rest. For example, 90,061,000 ms is 1 day
     * plus 3,661,000 ms, so it gives 1 day and 1 hour and drops the minute and second.
     */
    public static String formatTime(long distance) {

        // 定义一天的毫秒数
        final long daym = 24 * (1000 * 60 * 60);
        // 定义一小时毫秒数
        final long hoursm = 1000 * 60 * 60;
        // 定义一分钟毫秒数
        final long minutem = 1000 * 60;
        // 定义一秒钟的毫秒数
        final long secondm = 1000;

        StringBuilder result = new StringBuilder();
        // 对传进来的毫秒数进行进行判断<一天的毫秒数
        long dayc = distance / daym;
        if (dayc > 0) {
            result.append(TszApplication.getInstance().getString(R.string._day, dayc));
            long hourc = (distance - dayc * daym) / hoursm;
            result.append(TszApplication.getInstance().getString(R.string._hours, hourc));
        } else {
            long hourc = distance / hoursm;
            if (hourc > 0) {
                result.append(TszApplication.getInstance().getString(R.string._hours, hourc));
                long minc = (distance - hourc * hoursm) / minutem;
                result.append(TszApplication.getInstance().getString(R.string._minute, minc));
            } else {
                long minc = distance / minutem;
                if (minc > 0) {
                    result.append(TszApplication.getInstance().getString(R.string._minute, minc));
                    long secondc = (distance - minc * minutem) / secondm;
                    result.append(TszApplication.getInstance().getString(R.string._second, secondc));
                } else {
                    // Under one second this reports 0 seconds.
                    long secondc = distance / secondm;
                    result.append(TszApplication.getInstance().getString(R.string._second, secondc));
                }
            }
        }
        return result.toString();
    }
}
