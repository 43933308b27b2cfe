/*
 * Wraps androidx.biometric for the unlock cover. It checks whether biometrics or the device
 * credential can be used, stores the open-lock switch in private preferences, and shows the system
 * prompt, reporting back through Resultado.
 */
package co.zalnero.nativo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Huella, cara o PIN del teléfono: si se pueden pedir, el ajuste
 * "bloqueo_al_abrir" y el aviso del sistema.
 */
final class Huella {

    private static final String PREFERENCIAS = "zalnero";
    private static final String CLAVE_BLOQUEO = "bloqueo_al_abrir";

    // Huella + cara + PIN/clave de la pantalla.
    private static final int AUTENTICADORES =
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /** Resultado del aviso del sistema. */
    interface Resultado {
        /**
         * listo runs on success; fallo runs on any error, and its first argument is true only for
         * a user cancel, a system cancel or the negative button.
         */
        void listo();
        /** @param cancelaste si el usuario canceló el aviso. */
        void fallo(boolean cancelaste, String aviso);
    }

    private Huella() {}

    static boolean disponible(Context ctx) {
        // Only BIOMETRIC_SUCCESS counts, so a phone with no enrolled biometric and no screen lock
        // reports false.
        return BiometricManager.from(ctx).canAuthenticate(AUTENTICADORES)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    static boolean bloqueoAlAbrir(Context ctx) {
        // Defaults to false when the setting was never saved.
        return preferencias(ctx).getBoolean(CLAVE_BLOQUEO, false);
    }

    static void guardarBloqueoAlAbrir(Context ctx, boolean activo) {
        // apply() writes to disk in the background; reads through the same preferences already see
        // the new value.
        preferencias(ctx).edit().putBoolean(CLAVE_BLOQUEO, activo).apply();
    }

    static void pedir(FragmentActivity actividad, String titulo, String texto,
                      Resultado resultado) {
        BiometricPrompt.PromptInfo dialogo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titulo)
                .setSubtitle(texto)
                .setAllowedAuthenticators(AUTENTICADORES)
                .build();
        // Callbacks run on the main executor, so Resultado may touch views. Plain failed attempts
        // are not overridden, so the dialog stays open until success or an error.
        new BiometricPrompt(actividad, ContextCompat.getMainExecutor(actividad),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult autenticacion) {
                        resultado.listo();
                    }

                    @Override
                    public void onAuthenticationError(int codigo, CharSequence mensaje) {
                        boolean cancelaste =
                                codigo == BiometricPrompt.ERROR_USER_CANCELED
                                        || codigo == BiometricPrompt.ERROR_CANCELED
                                        || codigo == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                        resultado.fallo(cancelaste, String.valueOf(mensaje));
                    }
                }).authenticate(dialogo);
    }

    private static SharedPreferences preferencias(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }
}
