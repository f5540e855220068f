/*
 * Tests the retail endpoints: cashier loading and listing, quick key templates, transaction
 * upload, and the shifts and checks built from those transactions. Each test starts from
 * Env.Fresh. Quick keys are created directly through DB.Retail.QuickKeys. Transactions are
 * uploaded through the API, then DB.Retail.Transaction.ConvertToChecks must run before shifts and
 * checks can be listed. Between conversion and reading, some columns are set by SQL to fill values
 * that transactions don't carry and to put quotes into names and codes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// API розницы: кассиры, быстрые кнопки, транзакции, смены и чеки
class ApiRetailTest {

    /**
     * A new directory per test, so cashiers, keys and transactions start from the fresh state.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        Env.Fresh(dir);
    }

    /**
     * Same single-quoted request helper as ApiStockTest.
     */
    static JSONObject Api(String path, String body) {
        return ApiStockTest.Api(path, body);
    }

    // Текст E(H6) / E(H7)
    static String H6(String error) {
        // H6 and H7 differ only in the wrapping text; the assertions decide which endpoint uses
        // which.
        return "Некорректные параметры запроса (Ошибка: " + error + "). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/";
    }

    static String H7(String error) {
        return "Некорректные параметры запроса (Ошибка: " + error + "). Информацию по работе с API Витрины можно найти по адресу http://help.vitrina.example/";
    }

    /**
     * A refusal must have code "msg" and exactly this text.
     */
    static void assertMsg(String text, JSONObject answer) {
        assertEquals("msg", answer.getString("result_code"));
        assertEquals(text, answer.getString("result_text"));
    }

    @Test
    void cashiersLoadingAndList() throws Exception {
        // inn and pass contain escaped double quotes that must come back unchanged. All twelve
        // right_* flags are sent, because a missing one makes the whole load fail, as the last
        // check shows.
        String cashier = "{'ext_code':101,'fio':'Иванова Анна','inn':'50010073225\\\"','pass':'12\\\"34','authbarcode':'2999000000011'," +
                "'right_cashin':true,'right_cashout':false,'right_cashshow':true,'right_price':false,'right_cancel':true,'right_delete':false," +
                "'right_return':true,'right_settings':false,'right_xreport':true,'right_zreport':false,'right_oper_fill':true,'right_oper_manage':false}";
        assertEquals("ok", Api("retail/cashiers/loading", "{'records':[" + cashier + "]}").getString("result_code"));

        // Полная синхронизация: встроенный кассир не передан - удалён
        JSONArray all = Api("retail/cashiers/list", "{'filter':{}}").getJSONArray("result_records");
        // Without a deleted filter the list also holds the built-in cashier, first and flagged
        // deleted.
        assertEquals(2, all.length());
        assertTrue(all.getJSONObject(0).getBoolean("deleted"));
        JSONArray live = Api("retail/cashiers/list", "{'filter':{'deleted':false}}").getJSONArray("result_records");
        assertEquals(1, live.length());
        JSONObject c = live.getJSONObject(0);
        // The cashier is tied to the employee row whose ext_code is the text '101'; the ids are
        // compared as strings.
        assertEquals(Env.Sql("SELECT id FROM tbl_wh_employee WHERE ext_code='101'"), c.getInt("idemployee") + "");
        assertEquals("Иванова Анна", c.getString("fio"));
        assertEquals("50010073225\"", c.getString("inn"));
        assertEquals("12\"34", c.getString("pass"));
        assertEquals("2999000000011", c.getString("authbarcode"));
        // A sample of flags sent as true and as false is checked.
        assertTrue(c.getBoolean("right_cashin") && c.getBoolean("right_oper_fill") && c.getBoolean("right_xreport"));
        assertFalse(c.getBoolean("right_cashout") || c.getBoolean("right_oper_manage") || c.getBoolean("right_zreport"));

        // Нет права в записи
        ApiStockTest.assertErr(H6("JSONObject[\"right_oper_manage\"] not found."),
                Api("retail/cashiers/loading", "{'records':[" + cashier.replace(",'right_oper_manage':false", "") + "]}"));
    }

    @Test
    void quickKeysList() {
        // Шаблон с двумя кнопками, вторая удалена
        int idqkeys = new DB.Retail.QuickKeys.SetDataKeys(0, "Основной").getResultIDqkeys();
        new DB.Retail.QuickKeys.SetDataKey(idqkeys, 1, "Вода \"Родник\"", "G1");
        new DB.Retail.QuickKeys.SetDataKey(idqkeys, 2, "Хлеб", "G2");
        // Key 2 is deleted, yet the unfiltered list still returns it, flagged deleted.
        new DB.Retail.QuickKeys.DeleteKeys(idqkeys, 2);

        JSONArray keys = Api("retail/quickkeys/list", "{'filter':{'id':" + idqkeys + "}}").getJSONArray("result_records");
        assertEquals(2, keys.length());
        assertTrue(keys.getJSONObject(1).getBoolean("deleted"));
        JSONArray live = Api("retail/quickkeys/list", "{'filter':{'id':" + idqkeys + ",'deleted':false}}").getJSONArray("result_records");
        assertEquals(1, live.length());
        // number, name and value come from the SetDataKey arguments in that order.
        assertEquals(1, live.getJSONObject(0).getInt("number"));
        assertEquals("Вода \"Родник\"", live.getJSONObject(0).getString("name"));
        assertEquals("G1", live.getJSONObject(0).getString("value"));

        // Нет id шаблона
        ApiStockTest.assertErr(H6("JSONObject[\"id\"] not found."), Api("retail/quickkeys/list", "{'filter':{}}"));
    }

    @Test
    void transactionsShiftsAndChecks() throws Exception {
        // The sale transaction puts this good's internal id in value1.
        Api("stock/goods/loading", "{'records':[" + ApiStockTest.Goods("G1", "", "plain", "Вода", "") + "]}");
        String idgoods = Env.Sql("SELECT id FROM tbl_wh_goods WHERE ext_code='G1'");
        // Строка чека, оплата наличными и транзакция с value6-объектом
        String tr = "{'idcashier':1,'nkkt':1,'nsession':3,'ncheck':12,'typecheck':1,'datetr':'2024-05-06','sno':'osn',";
        // The sale sells 1.5 at 1.75 = 2.625 with a 0.25 discount, and the second transaction pays
        // 2.625 − 0.25 = 2.375.
        String body = "{'kassa_number':1,'protocol':2,'transactions':[" +
                tr + "'typetr':1,'timetr':'10:11:12','value1':" + idgoods + ",'value2':1.5,'value3':1.75,'value4':2.625,'value5':0.25,'value6':'0104600000000017215ab\\\"c'}," +
                tr + "'typetr':2,'timetr':'10:11:13','value1':2.375,'value2':0,'value3':0,'value4':0,'value5':0,'value6':''}," +
                tr + "'typetr':7,'timetr':'10:11:14','value1':0,'value2':0,'value3':0,'value4':0,'value5':0,'value6':{'email':'a@b.ru'}}]}";
        assertEquals("ok", Api("retail/transaction/add", body).getString("result_code"));
        // Повтор не дублирует
        assertEquals("ok", Api("retail/transaction/add", body).getString("result_code"));
        // The repeated upload must leave exactly the three rows of the first.
        assertEquals("3", Env.Sql("SELECT COUNT(*) FROM tbl_rtl_transaction"));

        // Как при старте программы; фискальные номера транзакции не передают - их даёт ККТ
        DB.Retail.Transaction.ConvertToChecks();
        // These updates have no WHERE clause, which is fine here because there is one shift and
        // one check.
        DB.SqlExecut("UPDATE tbl_rtl_shift SET fn='9999078900012345'");
        DB.SqlExecut("UPDATE tbl_rtl_check SET fp='3456789012'");
        // Название ККТ с кавычками, как со страницы оборудования
        DB.SqlExecut("UPDATE tbl_eq_equipment SET name='ККТ \"Атол\"', kkt_identifier='К\"1' WHERE typecode='kkt_virt'");
        // Внешний код товара с кавычкой, как его даёт stock/goods/loading
        DB.SqlExecut("UPDATE tbl_wh_goods SET ext_code='G\"1' WHERE ext_code='G1'");

        // 2024-05-01 is before the transaction date 2024-05-06, so the shift is found; 2024-05-07
        // is after it, so the list below is empty.
        JSONArray shifts = Api("retail/shift/list", "{'filter':{'date_from':'2024-05-01'}}").getJSONArray("result_records");
        assertEquals(1, shifts.length());
        JSONObject shift = shifts.getJSONObject(0);
        assertEquals("ККТ \"Атол\"", shift.getString("kkt_name"));
        assertEquals("К\"1", shift.getString("kkt_identifier"));
        // The FN value exceeds the int range, so it is read with getLong.
        assertEquals(9999078900012345L, shift.getLong("fn"));
        assertEquals(3, shift.getInt("number"));
        assertEquals(1, shift.getInt("sell"));
        // The sale sum 2.625 is the line's value4, and the cash sum 2.375 is the payment
        // transaction's value1.
        assertEquals(2.625, shift.getDouble("sell_sum"));
        assertEquals(2.375, shift.getDouble("sell_sum_n"));
        assertEquals(0, Api("retail/shift/list", "{'filter':{'date_from':'2024-05-07'}}").getJSONArray("result_records").length());

        // Checks are filtered by the shift's internal id.
        JSONArray checks = Api("retail/check/list", "{'filter':{'idshift':" + shift.getInt("id") + "}}").getJSONArray("result_records");
        assertEquals(1, checks.length());
        JSONObject check = checks.getJSONObject(0);
        assertEquals("sale", check.getString("type"));
        assertEquals(3456789012L, check.getLong("fp"));
        // fd 12 comes from ncheck, and typecheck 1 is listed as "sale".
        assertEquals(12, check.getInt("fd"));
        assertEquals(3, check.getInt("shift_number"));
        assertEquals(2.625, check.getDouble("sum"));
        // The total is value4 (2.625) and the discount is value5 (0.25).
        assertEquals(0.25, check.getDouble("sum_disc"));
        assertEquals(2.375, check.getDouble("pay_n_f"));
        JSONObject pos = check.getJSONArray("positions").getJSONObject(0);
        // The external code is read when the list is built, so the SQL rename to G"1 shows; price,
        // quantity and mark come from value3, value2 and value6.
        assertEquals("G\"1", pos.getString("ext_code"));
        assertEquals(1.75, pos.getDouble("price"));
        assertEquals(1.5, pos.getDouble("quan"));
        assertEquals("0104600000000017215ab\"c", pos.getString("mark"));

        // Transactions are found by the check's fiscal sign passed as a string, and all three
        // belong to it.
        JSONArray trs = Api("retail/transaction/get", "{'filter':{'check_fp':'3456789012'}}").getJSONArray("result_records");
        assertEquals(3, trs.length());
        assertEquals(2, trs.getJSONObject(0).getInt("protocol"));
        assertEquals(1.75, trs.getJSONObject(0).getDouble("value3"));
        assertEquals(0.25, trs.getJSONObject(0).getDouble("value5"));
        assertEquals(7, trs.getJSONObject(2).getInt("typetr"));
        // An object sent in value6 is returned as its JSON text.
        assertEquals("{\"email\":\"a@b.ru\"}", trs.getJSONObject(2).getString("value6"));

        // Ошибки: неизвестная касса, неизвестный кассир, нет даты смен
        assertMsg("Не найдена запись кассы или ККТ. Создайте запись этой кассы в настройках торгового оборудования.",
                Api("retail/transaction/add", body.replace("'kassa_number':1", "'kassa_number':9")));
        // Cashier 99 does not exist, so the upload is refused.
        assertMsg("Не найдена запись кассира.", Api("retail/transaction/add", body.replace("'idcashier':1", "'idcashier':99")));
        // Shift list without date_from is an H7 error.
        ApiStockTest.assertErr(H7("JSONObject[\"date_from\"] not found."), Api("retail/shift/list", "{'filter':{}}"));
        // Ошибка базы при чтении строк чека (временная таблица без их столбцов заслоняет настоящую) - ошибка, а не пустой успех
        DB.SqlExecut("CREATE TEMP TABLE tbl_rtl_check_det (id)");
        // The database error must come back as an error reply carrying the SQL message.
        JSONObject failed = Api("retail/check/list", "{'filter':{'idshift':" + shift.getInt("id") + "}}");
        assertEquals("err", failed.getString("result_code"));
        assertTrue(failed.getString("result_text").contains("no such column: d.price"));
    }
}
