package stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the label-verification service: discovery, code checks and label-picture checks
 * against the genuine codes in stubs/verify/genuine-codes.txt (a label picture's QR is decoded here).
 */
public final class LabelVerificationService implements HttpHandler {
    private static final Pattern ID = Pattern.compile("[?&]id=([^&;]+)");
    private final Set<String> genuine = new HashSet<>();

    public LabelVerificationService() throws IOException {
        try (InputStream in = LabelVerificationService.class.getResourceAsStream("/stubs/verify/genuine-codes.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    genuine.add(line.toUpperCase(Locale.US));
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] parts = uri.getPath().substring(1).split("/", 2);
        String host = parts[0];
        String path = parts.length > 1 ? "/" + parts[1] : "/";
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        String id = codeIn(query);
        if (path.equals("/go/qr") && id != null && id.startsWith("cp_discover")) {
            // Discovery: the verification endpoint of this same service.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + host;
            WebServices.send(exchange, 200, "text/plain", base + "/cp/api/cp\n");
        } else if (path.equals("/go/qr") && id != null) {
            // The page a browser opens for a typed code.
            boolean ok = isGenuine(id);
            WebServices.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>"
                    + (ok ? "Genuine supply" : "Not a genuine supply") + "</h1><p>" + escape(id) + "</p></body></html>");
        } else if (path.startsWith("/cp/api/") && "GET".equals(exchange.getRequestMethod())) {
            String code = URLDecoder.decode(path.substring("/cp/api/".length()), StandardCharsets.UTF_8);
            sendVerdict(exchange, code.isEmpty() ? null : isGenuine(code));
        } else if (path.equals("/cp/api/cp") && "POST".equals(exchange.getRequestMethod())) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            Boolean verdict = null;
            for (byte[] image : imageParts(contentType, body)) {
                String text = decodeQR(image);
                String code = text == null ? null : codeIn(text);
                if (code != null) {
                    verdict = isGenuine(code);
                    break;
                }
            }
            sendVerdict(exchange, verdict);
        } else {
            WebServices.send(exchange, 404, "text/plain", "unknown verification path " + path);
        }
    }

    private boolean isGenuine(String code) {
        return genuine.contains(code.trim().toUpperCase(Locale.US));
    }

    private static String codeIn(String text) {
        Matcher m = ID.matcher(text);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    }

    private static void sendVerdict(HttpExchange exchange, Boolean genuine) throws IOException {
        String xml = genuine == null
                ? "<verification><validation_result>error</validation_result><error_code>2</error_code>"
                  + "<error_data>No readable label code</error_data></verification>"
                : "<verification><validation_result>" + (genuine ? "genuine" : "counterfeit") + "</validation_result></verification>";
        WebServices.send(exchange, 200, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    /** The bodies of the multipart parts whose type is an image. */
    private static List<byte[]> imageParts(String contentType, byte[] body) {
        List<byte[]> images = new ArrayList<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return images;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                int end = next - 2; // the CRLF before the delimiter
                if (headers.toLowerCase(Locale.US).contains("content-type: image/") && end > headersEnd + 4) {
                    ByteArrayOutputStream part = new ByteArrayOutputStream();
                    part.write(body, headersEnd + 4, end - headersEnd - 4);
                    images.add(part.toByteArray());
                }
            }
            start = next;
        }
        return images;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decodeQR(byte[] jpeg) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (image == null) {
                return null;
            }
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
