/*
 * Holds one option: a title and a selection list in each of two languages, plus int[] type and
 * data arrays. getTitle and getSelects choose the language by an int code, and Radio keeps lists
 * of these entries.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

public class RadioOptional {
    private String titleCn;
    private String titleEn;

    private String[] selectsCn;
    private String[] selectsEn;

    private int[] type;

    private int[] data;

    public RadioOptional() {
    }

    public int[] getData() {
        return data;
    }

    /**
     * Only 1 picks the En array; any other value, such as 0, 2 or -1, falls back to the Cn array.
     * getTitle below uses the same rule.
     */
    public String[] getSelects(int language) {
        if (language == 1) {
            return selectsEn;
        } else {
            return selectsCn;
        }
    }

    public String getTitle(int language) {
        if (language == 1) {
            return titleEn;
        } else {
            return titleCn;
        }
    }

    public int[] getType() {
        return type;
    }

    public void setData(int[] data) {
        this.data = data;
    }

    public void setSelectsCn(String[] selectsCn) {
        this.selectsCn = selectsCn;
    }

    public void setSelectsEn(String[] selectsEn) {
        this.selectsEn = selectsEn;
    }

    public void setTitleCn(String titleCn) {
        this.titleCn = titleCn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setType(int[] type) {
        this.type = type;
    }

    /**
     * The typeInt argument is stored in the type field, and both arrays are kept by reference.
     */
    public RadioOptional(String titleCn, String titleEn, String[] selectsCn, String[] selectsEn, int[] typeInt, int[] data) {
        this.titleCn = titleCn;
        this.titleEn = titleEn;
        this.selectsCn = selectsCn;
        this.selectsEn = selectsEn;
        this.type = typeInt;
        this.data = data;
    }
}
