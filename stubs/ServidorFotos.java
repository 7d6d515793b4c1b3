/*
 * Stand-in for the shop's photo server (fotos-autos.example:8181), which can't be had here.
 * JDK only; run it from the project's root with: java stubs/ServidorFotos.java [datos]
 * It answers from the cars and branches of stubs/datos.txt and from the photos uploaded while it runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorFotos {

    static final String[] CAMPOS = {"marca", "modelo", "anio", "sucursal"};
    static final Pattern NOMBRE = Pattern.compile("\\bname=\"([^\"]*)\"");

    /** marca, modelo, año */
    static final List<String[]> autos = new ArrayList<>();
    static final List<String> sucursales = new ArrayList<>();
    /** the four fields and the image of each uploaded photo */
    static final List<Map<String, byte[]>> fotos = new ArrayList<>();
    static HttpServer server;

    public static void main(String[] args) throws IOException {
        for (String linea : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/datos.txt"))) {
            String[] campos = linea.split(";");
            if (campos[0].equals("auto"))
                autos.add(Arrays.copyOfRange(campos, 1, 4));
            else if (campos[0].equals("sucursal"))
                sucursales.add(campos[1]);
        }
        server = HttpServer.create(new InetSocketAddress(8181), 0);
        server.createContext("/eshop/", ServidorFotos::atiende);
        server.start();
        System.out.println("Servidor de fotos en el puerto 8181");
    }

    static void atiende(HttpExchange exchange) throws IOException {
        String[] ruta = exchange.getRequestURI().getPath().substring("/eshop/".length()).split("/");
        String respuesta;
        if (ruta[0].equals("autos") && ruta.length == 2 && ruta[1].equals("marcas"))
            respuesta = lista("marca", distintos(0, auto -> true));
        else if (ruta[0].equals("autos") && ruta.length == 2)
            respuesta = lista("modelo", distintos(1, auto -> auto[0].equals(ruta[1])));
        else if (ruta[0].equals("autos") && ruta.length == 3)
            respuesta = lista("modelo_anio", distintos(2, auto -> auto[0].equals(ruta[1]) && auto[1].equals(ruta[2])));
        else if (ruta[0].equals("sucursales"))
            respuesta = lista("ALMACEN", sucursales);
        else if (String.join("/", ruta).equals("subir/fotos") && exchange.getRequestMethod().equals("POST"))
            respuesta = sube(partes(exchange));
        else if (ruta[0].equals("fotos"))
            respuesta = listaFotos(parametros(exchange.getRequestURI().getRawQuery()));
        else
            respuesta = null;

        byte[] cuerpo = respuesta == null ? new byte[0] : respuesta.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(respuesta == null ? 404 : 200, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = exchange.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    /** The values of one column of the cars that pass the filter, each once, in the data's order. */
    static List<String> distintos(int columna, Predicate<String[]> filtro) {
        Set<String> valores = new LinkedHashSet<>();
        for (String[] auto : autos)
            if (filtro.test(auto))
                valores.add(auto[columna]);
        return new ArrayList<>(valores);
    }

    static String lista(String clave, List<String> valores) {
        List<String> objetos = new ArrayList<>();
        for (String valor : valores)
            objetos.add("{" + texto(clave) + ":" + texto(valor) + "}");
        return "[" + String.join(",", objetos) + "]";
    }

    static synchronized String sube(Map<String, byte[]> partes) {
        for (String campo : new String[]{"marca", "modelo", "anio", "sucursal", "imagen"})
            if (!partes.containsKey(campo) || partes.get(campo).length == 0)
                return "0";
        fotos.add(partes);
        return "1";
    }

    static synchronized String listaFotos(Map<String, String> filtro) {
        List<String> objetos = new ArrayList<>();
        for (Map<String, byte[]> foto : fotos) {
            boolean coincide = true;
            for (Map.Entry<String, String> parametro : filtro.entrySet())
                coincide &= foto.containsKey(parametro.getKey())
                        && new String(foto.get(parametro.getKey()), StandardCharsets.UTF_8).equals(parametro.getValue());
            if (!coincide)
                continue;
            StringBuilder objeto = new StringBuilder("{");
            for (String campo : CAMPOS)
                objeto.append(texto(campo)).append(":").append(texto(new String(foto.get(campo), StandardCharsets.UTF_8))).append(",");
            objetos.add(objeto.append("\"imagen\":\"").append(Base64.getEncoder().encodeToString(foto.get("imagen"))).append("\"}").toString());
        }
        return "[" + String.join(",", objetos) + "]";
    }

    static Map<String, String> parametros(String query) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        if (query != null)
            for (String par : query.split("&")) {
                String[] claveValor = par.split("=", 2);
                parametros.put(URLDecoder.decode(claveValor[0], "UTF-8"),
                        claveValor.length > 1 ? URLDecoder.decode(claveValor[1], "UTF-8") : "");
            }
        return parametros;
    }

    /** The parts of a multipart/form-data body by their names. */
    static Map<String, byte[]> partes(HttpExchange exchange) throws IOException {
        Map<String, byte[]> partes = new HashMap<>();
        String tipo = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] cuerpo = exchange.getRequestBody().readAllBytes();
        if (tipo == null || !tipo.contains("boundary="))
            return partes;
        byte[] separador = ("--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] finDeCabeceras = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int inicio = indice(cuerpo, separador, 0);
        while (inicio >= 0) {
            int cabeceras = inicio + separador.length;
            int datos = indice(cuerpo, finDeCabeceras, cabeceras);
            int siguiente = indice(cuerpo, separador, cabeceras);
            if (datos < 0 || siguiente < 0 || datos > siguiente)
                break;
            Matcher nombre = NOMBRE.matcher(new String(cuerpo, cabeceras, datos - cabeceras, StandardCharsets.UTF_8));
            if (nombre.find())
                partes.put(nombre.group(1), Arrays.copyOfRange(cuerpo, datos + finDeCabeceras.length, siguiente - 2));
            inicio = siguiente;
        }
        return partes;
    }

    static int indice(byte[] datos, byte[] buscado, int desde) {
        for (int i = desde; i <= datos.length - buscado.length; i++) {
            int j = 0;
            while (j < buscado.length && datos[i + j] == buscado[j])
                j++;
            if (j == buscado.length)
                return i;
        }
        return -1;
    }

    static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
