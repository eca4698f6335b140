package com.taptap.antiaddiction.entity.request;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of /v3/fcm/set_play_log: each interval as [start, end], by server and by local clock.
 */
public class PlayLogsWrapper {
    public String game;
    public PlayLogs playLogs = new PlayLogs();

    public static class PlayLogs {
        public List<List<Long>> serverTimes = new ArrayList<>();
        public List<List<Long>> localTimes = new ArrayList<>();
    }
}
