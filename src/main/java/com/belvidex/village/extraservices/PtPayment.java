/*
 * Holds one session payment or reservation as public fields. compareTo orders payments by
 * yyyy-MM-dd HH:mm:ss registration date, earliest first, and breaks ties by session date, latest
 * first. The full constructor fills every stored field; the two short ones build a record from
 * session details only, one with a duration and one with a reservation option description.
 */
package com.belvidex.village.extraservices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtPayment implements Comparable<PtPayment> {
    public Integer idPagamentoSessoes;
    public Integer fk_idClientesPeriodosSessoes;
    public Integer duracao;
    public Integer numFuncionarioAtribuidorSessao;
    public String dataRegisto;
    public String estado;
    public String dataSessao;
    public Integer idProfSessao;
    public String profSessao;
    public String dataInativacao;
    public Integer transation;
    /**
     * These stay null unless the full constructor sets them.
     */
    public String previousPeriod = null;
    public String sentTo = null;
    public String descricaoOpcaoReserva;
    
    public PtPayment(Integer idPagamentoSessoes, Integer fk_idClientesPeriodosSessoes, Integer duracao,
                     Integer numFuncionarioAtribuidorSessao, String dataRegisto, String estado,
                     String dataSessao, Integer idProfSessao, String profSessao, String dataInativacao,
                     Integer transation, String previousPeriod, String sentTo) {
        this.idPagamentoSessoes = idPagamentoSessoes;
        this.fk_idClientesPeriodosSessoes = fk_idClientesPeriodosSessoes;
        this.duracao = duracao;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.dataRegisto = dataRegisto;
        this.estado = estado;
        this.dataSessao = dataSessao;
        this.idProfSessao = idProfSessao;
        this.profSessao = profSessao;
        this.dataInativacao = dataInativacao;
        this.transation = transation;
        this.previousPeriod = previousPeriod;
        this.sentTo = sentTo;
    }
    
    /**
     * Leaves the id fields and transation null. The registration date is copied from the session
     * date so compareTo has one to parse, and dataInativacao holds the text "null", not a null
     * reference.
     */
    public PtPayment(Integer duracao, Integer numFuncionarioAtribuidorSessao,
                     Integer idProfSessao, String estado, String profSessao, String dataSessao) {
        this.duracao = duracao;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.idProfSessao = idProfSessao;
        this.estado = estado;
        this.profSessao = profSessao;
        this.dataSessao = dataSessao;
        this.dataRegisto = dataSessao;
        this.dataInativacao = "null";
    }

    /**
     * Same as the duration constructor, except that it stores the option description and leaves
     * duracao null.
     */
    public PtPayment(String descricaoOpcaoReserva, Integer numFuncionarioAtribuidorSessao,
                         Integer idProfSessao, String estado, String profSessao, String dataSessao) {
        this.descricaoOpcaoReserva = descricaoOpcaoReserva;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.idProfSessao = idProfSessao;
        this.estado = estado;
        this.profSessao = profSessao;
        this.dataSessao = dataSessao;
        this.dataRegisto = dataSessao;
        this.dataInativacao = "null";
    }

    @Override
    public int compareTo(PtPayment ptPayment) {
        // A date that does not parse is replaced by the current time, so that payment sorts as if
        // it were registered now.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dataReg, dataSes, paymentDateReg, paymentDateSes;
        // Example: two payments registered in the same second are ordered with the later session
        // first; otherwise the earlier registration comes first.
        try {
            dataReg = simpleDateFormat.parse(dataRegisto);
        } catch (ParseException e) {
            dataReg = new Date();
        }
        try {
            dataSes = simpleDateFormat.parse(dataSessao);
        } catch (ParseException e) {
            dataSes = new Date();
        }
        try {
            paymentDateReg = simpleDateFormat.parse(ptPayment.dataRegisto);
        } catch (ParseException e) {
            paymentDateReg = new Date();
        }
        try {
            paymentDateSes = simpleDateFormat.parse(ptPayment.dataSessao);
        } catch (ParseException e) {
            paymentDateSes = new Date();
        }

        // Returns 0 only when both the registration and session dates are equal.
        return dataReg.equals(paymentDateReg) ? paymentDateSes.compareTo(dataSes) : dataReg.compareTo(paymentDateReg);
    }
}
