/*
 * Declares a single filter() method with no arguments and no result.
 */
package com.belvidex.village.filters;

public interface Filtrable {
    void filter();
}
