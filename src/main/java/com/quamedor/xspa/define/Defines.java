/*
 * Holds app-wide constants plus two pieces of mutable global state shared with the network layer.
 * token is read by the HTTP interceptor on every request, and funType tells
 * NetworkManager.getRequestBody which request body to build. The nested body classes are plain
 * holders that Gson turns into JSON, so their field names become the JSON keys. A caller sets
 * funType to one of the *_FUN codes right before building a body.
 */
package com.quamedor.xspa.define;

public class Defines {

    public final static String EMAIL_DATA = "IPARNASSUS_EMAIL";
    public final static String PASSWORD_DATA = "IPARNASSUS_PASSWORD";
    public final static String USER_ID = "IPARNASSUS_USER_ID";
    public final static String TOKEN_DATA = "IPARNASSUS_TOKEN";
    public final static String USERNAME_DATA = "IPARNASSUS_USERNAME";
    public final static String USER_DATA = "IPARNASSUS_USER";
    public final static String IPARNASSUS_KEY = "IPARNASSUS";

    /**
     * Null means no token header is sent. Any non-null value is read by the interceptor on each
     * request, so setting or clearing it applies to the next call without rebuilding the client.
     */
    public static  String token = null;


    /**
     * Read once when the class loads. An override through the xspa.requestUrl system property must
     * end with a slash, as Retrofit requires of a base URL.
     */
    public static final String REQUEST_URL = System.getProperty("xspa.requestUrl", "https://api.example/");

    public static final String LANGUAGE_ZH = "zh";
    public static final String LANGUAGE_DE = "de";
    public static final String LANGUAGE_FR = "fr";
    public static final String LANGUAGE_EN = "en";
    public static final int RESPONSE_SUCCESS = 200;

    /**
     * The function codes are distinct ints from 0 to 13, compared with == against funType. Only
     * LOGIN, GET_DEVICE, REGISTER, FIND_PASSWORD, CHANGE_PASSWORD, GET_VALID_CODE and BIND_DEVICE
     * produce a body in NetworkManager.getRequestBody.
     */
    public static final int NONE_FUN = 0;
    public static final int LOGIN_FUN = 1;
    public static final int REGISTER_FUN = 2;
    public static final int GET_DEVICE_FUN = 3;
    public static final int FIND_PASSWORD_FUN = 4;
    public static final int CHANGE_PASSWORD_FUN = 5;
    public static final int GET_VALID_CODE = 6;
    public static final int BIND_DEVICE_FUN = 7;
    public static final int REMOVE_DEVICE_FUN = 8;
    public static final int REQUEST_CODE_FUN = 9;
    public static final int SETTING_FUN = 10;
    public static final int HELPING_FUN = 11;
    public static final int SMARTLINK_FUN = 12;

    public static final String IPARNASSUS_PRIVACY = "IPARNASSUS_PRIVACY";
    public static final int PRIVACY_FUN = 13;

    public static final String TEMPERATURE_UNIT = "℃";
    public static final int SPEED_STOP = 0;
    public static final int SPEED_LOW = 1;
    public static final int SPEED_HIGH = 2;
    public static final int PUMP_SINGLE = 0;
    public static final int PUMP_DOUBLE = 1;
    /**
     * Mode codes start at 1, while the speed and pump codes start at 0.
     */
    public static final int MODE_SLEEP = 1;
    public static final int MODE_ECONOMY = 2;
    public static final int MODE_STANDARD = 3;
    /**
     * Static and shared across callers, so it must be assigned just before getRequestBody runs; a
     * later assignment changes which body the next call builds.
     */
    public static int funType = NONE_FUN;

    /**
     * The fields are private, but Gson still serialises them, so the JSON has an email key and a
     * password key.
     */
    public static class LoginBody {

        private String email;
        private String password;

        public LoginBody(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public static class BindDeviceBody {

        String clientId;

        public BindDeviceBody(String clientId) {
            this.clientId = clientId;
        }
    }

    public static class RegisterBody {

        String name;
        String email;
        String validCode;
        String password;

        public RegisterBody(String name, String email, String validCode, String password) {
            this.name = name;
            this.email = email;
            this.validCode = validCode;
            this.password = password;
        }
    }

    public static class ValidCodeBody {

        String email;
        /**
         * Serialised as a JSON number taken from UserEntity.getType().
         */
        int type;

        public ValidCodeBody(String email, int type) {
            this.email = email;
            this.type = type;
        }
    }

    public static class ChangePasswordBody {

        String email;
        String password;
        String newPassword;

        public ChangePasswordBody(String email, String password, String newPassword) {
            this.email = email;
            this.password = password;
            this.newPassword = newPassword;
        }

    }

    public static class FindPasswordBody{

        String email;
        String validCode;
        String password;

        public FindPasswordBody(String email, String validCode, String password) {
            this.email = email;
            this.validCode = validCode;
            this.password = password;
        }
    }

}
