/*
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that makes real EC key pairs from the KeyGenParameterSpec it is given and keeps
 * them in memory, like the phone, for as long as the process lives. stubs/java.security adds it to
 * the JVM of every test run. It is loaded outside Robolectric's class loader, so it reads the
 * Android spec by reflection.
 */
package co.zalnero.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** El almacén de llaves del teléfono de prueba. */
public class AlmacenAndroid extends Provider {

    // Alias -> par guardado.
    private static final Map<String, KeyPair> PARES = new ConcurrentHashMap<>();

    public AlmacenAndroid() {
        super("AndroidKeyStore", "1.0", "Android Keystore del teléfono de prueba");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyPairGenerator.EC", Generador.class.getName());
    }

    /** Crea el par de la especificación y lo guarda con su alias. */
    public static class Generador extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curva;

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                curva = (AlgorithmParameterSpec) spec.getClass()
                        .getMethod("getAlgorithmParameterSpec").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Se espera un KeyGenParameterSpec", e);
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Se espera un KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generador = KeyPairGenerator.getInstance("EC");
                // Only the curve is read from the spec. Purposes, digests and any
                // user-authentication requirement are ignored, whereas the Android Keystore
                // enforces them when the key is used.
                generador.initialize(curva);
                KeyPair par = generador.generateKeyPair();
                // Pairs live only in this static map, so they last only as long as this process.
                // The Android Keystore keeps them on the device across app restarts.
                PARES.put(alias, par);
                return par;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** El almacén: cada alias da su llave privada y un certificado con la pública. */
    public static class Almacen extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PARES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair par = PARES.get(alias);
            // Gives back an ordinary in-memory EC private key, whereas the Android Keystore
            // returns a key whose material cannot be exported.
            return par == null ? null : par.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair par = PARES.get(alias);
            return par == null ? null : new Certificado(par.getPublic());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PARES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** Certificado que solo lleva la clave pública. */
    private static final class Certificado extends Certificate {
        private final PublicKey publica;

        Certificado(PublicKey publica) {
            super("X.509");
            this.publica = publica;
        }

        @Override
        public PublicKey getPublicKey() {
            return publica;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Certificado de " + publica;
        }
    }
}
