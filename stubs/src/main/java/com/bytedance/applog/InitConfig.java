package com.bytedance.applog;

/**
 * Stand-in for the bytedance AppLog ad SDK (com.bytedance.applog): the settings of AppLog.init.
 */
public class InitConfig {
    final String aid;
    final String channel;
    String appName;
    boolean enablePlay;
    ILogger logger;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }
}
