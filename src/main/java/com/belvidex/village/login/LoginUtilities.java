package com.belvidex.village.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.settings.SettingsFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtilities {

    public static TrainingPlanInfo lastOpenPlan = null;
    public static TrainingPlanInfo planToNotify = null;

    public static Integer hourToClosePlans = 24;
    public static Integer canEditAccount = 1;

    public static Integer fk_idTipoPlanoTreinoToOpen = null;
    public static Integer fk_idPlanoTreinoToOpen = null;
    public static String planoOpen = null;
    public static String observacoesToOpen = null;
    public static String planoTreinodata_registoToOpen = null;
    public static String idClientesHistoricoTreinosAtividadesGrupoToOpen = null;

    public static Integer idHistoricoPlanoAlimentar = 0;
    public static Integer idTiposPlanoAlimentar = null;
    public static Integer fk_idOpcoesRefeicoes = 0;
    public static String descricaoOpcao = "";
    public static Integer fk_idPlanoAlimentar = 0;
    public static String planoAlimentarDataRegisto = "";

    static LayoutUtilities.CustomDialog dialog;

    public static HashMap<Integer, Manager> allManagers = new HashMap<>();

    public interface LoginResult {
        void success(String Title, String Message);

        void error(String Title, String Message);

        void updateApp();
    }

    public static void loginUser(final Activity activity, final SharedPreferences prefs, String username, String password, final LoginResult resultInterface) {

        lastOpenPlan = null;
        allManagers  = new HashMap<>();

        fk_idTipoPlanoTreinoToOpen = null;
        fk_idPlanoTreinoToOpen = null;
        planoOpen = null;
        observacoesToOpen = null;
        planoTreinodata_registoToOpen = null;
        idClientesHistoricoTreinosAtividadesGrupoToOpen = null;

        descricaoOpcao = "";
        idHistoricoPlanoAlimentar = 0;
        idTiposPlanoAlimentar = null;
        fk_idOpcoesRefeicoes = 0;
        fk_idPlanoAlimentar = 0;

        final SharedPreferences.Editor editorPrefs = prefs.edit();

        AccessTokenUtilities.maxRequest = 0;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("username", username);
            jsonParams.put("password", password);
            jsonParams.put("typeOS", 6);
            jsonParams.put("deviceID", prefs.getString("notificationToken", ""));
            jsonParams.put("newVersion", 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = "";

        RestClient.postJson(activity, Constants.BASE_URL, "apiUsers.php?method=loginUserClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String courseDownloadedData = "";
                try {
                    courseDownloadedData = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject completeFile;

                try {
                    completeFile = new JSONObject(courseDownloadedData);

                    int s = Integer.parseInt(completeFile.getString("successLoginUserClient"));

                    if (s == 1) {

                        JSONArray getClientManagers = completeFile.getJSONArray("getClientManagers");

                        for (int i = 0; i < getClientManagers.length(); i++) {
                            JSONObject manager = getClientManagers.getJSONObject(i);

                            if(manager.getString("fk_numFuncionario").equals("null")){
                                continue;
                            }

                            allManagers.put(
                                    manager.getInt("fk_idAreaResponsavel"),
                                    new Manager(
                                            manager.getInt("fk_idAreaResponsavel"),
                                            manager.getString("areaResponsabilidade"),
                                            manager.getInt("fk_numFuncionario"),
                                            manager.getString("nickname")
                                    )
                            );

                        }


                        int minVersion = 0;
                        if (completeFile.has("versaoMinima")) {
                            try {
                                minVersion = Integer.parseInt(completeFile.getString("versaoMinima"));
                            } catch (NumberFormatException e) {
                                // an unparsable minimum version disables the check
                            }
                        }

                        int versionCode;
                        try {
                            versionCode = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            versionCode = 0;
                        } catch (NumberFormatException e) {
                            versionCode = 0;
                        }

                        if (versionCode < minVersion) {
                            resultInterface.updateApp();
                            return;
                        }


                        if(completeFile.has("hourToClosePlans")){
                            hourToClosePlans = completeFile.getInt("hourToClosePlans");
                        }

                        if(completeFile.has("canEditAccount")){
                            canEditAccount = completeFile.getInt("canEditAccount");
                        }

                        if(completeFile.has("openPlan")){
                            JSONObject openPlan = completeFile.getJSONObject("openPlan");

                            fk_idTipoPlanoTreinoToOpen = openPlan.getInt("fk_idTipoPlanoTreino");
                            fk_idPlanoTreinoToOpen = openPlan.getInt("fk_idPlanoTreino");
                            planoOpen = openPlan.getString("nome");
                            observacoesToOpen = openPlan.getString("observacoes");
                            planoTreinodata_registoToOpen = openPlan.getString("data_registo");
                            idClientesHistoricoTreinosAtividadesGrupoToOpen = openPlan.getString("idClientesHistoricoTreinosAtividadesGrupo");

                        }

                        if (completeFile.has("lastOpenPlan")) {
                            JSONObject scheduleJson = completeFile.getJSONObject("lastOpenPlan");

                            String professor = scheduleJson.getString("Professor");
                            if (professor.equals("null")) professor = "Meu";

                            int imgResId = activity.getResources().getIdentifier("tp1", "drawable", activity.getPackageName());

                            lastOpenPlan = new TrainingPlanInfo(
                                    Integer.valueOf(scheduleJson.getInt("id_planoTreino")),
                                    Integer.valueOf(scheduleJson.getInt("fk_idTipoPlanoTreino")),
                                    professor,
                                    Integer.valueOf(scheduleJson.getInt("numEsquema")),
                                    scheduleJson.getString("objectivo"),
                                    Integer.valueOf(scheduleJson.getInt("idObjetivo")),
                                    scheduleJson.getString("inicio"),
                                    scheduleJson.getString("fim"),
                                    Integer.valueOf(scheduleJson.getInt("frequencia")),
                                    Integer.valueOf(scheduleJson.getInt("peso")),
                                    Integer.valueOf(scheduleJson.getInt("altura")),
                                    scheduleJson.getString("metodoTreino"),
                                    scheduleJson.getString("modoAplicacao"),
                                    scheduleJson.getString("tipoTrabalhoMuscular"),
                                    scheduleJson.getString("intensidade"),
                                    scheduleJson.getString("observacoes"),
                                    scheduleJson.getInt("lido") == 1
                            );

                            lastOpenPlan.descricaoTipoPlano = scheduleJson.getString("descricaoTipoPlano");
                            lastOpenPlan.imgResource = imgResId;
                        }


                        if (completeFile.has("planToNotify")) {
                            JSONObject scheduleJson = completeFile.getJSONObject("planToNotify");

                            String professor = scheduleJson.getString("Professor");
                            if (professor.equals("null")) professor = "Meu";

                            int imgResId = activity.getResources().getIdentifier("tp1", "drawable", activity.getPackageName());

                            planToNotify = new TrainingPlanInfo(
                                    Integer.valueOf(scheduleJson.getInt("id_planoTreino")),
                                    Integer.valueOf(scheduleJson.getInt("fk_idTipoPlanoTreino")),
                                    professor,
                                    Integer.valueOf(scheduleJson.getInt("numEsquema")),
                                    scheduleJson.getString("objectivo"),
                                    Integer.valueOf(scheduleJson.getInt("idObjetivo")),
                                    scheduleJson.getString("inicio"),
                                    scheduleJson.getString("fim"),
                                    Integer.valueOf(scheduleJson.getInt("frequencia")),
                                    Integer.valueOf(scheduleJson.getInt("peso")),
                                    Integer.valueOf(scheduleJson.getInt("altura")),
                                    scheduleJson.getString("metodoTreino"),
                                    scheduleJson.getString("modoAplicacao"),
                                    scheduleJson.getString("tipoTrabalhoMuscular"),
                                    scheduleJson.getString("intensidade"),
                                    scheduleJson.getString("observacoes"),
                                    false);

                            planToNotify.descricaoTipoPlano = scheduleJson.getString("descricaoTipoPlano");
                            planToNotify.imgResource = imgResId;
                            planToNotify.message = scheduleJson.getString("message");
                        }

                        if (completeFile.has("openFoodPlan")) {
                            JSONObject scheduleJson = completeFile.getJSONObject("openFoodPlan");

                            idHistoricoPlanoAlimentar = ((!scheduleJson.getString("idHistoricoPlanoAlimentar").equals("null")) ? (scheduleJson.getInt("idHistoricoPlanoAlimentar")) : 0);
                            idTiposPlanoAlimentar = ((!scheduleJson.getString("fk_idTiposPlanoAlimentar").equals("null")) ? (scheduleJson.getInt("fk_idTiposPlanoAlimentar")) : null);
                            fk_idOpcoesRefeicoes = ((!scheduleJson.getString("fk_idOpcoesRefeicoes").equals("null")) ? (scheduleJson.getInt("fk_idOpcoesRefeicoes")) : 0);
                            fk_idPlanoAlimentar = ((!scheduleJson.getString("fk_idPlanoAlimentar").equals("null")) ? (scheduleJson.getInt("fk_idPlanoAlimentar")) : 0);

                            descricaoOpcao = ((!scheduleJson.getString("descricao").equals("null")) ? (scheduleJson.getString("descricao")) : "");
                            planoAlimentarDataRegisto = ((!scheduleJson.getString("dataRegisto").equals("null")) ? (scheduleJson.getString("dataRegisto")) : "");
                        }

                        JSONArray menuTitles = new JSONArray();
                        if (completeFile.has("getMobileMenuTitles")) {
                            menuTitles = completeFile.getJSONArray("getMobileMenuTitles");
                        }

                        MenuTitles.menuToShow.clear();
                        MenuTitles.menuToShowFav.clear();
                        MenuTitles.menuToShowIds.clear();

                        for (int i = 0; i < menuTitles.length(); i++) {

                            JSONObject titleJson = menuTitles.getJSONObject(i);
                            if (titleJson.getString("tagAndroid").equals("title_qr_code")) {
                                MenuTitles.hasQrCode = true;
                                MenuTitles.qrCodeLink = titleJson.getString("webViewLink");
                                MenuTitles.qrCodeDesc = titleJson.getString("descricao");
                                continue;
                            }

                            MenuTitles.updateTitle(
                                    titleJson.getString("tagAndroid"),
                                    titleJson.getString("descricao"),
                                    titleJson.getString("webViewLink"),
                                    titleJson.getString("iconName")
                            );

                            if (titleJson.getInt("active") == 1) {
                                MenuTitles.menuToShow.add(titleJson.getString("descricao"));
                                MenuTitles.menuToShowIds.add(titleJson.getInt("idTituloOpcoesMenuMobile"));

                                if (!titleJson.getString("favorito").equals("null") && !titleJson.getString("favorito").equals("")) {
                                    MenuTitles.menuToShowFav.add(titleJson.getInt("favorito"));
                                } else {
                                    MenuTitles.menuToShowFav.add(9999);
                                }
                            }

                            if (titleJson.getInt("showNPSInquiry") == 1) {
                                MenuTitles.menuThatShowNps.add(titleJson.getString("descricao"));
                            }
                        }


                        if (completeFile.has("questionariosNPS")) {
                            JSONObject npsJson = completeFile.getJSONObject("questionariosNPS");
                            prefs.edit().putInt("idQuestionariosNPS", npsJson.getInt("idQuestionarios")).apply();
                            prefs.edit().putInt("idTipoQuestionarioNPS", npsJson.getInt("idTipoQuestionario")).apply();
                        } else {
                            prefs.edit().remove("idQuestionariosNPS").apply();
                            prefs.edit().remove("idTipoQuestionarioNPS").apply();
                        }

                        if (completeFile.has("openNPSOnLogin")) {
                            prefs.edit().putInt("openNPSOnLogin", completeFile.getInt("openNPSOnLogin")).apply();
                        } else {
                            prefs.edit().putInt("openNPSOnLogin", 0).apply();
                        }


                        editorPrefs.putString("accessToken", completeFile.getString("token"));

                        Log.d("RESTCLIENT", "accessToken received");

                        ConstantsNew.identificadorProzizNovo = completeFile.getJSONObject("getSupplementationType").getString("identificadorProzisNovo");
                        ConstantsNew.serchPattern = completeFile.getJSONObject("getSupplementationType").getString("searchPattern");

                        try {
                            if (completeFile.has("socialNetworks")) {
                                JSONObject socialNetworksJson = completeFile.getJSONObject("socialNetworks");

                                if (socialNetworksJson.has("followName"))
                                    SettingsFragment.followName = socialNetworksJson.getString("followName");

                                if (socialNetworksJson.has("facebook"))
                                    SettingsFragment.facebook = socialNetworksJson.getString("facebook");

                                if (socialNetworksJson.has("linkedin"))
                                    SettingsFragment.linkedin = socialNetworksJson.getString("linkedin");

                                if (socialNetworksJson.has("instagram"))
                                    SettingsFragment.instagram = socialNetworksJson.getString("instagram");
                            }
                        }catch (Exception e){

                        }


                        JSONArray loginUserClient = completeFile.getJSONArray("loginUserClient");

                        for (int i = 0; i < loginUserClient.length(); i++) {
                            JSONObject loginUserClientJson = loginUserClient.getJSONObject(i);

                            editorPrefs.putString("numSocio", loginUserClientJson.getString("numSocio"));
                            editorPrefs.putString("email", loginUserClientJson.getString("email"));
                            editorPrefs.putString("nome", loginUserClientJson.getString("nome"));
                            editorPrefs.putString("sexo", loginUserClientJson.getString("sexo"));
                            editorPrefs.putString("idade", loginUserClientJson.getString("idade"));
                            editorPrefs.putString("numeroTelemovel", loginUserClientJson.getString("numeroTelemovel"));
                            editorPrefs.putString("dataNascimentoCompleta", loginUserClientJson.getString("dataDeNascimentoCompleta"));
                            editorPrefs.putString("gestorClienteMenu", loginUserClientJson.getString("gestorCliente"));
                            editorPrefs.putString("numGestorCliente", loginUserClientJson.getString("numGestorCliente"));
                            editorPrefs.putString("fk_idStatusClientes", loginUserClientJson.getString("fk_idStatusClientes"));

                            String numberUnreadNotifications = loginUserClientJson.getString("numberUnreadNotifications");
                            String numUnreadedInquiries = loginUserClientJson.getString("numUnreadedInquiries");
                            String numUnreadedPlans = loginUserClientJson.getString("countUnReaded");

                            if (Integer.parseInt(numberUnreadNotifications) > 99) {
                                editorPrefs.putString("numNotificacoes", "99+");
                            } else {
                                editorPrefs.putString("numNotificacoes", numberUnreadNotifications);
                            }

                            if (Integer.parseInt(numUnreadedInquiries) > 99) {
                                editorPrefs.putString("numInquiries", "99+");
                            } else {
                                editorPrefs.putString("numInquiries", numUnreadedInquiries);
                            }

                            if (Integer.parseInt(numUnreadedPlans) > 99) {
                                editorPrefs.putString("numUnreadedPlans", "99+");
                            } else {
                                editorPrefs.putString("numUnreadedPlans", numUnreadedPlans);
                            }

                            editorPrefs.putString("shareLink", loginUserClientJson.getString("linkPartilha"));
                            editorPrefs.putString("shareLinkMsg", loginUserClientJson.getString("linkPartilhaMensagem"));

                            if(!prefs.contains("preDefinedGymForReserves")){
                                prefs.edit().putInt("preDefinedGymForReserves", loginUserClientJson.getInt("fk_idGinasio")).apply();
                            }
                        }

                        editorPrefs.putString("username", username);
                        editorPrefs.putString("password", password);
                        Constants.updateGymNamePassword(activity, username, password);
                        editorPrefs.apply();

                        resultInterface.success("", "");

                    } else {
                        String title = activity.getString(R.string.login_labels_13);

                        if (completeFile.has("title")) {
                            title = completeFile.getString("title");
                        }

                        String msg = activity.getString(R.string.login_labels_14);

                        // without a server message the title is shown instead
                        String errorText = title;
                        if (completeFile.has("message")) {
                            errorText = completeFile.getString("message");
                        }

                        resultInterface.error(errorText, msg);
                    }

                } catch (JSONException e) {
                    resultInterface.error(activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                resultInterface.error(activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
            }
        });
    }

    public static class Manager {

        public int fk_idAreaResponsavel;
        public String areaResponsabilidade;
        public int fk_numFuncionario;
        public String nickname;

        public Manager(int fk_idAreaResponsavel, String areaResponsabilidade, int fk_numFuncionario, String nickname) {
            this.fk_idAreaResponsavel = fk_idAreaResponsavel;
            this.areaResponsabilidade = areaResponsabilidade;
            this.fk_numFuncionario = fk_numFuncionario;
            this.nickname = nickname;
        }
    }


    public static void showUpdateMessage(final Activity activity) {

        ArrayList<String> buttonTexts = new ArrayList<>();
        buttonTexts.add(activity.getString(R.string.update));
        buttonTexts.add(activity.getString(R.string.cancel));

        ArrayList<Integer> buttonBackgrounds = new ArrayList<>();
        buttonBackgrounds.add(R.drawable.solid_button_background_red);
        buttonBackgrounds.add(R.drawable.solid_button_background_black);

        ArrayList<View.OnClickListener> buttonFunctions = new ArrayList<>();
        buttonFunctions.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore(activity);

                if (dialog != null) {
                    dialog.hideDialog();
                }
            }
        });
        buttonFunctions.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.hideDialog();
                }
            }
        });

        dialog = new LayoutUtilities.CustomDialog(
                activity,
                activity.getString(R.string.warning),
                activity.getString(R.string.update_utilities_1),
                buttonTexts,
                buttonBackgrounds,
                buttonFunctions);

        dialog.setNotDismissable();
        dialog.showDialog();
    }


    public static void openStore(final Context context) {
        try {
            String url = "market://details?id=" + context.getPackageName();
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            context.startActivity(webIntent);
        } catch (Exception e) {
            String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            context.startActivity(webIntent);
        }
    }
}
