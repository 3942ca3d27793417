/*
 * Public mutable static fields, shared across the whole process; any class can read or reassign
 * them, with no synchronization.
 */
package com.nornefen.kdh.uniplugin_kdh.data;

public class Variables {

    public static int bleMtu = 20;
    public static boolean ff32IsExist = false;
    public static long curModelId = 0;
    public static long curCaseId = 0;
    public static String curBleMac = ""; // 当前已配对的蓝牙Mac
    public static String bleMac = ""; // 当前连接的蓝牙Mac

}
