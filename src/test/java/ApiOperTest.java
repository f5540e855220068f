/*
 * Tests the stock/oper endpoints: documents with their status list, positions inside a document,
 * and marks on a position. Every test gets a fresh environment with one good loaded by
 * freshWithGoods, whose internal id is kept in idgoods for addPos. addOper creates an acceptance
 * by employee 1 into section 1 and returns its id, and positions and marks hang off that id and
 * the position's id. Business refusals (unknown type, good or record) are expected as "msg".
 * Malformed requests are expected as "err", with text wrapped by h3 or h4.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// API stock/oper: документы, их строки, марки и статусы
class ApiOperTest {

    /**
     * A new directory per test, so documents and positions never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Internal id of the good loaded before each test; addPos and filters use it.
     */
    int idgoods;

    // Свежая база и товар 00"123 (закупочная 8.5, розничная 10.25) в помещении отдела 1
    @BeforeEach
    void freshWithGoods() throws Exception {
        Env.Fresh(dir);
        // The external code contains a double quote, so later checks of goods_ext_code show that
        // it survives storage unchanged. The purchase price of 8.5 is what a position in an
        // acceptance gets when no price is sent.
        assertEquals("ok", Env.Api("stock/goods/loading", "{\"records\":[{\"ext_code\":\"00\\\"123\",\"group_ext_code\":\"\",\"type\":\"plain\","
                + "\"okei\":\"796\",\"article\":\"A1\",\"name\":\"Мыло\",\"price_zakup\":8.5,\"price_rozn_min\":9,\"price_rozn\":10.25,"
                + "\"quan\":5,\"barcodes\":[]}]}").getString("result_code"));
        // The SQL literal is single-quoted, so the embedded double quote needs no escaping.
        idgoods = Integer.parseInt(Env.Sql("SELECT id FROM tbl_wh_goods WHERE ext_code='00\"123'"));
    }

    /**
     * h3 and h4 differ only in the wrapping text; which endpoint answers with which is fixed by
     * the assertions below.
     */
    private static String h3(String text) {
        return "Некорректные параметры запроса (Ошибка: " + text + "). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/";
    }

    private static String h4(String text) {
        return "Некорректные параметры запроса (Ошибка: " + text + "). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/";
    }

    /**
     * Checks both code and text, since some refusals differ from errors only in result_code.
     */
    private static void assertReply(String code, String text, JSONObject jo) {
        assertEquals(code, jo.getString("result_code"));
        assertEquals(text, jo.getString("result_text"));
    }

    // Приёмка в отдел 1 сотрудником 1
    private static int addOper(String extra) {
        // extra is pasted raw after the section field, so it must be empty or start with a comma.
        // The id is taken from result_data.result_id.
        return Env.Api("stock/oper/add", "{\"type_code\":\"accept\",\"idemployee\":1,\"idsection\":1" + extra + "}")
                .getJSONObject("result_data").getInt("result_id");
    }

    private JSONObject addPos(int idoper, String extra) {
        // Same comma convention as addOper. The whole reply is returned so callers can check
        // either result_data or the result code.
        return Env.Api("stock/oper/position/add", "{\"idoper\":" + idoper + ",\"idgoods\":" + idgoods + extra + "}");
    }

    @Test
    void addThenGetDocument() throws Exception {
        // The comment holds escaped double quotes, which must be stored and returned unchanged.
        int id = addOper(",\"exnumber\":\"N-7\",\"comment\":\"от ООО \\\"Ромашка\\\"\"");
        JSONObject data = Env.Api("stock/oper/get", "{\"id\":" + id + "}").getJSONObject("result_data");
        // Price type 1 and today's date are not sent, so the server supplies them.
        assertEquals(1, data.getInt("idprice"));
        assertEquals(LocalDate.now().toString(), data.getString("date"));
        assertEquals(1, data.getInt("idemployee"));
        assertEquals("N-7", data.getString("exnumber"));
        assertEquals("new", data.getString("status"));
        assertEquals("от ООО \"Ромашка\"", data.getString("comment"));
        assertEquals(0, data.getInt("total_positions"));
        // The section sent as idsection is stored as idsectionto; get does not return it, so it is
        // read through SQL.
        assertEquals("1", Env.Sql("SELECT idsectionto FROM tbl_wh_oper WHERE id=" + id));

        // неизвестный тип - сообщение, неизвестный документ - ошибка
        JSONObject jo = Env.Api("stock/oper/add", "{\"type_code\":\"nope\",\"idemployee\":1}");
        // An unknown type is a "msg" reply, not an error, and still carries a result_id of -1.
        assertReply("msg", "Не найден тип операции: nope", jo);
        assertEquals(-1, jo.getJSONObject("result_data").getInt("result_id"));
        assertReply("err", h3("Запись не найдена"), Env.Api("stock/oper/get", "{\"id\":999}"));
    }

    @Test
    void listDocumentsWithSum() {
        int id = addOper(",\"exnumber\":\"N-1\"");
        addOper("");
        // One position of 2 × 10.25, so the listed document sum must be 20.5.
        addPos(id, ",\"quan\":2,\"price\":10.25");
        JSONArray recs = Env.Api("stock/oper/list", "{\"filter\":{\"type_code\":\"accept\",\"status\":\"new\",\"idemployee\":1}}").getJSONArray("result_records");
        // Both new acceptances match the filter; the one created first is expected first.
        assertEquals(2, recs.length());
        JSONObject rec = recs.getJSONObject(0);
        assertEquals(id, rec.getInt("id"));
        assertEquals("N-1", rec.getString("exnumber"));
        assertEquals(20.5, rec.getDouble("sum"));
        // Neither document is applied yet, so this filter returns nothing.
        assertEquals(0, Env.Api("stock/oper/list", "{\"filter\":{\"status\":\"applied\"}}").getJSONArray("result_records").length());

        // A missing filter object yields org.json's "not found" message inside the h3 text.
        assertReply("err", h3("JSONObject[\"filter\"] not found."), Env.Api("stock/oper/list", "{}"));
    }

    @Test
    void updateDocumentAndStatus() throws Exception {
        int id = addOper("");
        // upd takes the document id, the employee and a fields object with the values to change.
        assertEquals("ok", Env.Api("stock/oper/upd", "{\"id\":" + id + ",\"idemployee\":1,\"fields\":{\"exnumber\":\"N-2\",\"comment\":\"к\"}}")
                .getString("result_code"));
        assertEquals("N-2", Env.Sql("SELECT exnumber FROM tbl_wh_oper WHERE id=" + id));

        // статус не из разрешённых типу - сообщение
        assertReply("msg", "Статус «filled» недоступен для этого типа документа",
                Env.Api("stock/oper/upd", "{\"id\":" + id + ",\"idemployee\":1,\"fields\":{\"status\":\"filled\"}}"));
        // Unlike filled, applied is allowed for an acceptance, and get then reports the new
        // status.
        assertEquals("ok", Env.Api("stock/oper/upd", "{\"id\":" + id + ",\"idemployee\":1,\"fields\":{\"status\":\"applied\"}}")
                .getString("result_code"));
        assertEquals("applied", Env.Api("stock/oper/get", "{\"id\":" + id + "}").getJSONObject("result_data").getString("status"));
        // Without fields the update is an error, not a refusal.
        assertReply("err", h3("JSONObject[\"fields\"] not found."), Env.Api("stock/oper/upd", "{\"id\":" + id + ",\"idemployee\":1}"));
    }

    @Test
    void statusesOfType() {
        // Inventory statuses are compared as an exact JSON string, so their order and names must
        // match.
        JSONArray recs = Env.Api("stock/oper/status/list", "{\"filter\":{\"type_code\":\"inventory\"}}").getJSONArray("result_records");
        assertEquals("[{\"code\":\"new\",\"name\":\"Новый\"},{\"code\":\"filled\",\"name\":\"Заполненный\"},"
                + "{\"code\":\"applied\",\"name\":\"Проведённый\"},{\"code\":\"close\",\"name\":\"Закрытый\"}]", recs.toString());
        // type_code missing inside the filter is an h4 error.
        assertReply("err", h4("JSONObject[\"type_code\"] not found."), Env.Api("stock/oper/status/list", "{\"filter\":{}}"));
    }

    @Test
    void addPositionsGetAndList() {
        int id = addOper("");
        // цена по типу цены документа (закупочная) в помещении отдела
        JSONObject pos = addPos(id, "").getJSONObject("result_data");
        assertEquals(idgoods, pos.getInt("idgoods"));
        assertEquals("00\"123", pos.getString("goods_ext_code"));
        // No quantity is sent, so it defaults to 1.
        assertEquals(1.0, pos.getDouble("quan"));
        assertEquals(8.5, pos.getDouble("price"));
        assertEquals(0, pos.getJSONArray("marks").length());
        // тот же товар прибавляется к своей строке
        JSONObject again = addPos(id, ",\"quan\":2,\"price\":10,\"disc_sum\":1.5").getJSONObject("result_data");
        // Adding the same good again returns the same row id: quantity 1 + 2 = 3, while the price
        // is replaced by 10.
        assertEquals(pos.getInt("id"), again.getInt("id"));
        assertEquals(3.0, again.getDouble("quan"));
        assertEquals(10.0, again.getDouble("price"));

        // position/get returns exactly the object that the last add returned.
        JSONObject get = Env.Api("stock/oper/position/get", "{\"idoper\":" + id + ",\"iddet\":" + pos.getInt("id") + "}").getJSONObject("result_data");
        assertEquals(again.toString(), get.toString());
        // Filters by good, limits to 10 and sorts by quan descending; quan is an allowed sort
        // field, unlike name below.
        JSONArray recs = Env.Api("stock/oper/position/list", "{\"idoper\":" + id + ",\"filter\":{\"idgoods\":" + idgoods + ",\"limit\":10,"
                + "\"sorting\":\"desc\",\"sorting_field\":\"quan\"}}").getJSONArray("result_records");
        assertEquals(1, recs.length());
        assertEquals("00\"123", recs.getJSONObject(0).getString("goods_ext_code"));
        assertEquals(1.5, recs.getJSONObject(0).getDouble("disc_sum"));

        // итоги документа: строк, количество, сумма 3*10-1.5
        JSONObject doc = Env.Api("stock/oper/get", "{\"id\":" + id + "}").getJSONObject("result_data");
        assertEquals(1, doc.getInt("total_positions"));
        assertEquals(3.0, doc.getDouble("total_quantity"));
        // 3 × 10 − 1.5 gives 28.5.
        assertEquals(28.5, doc.getDouble("total_sum"));

        // An unknown good id is a refusal that names the id.
        assertReply("msg", "Не найден товар: 999", Env.Api("stock/oper/position/add", "{\"idoper\":" + id + ",\"idgoods\":999}"));
        assertReply("err", h3("Запись не найдена"), Env.Api("stock/oper/position/get", "{\"idoper\":" + id + ",\"iddet\":999}"));
        assertReply("err", h3("Недопустимое поле сортировки: name"),
                Env.Api("stock/oper/position/list", "{\"idoper\":" + id + ",\"filter\":{\"sorting_field\":\"name\"}}"));
    }

    @Test
    void updatePositionQuantity() throws Exception {
        int id = addOper("");
        // The position starts with quantity 2 at price 5.
        int iddet = addPos(id, ",\"quan\":2,\"price\":5").getJSONObject("result_data").getInt("id");
        String upd = "{\"idoper\":" + id + ",\"iddet\":" + iddet + ",\"fields\":";
        // quan_replace sets the quantity directly: 2 becomes 4.5.
        assertEquals(4.5, Env.Api("stock/oper/position/upd", upd + "{\"quan_replace\":4.5}}").getJSONObject("result_data").getDouble("quan"));
        // quan_add прибавляет и важнее quan_replace
        JSONObject pos = Env.Api("stock/oper/position/upd", upd + "{\"quan_replace\":100,\"quan_add\":-1.5,\"price\":6,\"disc_pct\":10}}")
                .getJSONObject("result_data");
        // 4.5 + (−1.5) = 3; the quan_replace of 100 sent in the same call is ignored.
        assertEquals(3.0, pos.getDouble("quan"));
        assertEquals(6.0, pos.getDouble("price"));
        assertEquals(10.0, pos.getDouble("disc_pct"));
        // The document sum is recalculated by the position update: 3 × 6 gives 18.0, read back as
        // text.
        assertEquals("18.0", Env.Sql("SELECT sum FROM tbl_wh_oper WHERE id=" + id));

        // An unknown position id is a refusal.
        assertReply("msg", "Запись не найдена", Env.Api("stock/oper/position/upd", "{\"idoper\":" + id + ",\"iddet\":999,\"fields\":{\"quan_add\":1}}"));
        // A string in quan_add fails with org.json's type message in h4 text.
        assertReply("err", h4("JSONObject[\"quan_add\"] is not a double (class java.lang.String : x)."),
                Env.Api("stock/oper/position/upd", upd + "{\"quan_add\":\"x\"}}"));
    }

    @Test
    void marksAndPositionDelete() throws Exception {
        int id = addOper("");
        int iddet = addPos(id, "").getJSONObject("result_data").getInt("id");
        String det = "\"idoper\":" + id + ",\"iddet\":" + iddet;
        // The mark contains a single quote, a double quote and %, which storage and lookup must
        // treat literally.
        String mark = "010460000000000121'Cn\\\"a%m8";
        // mark/add replies with every mark of the position.
        assertEquals("[\"A1\"]", Env.Api("stock/oper/position/mark/add", "{" + det + ",\"mark\":\"A1\"}").getJSONArray("result_records").toString());
        JSONArray marks = Env.Api("stock/oper/position/mark/add", "{" + det + ",\"mark\":\"" + mark + "\"}").getJSONArray("result_records");
        // Marks come back in the order they were added, and the escaped quote is stored as a plain
        // quote.
        assertEquals("010460000000000121'Cn\"a%m8", marks.getString(1));
        // mark/list and the marks inside position/get must match the list returned by the last
        // add.
        assertEquals(marks.toString(), Env.Api("stock/oper/position/mark/list", "{" + det + "}").getJSONArray("result_records").toString());
        assertEquals(marks.toString(), Env.Api("stock/oper/position/get", "{" + det + "}").getJSONObject("result_data").getJSONArray("marks").toString());
        // марка в документе одна
        assertReply("msg", "Марка уже есть в документе", Env.Api("stock/oper/position/mark/add", "{" + det + ",\"mark\":\"A1\"}"));
        // After deleting A1 only the second mark is left; the expected text shows the quote
        // escaped by JSON.
        assertEquals("[\"010460000000000121'Cn\\\"a%m8\"]",
                Env.Api("stock/oper/position/mark/del", "{" + det + ",\"mark\":\"A1\"}").getJSONArray("result_records").toString());
        // mark/del without a mark is an h4 error.
        assertReply("err", h4("JSONObject[\"mark\"] not found."), Env.Api("stock/oper/position/mark/del", "{" + det + "}"));

        // удаление строки уносит её марки
        assertEquals("ok", Env.Api("stock/oper/position/del", "{" + det + "}").getString("result_code"));
        // The count covers the whole mark table, which is valid here because this is the only
        // position.
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_oper_det_mark"));
        assertEquals(0, Env.Api("stock/oper/get", "{\"id\":" + id + "}").getJSONObject("result_data").getInt("total_positions"));
        // Deleting the same position twice gives a refusal the second time.
        assertReply("msg", "Запись не найдена", Env.Api("stock/oper/position/del", "{" + det + "}"));
        // mark/list without iddet is an h4 error.
        assertReply("err", h4("JSONObject[\"iddet\"] not found."), Env.Api("stock/oper/position/mark/list", "{\"idoper\":" + id + "}"));
    }
}
