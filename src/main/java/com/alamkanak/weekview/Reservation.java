package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.Comparator;

/**
 * What a week view event stands for: a block of the gym room with its occupancy, a trainer slot
 * or availability block, or a trainer session request as the server lists it. state is the code
 * the screens branch on.
 */
public class Reservation {

    /**
     * Each constructor fills only its own fields; the rest stay 0 or null, so state is 0 for an
     * availability block and startOriginal and endOriginal are never set here.
     */
    public Calendar start, end, regist, startOriginal, endOriginal;
    public int state, duration, id, idDuration, idReservation, fk_numSocio, fk_numFuncionario;
    public int idTarefas, statusTarefas, fk_idTarefas;
    /** Places taken (a room block), or requests merged into the event (a trainer slot). */
    public int nReservations;
    /** Capacity of a room block. */
    public int maxReservations;
    public boolean definitive;
    public String nickname;
    /** The count of requests that overlap it, as the screens show and parse it; none counted yet is "0". */
    private String frequency = "0";

    /**
     * Sorts earliest start first; every reservation compared needs a start, as a null one throws
     * NullPointerException.
     */
    public static Comparator<Reservation> orderByStart = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation r1, Reservation r2) {
            return r1.start.compareTo(r2.start);
        }
    };

    /**
     * Only the request constructor sets regist, so sort only trainer session requests with this.
     */
    public static Comparator<Reservation> orderByRegist = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation r1, Reservation r2) {
            return r1.regist.compareTo(r2.regist);
        }
    };

    /**
     * A block of the gym room, or one of the member's own reservations in it.
     */
    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int maxReservations, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.maxReservations = maxReservations;
        this.state = state;
    }

    /**
     * A trainer session request: its id, when it was made, its time, duration, state, member and
     * trainer.
     */
    public Reservation(int id, Calendar regist, Calendar start, Calendar end, int idDuration, int duration, int state, int fk_numSocio, int fk_numFuncionario) {
        this.id = id;
        // For a request, idReservation always equals id.
        this.idReservation = id;
        this.regist = regist;
        this.start = start;
        this.end = end;
        this.idDuration = idDuration;
        this.duration = duration;
        this.state = state;
        this.fk_numSocio = fk_numSocio;
        this.fk_numFuncionario = fk_numFuncionario;
    }

    /**
     * A trainer slot of one duration.
     */
    public Reservation(Calendar start, Calendar end, int duration, int state, int idDuration) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
        this.idDuration = idDuration;
    }

    /**
     * A trainer's whole availability block, under the id of its schedule entry.
     */
    public Reservation(Integer id, Calendar start, Calendar end, int duration, int idDuration) {
        // id is unboxed into an int field, so a null id throws NullPointerException.
        this.id = id;
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.idDuration = idDuration;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
}
