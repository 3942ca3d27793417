package com.alibaba.fastjson.parser.deserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * The receiver registration that BluetoothBleUtil calls here and fastjson does not hold:
 * registers the receiver with the given flags.
 */
public class b_2 {

    public static void t(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        context.registerReceiver(receiver, filter, flags);
    }
}
