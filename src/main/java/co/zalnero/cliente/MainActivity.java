/*
 * Client entry activity; it lets the app open over the phone's lock screen.
 */
package co.zalnero.cliente;

import co.zalnero.nativo.ActividadZalneRo;

public class MainActivity extends ActividadZalneRo {

    @Override
    protected boolean abreSobreElBloqueo() {
        return true;
    }
}
