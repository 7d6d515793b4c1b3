package com.gallarel.cacedesarrollo.articulosporautos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

/** Starts the server's stand-in from stubs/ once per JVM and waits for the app's requests. */
class Servidor {

    static void arranca() throws Exception {
        try {
            new Socket("fotos-autos.example", 8181).close();
        } catch (IOException apagado) {
            ClassLoader.getSystemClassLoader().loadClass("ServidorFotos")
                    .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }

    /** AsyncHttpClient answers through the main looper: idle it until the condition holds, then let late answers land. */
    static void espera(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("no answer from the server in time", System.currentTimeMillis() < limite);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Makes the stand-in answer 500 below the path, as a failing server does, until the context is removed. */
    static HttpContext falla(String ruta) throws Exception {
        Field servidor = ClassLoader.getSystemClassLoader().loadClass("ServidorFotos").getDeclaredField("server");
        servidor.setAccessible(true);
        return ((HttpServer) servidor.get(null)).createContext(ruta, exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
    }

    /** The stand-in's listing of photos, asked for directly. */
    static JSONArray fotos(String query) throws Exception {
        try (InputStream entrada = new URL("http://fotos-autos.example:8181/eshop/fotos" + query).openStream()) {
            return new JSONArray(new Scanner(entrada, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
