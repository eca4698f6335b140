/*
 * Names the two kinds of play restriction: the night curfew and the time limit.
 */
package com.taptap.antiaddiction.uiinterface;

public enum StrictTypeEnum {
    STRICT_TYPE_NIGHT_STRICT,//宵禁
    STRICT_TYPE_TIME_LIMIT//时长限制
}
