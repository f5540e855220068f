/*
 * Drives the stock directory pages through Env.Page on a fresh database for each test. These are
 * the client book and client card, the goods book, the goods group form, the goods card, and the
 * document and shelf-life pages. NewGroup and NewGoods submit forms the way the browser does, and
 * Id reads back a numeric id by SQL. The tests assert on rendered HTML: search results, links to
 * cards, escaping of user text, deletes that redirect to the parent group, and two threads opening
 * different goods cards at once without seeing each other's goods.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Склад: справочники контрагентов и товаров, карточка контрагента, группа товаров, товар
class StockBooksTest {

    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        Env.Fresh(dir);
    }

    // Сохранение группы, как его отправляет форма "+ Группа"
    private static void NewGroup(int parent, String name) {
        // idgoodsgroup=0 asks for a new group. A parent of 0 is stored as NULL, i.e. the root
        // level.
        Env.Page("/stock/goodsgroup", "idgoodsgroup=0", "parentidgroup=" + parent, "gg_name=" + name, "btn_save=Сохранить");
    }

    // Сохранение нового товара (тип 1 - "Штучный"); страница отвечает с новым кодом товара
    private static String NewGoods(int group, String name, String barcode) {
        // idgoods=0 asks for new goods of type 1 with unit 796 and no article. An empty barcode
        // adds no barcode row.
        return Env.Page("/stock/goods", "idgoods=0", "idgoodstype=1", "idgoodsgroup=" + group, "okei=796", "article=",
                "gname=" + name, "barcode=" + barcode, "btn_save=Сохранить");
    }

    private static int Id(String sql) throws Exception {
        // parseInt throws when no row matches and the result is not a number, which fails the
        // calling test there.
        return Integer.parseInt(Env.Sql(sql));
    }

    @Test
    void clientBookSearchesAndLinksToTheCard() throws Exception {
        // A legal-entity client is loaded through the API, with face 2, which the card later shows
        // as "Юр.Лицо".
        assertEquals("ok", Env.Api("stock/client/loading", "{\"records\":[{\"ext_code\":\"c1\",\"face\":2,\"shortname\":\"Ромашка\","
                + "\"fullname\":\"ООО Ромашка\",\"inn\":\"7701234567\",\"kpp\":\"770101001\",\"phone\":\"4951234567\","
                + "\"email\":\"r@example.ru\",\"other\":\"\"}]}").getString("result_code"));
        // Without a search the book lists every client, including the seeded "Розничный
        // покупатель".
        String all = Env.Page("/stock/clientbook");
        assertTrue(all.contains(">Розничный покупатель<") && all.contains(">Ромашка<") && all.contains(">7701234567<"));

        // The search "Наша" keeps only the seeded "Наша фирма".
        String found = Env.Page("/stock/clientbook", "txt_search=Наша", "btn_search=Найти");
        assertTrue(found.contains(">Наша фирма<"));
        assertFalse(found.contains("Ромашка") || found.contains("Розничный покупатель"));

        // строка справочника ведёт на карточку своего контрагента
        Matcher m = Pattern.compile("href=\"/stock/client\\?authdata=" + Env.authdata + "&idclient=(\\d+)\">Ромашка<")
                .matcher(Env.Page("/stock/clientbook", "txt_search=7701", "btn_search=Найти"));
        // The link found by a search on the INN prefix "7701" carries the client id in its query
        // string.
        assertTrue(m.find());
        String card = Env.Page("/stock/client", "idclient=" + m.group(1));
        // Each card cell is checked separately, and the cell text is used as the failure message.
        for (String cell : new String[] {"<td>c1</td>", "<td>Юр.Лицо</td>", "<td>ООО Ромашка</td>", "<td>770101001</td>",
                "<td>r@example.ru</td>", "<td>Активный</td>"})
            assertTrue(card.contains(cell), cell);

        // нет такого контрагента: сообщение и пустая карточка
        String none = Env.Page("/stock/client", "idclient=999");
        // An id that does not exist gives a message and no card table.
        assertTrue(none.contains("alert(\"Сообщение:\\n\\nЗапись не найдена\")"));
        assertFalse(none.contains("<td>Код:</td>"));
    }

    @Test
    void goodsBookShowsGroupsAndFindsByNameAndBarcode() throws Exception {
        // Setup: "Напитки" at the root with "Соки" inside it, water inside the drinks group with a
        // barcode, and bread at the root without one.
        NewGroup(0, "Напитки");
        int drinks = Id("SELECT id FROM tbl_wh_goods_group WHERE name='Напитки'");
        NewGroup(drinks, "Соки");
        NewGoods(drinks, "Вода 0,5", "4600000000017");
        NewGoods(0, "Хлеб", "");

        // The root view shows only root-level groups and goods, not the contents of subgroups.
        String root = Env.Page("/stock/goodsbook");
        assertTrue(root.contains("idgoodsgroup=" + drinks + "\">Напитки</a>") && root.contains(">Хлеб</a>"));
        assertFalse(root.contains("Соки") || root.contains("Вода"));

        String group = Env.Page("/stock/goodsbook", "idgoodsgroup=" + drinks);
        // Inside a group the page lists its subgroups and goods and shows each barcode in bold.
        assertTrue(group.contains(">Соки</a>") && group.contains(">Вода 0,5</a>") && group.contains("<b>4600000000017</b>"));
        assertFalse(group.contains("Хлеб"));

        // поиск по части названия и по штрих-коду идёт по всему справочнику
        String byName = Env.Page("/stock/goodsbook", "txt_search=ода 0", "btn_search=Найти");
        // "ода 0" matches in the middle of "Вода 0,5", so the search is on a substring, not a
        // prefix.
        assertTrue(byName.contains(">Вода 0,5</a>"));
        assertFalse(byName.contains("Хлеб") || byName.contains("Напитки"));
        String byBarcode = Env.Page("/stock/goodsbook", "txt_search=4600000000017", "btn_search=Найти");
        assertTrue(byBarcode.contains(">Вода 0,5</a>"));
        assertFalse(byBarcode.contains("Хлеб"));
    }

    @Test
    void goodsGroupIsSavedUnderTheRootAndNewFormIsEmpty() throws Exception {
        String form = Env.Page("/stock/goodsgroup", "idgoodsgroup=0", "parentidgroup=0");
        // A new group form opens with an empty name.
        assertTrue(form.contains("name=\"gg_name\" type=\"text\" value=\"\""));
        NewGroup(0, "Напитки");
        // parentidgroup=0 is stored as NULL.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods_group WHERE name='Напитки' AND parentidgroup IS NULL"));
        int drinks = Id("SELECT id FROM tbl_wh_goods_group WHERE name='Напитки'");

        // переименованная группа открывается со своим названием, а "+ Группа" после неё - с пустым
        Env.Page("/stock/goodsgroup", "idgoodsgroup=" + drinks, "parentidgroup=0", "gg_name=Напитки 100%", "btn_save=Сохранить");
        // Reopening the group shows its stored new name.
        assertTrue(Env.Page("/stock/goodsgroup", "idgoodsgroup=" + drinks, "parentidgroup=0").contains("value=\"Напитки 100%\""));
        // A new subgroup form opened right after the drinks group starts with an empty name, not
        // the name shown before it.
        String next = Env.Page("/stock/goodsgroup", "idgoodsgroup=0", "parentidgroup=" + drinks);
        assertTrue(next.contains("name=\"gg_name\" type=\"text\" value=\"\""));
        // The parent group appears as a link on the new subgroup's form.
        assertTrue(next.contains(">Напитки 100%</a>"));

        // ошибка: пустое название
        String empty = Env.Page("/stock/goodsgroup", "idgoodsgroup=0", "parentidgroup=0", "gg_name=", "btn_save=Сохранить");
        assertTrue(empty.contains("Поле названия не может быть пустым!"));
        // The save with an empty name is rejected, so only "Напитки" exists.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods_group"));
    }

    @Test
    void goodsGroupDeleteRedirectsToTheParentGroup() throws Exception {
        NewGroup(0, "Напитки");
        int drinks = Id("SELECT id FROM tbl_wh_goods_group WHERE name='Напитки'");
        NewGroup(drinks, "Соки");
        int juices = Id("SELECT id FROM tbl_wh_goods_group WHERE name='Соки'");

        // группа с подгруппой не удаляется
        String used = Env.Page("/stock/goodsgroup", "idgoodsgroup=" + drinks, "parentidgroup=0", "btn_delete=Удалить");
        // "Напитки" still holds "Соки", so deleting it is refused.
        assertTrue(used.contains("Удаление невозможно. Эта запись используется другими записями"));

        String deleted = Env.Page("/stock/goodsgroup", "idgoodsgroup=" + juices, "parentidgroup=" + drinks, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods_group WHERE name='Соки'"));
        // After the delete the page refreshes after 1 second to the goods book of the parent
        // group; the & in the meta URL is written as &amp;.
        assertTrue(deleted.contains("<meta http-equiv=\"refresh\" content=\"1;URL=/stock/goodsbook?authdata=" + Env.authdata
                + "&amp;idgoodsgroup=" + drinks + "\" />"));
    }

    @Test
    void goodsAreSavedWithBarcodesShownAndDeleted() throws Exception {
        String form = Env.Page("/stock/goods", "idgoods=0", "idgoodsgroup=0");
        // A new goods form has an empty name and must not contain the text AAA_barcodes_ZZZ.
        assertTrue(form.contains("name=\"gname\" type=\"text\" value=\"\"") && !form.contains("AAA_barcodes_ZZZ"));

        NewGroup(0, "Напитки");
        int drinks = Id("SELECT id FROM tbl_wh_goods_group WHERE name='Напитки'");
        String saved = NewGoods(drinks, "Вода 0,5", "4600000000017");
        int id = Id("SELECT id FROM tbl_wh_goods WHERE name='Вода 0,5' AND unit_okei='796' AND idgoodstype=1 AND idgoodsgroup=" + drinks);
        // The page returned by the save carries the new goods id in the hidden idgoods field and
        // lists the barcode.
        assertTrue(saved.contains("name=\"idgoods\" type=\"hidden\" value=\"" + id + "\"") && saved.contains("<td>4600000000017</td>"));

        // второй штрих-код добавляется к имеющемуся
        Env.Page("/stock/goods", "idgoods=" + id, "idgoodstype=1", "idgoodsgroup=" + drinks, "okei=796", "article=A1",
                "gname=Вода 0,5", "barcode=46000001", "btn_save=Сохранить");
        // Saving again with another barcode adds a second active barcode. GROUP_CONCAT over the
        // ordered subquery gives "4600000000017;46000001", because the barcodes sort as text.
        assertEquals("4600000000017;46000001", Env.Sql("SELECT GROUP_CONCAT(barcode,';') FROM (SELECT barcode FROM tbl_wh_goods_barcode "
                + "WHERE idgoods=" + id + " AND deleted=0 ORDER BY barcode)"));
        String open = Env.Page("/stock/goods", "idgoods=" + id, "idgoodsgroup=" + drinks);
        // The reopened card shows the stored article and both barcodes.
        assertTrue(open.contains("value=\"Вода 0,5\"") && open.contains("value=\"A1\"") && open.contains("<td>46000001</td>")
                && open.contains("<td>4600000000017</td>") && !open.contains("AAA_barcodes_ZZZ"));

        // ошибка: пустое название
        assertTrue(NewGoods(drinks, "", "").contains("Поле названия не может быть пустым!"));
        // The save with an empty name is rejected, so only one goods row exists.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods"));

        // удаление помечает товар и возвращает в справочник его группы
        String deleted = Env.Page("/stock/goods", "idgoods=" + id, "idgoodsgroup=" + drinks, "btn_delete=Удалить");
        // Deleting goods sets deleted=1 and keeps the row.
        assertEquals("1", Env.Sql("SELECT deleted FROM tbl_wh_goods WHERE id=" + id));
        // Unlike the group delete, this refresh URL carries a raw &.
        assertTrue(deleted.contains("content=\"1;URL=/stock/goodsbook?authdata=" + Env.authdata + "&idgoodsgroup=" + drinks + "\""));
    }

    @Test
    void goodsArticleAndNameAreShownAsTextInTheBookAndTheCard() throws Exception {
        // The article contains quotes and the name contains angle brackets, to check HTML
        // escaping.
        Env.Page("/stock/goods", "idgoods=0", "idgoodstype=1", "idgoodsgroup=0", "okei=796", "article=A-1 \"x\"",
                "gname=Сыр <Фета>", "barcode=", "btn_save=Сохранить");
        // The goods book shows the article with its quotes escaped as &quot;.
        assertTrue(Env.Page("/stock/goodsbook").contains("<td>A-1 &quot;x&quot;</td>"));
        String card = Env.Page("/stock/goods", "idgoods=" + Id("SELECT id FROM tbl_wh_goods"), "idgoodsgroup=0");
        // Both values come back escaped inside the value attributes of the card.
        assertTrue(card.contains("value=\"A-1 &quot;x&quot;\"") && card.contains("value=\"Сыр &lt;Фета&gt;\""));
    }

    // Страница товара по запросу, который идёт одновременно с другим; не та страница считается
    private static void OpenGoods(AtomicInteger wrong, int id, String name) {
        // Each caller makes 30 requests and counts every page that is null or shows another goods
        // name.
        for (int i = 0; i < 30; i++) {
            String html = Env.Page("/stock/goods", "idgoods=" + id, "idgoodsgroup=0");
            if (html == null || !html.contains("name=\"gname\" type=\"text\" value=\"" + name + "\""))
                wrong.incrementAndGet();
        }
    }

    @Test
    void goodsCardsOpenedAtTheSameTimeShowEachItsOwnGoods() throws Exception {
        NewGoods(0, "Вода", "");
        NewGoods(0, "Сок", "");
        int water = Id("SELECT id FROM tbl_wh_goods WHERE name='Вода'"), juice = Id("SELECT id FROM tbl_wh_goods WHERE name='Сок'");
        AtomicInteger wrong = new AtomicInteger();
        // The second thread opens the juice card while the main thread opens the water card.
        Thread other = new Thread(() -> OpenGoods(wrong, juice, "Сок"));
        other.start();
        OpenGoods(wrong, water, "Вода");
        // join runs before the counter is read, so all 60 results are counted.
        other.join();
        assertEquals(0, wrong.get());
    }

    @Test
    void docBookAndLifeShowTheirTitles() {
        // Each pair holds a page path and the title that page must show.
        for (String[] page : new String[][] {{"/stock/docbook", "Документы"}, {"/stock/life", "Сроки годности"}}) {
            String html = Env.Page(page[0]);
            // The title must appear in an h3, and the form must post back to the same path.
            assertTrue(html.contains(">" + page[1] + "</h3>") && html.contains("<form action=\"" + page[0] + "\""), page[0]);
            // Opening the page must raise no alert message.
            assertFalse(html.contains("alert("), page[0]);
        }
    }
}
