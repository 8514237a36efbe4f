/*
 * Single callback for an implementer to refresh itself when asked.
 */
package com.belvidex.village.navigationdrawer;

public interface Updatable {
    public void update();
}
