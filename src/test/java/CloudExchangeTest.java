import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

// Облачный обмен при старте: задача из облака (stubs/CloudStub.java) выполняется на локальном API (порт 4891),
// ответ и статусы уходят в облако, запрос виден в истории запросов
class CloudExchangeTest {

    static final int STUB_PORT = 18110;
    static Process stub;

    @TempDir(cleanup = CleanupMode.NEVER) // the program started by the test still writes its log here
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "stubs/CloudStub.java", "" + STUB_PORT)
                .redirectErrorStream(true).redirectOutput(new File("target/cloud-stub.log")).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + STUB_PORT);
    }

    @AfterAll
    static void stopStub() {
        if (stub != null) stub.destroy();
    }

    @Test
    void taskFromCloudIsRunAndAnswered() throws Exception {
        // задача для точки по умолчанию; заглушка могла ещё не подняться
        String task = null;
        for (int i = 0; i < 120 && task == null; i++) {
            try {
                task = new JSONObject(Stub("POST", "/admin/task", "{\"api_resource\":\"v1/stock/room/get\",\"body\":{\"id\":1}}")).getString("guid_task");
            } catch (IOException ex) { Thread.sleep(500); }
        }
        assertNotNull(task);

        // ответ на задачу, которой облако не знает (оно перезапущено): облако отказывает в нём на каждом круге
        Env.Fresh(dir);
        assertTrue(DB.Osn.ApiHistory.QuerySave(UUID.randomUUID().toString(), "v1/check", "{}"));
        DB.SqlExecut("UPDATE tbl_osn_api_history SET status=3");

        Thread program = new Thread(() -> IMMagazin.main(new String[0]));
        program.setDaemon(true);
        program.start();

        JSONObject state = null;
        for (int i = 0; i < 60 && (state == null || state.getJSONArray("statuses").length() < 3); i++) {
            Thread.sleep(1000);
            state = new JSONObject(Stub("GET", "/admin/task?guid_task=" + task, null));
        }
        assertEquals(List.of("received", "processed", "answered"), state.getJSONArray("statuses").toList());
        JSONObject answer = state.getJSONObject("answer");
        assertEquals("ok", answer.getString("result_code"));
        assertEquals("Магазин", answer.getJSONObject("result_data").getString("name"));

        // в истории: отправлен, строка зелёная
        assertEquals("Отправлен", Env.Sql("SELECT status_desc FROM tbl_osn_api_history WHERE guid_task='" + task + "'"));
        Env.authdata = Env.Login("1", "");
        String page = Env.Page("/settings/requests");
        assertTrue(page.contains("background-color: lime;"));
        assertTrue(page.contains(">v1/stock/room/get</td>"));
        assertTrue(page.contains(">Отправлен</td>"));
        assertTrue(page.contains(">Ошибка отправки</td>"));

        // точка стёрта: обмен ждёт между кругами, а не крутится впустую
        Env.Page("/settings/identifier", "apikey_client=", "points=", "identifier_point=", "eq_sections=1", "btn_save=");
        Thread.sleep(3000);
        Path log = dir.resolve("immagazin.log");
        assertTrue(Files.readAllLines(log).stream().filter(l -> l.endsWith("Не заполнены ГУИДы")).count() < 10);

        // остановка: все потоки обмена, и очистка тоже, заканчиваются
        assertEquals("ok", Env.Api("stop", "{}").getString("result_code"));
        String status = "";
        for (int i = 0; i < 30 && !status.equals("stopped"); i++) {
            Thread.sleep(1000);
            status = Env.Api("status", "{}").getJSONObject("result_data").getString("status");
        }
        assertEquals("stopped", status);
    }

    // Запрос к заглушке напрямую, мимо прокси
    static String Stub(String method, String path, String body) throws Exception {
        HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + STUB_PORT + path));
        rq.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpClient client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
        return client.send(rq.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
