/*
 * Holds the analytics vocabulary that the app's services share, and forwards events to Firebase
 * Analytics. The constants fall into three groups. Event names are passed as the event argument.
 * Parameter keys name entries in a Bundle. Readable message strings are passed as msg or stored as
 * parameter values. A caller fills a Bundle with its own parameters and then calls saveLogEvent,
 * which adds the app name, the message and a success flag before logging. Other services here get
 * their instance from the application's container rather than building their own.
 */
package com.pelsalio.philips_remote.service;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

@SuppressWarnings("unused")
public class EventsService {

    /**
     * Event names: each is passed as the event argument of saveLogEvent and becomes the logged
     * event's name. Changing a value makes new logs appear under a different name than older ones.
     */
    public static final String EVENT_INIT_SETTINGS = "init_settings_event";
    public static final String EVENT_APP_START = "event_app_start";
    public static final String EVENT_APP_LAUNCH = "event_app_launch";
    public static final String EVENT_IMG_SMALL = "img_small_event";
    public static final String EVENT_VIDEO_SMALL = "video_small_event";
    public static final String EVENT_VIDEO_BIG = "video_big_event";
    public static final String EVENT_CONNECTION_OPEN = "open_connect_event";
    /**
     * Variants of the open-connection event, told apart only by their suffix.
     */
    public static final String EVENT_CONNECTION_OPEN_FIRE = "open_connect_event_firetv";
    public static final String EVENT_CONNECTION_OPEN_SKY = "open_connect_event_sky";
    public static final String EVENT_CONNECTION = "connection_event";
    public static final String EVENT_ROKU_CONNECTION = "roku_connect_event";
    public static final String EVENT_DEFAULT_CONNECTION = "default_connect_event";
    public static final String EVENT_ROKU_PARSE_EVENT = "parse_roku_event";
    public static final String EVENT_SEND_KEY_TYPE = "send_key_type_event";
    public static final String EVENT_SEND_ROKU_KEY_EVENT = "send_roku_event";
    public static final String EVENT_GET_DIAL = "get_dial_event";
    public static final String EVENT_PAIRING_START = "pairing_start_event";
    public static final String EVENT_PAIRING_PAIR = "pairing_pair_event";
    public static final String EVENT_AUTHED = "authed_event";
    /**
     * The MQTT open event comes in a plain form and a secured form, each with its own name.
     */
    public static final String EVENT_MQTT_CONNECTION_OPEN = "open_mqtt_connect_event";
    public static final String EVENT_MQTT_CONNECTION_OPEN_SECURED = "open_mqtt_connect_event_secured";
    public static final String EVENT_MQTT_CREATE_KEY = "mqtt_create_key";
    public static final String EVENT_LAUNCH_DEFAULT_APP = "launch_default_event";
    public static final String EVENT_SEND_DEFAULT_KEY = "send_default_event";
    public static final String EVENT_FETCH_REMOTE_CONFIG = "fetch_remote_config";
    public static final String EVENT_RATE_APP = "rate_app";
    public static final String EVENT_READ_ATV_CONNECTION_GUIDE = "read_atv_event";
    public static final String EVENT_SEND_SOAP = "send_soap_event";
    public static final String EVENT_DECRYPT = "decrypt_event";
    public static final String EVENT_SUBSCRIBE_TOPIC = "subscribe_topic_event";

    /* PARAMETERS FOR EVENTS */

    public static final String ENC = "enc";
    /**
     * Parameter keys: these name entries inside the Bundle given to saveLogEvent, and callers put
     * their values before the call.
     */
    public static final String ADAPTER_NAME = "adapter_name";
    public static final String FORMATTED_BUTTON_VALUE = "formatted_button_value";
    public static final String MAPPED_BUTTON_VALUE = "mapped_button_value";
    public static final String SOCKET_CREATION = "open_socket";
    public static final String SOCKET_CLOSING = "close_socket";
    public static final String BUTTON_VALUE = "button_value";
    public static final String USING_PIN = "using_pin";
    public static final String EXIT_MSG = "exit_msg";
    /**
     * APP_NAME and EXIT_MSG are written by saveLogEvent itself, so any value a caller stores under
     * them is overwritten.
     */
    public static final String APP_NAME = "application_name";
    public static final String KEY_NAME = "key_name";
    /**
     * These are string values, not booleans. They match the way saveLogEvent stores success as the
     * text of a boolean.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String RES_LENGTH = "res_length";
    /**
     * FBRemoteConfig uses this key for the exception message when its init fails. The message goes
     * through String.valueOf, so a null message becomes the text "null".
     */
    public static final String FETCH_ERR = "FETCH_ERR";
    public static final String START_COUNT = "START_COUNT";
    public static final String TRY_V = "try_v";
    public static final String TRY_NUMBER = "try_number";
    public static final String V_PROTOCOL = "v_protocol";

    /**
     * Ends with a colon and a space so the actual value can be appended. For example,
     * RESPONSE_CODE_IS_NOT_200 + 404 gives "response code is not 200: 404".
     * RESPONSE_STATUS_STRING_IS_NOT_SUCCESS is built the same way.
     */
    public static final String RESPONSE_CODE_IS_NOT_200 = "response code is not 200: ";
    /**
     * Unlike the message strings around it, this one is a parameter key.
     */
    public static final String RESPONSE_CODE = "response_code";
    public static final String RESPONSE_BODY_IS_NULL = "response body is null";
    public static final String RESPONSE_HEADER_IS_NULL = "response header is null";
    public static final String RESPONSE_STATUS_STRING_IS_NOT_SUCCESS = "responseStatusString is not SUCCESS: ";
    public static final String AUTH_TOKEN_IS_NULL_DISCONNECTING = "authToken is null. disconnecting...";
    public static final String SERVICE_LOCATION_IS_NULL_DISCONNECTING = "serviceLocation is null. disconnecting...";

    /**
     * Messages for the pairing and DIAL discovery steps. When passed as msg they end up under
     * EXIT_MSG.
     */
    public static final String ALREADY_PAIRED_WE_ARE_CONNECTED = "already paired. we are connected";
    public static final String START_PAIRING = "start pairing";
    public static final String TRYING_TO_GET_DIAL_VERSION = "trying to get dial version";
    public static final String TRYING_TO_GET_DIAL_VERSION_FROM_SERVICE_LOCATION_XML = "trying to get dial from location xml";
    public static final String GOT_DIAL_VERSION = "got dial version";
    public static final String NO_DIAL_VERSION = "no dial version";
    public static final String DEVICE_CONFIGURED = "device success configured";
    public static final String DEVICE_FAILED_CONFIGURED = "device failed configured";

    public static final String AUTH_TOKEN_IS_OK = "authToken is ok. connecting";
    public static final String DONE_PAIRING_AND_WE_ARE_CONNECTED = "done pairing, and we are connected";
    public static final String DONE_PAIRING_STARTING_AUTH = "done pairing, starting auth";
    public static final String DONE_REQUESTING_PAIRING_OBTAINED_PAIRING_REQ_TOKEN = "done requesting pairing. obtained pairingReqToken";

    public static final String TRY_CONNECTING = "try connecting";
    public static final String ERROR_CONNECTING = "error connecting";
    public static final String SUCCEED_CONNECTING = "succeed connecting";
    public static final String FAILED_CONNECTING = "failed connecting";
    public static final String REFRESHED_CONNECTION = "refreshed connecting";
    public static final String FAILED_PARSE_RESPONSE = "failed parse response";

    public static final String SUCCEED_CREATE_CLIENT = "succeed create client";
    public static final String FAILED_CREATE_CLIENT = "failed create client";
    public static final String SUCCESS_GET_MAC = "success get mac";
    public static final String SUCCESS_GET_APPS = "success get apps";
    public static final String FAILED_GET_APPS = "failed get apps";
    public static final String SUCCESS_PARSE_APPS = "success parse apps";
    public static final String FAILED_PARSE_APPS = "failed parse apps";
    public static final String SUCCESS_LAUNCHING_APP = "success launching app";
    public static final String FAILED_LAUNCHING_APP = "failed launching app";
    public static final String SUCCESS_SENDING_KEY = "success sending key";
    public static final String FAILED_SENDING_KEY = "failed sending key";
    public static final String FAILED_PARSING_URI = "failed parsing uri";

    public static final String SUCCEED_SOAP = "succeed soap";
    public static final String FAILED_SOAP = "failed soap";

    public static final String SEND_KEY_EVENT = "send_key_event";
    public static final String SEND_FIRETV_KEY_EVENT = "send_firetv_key_event";
    public static final String SEND_FIRETV_APP_EVENT = "launch_firetv_key_event";
    public static final String SEND_MQTT_KEY_EVENT = "send_mqtt_key_event";
    public static final String PING_EVENT = "ping_event";
    public static final String LAUNCH_APP_EVENT = "launch_app_event";
    public static final String GET_APPS_EVENT = "get_apps_event";
    public static final String GET_INFO_EVENT = "get_info_event";
    public static final String ACTION = "action";
    public static final String REQUEST_FAILED = "request failed";

    public static final String READ_GUIDE = "finish guide";
    public static final String DONE_HANDSHAKE = "done handshake";

    /**
     * Obtained once in the constructor and used for every logEvent call. The field is final, so an
     * instance never switches to another analytics handle.
     */
    private final FirebaseAnalytics mFirebaseAnalytics;

    /**
     * getInstance accepts any Context and returns the single FirebaseAnalytics handle for the app
     * process.
     */
    public EventsService(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Changes the caller's bundle in place: it adds three entries and then logs the whole bundle.
     * A bundle reused across calls therefore keeps earlier custom parameters, and a null bundle
     * throws NullPointerException on the first put. For example, saveLogEvent(new Bundle(),
     * EVENT_RATE_APP, "static rate", true) logs rate_app with application_name set to the package
     * string, exit_msg "static rate" and success "true".
     */
    public void saveLogEvent(Bundle bundle, String event, String msg, boolean isSuccess) {
        // The package string is a literal here; it is not read from the Context.
        bundle.putString(APP_NAME, "com.pelsalio.philips_remote");
        bundle.putString(EXIT_MSG, msg);
        // The flag is stored as the string "true" or "false", and its key is a literal that is not
        // among the constants above.
        bundle.putString("success", String.valueOf(isSuccess));

        mFirebaseAnalytics.logEvent(event, bundle);
    }

}
