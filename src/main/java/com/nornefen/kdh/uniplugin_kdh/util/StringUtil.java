package com.nornefen.kdh.uniplugin_kdh.util;

import java.io.UnsupportedEncodingException;

/**
 * @ClassName: StringUtil
 * @Description: 提供一些关于字符串操作的一些封装操作
 */

public class StringUtil {

  /**
   * 描述：字符解码.
   *
   * @param value
   *            the value
   * @param charsetName
   *            the charset name
   * @return the string
   */
  public static String decode(String value, String charsetName) {
    // Each pair of hex digits gives one byte, and an odd trailing digit is ignored. Non-hex text
    // throws NumberFormatException, which is not caught here. An unknown charset returns "".
    try {
      byte[] bytes = new byte[value.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
      }

      return new String(bytes, 0, bytes.length, charsetName);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * 描述：字符编码.
   *
   * @param value
   *            the value
   * @param charsetName
   *            the charset name
   * @return the string
   */
  public static String encode(String value, String charsetName) {
    try {
      // An unknown charset name returns "" instead of throwing.
      return MathUtil.bytesToHexFun1(value.getBytes(charsetName));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * 描述：替换字符串指定Index的字符串.
   *
   * @param value
   *            the value
   * @param index
   *            the index
   * @param replaceValue
   *            the replace value
   * @return the string
   */
  public static String set(String value, int index, String replaceValue) {
    // Replaces the single char at index with replaceValue of any length, so ("abc", 1, "XY") gives
    // "aXYc". index must lie within value.
    if (index == 0) {
      return replaceValue + value.substring(index + 1);
    } else if (value.length() - 1 == index) {
      return value.substring(0, index) + replaceValue;
    } else {
      return value.substring(0, index) + replaceValue + value.substring(index + 1);
    }
  }

  /**
   * 描述：截取字符串中第一个指定字符串后面的子字符串.
   *
   * @param value
   *            the value
   * @param character
   *            the character
   * @return the string
   */
  public static String subStringBehind1(String value, String character) {
    // The result starts with the delimiter itself: ("a.b.c", ".") gives ".b.c". A missing
    // delimiter throws StringIndexOutOfBoundsException.
    return value.substring(value.indexOf(character));
  }

  /**
   * 描述：截取字符串中最后一个指定字符串后面的子字符串.
   *
   * @param value
   *            the value
   * @param character
   *            the character
   * @return the string
   */
  public static String subStringBehind2(String value, String character) {
    // ("a.b.c", ".") gives ".c", with the delimiter included.
    return value.substring(value.lastIndexOf(character));
  }

  /**
   * 描述：截取字符串中第一指定字符串前面的子字符串.
   *
   * @param value
   *            the value
   * @param character
   *            the character
   * @return the string
   */
  public static String subStringFront1(String value, String character) {
    // ("a.b.c", ".") gives "a". A missing delimiter throws StringIndexOutOfBoundsException.
    return value.substring(0, value.indexOf(character));

  }

  /**
   * 描述：截取字符串中最后一个指定字符串前面的子字符串.
   *
   * @param value
   *            the value
   * @param character
   *            the character
   * @return the string
   */
  public static String subStringFront2(String value, String character) {
    // ("a.b.c", ".") gives "a.b".
    return value.substring(0, value.lastIndexOf(character));
  }

}
