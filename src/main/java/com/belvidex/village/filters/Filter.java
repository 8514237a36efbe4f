/*
 * Describes one filter group: its items, display text, type, sort position and display flags.
 * Filters sort by ordem in ascending order, and getAllSelectedIds reads the applied selection.
 */
package com.belvidex.village.filters;

import java.io.Serializable;
import java.util.ArrayList;

public class Filter implements Serializable, Comparable<Filter> {

    public Integer id, filterType;
    public ArrayList<FilterItem> filterItems;
    public String descricao;
    public Integer imageResource;
    /**
     * Stays 0 when the four-argument constructor is used, so such filters sort before any with a
     * positive ordem.
     */
    public int ordem = 0;
    public boolean showFilter = true;
    public String filterResult = "";
    public boolean isReservesGymFilter = false;


    public Filter(Integer id, String descricao, Integer type, ArrayList<FilterItem> filterItems, Integer ordem) {
        this.id = id;
        this.descricao = descricao;
        this.filterType = type;
        this.filterItems = filterItems;
        this.ordem = ordem;
    }

    public Filter(Integer id, String descricao, Integer type, ArrayList<FilterItem> filterItems) {
        this.id = id;
        this.descricao = descricao;
        this.filterType = type;
        this.filterItems = filterItems;
    }

    /**
     * Collects the ids of items whose applied selected flag is true, in list order, ignoring
     * staged selectedTemporary values; the result is empty when none are selected.
     */
    public ArrayList<Integer> getAllSelectedIds() {
        ArrayList<Integer> selectedList = new ArrayList<>();
        for (FilterItem item : filterItems) {
            if (item.selected) {
                selectedList.add(item.id);
            }
        }
        return selectedList;
    }

    @Override
    public int compareTo(Filter o) {
        return Integer.compare(this.ordem, o.ordem);
    }
}
