/*
 * Talks to the TV over HTTP with OkHttp. connect stores the host and creates the HTTP client. If
 * discovery already supplied a dial version, it uses that version and the device port. Otherwise
 * it fetches dd.xml, takes the port from the Application-URL header and the version from the XML
 * body, then reports onConnected or onFailure to the listener. Keys are posted as XML to a path
 * chosen by the version. Until some reply succeeds, each key is also sent to every listed port.
 * The first 2xx reply sets the port and stops that spread. The listener must be set before
 * connect, because every outcome calls it, and host, port, dialVersion and isSuccessTransmit are
 * written from OkHttp callback threads.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vestel;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.pelsalio.philips_remote.MainApplication;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;
import com.pelsalio.philips_remote.service.EventsService;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VestelClient {

    private static final String TAG = VestelClient.class.getSimpleName();

    /**
     * Media type for every XML key body. The Netflix launch is the only request sent without one.
     */
    private static final MediaType PLAIN = MediaType.parse("text/plain; charset=utf-8");
    private static final String V1_PATH = "vr/remote";
    private static final String V2_PATH = "SmartCenter";
    /**
     * A dial version equal to "2.0" selects the SmartCenter path and single-quoted XML attributes.
     * Any other value selects the vr/remote path and double quotes.
     */
    private static final String VERSION_2 = "2.0";
    private static final String APPLICATION_URL = "Application-URL";
    private final EventsService eventsService;

    /**
     * Ports tried, in this order after the current port, while no key send has yet succeeded.
     */
    private static final int[] AVAILABLE_PORTS = {
            56791,
            4660,
            56789,
            56797,
            56793,
            56795,
            56790,
            56792,
            56794,
            8008,
            61089,
            60694,
            56852,
            55616,
            51820
    };

    /**
     * Assigned only in connect, so connect must run before any key is sent.
     */
    private OkHttpClient client;

    private String dialVersion;
    private String host;
    private int port;
    private boolean isConnected = false;
    /**
     * Set true by the first 200, 201 or 202 key reply. disconnect does not reset it, so the port
     * stays pinned for the life of this client.
     */
    private boolean isSuccessTransmit = false;
    private IConnectionProcedureListener cliConnProcedureListener;

    public VestelClient(Context context) {
        // The cast requires the application context to be a MainApplication.
        eventsService = ((MainApplication) context.getApplicationContext()).appContainer.getEventsService();
    }

    public void connect(SSDPDevice device) {
        Bundle param = new Bundle();
        host = device.ipAddress;
        client = new OkHttpClient();
        doConnect(device, param);
    }

    private void doConnect(SSDPDevice device, Bundle param) {
        // A dial version from discovery skips the dd.xml request entirely. In that case success is
        // reported synchronously on the caller's thread, using the port discovery supplied.
        if (null != device.dialVersion) {
            this.dialVersion = device.dialVersion;
            this.port = device.port;
            logEvent(param, "get_dial_event", "got dial version " + dialVersion, true);
            this.connectionSuccess();
        } else {
            Log.d(TAG, "Trying to connect with dd.xml");
            // Service description is fetched from the fixed port 56790.
            connectWithServiceLocationUrl("http://" + host + ":56790/dd.xml");
        }
    }

    public void sendKeyEvent(Integer keyCode) {
        // -1 is the unknown-key sentinel from the numeric mapping.
        if (-1 == keyCode) {
            Log.d(TAG, "Unknown key code.");
            return;
        }

        // Requests are enqueued asynchronously, so the flag is usually still false throughout this
        // loop. One key press can then go to the current port and to the other listed ports, each
        // once (the current port is skipped in the list, or the TV would get the key twice).
        if (!isSuccessTransmit) {
            sendCommand(keyCode, port);
            for (int port : AVAILABLE_PORTS) {
                if (!isSuccessTransmit && port != this.port) {
                    sendCommand(keyCode, port);
                }
            }
        } else {
            // Once a send has succeeded, only the pinned port is used.
            sendCommand(keyCode, port);
        }
    }

    public void sendAppKeyEvent(String keyCode) {
        // "UNKNOWN" is the unmapped sentinel from the app key lookup.
        if ("UNKNOWN".equals(keyCode)) {
            Log.d(TAG, "Unknown key code.");
            return;
        }

        // Same port fan-out as sendKeyEvent, but with app launch requests.
        if (!isSuccessTransmit) {
            sendAppCommand(keyCode, port);
            for (int port : AVAILABLE_PORTS) {
                if (!isSuccessTransmit && port != this.port) {
                    sendAppCommand(keyCode, port);
                }
            }
        } else {
            sendAppCommand(keyCode, port);
        }
    }

    private void sendCommand(int keyCode, int port) {
        String requestUrl = getUrl(port);
        // Codes below 1000 go out as a keyboard key, and larger ones as a remote key code. For
        // example, 65 gives <keyboard><key value=...>, while 1012 gives <remote><key code=...>.
        String payload = keyCode < 1000 ? getKeyboardPayload(keyCode) : getPayload(keyCode);
        RequestBody body = RequestBody.create(payload, PLAIN);
        Request request = new Request.Builder().url(requestUrl).post(body).build();
        executeRequest(port, request);
    }

    private void sendAppCommand(String keyCode, int port) {
        String requestUrl = getAppUrl(keyCode, port);
        RequestBody body;

        // Netflix is launched by posting an empty body, with no media type, to /apps/Netflix.
        // Every other app gets a browser URL posted to the normal remote path.
        if (keyCode.equals("Netflix")) {
            body = RequestBody.create("", null);
        } else {
            String payload = getAppPayload(VestelKeyMappings.getAppUrl(keyCode));
            body = RequestBody.create(payload, PLAIN);
        }

        Request request = new Request.Builder().url(requestUrl).post(body).build();
        executeRequest(port, request);
    }

    private void executeRequest(final int selectedPort, Request request) {
        final Bundle param = new Bundle();
        param.putString("v_protocol", dialVersion);
        // Records the current port and the port tried, for example "56790 - 4660". The current
        // port is read when the request is built, not when the reply arrives.
        param.putString("try_number", port + " - " + selectedPort);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                logEvent(param, "send_key_event", "failed sending key " + e.getMessage(), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                param.putString("response_code", String.valueOf(code));

                // Any of 200, 201 or 202 pins the replying port and ends the fan-out for later
                // keys. Several requests can be in flight, so the last successful reply decides
                // the port. Other codes are only logged.
                if (code == 200 || code == 201 || code == 202) {
                    port = selectedPort;
                    isSuccessTransmit = true;
                    logEvent(param, "send_key_event", selectedPort + " - success sending key", true);
                } else {
                    logEvent(param, "send_key_event", "failed sending key " + code, false);
                }

                // Closing the response releases its connection. onFailure has no response to
                // close.
                response.close();
            }
        });
    }

    private String getPayload(int keyCode) {
        // Both forms produce the same element and differ only in quote style. For example, code
        // 1012 under version "2.0" gives <remote><key code='1012'/></remote>.
        return VERSION_2.equals(dialVersion) ? "<?xml version='1.0' ?><remote><key code='" + keyCode + "'/></remote>" : "<?xml version=\"1.0\" ?><remote><key code=\"" + keyCode + "\"/></remote>";
    }

    private String getKeyboardPayload(int keyCode) {
        return VERSION_2.equals(dialVersion) ? "<?xml version='1.0' ?><keyboard><key value='" + keyCode + "'/></keyboard>" : "<?xml version=\"1.0\" ?><keyboard><key value=\"" + keyCode + "\"/></keyboard>";
    }

    private String getAppPayload(String keyCode) {
        return VERSION_2.equals(dialVersion) ? "<?xml version='1.0' ?><browserseturl><load url='https://www." + keyCode + ".com/tv'/></browserseturl>" : "<?xml version=\"1.0\" ?><browserseturl><load url=\"https://www." + keyCode + ".com/tv\"/></browserseturl>";
    }

    private String getUrl(int port) {
        String path = VERSION_2.equals(dialVersion) ? V2_PATH : V1_PATH;
        return "http://" + host + ":" + port + "/apps/" + path;
    }

    private String getAppUrl(String keyCode, int port) {
        if (keyCode.equals("Netflix")) {
            return "http://" + host + ":" + port + "/apps/" + keyCode;
        } else {
            return getUrl(port);
        }
    }

    private void connectWithServiceLocationUrl(String url) {
        final Bundle param = new Bundle();
        Request request = new Request.Builder().url(url).build();
        // Asynchronous: every outcome reaches the listener from an OkHttp thread through
        // connectionSuccess or connectionFailed.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logEvent(param, "open_connect_event", e.getMessage(), false);
                call.cancel();
                connectionFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                param.putString("response_code", String.valueOf(response.code()));

                // Only a 200 reply carrying an Application-URL header moves on to port and version
                // resolution. Every other branch closes the response and reports failure.
                if (response.code() == 200) {
                    String applicationUrl = response.header(APPLICATION_URL);
                    if (null != applicationUrl) {
                        try {
                            URI uri = new URI(applicationUrl);
                            // The port comes from the Application-URL header. A URL without an
                            // explicit port gives its scheme's default port.
                            port = uri.getPort() == -1 ? HttpUrl.defaultPort(uri.getScheme()) : uri.getPort();
                        } catch (URISyntaxException e) {
                            logEvent(param, "open_connect_event", "failed parsing uri", false);
                            response.close();
                            connectionFailed();
                            return;
                        }

                        // The body is read whole, trimmed and parsed before the response is closed
                        // below.
                        ResponseBody responseBody = response.body();
                        if (null != responseBody) {
                            logEvent(param, "open_connect_event", "trying to get dial version", true);
                            resolveDialVersion(responseBody.string().trim());
                        } else {
                            logEvent(param, "open_connect_event", "response body is null", false);
                            connectionFailed();
                        }
                        response.close();
                    } else {
                        response.close();
                        logEvent(param, "open_connect_event", "response header is null", false);
                        connectionFailed();
                    }
                } else {
                    response.close();
                    logEvent(param, "open_connect_event", "response code is not 200: " + response.code(), false);
                    connectionFailed();
                }
            }
        });
    }

    private void resolveDialVersion(String xmlString) {
        Bundle param = new Bundle();
        // Set before parsing, so a dd.xml with no dial_version element still connects as version
        // "1".
        dialVersion = "1"; // default version v1

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlString));
            parser.nextTag();
            // The document element must be named root. Any other name throws
            // XmlPullParserException, which is reported as a failure.
            parser.require(XmlPullParser.START_TAG, null, "root");

            // Walks the children of root until root's end tag. Only locale elements are descended
            // into, and all other elements are skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals("locale")) {
                    parseDialVersionFromXml(parser);
                } else {
                    skipXmlTag(parser);
                }
            }

            if (null != dialVersion) {
                logEvent(param, "get_dial_event", "got dial version " + dialVersion, true);
                connectionSuccess();
            } else {
                logEvent(param, "get_dial_event", "no dial version", false);
                connectionFailed();
            }
        } catch (XmlPullParserException | IOException e) {
            logEvent(param, "get_dial_event", e.getMessage(), false);
            connectionFailed();
        }
    }

    private void parseDialVersionFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Inside locale, the text of name is ignored, the text of dial_version becomes the
        // version, and any other element is skipped whole.
        parser.require(XmlPullParser.START_TAG, null, "locale");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("name")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    // The name text is skipped. nextTag moves to the element's end tag so the
                    // loop's next() resumes after it.
                    parser.nextTag();
                }
                continue;
            }

            if (name.equals("dial_version")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    // Trimmed so that surrounding whitespace, as in " 2.0 ", still matches "2.0"
                    // and selects version 2.
                    dialVersion = parser.getText().trim();
                    parser.nextTag();
                }
                continue;
            }

            skipXmlTag(parser);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    private void connectionSuccess() {
        // The flag is set before the listener runs, so the adapter's isConnected check already
        // sees the client as connected inside onConnected.
        this.isConnected = true;
        cliConnProcedureListener.onConnected();
    }

    private void connectionFailed() {
        // The flag is cleared before the listener is told, so isConnected reads false during
        // onFailure.
        this.disconnect();
        // Always reports unresolvable false, so the adapter emits false instead of an error.
        cliConnProcedureListener.onFailure("Disconnecting vestel client.", false);
    }

    public void disconnect() {
        // Only the connected flag is reset. The HTTP client, host, port, dial version and
        // send-success flag are kept.
        this.isConnected = false;
    }

    public void setCliConnProcedureListener(IConnectionProcedureListener cliConnProcedureListener) {
        this.cliConnProcedureListener = cliConnProcedureListener;
    }

    // helper: XML tag that needs to be ignored
    private void skipXmlTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called with the parser on a start tag. Any other position throws
        // IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements. For <a><b/></a> started at a, b's start raises it to 2, b's
        // end lowers it to 1, and a's end brings it to 0. The parser then rests on a's end tag, so
        // the caller's next() resumes after it.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private void logEvent(Bundle param, String event, String message, boolean success) {
        // Every outcome is recorded through the shared EventsService, along with the bundle of
        // protocol details.
        eventsService.saveLogEvent(param, event, message, success);
    }
}
