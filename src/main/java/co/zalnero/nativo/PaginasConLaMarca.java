/*
 * Web view client that keeps Capacitor's request handling but rewrites each intercepted request so
 * its User-Agent header is the value given at construction. shouldInterceptRequest wraps the
 * request in ConAgente. ConAgente copies the original headers, drops any User-Agent, adds the
 * fixed one, and forwards every other property to the original request.
 */
package co.zalnero.nativo;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Cliente de la vista web que entrega cada pedido al de Capacitor con la
 * cabecera User-Agent fijada.
 */
public class PaginasConLaMarca extends BridgeWebViewClient {

    // Agente que se pone en cada pedido.
    private final String agente;

    public PaginasConLaMarca(Bridge bridge, String agente) {
        super(bridge);
        this.agente = agente;
    }

    /**
     * A new wrapper is built for each request; the response still comes wholly from
     * BridgeWebViewClient.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView,
                                                      WebResourceRequest request) {
        // Sin agente, el pedido pasa tal cual.
        return super.shouldInterceptRequest(webView,
                agente == null ? request : new ConAgente(request, agente));
    }

    /**
     * Mismo pedido con otra cabecera User-Agent; lo demás se toma del original.
     */
    private static final class ConAgente implements WebResourceRequest {
        private final WebResourceRequest original;
        private final Map<String, String> cabeceras;

        ConAgente(WebResourceRequest original, String agente) {
            this.original = original;
            cabeceras = new HashMap<>();
            // A null header map on the original gives a map holding only the User-Agent.
            if (original.getRequestHeaders() != null) {
                for (Map.Entry<String, String> e : original.getRequestHeaders().entrySet()) {
                    if (!"User-Agent".equalsIgnoreCase(e.getKey())) {
                        cabeceras.put(e.getKey(), e.getValue());
                    }
                }
            }
            cabeceras.put("User-Agent", agente);
        }

        @Override
        public Uri getUrl() {
            return original.getUrl();
        }

        @Override
        public boolean isForMainFrame() {
            return original.isForMainFrame();
        }

        @Override
        public boolean isRedirect() {
            return original.isRedirect();
        }

        @Override
        public boolean hasGesture() {
            return original.hasGesture();
        }

        @Override
        public String getMethod() {
            return original.getMethod();
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            // The same map instance is returned on every call.
            return cabeceras;
        }
    }
}
