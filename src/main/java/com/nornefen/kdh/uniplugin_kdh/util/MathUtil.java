/*
 * Converts between hex strings, strings of binary digits, arrays of single bits, bytes and text,
 * and adds small parsing and list helpers. The methods are static and keep no state; HEX_CHAR is
 * the shared lookup table for the byte-to-hex methods. Hex output is lowercase everywhere. Bit
 * arrays from hex2BinaryInt put the least significant bit at index 0, and binaryInt2Hex reads them
 * in that order. Invalid or empty input gives null, an empty value or a default, depending on the
 * method.
 */
package com.nornefen.kdh.uniplugin_kdh.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MathUtil {


  /**
   * Lowercase hex digits indexed by nibble value 0 to 15.
   */
  private final static char[] HEX_CHAR = { '0', '1', '2', '3', '4', '5', '6',
    '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * 数值转换：ASCII HEX 转换为 字符串
   *
   * @param value
   *            ASCII的数值
   * @return 正常可用字符串
   */
  public static String asciiHex2Str(String value) {
    StringBuilder sbu = new StringBuilder();
    byte[] bs = MathUtil.hexToBytes(value);

    for (byte b : bs) {
      sbu.append((char) b);
    }
    return sbu.toString();
  }

  public static String binary2Hex(String binary) {
    if (binary == null || binary.equals("")) {
      return null;
    }
    /*
     * 二进制转十六进制，因为转换后的结果是一个String，所以要对每一位补0，让其变为8的倍数
     */
    while (binary.length() % 8 != 0) {
      binary = "0".concat(binary);
    }
    StringBuilder sbHex = new StringBuilder();

    for (int i = 0; i < binary.length(); i = i + 4) {
      int j = 0;
      for (int k = 0; k < 4; k++) {
        // Digit k of a 4-digit group carries weight 2^(3-k).
        j = j + (Integer.parseInt(binary.substring(i + k, i + k + 1)) << (4 - k - 1));
      }
      sbHex.append(Integer.toHexString(j));
    }
    return sbHex.toString();
  }

  /**
   * 根据返回的int[]得到hex字符串
   * 
   * @param binary
   * @param count
   * @return
   */
  public static String binaryInt2Hex(int[] binary, int count) {
    if (!isNotEmpty(binary)) {
      return null;
    }
    /*
     * 二进制转十六进制，数组长度必须是count*4的倍数，否则返回null
     */
    if (binary.length % (count * 4) != 0) {
      return null;
    }
    StringBuilder sbHex = new StringBuilder();
    for (int i : binary) {
      // Inserting each bit at the front reverses the array, so index 0 (least significant) ends up
      // rightmost. For example, [1,0,0,0] becomes "0001", which gives "1".
      sbHex.insert(0, i);
    }

    StringBuilder result = new StringBuilder();

    for (int i = 0; i < sbHex.length(); i = i + 4) {
      int j = 0;
      for (int k = 0; k < 4; k++) {
        j = j + (Integer.parseInt(sbHex.substring(i + k, i + k + 1)) << (4 - k - 1));
      }
      result.append(Integer.toHexString(j));
    }
    while (result.length() < count) {
      result.insert(0, "0");
    }

    return result.toString();
  }

  /**
   * 
   * 数据转换：BYTE[] 转换为 HEX 字符串
   *
   * @param bytes
   *          输入BYTE[]
   * @return hex字符串
   */

  /*
   * 方法 1：按字节查表转换
   */
  public static String bytesToHexFun1(byte[] bytes) {
    char[] buf = new char[bytes.length * 2];
    int index = 0;
    for (byte b : bytes) {
      // The mask removes the sign, so byte -1 becomes 255 and gives "ff"; each byte always yields
      // two chars.
      int a = 0xff & b;
      buf[index++] = HEX_CHAR[a / 0x10];
      buf[index++] = HEX_CHAR[a % 0x10];
    }

    return new String(buf);
  }

  /*
   * 方法 2：位运算
   */
  public static String bytesToHexFun2(byte[] bytes) {
    char[] buf = new char[bytes.length * 2];
    int index = 0;
    for (byte b : bytes) { // 利用位运算进行转换
      // >>> binds tighter than &, and the mask keeps only the high nibble even though a negative
      // byte is sign-extended; -1 gives "ff".
      buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
      buf[index++] = HEX_CHAR[b & 0xf];
    }

    return new String(buf);
  }

  /*
   * 方法 3：借助String类的format方法
   */
  public static String bytesToHexFun3(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {// 利用String类的format方法
      // Masking with 0xff makes negative bytes print as two digits instead of a negative number.
      hex.append(String.format("%02x", b & 0xff));
    }

    return hex.toString();
  }

  /**
   * 中文转十六进制字节流
   *
   * @param chinese
   *          中文
   * @return 十六进制字节流
   */
  public static String chinese2UnicodeHex(String chinese) {

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < chinese.length(); i++) {
      char c = chinese.charAt(i);
      // Digits are not zero-padded and the backslash is then replaced by "0x", so 'A' gives
      // "0xu41"; unicodeHex2Chinese reverses this format.
      sb.append("\\u").append(Integer.toHexString(c));
    }
    String unicode = sb.toString();
    unicode = unicode.replaceAll("\\\\", "0x");
    return unicode;
  }

  /**
   * 获取二进制字符串，位数不是偶数时前面补0
   *
   * @param decimal
   * @return
   */
  public static String decimal2Binary(int decimal) {
    String value = Integer.toBinaryString(decimal);
    // Pads to an even length, so 5 gives "101" and then "0101"; a negative input gives 32 digits
    // from toBinaryString.
    while (value.length() % 2 != 0) {
      value = "0".concat(value);
    }
    return value;
  }

 

  /**
   * 
   * @param decimal
   * @return
   */
  public static String decimal2Hex(int decimal) {
    String value = Integer.toHexString(decimal);
    // Pads to whole bytes, so 10 gives "0a" and 255 gives "ff".
    while (value.length() % 2 != 0) {
      value = "0".concat(value);
    }
    return value;
  }

  /**
   * 根据intLen决定返回字符串的位数
   * 
   * @param decimal
   * @param intLen
   * @return
   */
  public static String decimal2Hex(int decimal, int intLen) {
    String value = Integer.toHexString(decimal);
    // Pads to a multiple of intLen digits, so decimal2Hex(10, 4) gives "000a" and 0x12345 with 4
    // gives "00012345".
    while (value.length() % intLen != 0) {
      value = "0".concat(value);
    }
    return value;
  }

  public static String hex2Binary(String hex) {
    if (hex == null || hex.length() % 2 != 0) {
      return null;
    }
    String bin = "";
    String binFragment = "";
    for (int i = 0; i < hex.length(); i++) {
      binFragment = Integer.toBinaryString(Integer.parseInt(hex.substring(i, i + 1), 16));
      binFragment = "0000" + binFragment;
      // Keeps the last 4 digits, so each hex digit becomes exactly 4 bits; "a1" gives "10100001".
      binFragment = binFragment.substring(binFragment.length() - 4);
      bin += binFragment;
    }
    return bin;
  }

  /**
   * 把hex字符串转成二进制数组，这样子分割开得到的是一个int数组
   * 
   * @param hex
   * @return
   */
  public static int[] hex2BinaryInt(String hex) {
    StringBuilder result = new StringBuilder(hex);

    if (TextUtils.isEmpty(result)) {
      return null;
    }
    while (result.length() % 2 != 0) {
      // An odd-length input gets a leading 0, so "f" becomes "0f", then "00001111", and after the
      // reverse below [1,1,1,1,0,0,0,0].
      result.insert(0, "0");
    }

    StringBuilder bin = new StringBuilder();
    String binFragment;

    for (int i = 0; i < result.length(); i++) {
      binFragment = Integer.toBinaryString(Integer.parseInt(result.substring(i, i + 1), 16));
      binFragment = "0000" + binFragment;
      binFragment = binFragment.substring(binFragment.length() - 4);
      bin.append(binFragment);
    }
    int[] intArr = new int[bin.length()];
    bin = bin.reverse();
    for (int i = 0; i < bin.length(); i++) {
      intArr[i] = Integer.valueOf(bin.substring(i, i + 1));
    }

    return intArr;
  }

  /**
   * 用于将传递进来的hex字符串转成byte数组
   * 
   * @param hex
   * @return
   */
  public static byte[] hexToBytes(String hex) {
    if (hex == null || hex.trim().equals("")) {
      return new byte[0];
    }
    // Length is halved with integer division, so an odd trailing digit is dropped: "abc" gives one
    // byte 0xab. Values above 0x7F become negative bytes through the cast.
    byte[] bts = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length() / 2; i++) {
      bts[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bts;
  }

  /**
   * 判断数组是否非空（非空时返回true）
   *
   * @return
   */
  public static boolean isNotEmpty(int[] array) {
    if (array == null || array.length == 0) {
      return false;
    }
    return true;
  }

  /**
   * 判断集合是否非空（非空时返回true）
   *
   * @return
   */
  public static boolean isNotEmpty(List<?> list) {
    if (list == null || list.size() == 0) {
      return false;
    }
    return true;
  }




  /**
   * 判断2个集合内容是否一样（大小写敏感）
   * 
   * @param nativeList
   * @param otherList
   * @return
   */
  public static boolean list(List<?> nativeList, List<?> otherList) {
    // Only checks that every element of the longer list (the first list on a tie) appears in the
    // other, using equals. Counts of duplicates are not compared, so [a,a,b] and [a,b] give true.
    if (nativeList.size() >= otherList.size()) {
      for (Object s : nativeList) {
        if (!otherList.contains(s)) {
          return false;
        }
      }
    } else {
      for (Object s : otherList) {
        if (!nativeList.contains(s)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * 将字符串数组转换为int数组
   * @param value 需要转换的字符串数组
   * @param defaultValue 转换失败时的默认值
   * @return 转换后的int数组
   */
  public static int[] parseIntArray(String[] value, int defaultValue) {
    if (value == null){
      // Null elements are not treated separately; safeParseInt turns them into defaultValue.
      return new int[0]; // 当输入为空时返回空数组
    }

    int[] result = new int[value.length];
    for (int i = 0; i < value.length; i++) {
      result[i] = safeParseInt(value[i], defaultValue);
    }
    return result;
  }

  /**
   * 安全地将字符串转换为int
   * @param value 需要转换的字符串
   * @param defaultValue 转换失败时的默认值
   * @return 转换后的int值
   */
  public static int safeParseInt(String value, int defaultValue) {
    if (value == null || value.trim().isEmpty()) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      try {
        // 尝试先转换为double再转int
        return (int) Double.parseDouble(value.trim());
      } catch (NumberFormatException ex) {
        return defaultValue;
      }
    }
  }

  /**
   * 数字数组中查找当前数字最相近的一个位置（大小）
   * 
   * @param numbers
   * @param currentNumber
   * @return
   */
  public static int similarElement(Object[] numbers, Object currentNumber) {
    // Returns the index of an exact match. Otherwise it searches outward at distance 1, 2 and so
    // on, and returns the first index holding the value found. For [10,20,30] and 24, distance 4
    // finds 20 and returns 1. A non-numeric value is caught and gives -1.
    int index = -1;
    try {
      // 在裁剪的时候，如果是多个定义的频率，会有可能找不到当前Number的位置，下面根据当前数字找到一个相应的值
      List<Integer> numberList = new ArrayList<>();
      for (Object number : numbers) {
        numberList.add(Integer.valueOf(String.valueOf(number)));
      }
      Integer currentValue = Integer.valueOf(String.valueOf(currentNumber));
      index = numberList.indexOf(currentValue);

      int similar = 1; // 设定的相似度
      // An empty list has nothing to find, so the index stays -1.
      while (index == -1 && !numberList.isEmpty()) {
        // 先找比当前数字大similar的值，再找小similar的值
        Integer upperNumber = currentValue + similar;
        // The larger candidate is tried first at each distance, so ties go upward: [20,28] with 24
        // returns the index of 28.
        if (numberList.contains(upperNumber)) {
          for (int i = 0; i < numberList.size(); i++) {
            if (Objects.equals(numberList.get(i), upperNumber)) {
              index = i;
              break;
            }
          }
        } else {
          Integer lowerNumber = currentValue - similar;
          if (numberList.contains(lowerNumber)) {
            for (int i = 0; i < numberList.size(); i++) {
              if (Objects.equals(numberList.get(i), lowerNumber)) {
                index = i;
                break;
              }
            }
          }
        }
        similar += 1;
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return index;
  }

  /**
   * 字符串转 -> ASCII HEX 字符串
   *
   * @param value
   *            普通可读字符串
   * @return ASCII的数值
   */
  public static String str2AsciiHex(String value) {
    // getBytes uses the platform default charset, so a non-ASCII character can give several bytes;
    // "AB" gives "4142".
    return MathUtil.bytesToHexFun1(value.getBytes());
  }


  public static String unicodeHex2Chinese(String unicodeHex) {

    String unicode = unicodeHex.replace("0x", "\\");

    StringBuilder string = new StringBuilder();

    String[] hex = unicode.split("\\\\u");

    for (int i = 1; i < hex.length; i++) {
      string.append((char) Integer.parseInt(hex[i], 16));
    }

    return string.toString();
  }

}
