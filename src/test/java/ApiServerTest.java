/*
 * Starts the real program once for the whole class on port 4914 in a daemon thread, then checks it
 * both over TCP and by calling MyAPI.Start directly. The tests cover the version check, handling
 * of non-POST and unknown paths, the stop and status sequence, a favicon request, and a large
 * request body sent in pieces. All tests share one running server and the static MyVar fields it
 * reads.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

// Работающий сервер: версия, остановка и состояние, большое тело запроса частями
class ApiServerTest {

    @TempDir(cleanup = CleanupMode.NEVER) // the program started by the test still writes its log here
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The data path (with a trailing slash) and the cloud flag are set before main starts in
        // the thread.
        MyVar.MyPath = dir + "/";
        MyVar.CloudQueryOn = false;
        // Daemon, so the JVM can exit when the tests finish without the server being stopped.
        Thread server = new Thread(() -> IMMagazin.main(new String[]{"port4914"}));
        server.setDaemon(true);
        server.start();
        // Ждём, пока порт ответит
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", 4914)) {
                break;
            } catch (IOException ex) {
                if (i > 300) throw ex;
                Thread.sleep(100);
            }
        }
    }

    static String Status() {
        // Status text from result_data of the status call.
        return Env.Api("status", "").getJSONObject("result_data").getString("status");
    }

    @Test
    void checkStopStatus() {
        // The check call reports version "1.000".
        assertEquals("1.000", Env.Api("check", "").getJSONObject("result_data").getString("version"));
        // Не POST; неизвестный путь - пустой ответ
        assertEquals("Для запроса нужно использовать POST-метод", new JSONObject(MyAPI.Start("GET", "/api/v1/check", "")).getString("result_text"));
        // An unknown path gets an empty reply, not JSON.
        assertEquals("", MyAPI.Start("POST", "/api/v1/nothing", ""));

        assertEquals("work", Status());
        assertEquals("ok", Env.Api("stop", "").getString("result_code"));
        // Поток облака ещё работает
        MyVar.ServerWorkerThreads = 1;
        assertEquals("stopping", Status());
        // Потоков нет: "stopped" (следующий status завершил бы процесс)
        MyVar.ServerWorkerThreads = 0;
        assertEquals("stopped", Status());
    }

    @Test
    void iconRequestClosesConnection() throws Exception {
        // запрос значка: ответа нет, соединение закрыто
        try (Socket socket = new Socket("localhost", 4914)) {
            // A 10-second read timeout makes a hung server fail the test instead of blocking it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET /favicon.ico HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // read returns −1 at end of stream, so the server closed the connection without
            // sending a byte.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void bigBodyInPieces() throws Exception {
        int count = 200;
        StringBuilder records = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            // Barcodes are "46" followed by 10000000000 + i, so i = 1 gives 4610000000001.
            records.append(i > 1 ? "," : "").append(ApiStockTest.Goods("S" + i, "", "plain",
                    "Минеральная вода «Родниковая» газированная лечебно-столовая, стеклянная бутылка №" + i, "'46" + (10000000000L + i) + "'"));
        }
        // The bytes go straight over the socket, so single quotes are turned into double quotes
        // for standard JSON. The body must exceed 65536 bytes.
        byte[] body = ("{'records':[" + records + "]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8);
        assertTrue(body.length > 65536);

        String reply;
        try (Socket socket = new Socket("localhost", 4914)) {
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            // Content-Length uses body.length, the UTF-8 byte count, which is larger than the
            // character count for Cyrillic text.
            out.write(("POST /api/v1/stock/goods/loading HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/json\r\nContent-Length: "
                    + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Тело частями с паузой, как по сети
            for (int from = 0; from < body.length; from += 20000) {
                // Sends 20000-byte chunks with the last one shorter: a 70000-byte body goes as
                // 20000, 20000, 20000 and 10000.
                out.write(body, from, Math.min(20000, body.length - from));
                out.flush();
                Thread.sleep(100);
            }
            // Reads until the server closes the connection.
            reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        // The reply starts with the HTTP status line and headers, so the JSON is parsed from the
        // first '{'.
        assertEquals("ok", new JSONObject(reply.substring(reply.indexOf('{'))).getString("result_code"));
        // All 200 rows and the complete name of the last one show that no chunk of the body was
        // lost.
        assertEquals(count + "", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods"));
        assertEquals("Минеральная вода «Родниковая» газированная лечебно-столовая, стеклянная бутылка №" + count,
                Env.Sql("SELECT name FROM tbl_wh_goods WHERE ext_code='S" + count + "'"));
    }
}
