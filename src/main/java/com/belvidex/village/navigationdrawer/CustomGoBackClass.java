/*
 * Callback for a class that handles going back in its own way.
 */
package com.belvidex.village.navigationdrawer;

public interface CustomGoBackClass {
    public void goBackOperation();
}
