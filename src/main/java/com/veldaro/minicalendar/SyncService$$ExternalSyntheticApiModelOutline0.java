/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.veldaro.minicalendar;

public abstract /* synthetic */ class SyncService$$ExternalSyntheticApiModelOutline0 {
}
