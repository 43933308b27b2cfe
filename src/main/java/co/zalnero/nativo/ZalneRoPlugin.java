/*
 * Native plugin through which the web page reaches the phone: the open-lock switch kept by Huella
 * and the phone's key kept by LlaveDelTelefono. Each method only hands values and errors on;
 * prompt and view work runs on the main thread.
 */
package co.zalnero.nativo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.security.KeyPair;

/**
 * Plugin "ZalneRo": el bloqueo al abrir y la llave del teléfono, para la página.
 */
@CapacitorPlugin(name = "ZalneRo")
public class ZalneRoPlugin extends Plugin {

    /** ¿Se puede pedir la huella, y está pedida al abrir? */
    @PluginMethod
    public void bloqueo(PluginCall call) {
        JSObject respuesta = new JSObject();
        respuesta.put("disponible", Huella.disponible(getContext()));
        respuesta.put("activo", Huella.bloqueoAlAbrir(getContext()));
        call.resolve(respuesta);
    }

    /** Prende el bloqueo tras pedir la huella, o lo apaga y quita la portada. */
    @PluginMethod
    public void cambiarBloqueo(PluginCall call) {
        boolean activo = call.getBoolean("activo", false);
        ActividadZalneRo actividad = (ActividadZalneRo) getActivity();
        actividad.runOnUiThread(() -> {
            if (!activo) {
                Huella.guardarBloqueoAlAbrir(actividad, false);
                actividad.alCambiarBloqueo(false);
                call.resolve(new JSObject().put("activo", false));
                return;
            }
            Huella.pedir(actividad, "Activa el bloqueo", "Confirma con tu huella, tu cara o el PIN de este teléfono.",
                    new Huella.Resultado() {
                        @Override
                        public void listo() {
                            Huella.guardarBloqueoAlAbrir(actividad, true);
                            actividad.alCambiarBloqueo(true);
                            call.resolve(new JSObject().put("activo", true));
                        }

                        // El ajuste queda como estaba.
                        @Override
                        public void fallo(boolean cancelaste, String aviso) {
                            call.reject(aviso, cancelaste ? "CANCELADO" : "ERROR");
                        }
                    });
        });
    }

    /** La credencial del teléfono, o null si no tiene llave. */
    @PluginMethod
    public void credencial(PluginCall call) {
        String credencial = LlaveDelTelefono.credencialSiHay();
        call.resolve(new JSObject().put("credencial", credencial == null ? JSONObject.NULL : credencial));
    }

    /** Crea la llave si no hay, y da su credencial y su clave pública. */
    @PluginMethod
    public void crearLlave(PluginCall call) {
        try {
            KeyPair par = LlaveDelTelefono.obtener(true);
            JSObject respuesta = new JSObject();
            respuesta.put("credencial", LlaveDelTelefono.credencial(par.getPublic()));
            respuesta.put("clavePublica", LlaveDelTelefono.clavePublica(par.getPublic()));
            call.resolve(respuesta);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /** Firma "proposito|desafio" con la llave guardada. */
    @PluginMethod
    public void firmar(PluginCall call) {
        String proposito = call.getString("proposito");
        String desafio = call.getString("desafio");
        if (proposito == null || desafio == null) {
            call.reject("Faltan proposito o desafio");
            return;
        }
        try {
            KeyPair par = LlaveDelTelefono.obtener(false);
            if (par == null) {
                call.reject("El teléfono no tiene llave");
                return;
            }
            call.resolve(new JSObject().put("firma",
                    LlaveDelTelefono.firmar(par.getPrivate(), proposito, desafio)));
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /** Borra la llave del teléfono. */
    @PluginMethod
    public void borrarLlave(PluginCall call) {
        try {
            LlaveDelTelefono.borrar();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }
}
