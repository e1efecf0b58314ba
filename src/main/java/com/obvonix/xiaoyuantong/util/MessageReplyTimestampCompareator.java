package com.obvonix.xiaoyuantong.util;

import android.text.TextUtils;

import com.obvonix.xiaoyuantong.model.LeaveMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MessageReplyTimestampCompareator implements Comparator<LeaveMessage> {
    public static final String TAG = "MessageTimestampComparator";

    @Override
    public int compare(LeaveMessage msg1, LeaveMessage msg2) {
        int result = 0;
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            if (TextUtils.isEmpty(msg1.replyDatetime)) {
                result = TextUtils.isEmpty(msg2.replyDatetime) ? 0 : -1;
            } else if (TextUtils.isEmpty(msg2.replyDatetime)) {
                result = 1;
            } else {
                Date date1 = simple.parse(msg1.replyDatetime);
                Date date2 = simple.parse(msg2.replyDatetime);
                result = date1.compareTo(date2);
            }
        } catch (ParseException e) {
            Log.t(TAG, e);
        }
        return result;
    }
}
