/*
 * Lets the user choose a car brand, model, year and branch from four spinners filled from the
 * server, attach a photo from the camera or the gallery, and then either upload it or open a
 * gallery screen filtered by the current choices. onViewCreated wires the buttons and starts the
 * brand and branch requests. Choosing a brand reloads the models, and choosing a model reloads the
 * years, so these three requests run as a chain. onActivityResult stores the chosen photo's file
 * path in the default SharedPreferences under "rutaImagen", and the save button reads it back from
 * there. Save and cancel start disabled and are enabled only by onActivityResult.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen that handles the clicks of all five of its buttons itself. The two spinner
 * listeners and the server callbacks are anonymous classes that call back into its methods.
 */
public class FragmentRegistroFotos extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Button btnSave, btnCancel;
    /**
     * ImageViews used as clickable buttons. previewFotoCapturada shows the chosen photo, or the
     * placeholder drawable after a cancel or a save.
     */
    ImageView btnTakePhoto, btnGallery, previewFotoCapturada, btnFromGaleria;
    /**
     * Request code for the gallery picker. onActivityResult treats every other request code,
     * including the camera's 1, as a camera result.
     */
    protected static final int GALLERY = 111;

    private String mParam1;
    private String mParam2;

    private Spinner selMarca, selModelo, selAnio, selSucursal;
    /**
     * Default shared preferences. They carry "rutaImagen" from onActivityResult to the save button
     * and so outlive this fragment.
     */
    private SharedPreferences datoEstatico;
    private SharedPreferences.Editor editor;
    /**
     * Absolute path of the temp file created for the camera. It is copied into preferences only
     * when the camera returns without cancelling.
     */
    private String rutaImagen;
    /**
     * Content URI of that same file from FileProvider, which is handed to the camera app as its
     * output target.
     */
    private Uri pathImage;

    String spMarca,  spModelo, spAnio;

    private OnFragmentInteractionListener mListener;

    public FragmentRegistroFotos() {
        // Required empty public constructor
    }

    /**
     * Puts the two strings into the arguments bundle, and onCreate reads them back. MainActivity
     * uses the no-argument constructor instead, so in that case there are no arguments and both
     * fields stay null.
     */
    public static FragmentRegistroFotos newInstance(String param1, String param2) {
        FragmentRegistroFotos fragment = new FragmentRegistroFotos();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Keeps this instance across activity recreation, so rutaImagen, which is set before the
        // camera launches, is still present when the camera result arrives.
        setRetainInstance(true);
        // The permission check starts when the fragment is created, before any view exists.
        checkPermisoAlmacenamiento();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences and their editor are created here because onActivityResult and the save
        // button both use them later.
        datoEstatico = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = datoEstatico.edit();
        return inflater.inflate(R.layout.fragment_fragment_registro_fotos, container, false);
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up through the activity rather than through the view parameter, so
        // these ids are resolved against the activity's whole view hierarchy.
        this.btnTakePhoto = getActivity().findViewById(R.id.btnTomarFoto);
        this.btnSave = getActivity().findViewById(R.id.btnGuardar);
        this.btnGallery = getActivity().findViewById(R.id.btnGaleria);
        this.btnCancel = getActivity().findViewById(R.id.btnCancelar);
        this.btnFromGaleria = getActivity().findViewById(R.id.btnFromGaleria);
        this.selMarca = getActivity().findViewById(R.id.inMarca);
        this.selModelo = getActivity().findViewById(R.id.inModelo);
        this.selAnio = getActivity().findViewById(R.id.inAnio);
        this.selSucursal = getActivity().findViewById(R.id.inSucursal);

        this.btnSave.setOnClickListener(this);
        this.btnTakePhoto.setOnClickListener(this);
        this.btnGallery.setOnClickListener(this);
        this.btnCancel.setOnClickListener(this);
        this.btnFromGaleria.setOnClickListener(this);

        // Both buttons stay disabled until onActivityResult receives a photo.
        btnSave.setEnabled(false);
        btnCancel.setEnabled(false);

        // Branches load on their own request, separate from the brand, model and year chain.
        setSpinnerSucursal();

        // Each brand selection, including the one a spinner makes when its adapter is set,
        // requests the models for that brand.
        selMarca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSpinnerModelo();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Each model selection requests the years for the current brand and model.
        selModelo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSpinnerAnio();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });




        this.previewFotoCapturada = getActivity().findViewById(R.id.prevImagen);

        ServerPeticiones serverPeticiones = new ServerPeticiones(getContext());

        // Builds the brand list from each element's "marca" field and skips elements that fail to
        // parse, then sets the adapter and starts the model request.
        serverPeticiones.getMarcasAutos(new ServerPeticiones.HttpPeticionesHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                int nResp = response.length();
                String data;
                List<String> spinnerArray =  new ArrayList<String>();
                for (int i = 0; i < nResp; i++) {
                    try {
                        JSONObject jObjResp = response.getJSONObject(i);
                        data = jObjResp.getString("marca");
                        spinnerArray.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // This try also catches the NullPointerException from setSpinnerModelo when the
                // brand list is empty: for example, with a response of [] getSelectedItem()
                // returns null and its toString() throws.
                try{
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<String>(
                                    getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                    selMarca.setAdapter(adapter);
                    setSpinnerModelo();
                }catch (Exception e){
                    System.out.println(e);
                }
            }
        });
    }

    /**
     * Forwards the URI to the host only when the host implements the listener interface.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host implements the interface. Otherwise it stays null
        // and onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that no reference to the old host is kept.
        mListener = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()){
            case R.id.btnFromGaleria:
                // Opens a picker over external images. The result comes back under GALLERY.
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(intent, GALLERY);
                break;
            case R.id.btnCancelar:
                // Restores the placeholder and disables both buttons. The path already stored in
                // preferences is left as it is.
                btnCancel.setEnabled(false);
                btnSave.setEnabled(false);
                previewFotoCapturada.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_picture));
                break;
            case R.id.btnTomarFoto:
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The capture intent is sent only if some app on the device can handle it.
                    if(intent.resolveActivity(getActivity().getPackageManager()) != null){
                        File file = null;
                        try {
                            // Creating the file also sets rutaImagen. On IOException the file
                            // stays null and the camera is not launched.
                            file = creaArchivoDeImagen();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(file != null){
                            // The authority string must match a FileProvider declared in the
                            // manifest, or getUriForFile throws.
                            pathImage = FileProvider.getUriForFile(getContext(), "com.gallarel.cacedesarrollo.articulosporautos", file);

                            intent.putExtra(MediaStore.EXTRA_OUTPUT, pathImage);
                            // Request code 1 lands in the camera branch of onActivityResult.
                            startActivityForResult(intent, 1);
                        }
                    }
                break;
            case R.id.btnGuardar:
                // Guards against spinners that are still empty, whose getSelectedItem() would
                // return null and make toString() throw below.
                if(!opcionesCargadas()){
                    Toast.makeText(getContext(), "Se están cargando las opciones, por favor espera un momento", Toast.LENGTH_LONG).show();
                    break;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("marca", selMarca.getSelectedItem().toString());
                    jsonObject.put("modelo", selModelo.getSelectedItem().toString());
                    jsonObject.put("anio", selAnio.getSelectedItem().toString());
                    jsonObject.put("sucursal", selSucursal.getSelectedItem().toString());
                    // The path is read from preferences rather than the field, so photos from the
                    // gallery and from the camera are both covered.
                    jsonObject.put("uriImagen", datoEstatico.getString("rutaImagen", ""));

                    System.out.println(datoEstatico.getString("rutaImagen", "") + " pathito");

                    ServerPeticiones serverPeticiones = new ServerPeticiones(getContext());
                    // The upload runs asynchronously. The preview is reset at once, before the
                    // server answers, and both buttons stay enabled.
                    serverPeticiones.guardaImagen(jsonObject);
                    previewFotoCapturada.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_picture));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case R.id.btnGaleria:
                JSONObject jsonObjectArticles = new JSONObject();
                // Becomes false while any spinner is still unloaded, which shows the toast instead
                // of opening the gallery.
                boolean go = true;

                try {
                    Object valMarca = selMarca.getSelectedItem();
                    Object valModelo = selModelo.getSelectedItem();
                    Object valanio = selAnio.getSelectedItem();
                    Object valSuc = selSucursal.getSelectedItem();

                    // The spinners are filled asynchronously and may still be empty
                    if(!opcionesCargadas())
                        go = false;

                    if(go) {
                        jsonObjectArticles.put("marca", valMarca.toString());
                        jsonObjectArticles.put("modelo", valModelo.toString());
                        jsonObjectArticles.put("anio", valanio.toString());
                        jsonObjectArticles.put("sucursal", valSuc.toString());

                        // Replaces this screen in the shared container with a gallery built from
                        // the four selected values.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        FragmentGaleria galeria = new FragmentGaleria(jsonObjectArticles);
                        transaction.replace(R.id.fragmentsConainer, galeria, "Galeria de Fotos");
                        transaction.commit();
                    }else{
                        Toast.makeText(getContext(), "Se están cargando las opciones, por favor espera un momento", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }

    }

    /** The spinners are filled asynchronously and may still be empty. */
    private boolean opcionesCargadas(){
        // True only when all four spinners have a selected item. A spinner with no adapter or with
        // an empty list returns null.
        return selMarca.getSelectedItem() != null && selModelo.getSelectedItem() != null
                && selAnio.getSelectedItem() != null && selSucursal.getSelectedItem() != null;
    }

    private File creaArchivoDeImagen() throws IOException {
        // The timestamp makes the prefix; createTempFile adds a unique part between it and ".jpg",
        // so repeated shots in the same second do not collide.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName  = "IMG" + timestamp + "_";
        // App-specific external pictures directory. Under java.io.File rules, a null directory
        // makes createTempFile fall back to the default temp directory.
        File storageDirectory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imagen =  File.createTempFile(imageFileName, ".jpg", storageDirectory);

        // Saved here because the camera writes to the file asynchronously, and onActivityResult
        // needs the path once it returns.
        rutaImagen = imagen.getAbsolutePath();


        return imagen;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setSpinnerModelo(){

        ServerPeticiones serverPeticiones = new ServerPeticiones(getContext());
        System.out.println("spinSel " + selMarca.getSelectedItem().toString());
        // The brand text selected at the time of the call becomes part of the request path. On
        // success the model spinner is refilled and the year request follows.
        serverPeticiones.getModelos(selMarca.getSelectedItem().toString(), new ServerPeticiones.HttpPeticionesHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                System.out.println("MODELOS " + response);
                int nResp = response.length();
                String data;
                List<String> spinnerArray =  new ArrayList<String>();
                for (int i = 0; i < nResp; i++) {
                    try {
                        JSONObject jObjResp = response.getJSONObject(i);
                        data = jObjResp.getString("modelo");
                        spinnerArray.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Also catches a NullPointerException from setSpinnerAnio when the model list
                // comes back empty, because no model is then selected.
                try {
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<String>(
                                    getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                    selModelo.setAdapter(adapter);
                    setSpinnerAnio();
                }catch (Exception e){
                    System.out.println(e);
                }
            }
        });



    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    void  setSpinnerAnio(){
        ServerPeticiones serverPeticiones = new ServerPeticiones(getContext());

        // Requests the years for the current brand and model and reads each element's
        // "modelo_anio" field. It needs both spinners to have a selection, or toString() throws.
        serverPeticiones.getAnios(selMarca.getSelectedItem().toString(), selModelo.getSelectedItem().toString(),new ServerPeticiones.HttpPeticionesHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                System.out.println("MODELOS " + response);
                int nResp = response.length();
                String data;
                List<String> spinnerArray =  new ArrayList<String>();
                for (int i = 0; i < nResp; i++) {
                    try {
                        JSONObject jObjResp = response.getJSONObject(i);
                        data = jObjResp.getString("modelo_anio");
                        spinnerArray.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // If the fragment was detached before the response arrived, the response is
                // discarded rather than building an adapter without a context.
                if(getActivity() == null)
                    return;
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(
                                getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                selAnio.setAdapter(adapter);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    void setSpinnerSucursal(){
        ServerPeticiones serverPeticiones = new ServerPeticiones(getContext());

        // Fills the branch spinner from each element's "ALMACEN" field, with the same
        // detached-fragment check as the year request.
        serverPeticiones.getSucursales(new ServerPeticiones.HttpPeticionesHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                System.out.println("MODELOS " + response);
                int nResp = response.length();
                String data;
                List<String> spinnerArray =  new ArrayList<String>();
                for (int i = 0; i < nResp; i++) {
                    try {
                        JSONObject jObjResp = response.getJSONObject(i);
                        data = jObjResp.getString("ALMACEN");
                        spinnerArray.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if(getActivity() == null)
                    return;
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(
                                getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                selSucursal.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result with data decodes the full-size bitmap for the preview and stores the
        // file path that getPathImages resolves from the MediaStore URI. An IOException or a
        // missing cursor skips the preview and leaves the buttons unchanged.
        if(requestCode == GALLERY){
            if(data != null){
                Uri contentUri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentUri);

                    editor.putString("rutaImagen", getPathImages(data.getData()));
                    editor.commit();
                    this.previewFotoCapturada.setImageBitmap(bitmap);

                    btnSave.setEnabled(true);
                    btnCancel.setEnabled(true);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }


        }else{
            // A cancelled camera result changes nothing, so the previous preview and button states
            // remain.
            if(getActivity().RESULT_CANCELED == resultCode){

            }else{
                // Camera result: keep the saved photo's path and show a downsampled preview of it
                editor.putString("rutaImagen", rutaImagen);
                editor.commit();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The decoder rounds the sample size down to a power of two, so 6 acts as 4: a
                // 4000x3000 photo decodes to 1000x750.
                options.inSampleSize = 6;

                // Decodes from the path just committed to preferences, which is the same value as
                // rutaImagen.
                Bitmap bitmapImg = BitmapFactory.decodeFile(datoEstatico.getString("rutaImagen", ""),options);


                this.previewFotoCapturada.setImageBitmap(bitmapImg);

                btnSave.setEnabled(true);
                btnCancel.setEnabled(true);
            }
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkPermisoAlmacenamiento(){
        // If read access is not granted, the activity is asked for storage permission with request
        // code 1. The user answers asynchronously, so this method returns before any choice is
        // made.
        if(ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }

    /**
     * Resolves a MediaStore content URI to a file path through the DATA column. A null cursor
     * throws IllegalArgumentException, which onActivityResult catches, and the cursor is always
     * closed.
     */
    public String getPathImages(Uri uri){
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if(cursor == null)
            throw new IllegalArgumentException("No cursor for " + uri);
        String path;
        try {
            int columnindex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(columnindex);
        } finally {
            cursor.close();
        }
        return path;
    }

    /**
     * Interface a host activity implements to receive the URI passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
