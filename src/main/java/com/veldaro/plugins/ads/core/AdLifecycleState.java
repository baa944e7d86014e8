/*
 * Lifecycle states an AdRecord can hold; a new record starts at IDLE.
 */
package com.veldaro.plugins.ads.core;

public enum AdLifecycleState {
    IDLE, LOADING, LOADED, SHOWING, CLICKED, CLOSED, SKIPPED, REWARDED, FAILED, TIMEOUT, EXPIRED, DISPOSED
}
