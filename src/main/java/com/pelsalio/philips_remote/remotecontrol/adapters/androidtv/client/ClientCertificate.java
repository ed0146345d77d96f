package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client;

import android.content.Context;
import android.text.format.DateUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The app's TLS client certificate for the Android TV ports: an RSA 2048 key pair with a
 * self-signed certificate, made once and kept in a PKCS12 file in the app's files dir. A TV
 * remembers the certificate it paired with, so keeping it lets a paired TV connect without a PIN.
 */
public class ClientCertificate {
    private static final String FILE_NAME = "androidtv_client.p12";
    private static final String ALIAS = "androidtv";
    private static final char[] PASSWORD = "androidtv".toCharArray();
    private final KeyStore keyStore;

    private ClientCertificate(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /** Loads the kept certificate, or makes and keeps one on the first call. */
    public static synchronized ClientCertificate load(Context context) throws GeneralSecurityException, IOException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
            return new ClientCertificate(keyStore);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        keyStore = createKeyStore(keyPair, selfSigned(keyPair, "CN=atvremote/" + context.getPackageName()));
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            keyStore.store(out, PASSWORD);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Can't keep the client certificate.");
        }
        return new ClientCertificate(keyStore);
    }

    /** A self-signed certificate, SHA-256 with RSA, valid for ten years. */
    public static X509Certificate selfSigned(KeyPair keyPair, String subject) throws GeneralSecurityException {
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - DateUtils.DAY_IN_MILLIS), new Date(now + 3650L * DateUtils.DAY_IN_MILLIS), name, keyPair.getPublic());
        try {
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static KeyStore createKeyStore(KeyPair keyPair, X509Certificate certificate) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD, new Certificate[]{certificate});
        return keyStore;
    }

    /** A TLS context presenting the key store's certificate and checking peers with trust. */
    public static SSLContext createSslContext(KeyStore keyStore, X509TrustManager trust) throws GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{trust}, null);
        return sslContext;
    }

    /** The TV's certificate is self-signed and not known before pairing, so every one is taken. */
    public SSLContext createSslContext() throws GeneralSecurityException {
        return createSslContext(keyStore, new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
    }

    public RSAPublicKey getPublicKey() throws GeneralSecurityException {
        return (RSAPublicKey) keyStore.getCertificate(ALIAS).getPublicKey();
    }
}
