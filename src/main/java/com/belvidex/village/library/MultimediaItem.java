package com.belvidex.village.library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A media content item of the gym (image, video, pdf or audio), as listed by
 * getMediaContentAvailableByNumSocio. It is passed to the details screen as a Serializable.
 */
public class MultimediaItem implements Serializable {

    public int idConteudosMedia;
    /**
     * 1 image, 2 video, 3 pdf, 4 audio.
     */
    private int idTiposMedia;
    public int idCategoriasConteudo;
    public String descricao;
    public String descricaoLonga;
    public String descricaoTipoConteudo;
    /**
     * The start date string sent by the server (dataInicio).
     */
    public String dataRegisto;
    private String link;
    private String linkThumbnail;
    public int duracaoEmSegundos;
    public String nickname;
    public int numFuncionario;
    /**
     * 1 when the member has already opened the item.
     */
    public int visto;
    /**
     * Not a constructor argument. Every new item starts unmarked until setFav is called.
     */
    private boolean fav = false;

    /**
     * The server's fk_ names map to fields without the prefix, and dataInicio is stored as
     * dataRegisto. Every value is kept as given, with no range or null check.
     */
    public MultimediaItem(int idConteudosMedia, int fk_idTiposMedia, int fk_idCategoriasConteudo, String descricao, String descricaoLonga, String descricaoTipoConteudo, String dataInicio, String link, String linkThumbnail, int duracaoEmSegundos, String nickname, int numFuncionario) {
        this.idConteudosMedia = idConteudosMedia;
        this.idTiposMedia = fk_idTiposMedia;
        this.idCategoriasConteudo = fk_idCategoriasConteudo;
        this.descricao = descricao;
        this.descricaoLonga = descricaoLonga;
        this.descricaoTipoConteudo = descricaoTipoConteudo;
        this.dataRegisto = dataInicio;
        this.link = link;
        this.linkThumbnail = linkThumbnail;
        this.duracaoEmSegundos = duracaoEmSegundos;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
    }

    public int getIdTiposMedia() {
        return idTiposMedia;
    }

    /**
     * The link template; the details screen fills its #idConteudosMedia#, #numSocio#, #typeOS#
     * and #token# placeholders.
     */
    public String getLink() {
        return link;
    }

    public String getLinkThumbnail() {
        return linkThumbnail;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    /**
     * An entry of the content filter bars: a media type or a category.
     */
    public static abstract class Filter {
        private int id;
        private String descricao;
        private boolean active = false;

        Filter(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }

        public int getId() {
            return id;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Ids of the child categories; a filter without children gives an empty list.
         */
        public List<Integer> getListIdFilho() {
            // Returns a new list on each call, so adding to the result changes no filter.
            return new ArrayList<>();
        }
    }

    public static class Type extends Filter {
        public Type(int idTiposMedia, String descricao) {
            super(idTiposMedia, descricao);
        }
    }

    /**
     * A content category. A top-level category lists its sub-categories in
     * listIdCategoriasConteudoFilho; the "all" entry of the filter bar has none (null).
     */
    public static class Category extends Filter {
        /**
         * These public fields are set from the same arguments as Filter's private id and
         * descricao. Assigning to them later does not change getId() or getDescricao().
         */
        public int idCategoriasConteudo;
        public String descricao;
        public List<Integer> listIdCategoriasConteudoFilho;

        public Category(int idCategoriasConteudo, String descricao, List<Integer> listIdCategoriasConteudoFilho) {
            super(idCategoriasConteudo, descricao);
            this.idCategoriasConteudo = idCategoriasConteudo;
            this.descricao = descricao;
            this.listIdCategoriasConteudoFilho = listIdCategoriasConteudoFilho;
        }

        @Override
        public List<Integer> getListIdFilho() {
            // A null list (the "all" entry) falls back to an empty list, so callers can loop
            // without a null check. Otherwise the stored list itself is returned, and changes to
            // it show in the category.
            return listIdCategoriasConteudoFilho != null ? listIdCategoriasConteudoFilho : super.getListIdFilho();
        }
    }
}
