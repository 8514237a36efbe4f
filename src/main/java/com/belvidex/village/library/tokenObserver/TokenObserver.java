/*
 * Callback that gets 1 or 0, and runs once per registration, since notifying removes the observer.
 */
package com.belvidex.village.library.tokenObserver;

public interface TokenObserver {
    public void onTokenChange(Integer token);
}
