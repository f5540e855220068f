/*
 * CrmStub — a small stand-in for the outside CRM server https://api.crm-service.example/v1/crm.php
 * (the server that MyCRM asks). FOR LOCAL RUNS AND TESTS ONLY; it is not the real CRM.
 *
 * Run (JDK 17, no libraries), from the repository root:
 *     java stubs/CrmStub.java <port> <trust-store-file> [data-dir]
 *     e.g. java stubs/CrmStub.java 18443 /tmp/crm-trust.p12          (data-dir defaults to "stubs")
 * On start it makes a fresh RSA 2048 key + self-signed certificate for api.crm-service.example
 * (CN and SAN dns:api.crm-service.example) with `keytool` in a temp dir, and writes the certificate to
 * <trust-store-file> (PKCS12, password "changeit") and as PEM to <trust-store-file>.pem (for curl).
 * No key is kept in the repository.
 *
 * The program is started with
 *     -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>
 *     -Djavax.net.ssl.trustStore=<trust-store-file> -Djavax.net.ssl.trustStorePassword=changeit
 * It sends "CONNECT api.crm-service.example:443", gets "200 Connection established", then speaks TLS on
 * the same socket. Only such tunnels are served: any other proxy request gets 405.
 * Check: curl --proxy http://127.0.0.1:18443 --cacert /tmp/crm-trust.p12.pem -X POST \
 *     -H 'COMMAND: get_client_points' -H 'API_KEY: demo-key-1' https://api.crm-service.example/v1/crm.php
 *
 * Data (read on every request):
 *   <data-dir>/crm-clients.txt   lines "API_KEY | client name | point GUID | point name" (one per point).
 *   <data-dir>/crm-files/<version>/[<path>/]<file>   files offered by get_files_versions; the highest
 *       version folder holding <file> wins; "path" = the sub-path below the version folder ("" if none);
 *       "link" = https://api.crm-service.example/files/<version>/[<path>/]<file>, only reported, not served.
 * POST /v1/crm.php, header COMMAND: get_client_points | get_files_versions, header API_KEY: client key;
 * anything else gets 404.
 */
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.time.LocalTime;
import java.util.*;
import java.util.stream.*;

public class CrmStub {
    static final String HOST = "api.crm-service.example", PW = "changeit";
    static Path dataDir;
    static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("usage: java stubs/CrmStub.java <port> <trust-store-file> [data-dir]"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        dataDir = Paths.get(args.length > 2 ? args[2] : "stubs").toAbsolutePath();
        tls = makeTls(Paths.get(args[1]).toAbsolutePath());
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("CRM stand-in on 127.0.0.1:" + port + ", data " + dataDir + ", trust store " + Paths.get(args[1]).toAbsolutePath() + " (password " + PW + ")");
            while (true) { Socket s = ss.accept(); new Thread(() -> serve(s)).start(); }
        }
    }

    /** Makes the key with keytool, writes the trust store + PEM, returns the server socket factory. */
    static SSLSocketFactory makeTls(Path trust) throws Exception {
        Path dir = Files.createTempDirectory("crmstub"), ks = dir.resolve("key.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "crm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", PW, "-keypass", PW).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { key.load(in, PW.toCharArray()); }
        Files.delete(ks); Files.delete(dir);
        Certificate cert = key.getCertificate("crm");
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("crm-stub", cert);
        try (OutputStream o = Files.newOutputStream(trust)) { ts.store(o, PW.toCharArray()); }
        Files.writeString(Paths.get(trust + ".pem"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, PW.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    /** One connection: CONNECT tunnel, then TLS, then one HTTP request (answered with Connection: close). */
    static void serve(Socket raw) {
        String peer = raw.getRemoteSocketAddress().toString();
        try (raw) {
            raw.setSoTimeout(60000);
            InputStream in = raw.getInputStream();
            String line = readLine(in);
            if (line == null) return;
            for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) { }   // proxy headers are not needed
            String[] rl = line.split(" ");
            if (rl.length < 3 || !rl[0].equals("CONNECT")) {
                raw.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                System.out.println(LocalTime.now() + " " + peer + " refused non-CONNECT proxy request: " + line);
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            raw.getOutputStream().flush();
            SSLSocket s = (SSLSocket) tls.createSocket(raw, rl[1].replaceAll(":\\d+$", ""), raw.getPort(), true);
            s.setUseClientMode(false);
            try (s) { handle(s.getInputStream(), s.getOutputStream(), peer); }
        } catch (Exception e) {
            System.out.println(LocalTime.now() + " " + peer + " connection error: " + e);
        }
    }

    /** Reads and answers one HTTP request. */
    static void handle(InputStream in, OutputStream out, String peer) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return;
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
            int c = l.indexOf(':');
            if (c > 0) h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0")));
        String[] rl = line.split(" ");
        String method = rl[0], path = rl.length > 1 ? rl[1] : "", cmd = h.getOrDefault("COMMAND", ""), key = h.get("API_KEY");
        int status = 200;
        byte[] reply;
        String note;
        if (method.equals("POST") && path.split("\\?")[0].equals("/v1/crm.php")) {
            String json = crm(cmd, key, new String(body, StandardCharsets.UTF_8));
            reply = json.getBytes(StandardCharsets.UTF_8);
            note = "COMMAND=" + cmd + " API_KEY=" + (key == null ? "(none)" : key) + " -> " + json.replaceAll(".*\"result_code\":\"(\\w+)\".*", "$1");
        } else {
            status = 404;
            reply = "{\"result_code\":\"err\",\"result_text\":\"Not found\"}".getBytes();
            note = "not found";
        }
        System.out.println(LocalTime.now() + " " + peer + " " + method + " " + path + " " + note);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json; charset=utf-8"
                + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(reply);
        out.flush();
    }

    /** The CRM commands. */
    static String crm(String cmd, String key, String body) throws IOException {
        if (!cmd.equals("get_client_points") && !cmd.equals("get_files_versions"))
            return "{\"result_code\":\"err\",\"result_text\":\"Неизвестная команда\"}";
        List<String[]> points = new ArrayList<>();       // {key, client, guid, point name}
        for (String l : Files.readAllLines(dataDir.resolve("crm-clients.txt"), StandardCharsets.UTF_8)) {
            String[] f = l.split("\\|");
            if (!l.isBlank() && !l.trim().startsWith("#") && f.length == 4 && f[0].trim().equals(key == null ? null : key.trim()))
                points.add(Arrays.stream(f).map(String::trim).toArray(String[]::new));
        }
        if (points.isEmpty())
            return "{\"result_code\":\"msg\",\"result_text\":\"Клиент с таким ключом не найден\"}";
        StringJoiner recs = new StringJoiner(",", "{\"result_code\":\"ok\",\"result_records\":[", "]}");
        if (cmd.equals("get_client_points")) {
            for (String[] p : points) recs.add("{\"guid\":" + q(p[2]) + ",\"name\":" + q(p[3]) + "}");
            return recs.toString();
        }
        Set<String> wanted = new LinkedHashSet<>();      // body: file:version;file:version
        for (String e : body.split(";")) {
            int c = e.lastIndexOf(':');
            String f = (c >= 0 ? e.substring(0, c) : e).trim();
            if (!f.isEmpty()) wanted.add(f);
        }
        Path files = dataDir.resolve("crm-files");
        for (String name : wanted) {
            Path best = null;                            // crm-files/<version>/[path/]<name>, highest version
            if (Files.isDirectory(files)) try (Stream<Path> st = Files.walk(files)) {
                for (Path p : st.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().equals(name))
                        .filter(p -> files.relativize(p).getNameCount() >= 2).collect(Collectors.toList()))
                    if (best == null || cmpVer(ver(files, p), ver(files, best)) > 0) best = p;
            }
            if (best == null) continue;
            Path rel = files.relativize(best);
            String sub = rel.getNameCount() > 2 ? rel.subpath(1, rel.getNameCount() - 1).toString().replace('\\', '/') : "";
            recs.add("{\"file\":" + q(name) + ",\"available_version\":" + q(ver(files, best))
                    + ",\"hash\":" + q(md5(Files.readAllBytes(best)))
                    + ",\"link\":" + q("https://" + HOST + "/files/" + rel.toString().replace('\\', '/'))
                    + ",\"path\":" + q(sub) + "}");
        }
        return recs.toString();
    }

    static String ver(Path files, Path p) { return files.relativize(p).getName(0).toString(); }

    /** Compares versions like 1.002 / 1.10 part by part, numerically where both parts are numbers. */
    static int cmpVer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String u = i < x.length ? x[i] : "0", v = i < y.length ? y[i] : "0";
            int r = u.matches("\\d{1,9}") && v.matches("\\d{1,9}") ? Integer.compare(Integer.parseInt(u), Integer.parseInt(v)) : u.compareTo(v);
            if (r != 0) return r;
        }
        return 0;
    }

    static String md5(byte[] b) throws IOException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /** JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Reads one CRLF/LF-terminated line byte by byte (nothing beyond it is consumed); null at EOF. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        if (c < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }
}
