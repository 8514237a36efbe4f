/*
 * Gathers app-wide settings: gym name strings, a preferences key, plan class names, service
 * endpoint paths, image folder URLs and tables of fitness reference values. All of these are fixed
 * when the class loads except BASE_URL, which can be reassigned. It also starts the asynchronous
 * gym-name lookup, which sends the club code to a global service. On success or failure, the
 * lookup hides the progress dialog instance and passes either the returned names or empty strings
 * to the four-argument updateGymName.
 */
package com.belvidex.village.library;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constants {




    //AWS S3
    public static final String AMAZON_GYM_NAME = "Village";
    /**
     * All four gym name strings share one value, but BASE_URL lowercases WEB_SERVICES_GYM_NAME
     * while the image URLs use AMAZON_GYM_NAME with its capital letter.
     */
    public static final String WEB_SERVICES_GYM_NAME = "Village";
    public static final String GYM_NAME_SHORT = "Village";
    public static final String GYM_NAME = "Village";
    public static final String PREFS_NAME = "com.virtualgym";

    // Classes container
    public static final String CLASS_PLANO_TREINO_FUNCIONAL = "TreinoFuncional";
    public static final String CLASS_PLANO_MUSCULACAO = "Musculacao";
    /**
     * CLASS_PLANO_ALONGAMENTOS and CLASS_PLANO_CARDIO equal the simple names of the Alongamentos
     * and CardioFitness classes.
     */
    public static final String CLASS_PLANO_ALONGAMENTOS = "Alongamentos";
    public static final String CLASS_PLANO_CARDIO = "CardioFitness";


    /**
     * Read once from the village.baseUrl system property at class load; without it, the default
     * joins https, the lowercased gym name and the service domain, ending in a slash. It is not
     * final, so code may replace it after load.
     */
    public static String BASE_URL = System.getProperty("village.baseUrl", "https://" + Constants.WEB_SERVICES_GYM_NAME.toLowerCase() + ".gymcloud.example/");
    /**
     * These endpoint constants are relative paths carrying a method query parameter, not full
     * URLs.
     */
    public static final String ALL_GYMS_URL = "apiUsers.php?method=getAllGyms";
    public static final String REGIST_URL = "apiUsers.php?method=registClient";
    public static final String VERIFY_STATE_OF_CLIENT = "apiUsers.php?method=verifyStateOfClient";
    public static final String LOGIN_URL_CLIENT = "apiUsers.php?method=loginUserClient";
    public static final String SEND_CODE_TO_CLIENT = "apiUsers.php?method=sendRegisterCodeToClient";
    public static final String FORGOT_PASSWORD_URL = "apiUsers.php?method=generateTokenToRecoverPassword";
    public static final String FORGOT_PASSWORD_WITH_EMAIL_URL = "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail";
    public static final String URL_GET_MEAL_PLAN_NEW = "apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobileNewVersion";
    public static final String URL_GET_ALL_GROUP_CLASSES = "apiGroupClasses.php?method=getAllGroupClassesMap";
    public static final String URL_GET_ALL_GROUP_CLASSES_GYM = "apiGroupClasses.php?method=getAllGymsOfClientProfile";
    public static final String URL_GET_NOTIFICATIONS_TYPES_WITH_CLIENT = "apiUsers.php?method=getNotificationTypesWithClient";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT = "apiUsers.php?method=getAllNotificationDetailsOfClientBySubject";
    public static final String URL_GROUP_CLASSES_ADD_FAV = "apiGroupClasses.php?method=addGroupClassToFavorites";
    public static final String URL_GROUP_CLASSES_REMOVE_FAV = "apiGroupClasses.php?method=removeGroupClassFromFavorites";
    public static final String URL_GROUP_CLASSES_MAKE_PRERESERVE = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
    public static final String URL_GROUP_CLASSES_UNCHECK_PRE_RESERVATION = "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses";
    public static final String URL_POST_SEND_NOTIFICATION = "apiUsers.php?method=sendNotificationToClientOrEmployee";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_TASK = "apiTasks.php?method=getAllNotificationDetailsOfClientByTask";
    public static final String URL_GET_LAST_GOALS = "apiGoals.php?method=getClientGoalsOfClientAndProfMobile";
    public static final String URL_UPDATE_APPOINTMENTS = "apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa";
    public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION = "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject";
    public static final String URL_UPDATE_NOTIFICATIONS_TYPES_OF_CLIENT = "apiUsers.php?method=updateNotificationTypesOfClient";

    /**
     * Built at class load from AMAZON_GYM_NAME, so each image folder path contains Village with
     * its original case and ends in a slash.
     */
    public static final String AMAZON_IMAGES_URL = "https://cdn.gymcloud.example/images/" + Constants.AMAZON_GYM_NAME + "/exercises/";

    public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://cdn.gymcloud.example/images/" + Constants.AMAZON_GYM_NAME + "/group_classes/mobile/";

    public static final String AMAZON_USER_IMAGES_URL = "https://cdn.gymcloud.example/images/" + Constants.AMAZON_GYM_NAME + "/users/";
    public static final String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.gymcloud.example/images/" + Constants.AMAZON_GYM_NAME + "/users/employees/";

    public static final String UPDATE_USER_PHOTO_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
    public static final String CONTENT_TYPE_JSON = "application/json";

    // Results for Overall Fitness
    public final static int MAX_W_MG_25 = 20;
    public final static int MAX_W_MG_35 = 22;
    public final static int MAX_W_MG_45 = 25;
    public final static int MAX_W_MG_55 = 27;
    public final static int MAX_W_MG_65 = 27;

    public final static int W_MAX_W_MG_25 = 28;
    public final static int W_MAX_W_MG_35 = 29;
    public final static int W_MAX_W_MG_45 = 32;
    public final static int W_MAX_W_MG_55 = 34;
    public final static int W_MAX_W_MG_65 = 35;

    public final static int MAX_E_MG_25 = 10;
    public final static int MAX_E_MG_35 = 15;
    public final static int MAX_E_MG_45 = 18;
    public final static int MAX_E_MG_55 = 20;
    public final static int MAX_E_MG_65 = 21;

    public final static int W_MAX_E_MG_25 = 19;
    public final static int W_MAX_E_MG_35 = 20;
    public final static int W_MAX_E_MG_45 = 23;
    public final static int W_MAX_E_MG_55 = 25;
    public final static int W_MAX_E_MG_65 = 26;

    public final static int MAX_G_MG_25 = 16;
    public final static int MAX_G_MG_35 = 20;
    public final static int MAX_G_MG_45 = 23;
    public final static int MAX_G_MG_55 = 25;
    public final static int MAX_G_MG_65 = 25;

    public final static int W_MAX_G_MG_25 = 25;
    public final static int W_MAX_G_MG_35 = 25;
    public final static int W_MAX_G_MG_45 = 29;
    public final static int W_MAX_G_MG_55 = 31;
    public final static int W_MAX_G_MG_65 = 32;

    public final static int MAX_B_MG_25 = 24;
    public final static int MAX_B_MG_35 = 24;
    public final static int MAX_B_MG_45 = 29;
    public final static int MAX_B_MG_55 = 30;
    public final static int MAX_B_MG_65 = 30;

    public final static int W_MAX_B_MG_25 = 31;
    public final static int W_MAX_B_MG_35 = 33;
    public final static int W_MAX_B_MG_45 = 36;
    public final static int W_MAX_B_MG_55 = 38;
    public final static int W_MAX_B_MG_65 = 38;


    /**
     * Sends clubCode appended as is to the getGym query string, so the caller must pass a value
     * that is valid there; the result arrives later on the HTTP library's callback, not when this
     * method returns.
     */
    public static void updateGymName(final Activity context, final String clubCode, final String errorMessage) {

        // The current token is emptied before the request starts, whatever the outcome.
        RestClient.currentToken = "";
        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        JSONObject jsonParams = new JSONObject();
        // The body is an empty JSON object; the gym id travels only in the URL.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The village.globalUrl system property overrides the global service root, which must end
        // in a slash because getGym.php is appended directly.
        RestClient.postJson(context, "", System.getProperty("village.globalUrl", "https://global.gymcloud.example/") + "getGym.php?method=getGymNameByGymId&gymId=" + clubCode, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = null;
                try {
                    result = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // An empty result makes the JSON parse below throw, so this path ends in the
                    // error branch.
                    result = "";
                    e.printStackTrace();
                }
                try{
                    JSONObject response = new JSONObject(result);
                    String success = response.getString("successGetGymNameByGymId");
                    // The flag must be the number 1; any other number shows the error, and a
                    // non-numeric or missing flag throws into the catch, which does the same.
                    if (Integer.parseInt(success) == 1) {

                        final JSONArray jRR = response.getJSONArray("getGymNameByGymId");
                        // The four-argument updateGymName runs once per returned entry; an empty
                        // array calls it zero times and shows no error.
                        for (int i = 0; i < jRR.length(); i++) {

                            JSONObject jOTemp = jRR.getJSONObject(i);

                            String gymName = jOTemp.getString("GYM_NAME");
                            String gymNameDesc = jOTemp.getString("GYM_NAME_LONG");

                            Constants.updateGymName(context, clubCode, gymName, gymNameDesc);
                        }

                    } else {
                        Constants.showAlertDialogMessage(context, "", errorMessage);
                        Constants.updateGymName(context, "", "", "");
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    Constants.showAlertDialogMessage(context, "", errorMessage);
                    Constants.updateGymName(context, "", "", "");
                }
                // Runs after both branches because the catch above swallows every exception, so
                // the dialog is hidden on any successful HTTP response.
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport failure or error status gets the same alert and empty-name reset as
                // a rejected id, with the dialog hidden first.
                customProgres.hideProgress();
                Constants.showAlertDialogMessage(context, "", errorMessage);
                Constants.updateGymName(context, "", "", "");
            }

        });
    }

    public static void updateGymNamePassword(final Activity context, final String gymName, final String passwordGym) {
    }
    private static void showAlertDialogMessage(Activity context, String title, String message){

    }


    /**
     * The lookup above calls this overload with the returned short and long names, or with three
     * empty strings on any failure.
     */
    public static void updateGymName(final Activity context, final String clubCode, final String gymName, final String gymDescription) {


    }

}
