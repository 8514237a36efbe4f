package com.belvidex.village.library;

import android.content.Context;

import com.belvidex.village.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main menu as configured at login. The title_* fields hold the text of each built-in
 * entry: the login screen sets them from the string resources, and updateTitle replaces them
 * with the names the server sends, so MainActivity picks a screen by comparing a menu title with
 * these fields. The lists hold the active entries in server order, index by index.
 */
public class MenuTitles {

    /**
     * Static and null until the login screen sets them; a null field never matches a title,
     * because equals(null) is false.
     */
    public static String title_gamification;
    public static String title_Plano_Treino;
    public static String title_marcacoes;
    public static String title_Metas;
    public static String title_Notifications;
    public static String title_Avaliacao_Fisica;
    public static String title_Mapa_de_Aulas;
    public static String title_Mapa_de_Aulas_fav;
    public static String title_Lista_Suplementacao;
    public static String title_Plano_Alimentar;
    public static String title_Lista_Compras;
    public static String title_info_pt;
    public static String title_disp_pt;
    public static String title_inquiries;
    public static String title_Definições;
    public static String title_Sair;
    public static String title_Content;
    public static String title_Content_Fav;
    public static String title_ShareApp;
    public static String title_regists;

    /**
     * Titles of the active entries; empty until a login fills it (MainActivity logs out when it
     * is empty).
     */
    public static ArrayList<String> menuToShow = new ArrayList<>();
    /**
     * Bottom-bar position of the entry at the same index of menuToShow; 9999 puts it in the home
     * grid instead.
     */
    public static ArrayList<Integer> menuToShowFav = new ArrayList<>();
    /**
     * Server id (idTituloOpcoesMenuMobile) of the entry at the same index of menuToShow.
     */
    public static ArrayList<Integer> menuToShowIds = new ArrayList<>();
    /**
     * Titles of the entries that show the NPS inquiry.
     */
    public static ArrayList<String> menuThatShowNps = new ArrayList<>();
    /**
     * Title of each server-defined entry to the page it opens in a web view.
     */
    public static HashMap<String, String> extraTitleLinks = new HashMap<>();

    public static boolean hasQrCode = false;
    public static String qrCodeLink;
    public static String qrCodeDesc;

    /**
     * Icon name that the server gave to each title.
     */
    private static HashMap<String, String> iconNames = new HashMap<>();

    /**
     * Applies one menu entry sent by the server. A known tag (the name of a title_* field) renames
     * that built-in entry to descricao. Any other tag with a webViewLink becomes an entry that
     * opens the link. The icon name is kept for entries without a built-in icon.
     */
    public static void updateTitle(String tagAndroid, String descricao, String webViewLink, String iconName) {
        // tagAndroid must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (tagAndroid) {
            case "title_gamification": title_gamification = descricao; break;
            case "title_Plano_Treino": title_Plano_Treino = descricao; break;
            case "title_marcacoes": title_marcacoes = descricao; break;
            case "title_Metas": title_Metas = descricao; break;
            case "title_Notifications": title_Notifications = descricao; break;
            case "title_Avaliacao_Fisica": title_Avaliacao_Fisica = descricao; break;
            case "title_Mapa_de_Aulas": title_Mapa_de_Aulas = descricao; break;
            case "title_Mapa_de_Aulas_fav": title_Mapa_de_Aulas_fav = descricao; break;
            case "title_Lista_Suplementacao": title_Lista_Suplementacao = descricao; break;
            case "title_Plano_Alimentar": title_Plano_Alimentar = descricao; break;
            case "title_Lista_Compras": title_Lista_Compras = descricao; break;
            case "title_info_pt": title_info_pt = descricao; break;
            case "title_disp_pt": title_disp_pt = descricao; break;
            case "title_inquiries": title_inquiries = descricao; break;
            case "title_Definições": title_Definições = descricao; break;
            case "title_Sair": title_Sair = descricao; break;
            case "title_Content": title_Content = descricao; break;
            case "title_Content_Fav": title_Content_Fav = descricao; break;
            case "title_ShareApp": title_ShareApp = descricao; break;
            case "title_regists": title_regists = descricao; break;
            default:
                // The text "null" counts as no link, so such an unknown tag adds no entry.
                if (webViewLink != null && !webViewLink.equals("") && !webViewLink.equals("null")) {
                    // Keyed by the title, so two entries with the same descricao keep the last
                    // link. A known tag never adds a link, even when it has one.
                    extraTitleLinks.put(descricao, webViewLink);
                }
                break;
        }
        // Recorded for every entry, known or not, under the new title; a later entry with the same
        // title replaces the icon name.
        iconNames.put(descricao, iconName);
    }

    /**
     * Icons of a menu entry: [0] in the home grid, [1] in the bottom bar or settings list while
     * selected, [2] there while not selected. A server-defined entry uses the drawable named by
     * its icon name (and that name plus "_ina" when not selected) where one exists, else the
     * generic link icons. Null for a title that is neither built in nor a link.
     */
    public static int[] getIconsByTitle(Context context, String title) {
        // Built-in titles are checked first, so a server entry whose title equals a built-in title
        // gets the built-in icons.
        if (title == null) {
            return null;
        } else if (title.equals(title_Plano_Treino)) {
            return icons(R.drawable.menu_plano_treino, R.drawable.menu_plano_treino_ina);
        } else if (title.equals(title_marcacoes)) {
            return icons(R.drawable.menu_marcacoes, R.drawable.menu_marcacoes_ina);
        } else if (title.equals(title_Metas)) {
            return icons(R.drawable.menu_metas, R.drawable.menu_metas_ina);
        } else if (title.equals(title_Notifications)) {
            return icons(R.drawable.menu_notifications, R.drawable.menu_notifications_ina);
        } else if (title.equals(title_Avaliacao_Fisica)) {
            return icons(R.drawable.menu_avaliacao_fisica, R.drawable.menu_avaliacao_fisica_ina);
        } else if (title.equals(title_Mapa_de_Aulas) || title.equals(title_Mapa_de_Aulas_fav)) {
            return icons(R.drawable.menu_mapa_aulas, R.drawable.menu_mapa_aulas_ina);
        } else if (title.equals(title_Lista_Suplementacao)) {
            return icons(R.drawable.menu_suplementacao, R.drawable.menu_suplementacao_ina);
        } else if (title.equals(title_Plano_Alimentar)) {
            return icons(R.drawable.menu_plano_alimentar, R.drawable.menu_plano_alimentar_ina);
        } else if (title.equals(title_Lista_Compras)) {
            return icons(R.drawable.menu_lista_compras, R.drawable.menu_lista_compras_ina);
        } else if (title.equals(title_info_pt)) {
            return icons(R.drawable.menu_info_pt, R.drawable.menu_info_pt_ina);
        } else if (title.equals(title_disp_pt)) {
            return icons(R.drawable.menu_disp_pt, R.drawable.menu_disp_pt_ina);
        } else if (title.equals(title_inquiries)) {
            return icons(R.drawable.menu_inquiries, R.drawable.menu_inquiries_ina);
        } else if (title.equals(title_Definições)) {
            return icons(R.drawable.menu_definicoes, R.drawable.menu_definicoes_ina);
        } else if (title.equals(title_Sair)) {
            return icons(R.drawable.menu_sair, R.drawable.menu_sair_ina);
        } else if (title.equals(title_Content) || title.equals(title_Content_Fav)) {
            return icons(R.drawable.menu_content, R.drawable.menu_content_ina);
        } else if (title.equals(title_ShareApp)) {
            return icons(R.drawable.menu_share_app, R.drawable.menu_share_app_ina);
        } else if (title.equals(title_regists)) {
            return icons(R.drawable.menu_regists, R.drawable.menu_regists_ina);
        } else if (title.equals(title_gamification)) {
            return icons(R.drawable.menu_gamification, R.drawable.menu_gamification_ina);
        }

        // The icon name is tried before the link icons, so a link entry with a drawable of that
        // name shows it.
        String iconName = iconNames.get(title);
        if (iconName != null && !iconName.equals("") && !iconName.equals("null")) {
            // getIdentifier returns 0 when no drawable has that name, and the generic link icons
            // are then tried.
            int icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (icon != 0) {
                int iconInactive = context.getResources().getIdentifier(iconName + "_ina", "drawable", context.getPackageName());
                // Without an "_ina" drawable the active icon is also used when not selected.
                return icons(icon, iconInactive != 0 ? iconInactive : icon);
            }
        }
        if (extraTitleLinks.containsKey(title)) {
            return icons(R.drawable.menu_link, R.drawable.menu_link_ina);
        }
        return null;
    }

    private static int[] icons(int selected, int notSelected) {
        // The home grid and the selected state always use the same drawable.
        return new int[]{selected, selected, notSelected};
    }
}
