/*
 * Robolectric checks of MainActivity's first screen and its bottom navigation. Setup starts the
 * server and runs the activity through its full lifecycle. One test checks the three menu items
 * and that the registration fragment is placed in the container. The other walks each item and
 * checks which fragment the container then holds.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void arranca() throws Exception {
        Servidor.arranca();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void abreConLaNavegacionYElRegistroDeFotos() throws Exception {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // The three items the navigation test selects.
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_home));
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_dashboard));
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_notifications));

        FragmentRegistroFotos registro = (FragmentRegistroFotos) activity.getFragmentManager().findFragmentByTag("Registro de Fotos");
        // The fragment is found by its tag, and its view must sit directly in the shared container
        // that navigation swaps.
        assertSame(activity.findViewById(R.id.fragmentsConainer), registro.getView().getParent());
    }

    @Test
    public void laNavegacionCambiaDePantalla() throws Exception {
        final Spinner anio = activity.findViewById(R.id.inAnio);
        // Lets the registration screen's first answers arrive before its fragment is replaced.
        Servidor.espera(() -> anio.getCount() > 0);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);

        navigation.setSelectedItemId(R.id.navigation_dashboard);
        // Transactions are committed asynchronously; this applies them so findFragmentById sees
        // the new screen.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentsConainer) instanceof FragmentGaleria);

        navigation.setSelectedItemId(R.id.navigation_notifications);
        activity.getFragmentManager().executePendingTransactions();
        // Both the dashboard and notifications items show the gallery.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentsConainer) instanceof FragmentGaleria);

        navigation.setSelectedItemId(R.id.navigation_home);
        activity.getFragmentManager().executePendingTransactions();
        // Home brings back the registration screen.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentsConainer) instanceof FragmentRegistroFotos);
    }
}
