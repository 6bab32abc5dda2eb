/*
 * Stand-in for the real servers the app calls, which can't be had here: the rate feeds of the Bank of
 * Canada (RSS), the ECB (daily XML) and fxexchangerate (JSON), the counter page of
 * counter.stats.example and the suggestion upload of uploads.example. One HTTPS server on
 * 127.0.0.1:443 answers for all of them: it builds the three feeds from a rates file (see
 * stubs/rates.txt: a "DATE yyyy-mm-dd" line and "CODE VALUE" lines, VALUE being the worth of one
 * unit in a common unit), read anew on each request; a file it can't read or that lacks a feed's
 * base currency gets 503. It counts the counter requests and hands /newSuggestion3.php to
 * SuggestionEndpoint.
 *
 * The certificate, made once (the same file is the server's key store and the clients' trust store):
 *   keytool -genkeypair -keystore stubs/stub.jks -storetype JKS -storepass changeit -keypass changeit
 *     -alias stub -keyalg RSA -keysize 2048 -startdate 2000/01/01 -validity 36500 -dname CN=localhost -ext SAN=dns:www.bankofcanada.ca,dns:www.ecb.europa.eu,dns:www.fxexchangerate.com,dns:counter.stats.example,dns:uploads.example,dns:localhost
 *
 * Start it (as root, for port 443, from the project directory; SuggestionEndpoint needs org.json,
 * here from the android-all jar that the tests use):
 *   AA=$(find ~/.m2/repository/org/robolectric/android-all -name 'android-all-*.jar' | head -1)
 *   javac -cp $AA -d /tmp/stubs stubs/*.java && java -cp /tmp/stubs:$AA stubs.StubServer stubs/rates.txt
 * and run the app's JVM with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stub.jks
 * -Djavax.net.ssl.trustStorePassword=changeit. Tests start it in-process with StubServer.start(file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Counter page requests answered since the class was loaded. */
    public static final AtomicInteger counterHits = new AtomicInteger();

    private final Path ratesFile;
    /** 0 Bank of Canada RSS, 1 ECB XML, 2 JSON feed, 3 counter page. */
    private final int kind;

    private StubServer(final Path ratesFile, final int kind) {
        this.ratesFile = ratesFile;
        this.kind = kind;
    }

    public static void main(final String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/rates.txt"));
        System.out.println("StubServer listening on https://127.0.0.1:443");
    }

    /** Starts the server on 127.0.0.1:443; the caller stops it with stop(0). */
    public static HttpsServer start(final Path ratesFile) throws Exception {
        final KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "stub.jks"))) {
            keys.load(in, PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/valet/fx_rss/", new StubServer(ratesFile, 0));
        server.createContext("/stats/eurofxref/eurofxref-daily.xml", new StubServer(ratesFile, 1));
        server.createContext("/rates.json", new StubServer(ratesFile, 2));
        server.createContext("/counter.html", new StubServer(ratesFile, 3));
        server.createContext("/newSuggestion3.php", new SuggestionEndpoint());
        server.start();
        return server;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = kind == 3 ? "<html><body>" + counterHits.incrementAndGet() + "</body></html>" : feed();
        } catch (Exception e) {
            status = 503;
            body = "No rates: " + e;
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Builds the feed of this handler from the rates file, quoted against the feed's base. */
    private String feed() throws IOException {
        String date = "";
        final Map<String, Double> worth = new LinkedHashMap<String, Double>();
        for (String line : Files.readAllLines(ratesFile, StandardCharsets.UTF_8)) {
            final String[] parts = line.trim().split("\\s+");
            if (parts.length != 2 || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("DATE")) {
                date = parts[1];
            } else {
                worth.put(parts[0], Double.valueOf(parts[1]));
            }
        }
        final String base = kind == 0 ? "CAD" : kind == 1 ? "EUR" : "USD";
        if (!worth.containsKey(base)) {
            throw new IOException("no " + base + " in " + ratesFile);
        }
        final double baseWorth = worth.get(base);
        final StringBuilder out = new StringBuilder();
        if (kind == 0) {
            // RSS 1.0 with one item a rate; the value is the price of one unit in CAD
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"")
                    .append(" xmlns=\"http://purl.org/rss/1.0/\" xmlns:cb=\"http://www.cbwiki.net/wiki/index.php/Specification_1.2/\">\n")
                    .append("<channel><title>Bank of Canada exchange rates</title></channel>\n");
            for (Map.Entry<String, Double> rate : worth.entrySet()) {
                if (!rate.getKey().equals(base)) {
                    out.append("<item><title>").append(rate.getKey()).append("</title><cb:statistics><cb:exchangeRate>")
                            .append("<cb:value decimals=\"6\">").append(rate.getValue() / baseWorth).append("</cb:value>")
                            .append("<cb:baseCurrency>CAD</cb:baseCurrency><cb:targetCurrency>").append(rate.getKey())
                            .append("</cb:targetCurrency><cb:observationPeriod>").append(date)
                            .append("</cb:observationPeriod></cb:exchangeRate></cb:statistics></item>\n");
                }
            }
            return out.append("</rdf:RDF>\n").toString();
        }
        if (kind == 1) {
            // Cube elements; the rate is the number of units one Euro buys
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\"")
                    .append(" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n")
                    .append("<gesmes:subject>Reference rates</gesmes:subject>\n<Cube><Cube time=\"").append(date).append("\">\n");
            for (Map.Entry<String, Double> rate : worth.entrySet()) {
                if (!rate.getKey().equals(base)) {
                    out.append("<Cube currency=\"").append(rate.getKey()).append("\" rate=\"")
                            .append(baseWorth / rate.getValue()).append("\"/>\n");
                }
            }
            return out.append("</Cube></Cube>\n</gesmes:Envelope>\n").toString();
        }
        // {"f": {"date": ..., "r": {code: number of units one USD buys, USD itself 1}}}
        out.append("{\"f\": {\"date\": \"").append(date).append("\", \"r\": {");
        String separator = "";
        for (Map.Entry<String, Double> rate : worth.entrySet()) {
            out.append(separator).append('"').append(rate.getKey()).append("\": ").append(baseWorth / rate.getValue());
            separator = ", ";
        }
        return out.append("}}}\n").toString();
    }
}
