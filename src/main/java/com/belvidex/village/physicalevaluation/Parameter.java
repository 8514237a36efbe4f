/*
 * Holds one evaluation variable: its ids, description and question type, optional goal values, and
 * a list of Reg records. The constructor fills the identifying fields and creates an empty list,
 * and addReg appends to it in call order. Goal fields keep their defaults until setHasGoal stores
 * them all at once and sets hasGoal.
 */
package com.belvidex.village.physicalevaluation;

import java.util.ArrayList;

public class Parameter {
    int idVariaveisAvaliacaoFisica;
    String descricao;
    int fk_idGrupoAvaliacaoFisica;
    int fk_idTipoPergunta;
    int itemsToShow = 5;
    boolean hasGoal = false;
    /**
     * Goal strings default to empty rather than null, so reading them before setHasGoal gives an
     * empty string; idMetas alone stays null.
     */
    String abreviatura = "";
    String valorMeta = "";
    String valorMetaDoCliente = "";
    String valorAtualCliente = "";
    String valorCriadoPorCliente = "";
    String minDate = "";
    Integer idMetas;

    ArrayList<Reg> regs;

    public Parameter(int idVariaveisAvaliacaoFisica, String descricao, int fk_idGrupoAvaliacaoFisica, int fk_idTipoPergunta) {
        this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
        this.descricao = descricao;
        this.fk_idGrupoAvaliacaoFisica = fk_idGrupoAvaliacaoFisica;
        this.fk_idTipoPergunta = fk_idTipoPergunta;
        // Created here so addReg never meets a null list.
        regs = new ArrayList<>();
    }

    /**
     * Sets hasGoal and stores the goal fields, including idMetas.
     */
    public void setHasGoal(String abreviatura, String valorMeta, String valorMetaDoCliente, String valorAtualCliente, String valorCriadoPorCliente, Integer idMetas, String minDate){
        hasGoal = true;
        this.abreviatura = abreviatura;
        this.valorMeta = valorMeta;
        this.valorMetaDoCliente = valorMetaDoCliente;
        this.valorAtualCliente = valorAtualCliente;
        this.valorCriadoPorCliente = valorCriadoPorCliente;
        this.idMetas = idMetas;
        this.minDate = minDate;
    }

    public void addReg(Reg r){
        regs.add(r);
    }

    public static class Reg{
        String dataRegisto;
        String resposta;
        String result;
        /**
         * These defaults are always overwritten, since the only constructor assigns both fields.
         */
        int type = 1;
        int idRespostasAvaliacaoFisicaClientes = 0;

        public Reg(String dataRegisto, String resposta, String result, int type, int idRespostasAvaliacaoFisicaClientes){
            this.dataRegisto = dataRegisto;
            this.resposta = resposta;
            this.result = result;
            this.type = type;
            this.idRespostasAvaliacaoFisicaClientes = idRespostasAvaliacaoFisicaClientes;
        }
    }

}
