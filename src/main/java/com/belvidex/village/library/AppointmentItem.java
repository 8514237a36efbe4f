/*
 * Holds one calendar entry whose public fields are filled by one of three constructors: one taking
 * task fields, one taking a history id and plan description, and one for PT sessions, with every
 * field a constructor skips left null. The second and third constructors derive hora_tarefa from a
 * full timestamp, and compareTo orders entries by that time of day alone, so entries built by any
 * constructor can be sorted together.
 */
package com.belvidex.village.library;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppointmentItem implements Comparable<AppointmentItem> {
    // Object properties
    public Integer tipo;
    public String corTarefa;
    public String idTarefas;
    /**
     * Package-private, unlike its neighbours, and set only by the PT-session constructor.
     */
    String idHistoricoPT; //For pt sessions
    public String idStatusConfirmacao;
    public String descricaoStatusConfirmacao;
    public String data_tarefa;
    public String hora_tarefa;
    public String dataFimTarefa; //Hora e Data fimTarefa
    public String duracao; //For pt sessions
    public String data_conclusao;
    public String funcionarioResponsavel;
    public String funcionarioFinalizou;
    public String observacoes;
    public String descricaoTipoTarefa;
    public String dataUltimaAlteracao;
    public String numFuncionario;
    public String fk_idStatusTarefa;
    public String idHistorico;
    public String numEsquema;
    public String nome;
    public String descricaoPlano;
    public String responsavel; //For pt sessions
    public String dataSessao; //For pt sessions
    public String descricaoReserva; //For pt session

    // Constructor
    public AppointmentItem(Integer tipo, String idTarefas, String idStatusConfirmacao, String descricaoStatusConfirmacao,
                           String data_tarefa, String hora_tarefa, String dataFimTarefa, String data_conclusao,
                           String observacoes, String descricaoTipoTarefa, String funcionarioResponsavel,
                           String funcionarioFinalizou, String corTarefa, String dataUltimaAlteracao,
                           String numFuncionario, String fk_idStatusTarefa) {
        super();
        this.tipo = tipo;
        this.idTarefas = idTarefas;
        this.idStatusConfirmacao = idStatusConfirmacao;
        this.descricaoStatusConfirmacao = descricaoStatusConfirmacao;
        this.data_tarefa = data_tarefa;
        this.hora_tarefa = hora_tarefa;
        this.dataFimTarefa = dataFimTarefa;
        this.data_conclusao = data_conclusao;
        this.observacoes = observacoes;
        this.descricaoTipoTarefa = descricaoTipoTarefa;
        this.funcionarioResponsavel = funcionarioResponsavel;
        this.funcionarioFinalizou = funcionarioFinalizou;
        this.corTarefa = corTarefa;
        this.dataUltimaAlteracao = dataUltimaAlteracao;
        this.numFuncionario = numFuncionario;
        this.fk_idStatusTarefa = fk_idStatusTarefa;
    }

    /**
     * Reverses the three dash-separated parts of data_tarefa, so yyyy-MM-dd becomes dd-MM-yyyy;
     * input with fewer than three parts throws ArrayIndexOutOfBoundsException, and parts beyond
     * the third are dropped.
     */
    public AppointmentItem(Integer tipo, String idHistorico, String data_tarefa, String numEsquema,
                           String nome, String dataFimTarefa, String descricaoPlano) {
        super();
        this.tipo = tipo;
        this.idHistorico = idHistorico;
        String[] parts = data_tarefa.split("-");
        String dataEdit = parts[2] + "-" + parts[1] + "-" + parts[0];
        this.data_tarefa = dataEdit;
        this.numEsquema = numEsquema;
        this.nome = nome;
        this.dataFimTarefa = dataFimTarefa;
        this.descricaoPlano = descricaoPlano;

        // Only the time of day of dataFimTarefa is kept: a value ending in 14:30:00 gives
        // hora_tarefa 14:30:00, while text that fails the full pattern gives 00:00:00 instead of
        // an exception.
        SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat MdyFormatHora = new SimpleDateFormat("HH:mm:ss");
        String hora = "";
        Date date = null;
        try {
            date = mdyFormat.parse(dataFimTarefa);
            hora = MdyFormatHora.format(date);
        } catch (ParseException e) {
            hora = "00:00:00";
        }

        this.hora_tarefa = hora;
    }

    /**
     * Splits dataSessao into yyyy-MM-dd for data_tarefa and HH:mm:ss for hora_tarefa, so dates
     * from this constructor keep year-first order, unlike the plan-history constructor; on a parse
     * failure data_tarefa stays null while the time falls back to 00:00:00.
     */
    public AppointmentItem(Integer tipo, String idHistoricoPT, String responsavel, String dataSessao,
                           String duracao, String descricaoReserva) {
        super();
        this.tipo = tipo;
        this.idHistoricoPT = idHistoricoPT;
        this.dataSessao = dataSessao;
        this.responsavel = responsavel;
        this.duracao = duracao;
        this.descricaoReserva = descricaoReserva;

        SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat MdyFormatData = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat MdyFormatHora = new SimpleDateFormat("HH:mm:ss");
        String hora = "";
        String data = null;
        Date date = null;
        try {
            date = mdyFormat.parse(dataSessao);
            hora = MdyFormatHora.format(date);
            data = MdyFormatData.format(date);
        } catch (ParseException e) {
            hora = "00:00:00";
            e.printStackTrace();
        }
        this.data_tarefa = data;
        this.hora_tarefa = hora;
    }


    /**
     * Compares only hora_tarefa as a time of day, ignoring the date: 09:00:00 against 14:30:00
     * gives -1. A null or unparseable time on either side yields 0, so such entries count as equal
     * to everything.
     */
    @Override
    public int compareTo(AppointmentItem another) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        if(hora_tarefa == null || another.hora_tarefa == null)
            return 0;

        try {
            Date hora1 = format.parse(hora_tarefa);
            Date hora2 = format.parse(another.hora_tarefa);
            if(hora1.before(hora2))
            {
                return -1;
            }
            // Reached only when hora1 is not before hora2, so anything but equality means later.
            return hora1.equals(hora2) ? 0 : 1;
        } catch (ParseException e) {

        }
        return 0;
    }

}
