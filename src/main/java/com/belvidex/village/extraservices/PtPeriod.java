/*
 * Holds one booking period with its yyyy-MM-dd start and end dates, active flag, period type and
 * counters, and orders periods by start date for sorting.
 */
package com.belvidex.village.extraservices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtPeriod implements Comparable<PtPeriod> {
    public Integer idClientesPeriodosSessoes;
    public Integer active;
    public String dataInicial;
    public String dataFinal;
    /**
     * The constructor always overwrites this default of 1; the session, reservation and inactive
     * counters start at 0 and the constructor does not set them.
     */
    public Integer numTotalPagamentos = 1;

    public Integer totalSessions = 0;
    public Integer totalReservations = 0;
    public Integer totalInactive = 0;
    public Integer fk_idTipoPeriodoReserva;

    public PtPeriod(Integer idClientesPeriodosSessoes, String dataInicial, String dataFinal,
                    Integer active, Integer fk_idTipoPeriodoReserva, Integer numTotalPagamentos) {
        this.idClientesPeriodosSessoes = idClientesPeriodosSessoes;
        this.dataInicial = dataInicial;
        this.dataFinal = dataFinal;
        this.active = active;
        this.fk_idTipoPeriodoReserva = fk_idTipoPeriodoReserva;
        this.numTotalPagamentos = numTotalPagamentos;
    }

    // Orders periods by start date, latest first.
    @Override
    public int compareTo(PtPeriod ptPeriod) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dataIni, paymentDataIni;
        // If either start date fails to parse, both sides fall back to the current time, so the
        // order no longer follows the date that did parse.
        try {
            dataIni = simpleDateFormat.parse(dataInicial);
            paymentDataIni = simpleDateFormat.parse(ptPeriod.dataInicial);
        } catch (ParseException e) {
            dataIni = new Date();
            paymentDataIni = new Date();
        }

        // Equal start dates compare as 0.
        return paymentDataIni.compareTo(dataIni);
    }
}
