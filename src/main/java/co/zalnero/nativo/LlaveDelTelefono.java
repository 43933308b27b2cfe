/*
 * Keeps one EC P-256 signing key pair under a fixed alias in the Android Keystore to identify this
 * phone and prove it. obtener loads the pair or creates it. credencial and clavePublica turn the
 * public key into text, and firmar signs a purpose and a challenge with the private key. Every
 * output uses URL-alphabet Base64 with no padding or line breaks.
 */
package co.zalnero.nativo;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * La llave del teléfono: un par P-256 en el Android Keystore que la app
 * usa para entrar.
 */
final class LlaveDelTelefono {

    private static final String ALMACEN = "AndroidKeyStore";
    private static final String ALIAS = "zalnero-entrar";

    private LlaveDelTelefono() {}

    /**
     * Devuelve el par guardado; si no hay y se pide, lo crea.
     */
    static KeyPair obtener(boolean crearSiNoExiste) throws Exception {
        KeyStore almacen = KeyStore.getInstance(ALMACEN);
        // The Android Keystore must be loaded before use; it takes no stream or password, hence
        // null.
        almacen.load(null);

        if (almacen.containsAlias(ALIAS)) {
            Certificate cert = almacen.getCertificate(ALIAS);
            PrivateKey privada = (PrivateKey) almacen.getKey(ALIAS, null);
            // An alias that lacks a certificate or a private key counts as absent; with creation
            // allowed, a new pair then replaces it under the same alias.
            if (cert != null && privada != null) {
                return new KeyPair(cert.getPublicKey(), privada);
            }
        }
        if (!crearSiNoExiste) return null;

        KeyPairGenerator generador = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, ALMACEN);
        // The key can only sign, on curve secp256r1 with SHA-256 digests, which matches the
        // SHA256withECDSA used in firmar.
        generador.initialize(new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(
                        new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
        return generador.generateKeyPair();
    }

    /**
     * Identificador del teléfono si ya tiene llave. No crea ninguna.
     */
    static String credencialSiHay() {
        try {
            KeyPair par = obtener(false);
            return par == null ? null : credencial(par.getPublic());
        } catch (Exception e) {
            // Any keystore error is reported as no credential rather than thrown.
            return null;
        }
    }

    /** Borra la llave del teléfono. */
    static void borrar() throws Exception {
        KeyStore almacen = KeyStore.getInstance(ALMACEN);
        almacen.load(null);
        // When the alias is absent nothing is deleted, so a second call does nothing.
        if (almacen.containsAlias(ALIAS)) {
            almacen.deleteEntry(ALIAS);
        }
    }

    /**
     * Identificador del teléfono: SHA-256 de la clave pública (32 bytes).
     */
    static String credencial(PublicKey publica) throws Exception {
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes; the 32-byte digest becomes 43
        // Base64 characters without padding.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(publica.getEncoded());
        return base64url(digest);
    }

    /** La clave pública en su codificación X.509. */
    static String clavePublica(PublicKey publica) {
        return base64url(publica.getEncoded());
    }

    /** ECDSA sobre "proposito|desafio". */
    static String firmar(PrivateKey privada, String proposito, String desafio)
            throws Exception {
        Signature firma = Signature.getInstance("SHA256withECDSA");
        firma.initSign(privada);
        // The signed bytes are the UTF-8 form of proposito, "|" and desafio; for example "entrar"
        // and "abc" sign "entrar|abc".
        firma.update((proposito + "|" + desafio).getBytes(StandardCharsets.UTF_8));
        // sign() returns the DER-encoded ECDSA signature, which is then encoded as text.
        return base64url(firma.sign());
    }

    // Base64 para URL, sin relleno ni saltos de línea.
    private static String base64url(byte[] bytes) {
        // The URL alphabet uses '-' and '_' in place of '+' and '/'.
        return Base64.encodeToString(bytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
