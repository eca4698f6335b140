package com.taptap.antiaddiction.service.counttime;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.taptap.antiaddiction.OnResultListener;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.dao.TimeDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.Tuple;
import com.taptap.antiaddiction.service.PlayLogService;
import com.taptap.antiaddiction.service.UserSafeService;
import com.taptap.antiaddiction.service.UserService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.retrofit2.Response;

import java.lang.ref.WeakReference;

/**
 * usage: 游戏时长计时
 * Counts play by the second on the main looper. Each minute, and when the game stops, the interval
 * played is stored as unsent in AntiAddictionSettings (server and local seconds); stopping the game
 * or running out of time uploads the stored intervals through PlayLogService, as does starting it,
 * which also learns what limits the time left. Users other than adults count their remaining time
 * down, get the count-down pop 15 minutes and 1 minute before the end, and the quit tip at the end.
 * Storing and uploading run in order on AsyncTask's serial executor, after the user check that
 * also reads and clears the stored intervals.
 */
public class CountTimeService {
    private static final int STORE_SECONDS = 60;
    private static final int POP_SECONDS = 15 * 60;
    private static final int COUNT_DOWN_SECONDS = 60;

    private final UserService userService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };
    // The interval being counted, main thread only; localStart in seconds.
    private boolean counting;
    private String userId;
    private long localStart;
    private int elapsed;
    // Server time less local time, in seconds; null until the server has answered.
    private volatile Long serverOffset;
    // What limits the time left, from the last upload: 1 the night, 2 the day's time.
    private volatile int restrictType = 2;

    /**
     * The activity is not needed: the count runs on the main looper.
     */
    public CountTimeService(WeakReference<Activity> activityWeakReference, UserService userService) {
        this.userService = userService;
    }

    public void gameStarted() {
        AntiUserInfo user = UserSafeService.cloneUser();
        if (counting || user == null) {
            return;
        }
        LogUtil.logd("aak", "count time start, remain:" + user.remainTime);
        counting = true;
        userId = user.userId;
        localStart = System.currentTimeMillis() / 1000;
        elapsed = 0;
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                uploadPlayLogs(false);
            }
        });
        handler.postDelayed(tick, 1000);
    }

    public void gameStoped() {
        unbind(true);
    }

    /**
     * Stops the count and stores the interval played.
     *
     * @param upload also upload the stored intervals
     */
    public void unbind(boolean upload) {
        handler.removeCallbacks(tick);
        if (counting) {
            counting = false;
            storeInterval(upload, false);
        }
    }

    /**
     * Stops the count, keeping its interval for the user's next check, and logs the user out.
     */
    public void logout() {
        unbind(false);
        AntiAddictionKit.antiAddictionPlatformInter.dismissCountTimePopByLoginStateChange();
        userService.logoutUser();
    }

    private static boolean isLimited(AntiUserInfo user) {
        return user.accountType != AntiAddictionKit.USER_TYPE_ADULT;
    }

    private void onTick() {
        AntiUserInfo user = UserSafeService.cloneUser();
        if (user == null) {
            unbind(false);
            return;
        }
        elapsed++;
        if (elapsed == STORE_SECONDS) {
            storeInterval(false, false);
        }
        if (isLimited(user)) {
            int remain = user.remainTime - 1;
            UserSafeService.updateRemainTime(remain);
            if (remain <= 0) {
                counting = false;
                storeInterval(true, true);
                return;
            }
            if (remain == POP_SECONDS || remain == COUNT_DOWN_SECONDS) {
                showCountTimePop(user, remain);
            }
        }
        handler.postDelayed(tick, 1000);
    }

    private void showCountTimePop(AntiUserInfo user, int remain) {
        Tuple feedback = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(user.accountType, 9);
        AntiAddictionKit.antiAddictionPlatformInter.showCountTimePop((String) feedback.firstParam,
                (String) feedback.secondParam, remain, restrictType);
    }

    /**
     * Ends the interval counted so far and starts the next one where it ends.
     */
    private void storeInterval(final boolean upload, final boolean timeUp) {
        final String id = userId;
        final long start = localStart;
        final long end = localStart + elapsed;
        localStart = end;
        elapsed = 0;
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (end > start) {
                    long offset = getServerOffset();
                    AntiAddictionSettings.getInstance().addCountTime(id, start + offset, end + offset, start, end);
                }
                if (upload) {
                    uploadPlayLogs(true);
                }
                if (timeUp) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTimeUp();
                        }
                    });
                }
            }
        });
    }

    private long getServerOffset() {
        if (serverOffset == null) {
            long serverTime = TimeDao.getServerTimeSync();
            if (serverTime == -1) {
                return 0;
            }
            serverOffset = serverTime / 1000 - System.currentTimeMillis() / 1000;
        }
        return serverOffset;
    }

    /**
     * Sends the current user's stored intervals; on success clears them and takes the server's
     * limit, and its remaining time unless the count runs on (it counts on from its own). Serial
     * executor only.
     */
    private void uploadPlayLogs(boolean takeRemainTime) {
        AntiUserInfo user = UserSafeService.cloneUser();
        if (user == null) {
            return;
        }
        long localNow = System.currentTimeMillis() / 1000;
        long serverNow = localNow + getServerOffset();
        Response<SubmitPlayLogResult> response = PlayLogService.checkUserStateSync(
                userService.getPlayLog(serverNow, serverNow, localNow, localNow, serverNow * 1000));
        if (response.code() != 200 || response.body() == null) {
            LogUtil.loge("upload play logs failed: " + response.code());
            return;
        }
        AntiAddictionSettings.getInstance().clearCountTime(user.userId);
        if (takeRemainTime) {
            UserSafeService.resetRemainTime(response.body().remainTime);
        }
        restrictType = response.body().restrictType;
    }

    /**
     * The time is up: the game gets the limit code and the player the quit tip.
     */
    private void onTimeUp() {
        AntiUserInfo user = UserSafeService.cloneUser();
        if (user == null) {
            return;
        }
        boolean night = restrictType == 1;
        Tuple feedback = AntiAddictionSettings.getInstance().getAntiAddictionFeedBack(user.accountType, night ? 10 : 9);
        AntiAddictionCore.notifyAntiAddictionMessage(night ? AntiAddictionKit.CALLBACK_CODE_NIGHT_STRICT
                : AntiAddictionKit.CALLBACK_CODE_TIME_LIMIT, "");
        AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(
                AntiAddictionSettings.isRealName(user.accountType) ? AccountLimitTipEnum.STATE_CHILD_QUIT_TIP : AccountLimitTipEnum.STATE_QUIT_TIP,
                (String) feedback.firstParam, (String) feedback.secondParam, restrictType, new OnResultListener() {
                    @Override
                    public void onResult(int code, String data) {
                    }
                });
    }
}
