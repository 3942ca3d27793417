/*
 * Carries one saved chat message as plain strings. SqliteUtil.MsgList_Read fills one per row
 * through the setters, and nothing is checked or defaulted, so a NULL column stays null.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

/**
 * One chat message between userId and targetId; sendId is the sender.
 */
public class MessageItem {
    /**
     * userId with targetId is the pair MsgList_Read selects by; swapping them reads a different
     * set of rows.
     */
    private String userId;
    private String targetId;
    private String sendId;
    private String avatar;
    private String username;
    private String msg;
    /**
     * Kept as the text it was saved with; messages are listed in save order, not sorted by this
     * value.
     */
    private String time;

    public MessageItem() {
    }

    public String getUserId() {
        return userId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSendId() {
        return sendId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUsername() {
        return username;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
