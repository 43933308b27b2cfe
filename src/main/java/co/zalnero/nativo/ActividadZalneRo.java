/*
 * Capacitor bridge activity that adds an unlock cover, a web view client with a fixed User-Agent,
 * passkey support and loading of links on the server's host. Lock state lives in the fields below.
 * bloqueada keeps the cover up, yaPidio and pidiendo stop the system prompt from repeating, and
 * fueraDesde times the absence. onCreate reads the saved setting, onStop starts the away clock and
 * onStart relocks once the grace period has passed. onResume then calls revisarBloqueo, which
 * shows the cover and asks for biometrics or the device PIN; success hides the cover.
 */
package co.zalnero.nativo;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

/**
 * Actividad base de Red Pagos (Android).
 *
 * <p>Registra el plugin nativo, pone su propio cliente de la vista web,
 * da soporte a passkeys, abre los enlaces del dominio y maneja la
 * proteccion con huella al abrir.
 *
 * <p>Cada app decide si abre sobre la pantalla de bloqueo.
 */
public abstract class ActividadZalneRo extends BridgeActivity {

    // Tiempo fuera de la app antes de pedir la huella otra vez.
    private static final long GRACIA_MS = 2 * 60 * 1000;

    // Cuándo la app se fue a segundo plano (0 = sigue en pantalla).
    private long fueraDesde = 0;
    // Si estamos cubriendo la vista con la portada de "pide la huella".
    private boolean bloqueada = false;
    // Si ya se mostró el aviso del sistema una vez en esta apertura.
    private boolean yaPidio = false;
    // Si hay un aviso del sistema abierto sobre la app.
    private boolean pidiendo = false;
    // Lo que se muestra encima de la vista mientras está bloqueada.
    private View cubierta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // El plugin nativo se registra antes de crear el puente.
        registerPlugin(ZalneRoPlugin.class);
        // getBridge() and its WebView are used only below this call, which builds the bridge.
        super.onCreate(savedInstanceState);

        if (abreSobreElBloqueo()) {
            // Mostrarse sobre la pantalla de bloqueo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            } else {
                // setShowWhenLocked exists only from API 27, so older versions get the equivalent
                // window flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        // Cada pedido de la vista sale con el agente de su configuración.
        WebView web = getBridge().getWebView();
        // The agent string is read once here and stored in the client, so every later request
        // carries this value, even if the settings' agent changes afterwards.
        getBridge().setWebViewClient(new PaginasConLaMarca(getBridge(), web.getSettings().getUserAgentString()));

        // Inicio de sesión con passkey, si el WebView lo admite.
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_AUTHENTICATION)) {
            // Lets pages in the WebView use WebAuthn for this app; the feature check avoids the
            // call on WebView builds that lack it.
            WebSettingsCompat.setWebAuthenticationSupport(
                    web.getSettings(),
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }

        // Si la app pide la huella al abrir, arranca bloqueada.
        bloqueada = Huella.bloqueoAlAbrir(this);
        // With the setting off this re-enables recents screenshots and resets accessibility on the
        // WebView. With it on it only blocks screenshots on API 33+; the cover itself is drawn
        // later by revisarBloqueo from onResume.
        alCambiarBloqueo(bloqueada);
        
        // A cold start from a link is handled here; links reaching a running activity arrive
        // through onNewIntent.
        abrirEnlace(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        abrirEnlace(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // fueraDesde is zero on the first start, so only returns after an onStop are timed.
        // Example: stopped at elapsed 500000 ms and started at 640000 ms gives 140000 > 120000, so
        // the app relocks if the setting is on, while a return at 600000 ms does not.
        // elapsedRealtime also counts deep sleep.
        if (fueraDesde > 0 && SystemClock.elapsedRealtime() - fueraDesde > GRACIA_MS) {
            if (Huella.bloqueoAlAbrir(this)) {
                bloqueada = true;
                // Resetting yaPidio lets revisarBloqueo raise the prompt automatically again for
                // this new opening.
                yaPidio = false;
            }
        }
        // Cleared so a later onStart is never measured against an old stop time.
        fueraDesde = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground re-checks the lock, including the first one right after
        // onCreate.
        revisarBloqueo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushing at pause and stop writes WebView cookies to storage, so the session survives if
        // the process is killed in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Desde aquí cuenta el tiempo fuera de la app.
        fueraDesde = SystemClock.elapsedRealtime();
        CookieManager.getInstance().flush();
    }

    /**
     * Con el bloqueo activo no se guarda captura en "apps recientes"
     * (Android 13 en adelante); al quitarlo se retira la cubierta.
     */
    void alCambiarBloqueo(boolean activo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only API 33+ offers this call; older versions keep their recents thumbnail.
            setRecentsScreenshotEnabled(!activo);
        }
        if (!activo) {
            // Clearing bloqueada makes later revisarBloqueo calls return at once.
            bloqueada = false;
            quitarCubierta();
        }
    }

    /**
     * ¿Está el teléfono bloqueado o con una app anclada?
     */
    private boolean telefonoBloqueado() {
        KeyguardManager km = getSystemService(KeyguardManager.class);
        // Counts as locked when the keyguard is up or the task is pinned or in lock task mode; a
        // missing service counts as not locked.
        if (km != null && km.isKeyguardLocked()) return true;
        ActivityManager am = getSystemService(ActivityManager.class);
        return am != null && am.getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    private void revisarBloqueo() {
        if (!bloqueada) return;
        // If the setting is off, or no biometric or screen lock can be used, the app unlocks
        // instead of staying covered with no way in. When nothing is available, the setting is
        // also saved as off, so later openings do not start locked.
        if (!Huella.bloqueoAlAbrir(this) || !Huella.disponible(this)) {
            if (!Huella.disponible(this)) {
                Huella.guardarBloqueoAlAbrir(this, false);
            }
            alCambiarBloqueo(false);
            return;
        }

        // Sobre la pantalla de bloqueo del teléfono no se pide la huella sola;
        // la app sigue cubierta hasta que se desbloquee desde la portada.
        if (abreSobreElBloqueo() && telefonoBloqueado()) {
            // yaPidio is left untouched here, so the automatic prompt can still come on a later
            // resume once the phone is unlocked.
            mostrarCubierta();
            return;
        }

        mostrarCubierta();
        // The automatic prompt comes at most once per opening; after a cancel, later resumes only
        // show the cover and the user taps the button.
        if (!yaPidio) {
            pedirHuella();
        }
    }

    private void pedirHuella() {
        // Prevents a second prompt, from a button tap or a resume, while one is already open.
        if (pidiendo) return;
        pidiendo = true;
        yaPidio = true;

        Huella.pedir(this, "Desbloquea para entrar", "Usa tu huella, tu cara o el PIN de este teléfono.",
                new Huella.Resultado() {
                    @Override
                    public void listo() {
                        // Success hides the cover directly, without calling alCambiarBloqueo.
                        pidiendo = false;
                        bloqueada = false;
                        quitarCubierta();
                    }

                    // Cancellations and errors only release pidiendo; bloqueada stays true, so the
                    // cover remains.
                    @Override
                    public void fallo(boolean cancelaste, String aviso) {
                        // Se puede volver a apretar el botón desde la portada.
                        pidiendo = false;
                    }
                }
        );
    }

    private void mostrarCubierta() {
        // The cover is built once and reused; later calls only show it again.
        if (cubierta == null) {
            LinearLayout c = new LinearLayout(this);
            c.setOrientation(LinearLayout.VERTICAL);
            c.setGravity(Gravity.CENTER);
            c.setBackgroundColor(Color.WHITE);
            c.setClickable(true);   // los toques no llegan a la vista de abajo
            c.setFocusable(true);

            int margen = dp(32);
            c.setPadding(margen, margen, margen, margen);

            ImageView icono = new ImageView(this);
            icono.setImageResource(getApplicationInfo().icon);
            c.addView(icono, new LinearLayout.LayoutParams(dp(72), dp(72)));

            TextView titulo = new TextView(this);
            titulo.setText("Desbloquea para entrar");
            titulo.setTextColor(Color.rgb(17, 24, 39));
            titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titulo.setGravity(Gravity.CENTER);
            titulo.setPadding(0, dp(20), 0, dp(8));
            c.addView(titulo);

            TextView texto = new TextView(this);
            texto.setText("Pediste que la app te pregunte tu huella, tu cara o el PIN de este teléfono para abrirla.");
            texto.setTextColor(Color.rgb(75, 85, 99));
            texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            texto.setGravity(Gravity.CENTER);
            texto.setPadding(0, 0, 0, dp(24));
            c.addView(texto);

            Button boton = new Button(this);
            boton.setText("Desbloquear");
            boton.setAllCaps(false);
            boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            boton.setTextColor(Color.WHITE);
            GradientDrawable fondo = new GradientDrawable();
            fondo.setColor(Color.rgb(12, 68, 124));
            fondo.setCornerRadius(dp(14));
            boton.setBackground(fondo);
            // The button goes through pedirHuella, so the pidiendo check also stops repeated taps.
            boton.setOnClickListener(v -> pedirHuella());
            c.addView(boton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

            // Added over the existing content at full size; bringToFront on every show keeps it
            // above sibling views.
            addContentView(c, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            cubierta = c;
        }
        cubierta.setVisibility(View.VISIBLE);
        cubierta.bringToFront();

        // La vista de abajo queda oculta para la accesibilidad mientras hay cubierta.
        getBridge().getWebView().setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void quitarCubierta() {
        // Hidden with GONE rather than removed, so mostrarCubierta can show the same view again.
        if (cubierta != null) cubierta.setVisibility(View.GONE);
        if (getBridge() != null) {
            getBridge().getWebView().setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    private int dp(int v) {
        // Converts dp to whole pixels; for example dp(32) at density 2.625 gives 84 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    // Abre en la vista los enlaces con el mismo host y esquema que el servidor.
    private void abrirEnlace(Intent intent) {
        // Only ACTION_VIEW intents are handled; launcher and other intents are ignored.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri enlace = intent.getData();
        Uri web = Uri.parse(getBridge().getServerUrl() == null ? "" : getBridge().getServerUrl());
        // Hosts are compared ignoring case; links to another host, or with no host, are not
        // loaded.
        if (enlace != null && enlace.getHost() != null && enlace.getHost().equalsIgnoreCase(web.getHost())) {
            // The scheme must match exactly, so an http link is not loaded when the server uses
            // https.
            if (!String.valueOf(web.getScheme()).equals(enlace.getScheme())) return;
            // Posted to the WebView's queue, so the load runs after the current callback returns.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(enlace.toString()));
        }
    }

    /** Si la app se muestra sobre la pantalla de bloqueo del teléfono. */
    protected abstract boolean abreSobreElBloqueo();
}
