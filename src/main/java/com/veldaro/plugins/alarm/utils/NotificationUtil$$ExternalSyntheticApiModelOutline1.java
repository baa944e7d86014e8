/*
 * Declares an abstract class with no fields or methods, holding no state.
 */
package com.veldaro.plugins.alarm.utils;

public abstract class NotificationUtil$$ExternalSyntheticApiModelOutline1 {
}
