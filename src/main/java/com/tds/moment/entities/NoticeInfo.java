package com.tds.moment.entities;

/**
 * The data of the reminder-with-user answer: unread notices of the app and of the user.
 */
public class NoticeInfo {

    public int appNoticeNum;

    public int userNoticeNum;
}
