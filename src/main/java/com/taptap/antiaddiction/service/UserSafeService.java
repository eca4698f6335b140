/*
 * Wraps reads and updates of AntiAddictionCore's current user in locks. Each method is static
 * synchronized, holding the UserSafeService class monitor, and also takes the UserService class
 * monitor, so the three run one at a time; each returns null or does nothing when there is no
 * current user.
 */
package com.taptap.antiaddiction.service;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.AntiUserInfo;

/**
 * usage: 当前用户 AntiUserInfo 的同步封装
 */

public class UserSafeService {

    public synchronized static AntiUserInfo cloneUser() {
        synchronized (UserService.class) {
            AntiUserInfo realUser = AntiAddictionCore.getCurrentUser();
            return realUser != null ? realUser.clone() : null;
        }
    }

    public synchronized static void resetRemainTime(int remainTime) {
        synchronized (UserService.class) {
            AntiUserInfo realUser = AntiAddictionCore.getCurrentUser();
            if (realUser != null) {
                realUser.resetRemainTime(remainTime);
            }
        }
    }

    public synchronized static void updateRemainTime(int remainTime) {
        synchronized (UserService.class) {
            AntiUserInfo realUser = AntiAddictionCore.getCurrentUser();
            if (realUser != null) {
                realUser.updateRemainTime(remainTime);
            }
        }
    }

}
