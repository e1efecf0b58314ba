package com.obvonix.xiaoyuantong.util;

import com.obvonix.xiaoyuantong.model.IMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 按时间先后信息后发送方排序
 */
public class MessageTimestampComparator implements Comparator<IMessage> {
    public static final String TAG = "MessageTimestampComparator";

    @Override
    public int compare(IMessage msg1, IMessage msg2) {
        int result = 0;
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date date1 = simple.parse(msg1.getDate());
            Date date2 = simple.parse(msg2.getDate());
            result = date1.compareTo(date2);
            if (result == 0) {
                result = msg1.getSender().compareTo(msg2.getSender());
            }
        } catch (ParseException e) {
            Log.t(TAG, e);
        }
        return result;
    }
}
