/*
 * Tests that drive ZalneRo the way the page does and check both the reply and the native effect.
 * Each call posts a JSON message with a fresh callbackId to the WebView's bridge interface. The
 * test then polls the last JavaScript the bridge evaluated until a reply naming that id appears,
 * and parses the JSON inside its parentheses. esperar idles the main looper on every poll, so work
 * the plugin posts with runOnUiThread gets to run.
 */
package co.zalnero.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;

import co.zalnero.cliente.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/** Llama al plugin como la página: un mensaje al puente "androidBridge" del WebView. */
@RunWith(RobolectricTestRunner.class)
public class ZalneRoPluginTest {

    private MainActivity actividad;
    /**
     * Pre-incremented in enviar, so ids run llamada1, llamada2 and so on, and replies can be told
     * apart within one test.
     */
    private int llamadas;

    @Before
    public void arrancar() {
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void prenderElBloqueoPideLaHuella() throws Exception {
        String id = enviar("cambiarBloqueo", "{\"activo\":true}");
        // The prompt is shown from runOnUiThread, so it only appears after the looper is idled.
        esperar(ShadowBiometricPrompt::getCurrentPrompt);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(respuesta(id).getJSObject("data").getBoolean("activo"));
        JSObject bloqueo = llamar("bloqueo", "{}").getJSObject("data");
        assertTrue(bloqueo.getBoolean("disponible"));
        assertTrue(bloqueo.getBoolean("activo"));
    }

    @Test
    public void cancelarLaHuellaNoPrendeElBloqueo() throws Exception {
        String id = enviar("cambiarBloqueo", "{\"activo\":true}");
        esperar(ShadowBiometricPrompt::getCurrentPrompt);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        JSObject respuesta = respuesta(id);
        // A cancel must come back as a failed call with code CANCELADO, and the stored lock must
        // stay off.
        assertFalse(respuesta.getBoolean("success"));
        assertEquals("CANCELADO", respuesta.getJSObject("error").getString("code"));
        assertFalse(llamar("bloqueo", "{}").getJSObject("data").getBoolean("activo"));
    }

    @Test
    public void apagarElBloqueoQuitaLaPortada() throws Exception {
        Huella.guardarBloqueoAlAbrir(actividad, true);
        // The activity is rebuilt after the setting is stored so that it starts covered.
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        View portada = ActividadZalneRoTest.portada(actividad);
        assertEquals(View.VISIBLE, portada.getVisibility());
        assertFalse(llamar("cambiarBloqueo", "{\"activo\":false}").getJSObject("data").getBoolean("activo"));
        // The same cover view is now GONE, so switching the lock off hides it rather than removing
        // it.
        assertEquals(View.GONE, portada.getVisibility());
        assertFalse(Huella.bloqueoAlAbrir(actividad));
    }

    @Test
    public void laLlaveDelTelefono() throws Exception {
        String firmar = "{\"proposito\":\"entrar\",\"desafio\":\"abc\"}";
        assertEquals(JSONObject.NULL, llamar("credencial", "{}").getJSObject("data").get("credencial"));
        // Before any key exists, credencial is JSON null and firmar is rejected.
        assertFalse(llamar("firmar", firmar).getBoolean("success"));

        JSObject llave = llamar("crearLlave", "{}").getJSObject("data");
        assertEquals(llave.getString("credencial"),
                llamar("credencial", "{}").getJSObject("data").getString("credencial"));
        Signature verificar = Signature.getInstance("SHA256withECDSA");
        // The public key arrives as URL-safe base64 of an X.509 encoding. The signature must
        // verify over "entrar|abc", that is proposito and desafio joined by '|', in the DER form
        // SHA256withECDSA expects.
        verificar.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getUrlDecoder().decode(llave.getString("clavePublica")))));
        verificar.update("entrar|abc".getBytes(StandardCharsets.UTF_8));
        String firma = llamar("firmar", firmar).getJSObject("data").getString("firma");
        assertTrue(verificar.verify(Base64.getUrlDecoder().decode(firma)));
        // Without desafio the call is rejected before the key is touched.
        assertFalse(llamar("firmar", "{\"proposito\":\"entrar\"}").getBoolean("success"));

        assertTrue(llamar("borrarLlave", "{}").getBoolean("success"));
        assertEquals(JSONObject.NULL, llamar("credencial", "{}").getJSObject("data").get("credencial"));
    }

    private JSObject llamar(String metodo, String opciones) throws Exception {
        return respuesta(enviar(metodo, opciones));
    }

    private String enviar(String metodo, String opciones) {
        String id = "llamada" + ++llamadas;
        ShadowWebView web = shadowOf(actividad.getBridge().getWebView());
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ZalneRo\","
                        + "\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        return id;
    }

    // El puente contesta con window.Capacitor.fromNative({...}).
    private JSObject respuesta(String id) throws Exception {
        ShadowWebView web = shadowOf(actividad.getBridge().getWebView());
        String js = esperar(() -> {
            String ultimo = web.getLastEvaluatedJavascript();
            // Only the latest evaluated script is checked, and it must name this id, so an earlier
            // call's reply is never taken for this one.
            return ultimo != null && ultimo.contains("\"callbackId\":\"" + id + "\"") ? ultimo : null;
        });
        // Strips the "fromNative(" wrapper and the closing parenthesis by cutting between the
        // first '(' and the last ')'.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static <T> T esperar(Supplier<T> algo) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus idle time, before
        // failing with "Sin respuesta".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T valor = algo.get();
            if (valor != null) return valor;
            Thread.sleep(10);
        }
        fail("Sin respuesta");
        return null;
    }
}
