/*
 * Builds the server endpoint URLs once at class load, choosing between the release and debug
 * server from the build type. BuildVariant matches BuildConfig.BUILD_TYPE to a variant,
 * USE_RELEASE_SERVER reduces that to one flag, and Api uses the flag to pick the server root and
 * its API and assets folders. Each endpoint is then a root, a service folder and a script name
 * joined by plain string concatenation. It also holds one shared scanner instance, typed as
 * TableMarkerScanner.
 */
package ro.ixsalia.buzzey;

import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.TableQRCodeScanner;

public abstract class Constants {

    /**
     * Created once when Constants is first loaded. Every reader gets this same TableQRCodeScanner
     * object, seen only through its TableMarkerScanner type.
     */
    public static final TableMarkerScanner TABLE_MARKER_SCANNER_INSTANCE = new TableQRCodeScanner();

    /**
     * True for RELEASE and DEBUG_ON_RELEASE_SERVER and false for DEBUG. With BUILD_TYPE "release",
     * the current variant is RELEASE, so the flag is true.
     */
    private static final boolean USE_RELEASE_SERVER = BuildVariant.CURRENT == BuildVariant.DEBUG_ON_RELEASE_SERVER ||
            BuildVariant.CURRENT == BuildVariant.RELEASE;

    private enum BuildVariant {
        DEBUG("debug"),
        DEBUG_ON_RELEASE_SERVER("debugOnReleaseServer"),
        RELEASE("release");

        /**
         * Computed once, when the enum is initialized, from the build type string.
         */
        static final BuildVariant CURRENT = findCurrentBuildVariant();

        /**
         * Returns the first variant whose name field equals the build's type, and falls back to
         * DEBUG when none matches. The match is on the name string, not the constant, so editing
         * those strings changes which server every URL points to.
         */
        private static BuildVariant findCurrentBuildVariant() {
            for (BuildVariant buildVariant : BuildVariant.values()) {
                // For RELEASE, this compares the field "release" with BUILD_TYPE "release" and
                // matches, whereas the constant's own name() would be "RELEASE" and would not.
                if (buildVariant.name.equals(BuildConfig.BUILD_TYPE))
                    return buildVariant;
            }

            // An unknown or misspelled build type selects DEBUG without any error, which points
            // every URL at the debug server.
            return DEBUG;
        }

        /**
         * Holds the build type string this variant answers to, which is separate from the
         * constant's name().
         */
        private final String name;

        BuildVariant(String name) {
            this.name = name;
        }
    }

    public static abstract class Api {
        /**
         * If the system property buzzey.server.root is set, it replaces the default root for both
         * API and assets URLs. It is read once when Api is loaded, so setting it later has no
         * effect. It must end with a slash, because folders are appended to it directly.
         */
        private static final String SERVER_ROOT_URL = System.getProperty("buzzey.server.root", USE_RELEASE_SERVER ? "https://release-server.example/" : "https://debug-server.example/");
        /**
         * The folder names depend on USE_RELEASE_SERVER as well, so overriding the root through
         * the system property changes only the host part. The folders still follow the build
         * variant.
         */
        private static final String API_ROOT_FOLDER = USE_RELEASE_SERVER ? "buzzey-server/" : "CallWaiter/";
        private static final String ASSETS_ROOT_FOLDER = USE_RELEASE_SERVER ? "buzzey-assets/" : "CallWaiterAssets/";

        /**
         * When the release flag is set, API_ROOT_URL is the server root followed by
         * "buzzey-server/", and ASSETS_ROOT_URL is the root followed by "buzzey-assets/".
         */
        private static final String API_ROOT_URL = SERVER_ROOT_URL + API_ROOT_FOLDER;
        private static final String ASSETS_ROOT_URL = SERVER_ROOT_URL + ASSETS_ROOT_FOLDER;

        /**
         * Each service folder ends in a slash so a script name can be appended directly. For
         * example, on the release server GET_DETAILS becomes the root followed by
         * "buzzey-server/ClientProfileAPI/GetDetails.php".
         */
        private static final String CLIENT_PROFILE_API_ROOT_URL = API_ROOT_URL + "ClientProfileAPI/";
        private static final String CLIENT_RESTAURANT_POINTS_API_ROOT_URL = API_ROOT_URL + "ClientRestaurantPointsAPI/";
		private static final String CLIENT_FAVORITE_RESTAURANTS_API_ROOT_URL = API_ROOT_URL + "ClientFavoriteRestaurantsAPI/";
        private static final String CLIENT_SESSIONS_API_ROOT_URL = API_ROOT_URL + "ClientSessionsAPI/";
        private static final String CLIENT_REQUESTS_API_ROOT_URL = API_ROOT_URL + "ClientRequestsAPI/";
        private static final String CLIENT_TABLE_BILLS_API_ROOT_URL = API_ROOT_URL + "ClientTableBillsAPI/";
        private static final String CLIENT_HISTORY_API_ROOT_URL = API_ROOT_URL + "ClientBillsHistoryAPI/";
        private static final String CLIENT_TABLE_ORDERS_API_ROOT_URL = API_ROOT_URL + "ClientTableOrdersAPI/";
        private static final String CLIENT_COORDINATES_VALIDATION_API = API_ROOT_URL + "ClientCoordinatesValidationAPI/";
        private static final String CLIENT_RESTAURANT_FEEDBACK_API = API_ROOT_URL + "ClientRestaurantFeedbackAPI/";
        private static final String USER_SUPPORT_REQUESTS_API_ROOT_URL = API_ROOT_URL + "UserSupportAPI/";

        /**
         * Icon folders are built on the assets root, not the API root, and are exposed as bare
         * folders ending in a slash rather than as complete file URLs.
         */
        public static final String API_CLIENT_ICONS_URL = ASSETS_ROOT_URL + "clients/icons/";
        public static final String API_RESTAURANT_ICONS_URL = ASSETS_ROOT_URL + "restaurants/icons/";
        /**
         * Kept private, since only the image URL templates at the end of this class use it.
         */
        private static final String API_RESTAURANT_MENUS_URL = ASSETS_ROOT_URL + "restaurants/menus/";

        //<editor-fold desc="Authentication">
        public static final String AUTHENTICATE_WITH_FIREBASE_TOKEN = CLIENT_PROFILE_API_ROOT_URL + "FirebaseTokenAuthentication.php";
        /**
         * The authentication endpoints share the client profile service folder with the profile
         * details, contact update and account deletion endpoints.
         */
        public static final String AUTHENTICATE_WITH_UUID = CLIENT_PROFILE_API_ROOT_URL + "UUIDAuthentication.php";
        public static final String AUTHENTICATE_KIOSK_WITH_PASSCODE = CLIENT_PROFILE_API_ROOT_URL + "Login.php";
        //</editor-fold>

        //<editor-fold desc="Details">
        public static final String GET_DETAILS = CLIENT_PROFILE_API_ROOT_URL + "GetDetails.php";
        public static final String UPDATE_DETAILS = CLIENT_PROFILE_API_ROOT_URL + "UpdateDetails.php";
        //</editor-fold>

        public static final String UPDATE_EMAIL_ADDRESS = CLIENT_PROFILE_API_ROOT_URL + "UpdateEmailAddress.php";
        public static final String UPDATE_PHONE_NUMBER = CLIENT_PROFILE_API_ROOT_URL + "UpdatePhoneNumber.php";

        //<editor-fold desc="Favourite restaurants">
        public static final String GET_FAVORITE_RESTAURANTS = CLIENT_PROFILE_API_ROOT_URL + "GetFavoriteRestaurants.php";
        public static final String IS_RESTAURANT_FAVORITE = CLIENT_PROFILE_API_ROOT_URL + "IsRestaurantFavorite.php";
        public static final String ADD_FAVORITE_RESTAURANT = CLIENT_PROFILE_API_ROOT_URL + "AddFavoriteRestaurant.php";
        public static final String DELETE_FAVORITE_RESTAURANT = CLIENT_PROFILE_API_ROOT_URL + "DeleteFavoriteRestaurant.php";
        //</editor-fold>

        public static final String DELETE_ACCOUNT = CLIENT_PROFILE_API_ROOT_URL + "DeleteAccount.php";

        //<editor-fold desc="Restaurant points">
        public static final String GET_RESTAURANT_POINTS = CLIENT_RESTAURANT_POINTS_API_ROOT_URL + "GetRestaurantPoints.php";
        public static final String GET_RESTAURANTS_POINTS_PAGE = CLIENT_RESTAURANT_POINTS_API_ROOT_URL + "GetRestaurantsPointsPage.php";
        //</editor-fold>

        //<editor-fold desc="Sessions">
        public static final String START_SESSION = CLIENT_SESSIONS_API_ROOT_URL + "StartSession.php";
        /**
         * All session endpoints share the sessions service folder, so renaming that folder on the
         * server needs only the one root constant changed.
         */
        public static final String GET_SESSION_USERS = CLIENT_SESSIONS_API_ROOT_URL + "GetSessionUsers.php";
        public static final String GET_SESSION_BILL_PAYMENT_DETAILS = CLIENT_SESSIONS_API_ROOT_URL + "GetSessionBillPaymentDetails.php";
        public static final String RESET_SESSION_BILL_PAID = CLIENT_SESSIONS_API_ROOT_URL + "ResetSessionBillPaid.php";
        public static final String CLOSE_SESSION = CLIENT_SESSIONS_API_ROOT_URL + "CloseSession.php";
        //</editor-fold>

        //<editor-fold desc="Requests">
        public static final String SEND_CALL_WAITER_REQUEST = CLIENT_REQUESTS_API_ROOT_URL + "SendCallWaiterRequest.php";
        /**
         * Whole-bill and partial-bill payment requests are separate scripts under the requests
         * folder, next to the call-waiter request.
         */
        public static final String SEND_PAY_WHOLE_BILL_REQUEST = CLIENT_REQUESTS_API_ROOT_URL + "SendPayWholeBillRequest.php";
        public static final String SEND_PAY_PARTIAL_BILL_REQUEST = CLIENT_REQUESTS_API_ROOT_URL + "SendPayPartialBillRequest.php";
        public static final String GET_REQUEST_RESPONSE = CLIENT_REQUESTS_API_ROOT_URL + "GetRequestResponse.php";
        public static final String CANCEL_REQUEST = CLIENT_REQUESTS_API_ROOT_URL + "CancelRequest.php";

        /**
         * The menu fetch is built on the requests service folder, not on the menus assets folder
         * used for the images.
         */
        public static final String GET_RESTAURANT_MENU = CLIENT_REQUESTS_API_ROOT_URL + "GetRestaurantMenu.php";
        //</editor-fold>

        //<editor-fold desc="Table Bills">
        public static final String ADD_PRODUCT_TO_PARTIAL_BILL = CLIENT_TABLE_BILLS_API_ROOT_URL + "AddProductToPartialBill.php";
        /**
         * The partial-bill editing endpoints and the full table bill endpoint all live under the
         * table bills service folder.
         */
        public static final String REMOVE_PRODUCT_FROM_PARTIAL_BILL = CLIENT_TABLE_BILLS_API_ROOT_URL + "RemoveProductFromPartialBill.php";
        public static final String ALLOCATE_FRACTION_TO_PARTIAL_BILL = CLIENT_TABLE_BILLS_API_ROOT_URL + "AllocateFractionToPartialBill.php";
        public static final String CLEAR_PARTIAL_BILL = CLIENT_TABLE_BILLS_API_ROOT_URL + "ClearPartialBill.php";
        public static final String GET_PARTIAL_BILL = CLIENT_TABLE_BILLS_API_ROOT_URL + "GetPartialBill.php";
        public static final String GET_UNALLOCATED_TABLE_PRODUCTS = CLIENT_TABLE_BILLS_API_ROOT_URL + "GetUnallocatedTableProducts.php";
        public static final String GET_RESTAURANT_TABLE_BILL = CLIENT_TABLE_BILLS_API_ROOT_URL + "GetRestaurantTableBill.php";
        //</editor-fold>

        //<editor-fold desc="History">
        public static final String GET_HISTORY_BILLS_PAGE = CLIENT_HISTORY_API_ROOT_URL + "GetHistoryBillsPage.php";
        /**
         * Bill history is split into a page endpoint and a per-bill products endpoint, both under
         * the history service folder.
         */
        public static final String GET_HISTORY_BILL_PRODUCTS = CLIENT_HISTORY_API_ROOT_URL + "GetHistoryBillProducts.php";
        //</editor-fold>

        //<editor-fold desc="Orders">
        public static final String UPLOAD_ORDER = CLIENT_TABLE_ORDERS_API_ROOT_URL + "UploadOrder.php";
        /**
         * The order endpoints use the table orders service folder, separate from the requests
         * folder used for call-waiter and payment requests.
         */
        public static final String GET_ORDER_STATE = CLIENT_TABLE_ORDERS_API_ROOT_URL + "GetOrderState.php";
        public static final String CANCEL_ORDER = CLIENT_TABLE_ORDERS_API_ROOT_URL + "CancelOrder.php";
        //</editor-fold>

        //<editor-fold desc="Coordinates validation">
        public static final String VALIDATE_COORDINATES = CLIENT_COORDINATES_VALIDATION_API + "ValidateCoordinates.php";
        //</editor-fold>

        public static final String SEND_RESTAURANT_FEEDBACK = CLIENT_RESTAURANT_FEEDBACK_API + "SendRestaurantFeedback.php";

        /**
         * Support requests go to the UserSupportAPI folder, which sits under the same API root as
         * the client services.
         */
        public static final String SEND_SUPPORT_REQUEST = USER_SUPPORT_REQUESTS_API_ROOT_URL + "SendSupportRequest.php";

        /**
         * The three image templates hold the same string, so a change to the menu image path
         * layout must be applied to all three. The % and # characters are stored here as literal
         * text.
         */
        public static final String GET_CATEGORY_IMAGE_URL = API_RESTAURANT_MENUS_URL + "%/menu_images//#.jpg";
        public static final String GET_GROUP_IMAGE_URL = API_RESTAURANT_MENUS_URL + "%/menu_images//#.jpg";
        public static final String GET_PRODUCT_IMAGE_URL = API_RESTAURANT_MENUS_URL + "%/menu_images//#.jpg";
    }
}
