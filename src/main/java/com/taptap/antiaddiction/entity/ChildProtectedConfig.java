/*
 * Declares no fields or methods, so an instance holds no data.
 */
package com.taptap.antiaddiction.entity;

public class ChildProtectedConfig {
}
