package com.garrobex.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1 (set Constants.SERVER_BASE_URL to url()):
 * - cloud.example/upload_scanlist.php: the CIH account check (XML-RPC iscanlist.getSettings) and the
 *   log and grid database uploads (header Isl-Methodname iscanlist.uploadLog / uploadGridDatabase);
 * - upload-service.example/upload_scanlist.php: the scan-list upload (iscanlist.send_multimapping);
 * - validation-host.example/upload_scanlist.php: device validation, device approval and register via
 *   web, which it always refuses, as the licence server does for a device it does not know;
 * - barcode-host.example/barcode/generator/generate: the connect-barcode page, a PNG of the code asked.
 * It knows one CIH account, keeps what is uploaded to it (received) and answers from each request.
 */
public class CloudServerStandIn {
    private static final String ERROR_LOGIN = "<string>Error: Invalid username or password</string>";
    private final HttpServer server;
    private final String user;
    private final String pass;
    /** What was uploaded: by file name (log, grid) or list name (scan list, as "c1:c2" rows a line each). */
    public final Map<String, byte[]> received = new ConcurrentHashMap<>();

    public CloudServerStandIn(String user, String pass) throws IOException {
        this.user = user;
        this.pass = pass;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload_scanlist.php", this::isl);
        server.createContext("/barcode/generator/generate", this::barcode);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void isl(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Headers h = ex.getRequestHeaders();
        String method = h.getFirst("Isl-Methodname");
        String value = method != null ? fileUpload(method, h, body) : xmlRpc(new String(body, UTF_8));
        send(ex, 200, "text/xml", ("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + value
                + "</value></param></params></methodResponse>").getBytes(UTF_8));
    }

    private String fileUpload(String method, Headers h, byte[] body) {
        boolean log = method.equals("iscanlist.uploadLog");
        if (!log && !method.equals("iscanlist.uploadGridDatabase"))
            return "<string>Invalid request</string>";
        // the log upload logs in as "Log" and names the user apart
        if (!isAccount(h.getFirst(log ? "Isl-Username" : "Isl-Login"), h.getFirst("Isl-Password")))
            return ERROR_LOGIN;
        if (!String.valueOf(body.length).equals(h.getFirst("Isl-Filesize")))
            return "<string>Wrong file size.</string>";
        received.put(b64(h.getFirst("Isl-Filename")), body);
        return log ? "OK" : "<string>Success</string>";
    }

    private String xmlRpc(String xml) {
        Matcher name = Pattern.compile("<methodName>(.*?)</methodName>").matcher(xml);
        String method = name.find() ? name.group(1) : "";
        List<String> p = new ArrayList<>();
        Matcher s = Pattern.compile("<string>(.*?)</string>").matcher(xml);
        while (s.find())
            p.add(s.group(1));
        switch (method) {
            case "iscanlist.getSettings": // version, user, password
                return isAccount(p.get(1), p.get(2))
                        ? "<struct><member><name>username</name><value><string>" + user + "</string></value></member></struct>"
                        : ERROR_LOGIN;
            case "iscanlist.send_multimapping": // user, password, list name, 3 blanks, "products", header, rows, ...
                if (!isAccount(p.get(0), p.get(1)))
                    return ERROR_LOGIN;
                StringBuilder rows = new StringBuilder();
                for (String row : b64(p.get(8)).split(";")) {
                    if (row.isEmpty())
                        continue;
                    List<String> cells = new ArrayList<>();
                    for (String cell : row.split(",", -1))
                        cells.add(b64(cell));
                    rows.append(String.join(":", cells)).append('\n');
                }
                if (rows.length() == 0)
                    return "<string>Error: Product data is empty</string>";
                received.put(b64(p.get(2)), rows.toString().getBytes(UTF_8));
                return "<string>Success</string>";
            case "iscanlist.validateMobileDevice": // version, user, password, device name, type, address
                return "<string>Device " + b64(p.get(3)) + " (" + b64(p.get(5)) + ") is not registered</string>";
            case "iscanlist.approveMobileDevice":
                return "<string>Approval of device " + b64(p.get(3)) + " (" + b64(p.get(5)) + ") refused</string>";
            case "iscanlist.registerViaWeb": // version, user, password, scanner serial, type, device ID
                return "<string>Scanner " + b64(p.get(3)) + " can not be registered</string>";
            default:
                return "<string>Invalid request</string>";
        }
    }

    private void barcode(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try {
            BarcodeFormat format = "C128".equals(q.get("encoding")) ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE;
            BitMatrix m = new MultiFormatWriter().encode(q.get("barcode"), format,
                    Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")));
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } catch (WriterException | RuntimeException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    private boolean isAccount(String b64User, String b64Pass) {
        return user.equals(b64(b64User)) && pass.equals(b64(b64Pass));
    }

    private static String b64(String s) {
        return s == null ? null : new String(Base64.getMimeDecoder().decode(s), UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
