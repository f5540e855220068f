/*
 * Tests the equipment, discount and EGAIS loading endpoints end to end. Requests go through
 * ApiStockTest.Api, and replies are checked field by field, with stored rows read through Env.Sql
 * where the reply lacks them. Each test starts from Env.Fresh on its own temporary directory.
 * Discount and EGAIS product loading resolve goods by external code G1, so those tests call
 * LoadGoodsG1 first. Each error case reuses a valid payload with one code replaced, so only the
 * lookup under test can fail.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// API оборудования, дисконтов и ЕГАИС
class ApiEquipmentDiscountEgaisTest {

    /**
     * JUnit gives each test a new directory, and fresh() passes it to Env.Fresh, so no test sees
     * rows written by another.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        Env.Fresh(dir);
    }

    /**
     * Delegates to ApiStockTest.Api so bodies here can use the same single-quoted JSON as that
     * class.
     */
    static JSONObject Api(String path, String body) {
        return ApiStockTest.Api(path, body);
    }

    // Текст E(H8)
    static String H8(String error) {
        // Expected result_text of a parameter error: the server's error text wrapped in a fixed
        // prefix and help suffix. Tests compare whole strings, so any change in this wording
        // breaks every assertion that uses it.
        return "Некорректные параметры запроса (Ошибка: " + error + "). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/";
    }

    static void LoadGoodsG1() {
        // Loads one plain good with external code G1 and asserts success, so a later failure can't
        // be caused by a missing good.
        assertEquals("ok", Api("stock/goods/loading", "{'records':[" + ApiStockTest.Goods("G1", "", "plain", "Водка 0,5", "") + "]}").getString("result_code"));
    }

    @Test
    void equipmentListGetUpd() throws Exception {
        // After Env.Fresh exactly one IM-kassa is expected, number 1, named "Касса 1"; its id is
        // reused below.
        JSONArray list = Api("equipment/list", "{'filter':{'type_code':'imkassa'}}").getJSONArray("result_records");
        assertEquals(1, list.length());
        assertEquals("Касса 1", list.getJSONObject(0).getString("name"));
        assertEquals(1, list.getJSONObject(0).getInt("kassa_number"));
        int id = list.getJSONObject(0).getInt("id");

        // Каждое время - в своё поле
        assertEquals("ok", Api("equipment/upd", "{'kassa_number':1,'fields':{'time_upload_goods':1700000001,'time_upload_cashiers':1700000002," +
                "'time_upload_quickkeys':1700000003,'time_upload_discount':1700000004,'time_upload_options':1700000005}}").getString("result_code"));
        // The second update addresses the record by id instead of kassa_number and sends only
        // time_upload_goods. Goods time becomes 1700000011, while the other four keep the values
        // from the first call, so upd merges fields rather than replacing them.
        assertEquals("ok", Api("equipment/upd", "{'id':" + id + ",'fields':{'time_upload_goods':1700000011}}").getString("result_code"));
        JSONObject data = Api("equipment/get", "{'id':" + id + "}").getJSONObject("result_data");
        assertEquals(id, data.getInt("id"));
        // Room and section both come back as 1 without being sent.
        assertEquals(1, data.getInt("idroom"));
        assertEquals(1, data.getInt("idsection"));
        assertEquals(1700000011, data.getInt("time_upload_goods"));
        assertEquals(1700000002, data.getInt("time_upload_cashiers"));
        assertEquals(1700000003, data.getInt("time_upload_quickkeys"));
        assertEquals(1700000004, data.getInt("time_upload_discount"));
        // equipment/get does not return time_upload_options, so the value is found in the JSON
        // text of the settings column.
        assertTrue(Env.Sql("SELECT settings FROM tbl_eq_equipment WHERE id=" + id).contains("\"time_upload_options\":1700000005"));

        // Ошибки: ни id, ни номера кассы; неизвестная касса
        assertEquals(ApiStockTest.H5("Не передано ID оборудования или номер кассы"), Api("equipment/get", "{}").getString("result_text"));
        // No kassa number 9 exists, so the update must fail with this error.
        ApiStockTest.assertErr("Не найдена IM-касса с таким ID или номером кассы", Api("equipment/upd", "{'kassa_number':9,'fields':{}}"));
    }

    @Test
    void discountLoadingAndList() throws Exception {
        // The goods_discount entry refers to G1 by external code, so that good must exist first.
        LoadGoodsG1();
        // Номера карт - 13-значные EAN
        String discount = "{'ext_code':15,'name':'Постоянный покупатель','date_from':'2024-01-01','discount_value_percent':5," +
                "'card_number_start':2000000000008,'card_number_end':2000000099999,'goods_discount':[{'goods_ext_code':'G1','discount_value_percent':10}]," +
                "'cards':[{'card_ext_code':7,'card_number':2000000000015,'active':true,'phone':'+79001234567','email':'k@mail.ru','floor':1,'birth':'1990-05-01'}]}";
        // One discount with one goods discount and one card, sent as a single record.
        assertEquals("ok", Api("discount/loading", "{'records':[" + discount + "]}").getString("result_code"));

        JSONArray list = Api("discount/list", "{'filter':{'deleted':false}}").getJSONArray("result_records");
        assertEquals(1, list.length());
        JSONObject d = list.getJSONObject(0);
        assertEquals("Постоянный покупатель", d.getString("name"));
        assertEquals("2024-01-01", d.getString("date_from"));
        assertEquals(5, d.getInt("discount_value_percent"));
        // Card numbers such as 2000000000008 exceed the int range (2147483647), so they are read
        // with getLong.
        assertEquals(2000000000008L, d.getLong("card_number_start"));
        assertEquals(2000000099999L, d.getLong("card_number_end"));
        JSONObject goods = d.getJSONArray("goods_discount").getJSONObject(0);
        // The goods discount comes back with the internal idgoods resolved from G1; it is compared
        // as text because Env.Sql returns a string.
        assertEquals(Env.Sql("SELECT id FROM tbl_wh_goods WHERE ext_code='G1'"), goods.getInt("idgoods") + "");
        assertEquals(10, goods.getInt("discount_value_percent"));
        JSONObject card = d.getJSONArray("cards").getJSONObject(0);
        // The card number is sent as a JSON number but returned as a string field named number.
        assertEquals("2000000000015", card.getString("number"));
        assertTrue(card.getBoolean("active"));
        assertEquals("+79001234567", card.getString("phone"));
        assertEquals(1, card.getInt("floor"));
        assertEquals("1990-05-01", card.getString("birth"));

        // Неизвестный товар
        ApiStockTest.assertErr(H8("Ошибка сохранения данных дисконт-товаров: 2, Не найден товар с внешним кодом G9"),
                Api("discount/loading", "{'records':[" + discount.replace("'G1'", "'G9'") + "]}"));
    }

    @Test
    void egaisClientAndProductLoading() throws Exception {
        // The product's goods_ext_code is G1, so the good must exist.
        LoadGoodsG1();
        // egais/client/loading resolves ext_code against warehouse clients, so K1 is created here
        // first; this call's reply is not checked.
        Api("stock/client/loading", "{'records':[{'ext_code':'K1','face':2,'shortname':'Завод','fullname':'АО «Завод»','inn':'7701234567'," +
                "'kpp':'770101001','phone':'','email':'','other':''}]}");
        assertEquals("ok", Api("egais/client/loading", "{'records':[{'ext_code':'K1','clientregid':'030000123456','ul':'1'}]}").getString("result_code"));
        // The EGAIS client's description equals the warehouse client's fullname.
        assertEquals("АО «Завод»", Env.Sql("SELECT description FROM tbl_eg_client WHERE clientregid='030000123456'"));

        // The producer is the clientregid of the EGAIS client just loaded, and the goods link is
        // G1.
        String product = "{'alccode':'0000000000012345678','fullname':'Водка «Тест»','capacity':0.5,'alcvolume':40,'productvcode':200," +
                "'unittype':'Packed','clientregid_producer':'030000123456','clientregid_import':'','goods_ext_code':'G1'," +
                "'marks':[{'fb':'FB-000001','mark':'22N00001'}]}";
        assertEquals("ok", Api("egais/product/loading", "{'records':[" + product + "]}").getString("result_code"));
        // Товар кассы получает марку и ёмкость
        JSONObject g1 = Api("stock/goods/list", "{'filter':{}}").getJSONArray("result_records").getJSONObject(0);
        // The product's mark shows up in the goods list's marks, and its capacity of 0.5 as
        // alcocapacity.
        assertEquals("[\"22N00001\"]", g1.getJSONArray("marks").toString());
        assertEquals(0.5, g1.getDouble("alcocapacity"));

        // Ошибки: неизвестный контрагент склада и ЕГАИС
        ApiStockTest.assertErr(H8("Ошибка сохранения данных егаис-контрагента: 2, Не найден контрагент с внешним кодом K9"),
                Api("egais/client/loading", "{'records':[{'ext_code':'K9','clientregid':'030000999999','ul':'1'}]}"));
        // The old clientregid appears only in clientregid_producer, so the replacement makes the
        // producer lookup fail while K1 and G1 still resolve.
        ApiStockTest.assertErr(H8("Ошибка сохранения данных егаис-товаров: 2, Не найден ЕГАИС-контрагент 030000999999"),
                Api("egais/product/loading", "{'records':[" + product.replace("030000123456", "030000999999") + "]}"));
    }
}
