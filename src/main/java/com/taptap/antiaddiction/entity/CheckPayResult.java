package com.taptap.antiaddiction.entity;

/**
 * The body of the pay check: a title and description when the amount is over a limit.
 */
public class CheckPayResult {
    public String title;
    public String description;
}
