/*
 * Hosts a bottom navigation bar and swaps fragments in the fragmentsConainer view. The
 * registration screen is shown at startup and for the home item, and an unfiltered gallery is
 * shown for the dashboard item. The notifications item is accepted without changing the content,
 * and each swap creates a new fragment and replaces the one shown.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    private TextView mTextMessage;
    /**
     * This is the framework FragmentManager, which matches the android.app.Fragment subclasses
     * placed in the container.
     */
    private FragmentManager fragmentManager = getFragmentManager();
    private FragmentTransaction transaction;

    /**
     * Returning true marks the tapped item as selected. Unknown ids return false, so the selection
     * stays where it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    transaction = fragmentManager.beginTransaction();
                    FragmentRegistroFotos registroFotos = new FragmentRegistroFotos();
                    transaction.replace(R.id.fragmentsConainer, registroFotos, "Registro de Fotos");
                    transaction.commit();
                    return true;
                case R.id.navigation_dashboard:
                    transaction = fragmentManager.beginTransaction();
                    // The gallery is created without the filter object that the registration
                    // screen passes when it opens the gallery.
                    FragmentGaleria galeria = new FragmentGaleria();
                    transaction.replace(R.id.fragmentsConainer, galeria, "Galeria de Fotos");
                    transaction.commit();
                    return true;
                case R.id.navigation_notifications:
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Runs on every onCreate without checking savedInstanceState, so even after recreation a
        // fresh registration fragment replaces whatever was restored.
        transaction = fragmentManager.beginTransaction();
        FragmentRegistroFotos registroFotos = new FragmentRegistroFotos();
        transaction.replace(R.id.fragmentsConainer, registroFotos, "Registro de Fotos");
        transaction.commit();
    }

}
