/*
 * Talks to a Vizio TV through JSON requests over HTTPS. connect finds a port that answers, then
 * either reuses a stored auth token or starts PIN pairing, which continuePairing completes. Both
 * paths end in finishConnect, which loads the input list and MAC address and reports onConnected.
 * Every request goes through call, which adds the AUTH header once a token is known and turns any
 * non-JSON answer into an empty object; isSuccess, reason, status and items read the STATUS and
 * ITEMS parts of those answers. connect must run first, because it sets host, baseUrl and the HTTP
 * client that all later requests use, and the later requests are queued on the single worker
 * thread.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vizio;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * SmartCast REST client for a Vizio TV: JSON over HTTPS on port 7345 (or 9000 on old firmware).
 * The TV's self-signed certificate is pinned at first contact, per TV. The auth token from PIN
 * pairing is kept per TV, so a known TV connects without a PIN. The apps list is the TV's own
 * input list (SmartCast reports no installed apps); launching one switches to that input.
 */
public class VizioClient {
    private static final String TAG = VizioClient.class.getSimpleName();
    /**
     * connect tries these in this order. The first port that gives any answer, even a refusal,
     * stays in baseUrl.
     */
    private static final int[] PORTS = {7345, 9000};
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final String DEVICE_NAME = "Philips TV Remote";
    /**
     * The device id is a single value for the whole app. The token and certificate keys get the
     * TV's IP appended, so each TV keeps its own token and its own pin.
     */
    private static final String PREF_DEVICE_ID = "vizio_device_id";
    private static final String PREF_TOKEN = "vizio_auth_token_";
    private static final String PREF_CERT = "vizio_cert_sha256_";
    private static final String INPUTS = "/menu_native/dynamic/tv_settings/devices/";
    /**
     * readMacAddress tries these in order and stops at the first one that yields a MAC.
     */
    private static final String[] NETWORK_INFO = {
            "/menu_native/dynamic/tv_settings/system/system_information/network_information",
            "/menu_native/dynamic/tv_settings/admin_and_privacy/system_information/network_information"
    };

    private final SharedPrefHelper prefs;
    // One worker thread, so commands reach the TV in the order they were given.
    private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Maps each input's display name to its cname, in the TV's order. finishConnect writes it
     * while getAppsList and launchApp read it from other threads, so every access holds its
     * monitor.
     */
    private final Map<String, String> inputs = new LinkedHashMap<>();
    private IConnectionProcedureListener listener;
    private OkHttpClient http;
    private String host;
    private String baseUrl;
    private String authToken;
    /**
     * startPairing sets these and pairingBody sends them back. challengeType stays 1 when the TV's
     * answer has no CHALLENGE_TYPE.
     */
    private int pairingReqToken;
    private int challengeType = 1;
    /**
     * Empty until finishConnect finds a MAC, and it stays empty if no network page gives one.
     */
    private String macAddress = "";
    /**
     * Volatile because connect and the worker set it while isConnected is read from other threads.
     */
    private volatile boolean connected = false;

    public VizioClient(Context context) {
        prefs = SharedPrefHelper.getInstance(context);
    }

    public void setCliConnProcedureListener(IConnectionProcedureListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks: the adapter calls it on an io thread. A TV that does not answer on either port fails
     * with unresolvable false, so the next adapter is tried.
     */
    public void connect(String ip, boolean isLastConnected) {
        Log.d(TAG, "Connecting to " + ip + (isLastConnected ? " (last connected)" : ""));
        host = ip;
        connected = false;
        // A token stored for this IP is tried first. Null means this TV was never paired.
        authToken = prefs.getString(PREF_TOKEN + ip, null);
        JsonObject answer = null;
        String error = "";
        try {
            // A new client is built on each connect, because its pin key is made from the host set
            // just above.
            http = buildHttpClient();
        } catch (Exception e) {
            listener.onFailure("TLS setup failed: " + e.getMessage(), false);
            return;
        }
        // The input list needs a valid token, so the first request both finds the port and checks
        // a stored token.
        for (int port : PORTS) {
            baseUrl = "https://" + ip + ":" + port;
            // call throws IOException only when the TV can't be reached, so a reachable TV that
            // refuses still ends the loop. error collects each port's reason, e.g. " 7345:
            // <message> 9000: <message>".
            try {
                answer = call("GET", INPUTS + "name_input", null);
                break;
            } catch (IOException | RuntimeException e) {
                error += " " + port + ": " + e.getMessage();
            }
        }
        if (answer == null) {
            listener.onFailure("Vizio TV not found at " + ip + "." + error, false);
            return;
        }
        try {
            // Pairing starts again when there is no token, and also when the TV rejects the stored
            // one.
            if (authToken != null && isSuccess(answer)) {
                finishConnect(answer);
            } else {
                startPairing();
            }
        } catch (IOException | RuntimeException e) {
            listener.onFailure("Vizio TV connection failed: " + e.getMessage(), false);
        }
    }

    private void startPairing() throws IOException {
        // Cleared so the pairing requests go out without AUTH. The token stored in preferences
        // stays until a new pairing replaces it.
        authToken = null;
        JsonObject body = new JsonObject();
        body.addProperty("DEVICE_ID", getDeviceId());
        body.addProperty("DEVICE_NAME", DEVICE_NAME);
        JsonObject answer = call("PUT", "/pairing/start", body);
        if (!isSuccess(answer)) {
            listener.onFailure(reason(answer), false);
            return;
        }
        JsonObject item = answer.getAsJsonObject("ITEM");
        // Kept for pairingBody. After onPairingRequest, the UI has to get the PIN and then call
        // continuePairing or cancelPairing.
        pairingReqToken = item.get("PAIRING_REQ_TOKEN").getAsInt();
        if (item.has("CHALLENGE_TYPE")) {
            challengeType = item.get("CHALLENGE_TYPE").getAsInt();
        }
        listener.onPairingRequest();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A PIN the TV refuses fails with the TV's reason, unresolvable: the TV was found.
     */
    public void continuePairing(String pin) {
        worker.execute(() -> {
            try {
                // Runs on the worker, after any queued commands, with the pairingReqToken and
                // challengeType stored by startPairing.
                JsonObject answer = call("PUT", "/pairing/pair", pairingBody(pin));
                if (!isSuccess(answer)) {
                    listener.onFailure(reason(answer), true);
                    return;
                }
                authToken = answer.getAsJsonObject("ITEM").get("AUTH_TOKEN").getAsString();
                // Stored under this TV's IP, so the next connect skips pairing. The input list is
                // then fetched with the new token.
                prefs.setValue(PREF_TOKEN + host, authToken);
                finishConnect(call("GET", INPUTS + "name_input", null));
            } catch (IOException | RuntimeException e) {
                listener.onFailure("Vizio pairing failed: " + e.getMessage(), true);
            }
        });
    }

    public void cancelPairing() {
        worker.execute(() -> {
            try {
                // Reuses pairingBody with a fixed PIN value. onFailure is reported even when this
                // request could not be sent.
                call("PUT", "/pairing/cancel", pairingBody("1111"));
            } catch (IOException e) {
                Log.w(TAG, "Pairing cancel not sent: " + e.getMessage());
            }
            listener.onFailure("Pairing canceled.", true);
        });
    }

    private JsonObject pairingBody(String pin) {
        JsonObject body = new JsonObject();
        body.addProperty("DEVICE_ID", getDeviceId());
        body.addProperty("CHALLENGE_TYPE", challengeType);
        body.addProperty("RESPONSE_VALUE", pin);
        body.addProperty("PAIRING_REQ_TOKEN", pairingReqToken);
        return body;
    }

    /**
     * Keeps the TV's inputs (display name -> cname) and its MAC, then reports connected.
     */
    private void finishConnect(JsonObject inputList) {
        synchronized (inputs) {
            // The map is rebuilt rather than merged, so no inputs from a previously connected TV
            // remain.
            inputs.clear();
            for (JsonObject item : items(inputList)) {
                // Items lacking NAME or CNAME are skipped. A repeated NAME keeps its first
                // position but takes the last CNAME.
                if (item.has("NAME") && item.has("CNAME")) {
                    inputs.put(item.get("NAME").getAsString(), item.get("CNAME").getAsString());
                }
            }
        }
        // The MAC is read before connected is set and onConnected is called, so a listener that
        // calls getMacAddress in onConnected sees it.
        macAddress = readMacAddress();
        connected = true;
        listener.onConnected();
    }

    private String readMacAddress() {
        for (String uri : NETWORK_INFO) {
            try {
                // A missing ITEMS array yields no items, so the next URI is tried. The pattern
                // accepts six hex pairs split by ':' or '-', e.g. 0A:1B:2C:3D:4E:5F.
                for (JsonObject item : items(call("GET", uri, null))) {
                    JsonElement value = item.get("VALUE");
                    if (value != null && value.isJsonPrimitive()
                            && value.getAsString().matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")) {
                        return value.getAsString();
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "No network information: " + e.getMessage());
            }
        }
        return "";
    }

    public void sendCommand(int codeSet, int code) {
        // Queued on the worker, so keys reach the TV in the order of the calls.
        worker.execute(() -> sendKeyNow(codeSet, code));
    }

    private void sendKeyNow(int codeSet, int code) {
        // The body is {"KEYLIST":[{"CODESET":codeSet,"CODE":code,"ACTION":"KEYPRESS"}]}. send only
        // logs a failure.
        JsonObject key = new JsonObject();
        key.addProperty("CODESET", codeSet);
        key.addProperty("CODE", code);
        key.addProperty("ACTION", "KEYPRESS");
        JsonArray keys = new JsonArray();
        keys.add(key);
        JsonObject body = new JsonObject();
        body.add("KEYLIST", keys);
        send("PUT", "/key_command/", body);
    }

    /**
     * Asks the power state and sends power off when on, power on when off; toggle when the state
     * can't be read.
     */
    public void sendPowerCommand() {
        worker.execute(() -> {
            // The code stays 2 when the state can't be read or ITEMS is empty. A VALUE of 1 gives
            // 0 and any other value gives 1; when there are several items, the last one wins.
            int code = 2;
            try {
                for (JsonObject item : items(call("GET", "/state/device/power_mode", null))) {
                    code = item.get("VALUE").getAsInt() == 1 ? 0 : 1;
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Power state unknown: " + e.getMessage());
            }
            // The key is sent even when the state read failed.
            sendKeyNow(11, code);
        });
    }

    /**
     * name is one of getAppsList(): switches the TV to that input (the current input's HASHVAL is
     * required).
     */
    public void launchApp(String name) {
        String cname;
        // Looked up on the caller's thread, so an unknown name returns at once without queuing a
        // request.
        synchronized (inputs) {
            cname = inputs.get(name);
        }
        if (cname == null) {
            Log.w(TAG, "Unknown app: " + name);
            return;
        }
        worker.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("REQUEST", "MODIFY");
                body.addProperty("VALUE", cname);
                // The HASHVAL of the last current_input item is copied into the body.
                for (JsonObject item : items(call("GET", INPUTS + "current_input", null))) {
                    body.add("HASHVAL", item.get("HASHVAL"));
                }
                send("PUT", INPUTS + "current_input", body);
            } catch (IOException e) {
                Log.w(TAG, "Input not changed: " + e.getMessage());
            }
        });
    }

    public void launchApp(int nameSpace, String appId, String message) {
        // The body is built on the caller's thread; only the PUT waits on the worker.
        JsonObject value = new JsonObject();
        value.addProperty("NAME_SPACE", nameSpace);
        value.addProperty("APP_ID", appId);
        value.addProperty("MESSAGE", message);
        JsonObject body = new JsonObject();
        body.add("VALUE", value);
        worker.execute(() -> send("PUT", "/app/launch", body));
    }

    public Set<String> getAppsList() {
        synchronized (inputs) {
            // Returns a copy, so callers can iterate it while finishConnect rebuilds the map.
            return new LinkedHashSet<>(inputs.keySet());
        }
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void disconnect() {
        // Only clears the flag. The token, host and HTTP client stay until the next connect
        // replaces them, and tasks already queued on the worker still run.
        connected = false;
    }

    private void send(String method, String uri, JsonObject body) {
        try {
            // Never throws. A refused answer logs the TV's reason, and a request that could not be
            // sent logs the exception.
            JsonObject answer = call(method, uri, body);
            if (!isSuccess(answer)) {
                Log.w(TAG, uri + " failed: " + reason(answer));
            }
        } catch (IOException e) {
            Log.w(TAG, uri + " not sent: " + e.getMessage());
        }
    }

    /**
     * The answer's JSON; an empty object when the body is not JSON (a failure, since it has no
     * STATUS).
     */
    private JsonObject call(String method, String uri, JsonObject body) throws IOException {
        // A null body sends the method with no content, as the GET calls do.
        Request.Builder request = new Request.Builder().url(baseUrl + uri)
                .header("Content-Type", "application/json")
                .method(method, body == null ? null : RequestBody.create(body.toString(), JSON));
        // The header is added only once a token is known, so pairing requests go without it.
        if (authToken != null) {
            request.header("AUTH", authToken);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            // An empty or missing body parses to a non-object and becomes an empty object.
            // Malformed JSON throws a RuntimeException, which the catch also turns into an empty
            // object. Network errors still leave as IOException.
            JsonElement json = JsonParser.parseString(responseBody == null ? "" : responseBody.string());
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static boolean isSuccess(JsonObject answer) {
        // The match ignores case, so "success" also counts.
        return "SUCCESS".equalsIgnoreCase(status(answer, "RESULT"));
    }

    private static String reason(JsonObject answer) {
        String detail = status(answer, "DETAIL");
        String result = status(answer, "RESULT");
        // Example: a STATUS with RESULT "X" and no DETAIL gives "X"; an empty answer gives the
        // fixed text.
        return !detail.isEmpty() ? detail : !result.isEmpty() ? result : "Not a Vizio TV answer.";
    }

    private static String status(JsonObject answer, String field) {
        JsonObject status = answer.getAsJsonObject("STATUS");
        // Returns "" when STATUS or the field is missing.
        return status != null && status.has(field) ? status.get(field).getAsString() : "";
    }

    private static List<JsonObject> items(JsonObject answer) {
        List<JsonObject> result = new ArrayList<>();
        // A missing ITEMS array gives an empty list, so the callers' loops simply do nothing.
        JsonArray items = answer.getAsJsonArray("ITEMS");
        if (items != null) {
            for (JsonElement item : items) {
                result.add(item.getAsJsonObject());
            }
        }
        return result;
    }

    private String getDeviceId() {
        // Made once and stored, so every pairing, with any TV, sends the same DEVICE_ID.
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.setValue(PREF_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * Trusts, for this TV only, the certificate it presented at first contact (stored as a
     * SHA-256 hash per TV); any other certificate fails the handshake.
     */
    private OkHttpClient buildHttpClient() throws Exception {
        // Fixed when the client is built, which is why connect sets host before calling this.
        final String pinKey = PREF_CERT + host;
        X509TrustManager pinning = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Not a server.");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                String seen;
                try {
                    // Only the leaf certificate, chain[0], is hashed, and it is kept as the Base64
                    // text of its SHA-256 digest.
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    seen = Base64.encodeToString(hash, Base64.NO_WRAP);
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
                String pinned = prefs.getString(pinKey, null);
                // The first handshake with a TV stores its hash; every later handshake must
                // present the same certificate.
                if (pinned == null) {
                    prefs.setValue(pinKey, seen);
                } else if (!pinned.equals(seen)) {
                    throw new CertificateException("The TV's certificate changed.");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Empty because no issuer is trusted; only the pin decides.
                return new X509Certificate[0];
            }
        };
        // The TLS context holds only the pinning manager. The client below also gets a 2-second
        // connect timeout and a 5-second read timeout, so an address where nothing answers costs
        // connect about 2 seconds per port.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{pinning}, null);
        // The certificate names BG2.prod.vizio.com, not the TV's address: the pin stands for the
        // name check, and only this TV's address is accepted.
        return new OkHttpClient.Builder()
                .sslSocketFactory(tls.getSocketFactory(), pinning)
                .hostnameVerifier((hostname, session) -> hostname.equals(host))
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }
}
