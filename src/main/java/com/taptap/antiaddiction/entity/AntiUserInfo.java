package com.taptap.antiaddiction.entity;

/**
 * 防沉迷用户: the body of /v3/fcm/authorizations, kept by UserDao.
 * accountType 0-未知 1-未成年人 2-青少年 3-青年 4-成年 5-未实名; remainTime in seconds.
 */
public class AntiUserInfo implements Cloneable {
    public String userId;
    public String accessToken;
    public int accountType;
    public String game;
    public int remainTime;

    @Override
    public AntiUserInfo clone() {
        try {
            return (AntiUserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * 服务器返回的剩余时间
     */
    public void resetRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    /**
     * 本地计时后的剩余时间
     */
    public void updateRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }
}
