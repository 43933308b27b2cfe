/*
 * Stand-in for the phone's WebView provider, which Robolectric lacks; robolectric.properties applies
 * it to every Robolectric run. It names the WebView package installed on the stand-in phone, and
 * gives ServiceWorkerController.getInstance a controller that runs no service workers.
 */
package co.zalnero.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** El WebView del teléfono de prueba. */
@Implements(WebView.class)
public class WebViewDelTelefono extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo paquete = new PackageInfo();
        paquete.packageName = "com.google.android.webview";
        paquete.versionName = "131.0.6778.200";
        return paquete;
    }

    /** El controlador de service workers del proveedor. */
    @Implements(ServiceWorkerController.class)
    public static class Trabajadores {
        private static final Controlador CONTROLADOR = new Controlador();

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLADOR;
        }
    }

    private static final class Controlador extends ServiceWorkerController {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient cliente) {
            // The stand-in phone runs no service workers, so the client is never called.
        }
    }
}
