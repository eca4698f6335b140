/*
 * Keeps one process-wide holder of the child-protection config and builds calls for the common
 * config. The lazy Holder class creates the single instance on first getInstance, and
 * fetchCommonConfig returns an unexecuted Call, so the caller decides whether to execute or
 * enqueue it.
 */
package com.taptap.antiaddiction.dao;

import com.taptap.antiaddiction.entity.ChildProtectedConfig;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Call;

public class ConfigDao {
    /**
     * Held in memory only; stays null until setChildProtectedConfig is called.
     */
    private ChildProtectedConfig childProtectedConfig;

    public static ConfigDao getInstance() {
        return Holder.INSTANCE;
    }

    private ConfigDao() {
    }

    public Call<CommonConfig> fetchCommonConfig(String game) {
        return Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class)
                .fetchConfig(game);
    }

    public ChildProtectedConfig getChildProtectedConfig() {
        return childProtectedConfig;
    }

    public void setChildProtectedConfig(ChildProtectedConfig childProtectedConfig) {
        this.childProtectedConfig = childProtectedConfig;
    }

    @SuppressWarnings("WeakerAccess")
    private static class Holder {
        static ConfigDao INSTANCE = new ConfigDao();
    }
}
