/*
 * Exercises the stock API (room lookup, goods groups, goods, goods deletion and clients) by
 * calling it through Env.Api on a fresh database for each test. Each test checks both the JSON
 * answer and the rows written to the tables. Request bodies are written with single quotes, which
 * the local Api helper turns into double quotes before sending. Error answers must carry
 * result_code "err" and an exact result_text, built by H2 or H5 around the JSON library's parse
 * message. Tests rely on the seed data made by Env.Fresh, such as room 2 and section 1.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// API склада: помещение, товары и группы, контрагенты
class ApiStockTest {

    /**
     * JUnit gives each test its own temporary directory, so each test's database file lives apart
     * from the others.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        // Recreates the database and logs in before every test, so no test sees rows left behind
        // by another.
        Env.Fresh(dir);
    }

    // Тело с одинарными кавычками вместо двойных
    static JSONObject Api(String path, String body) {
        // Every apostrophe is replaced, including any inside values. A double quote meant to stay
        // inside a JSON string must be written as \\\" in Java source, which reaches the parser as
        // \".
        return Env.Api(path, body.replace('\'', '"'));
    }

    /**
     * The text comparison is exact, so the wording and punctuation of library messages, such as
     * the trailing full stop, must match.
     */
    static void assertErr(String text, JSONObject answer) {
        assertEquals("err", answer.getString("result_code"));
        assertEquals(text, answer.getString("result_text"));
    }

    // Текст E(H2) / E(H5)
    static String H2(String error) {
        // The two templates differ only in product wording and help address. The endpoint decides
        // which one applies: goods errors use H2 and client errors use H5.
        return "Некорректные параметры запроса (Ошибка: " + error + "). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/";
    }

    static String H5(String error) {
        return "Некорректные параметры запроса (Ошибка: " + error + "). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/";
    }

    /**
     * Prices are fixed at 1.5, 2.25 and 3.75 and quantity at 7.5. The article gets an escaped
     * double quote, so for G1 it is stored as A-G1 1/2". Barcodes are inserted raw, so callers
     * pass quoted values joined by commas, or an empty string.
     */
    static String Goods(String ext_code, String group, String type, String name, String barcodes) {
        return "{'ext_code':'" + ext_code + "','group_ext_code':'" + group + "','type':'" + type + "','okei':'796','article':'A-" + ext_code +
                " 1/2\\\"','name':'" + name + "','price_zakup':1.5,'price_rozn_min':2.25,'price_rozn':3.75,'quan':7.5,'barcodes':[" + barcodes + "]}";
    }

    @Test
    void roomGet() {
        JSONObject data = Api("stock/room/get", "{'id':2}").getJSONObject("result_data");
        assertEquals(1, data.getInt("idclientmy"));
        assertEquals("Склад", data.getString("name"));

        // Нет помещения: ошибка с текстом базы
        assertErr("Запись не найдена", Api("stock/room/get", "{'id':99}"));
    }

    @Test
    void goodsGroupLoading() throws Exception {
        assertEquals("ok", Api("stock/goods/group/loading", "{'records':[{'ext_code':'1','parent_ext_code':'','name':'Напитки'}," +
                "{'ext_code':'2','parent_ext_code':'1','name':'Вода'}]}").getString("result_code"));
        // Self-join shows that parent_ext_code '1' was resolved to the database id of group 1,
        // which was loaded in the same request.
        assertEquals("Напитки", Env.Sql("SELECT p.name FROM tbl_wh_goods_group g JOIN tbl_wh_goods_group p ON p.id=g.parentidgroup WHERE g.ext_code='2'"));

        // Повтор меняет группу; запись без названия останавливает загрузку, прежние сохранены
        assertErr(H2("JSONObject[\"name\"] not found."), Api("stock/goods/group/loading",
                "{'records':[{'ext_code':'2','parent_ext_code':'','name':'Вода питьевая'},{'ext_code':'3','parent_ext_code':'1'}]}"));
        // The first record updated group 2 in place despite the later failure: it was renamed, and
        // its empty parent code cleared parentidgroup to NULL.
        assertEquals("Вода питьевая", Env.Sql("SELECT name FROM tbl_wh_goods_group WHERE ext_code='2' AND parentidgroup IS NULL"));
        // Only two rows exist: ext_code 2 was reused instead of inserted, and the nameless record
        // 3 was never stored.
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods_group"));
    }

    @Test
    void goodsLoadingAndList() throws Exception {
        Api("stock/goods/group/loading", "{'records':[{'ext_code':'1','parent_ext_code':'','name':'Напитки'}]}");
        // The second record has an empty group code and a double quote inside both ext_code and
        // okei, to check that escaped quotes survive saving and listing.
        assertEquals("ok", Api("stock/goods/loading", "{'records':[" + Goods("G1", "1", "plain", "Вода «Родник» 0,5", "'4600000000017','2000000000015'") + "," +
                Goods("G\\\"2", "", "water", "Вода 5 л", "").replace("796", "79\\\"6") + "]}").getString("result_code"));
        assertEquals("Напитки", Env.Sql("SELECT gg.name FROM tbl_wh_goods g JOIN tbl_wh_goods_group gg ON gg.id=g.idgoodsgroup WHERE g.ext_code='G1'"));

        // Filtering by room 1 and section 1 still returns both goods.
        JSONArray list = Api("stock/goods/list", "{'filter':{'idroom':1,'idsection':1}}").getJSONArray("result_records");
        assertEquals(2, list.length());
        // The assertions rely on G1 coming first in the list.
        JSONObject g1 = list.getJSONObject(0);
        assertEquals("G1", g1.getString("ext_code"));
        // Type "plain" is reported as 0 and "water" as 12.
        assertEquals(0, g1.getInt("type"));
        assertEquals("796", g1.getString("unit_okei"));
        assertEquals("A-G1 1/2\"", g1.getString("article"));
        assertEquals("Вода «Родник» 0,5", g1.getString("name"));
        // Barcodes come back in sorted order, not in the order they were sent.
        assertEquals("[\"2000000000015\",\"4600000000017\"]", g1.getJSONArray("barcodes").toString());
        // price comes from price_rozn and pricemin from price_rozn_min.
        assertEquals(3.75, g1.getDouble("price"));
        assertEquals(2.25, g1.getDouble("pricemin"));
        assertEquals(7.5, g1.getDouble("quan"));
        assertFalse(g1.getBoolean("deleted"));
        assertEquals(12, list.getJSONObject(1).getInt("type"));
        assertEquals("G\"2 79\"6", list.getJSONObject(1).getString("ext_code") + " " + list.getJSONObject(1).getString("unit_okei"));

        // С id второго товара - только он
        int id2 = list.getJSONObject(1).getInt("id");
        // The start_with_idgoods filter set to the second good's id returns only that one record.
        assertEquals(1, Api("stock/goods/list", "{'filter':{'start_with_idgoods':" + id2 + "}}").getJSONArray("result_records").length());

        // Ошибки: нет фильтра; неизвестный тип товара
        assertErr(H2("JSONObject[\"filter\"] not found."), Api("stock/goods/list", "{}"));
        // An unknown type text aborts the load, and the rejected type appears at the end of the
        // message.
        assertErr(H2("Ошибка сохранения данных товара: 2, Не найден тип товара: juice"),
                Api("stock/goods/loading", "{'records':[" + Goods("G3", "", "juice", "Сок", "") + "]}"));
    }

    @Test
    void goodsNameWithLineBreakInList() {
        // \\n in the Java source becomes \n in the JSON text, which the parser turns into a real
        // newline. The list must return the newline and tab unchanged.
        assertEquals("ok", Api("stock/goods/loading", "{'records':[" + Goods("G1", "", "plain", "Вода\\nгазированная\\t0,5", "") + "]}").getString("result_code"));
        assertEquals("Вода\nгазированная\t0,5", Api("stock/goods/list", "{'filter':{}}").getJSONArray("result_records").getJSONObject(0).getString("name"));
    }

    @Test
    void goodsDelete() {
        Api("stock/goods/loading", "{'records':[" + Goods("G1", "", "plain", "Хлеб", "") + "," + Goods("G2", "", "plain", "Батон", "") + "]}");
        // Goods are deleted by ext_code. The next call shows that an empty array is accepted as
        // ok.
        assertEquals("ok", Api("stock/goods/delete", "{'records':['G1']}").getString("result_code"));
        assertEquals("ok", Api("stock/goods/delete", "{'records':[]}").getString("result_code"));

        // The deleted flag filters the list both ways: true returns only G1, and false returns G2.
        JSONArray deleted = Api("stock/goods/list", "{'filter':{'deleted':true}}").getJSONArray("result_records");
        assertEquals(1, deleted.length());
        assertEquals("G1", deleted.getJSONObject(0).getString("ext_code"));
        assertEquals("G2", Api("stock/goods/list", "{'filter':{'deleted':false}}").getJSONArray("result_records").getJSONObject(0).getString("ext_code"));

        // Код числом
        assertErr(H2("JSONArray[0] is not a String (class java.lang.Integer : 5)."), Api("stock/goods/delete", "{'records':[5]}"));
    }

    @Test
    void clientLoading() throws Exception {
        String client = "{'ext_code':'K1','face':2,'shortname':'SHORT','fullname':'ООО «Ромашка»','inn':'7701234567','kpp':'770101001'," +
                "'phone':'+7 900 000-00-00','email':'info@romashka.ru','other':''}";
        assertEquals("ok", Api("stock/client/loading", "{'records':[" + client.replace("SHORT", "Ромашка") + "]}").getString("result_code"));
        // Повтор по внешнему коду меняет запись
        assertEquals("ok", Api("stock/client/loading", "{'records':[" + client.replace("SHORT", "Ромашка-2") + "]}").getString("result_code"));
        // The concatenation checks several columns in one query: shortname from the second load,
        // face 2, the INN, and my flag 0.
        assertEquals("Ромашка-2|ООО «Ромашка»|2|7701234567|0", Env.Sql("SELECT shortname||'|'||fullname||'|'||face||'|'||inn||'|'||my FROM tbl_wh_client WHERE ext_code='K1'"));
        // Loading again with the same ext_code updated the row rather than adding a second one.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_wh_client WHERE ext_code='K1'"));

        // Нет поля other
        assertErr(H5("JSONObject[\"other\"] not found."), Api("stock/client/loading", "{'records':[" + client.replace(",'other':''", "") + "]}"));
    }
}
