/*
 * Robolectric tests of the photo registration screen. They cover spinners filled from the server,
 * a photo from a simulated camera, and a pick from a simulated phone gallery. They also cover
 * uploads and their error toasts, the wait for options, leaving before answers arrive, and the
 * storage permission. Setup only creates the activity, so each test decides when the lifecycle
 * advances and when server answers are delivered through Servidor.espera. The gallery is simulated
 * by a content provider registered under the media authority, which serves one temporary file.
 * FragmentGaleriaTest reuses eligeDeLaGaleria, opciones and JPEG.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentRegistroFotosTest {

    /**
     * A 120 by 60 JPEG. The preview test divides its width by the sample size, 120 / 6 = 20.
     */
    static final byte[] JPEG = jpeg();

    /**
     * Kept so tests can move the activity on to start, resume and visible when they choose.
     */
    private ActivityController<MainActivity> controlador;
    private MainActivity activity;
    private Spinner marca, modelo, anio, sucursal;

    @Before
    public void arranca() throws Exception {
        Servidor.arranca();
        // Only created: the server's answers wait in the main looper until a test idles it
        controlador = Robolectric.buildActivity(MainActivity.class).create();
        activity = controlador.get();
        marca = activity.findViewById(R.id.inMarca);
        modelo = activity.findViewById(R.id.inModelo);
        anio = activity.findViewById(R.id.inAnio);
        sucursal = activity.findViewById(R.id.inSucursal);
    }

    @Test
    public void losSpinnersSeLlenanDelServidorYSeRecarganAlCambiarMarcaOModelo() throws Exception {
        // Only this test needs the screen resumed before the first answers.
        controlador.start().resume().visible();
        Servidor.espera(() -> anio.getCount() > 0 && sucursal.getCount() > 0);
        // The first brand selects its models, and the first model selects its years, so each list
        // depends on the one above.
        assertEquals("[Nissan, Chevrolet, Ford]", opciones(marca));
        assertEquals("[Tsuru, Sentra]", opciones(modelo));
        assertEquals("[2015, 2017]", opciones(anio));
        assertEquals("[Centro, Norte, Sur]", opciones(sucursal));

        // Index 2 is the third brand. Its first model has the years 2014 and 2016.
        marca.setSelection(2);
        Servidor.espera(() -> opciones(anio).equals("[2014, 2016]"));
        assertEquals("[Fiesta, Focus]", opciones(modelo));

        // Its second model has the years 2015 and 2018.
        modelo.setSelection(1);
        Servidor.espera(() -> opciones(anio).equals("[2015, 2018]"));
    }

    @Test
    public void tomarFotoLaMuestraYHabilitaGuardarYCancelar() throws Exception {
        // Leaving the camera without a photo keeps the picked one as the photo to upload
        File elegida = eligeDeLaGaleria(activity, JPEG, Medios.class);
        // A cancelled camera leaves rutaImagen at the path from the gallery pick.
        tomaFoto(null);
        assertEquals(elegida.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("rutaImagen", ""));

        tomaFoto(JPEG);
        Bitmap vistaPrevia = ((BitmapDrawable) ((ImageView) vista(R.id.prevImagen)).getDrawable()).getBitmap();
        // The camera's 120-pixel-wide photo is shown with a sample size of 6, giving 20 pixels.
        assertEquals(120 / 6, vistaPrevia.getWidth());
        assertTrue(vista(R.id.btnGuardar).isEnabled() && vista(R.id.btnCancelar).isEnabled());

        // Cancelling restores the placeholder picture and disables both buttons.
        vista(R.id.btnCancelar).performClick();
        assertEquals(R.drawable.ic_picture, shadowOf(((ImageView) vista(R.id.prevImagen)).getDrawable()).getCreatedFromResId());
        assertTrue(!vista(R.id.btnGuardar).isEnabled() && !vista(R.id.btnCancelar).isEnabled());
    }

    @Test
    public void unaFotoDeLaGaleriaDelTelefonoSeMuestraYGuardaSuRuta() throws Exception {
        File imagen = eligeDeLaGaleria(activity, JPEG, Medios.class);
        Bitmap vistaPrevia = ((BitmapDrawable) ((ImageView) vista(R.id.prevImagen)).getDrawable()).getBitmap();
        // Robolectric's shadow bitmap records its source. The preview came from the content URI
        // ending in 7 that eligeDeLaGaleria returns.
        assertEquals("Bitmap for content://media/external/images/media/7", shadowOf(vistaPrevia).getDescription());
        // rutaImagen holds the DATA column that Medios.query returns, which is the temporary file.
        assertEquals(imagen.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("rutaImagen", ""));
        assertTrue(vista(R.id.btnGuardar).isEnabled() && vista(R.id.btnCancelar).isEnabled());

        // A provider that keeps no file path: the photo to upload stays the one before
        eligeDeLaGaleria(activity, JPEG, SinRuta.class);
        assertEquals(imagen.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("rutaImagen", ""));
    }

    @Test
    public void guardarSubeLaFotoConLosValoresElegidos() throws Exception {
        // The upload needs loaded spinners; without them saving only shows the waiting toast.
        Servidor.espera(() -> anio.getCount() > 0 && sucursal.getCount() > 0);
        sucursal.setSelection(1);
        // Matches the first brand, model and year with the second branch picked above.
        String filtro = "?marca=Nissan&modelo=Tsuru&anio=2015&sucursal=Norte";
        // The server keeps earlier uploads, so only the growth is checked.
        int antes = Servidor.fotos(filtro).length();

        eligeDeLaGaleria(activity, JPEG, Medios.class);
        vista(R.id.btnGuardar).performClick();
        Servidor.espera(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Imagen guardada correctamente", ShadowToast.getTextOfLatestToast());
        JSONArray fotos = Servidor.fotos(filtro);
        assertEquals(antes + 1, fotos.length());
        // The server lists photos in upload order, so the new one sits at index antes. Its bytes
        // come back unchanged.
        assertArrayEquals(JPEG, Base64.decode(fotos.getJSONObject(antes).getString("imagen"), Base64.DEFAULT));
    }

    @Test
    public void guardarAvisaDelErrorConUnaImagenVaciaOSiElServidorFalla() throws Exception {
        Servidor.espera(() -> anio.getCount() > 0 && sucursal.getCount() > 0);
        // The server answers "0" when any part is empty, so an empty image fails the upload.
        eligeDeLaGaleria(activity, new byte[0], Medios.class);
        vista(R.id.btnGuardar).performClick();
        Servidor.espera(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ocurrió un error al guardar la imagen", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // HttpServer sends each request to the context with the longest matching path. This
        // context takes the uploads ahead of "/eshop/", and every other path keeps working.
        HttpContext falla = Servidor.falla("/eshop/subir/");
        try {
            vista(R.id.btnGuardar).performClick();
            Servidor.espera(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // The server is shared by every test in the JVM, so the failing context must go even
            // if the wait times out.
            falla.getServer().removeContext(falla);
        }
        assertEquals("Ocurrió un error al guardar la imagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardarYLaGaleriaEsperanALasOpcionesYLuegoSeAbre() throws Exception {
        // Before the lifecycle advances, the spinners are empty. Both the gallery button and save
        // show the waiting toast, which gives 2 toasts.
        vista(R.id.btnGaleria).performClick();
        eligeDeLaGaleria(activity, JPEG, Medios.class);
        vista(R.id.btnGuardar).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Se están cargando las opciones, por favor espera un momento", ShadowToast.getTextOfLatestToast());

        // Once the options are loaded, the same button opens the gallery.
        controlador.start().resume().visible();
        Servidor.espera(() -> anio.getCount() > 0 && sucursal.getCount() > 0);
        vista(R.id.btnGaleria).performClick();
        // Fragment transactions are committed asynchronously; this runs them now so the lookup
        // sees the new fragment.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("Galeria de Fotos").isVisible());
    }

    @Test
    public void dejarLaPantallaAntesDeLasRespuestasDelServidor() throws Exception {
        Thread.sleep(500); // the screen's answers arrive and wait in the main looper
        ((BottomNavigationView) vista(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        activity.getFragmentManager().executePendingTransactions();
        // Delivers the pending answers to the replaced screen. The test passes if nothing throws
        // and the gallery stays shown.
        Servidor.espera(() -> true);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentsConainer) instanceof FragmentGaleria);
    }

    @Test
    public void pideElPermisoDeAlmacenamiento() {
        // Creation asks for exactly one permission.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** Plays the camera: writes the photo where the app asked for it and answers RESULT_OK, or cancels without one. */
    private void tomaFoto(byte[] foto) throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the package manager can resolve the
        // camera intent.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "camara";
        camara.activityInfo.name = "Camara";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);

        vista(R.id.btnTomarFoto).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri destino = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's own provider, so the write below goes through it.
        assertEquals("com.gallarel.cacedesarrollo.articulosporautos", destino.getAuthority());
        if (foto != null)
            try (OutputStream salida = activity.getContentResolver().openOutputStream(destino)) {
                salida.write(foto);
            }
        // RESULT_CANCELED when there is no photo. No data intent is sent in either case, because
        // the photo is read from the output URI.
        shadowOf(activity).receiveResult(pedido, foto == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
    }

    /** Plays the phone's gallery: the picked image's content URI, served by the given media provider. */
    static File eligeDeLaGaleria(Activity activity, byte[] foto, Class<? extends Medios> medios) throws Exception {
        // Static because Robolectric creates the provider itself. The file is set before
        // registration and shared with every provider instance.
        Medios.imagen = File.createTempFile("galeria", ".jpg");
        Files.write(Medios.imagen.toPath(), foto);
        Robolectric.setupContentProvider(medios, MediaStore.AUTHORITY);

        activity.findViewById(R.id.btnFromGaleria).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app must ask for a pick from external images; any other request fails here.
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pedido.getData());
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        return Medios.imagen;
    }

    private View vista(int id) {
        return activity.findViewById(id);
    }

    static String opciones(Spinner spinner) {
        // Gives the items as a list string such as "[2015, 2017]", which the tests compare.
        List<Object> opciones = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            opciones.add(spinner.getItemAtPosition(i));
        return opciones.toString();
    }

    static byte[] jpeg() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A blank RGB image, so it is black; only its size and valid encoding matter.
            ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            // Writing to memory is not expected to fail, so any IOException ends the test run.
            throw new AssertionError(e);
        }
    }

    /** Plays the phone's media provider: one picked image, with its file path in DATA. */
    public static class Medios extends ContentProvider {
        /**
         * The file that query reports and openFile serves, set by eligeDeLaGaleria.
         */
        static File imagen;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{imagen.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Lets the app read the image bytes through the content resolver.
            return ParcelFileDescriptor.open(imagen, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A media provider that keeps no file path for its images. */
    public static class SinRuta extends Medios {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
            // Only an ID column and no rows, so the app finds no file path.
            return new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
        }
    }
}
