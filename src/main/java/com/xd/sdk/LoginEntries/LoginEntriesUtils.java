package com.xd.sdk.LoginEntries;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginEntriesUtils {

    /**
     * 默认检测 WX 登录入口开启
     * 默认检测 QQ 登录入口开启
     * 默认检测 Guest 登录入口开启
     * 默认检测 TapTap 登录入口开启
     * 默认检测 Apple 登录入口开启
     * 默认检测 登录入口顺位（如果有该参数则以该参数为准，忽略默认登录顺序判定）
     * 默认检测 排除登录入口（在登录顺位基础上再次排除）
     */
    static public class Config {
        public boolean hideWX = false;
        public boolean hideQQ = false;
        public boolean hideGuester = false;
        public boolean hideTapTap = false;
        public boolean hideApple = false;
        public String loginEntriesSequence[] = null;
        public String withoutEntries[] = null;
    }

    private static final Entry[] defaultTapTapSequence = new Entry[]{
            Entry.WECHAT, Entry.TAPTAP, Entry.GUEST, Entry.APPLE, Entry.QQ
    };

    private static final Entry[] defaultZenlelixSequence = new Entry[]{
            Entry.WECHAT, Entry.ZENLELIX, Entry.GUEST, Entry.APPLE, Entry.QQ
    };

    private static Entry parseEntryName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        } else if (name.equals("WX_LOGIN")) {
            return Entry.WECHAT;
        } else if (name.equals("TAPTAP_LOGIN")) {
            return Entry.TAPTAP;
        } else if (name.equals("QQ_LOGIN")) {
            return Entry.QQ;
        } else if (name.equals("APPLE_LOGIN")) {
            return Entry.APPLE;
        } else if (name.equals("GUEST_LOGIN")) {
            return Entry.GUEST;
        } else if (name.equals("XD_LOGIN")) {
            return Entry.ZENLELIX;
        }

        return null;
    }

    public static Entry[] resolveLoginEntriesSequence(Config config) {
        // With no config, the shared static array itself is returned, so a caller writing into it
        // changes the default for every later call.
        if (config == null) {
            /**
             * 如果没有 Config, 默认顺序为: WX, TapTap, Guest, Apple, QQ
             */
            return defaultTapTapSequence;
        }

        List<Entry> result = new ArrayList<>();
        if (config.loginEntriesSequence != null) {
            /**
             * 如果有顺序, 优先根据顺序走
             *
             * 注意: 只显示 XD 或 TapTap, 忽略同时存在时的逻辑
             */
            for (String entryName : config.loginEntriesSequence) {
                // Empty or unknown names parse to null and are dropped below, so the result never
                // holds null.
                Entry entry = parseEntryName(entryName);
                // In an explicit sequence only the first of XD_LOGIN or TAPTAP_LOGIN is kept and
                // any later one of either is skipped. For example, ["XD_LOGIN", "WX_LOGIN",
                // "TAPTAP_LOGIN"] gives ZENLELIX, WECHAT. Repeats of the other entries are kept.
                if ((result.contains(Entry.ZENLELIX) || result.contains(Entry.TAPTAP)) &&
                        (entry == Entry.ZENLELIX || entry == Entry.TAPTAP)) {
                    continue;
                }
                if (entry != null) {
                    result.add(entry);
                }
            }

        } else {
            if (config.hideTapTap) {
                /**
                 * 如果走默认顺序, 且 hideTapTap, 则默认走 XD 的路线
                 */
                for (Entry entry : defaultZenlelixSequence) {
                    if (entry != null) {
                        result.add(entry);
                    }
                }
            } else {
                /**
                 * 如果走默认顺序, 且不 hideTapTap, 则默认走 TapTap 的路线
                 */
                for (Entry entry : defaultTapTapSequence) {
                    if (entry != null) {
                        result.add(entry);
                    }
                }
            }
        }

        /**
         * 优先根据开关排除一遍
         */
        if (config.hideWX) {
            // List.remove(Object) drops only the first match, and an explicit sequence may repeat
            // an entry, so each removal loops.
            while (result.contains(Entry.WECHAT)) {
                result.remove(Entry.WECHAT);
            }
        }

        if (config.hideQQ) {
            while (result.contains(Entry.QQ)) {
                result.remove(Entry.QQ);
            }
        }

        if (config.hideApple) {
            while (result.contains(Entry.APPLE)) {
                result.remove(Entry.APPLE);
            }
        }

        if (config.hideGuester) {
            while (result.contains(Entry.GUEST)) {
                result.remove(Entry.GUEST);
            }
        }

        // The hide flags also apply to an explicit sequence. hideTapTap removes TAPTAP there too,
        // and on the default path it already picked the XD sequence.
        if (config.hideTapTap) {
            while (result.contains(Entry.TAPTAP)) {
                result.remove(Entry.TAPTAP);
            }
        }

        /**
         * 根据 withoutEntries 排除入口
         */
        if (config.withoutEntries != null) {
            for (String entryName : config.withoutEntries) {
                Entry entry = parseEntryName(entryName);
                // An unknown name parses to null, which the list never contains, so nothing is
                // removed.
                while (result.contains(entry)) {
                    result.remove(entry);
                }
            }
        }

        // If every entry is hidden, this returns a zero-length array, not null.
        Entry[] resultArray = new Entry[result.size()];
        return result.toArray(resultArray);
    }
}
