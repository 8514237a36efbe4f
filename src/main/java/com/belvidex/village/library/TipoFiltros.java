/*
 * Describes one filter type by id, label and table name; the result text starts empty and the
 * filter starts inactive.
 */
package com.belvidex.village.library;

public class TipoFiltros {

    public String descricao;
    public int idTiposFiltro;
    public String tableName;
    public String filterResult = "";
    public Boolean active = false;

    public TipoFiltros(int idTiposFiltro, String descricao, String tableName){
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
    }
}
