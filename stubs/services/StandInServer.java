// Stand-in for the web services that the app calls and that can't be reached here: sign-in, the
// news feed, the SOAP place search and the Rx services. One small server on ports 80 and 443 (the
// latter with the self-signed certificate in stubs/server.jks) answers for all their host names,
// which stubs/hosts points at this machine. Every reply is computed from the files in stubs/data.
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StandInServer {
    private static final String DATA = "stubs/data/";
    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static boolean started;

    private StandInServer() {
    }

    /** Starts the server once, available; where another copy in this JVM already holds the ports, that one answers. */
    public static synchronized void start() throws Exception {
        setUnavailable(false);
        if (started) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            SSLContext tls = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream("stubs/server.jks")) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            tls.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/asp/gtp-login-check.asp", handler("text/xml", e -> login(query(e).get("memberID"))));
                server.createContext("/app/app-feed.aspx", handler("application/rss+xml", e -> news()));
                server.createContext("/WcfService.svc", handler("text/xml", StandInServer::findEmbassiesInRange));
                server.createContext("/svc/v2/ext/authenticate", handler("application/json", e -> authenticate()));
                server.createContext("/svc/v2/drugNames", handler("application/json", e -> drugNames(tokenQuery(e))));
                server.createContext("/svc/v2/places", handler("application/json", e -> places(tokenQuery(e))));
                server.createContext("/svc/v2/discountDrug", handler("application/json", e -> discountDrug(tokenQuery(e))));
                server.start();
            }
        } catch (BindException alreadyServed) {
            System.out.println("Stand-in services: ports 80 and 443 are already served");
        }
        started = true;
    }

    /** A request the service turns down, answered with its HTTP status. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Reply {
        String to(HttpExchange exchange) throws Exception;
    }

    /** A test's switch: every service answers 503, as when the network or the services are down. JVM-wide, as each test sandbox has its own copy of this class. */
    public static void setUnavailable(boolean unavailable) {
        System.setProperty("services.unavailable", String.valueOf(unavailable));
    }

    private static HttpHandler handler(String contentType, Reply reply) {
        return exchange -> {
            int status = 200;
            String body;
            try {
                if (Boolean.getBoolean("services.unavailable")) {
                    throw new Refused(503, "Service Unavailable");
                }
                body = reply.to(exchange);
            } catch (Refused refused) {
                status = refused.status;
                body = refused.getMessage();
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The query of an Rx request, which must carry a token that this server issued. */
    private static Map<String, String> tokenQuery(HttpExchange exchange) throws Refused {
        Map<String, String> values = query(exchange);
        if (!tokens.contains(values.getOrDefault("token", ""))) {
            throw new Refused(401, "{\"error\": \"unknown token\"}");
        }
        return values;
    }

    /** The rows of a tab-separated file in stubs/data, each a map from its header's names. */
    private static List<Map<String, String>> table(String name) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(DATA + name + ".tsv"), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String login(String memberID) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><login>");
        for (Map<String, String> member : table("members")) {
            if (member.get("accountNumber").equalsIgnoreCase(memberID == null ? "" : memberID.trim())) {
                xml.append(element("result", "SUCCESS"));
                for (String field : new String[] {"accountNumber", "clientName", "phoneDomestic", "phoneInternational", "distance",
                        "units", "cignaMember", "medsureMember", "customBranding", "customBrandingImage"}) {
                    xml.append(element(field, member.get(field)));
                }
                return xml.append("</login>").toString();
            }
        }
        return xml.append(element("result", "NOT FOUND")).append("</login>").toString();
    }

    static String news() throws IOException {
        DateTimeFormatter rfc822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>")
                .append(element("title", "News Spotlight")).append(element("link", "http://www.news-feed.example/"));
        for (Map<String, String> item : table("news")) {
            xml.append("<item>").append(element("title", item.get("title")));
            if (!item.get("link").isEmpty()) {
                xml.append(element("link", item.get("link")));
            }
            if (!item.get("localLink").isEmpty()) {
                xml.append(element("localLink", item.get("localLink")));
            }
            String date = LocalDate.parse(item.get("date")).atTime(12, 0).atZone(ZoneId.of("GMT")).format(rfc822);
            xml.append(element("pubDate", date)).append("</item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /** Great-circle distance in miles. */
    static double miles(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    /** The places of one kind, each with its distance in miles from the point, nearest first. */
    private static List<Map<String, String>> nearest(String kind, double latitude, double longitude, String format) throws IOException {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> place : table("places")) {
            if (place.get("kind").equalsIgnoreCase(kind)) {
                double distance = miles(latitude, longitude, Double.parseDouble(place.get("latitude")), Double.parseDouble(place.get("longitude")));
                place.put("miles", String.valueOf(distance));
                place.put("distance", String.format(Locale.US, format, distance));
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> Double.parseDouble(place.get("miles"))));
        return found;
    }

    static String findEmbassiesInRange(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Function<String, String> parameter = name -> request.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
        double range = Double.parseDouble(parameter.apply("range"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>")
                .append("<FindEmbassiesInRangeResponse xmlns=\"http://tempuri.org/\"><FindEmbassiesInRangeResult>");
        for (Map<String, String> place : nearest(parameter.apply("country"), Double.parseDouble(parameter.apply("latitude")),
                Double.parseDouble(parameter.apply("longitude")), "%.1f")) {
            if (Double.parseDouble(place.get("miles")) <= range) {
                xml.append("<Embassy>").append(element("EmbassyName", place.get("name")))
                        .append(element("EmbassyAddress", place.get("address"))).append(element("EmbassyCity", place.get("city")))
                        .append(element("EmbassyDistance", place.get("distance")))
                        .append(element("EmbassyLatitude", place.get("latitude"))).append(element("EmbassyLongitude", place.get("longitude")))
                        .append(element("EmbassyPhone", place.get("phone"))).append(element("CignaMember", place.get("cignaMember")))
                        .append(element("MedsureMember", place.get("medsureMember"))).append("</Embassy>");
            }
        }
        return xml.append("</FindEmbassiesInRangeResult></FindEmbassiesInRangeResponse></s:Body></s:Envelope>").toString();
    }

    static String authenticate() throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new JSONObject().put("token", token).toString();
    }

    static String drugNames(Map<String, String> query) throws Exception {
        String typed = query.getOrDefault("drugName", "").toLowerCase(Locale.US);
        JSONArray names = new JSONArray();
        for (Map<String, String> drug : table("drugs")) {
            if (drug.get("brandName").toLowerCase(Locale.US).contains(typed)) {
                names.put(new JSONObject().put("name", drug.get("brandName")).put("ndc", drug.get("ndc")));
            }
        }
        return names.toString();
    }

    static String places(Map<String, String> query) throws Exception {
        JSONArray pharmacies = new JSONArray();
        for (Map<String, String> place : nearest(query.get("type"), Double.parseDouble(query.get("latitude")),
                Double.parseDouble(query.get("longitude")), "%.4f")) {
            pharmacies.put(new JSONObject().put("name", place.get("name")).put("latitude", place.get("latitude"))
                    .put("longitude", place.get("longitude")).put("phone", place.get("phone"))
                    .put("address_1", place.get("address")).put("city", place.get("city")).put("distance", place.get("distance")));
        }
        return pharmacies.toString();
    }

    static String discountDrug(Map<String, String> query) throws Exception {
        for (Map<String, String> drug : table("drugs")) {
            if (drug.get("ndc").equals(query.get("ndc"))) {
                int units = Integer.parseInt(query.get("dosesPerDay")) * Integer.parseInt(query.get("numberOfDays"));
                JSONObject prices = new JSONObject().put("brandNameDrug", !drug.get("genericName").isEmpty())
                        .put("brandName", drug.get("brandName")).put("genericName", drug.get("genericName"));
                String[][] costs = {{"supplyBrandRetailCost", "brandRetail"}, {"supplyBrandMailOrderCost", "brandMailOrder"},
                        {"supplyGenericRetailCost", "genericRetail"}, {"supplyGenericMailOrderCost", "genericMailOrder"}};
                for (String[] cost : costs) {
                    String unitPrice = drug.get(cost[1]);
                    prices.put(cost[0], String.format(Locale.US, "%.2f", unitPrice.isEmpty() ? 0 : Double.parseDouble(unitPrice) * units));
                }
                return prices.toString();
            }
        }
        throw new Refused(404, "{\"error\": \"unknown ndc\"}");
    }
}
