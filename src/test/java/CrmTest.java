/*
 * Tests the identifier page and the get_files_versions API against a CRM stub that runs as a
 * separate Java process and is reached as an HTTPS proxy. The stub is started once for the class
 * and writes its own trust store, and the JVM is pointed at that store before any SSL use. Each
 * test creates a fresh database and saves a client key by posting the identifier page form. It
 * then checks which points are offered or which file versions come back.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// CRM через заглушку stubs/CrmStub.java (CONNECT-прокси и TLS): точки клиента на странице идентификаторов,
// версии файлов для кассы
class CrmTest {

    static final int STUB_PORT = 18112;
    static Process stub;

    /**
     * The directory is static, so one directory serves the whole class; it holds the trust store
     * that the stub creates.
     */
    @TempDir
    static Path stubDir;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        Path trust = stubDir.resolve("trust.p12");
        // Launches the same java executable as the test JVM, with the stub source file, the port
        // and the store path; the stub's output goes to a log file.
        stub = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "stubs/CrmStub.java", "" + STUB_PORT, trust.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/crm-stub.log")).start();
        // хранилище готово, когда рядом записан .pem; затем ждём порт
        boolean up = false;
        // Polls up to 240 times every 250 ms, about 60 seconds. Each round first checks for the
        // .pem file and then tries to connect to the port.
        for (int i = 0; i < 240 && !up; i++) {
            Thread.sleep(250);
            if (Files.exists(Path.of(trust + ".pem")))
                try (Socket s = new Socket("127.0.0.1", STUB_PORT)) { up = true; } catch (Exception ex) { }
        }
        assertTrue(up);
        // до первого обращения JVM к SSL
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Every HTTPS connection from this JVM now goes through the stub as its proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + STUB_PORT);
        MyVar.CloudQueryOn = false;     // Сохранить запускает облачный обмен, здесь он не нужен
    }

    @AfterAll
    static void stopStub() {
        if (stub != null) stub.destroy();
    }

    @Test
    void identifierPageListsPointsOfSavedKey() {
        Env.Fresh(dir);
        SaveKey("demo-key-1");
        String page = Env.Page("/settings/identifier");
        // Both points belonging to the saved key appear as options.
        assertTrue(page.contains("<option value=\"cdaaec56-9d56-4ebc-8de8-1e5e617b47c0\">Точка 1</option>"));
        assertTrue(page.contains("<option value=\"4530f88a-d090-4020-9a24-205f3d76e9cb\">Точка 2</option>"));
        assertFalse(page.contains("3e3be49b-ee08-49e1-b010-f18f64d1f65b"));   // точка другого клиента
    }

    @Test
    void filesVersionsComeFromCrm() throws Exception {
        Env.Fresh(dir);
        String body = "{\"file\":\"imkassa.apk\",\"current_version\":\"1.001\",\"exists_immagazin\":false}";
        SaveKey("demo-key-1");
        JSONObject file = Env.Api("get_files_versions", body).getJSONArray("result_records").getJSONObject(0);
        // The expected hash is computed from the file the stub serves, so replacing that file does
        // not break the assertion.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Path.of("stubs/crm-files/1.002/imkassa.apk"))));
        // Comparing maps ignores key order, but fails on any missing or extra field.
        assertEquals(new JSONObject().put("file", "imkassa.apk").put("current_version", "1.001").put("available_version", "1.002").put("hash", md5)
                .put("link", "https://api.crm-service.example/files/1.002/imkassa.apk").put("path", "").toMap(), file.toMap());

        // ключ, которого CRM не знает: её сообщение; без ключа запрос не уходит
        SaveKey("no-such-key");
        JSONObject r = Env.Api("get_files_versions", body);
        assertEquals("msg", r.getString("result_code"));
        assertEquals("Ошибка получения версий файлов: Клиент с таким ключом не найден", r.getString("result_text"));
        // With an empty key no request is sent, and only a fragment of the message is checked.
        SaveKey("");
        r = Env.Api("get_files_versions", body);
        assertEquals("msg", r.getString("result_code"));
        assertTrue(r.getString("result_text").contains("необходимо указать ключ клиента"));
    }

    // Ключ клиента через кнопку "Сохранить" страницы идентификаторов
    static void SaveKey(String key) {
        // Posts every field of the form as a browser would, with empty points and identifier_point
        // and section 2.
        Env.Page("/settings/identifier", "apikey_client=" + key, "points=", "identifier_point=", "eq_sections=2", "btn_save=");
    }
}
