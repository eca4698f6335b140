/*
 * Fieldless response type of submit_pay, so its parsed body carries no values.
 */
package com.taptap.antiaddiction.entity;

public class SubmitPayResult {
}
