/*
 * Stand-in for the laboratory's weblab server, for local runs and tests; not part of the app.
 * A small HTTP server on 127.0.0.1 (JDK only) that answers every URL that Conexion builds from
 * the data in stubs/weblab/datos-weblab.xml: it checks credentials, filters, stores updates in
 * memory and builds each reply (XML, HTML pages, small PDFs and PNGs) from its data and the
 * request. Run: java com.brabelia.weblab.WeblabServer [port] [data file].
 */
package com.brabelia.weblab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeblabServer {

    private static final String LOG_TAG = "WeblabServer";
    private static final String DATOS_POR_DEFECTO = "stubs/weblab/datos-weblab.xml";
    private static final int LIMITE_POR_DEFECTO = 10;
    private static final int NOVEDADES_POR_DEFECTO = 3;

    private final HttpServer server;
    private final ExecutorService executor;
    /** Elements of the data file by tag name; each one its attributes plus "texto". */
    private final Map<String, List<Map<String, String>>> datos = new HashMap<>();
    private final List<String> peticiones = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom azar = new SecureRandom();

    private WeblabServer(int port, String rutaDatos) throws Exception {
        cargarDatos(rutaDatos);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/weblab/", this::atender);
        server.start();
    }

    public static WeblabServer start(int port) {
        return start(port, DATOS_POR_DEFECTO);
    }

    public static WeblabServer start(int port, String rutaDatos) {
        try {
            return new WeblabServer(port, rutaDatos);
        } catch (Exception e) {
            throw new IllegalStateException(LOG_TAG + ": no se pudo iniciar con " + rutaDatos + ": " + e, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/weblab/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The live record of a user, by document or matricula number; null if there is none. */
    public synchronized Map<String, String> usuario(String numero) {
        for (Map<String, String> u : lista("usuario")) {
            if (u.get("numero").equals(numero)) {
                return u;
            }
        }
        return null;
    }

    /** Paths with query of the requests received, in order. */
    public List<String> peticiones() {
        synchronized (peticiones) {
            return new ArrayList<>(peticiones);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WeblabServer weblab = start(port, args.length > 1 ? args[1] : DATOS_POR_DEFECTO);
        System.out.println(weblab.url());
    }

    // ---- data ----

    private void cargarDatos(String ruta) throws Exception {
        Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ruta)).getDocumentElement();
        NodeList hijos = raiz.getChildNodes();
        for (int i = 0; i < hijos.getLength(); i++) {
            if (hijos.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) hijos.item(i);
            Map<String, String> registro = new LinkedHashMap<>();
            NamedNodeMap atributos = e.getAttributes();
            for (int j = 0; j < atributos.getLength(); j++) {
                registro.put(atributos.item(j).getNodeName(), atributos.item(j).getNodeValue());
            }
            String texto = e.getTextContent().trim();
            if (!texto.isEmpty()) {
                registro.put("texto", texto);
            }
            datos.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(registro);
        }
    }

    private List<Map<String, String>> lista(String tag) {
        return datos.getOrDefault(tag, Collections.<Map<String, String>>emptyList());
    }

    private String texto(String tag) {
        return lista(tag).isEmpty() ? "" : lista(tag).get(0).getOrDefault("texto", "");
    }

    private Map<String, String> buscar(String tag, String clave, String valor) {
        for (Map<String, String> r : lista(tag)) {
            if (valor != null && valor.equals(r.get(clave))) {
                return r;
            }
        }
        return null;
    }

    // ---- requests ----

    private static class Respuesta {
        final int estado;
        final String tipo;
        final byte[] cuerpo;

        Respuesta(int estado, String tipo, byte[] cuerpo) {
            this.estado = estado;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String consulta = ex.getRequestURI().getRawQuery();
            String ruta = ex.getRequestURI().getRawPath();
            peticiones.add(ruta + (consulta != null ? "?" + consulta : ""));
            Map<String, String> p = new HashMap<>();
            leerParametros(consulta, p);
            leerParametros(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Respuesta r;
            synchronized (this) {
                r = responder(ruta.substring("/weblab/".length()), p);
            }
            ex.getResponseHeaders().set("Content-Type", r.tipo);
            ex.sendResponseHeaders(r.estado, r.cuerpo.length == 0 ? -1 : r.cuerpo.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.cuerpo);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void leerParametros(String texto, Map<String, String> p) {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            String nombre = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
            p.put(nombre, i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private Respuesta responder(String pagina, Map<String, String> p) {
        switch (pagina) {
            case "dispositivoMovilProtocolosXml.html": return protocolos(p);
            case "dispositivoMovilAceptarTerminos.html": return aceptarTerminos(p);
            case "descargarProtocoloMovil.html": return pdfProtocolo(p);
            case "dispositivoMovilDatosXml.html": return datosUsuario(p);
            case "dispositivoMovilDatosActualizarXml.html": return actualizarDatos(p);
            case "dispositivoMovilBlanqueoClaveXml.html": return blanqueo(p);
            case "dispositivoMovilOrigenesXml.html": return centros();
            case "descargarFotoCentro.html": return fotoCentro(p);
            case "dispositivoMovilGraficosDisponiblesPaciente.html": return graficos(p);
            case "dispositivoMovilGraficosPuntosPaciente.html": return puntos(p);
            case "dispositivoMovilGraficosPacientes.html": return pacientesMedico(p);
            case "dispositivoMovilNovedades.html": return novedades(p);
            case "dispositivoMovilHtmlParser.html": return guia(p);
            case "dispositivoMovilConfig.html":
                return new Respuesta(200, "text/plain; charset=UTF-8", texto("sugerencias").getBytes(StandardCharsets.UTF_8));
            default:
                if (pagina.startsWith("documentos/")) {
                    return documento(pagina.substring("documentos/".length()));
                }
                return noEncontrado(pagina);
        }
    }

    // ---- users ----

    /** A patient by tipoDoc and the given number parameter; a doctor or dentist (told apart by tipoMat) by tipoMat, numMat and, for a provincial matricula, provincia. */
    private Map<String, String> usuarioDe(Map<String, String> p, String parametroDocumento) {
        String tipoUsuario = p.getOrDefault("tipoUsuario", "");
        if (tipoUsuario.equalsIgnoreCase("P")) {
            return identificar(tipoUsuario, p.get("tipoDoc"), p.get(parametroDocumento), null);
        }
        return identificar(tipoUsuario, p.get("tipoMat"), p.get("numMat"), p.get("provincia"));
    }

    private Map<String, String> identificar(String tipoUsuario, String tipo, String numero, String provincia) {
        if (tipo == null || numero == null) {
            return null;
        }
        for (Map<String, String> u : lista("usuario")) {
            String provinciaUsuario = u.get("provincia");
            if (esMedico(u) != tipoUsuario.equalsIgnoreCase("P") && u.get("tipo").equalsIgnoreCase(tipo)
                    && u.get("numero").equals(numero.trim())
                    && (provinciaUsuario == null || provincia == null || provincia.isEmpty()
                        || provinciaUsuario.equalsIgnoreCase(provincia))) {
                return u;
            }
        }
        return null;
    }

    /** The error code for a user not found or a wrong password, or null when both are right. */
    private static String autenticar(Map<String, String> u, String password) {
        if (u == null) {
            return "ERROR_NO_USER_FOUND";
        }
        if (password == null || !password.equals(u.get("clave"))) {
            return "ERROR_CLAVE_INCORRECTA";
        }
        return null;
    }

    private static boolean esMedico(Map<String, String> u) {
        return !u.get("tipoUsuario").equalsIgnoreCase("P");
    }

    /** The protocols of a patient (by historia clinica) or of a doctor or dentist (as its medico). */
    private List<Map<String, String>> protocolosDe(Map<String, String> u) {
        List<Map<String, String>> resultado = new ArrayList<>();
        for (Map<String, String> pr : lista("protocolo")) {
            if (esMedico(u) ? u.get("numero").equals(pr.get("medico")) : u.get("historiaClinica").equals(pr.get("historiaClinica"))) {
                resultado.add(pr);
            }
        }
        return resultado;
    }

    /** The patients of a doctor's or dentist's protocols, by name. */
    private List<Map<String, String>> pacientesDe(Map<String, String> medico) {
        Map<String, Map<String, String>> porNombre = new TreeMap<>();
        for (Map<String, String> pr : protocolosDe(medico)) {
            Map<String, String> paciente = buscar("paciente", "historiaClinica", pr.get("historiaClinica"));
            porNombre.put(paciente.get("nombre"), paciente);
        }
        return new ArrayList<>(porNombre.values());
    }

    // ---- replies ----

    private Respuesta protocolos(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        Date desde;
        Date hasta;
        Integer origen;
        Integer numero;
        int limite;
        try {
            desde = p.get("fechaDesde") != null ? fecha(p.get("fechaDesde")) : null;
            hasta = p.get("fechaHasta") != null ? fecha(p.get("fechaHasta")) : null;
            origen = p.get("origen") != null ? Integer.valueOf(p.get("origen").trim()) : null;
            numero = p.get("protocolo") != null ? Integer.valueOf(p.get("protocolo").trim()) : null;
            limite = p.get("limite") != null ? Integer.parseInt(p.get("limite").trim()) : LIMITE_POR_DEFECTO;
        } catch (ParseException | NumberFormatException e) {
            return error("ERROR_PARAMETROS_INVALIDOS");
        }
        String paciente = p.get("paciente");
        List<Map<String, String>> elegidos = new ArrayList<>();
        for (Map<String, String> pr : protocolosDe(u)) {
            Date fechaProtocolo = fechaSinError(pr.get("fechaProtocolo"));
            String nombrePaciente = nombrePaciente(pr);
            if ((desde == null || !fechaProtocolo.before(desde)) && (hasta == null || !fechaProtocolo.after(hasta))
                    && (origen == null || origen.toString().equals(pr.get("origen")))
                    && (numero == null || numero.toString().equals(pr.get("protocolo")))
                    && (paciente == null || nombrePaciente.toLowerCase().contains(paciente.trim().toLowerCase()))) {
                elegidos.add(pr);
            }
        }
        // Latest first
        elegidos.sort(Comparator.comparing((Map<String, String> pr) -> fechaSinError(pr.get("fechaProtocolo"))).reversed());
        StringBuilder x = new StringBuilder("<protocolos type=\"array\">\n");
        elemento(x, "terminosAceptados", u.get("terminosAceptados"));
        elemento(x, "cambioClave", u.get("cambioClave"));
        if ("NO".equalsIgnoreCase(u.get("terminosAceptados"))) {
            elemento(x, "terminos", texto("terminos"));
        }
        for (Map<String, String> pr : elegidos.subList(0, Math.min(limite, elegidos.size()))) {
            x.append("<protocolo>");
            elemento(x, "origen", pr.get("origen"));
            elemento(x, "protocolo", pr.get("protocolo"));
            elemento(x, "nroEnvio", pr.get("nroEnvio"));
            elemento(x, "fechaProtocolo", pr.get("fechaProtocolo"));
            elemento(x, "fechaEntrega", pr.get("fechaEntrega"));
            elemento(x, "paciente", nombrePaciente(pr));
            String medico = nombreMedico(pr);
            if (medico != null) {
                elemento(x, "medico", medico);
            }
            elemento(x, "disponible", pr.get("disponible"));
            x.append("</protocolo>\n");
        }
        return xml(x.append("</protocolos>"));
    }

    private String nombrePaciente(Map<String, String> protocolo) {
        return buscar("paciente", "historiaClinica", protocolo.get("historiaClinica")).get("nombre");
    }

    private String nombreMedico(Map<String, String> protocolo) {
        Map<String, String> medico = buscar("usuario", "numero", protocolo.get("medico"));
        return medico != null && esMedico(medico) ? medico.get("nombre") : null;
    }

    private Respuesta aceptarTerminos(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        u.put("terminosAceptados", "SI");
        return actualizado();
    }

    private Respuesta pdfProtocolo(Map<String, String> p) {
        // The download link names the user by rol, tipo (document or matricula type) and usuario.
        Map<String, String> u = identificar(p.getOrDefault("rol", ""), p.get("tipo"), p.get("usuario"), null);
        if (autenticar(u, p.get("password")) != null) {
            return texto(403, "Usuario o clave incorrectos");
        }
        for (Map<String, String> pr : protocolosDe(u)) {
            if (pr.get("origen").equals(p.get("origen")) && pr.get("protocolo").equals(p.get("protocolo"))
                    && pr.get("nroEnvio").equals(p.get("nroEnvio")) && "SI".equalsIgnoreCase(pr.get("disponible"))) {
                List<String> lineas = new ArrayList<>();
                lineas.add("Informe de resultados");
                lineas.add("Protocolo: " + pr.get("origen") + "-" + pr.get("protocolo") + " (envio " + pr.get("nroEnvio") + ")");
                lineas.add("Fecha: " + pr.get("fechaProtocolo") + "   Entrega: " + pr.get("fechaEntrega"));
                lineas.add("Paciente: " + nombrePaciente(pr));
                String medico = nombreMedico(pr);
                lineas.add("Medico: " + (medico != null ? medico : "N/A"));
                String dia = cambiarFormato(pr.get("fechaProtocolo"));
                for (Map<String, String> r : lista("resultado")) {
                    if (r.get("historiaClinica").equals(pr.get("historiaClinica")) && r.get("fecha").equals(dia)) {
                        Map<String, String> d = buscar("determinacion", "codigo", r.get("codigo"));
                        lineas.add(d.get("determinacion") + ": " + r.get("valor") + " " + d.get("unidad"));
                    }
                }
                return new Respuesta(200, "application/pdf", pdf(lineas));
            }
        }
        return texto(404, "Protocolo no encontrado");
    }

    private Respuesta datosUsuario(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        StringBuilder x = new StringBuilder("<datos>\n");
        elemento(x, "nombre", u.get("nombre"));
        elemento(x, "email", u.getOrDefault("email", ""));
        elemento(x, "habilitaEnvioMail", u.getOrDefault("habilitaEnvioMail", "NO"));
        elemento(x, "recibeNovedades", u.getOrDefault("recibeNovedades", "NO"));
        if (!esMedico(u)) {
            elemento(x, "celular", u.getOrDefault("celular", ""));
            elemento(x, "habilitaEnvioSms", u.getOrDefault("habilitaEnvioSms", "NO"));
        }
        return xml(x.append("</datos>"));
    }

    private Respuesta actualizarDatos(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        String nueva = p.get("passwordNueva");
        if (nueva != null) {
            if (nueva.trim().isEmpty()) {
                return error("ERROR_CLAVE_VACIA");
            }
            if (nueva.equals(u.get("clave"))) {
                return error("ERROR_CLAVE_REPETIDA");
            }
            u.put("clave", nueva);
            u.put("cambioClave", "SI");
            return actualizado();
        }
        List<String> campos = new ArrayList<>(List.of("email", "habilitaEnvioMail", "recibeNovedades"));
        if (!esMedico(u)) {
            campos.addAll(List.of("celular", "habilitaEnvioSms"));
        }
        for (String campo : campos) {
            if (p.containsKey(campo)) {
                u.put(campo, p.get(campo).trim());
            }
        }
        return actualizado();
    }

    private Respuesta blanqueo(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "numDoc");
        if (u == null) {
            return error("ERROR_NO_USER_FOUND");
        }
        String email = u.getOrDefault("email", "");
        String celular = u.getOrDefault("celular", "");
        if (email.isEmpty() && celular.isEmpty()) {
            return error("ERROR_SIN_DATOS");
        }
        // A provisional password, to be changed at the next login
        u.put("clave", String.valueOf(100000 + azar.nextInt(900000)));
        u.put("cambioClave", "NO");
        StringBuilder x = new StringBuilder("<success>\n");
        if (!email.isEmpty()) {
            int arroba = email.indexOf('@');
            String local = arroba < 0 ? email : email.substring(0, arroba);
            elemento(x, "email", local.charAt(0) + "*".repeat(Math.max(local.length() - 2, 1))
                    + (local.length() > 2 ? local.substring(local.length() - 1) : "") + (arroba < 0 ? "" : email.substring(arroba)));
        }
        if (!celular.isEmpty()) {
            int visibles = Math.min(4, celular.length());
            elemento(x, "telefono", "*".repeat(celular.length() - visibles) + celular.substring(celular.length() - visibles));
        }
        return xml(x.append("</success>"));
    }

    private Respuesta centros() {
        if (lista("centro").isEmpty()) {
            return error("ERROR_SIN_DATOS");
        }
        StringBuilder x = new StringBuilder("<centros type=\"array\">\n");
        for (Map<String, String> c : lista("centro")) {
            x.append("<centro>");
            for (String campo : new String[] {"codigo", "centro", "direccion", "latitud", "longitud"}) {
                elemento(x, campo, c.get(campo));
            }
            x.append("</centro>\n");
        }
        return xml(x.append("</centros>"));
    }

    private Respuesta fotoCentro(Map<String, String> p) {
        Matcher m = Pattern.compile("centro_(\\d+)_(\\d+)x(\\d+)").matcher(p.getOrDefault("imagen", ""));
        if (!m.matches() || buscar("centro", "codigo", m.group(1)) == null) {
            return texto(404, "Imagen no encontrada");
        }
        int codigo = Integer.parseInt(m.group(1));
        int ancho = Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
        int alto = Math.max(1, Math.min(1024, Integer.parseInt(m.group(3))));
        // A plain picture: a coloured background, different per centre, with a white building
        int fondo = new int[] {0x2E7D32, 0x1565C0, 0xC62828, 0x6A1B9A}[codigo % 4];
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                boolean edificio = x > ancho / 4 && x < ancho * 3 / 4 && y > alto / 3;
                imagen.setRGB(x, y, edificio ? 0xFFFFFF : fondo);
            }
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try {
            ImageIO.write(imagen, "png", salida);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Respuesta(200, "image/png", salida.toByteArray());
    }

    private Respuesta graficos(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        String historiaClinica = historiaClinicaPedida(u, p.get("histClinica"));
        if (historiaClinica == null) {
            return error("ERROR_PACIENTE_NO_ASOCIADO");
        }
        StringBuilder x = new StringBuilder("<graficos type=\"array\">\n");
        for (Map<String, String> d : lista("determinacion")) {
            boolean tieneResultados = false;
            for (Map<String, String> r : lista("resultado")) {
                tieneResultados |= r.get("historiaClinica").equals(historiaClinica) && r.get("codigo").equals(d.get("codigo"));
            }
            if (tieneResultados) {
                x.append("<grafico>");
                elemento(x, "codigo", d.get("codigo"));
                elemento(x, "determinacion", d.get("determinacion"));
                elemento(x, "unidad", d.get("unidad"));
                elemento(x, "historiaClinicaPaciente", historiaClinica);
                x.append("</grafico>\n");
            }
        }
        return xml(x.append("</graficos>"));
    }

    /** A patient's own historia clinica; for a doctor or dentist, the one asked, if it is one of his patients. */
    private String historiaClinicaPedida(Map<String, String> u, String pedida) {
        if (!esMedico(u)) {
            return u.get("historiaClinica");
        }
        for (Map<String, String> paciente : pacientesDe(u)) {
            if (paciente.get("historiaClinica").equals(pedida)) {
                return pedida;
            }
        }
        return null;
    }

    private Respuesta puntos(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        String historiaClinica = historiaClinicaPedida(u, p.get("histClinica"));
        if (historiaClinica == null) {
            return error("ERROR_PACIENTE_NO_ASOCIADO");
        }
        if (buscar("determinacion", "codigo", p.get("codigo")) == null) {
            return error("ERROR_DETERMINACION_INEXISTENTE");
        }
        List<Map<String, String>> elegidos = new ArrayList<>();
        for (Map<String, String> r : lista("resultado")) {
            if (r.get("historiaClinica").equals(historiaClinica) && r.get("codigo").equals(p.get("codigo"))) {
                elegidos.add(r);
            }
        }
        elegidos.sort(Comparator.comparing((Map<String, String> r) -> r.get("fecha")));
        StringBuilder x = new StringBuilder("<grafico type=\"array\">\n");
        for (Map<String, String> r : elegidos) {
            x.append("<punto>");
            elemento(x, "fechaResultado", r.get("fecha"));
            elemento(x, "resultado", String.valueOf(Float.parseFloat(r.get("valor"))));
            x.append("</punto>\n");
        }
        return xml(x.append("</grafico>"));
    }

    private Respuesta pacientesMedico(Map<String, String> p) {
        Map<String, String> u = usuarioDe(p, "usuario");
        String error = autenticar(u, p.get("password"));
        if (error != null) {
            return error(error);
        }
        if (!esMedico(u)) {
            return error("ERROR_NO_USER_FOUND");
        }
        StringBuilder x = new StringBuilder("<pacientes type=\"array\">\n");
        for (Map<String, String> paciente : pacientesDe(u)) {
            x.append("<paciente>");
            elemento(x, "historiaClinica", paciente.get("historiaClinica"));
            elemento(x, "nombre", paciente.get("nombre"));
            x.append("</paciente>\n");
        }
        return xml(x.append("</pacientes>"));
    }

    private Respuesta novedades(Map<String, String> p) {
        int cantidad = NOVEDADES_POR_DEFECTO;
        try {
            if (p.get("cantidad") != null) {
                cantidad = Integer.parseInt(p.get("cantidad").trim());
            }
        } catch (NumberFormatException e) {
            return texto(400, "cantidad invalida");
        }
        List<Map<String, String>> todas = new ArrayList<>(lista("novedad"));
        todas.sort(Comparator.comparing((Map<String, String> n) -> n.get("fecha")).reversed());
        StringBuilder h = new StringBuilder();
        for (Map<String, String> n : todas.subList(0, Math.max(0, Math.min(cantidad, todas.size())))) {
            h.append("<div class=\"novedad\"><h2>").append(escapar(n.get("titulo"))).append("</h2><p class=\"fecha\">")
                    .append(escapar(n.get("fecha"))).append("</p><p>").append(escapar(n.get("texto"))).append("</p></div>\n");
        }
        return html(200, "Novedades", h.toString());
    }

    private Respuesta guia(Map<String, String> p) {
        Map<String, String> g = buscar("guia", "url", p.get("url"));
        if (g == null) {
            return noEncontrado(p.get("url"));
        }
        StringBuilder h = new StringBuilder("<p>").append(escapar(g.get("texto"))).append("</p>\n");
        for (Map<String, String> d : lista("documento")) {
            if (g.get("url").equals(d.get("guia"))) {
                h.append("<p><a href=\"").append(escapar(url() + "documentos/" + d.get("nombre"))).append("\">")
                        .append(escapar(d.get("titulo"))).append(" (PDF)</a></p>\n");
            }
        }
        return html(200, g.get("titulo"), h.toString());
    }

    private Respuesta documento(String nombre) {
        Map<String, String> d = buscar("documento", "nombre", nombre);
        if (d == null) {
            return noEncontrado(nombre);
        }
        List<String> lineas = new ArrayList<>();
        lineas.add(d.get("titulo"));
        for (String linea : d.getOrDefault("texto", "").split("\n")) {
            lineas.add(linea.trim());
        }
        return new Respuesta(200, "application/pdf", pdf(lineas));
    }

    // ---- formats ----

    private static Date fecha(String texto) throws ParseException {
        // As the date-search screen writes them (d/M/yyyy), and as the protocols hold them (dd/MM/yyyy)
        SimpleDateFormat formato = new SimpleDateFormat("d/M/yyyy");
        formato.setLenient(false);
        return formato.parse(texto.trim());
    }

    private static Date fechaSinError(String texto) {
        try {
            return fecha(texto);
        } catch (ParseException e) {
            throw new IllegalStateException("Fecha invalida en los datos: " + texto, e);
        }
    }

    /** dd/MM/yyyy to yyyy-MM-dd, the format of the results. */
    private static String cambiarFormato(String texto) {
        return new SimpleDateFormat("yyyy-MM-dd").format(fechaSinError(texto));
    }

    private static String escapar(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void elemento(StringBuilder x, String nombre, String valor) {
        x.append('<').append(nombre).append('>').append(escapar(valor)).append("</").append(nombre).append('>');
    }

    private static Respuesta xml(StringBuilder cuerpo) {
        String texto = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + cuerpo + "\n";
        return new Respuesta(200, "text/xml; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    private static Respuesta error(String codigo) {
        StringBuilder x = new StringBuilder("<errores>");
        elemento(x, "error", codigo);
        return xml(x.append("</errores>"));
    }

    private static Respuesta actualizado() {
        return xml(new StringBuilder("<actualizado>SI</actualizado>"));
    }

    private static Respuesta texto(int estado, String texto) {
        return new Respuesta(estado, "text/plain; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    private static Respuesta html(int estado, String titulo, String cuerpo) {
        String pagina = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escapar(titulo) + "</title></head>\n<body><h1>"
                + escapar(titulo) + "</h1>\n" + cuerpo + "</body></html>\n";
        return new Respuesta(estado, "text/html; charset=UTF-8", pagina.getBytes(StandardCharsets.UTF_8));
    }

    private static Respuesta noEncontrado(String pagina) {
        return html(404, "Pagina no encontrada", "<p>" + escapar(pagina) + "</p>\n");
    }

    /** A one-page PDF with one line of Helvetica text per entry. */
    private static byte[] pdf(List<String> lineas) {
        StringBuilder contenido = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td\n");
        for (String linea : lineas) {
            contenido.append('(').append(linea.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        contenido.append("ET");
        byte[] flujo = contenido.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + flujo.length + " >>\nstream\n" + new String(flujo, StandardCharsets.ISO_8859_1) + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] posiciones = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            posiciones[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int posicion : posiciones) {
            pdf.append(String.format("%010d 00000 n \n", posicion));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // Every character is one ISO-8859-1 byte, so the string offsets above are byte offsets
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
