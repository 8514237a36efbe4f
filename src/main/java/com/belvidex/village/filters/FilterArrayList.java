/*
 * Serializable wrapper that lets a list of Filter objects travel as one value.
 */
package com.belvidex.village.filters;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterArrayList implements Serializable {

    public ArrayList<Filter> filterArrayList;

    public FilterArrayList(ArrayList<Filter> filterArrayList) {
        this.filterArrayList = filterArrayList;
    }
}
