/*
 * Robolectric tests that photos saved from the registration screen appear in the gallery. Both the
 * bottom-navigation view and the button filtered by the current selection are checked. Setup
 * starts the server once per JVM, runs the activity through its full lifecycle, and waits for the
 * option spinners to fill. The server keeps every upload for the whole JVM, so expected totals are
 * read back from it rather than fixed.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentGaleriaTest {

    private MainActivity activity;
    private Spinner marca, modelo, anio;

    @Before
    public void arranca() throws Exception {
        Servidor.arranca();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        marca = activity.findViewById(R.id.inMarca);
        modelo = activity.findViewById(R.id.inModelo);
        anio = activity.findViewById(R.id.inAnio);
        // Saving only uploads once the options are loaded. Waiting for years and branches, the
        // last lists to arrive, ensures that.
        Servidor.espera(() -> anio.getCount() > 0 && ((Spinner) activity.findViewById(R.id.inSucursal)).getCount() > 0);
    }

    @Test
    public void muestraLasFotosDelAutoElegidoYTodasDesdeLaNavegacion() throws Exception {
        // Picking the second brand reloads models and then years. The test waits on the years, the
        // last to change.
        marca.setSelection(1);
        Servidor.espera(() -> "[2016, 2019]".equals(FragmentRegistroFotosTest.opciones(anio)));
        // Saved with the second brand, its first model, first year and first branch.
        guarda();
        modelo.setSelection(1);
        // The second model has its own years, so the list changes again.
        Servidor.espera(() -> "[2017, 2021]".equals(FragmentRegistroFotosTest.opciones(anio)));
        guarda();

        activity.findViewById(R.id.btnGaleria).performClick();
        Servidor.espera(() -> fotosEnPantalla() > 0);
        // espera idles the looper a while longer after its condition holds, so this also checks
        // that no second photo arrives later. Only the photo saved with the current selection
        // matches.
        assertEquals(1, fotosEnPantalla());

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        // Includes uploads from other tests in the same JVM.
        int todas = Servidor.fotos("").length();
        Servidor.espera(() -> fotosEnPantalla() == todas);
    }

    @Test
    public void unAutoSinFotosAbreLaGaleriaVacia() throws Exception {
        marca.setSelection(2);
        Servidor.espera(() -> "[2014, 2016]".equals(FragmentRegistroFotosTest.opciones(anio)));
        // Confirms on the server that this selection has no photos before the gallery is opened.
        assertEquals(0, Servidor.fotos("?marca=Ford&modelo=Fiesta&anio=2014&sucursal=Centro").length());

        activity.findViewById(R.id.btnGaleria).performClick();
        // The container exists once the gallery's view is created, even if no answer adds
        // children.
        Servidor.espera(() -> activity.findViewById(R.id.contenedorFotos) != null);
        assertEquals(0, fotosEnPantalla());
    }

    private void guarda() throws Exception {
        // Clears earlier toasts so the wait below matches only this save's message.
        ShadowToast.reset();
        FragmentRegistroFotosTest.eligeDeLaGaleria(activity, FragmentRegistroFotosTest.JPEG, FragmentRegistroFotosTest.Medios.class);
        activity.findViewById(R.id.btnGuardar).performClick();
        Servidor.espera(() -> "Imagen guardada correctamente".equals(ShadowToast.getTextOfLatestToast()));
    }

    private int fotosEnPantalla() {
        ViewGroup contenedor = activity.findViewById(R.id.contenedorFotos);
        // Zero while no gallery view is on screen.
        return contenedor == null ? 0 : contenedor.getChildCount();
    }
}
