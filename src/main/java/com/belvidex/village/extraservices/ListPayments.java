/*
 * Keeps a shared map from a period id to its payments; getSingletonInstance creates it lazily and
 * removeSingletonInstance drops it. An id must be registered with addPeriod before addPayment is
 * called for it.
 */
package com.belvidex.village.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

public class ListPayments {

    private static ListPayments singletonInstance;
    private HashMap<Integer, ArrayList<PtPayment>> payments;

    public ListPayments() {
        payments = new HashMap<>();
    }

    public static ListPayments getSingletonInstance() {
        if(singletonInstance == null) {
            singletonInstance = new ListPayments();
        }
        return singletonInstance;
    }

    public static void removeSingletonInstance(){
        singletonInstance = null;
    }

    /**
     * Always puts a new empty list, so registering an id again discards its earlier payments.
     */
    public void addPeriod(Integer idClientesPeriodosSessoes) {
        payments.put(idClientesPeriodosSessoes, new ArrayList<>());
    }

    /**
     * For an id never added, get returns null and the add throws NullPointerException.
     */
    public void addPayment(Integer idClientesPeriodosSessoes, PtPayment ptPayment) {
        payments.get(idClientesPeriodosSessoes).add(ptPayment);
    }

    public ArrayList<PtPayment> getPayments(Integer idClientesPeriodosSessoes){
        if(payments.containsKey(idClientesPeriodosSessoes)){
            return payments.get(idClientesPeriodosSessoes);
        } else return null;
    }

}
