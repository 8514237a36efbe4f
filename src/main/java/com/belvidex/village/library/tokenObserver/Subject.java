/*
 * Observer contract for token results; the shown implementation notifies 1 on success and 0 on
 * failure.
 */
package com.belvidex.village.library.tokenObserver;

public interface Subject {
    public void registerObserver(TokenObserver obj);
    public void removeObserver(TokenObserver obj);
    public void notifyObservers(Integer token);
}
