/*
 * Carries a title, an int[] of type codes and an edit text, all set once in the constructor; there
 * are no setters. The getter returns the stored array itself, so a caller that changes its
 * elements changes this object's view as well.
 */
package com.nornefen.kdh.uniplugin_kdh.jsonData;

public class RadioDialogEditData {
    private String title;
    private int[] type; // 0-10
    private String eText;

    public RadioDialogEditData(String title, int[] type, String eText) {
        this.title = title;
        this.type = type;
        this.eText = eText;
    }

    public String getEText() {
        return eText;
    }

    public String getTitle() {
        return title;
    }

    public int[] getType() {
        return type;
    }
}


// 0-10:-只能是数字（不包括开头是0的数字）;-FM频率;-@A1@#表示输入范围0-255;-@A1@#表示输入范围：0-16的单字节;
//        @A2@#表示输入范围:0-255;@A2@#表示输入范围:0-16的双字节;@A3@#表示输入范围:0-255-
//        @A3@#表示输入范围:0-16的三字节;@A4@#表示输入范围:0-255;@A4@#表示输入范围:0-16的四字节;@SplitPassword@#(6、8位密码类型数字或字母)-
//        @SplitPassword@#(6、8位密码类型只能为数字）
