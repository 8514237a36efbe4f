/*
 * Gathers app-wide constants and shared mutable state in one class with no methods: relative
 * server endpoint paths, integer codes, two survey URLs built on Constants.BASE_URL, and
 * process-wide lists and flags. Every member is static, so a value written by one screen is seen
 * by every other reader in the same process. The final fields are fixed at compile or class-load
 * time. The non-final ones act as global variables that any code may reassign at any moment.
 */
package com.belvidex.village.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConstantsNew {


    //Novos Urls
    public static final String TAG = "TESTE2";
    /**
     * Each endpoint string is a relative path made of a server script name and a method query
     * parameter, with no scheme or host, so a caller has to put a base address in front before
     * sending a request. Because the query has already begun with the question mark, further
     * parameters must be appended with an ampersand.
     */
    public static final String URL_ADD_EVOLUTIONS_NEW = "api.php?method=addEvolutionBySeries";
    public static final String URL_UPDATE_EVOLUTIONS = "api.php?method=updateEvolutions";
    public static final String URL_FINALIZE_TRAINING_PLAN = "api.php?method=finishTrainingPlanOfClientNew";
    public static final String DELETE_PLAN = "api.php?method=deleteTrainingPlanByClient";
    public static final String URL_UPDATE_EXERCISE_FAV="api.php?method=updateExerciseFavByClient";
    public static final String START_TRAINING_PLAN="api.php?method=startTrainningPlan";
    public static final String CREATE_TRAIN_PLAN_WITH_EXERCICES= "api.php?method=createTrainingPlanByClient";
    public static final String UPDATE_TRAIN_PLAN_WITH_EXERCICES= "api.php?method=updateTrainingPlanAndExercisesByClient";
    public static final String GET_ALL_TRAIN_PLAN_HISTORY="api.php?method=getHistoricalOfTrainingPlanByClient";
    /**
     * These endpoints use several different server scripts, so the script name cannot be inferred
     * from the method name and each path has to be used exactly as written.
     */
    public static final String GET_RECOMENDED_SUPLEMENTATION ="apiNutrition.php?method=getRecomendedSupplementations";
    public static final String GET_MEAL_MOBILE="apiNutrition.php?method=getFoodMealInformationsElementMobile";
    public static final String GET_CLIENT_PAYMENTS_DATA ="apiPTServices.php?method=getClientPaymentsDataMobile";
    public static final String SEND_EMAIL_TO_CLIENTS ="api.php?method=getSendEmailToClients";
    public static final String GET_RESERV_CONFIGS="apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp";
    public static final String GET_LIVE_LOTATIO ="apiCalendarAndSchedule.php?method=getLiveGymLotation";
    public static final String GET_TRAIN_PLAN= "api.php?method=getTraininPlanMobileByID";
    public static final String GET_TRAINING_PLAN_NEW= "api.php?method=getTrainingPlanInformationById";
    public static final String ADD_TO_WAITING_LIST="apiGroupClasses.php?method=addClientToWaitingListOfGroupClass";
    public static final String REMOVE_FROM_WAITING_LIST="apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass";
    public static final String GO_TO_LIVE_RESERVATION="apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive";
    public static final String GET_GOALS_CONFIGURATIONS= "apiGoals.php?method=getGoalsConfigurations";
    public static final String ADD_GOAL= "apiGoals.php?method=createClientGoalByClient";
    public static final String UPDATE_GOAL= "apiGoals.php?method=updateClientGoalByClient";
    public static final String DELETE_GOAL= "apiGoals.php?method=deleteGoalByClient";
    public static final String CANCEL_GOAL= "apiGoals.php?method=cancelGoalByClient";
    public static final String GET_ALL_GOALS= "apiGoals.php?method=getAllHistoricOfGoalsByModuleForClient";
    public static final String GET_ALL_TRAIN_DAYS= "api.php?method=getAllTrainningDaysOfClient";
    public static final String SET_NEW_TRAIN_MESSAGE_AS_READED= "api.php?method=setTrainingPlanMessageAsReaded";
    public static final String GET_MEDIA_CONTENT= "apiMediaContent.php?method=getMediaContentAvailableByNumSocio";
    public static final String ADD_MEDIA_TO_FAVS= "apiMediaContent.php?method=addContentToFavs";
    public static final String ADD_GENERIC_RESERVATION= "apiCalendarAndSchedule.php?method=addGenericReservation";
    public static final String GET_BLOCKS_OF_TIME= "apiCalendarAndSchedule.php?method=getRoomBlocksToClientApp";
    public static final String GET_BLOCK_RESERVATION_TYPES= "apiCalendarAndSchedule.php?method=getBlocksReservationTypes";
    public static final String REMOVE_MEDIA_FROM_FAVS= "apiMediaContent.php?method=removeContentFromFavs";
    public static final String GET_ALL_INQUIRY= "apiInquiries.php?method=getAllInquiryOfClientApp";
    public static final String SET_INQUIRY_AS_READED= "apiInquiries.php?method=setInquiryAsReaded";
    public static final String REMOVE_GENERIC_RESERVATION= "apiCalendarAndSchedule.php?method=deleteRoomReservation";
    public static final String GET_ALL_EXERCISES= "api.php?method=getExercisesByClientMobile";
    public static final String UPDATE_EXERCISE_STATE= "api.php?method=updateExerciseFinalizedStateNew";
    public static final String URL_GET_ALL_NOTIFICATIONS_PAGED= "apiPushNotifications.php?method=getAllClientNotificationsWithFilters";
    public static final String GENERATE_ACCESS_TOKEN = "apiUsers.php?method=generateTokenByClient";
    public static final String CHANGE_READED_STATUS = "apiPushNotifications.php?method=setNotificationAsReaded";
    public static final String ARCHIVE_MESSAGE = "apiPushNotifications.php?method=updateArchiveStatus";
    public static final String IGNORE_IQUIRY = "apiInquiries.php?method=ignoreNPSInquiryNotification";
    public static final String ADD_SUGESTION="apiTaskSugestions.php?method=addClientTaskSugestion";
    public static final String GET_DATA_BASE_DATA="api.php?method=getDatabaseDataByClient";
    public static final String GET_EMPLOYEE_AVAILABILITY="apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskAndClient";
    public static final String GET_CALENDAR_AVAILABILITY_CONFIGS="apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForClients";
    public static final String ADD_PHY_EVAL_FIELD_CLIENT="apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient";
    public static final String SAVE_TRAIN_DAYS="api.php?method=updateTrainningDaysOfClient";
    public static final String UPDATE_SUGESTION_STATE="apiTaskSugestions.php?method=changeSugestionState";
    public static final String UPDATE_MENU_FAVS="apiUsers.php?method=updateClientMenuFavs";
    /**
     * The screen codes come in pairs whose success value is the opening value plus one: 8000 and
     * 8001, 8100 and 8101.
     */
    public static final int OPEN_FULL_SCREEN=8000;
    public static final int OPEN_FULL_SCREEN_SUCESS=8001;
    public static final int OPEN_MEDIA_DETAILS=8100;
    public static final int OPEN_MEDIA_DETAILS_SUCESS=8101;



    /**
     * Built by string concatenation when the class is first initialised, so it holds whatever
     * Constants.BASE_URL was at that moment. Being non-final, it can also be overwritten
     * afterwards.
     */
    public static String URL_INQUIRY = Constants.BASE_URL + "ClientSurveyNew/";
    public static String URL_CHECK_INQUIRY_RESPONSES = Constants.BASE_URL + "AnswersSurvey/";

    //Outros
    public static String identificadorProzizNovo = "";
    public static String serchPattern = "";
    public static String AWS_AMAZON_RECIPES="https://cdn.media-host.example/images/app/recipes/";

    /**
     * Neither collection has an initializer, so both stay null until some code assigns them, and
     * using them earlier throws NullPointerException.
     */
    public static ArrayList<String> WEEK_DAYS;
    public static HashMap<String,Integer> WEEK_DAYS_ID;

    /**
     * These codes are boxed Integers and are not final, so they can be reassigned at runtime.
     * Comparisons against them should use equals rather than ==, which compares object identity.
     * The values run consecutively from 21 to 29.
     */
    public static Integer LOGIN_ACCESS=21;
    public static Integer TRAINING_PLAN_ACCESS=22;
    public static Integer FOOD_PLAN_ACCESS=23;
    public static Integer GROUP_CLASSES_ACCESS=24;
    public static Integer OTHER_RESERVES_ACCESS=25;
    public static Integer PHYS_EVAL_ACCESS=26;
    public static Integer SCHEDULE_ACCESS=27;
    public static Integer NOTIFICATION_ACCESS=28;
    public static Integer GERAL_ACCESS=29;


    /**
     * Plain mutable int starting at 0, shared by all readers in the process.
     */
    public static int modoPreReserva=0;

    public static final String MEDIA_FOLDER="/MediaContent";
    public static final String CONTENT_TYPE_IMAGE="media/jpeg";
    /**
     * final fixes only the list reference: elements can still be added and removed, and the same
     * instance is shared by every class that reads this field.
     */
    public static final List<Boolean> isDownloadingList = new ArrayList<>();

    /**
     * Starts true; as a non-final static it keeps whatever value was last written until the
     * process ends.
     */
    public static boolean canMediaFullScreenOpen=true;


    /**
     * Holds DownloadMediaToCacheTask objects in one shared list. As with isDownloadingList, the
     * reference is final but the contents change at runtime.
     */
    public static final List<DownloadMediaToCacheTask> DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST = new ArrayList<>();
    public static final String CLASS_PLANO_AULAS_GRUPO="AulasGrupo";

}
