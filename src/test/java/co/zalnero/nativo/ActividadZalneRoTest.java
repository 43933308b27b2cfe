/*
 * Robolectric tests that build the real MainActivity and check what a user sees. At startup they
 * check the plugin registration, the page loaded first and the headers sent on its requests, then
 * how deep links are accepted at launch and while the app is open. They also check the cover
 * ("portada") and biometric prompt of the open lock, covering success, cancel, no credentials, the
 * keyguard case and relocking after time away. Main-thread work runs only when idle() drains the
 * main looper, so assertions follow it. The helper conBloqueo stores the lock setting before the
 * activity is built.
 */
package co.zalnero.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import co.zalnero.cliente.MainActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ActividadZalneRoTest {

    /**
     * The address loaded when no link is given. The header test binds a local HTTP server to this
     * same host and port so the intercepted request reaches it.
     */
    private static final String SERVIDOR = "http://localhost:8080";

    @Test
    public void arrancaConElPuenteYElPlugin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getBridge().getPlugin("ZalneRo"));
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(a.getBridge().getWebViewClient() instanceof PaginasConLaMarca);
        assertEquals(SERVIDOR, cargada(a));
    }

    @Test
    public void elPedidoLlegaConElAgenteDelArranque() throws Exception {
        // The server handler runs on the server's own thread, so the received headers are handed
        // back through an AtomicReference.
        AtomicReference<Headers> recibidas = new AtomicReference<>();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        servidor.createContext("/", intercambio -> {
            recibidas.set(intercambio.getRequestHeaders());
            intercambio.sendResponseHeaders(200, 0);
            intercambio.close();
        });
        servidor.start();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = a.getBridge().getWebView();
            String agente = web.getSettings().getUserAgentString();
            // The setting is changed after startup, and the request carries "viejo" as its own
            // User-Agent. The server must still see the value read at startup, so the forwarded
            // agent comes from startup and not from the current settings or the request.
            web.getSettings().setUserAgentString("otro");
            a.getBridge().getWebViewClient().shouldInterceptRequest(web, pedido(SERVIDOR + "/",
                    Map.of("Accept", "text/html", "User-Agent", "viejo", "X-Pagina", "1")));
            // Comparing against a one-element list proves the request's "viejo" was replaced, not
            // sent alongside the startup agent.
            assertEquals(List.of(agente), recibidas.get().get("User-Agent"));
            assertEquals("text/html", recibidas.get().getFirst("Accept"));
            assertEquals("1", recibidas.get().getFirst("X-Pagina"));
        } finally {
            // Stopping in finally frees port 8080 even when an assertion fails, so later tests can
            // bind it again.
            servidor.stop(0);
        }
    }

    @Test
    public void enlaceDelServidorAlArrancar() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                enlace("http://localhost/pagos/1")).setup().get();
        idle();
        assertEquals("http://localhost/pagos/1", cargada(a));
    }

    @Test
    public void enlaceConLaAppAbiertaSoloDelMismoHostYEsquema() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(enlace("http://otro.com/pagos"));
        // Both links are rejected: the first has another host and the second has the https scheme
        // against the server's http, so the page stays at SERVIDOR.
        c.newIntent(enlace("https://localhost/pagos"));
        idle();
        assertEquals(SERVIDOR, cargada(c.get()));
        // Accepted even though it has no port while SERVIDOR uses 8080. Only host and scheme are
        // compared.
        c.newIntent(enlace("http://localhost/pagos"));
        idle();
        assertEquals("http://localhost/pagos", cargada(c.get()));
    }

    @Test
    public void bloqueoAlAbrirPideUnaVezYElExitoQuitaLaPortada() {
        MainActivity a = conBloqueo().get();
        assertTrue(cubierta(a));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // One prompt at startup, then success hides the cover without leaving the activity.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(cubierta(a));
    }

    @Test
    public void cancelarDejaLaPortadaYSuBotonPideOtraVez() {
        ActivityController<MainActivity> c = conBloqueo();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        idle();
        // A pause and resume after a cancel must not raise a new prompt by itself, as the null
        // check below shows. Only the cover's button asks again.
        c.pause().resume();
        idle();
        assertTrue(cubierta(c.get()));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        LinearLayout portada = (LinearLayout) portada(c.get());
        // The test takes the cover's last child as its retry button.
        portada.getChildAt(portada.getChildCount() - 1).performClick();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void sinHuellaNiPinAbreYApagaElBloqueo() {
        ShadowBiometricManager biometria = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With no biometric or device credential available, startup clears the stored lock setting
        // instead of leaving the user stuck behind the cover.
        biometria.setCanAuthenticate(false);
        MainActivity a = conBloqueo().get();
        assertFalse(cubierta(a));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(Huella.bloqueoAlAbrir(a));
    }

    @Test
    public void sobreLaPantallaDeBloqueoSoloLaPortada() {
        // While the keyguard is up the cover is shown but no prompt is raised.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
                .setKeyguardLocked(true);
        MainActivity a = conBloqueo().get();
        assertTrue(cubierta(a));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void vuelveABloquearseTrasMasDeDosMinutosFuera() {
        ActivityController<MainActivity> c = conBloqueo();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // 119 s away keeps the session open and 121 s relocks, so the two-minute limit lies
        // between these two runs of fuera.
        fuera(c, Duration.ofSeconds(119));
        assertFalse(cubierta(c.get()));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        fuera(c, Duration.ofSeconds(121));
        assertTrue(cubierta(c.get()));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /**
     * The setting must be written before setup, because the activity reads it when it starts. The
     * final idle lets the startup prompt appear.
     */
    private static ActivityController<MainActivity> conBloqueo() {
        Huella.guardarBloqueoAlAbrir(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    private static void fuera(ActivityController<MainActivity> c, Duration tiempo) {
        // Goes through stop and restart, not just pause, so the activity sees a full trip to the
        // background, with the clock moved forward while it is stopped.
        c.pause().stop();
        ShadowSystemClock.advanceBy(tiempo);
        c.restart().start().resume();
        idle();
    }

    /**
     * Assumes the cover is the last child of the content view and a LinearLayout, and returns null
     * otherwise. ZalneRoPluginTest also uses it.
     */
    static View portada(Activity a) {
        ViewGroup contenido = a.findViewById(android.R.id.content);
        View ultima = contenido.getChildAt(contenido.getChildCount() - 1);
        return ultima instanceof LinearLayout ? ultima : null;
    }

    /**
     * A cover that is present but GONE counts as uncovered.
     */
    private static boolean cubierta(Activity a) {
        View portada = portada(a);
        return portada != null && portada.getVisibility() == View.VISIBLE;
    }

    private static String cargada(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static Intent enlace(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal main-frame GET request carrying the given headers, enough for
     * shouldInterceptRequest to forward it.
     */
    private static WebResourceRequest pedido(String url, Map<String, String> cabeceras) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return cabeceras;
            }
        };
    }
}
