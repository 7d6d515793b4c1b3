/*
 * Wraps asynchronous HTTP calls to one server. Four GETs return JSON arrays of brands, models,
 * years and branches for the spinners, another GET returns photos filtered by those values, and a
 * multipart POST uploads an image file. Each call creates its own AsyncHttpClient. A successful
 * body is decoded as UTF-8, parsed into a JSONArray and passed to the caller's
 * HttpPeticionesHandler. A network failure shows a toast on the stored context, but a decoding or
 * parsing error is only printed, so in that case the handler is never called.
 */
package com.gallarel.cacedesarrollo.articulosporautos;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPeticiones {

    /**
     * Used only to show toasts from the response callbacks.
     */
    Context context;

    public ServerPeticiones(Context context) {
        this.context = context;
    }

    public void getMarcasAutos(final HttpPeticionesHandler handler){
        AsyncHttpClient client = new AsyncHttpClient();

        client.get("http://fotos-autos.example:8181/eshop/autos/marcas", null,  new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A body that is not a JSON array, such as a JSON object or plain text, throws
                    // JSONException here. The handler is then skipped and no toast is shown.
                    String respuesta = new String(responseBody, "UTF-8");
                    System.out.println("SERVER " + respuesta);
                    JSONArray response = new JSONArray(respuesta);

                    handler.onSuccess(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The status code is ignored. Only the toast appears, and the handler is not
                // called, so the caller's spinner keeps its previous contents.
                Toast.makeText(context, "Ocurrió un error al consultar el servidor", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void getModelos(String marca, final HttpPeticionesHandler handler){
        AsyncHttpClient client = new AsyncHttpClient();

        System.out.println("http://fotos-autos.example:8181/eshop/autos/" + marca);

        // The brand text is appended directly as the last path segment of the request.
        client.get("http://fotos-autos.example:8181/eshop/autos/" + marca, null,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String respuesta = new String(responseBody, "UTF-8");
                    System.out.println("SERVER " + respuesta);
                    JSONArray response = new JSONArray(respuesta);

                    handler.onSuccess(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "Ocurrió un error al consultar el servidor", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void getAnios(String marca, String modelo, final HttpPeticionesHandler handler){
        AsyncHttpClient client = new AsyncHttpClient();

        // The path is brand then model, in that order, each taken as given.
        client.get("http://fotos-autos.example:8181/eshop/autos/" + marca + "/" + modelo, null,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String respuesta = new String(responseBody, "UTF-8");
                    System.out.println("SERVER " + respuesta);
                    JSONArray response = new JSONArray(respuesta);

                    handler.onSuccess(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "Ocurrió un error al consultar el servidor", Toast.LENGTH_LONG).show();
            }
        });
    }

    void getSucursales(final HttpPeticionesHandler handler){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sucursal", "");

        // The branch list is requested with a "sucursal" query parameter and parsed like the other
        // lists.
        client.get("http://fotos-autos.example:8181/eshop/sucursales", params,  new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String respuesta = new String(responseBody, "UTF-8");
                    System.out.println("SERVER " + respuesta);
                    JSONArray response = new JSONArray(respuesta);

                    handler.onSuccess(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "Ocurrió un error al consultar el servidor", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the four text fields and the image file as one multipart POST. A missing key throws
     * JSONException, and a path that does not name an existing file makes RequestParams.put throw
     * FileNotFoundException. In both cases the exception is caught below, nothing is sent and no
     * toast appears.
     */
    public void guardaImagen(JSONObject data){
        RequestParams params = new RequestParams();

        try {
            params.put("marca", data.getString("marca"));
            params.put("modelo", data.getString("modelo"));
            params.put("anio", data.getString("anio"));
            params.put("sucursal", data.getString("sucursal"));

            File file = new File(data.getString("uriImagen"));
            params.put("imagen", file);

            AsyncHttpClient client = new AsyncHttpClient();

            client.post("http://fotos-autos.example:8181/eshop/subir/fotos", params,  new AsyncHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String respuesta = new String(responseBody, "UTF-8");

                        System.out.println("IMAGEN " + respuesta);
                        // Only a body of exactly "1" counts as saved. Any other body, even with a
                        // success status, shows the error toast.
                        if(respuesta.equals("1"))
                            Toast.makeText(context, "Imagen guardada correctamente", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, "Ocurrió un error al guardar la imagen", Toast.LENGTH_LONG).show();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(context, "Ocurrió un error al guardar la imagen", Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null filter sends the request with no parameters. If a key is missing, the parameters put
     * before it stay and the request still goes out: a filter without "anio" sends only marca and
     * modelo.
     */
    public void getFotos(JSONObject filtro, final HttpPeticionesHandler handler){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        try {
            if(filtro != null){
                params.put("marca", filtro.getString("marca"));
                params.put("modelo", filtro.getString("modelo"));
                params.put("anio", filtro.getString("anio"));
                params.put("sucursal", filtro.getString("sucursal"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.get("http://fotos-autos.example:8181/eshop/fotos", params,  new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String respuesta = new String(responseBody, "UTF-8");
                    JSONArray response = new JSONArray(respuesta);

                    handler.onSuccess(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "Ocurrió un error al consultar el servidor", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Callback that receives only parsed arrays. Failures reach the user as toasts and never reach
     * this interface.
     */
    public interface HttpPeticionesHandler{
        void onSuccess(JSONArray response);
    }
}
