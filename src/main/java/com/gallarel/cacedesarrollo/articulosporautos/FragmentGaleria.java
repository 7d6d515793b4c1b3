/*
 * Shows as a column of images the photos the server returns for an optional filter. The filter
 * comes in through the constructor. Once the view exists, the filter goes unchanged to
 * ServerPeticiones.getFotos. The answer arrives later through the handler, which decodes each
 * Base64 image at reduced size and appends it to the container. Nothing is added if the fragment
 * has lost its activity by the time the answer lands.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleria extends Fragment {

    /**
     * Passed as is to getFotos; the no-argument constructor leaves it null.
     */
    private JSONObject filtro;
    private LinearLayout contenedorFotos;

    /**
     * The platform recreates fragments through this public no-argument constructor.
     */
    public FragmentGaleria() {
        // Without a filter: every photo
    }

    public FragmentGaleria(JSONObject filtro) {
        this.filtro = filtro;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_galeria, container, false);
    }

    /**
     * Fragment.getContext() on android.app.Fragment exists only from API 23, which this annotation
     * records.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.contenedorFotos = view.findViewById(R.id.contenedorFotos);

        ServerPeticiones serverPeticiones = new ServerPeticiones(getContext());

        // The request is asynchronous, so the container can stay empty for a while after the view
        // is shown.
        serverPeticiones.getFotos(filtro, new ServerPeticiones.HttpPeticionesHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                // The answer can land after the user has switched screens. With no activity there
                // is no context for a new ImageView, so the whole answer is dropped.
                if(getActivity() == null)
                    return;
                int nResp = response.length();
                for (int i = 0; i < nResp; i++) {
                    try {
                        byte[] imagen = Base64.decode(response.getJSONObject(i).getString("imagen"), Base64.DEFAULT);

                        // Downsampled as the preview of Registro de Fotos
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Each side is shrunk by the sample size, so a large photo takes a
                        // fraction of its full memory.
                        options.inSampleSize = 6;
                        Bitmap bitmapImg = BitmapFactory.decodeByteArray(imagen, 0, imagen.length, options);

                        ImageView foto = new ImageView(getActivity());
                        // Lets the view take the bitmap's aspect ratio instead of a fixed box.
                        foto.setAdjustViewBounds(true);
                        foto.setImageBitmap(bitmapImg);
                        contenedorFotos.addView(foto);
                    } catch (JSONException e) {
                        // An element without a string "imagen" is skipped; the rest of the array
                        // is still shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
