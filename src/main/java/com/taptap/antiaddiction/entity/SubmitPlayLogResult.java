package com.taptap.antiaddiction.entity;

/**
 * The body of /v3/fcm/set_play_log. Times in seconds; restrictType 1 night, 2 time limit;
 * description may hold ${remaining}.
 */
public class SubmitPlayLogResult {
    public int remainTime;
    public int costTime;
    public int restrictType;
    public boolean checkUser;
    public String title;
    public String description;
}
