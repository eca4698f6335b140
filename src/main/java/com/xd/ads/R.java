package com.xd.ads;

/**
 * 自动生成支持文件，请勿修改
 */
public final class R {
    private R() {
    }

    /**
     * 字符
     */
    public static final class string {
        /**
         * 小时前
         */
        public static final int hours_ago = 2131427377;

        /**
         * 刚刚
         */
        public static final int just_now = 2131427379;

        /**
         * 分钟前
         */
        public static final int minutes_ago = 2131427382;

        private string() {
        }
    }
}
