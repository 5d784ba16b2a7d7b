/*
 * Static configuration shared by the app: gym name variants, the server base URL and the endpoint
 * paths used with it, CDN image locations, the preferences file name, per-feature gym lists,
 * module switches, and two tables of integer limits. Most values are final, but the gym lists, the
 * update code and the module switches can be reassigned at run time.
 */
package com.peltelin.AcademiaDoPro.library;

public class Constants {

    /**
     * All four name constants hold the same string; changing one leaves the others unchanged.
     */
    public final static String WEB_SERVICES_GYM_NAME = "AcademiaDoPro";
    public final static String GYM_NAME = "AcademiaDoPro";
    public final static String GYM_NAME_SHORT = "AcademiaDoPro";
    public final static String AMAZON_GYM_NAME = "AcademiaDoPro";

    /**
     * Read once from the system property "academiadopro.baseUrl" when the class loads, falling
     * back to the default; setting the property later has no effect. The default ends in "/" and
     * most paths below start without one.
     */
    public final static String BASE_URL = System.getProperty("academiadopro.baseUrl", "https://demogym.gymservice.example/");

    public final static String CHECK_LICENSE_TABLETS = "checkLicenseTablets";
    public final static String CHECK_LICENSE_TABLETS_VENDOR_ID = "checkLicenseTabletsVendorId";

    public final static String ALL_GYMS_URL_CONF = "apiUsers.php?method=getConfigurationsDataTablet";

    /**
     * The "?method=" query picks the server operation; entries with no query (GROUPCLASSES_URL,
     * USERS_URL, REMOVE_RESERVE_OF_PT, TRAINING_PLAN_URL) name only the script.
     */
    public final static String LOGIN_URL = "apiUsers.php?method=getUserRestrict";
    public final static String GROUPCLASSES_URL = "apiGroupClasses.php";
    public final static String USERS_URL = "apiUsers.php";

    public final static String LOGIN_URL_TABLET = "apiUsers.php?method=loginUserClientTablet";
    public final static String INSERT_RESERVATION_OF_PT_NEW = "apiPTServices.php?method=addReservationOfPtNew";
    public final static String INSERT_RESERVATION_OF_PT_OLD = "apiPTServices.php?method=addReservationOfPtOld";

    /**
     * The registration-code screen posts here, and the reply carries successVerifyStateOfClient.
     */
    public final static String VERIFY_STATE_OF_CLIENT = "apiUsers.php?method=verifyStateOfClient";
    public final static String SEND_CODE_TO_CLIENT = "apiUsers.php?method=sendRegisterCodeToClient";

    public final static String SEND_EMAIL_TO_CLIENTS = "api.php?method=getSendEmailToClients";

    public final static String ADD_RESERVATION_URL = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
    public final static String ADD_RESERVATION_URL_GUEST_MEMBER = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";

    /**
     * Same value as USERS_URL.
     */
    public final static String REMOVE_RESERVE_OF_PT = "apiUsers.php";

    public final static String REGIST_URL = "apiUsers.php?method=registClient";

    public final static String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";

    public final static String TRAINING_PLAN_URL = "api.php";

    public final static String URL_FINALIZE_TRAINING_PLAN = "api.php?method=finishTrainingPlanOfClient";

    /**
     * Unlike the other paths, this one starts with "/".
     */
    public final static String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";

    public final static String CONTENT_TYPE_JSON = "application/json";
    public final static String CONTENT_TYPE_PDF = "application/pdf";
    public final static String AMAZON_USER_IMAGES_URL = "https://cdn.gymservice.example/images/demogym/users/";
    public final static String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.gymservice.example/images/demogym/users/employees/";
    public final static String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://cdn.gymservice.example/images/demogym/group_classes/mobile/";

    /**
     * LazyAdapter appends a category folder, the exercise id and ".png" to this base.
     */
    public final static String AMAZON_IMAGES_URL = "https://cdn.gymservice.example/images/demogym/exercises/";

    // internal app storage
    public final static String PREFS_NAME = "com.onvirtualgym.tablet";

    // ginasios por funcionalidade
    public static String[] VERIFY_GYM_EXERCISES = {"AcademiaDoPro"};
    /**
     * These arrays are public and not final, so both the array references and their entries can
     * change at run time.
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES = {"Alive Fitness Club"};
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER = {"Be Fit"};
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT = {"Phive"};
    public static String[] VERIFY_GYM_PT = {"Ginásio Tripla Forma" ,"Alma Fitness"};

    /**
     * Not final, unlike CODIGO_SOCIO_IMPRIMIR below.
     */
    public static String CODIGO_ATUALIZAR_APP = "1234598765";
    // 4 DIGITOS
    public static final String CODIGO_SOCIO_IMPRIMIR = "0000";

    // modulos ativos com o valor 1
    public static int MODULO_PLANOS_TREINO = 1;
    /**
     * Non-final ints, so each module switch can be given another value at run time.
     */
    public static int MODULO_RESERVA_AULAS = 1;
    public static int MODULO_SESSAO_PT = 1;

    /**
     * Five values per letter group, one for each suffix 65, 55, 45, 35, 25. Within a group the
     * values never increase as the suffix falls (B: 38, 38, 36, 33, 31). For each suffix the order
     * is B, W, G, E from highest to lowest.
     */
    public final static int W_MAX_B_MG_65 = 38;
    public final static int W_MAX_B_MG_55 = 38;
    public final static int W_MAX_B_MG_45 = 36;
    public final static int W_MAX_B_MG_35 = 33;
    public final static int W_MAX_B_MG_25 = 31;

    public final static int W_MAX_G_MG_65 = 32;
    public final static int W_MAX_G_MG_55 = 31;
    public final static int W_MAX_G_MG_45 = 29;
    public final static int W_MAX_G_MG_35 = 25;
    public final static int W_MAX_G_MG_25 = 25;

    public final static int W_MAX_W_MG_65 = 35;
    public final static int W_MAX_W_MG_55 = 34;
    public final static int W_MAX_W_MG_45 = 32;
    public final static int W_MAX_W_MG_35 = 29;
    public final static int W_MAX_W_MG_25 = 28;

    public final static int W_MAX_E_MG_65 = 26;
    public final static int W_MAX_E_MG_55 = 25;
    public final static int W_MAX_E_MG_45 = 23;
    public final static int W_MAX_E_MG_35 = 20;
    public final static int W_MAX_E_MG_25 = 19;

    /**
     * Each value here is below the W_MAX_ value with the same letter and suffix, for example
     * MAX_E_MG_25 10 against W_MAX_E_MG_25 19. The same ordering holds: non-increasing within a
     * group, and B over W over G over E for each suffix.
     */
    public final static int MAX_B_MG_65 = 30;
    public final static int MAX_B_MG_55 = 30;
    public final static int MAX_B_MG_45 = 29;
    public final static int MAX_B_MG_35 = 24;
    public final static int MAX_B_MG_25 = 24;

    public final static int MAX_G_MG_65 = 25;
    public final static int MAX_G_MG_55 = 25;
    public final static int MAX_G_MG_45 = 23;
    public final static int MAX_G_MG_35 = 20;
    public final static int MAX_G_MG_25 = 16;

    public final static int MAX_W_MG_65 = 27;
    public final static int MAX_W_MG_55 = 27;
    public final static int MAX_W_MG_45 = 25;
    public final static int MAX_W_MG_35 = 22;
    public final static int MAX_W_MG_25 = 20;

    public final static int MAX_E_MG_65 = 21;
    public final static int MAX_E_MG_55 = 20;
    public final static int MAX_E_MG_45 = 18;
    public final static int MAX_E_MG_35 = 15;
    public final static int MAX_E_MG_25 = 10;


}
