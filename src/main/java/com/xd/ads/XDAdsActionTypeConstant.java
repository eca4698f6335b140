/*
 * Names each tracked user action with a string type and an int event code. convertIntToType maps a
 * code back to its constant. Codes 0 through 26 each map to exactly one constant, and any other
 * code falls back to VIEW_CONTENT.
 */
package com.xd.ads;

public enum XDAdsActionTypeConstant {
    /**
     * 激活
     */
    START_APP("START_APP", 0),

    /**
     * 单页访问
     */
    PAGE_VIEW("PAGE_VIEW", 3),

    /**
     * 用户自行注册
     */
    REGISTER("REGISTER", 20),

    /**
     * 在应用内购买商品页面
     */
    VIEW_CONTENT("VIEW_CONTENT", 21),

    /**
     * 咨询
     */
    CONSULT("CONSULT", 4),

    /**
     * 加入购物车
     */
    ADD_TO_CART("ADD_TO_CART", 22),

    /**
     * 应用内购买
     */
    PURCHASE("PURCHASE", 24),

    /**
     * 搜索
     */
    SEARCH("SEARCH", 5),

    /**
     * 添加到心愿单
     */
    ADD_TO_WISHLIST("ADD_TO_WISHLIST", 6),

    /**
     * 开始结账
     */
    INITIATE_CHECKOUT("INITIATE_CHECKOUT", 23),

    /**
     * 完成订单
     */
    COMPLETE_ORDER("COMPLETE_ORDER", 2),

    /**
     * 下载
     */
    DOWNLOAD_APP("DOWNLOAD_APP", 7),

    /**
     * 评论
     */
    RATE("RATE", 8),

    /**
     * 预定
     */
    RESERVATION("RESERVATION", 9),

    /**
     * 分享
     */
    SHARE("SHARE", 1),

    /**
     * 申请
     */
    APPLY("APPLY", 10),

    /**
     * 领取优惠券
     */
    CLAIM_OFFER("CLAIM_OFFER", 11),

    /**
     * 导航
     */
    NAVIGATE("NAVIGATE", 12),

    /**
     * 产品推荐
     */
    PRODUCT_RECOMMEND("PRODUCT_RECOMMEND", 13),

    /**
     * 登录
     */
    LOGIN("LOGIN", 14),

    /**
     * onResume
     */
    ON_RESUME("ON_RESUME", 25),

    /**
     * onPause
     */
    ON_PAUSE("ON_PAUSE", 26),

    /**
     * 接入账户
     */
    ACCESS_ACCOUNT("ACCESS_ACCOUNT", 18),

    /**
     * 完成新手任务
     */
    QUEST("QUEST", 16),

    /**
     * 接入支付渠道
     */
    ACCESS_PAYMENT_CHANNEL("ACCESS_PAYMENT_CHANNEL", 17),

    /**
     * 角色等级升级
     */
    UPDATE_LEVEL("UPDATE_LEVEL", 15),

    /**
     * 用户唯一标识
     */
    USER_UNIQUE_ID("USER_UNIQUE_ID", 19);


    /**
     * Both fields are set only by the constructor and read through getType and getEvent. They are
     * package-private and not final.
     */
    String type;
    int event;

    XDAdsActionTypeConstant(String type, int event) {
        this.type = type;
        this.event = event;
    }

    /**
     * Matches on the event code, not on declaration order. For example, 24 returns PURCHASE and 19
     * returns USER_UNIQUE_ID, while 27 or -1 fall through to VIEW_CONTENT. XDAdSdk passes every
     * caller-supplied int through here before sending.
     */
    public static XDAdsActionTypeConstant convertIntToType(int intValue) {
        switch (intValue) {
            case 0:
                return START_APP;
            case 3:
                return PAGE_VIEW;
            case 20:
                return REGISTER;
            case 21:
                return VIEW_CONTENT;
            case 23:
                return INITIATE_CHECKOUT;
            case 22:
                return ADD_TO_CART;
            case 2:
                return COMPLETE_ORDER;
            case 6:
                return ADD_TO_WISHLIST;
            case 24:
                return PURCHASE;
            case 5:
                return SEARCH;
            case 4:
                return CONSULT;
            case 7:
                return DOWNLOAD_APP;
            case 8:
                return RATE;
            case 9:
                return RESERVATION;
            case 1:
                return SHARE;
            case 10:
                return APPLY;
            case 11:
                return CLAIM_OFFER;
            case 12:
                return NAVIGATE;
            case 13:
                return PRODUCT_RECOMMEND;
            case 14:
                return LOGIN;
            case 15:
                return UPDATE_LEVEL;
            case 16:
                return QUEST;
            case 17:
                return ACCESS_PAYMENT_CHANNEL;
            case 18:
                return ACCESS_ACCOUNT;
            case 25:
                return ON_RESUME;
            case 26:
                return ON_PAUSE;
            case 19:
                return USER_UNIQUE_ID;
            // An unknown code is not reported as an error; the event is treated as VIEW_CONTENT.
            default:
                return VIEW_CONTENT;
        }
    }

    /**
     * Use this rather than ordinal(), since declaration order differs from the codes: PAGE_VIEW is
     * declared second, so its ordinal is 1, but its event is 3.
     */
    public int getEvent() {
        return event;
    }

    /**
     * The string form used in XDAdSdk's log lines; it equals the constant's own name.
     */
    public String getType() {
        return type;
    }
}
