/*
 * Runs the same cycle on each settings page: own company, room, section, goods type, client type,
 * operation type, price and employee. The cycle opens the new-record template, saves a record,
 * saves it again as an edit, reselects it to see the stored values escaped in HTML, tries error
 * cases, then deletes it. Msg checks the text of a code-2 message alert, and FK holds the text
 * shown when a delete is refused because other rows refer to the record. Env.Fresh gives each test
 * the seeded records, and id 1 is used as an existing record where one is needed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Настройки склада: выбор (новая запись и имеющаяся), сохранение, удаление и ошибки каждой страницы
class StockSettingsTest {

    static final String FK = "Удаление невозможно. Эта запись используется другими записями";

    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        Env.Fresh(dir);
    }

    // Сообщение (код 2) в окне страницы
    private static void Msg(String html, String text) {
        // The check is a prefix match after the "Сообщение:" heading and the two escaped newlines,
        // so more text may follow. The expected text is also the failure message.
        assertTrue(html.contains("alert(\"Сообщение:\\n\\n" + text), text);
    }

    @Test
    void myCompany() throws Exception {
        String page = "/settings/mycompany";
        // A new company template opens with the full name "Своя фирма".
        assertTrue(Env.Page(page, "companys=0", "btn_select=Выбрать").contains("name=\"company_fullname\" type=\"text\" value=\"Своя фирма\""));
        Env.Page(page, "companys=0", "company_shortname=ИП Петров", "company_fullname=ИП Петров", "prices=0", "btn_save=Сохранить");
        // prices=0 is stored as a NULL idprice, and the new firm gets my=1.
        String id = Env.Sql("SELECT id FROM tbl_wh_client WHERE my=1 AND shortname='ИП Петров' AND idprice IS NULL");
        assertNotNull(id);
        // The second save edits the new firm, adding quotes in the full name, a price type, a
        // phone and a city.
        Env.Page(page, "companys=" + id, "company_shortname=ИП Петров", "company_fullname=ИП \"Петров\"", "company_inn=7701234567",
                "company_phone=84951112233", "prices=3", "company_city=Тула", "btn_save=Сохранить");
        assertEquals("7701234567 84951112233 3 Тула", Env.Sql("SELECT inn||' '||phone||' '||idprice||' '||adrcity FROM tbl_wh_client WHERE id=" + id));
        String chosen = Env.Page(page, "companys=" + id, "btn_select=Выбрать");
        // The quotes come back escaped in the form, and price type 3 is selected.
        assertTrue(chosen.contains("value=\"ИП &quot;Петров&quot;\"") && chosen.contains("<option value=3 selected>"));
        assertTrue(chosen.contains("value=\"84951112233\""));

        // ошибки: пустое название, фирма не выбрана, фирма с помещениями
        Msg(Env.Page(page, "companys=" + id, "company_shortname=", "company_fullname=ИП", "btn_save=Сохранить"), "Поле названия не может быть пустым!");
        // Without a companys field the save is refused and asks for a firm to be chosen.
        Msg(Env.Page(page, "company_shortname=ИП", "company_fullname=ИП", "btn_save=Сохранить"), "Выберите фирму");
        // Seeded company 1 has rooms, so its delete is refused with FK.
        Msg(Env.Page(page, "companys=1", "btn_delete=Удалить"), FK);
        // Neither the failed save nor the refused delete removed or renamed either firm.
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_wh_client WHERE my=1 AND shortname IN ('ИП Петров','Наша фирма')"));

        Env.Page(page, "companys=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_client WHERE id=" + id));
    }

    @Test
    void room() throws Exception {
        String page = "/settings/room";
        // btn_select picks the firm and btn_select2 picks the room; rooms=0 opens the "Новое
        // помещение" template.
        assertTrue(Env.Page(page, "clientsmy=1", "rooms=0", "btn_select2=Выбрать").contains("value=\"Новое помещение\""));
        Env.Page(page, "clientsmy=1", "rooms=0", "room_name=Офис", "btn_save=Сохранить");
        String id = Env.Sql("SELECT id FROM tbl_wh_room WHERE idclientmy=1 AND name='Офис'");
        assertNotNull(id);
        Env.Page(page, "clientsmy=1", "rooms=" + id, "room_name=Офис \"2\"", "btn_save=Сохранить");
        // The name stored with quotes comes back escaped in the form.
        assertTrue(Env.Page(page, "clientsmy=1", "rooms=" + id, "btn_select2=Выбрать").contains("value=\"Офис &quot;2&quot;\""));
        // выбор фирмы после выбора помещения (в том числе другим пользователем) показывает пустое название
        assertTrue(Env.Page(page, "clientsmy=1", "btn_select=Выбрать").contains("name=\"room_name\" type=\"text\" size=\"25\" value=\"\""));

        // ошибки: пустое название, не выбраны фирма или помещение
        Msg(Env.Page(page, "clientsmy=1", "rooms=" + id, "room_name=", "btn_save=Сохранить"), "Поле названия не может быть пустым!");
        // Without a firm, even the firm selection gives a message.
        Msg(Env.Page(page, "btn_select=Выбрать"), "Выберите фирму");
        Msg(Env.Page(page, "clientsmy=1", "btn_select2=Выбрать"), "Выберите помещение");
        // The failed saves left the name as stored, with raw quotes in the database.
        assertEquals("Офис \"2\"", Env.Sql("SELECT name FROM tbl_wh_room WHERE id=" + id));

        Env.Page(page, "clientsmy=1", "rooms=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_room WHERE id=" + id));
    }

    @Test
    void section() throws Exception {
        String page = "/settings/section";
        // btn_select3 is the third level, picking the section inside room 1 of firm 1.
        assertTrue(Env.Page(page, "clientsmy=1", "rooms=1", "sections=0", "btn_select3=Выбрать").contains("value=\"Новая секция\""));
        Env.Page(page, "clientsmy=1", "rooms=1", "sections=0", "section_name=Витрина", "btn_save=Сохранить");
        String id = Env.Sql("SELECT id FROM tbl_wh_section WHERE idroom=1 AND name='Витрина'");
        assertNotNull(id);
        Env.Page(page, "clientsmy=1", "rooms=1", "sections=" + id, "section_name=Витрина 1+1", "btn_save=Сохранить");
        // A "+" in the name survives the round trip unchanged.
        assertTrue(Env.Page(page, "clientsmy=1", "rooms=1", "sections=" + id, "btn_select3=Выбрать").contains("value=\"Витрина 1+1\""));

        // ошибки: пустое название, не выбраны фирма, помещение или секция
        Msg(Env.Page(page, "clientsmy=1", "rooms=1", "sections=" + id, "section_name=", "btn_save=Сохранить"), "Поле названия не может быть пустым!");
        // The three messages go one level at a time: no firm, then a firm without a room, then a
        // room without a section.
        Msg(Env.Page(page, "btn_select=Выбрать"), "Выберите фирму");
        Msg(Env.Page(page, "clientsmy=1", "btn_select2=Выбрать"), "Выберите помещение");
        Msg(Env.Page(page, "clientsmy=1", "rooms=1", "btn_select3=Выбрать"), "Выберите секцию");
        // The failed save left the name as stored.
        assertEquals("Витрина 1+1", Env.Sql("SELECT name FROM tbl_wh_section WHERE id=" + id));

        Env.Page(page, "clientsmy=1", "rooms=1", "sections=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_section WHERE id=" + id));
    }

    @Test
    void goodsType() throws Exception {
        String page = "/settings/goodstype";
        String fresh = Env.Page(page, "goodstypes=0", "btn_select=Выбрать");
        // The template has the code "new_code", the name "Новый тип" and a barcode prefix of 20.
        assertTrue(fresh.contains("value=\"new_code\"") && fresh.contains("value=\"Новый тип\"") && fresh.contains("name=\"bar_prefix\" type=\"number\" value=\"20\""));
        Env.Page(page, "goodstypes=0", "active=on", "code=gift", "name=Подарки", "rooms=0", "bar_prefix=23", "btn_save=Сохранить");
        // active=on becomes 1, and rooms=0 becomes a NULL idroom.
        String id = Env.Sql("SELECT id FROM tbl_wh_goods_type WHERE code='gift' AND name='Подарки' AND active=1 AND bar_prefix=23 AND idroom IS NULL");
        assertNotNull(id);
        // active is left out of this save, so it is stored as 0, while chz=on becomes 1 and
        // rooms=1 sets idroom 1.
        Env.Page(page, "goodstypes=" + id, "code=gift", "name=Подарки", "rooms=1", "chz=on", "bar_prefix=23", "btn_save=Сохранить");
        assertEquals("1 1 0", Env.Sql("SELECT idroom||' '||chz||' '||active FROM tbl_wh_goods_type WHERE id=" + id));
        String chosen = Env.Page(page, "goodstypes=" + id, "btn_select=Выбрать");
        // The room stays selected and the chz box stays checked after the reload.
        assertTrue(chosen.contains("value=\"Подарки\"") && chosen.contains("<option value=1 selected>") && chosen.contains("name=\"chz\" type=\"checkbox\" checked"));

        // ошибки: пустые код или название, тип не выбран, префикс не число
        Msg(Env.Page(page, "goodstypes=" + id, "code=", "name=Подарки", "bar_prefix=23", "btn_save=Сохранить"), "Поле Код не может быть пустым!");
        Msg(Env.Page(page, "goodstypes=" + id, "code=gift", "name=", "bar_prefix=23", "btn_save=Сохранить"), "Поле названия не может быть пустым!");
        // Without goodstypes the save is refused and asks for a goods type.
        Msg(Env.Page(page, "code=gift", "name=Подарки", "bar_prefix=23", "btn_save=Сохранить"), "Выберите тип товара");
        // A non-numeric bar_prefix raises a system error alert rather than a code-2 message.
        assertTrue(Env.Page(page, "goodstypes=" + id, "code=gift", "name=Подарки", "bar_prefix=ab", "btn_save=Сохранить").contains("alert(\"Системные ошибки:"));
        // After every failed save the stored code, name and prefix are as before.
        assertEquals("gift Подарки 23", Env.Sql("SELECT code||' '||name||' '||bar_prefix FROM tbl_wh_goods_type WHERE id=" + id));

        Env.Page(page, "goodstypes=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_goods_type WHERE id=" + id));
    }

    @Test
    void clientType() throws Exception {
        String page = "/settings/clienttype";
        assertTrue(Env.Page(page, "clienttypes=0", "btn_select=Выбрать").contains("value=\"Новая запись\""));
        Env.Page(page, "clienttypes=0", "type_name=Дилер", "btn_save=Сохранить");
        // Client types are kept in tbl_osn_status under entity 'client_type'.
        String id = Env.Sql("SELECT id FROM tbl_osn_status WHERE entity='client_type' AND name='Дилер'");
        assertNotNull(id);
        Env.Page(page, "clienttypes=" + id, "type_name=Дилеры", "btn_save=Сохранить");
        assertTrue(Env.Page(page, "clienttypes=" + id, "btn_select=Выбрать").contains("value=\"Дилеры\""));

        // ошибки: пустое название, тип не выбран
        Msg(Env.Page(page, "clienttypes=" + id, "type_name=", "btn_save=Сохранить"), "Поле названия не может быть пустым!");
        // Without clienttypes the save is refused, so no second "Дилеры" row appears.
        Msg(Env.Page(page, "type_name=Дилеры", "btn_save=Сохранить"), "Выберите тип контрагентов");
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_osn_status WHERE name='Дилеры'"));

        Env.Page(page, "clienttypes=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_osn_status WHERE id=" + id));
    }

    @Test
    void operType() throws Exception {
        String page = "/settings/opertype";
        // The new operation type template has the code "newopertype".
        assertTrue(Env.Page(page, "opertypes=0", "btn_select=Выбрать").contains("value=\"newopertype\""));
        Env.Page(page, "opertypes=0", "code=newopertype", "name=Новый тип операции", "types=3", "active=on", "prices=1", "typeclients=0",
                "moneys=0", "reserve_quan_sectionfrom=0", "reserve_quan_sectionto=0", "route_quan_sectionfrom=-1", "route_quan_sectionto=1",
                "route_money_my=0", "btn_save=Сохранить");
        // The route fields keep their signed values, -1 and 1.
        String id = Env.Sql("SELECT id FROM tbl_wh_oper_type WHERE code='newopertype' AND type=3 AND active=1 AND idprice=1 "
                + "AND route_quan_sectionfrom=-1 AND route_quan_sectionto=1");
        assertNotNull(id);
        // active is left out and prices=0 is sent, so the edit stores active 0 and a NULL idprice.
        Env.Page(page, "opertypes=" + id, "code=newopertype", "name=Пересорт", "types=3", "prices=0", "typeclients=0", "moneys=0", "btn_save=Сохранить");
        assertEquals("Пересорт 0", Env.Sql("SELECT name||' '||active FROM tbl_wh_oper_type WHERE idprice IS NULL AND id=" + id));
        assertTrue(Env.Page(page, "opertypes=" + id, "btn_select=Выбрать").contains("value=\"Пересорт\""));

        // ошибки: пустой код, тип не выбран
        Msg(Env.Page(page, "opertypes=" + id, "code=", "name=Тип", "types=3", "btn_save=Сохранить"), "Поле Код не может быть пустым!");
        // Without opertypes the save is refused.
        Msg(Env.Page(page, "code=x", "name=Тип", "types=3", "btn_save=Сохранить"), "Выберите тип операции");
        // The failed saves left the code as stored.
        assertEquals("newopertype", Env.Sql("SELECT code FROM tbl_wh_oper_type WHERE id=" + id));

        Env.Page(page, "opertypes=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_oper_type WHERE id=" + id));
    }

    @Test
    void supplierOrderIsForSuppliers() {
        // Seeded operation type 12 is "Заказ поставщику", and its client type option "* Поставщик"
        // is selected.
        String form = Env.Page("/settings/opertype", "opertypes=12", "btn_select=Выбрать");
        assertTrue(form.contains("value=\"Заказ поставщику\"") && form.contains(" selected>* Поставщик</option>"));
    }

    @Test
    void price() throws Exception {
        String page = "/settings/price";
        // The new price template has the code "new_price".
        assertTrue(Env.Page(page, "prices=0", "btn_select=Выбрать").contains("value=\"new_price\""));
        Env.Page(page, "prices=0", "price_code=opt", "name=Оптовая", "short_name=Опт", "btn_save=Сохранить");
        String id = Env.Sql("SELECT id FROM tbl_wh_price WHERE code='opt' AND name='Оптовая' AND shortname='Опт'");
        assertNotNull(id);
        Env.Page(page, "prices=" + id, "price_code=opt", "name=Цена \"Опт\"", "short_name=Опт", "btn_save=Сохранить");
        assertTrue(Env.Page(page, "prices=" + id, "btn_select=Выбрать").contains("value=\"Цена &quot;Опт&quot;\""));

        // ошибки: пустое поле, цена не выбрана
        Msg(Env.Page(page, "prices=" + id, "price_code=opt", "name=Оптовая", "short_name=", "btn_save=Сохранить"), "Заполните поля!");
        // Without prices the save is refused and asks for a price type.
        Msg(Env.Page(page, "price_code=opt", "name=Оптовая", "short_name=Опт", "btn_save=Сохранить"), "Выберите тип цены");
        // The save with an empty short name left the stored short name unchanged.
        assertEquals("Опт", Env.Sql("SELECT shortname FROM tbl_wh_price WHERE id=" + id));

        Env.Page(page, "prices=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_price WHERE id=" + id));
    }

    @Test
    void priceNameInFirmPrices() {
        // The price name holds <, > and &.
        Env.Page("/settings/price", "prices=0", "price_code=opt", "name=Цена <Опт> & Ко", "short_name=Опт", "btn_save=Сохранить");
        // The company form's price list renders that name with all three characters escaped.
        assertTrue(Env.Page("/settings/mycompany", "companys=1", "btn_select=Выбрать").contains(">Цена &lt;Опт&gt; &amp; Ко</option>"));
    }

    @Test
    void employee() throws Exception {
        String page = "/settings/employee";
        // The new employee template has the name "Сотрудник".
        assertTrue(Env.Page(page, "employees=0", "btn_select=Выбрать").contains("name=\"employee_fio\" type=\"text\" value=\"Сотрудник\""));
        Env.Page(page, "employees=0", "users=0", "rooms=0", "employee_fio=Иванов И.И.", "employee_inn=", "btn_save=Сохранить");
        // users=0 and rooms=0 are stored as NULL iduser and idroom.
        String id = Env.Sql("SELECT id FROM tbl_wh_employee WHERE fio='Иванов И.И.' AND iduser IS NULL AND idroom IS NULL");
        assertNotNull(id);
        Env.Page(page, "employees=" + id, "users=1", "rooms=1", "employee_fio=Иванов И.И.", "employee_inn=771234567890", "btn_save=Сохранить");
        String chosen = Env.Page(page, "employees=" + id, "btn_select=Выбрать");
        // After the edit, user 1 ("Админ") is selected for the employee.
        assertTrue(chosen.contains("value=\"Иванов И.И.\"") && chosen.contains("<option value=1 selected>Админ</option>"));
        // выбор сотрудника, которого нет, не показывает выбранного перед ним
        String none = Env.Page(page, "employees=999", "btn_select=Выбрать");
        // An unknown id gives the "record not found" message.
        Msg(none, "Запись не найдена");
        // With the unknown id the name field is empty, not filled with the employee shown before.
        assertTrue(none.contains("name=\"employee_fio\" type=\"text\" value=\"\""));

        // ошибки: пустое ФИО, сотрудник не выбран, сотрудник кассира
        Msg(Env.Page(page, "employees=" + id, "users=1", "rooms=1", "employee_fio=", "btn_save=Сохранить"), "Поле ФИО: не может быть пустым!");
        Msg(Env.Page(page, "employee_fio=Петров", "btn_save=Сохранить"), "Выберите сотрудника");
        // Seeded employee 1 belongs to a cashier, so its delete is refused with FK.
        Msg(Env.Page(page, "employees=1", "btn_delete=Удалить"), FK);
        // The failed save and the refused delete left both employees in place.
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_wh_employee WHERE fio IN ('Иванов И.И.','Сотрудник')"));

        Env.Page(page, "employees=" + id, "btn_delete=Удалить");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_wh_employee WHERE id=" + id));
    }
}
