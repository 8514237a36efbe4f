/*
 * One selectable filter option: selected is the applied state, selectedTemporary the staged edit,
 * and selectedOriginal the value given at construction.
 */
package com.belvidex.village.filters;

import java.io.Serializable;

public class FilterItem implements Serializable {

    public Integer id;
    public String desc;
    public Boolean selected = true;
    public Boolean selectedTemporary = true;
    public Boolean selectedOriginal = true;

    public FilterItem(Integer id, String desc, Boolean selected) {
        this.id = id;
        this.desc = desc;
        this.selected = selected;
        this.selectedTemporary = selected;
        this.selectedOriginal = selected;
    }

    /**
     * Updates the applied and staged state but leaves selectedOriginal unchanged; returns this for
     * chaining.
     */
    public FilterItem setSelected(Boolean selected) {
        this.selected = selected;
        this.selectedTemporary = selected;
        return this;
    }
}
