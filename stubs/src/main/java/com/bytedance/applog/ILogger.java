package com.bytedance.applog;

/**
 * Stand-in for the bytedance AppLog ad SDK (com.bytedance.applog): where AppLog writes its log.
 */
public interface ILogger {
    void log(String msg, Throwable t);
}
