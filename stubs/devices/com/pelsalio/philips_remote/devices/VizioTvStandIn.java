// Stand-in for a Vizio SmartCast TV: its REST API (JSON over HTTPS, self-signed certificate with
// CN BG2.prod.vizio.com) on a loopback address.
package com.pelsalio.philips_remote.devices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Pairs with a 4-digit PIN that it prints (and pin() returns), answers only requests carrying the
 * AUTH token it issued, records key presses as "CODESET/CODE", app launches as
 * "NAME_SPACE/APP_ID/MESSAGE" and input changes as "input <cname>", and reports its power mode,
 * inputs (the app's apps list) and MAC. Power keys change the power mode.
 */
public class VizioTvStandIn {
    /**
     * Every instance reports this one MAC, whereas a real TV reports its own WLAN address.
     */
    public static final String MAC = "00:1a:2b:3c:4d:5e";
    private static final String INPUTS = "/menu_native/dynamic/tv_settings/devices/";
    /**
     * The input list is fixed at these three entries, whereas a real TV lists its own HDMI ports
     * and other inputs.
     */
    private static final String[][] INPUT_LIST = {{"CAST", "cast"}, {"HDMI-1", "hdmi1"}, {"HDMI-2", "hdmi2"}};

    public final List<String> keys = new CopyOnWriteArrayList<>();
    public final List<String> launches = new CopyOnWriteArrayList<>();
    public final List<String> cancels = new CopyOnWriteArrayList<>();
    public final List<String> pairingStarts = new CopyOnWriteArrayList<>();
    public volatile int powerMode = 1;

    private final SecureRandom random = new SecureRandom();
    private final String authToken = "token" + new SecureRandom().nextInt(1_000_000);
    private volatile String pin;
    private volatile Integer pairingReqToken;
    private int currentInput = 0;
    private int inputHash = 1000;
    private HttpsServer server;
    private ExecutorService threads;

    public VizioTvStandIn start(String address, int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=BG2.prod.vizio.com");
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 3_650 * 86_400_000L),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tv", keyPair.getPrivate(), "tv".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "tv".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.start();
        return this;
    }

    /** The PIN the TV "shows" for the running pairing; null when none runs. */
    public String pin() {
        return pin;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            threads.shutdownNow();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        if (parsed.isJsonObject()) {
            body = parsed.getAsJsonObject();
        }
        JsonObject answer;
        synchronized (this) {
            answer = answer(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders().getFirst("AUTH"));
        }
        answer.addProperty("URI", path);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject answer(String method, String path, JsonObject body, String auth) {
        if (path.startsWith("/pairing/")) {
            return pairing(path, body);
        }
        if (!authToken.equals(auth)) {
            return status("REQUIRES_PAIRING", "Requires pairing");
        }
        JsonObject answer = status("SUCCESS", "Success");
        if (method.equals("PUT") && path.equals("/key_command/")) {
            for (JsonElement key : body.getAsJsonArray("KEYLIST")) {
                int codeSet = key.getAsJsonObject().get("CODESET").getAsInt();
                int code = key.getAsJsonObject().get("CODE").getAsInt();
                keys.add(codeSet + "/" + code);
                if (codeSet == 11) {
                    powerMode = code == 2 ? 1 - powerMode : code;
                }
            }
        } else if (method.equals("PUT") && path.equals("/app/launch")) {
            JsonObject app = body.getAsJsonObject("VALUE");
            JsonElement message = app.get("MESSAGE");
            launches.add(app.get("NAME_SPACE").getAsInt() + "/" + app.get("APP_ID").getAsString() + "/"
                    + (message == null || message.isJsonNull() ? "null" : message.getAsString()));
        } else if (method.equals("GET") && path.equals("/state/device/power_mode")) {
            answer.add("ITEMS", items(item("power_mode", "Power Mode", powerMode)));
        } else if (method.equals("GET") && path.equals(INPUTS + "name_input")) {
            JsonArray list = new JsonArray();
            for (String[] input : INPUT_LIST) {
                JsonObject entry = item(input[1], input[0], 0);
                JsonObject value = new JsonObject();
                value.addProperty("NAME", input[0]);
                value.addProperty("METADATA", "");
                entry.add("VALUE", value);
                list.add(entry);
            }
            answer.add("ITEMS", list);
        } else if (method.equals("GET") && path.equals(INPUTS + "current_input")) {
            JsonObject current = item("current_input", "Current Input", 0);
            current.addProperty("VALUE", INPUT_LIST[currentInput][0]);
            current.addProperty("HASHVAL", inputHash);
            answer.add("ITEMS", items(current));
        } else if (method.equals("PUT") && path.equals(INPUTS + "current_input")) {
            if (!body.has("HASHVAL") || body.get("HASHVAL").getAsInt() != inputHash) {
                return status("HASHVAL_ERROR", "Hash value mismatch");
            }
            String cname = body.get("VALUE").getAsString();
            for (int i = 0; i < INPUT_LIST.length; i++) {
                if (INPUT_LIST[i][1].equals(cname)) {
                    currentInput = i;
                    inputHash++;
                    launches.add("input " + cname);
                    return answer;
                }
            }
            return status("FAILURE", "Unknown input");
        } else if (method.equals("GET") && path.equals("/menu_native/dynamic/tv_settings/admin_and_privacy/system_information/network_information")) {
            JsonObject mac = item("wlan_mac_address", "WLAN MAC Address", 0);
            mac.addProperty("VALUE", MAC);
            answer.add("ITEMS", items(mac));
        } else {
            // Any other path or method gets URI_NOT_FOUND. A real SmartCast TV also serves further
            // settings, such as its audio menu, which are absent here.
            return status("URI_NOT_FOUND", "Uri not found");
        }
        return answer;
    }

    private JsonObject pairing(String path, JsonObject body) {
        if (path.equals("/pairing/start")) {
            pairingStarts.add(body.get("DEVICE_ID").getAsString());
            pairingReqToken = random.nextInt(1_000_000);
            pin = String.format("%04d", random.nextInt(10_000));
            System.out.println("Vizio TV stand-in: pairing PIN " + pin);
            JsonObject item = new JsonObject();
            item.addProperty("PAIRING_REQ_TOKEN", pairingReqToken);
            item.addProperty("CHALLENGE_TYPE", 1);
            JsonObject answer = status("SUCCESS", "Success");
            answer.add("ITEM", item);
            return answer;
        }
        if (pairingReqToken == null || !body.has("PAIRING_REQ_TOKEN")
                || body.get("PAIRING_REQ_TOKEN").getAsInt() != pairingReqToken) {
            return status("INVALID_PARAMETER", "No such pairing request");
        }
        // Either way the pairing request ends here.
        String expected = pin;
        pairingReqToken = null;
        pin = null;
        JsonObject answer = status("SUCCESS", "Success");
        if (path.equals("/pairing/cancel")) {
            cancels.add(body.get("DEVICE_ID").getAsString());
            answer.add("ITEM", new JsonObject());
            return answer;
        }
        if (!path.equals("/pairing/pair") || !expected.equals(body.get("RESPONSE_VALUE").getAsString())) {
            return status("PAIRING_DENIED", "Pairing denied: wrong PIN");
        }
        JsonObject item = new JsonObject();
        item.addProperty("AUTH_TOKEN", authToken);
        answer.add("ITEM", item);
        return answer;
    }

    private static JsonObject status(String result, String detail) {
        JsonObject status = new JsonObject();
        status.addProperty("RESULT", result);
        status.addProperty("DETAIL", detail);
        JsonObject answer = new JsonObject();
        answer.add("STATUS", status);
        return answer;
    }

    private static JsonObject item(String cname, String name, int value) {
        JsonObject item = new JsonObject();
        item.addProperty("CNAME", cname);
        item.addProperty("NAME", name);
        item.addProperty("TYPE", "T_VALUE_V1");
        item.addProperty("VALUE", value);
        return item;
    }

    private static JsonArray items(JsonObject... entries) {
        JsonArray list = new JsonArray();
        for (JsonObject entry : entries) {
            list.add(entry);
        }
        return list;
    }
}
