/*
 * Collects PtPayment records in one shared holder: a plain list of loose reservations, plus lists
 * grouped by an Integer period type. getSingletonInstance creates the holder on first use, and
 * removeSingletonInstance drops it so the next call starts empty.
 */
package com.belvidex.village.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

public class ListLooseReservations {

    private static ListLooseReservations singletonInstance;
    private ArrayList<PtPayment> looseReservations;
    private HashMap<Integer, ArrayList<PtPayment>> otherReservations;

    public ListLooseReservations() {
        looseReservations = new ArrayList<>();
        otherReservations = new HashMap<>();
    }

    public static ListLooseReservations getSingletonInstance() {
        if(singletonInstance == null) {
            singletonInstance = new ListLooseReservations();
        }
        return singletonInstance;
    }

    public static void removeSingletonInstance(){
        singletonInstance = null;
    }

    public void addLooseReservation(PtPayment ptPayment) {
        looseReservations.add(ptPayment);
    }

    public ArrayList<PtPayment> getLooseReservations(){
        return looseReservations;
    }

    /**
     * Creates the list for a type on first use, so payments of one type build up in insertion
     * order.
     */
    public void addOtherReservation(Integer typePeriod, PtPayment ptPayment) {
        if(!otherReservations.containsKey(typePeriod)){
            otherReservations.put(typePeriod, new ArrayList<>());
        }
        otherReservations.get(typePeriod).add(ptPayment);
    }

    /**
     * Returns null for a type that never got a reservation, and otherwise the live list.
     */
    public ArrayList<PtPayment> getOtherReservations(Integer typePeriod){
        return otherReservations.get(typePeriod);
    }

}
