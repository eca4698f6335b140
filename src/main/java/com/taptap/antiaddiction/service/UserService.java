/*
 * Authenticates a user against the anti-addiction server, keeps the result in currentUser and
 * persists it through UserDao. checkUserState runs a CheckUserTask in the background, which checks
 * the region, refreshes the common config, takes the server time, merges stored unsent play
 * records of the same day with the current moment into a PlayLogsWrapper, submits it synchronously
 * and resets the user's remaining time from the reply. Running tasks are kept in checkUserTasks so
 * logoutUser can cancel them before clearing storage and currentUser.
 */
package com.taptap.antiaddiction.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.dao.ConfigDao;
import com.taptap.antiaddiction.dao.RegionDao;
import com.taptap.antiaddiction.dao.TimeDao;
import com.taptap.antiaddiction.dao.UserDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.antiaddiction.utils.TimeUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Callback;
import com.taptap.skynet.retrofit2.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * usage: 用户信息相关的对接
 */
public class UserService {

    /**
     * Weakly held so the service does not keep the activity alive; saving, clearing storage and
     * starting a check task are skipped once the activity is gone.
     */
    private final WeakReference<Activity> contextWeakReference;

    /**
     * Result triple: first is true only for a non-adult user whose play log got a 200, second
     * carries that reply's body, third is true only when the region is not domestic.
     */
    public class CheckUserTask extends AsyncTask<Object, Integer, ThreeTuple<Boolean, SubmitPlayLogResult, Boolean>> {

        AntiAddictionCore.CheckStateCallback checkStateCallback;

        public CheckUserTask(AntiAddictionCore.CheckStateCallback checkStateCallback) {
            this.checkStateCallback = checkStateCallback;
        }

        @Override
        protected ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> doInBackground(Object... params) {
            LogUtil.logd("antiaddiction", "check user task begin");
            int regionCode = -1;
            if (contextWeakReference != null) {
                regionCode = RegionDao.getRegionCode(contextWeakReference.get());
            }

            LogUtil.logd("antiaddiction", "checkState regionCode:" + regionCode);

            /*判断候选区*/
            if (regionCode != RegionDao.REGION_DOMESTIC) {
                // Outside the domestic region no config or play log is fetched.
                return ThreeTuple.create(false, null, true);
            }

            /*获取配置*/
            if (currentUser.accountType == AntiAddictionKit.USER_TYPE_ADULT) {
                AntiAddictionSettings.getInstance().getCommonDefaultConfig();
            }
            CommonConfig commonConfig = null;
            // Fetched synchronously, which doInBackground allows since it runs off the main
            // thread; a network, parse or null error leaves commonConfig null.
            try {
                Call<CommonConfig> call = ConfigDao.getInstance().fetchCommonConfig(currentUser.game);
                Response<CommonConfig> response = call.execute();
                commonConfig = response.body();
                AntiAddictionSettings.getInstance().setCommonConfig(commonConfig);
            } catch (IOException | NullPointerException | JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Falls back to the config the settings already hold; if there is none either, the
            // default config is stored.
            CommonConfig realConfig = commonConfig != null ? commonConfig : AntiAddictionSettings.getInstance().getCommonConfig();

            if (realConfig == null) {
                try {
                    AntiAddictionSettings.getInstance().setCommonConfig(AntiAddictionSettings.getInstance().getCommonDefaultConfig());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // -1 means the server time could not be fetched, so the device clock is used.
            long currentTime = TimeDao.getServerTimeSync();
            if (currentTime == -1) {
                LogUtil.logd("antiaddiction", "获取服务器时间");
                LogUtil.logd("antiaddiction", "服务器时间:" + currentTime);
                currentTime = System.currentTimeMillis();
            }

            //获取历史拼接log
            PlayLogsWrapper playLogsWrapper = getPlayLog(currentTime, currentTime, currentTime, currentTime, currentTime);
            Response<SubmitPlayLogResult> response = PlayLogService.checkUserStateSync(playLogsWrapper);
            // On 200 the server's remaining time replaces the user's and the stored unsent records
            // are cleared, as they were just submitted. Adults still get (false, null, false).
            if (response.code() == 200) {
                int remainTime = response.body().remainTime;
                currentUser.resetRemainTime(remainTime);
                AntiAddictionSettings.getInstance().clearCountTime(currentUser.userId);
                if (currentUser.accountType == AntiAddictionKit.USER_TYPE_ADULT) {
                    return ThreeTuple.create(false, null, false);
                }

                return ThreeTuple.create(true, response.body(), false);

            }
            // Any other status leaves remaining time and stored records unchanged.
            return ThreeTuple.create(false, null, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> result) {
            super.onPostExecute(result);
            checkStateCallback.onCheckFinished(result);
            checkUserTasks.remove(this);
        }
    }

    //正在执行的用户信息检测的任务。
    List<CheckUserTask> checkUserTasks = new ArrayList<>();

    /**
     * Volatile because response callbacks and logoutUser write it while the background task reads
     * it.
     */
    public volatile AntiUserInfo currentUser;

    private UserService() {
        contextWeakReference = null;
    }

    public UserService(WeakReference<Activity> contextWeakReference) {
        this.contextWeakReference = contextWeakReference;
    }

    /**
     * Stored start times are seconds and lastProcessGameTimeStamp is milliseconds, so only the
     * first record's start is scaled before the same-day test: 86400 becomes 86400000. A null or
     * empty array, or a null first record, gives false.
     */
    private boolean checkSavedTimeStamp(long[][] serverTime, long lastProcessGameTimeStamp) {
        LogUtil.logd("antiaddiction", "checkSavedTimeStamp");

        if (serverTime != null && serverTime.length > 0 && serverTime[0] != null) {
            long firstStart = serverTime[0][0] * 1000;
            LogUtil.logd("antiaddiction", "firstStart:" + TimeUtil.getFullTime(firstStart));
            LogUtil.logd("antiaddiction", "lastProcessGameTimeStamp:" + TimeUtil.getFullTime(lastProcessGameTimeStamp));
            LogUtil.logd("antiaddiction", "is same day:" + TimeUtil.isSameDayOfMillis(firstStart, lastProcessGameTimeStamp));
            return TimeUtil.isSameDayOfMillis(firstStart, lastProcessGameTimeStamp);
        }
        return false;
    }

    /*获取还没发送的时间*/
    private synchronized long[][] getUnSentGameTimes() {
        AntiUserInfo user = currentUser;
        long[][] unsentTimes;
        //若用户为空
        if (currentUser == null) {
            // With no user a one-element array holding a null record is returned, which
            // checkSavedTimeStamp treats as nothing to resend.
            unsentTimes = new long[1][];
            return unsentTimes;
        } else {
            // Stored format: records separated by ';', each up to four comma-separated longs in
            // server start, server end, local start, local end order.
            String unsentTimeJson = AntiAddictionSettings.getInstance().getCountTime(user.userId);

            LogUtil.logd("antiaddiction", "getUnSentGameTimes start" + unsentTimeJson);

            // An empty stored string yields null rather than an empty array.
            if (unsentTimeJson.length() == 0) {
                //字符串为空：
                unsentTimes = null;
            } else {

                String[] strings = unsentTimeJson.split(";");
                // Only a string made of separators alone, such as ";;", splits into zero parts.
                if (strings.length == 0) {
                    //字符串为空？  说明没有过信息
                    unsentTimes = null;
                } else {
                    unsentTimes = new long[strings.length][];
                    for (int i = 0; i < strings.length; i++) {
                        String timeStr = strings[i];
                        String[] startEnd = timeStr.split(",");
                        // Each record starts as four zeros, so missing trailing fields stay 0:
                        // "100,200;300" gives [100,200,0,0] and [300,0,0,0].
                        unsentTimes[i] = new long[]{0, 0, 0, 0};
                        for (int j = 0; j < startEnd.length; j++) {
                            unsentTimes[i][j] = Long.parseLong(startEnd[j]);
                        }
                    }
                    for (long[] unsentTime : unsentTimes) {
                        LogUtil.logd("antiaddiction", "unsent times:" + Arrays.toString(unsentTime));
                    }
                }
            }
        }
        return unsentTimes;
    }

    /*结束所有的checkTask*/
    private void stopAllCheckTask() {
        // cancel(true) also interrupts a running doInBackground; cancelled tasks never reach
        // onPostExecute, so the list is cleared here rather than by the tasks.
        for (int i = 0; i < checkUserTasks.size(); i++) {
            CheckUserTask task = checkUserTasks.get(i);
            if (task != null && !task.isCancelled()) {
                task.cancel(true);
            }
        }
        checkUserTasks.clear();
    }

    /*认证*/
    public void authenticate(final String userId, final AuthenticateCallback callback) {
        // Uses an empty game and 0 as the account type.
        authenticate(userId, "", 0, callback);
    }

    /*认证*/
    public void authenticate(final String userId, final String game, final int accountType, final AuthenticateCallback callback) {
        // accountType is sent to the server as the carrier field.
        authenticateAsync(userId, game, accountType, new Callback<AntiUserInfo>() {
            @Override
            public void onResponse(final Call<AntiUserInfo> call, final Response<AntiUserInfo> response) {
                if (response.code() == 200) {
                    // The reply replaces currentUser and gets the requested game before it is
                    // persisted, so the stored copy carries it too.
                    currentUser = response.body();

                    currentUser.game = game;

                    if (contextWeakReference != null && contextWeakReference.get() != null) {
                        UserDao.saveUser(contextWeakReference.get(), currentUser);
                    }
                    callback.authenticateSuccess();
                } else {
                    LogUtil.loge(" getInfoFromServer error code = " + response.code());
                    callback.authenticateFail();
                }
            }

            @Override
            public void onFailure(final Call<AntiUserInfo> call, final Throwable t) {
                t.printStackTrace();
                LogUtil.loge(" getInfoFromServer error = " + t.getMessage());
                callback.authenticateFail();
            }
        });
    }

    /**
     * Sends a JSON body with token, game and carrier fields; the call is enqueued and not kept
     * here.
     */
    public void authenticateAsync(final String token, String game, int carrier, final Callback<AntiUserInfo> callback) {
        AntiAddictionService antiAddictionService = Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class);
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("game", game);
        params.put("carrier", carrier);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new GsonBuilder().create().toJson(params));
        Call<AntiUserInfo> call = antiAddictionService.authorizations(requestBody);
        call.enqueue(callback);
    }

    /**
     * 根据服务器的限制来判断用户状态
     *
     * @param checkStateCallback checkUser完成之后的回调
     */
    public void checkUserState(AntiAddictionCore.CheckStateCallback checkStateCallback) {

        // The task only starts while the activity is reachable, but it is added to checkUserTasks
        // either way.
        CheckUserTask checkUserTask = new CheckUserTask(checkStateCallback);
        if (contextWeakReference != null && contextWeakReference.get() != null) {
            checkUserTask.execute();
        }
        checkUserTasks.add(checkUserTask);
    }

    /**
     * 获得网络请求的所有时间，包括：历史请求时间和现在的请求时间
     *
     * @param serverGameStart 网络游戏开始时间
     * @param serverGameEnd   网络游戏结束时间
     * @param localGameStart  本地游戏开始时间
     * @param localGameEnd    本地游戏结束时间
     * @param serverSyncTime  上次服务器同步的时间
     * @return 封装好的网络请求包体
     */
    public PlayLogsWrapper getPlayLog(long serverGameStart, long serverGameEnd, long localGameStart, long localGameEnd, long serverSyncTime) {
        LogUtil.logd("antiaddiction", "getPlayLog");
        long[][] unsentTimes = getUnSentGameTimes();
        long[][] allTimes;
        int allTimeLength;

        // Stored records are resent only when the first falls on the same day as serverSyncTime,
        // otherwise they are left out. With two same-day records allTimes has length 3 and the
        // current record goes to index 2.
        if (checkSavedTimeStamp(unsentTimes, serverSyncTime)) {
            /*检测存储是否是今天的，如果是的，则一起发送*/
            LogUtil.logd("antiaddiction", "generate un sent data");
            allTimes = new long[unsentTimes.length + 1][];
            allTimeLength = unsentTimes.length + 1;
            System.arraycopy(unsentTimes, 0, allTimes, 0, unsentTimes.length);
        } else {
            /*否则只发送当前的时间*/
            LogUtil.logd("antiaddiction", "no unsent data");
            allTimes = new long[1][];
            allTimeLength = 1;
        }
        allTimes[allTimeLength - 1] = new long[]{serverGameStart, serverGameEnd, localGameStart, localGameEnd};
        PlayLogsWrapper playLogsWrapper = new PlayLogsWrapper();

        // Without a user the wrapper's game is left unset.
        if (currentUser != null) {
            playLogsWrapper.game = currentUser.game;
        }

        // Each record splits into a server pair (indices 0 and 1) and a local pair (2 and 3), in
        // the same order in both lists.
        for (long[] times : allTimes) {
            playLogsWrapper.playLogs.serverTimes.add(Arrays.asList(times[0], times[1]));
            playLogsWrapper.playLogs.localTimes.add(Arrays.asList(times[2], times[3]));
        }
        LogUtil.logd("antiaddiction", "getPlayLog:" + new GsonBuilder().create().toJson(playLogsWrapper));

        return playLogsWrapper;
    }

    public interface AuthenticateCallback {

        void authenticateSuccess();

        void authenticateFail();

    }

    /*注销*/
    public synchronized void logoutUser() {

        //取消检测任务
        stopAllCheckTask();

        //清除存储
        if (contextWeakReference != null && contextWeakReference.get() != null) {
            // The stored user is cleared only while the activity is reachable; currentUser is
            // nulled in every case.
            UserDao.clearUserInfo(contextWeakReference.get());
        }

        // Holds the same monitor as getUnSentGameTimes, so the user cannot be cleared while its
        // stored records are read.
        currentUser = null;
    }

    /*重置用户剩余时间*/
    public void updateUserRemainTime(int remainTime) {
        // Writes the field directly, unlike UserSafeService, which takes locks and goes through
        // AntiUserInfo's own methods.
        currentUser.remainTime = remainTime;
    }
}
