/*
 * Tests the retail pages against a fresh database for each test. Transactions posted through the
 * retail API appear on the transaction list. They are converted into checks, which the checks page
 * filters by cash register and tax system and can mark for sending again. The cashier and
 * quick-key settings forms are also covered. The payment helper posts one payment and fails at
 * once unless the API answers "ok"; the checks helper sends every filter field, so each test only
 * picks the register, the tax system and the button.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Страницы розницы: транзакции, чеки ККТ, кассиры, быстрые кнопки
class RetailPagesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        // Each test starts from the seeded rows, so cashier 1 named "Кассир" and "Касса 1" exist
        // and the row counts asserted below start from known values.
        Env.Fresh(dir);
    }

    // Оплата чека ncheck (typetr 2: наличные, карта) с кассы 1, ККТ 1, кассиром 1, как её шлёт IM-Касса
    private static void payment(int ncheck, String sno, int cash, int card) {
        // ncheck is used twice: as the check number and as the minute digit of timetr. ncheck 7
        // gives "10:07:00", so only single-digit numbers give a valid time. The cash amount goes
        // to value1, the card amount to value2, and the remaining values are zero or empty.
        String tr = "{\"idcashier\":1,\"nkkt\":1,\"nsession\":1,\"ncheck\":" + ncheck + ",\"typecheck\":1,\"typetr\":2," +
                "\"datetr\":\"2026-01-10\",\"timetr\":\"10:0" + ncheck + ":00\",\"sno\":\"" + sno + "\"," +
                "\"value1\":" + cash + ",\"value2\":" + card + ",\"value3\":0,\"value4\":0,\"value5\":0,\"value6\":\"\"}";
        // The transaction is wrapped as a one-element array for kassa_number 1 with protocol 1.
        assertEquals("ok", Env.Api("retail/transaction/add", "{\"kassa_number\":1,\"protocol\":1,\"transactions\":[" + tr + "]}")
                .getString("result_code"));
    }

    // Фильтры страницы чеков так, как их шлёт браузер ("-" = 0, пустые поля)
    private static String checks(String kassa, String sno, String button) {
        // The kassa argument "0" means no register chosen. The button argument names the submitted
        // button with value "-": btn_show lists the checks, and btn_to_send also resets their send
        // status.
        return Env.Page("/retail/checks", "eqs=" + kassa, "eq_kkt=0", "cashiers=0", "shifts=", "check_types=0", "snos=" + sno,
                "date1=", "date2=", "times=", "nums=", "sums=", button + "=-");
    }

    @Test
    void transactionsListsRowsAddedThroughApi() {
        // This payment gets check number 7 and the time "10:07:00" on "2026-01-10", paid 150 in
        // cash.
        payment(7, "usn_in", 150, 0);
        // The list is only built when btn_select is sent with the request.
        String page = Env.Page("/retail/transactions", "btn_select=Выбрать");
        assertTrue(page.contains(">usn_in</td>"));
        assertTrue(page.contains(">2026-01-10</td>"));
        // The cash amount is rendered as a decimal, so the integer 150 appears as "150.0".
        assertTrue(page.contains(">150.0</td>"));
        // без кнопки список не показывается, и прежний не остаётся
        assertFalse(Env.Page("/retail/transactions").contains("2026-01-10"));
    }

    @Test
    void checksShowFiltersBySnoAndKeepsChoice() throws Exception {
        payment(1, "osn", 100, 0);
        payment(2, "usn_in", 0, 200);
        // The program is not started here, so conversion of the accepted transactions into checks
        // is run directly.
        DB.Retail.Transaction.ConvertToChecks();
        // The register and check ids are read back by value because autoincrement ids are not
        // fixed in the test.
        String kassa = Env.Sql("SELECT id FROM tbl_eq_equipment WHERE name='Касса 1'");
        String id1 = Env.Sql("SELECT id FROM tbl_rtl_check WHERE sno='osn'");
        String id2 = Env.Sql("SELECT id FROM tbl_rtl_check WHERE sno='usn_in'");
        // Only the first check is given status_cloud 1, so the two checkboxes can be told apart.
        DB.SqlExecut("UPDATE tbl_rtl_check SET status_cloud=1 WHERE id=" + id1);

        // "-" - все чеки; выгруженный отмечен
        String all = checks(kassa, "0", "btn_show");
        assertTrue(all.contains("name=\"check_" + id1 + "\" type=\"checkbox\" checked"));
        // The double space before "/>" is what the page renders when status_cloud is 0, i.e. where
        // the "checked" attribute would go.
        assertTrue(all.contains("name=\"check_" + id2 + "\" type=\"checkbox\"  />"));
        // Sending snos=0 selects the "-" option, which lists checks of every tax system.
        assertTrue(all.contains("<option value=0 selected>-</option>"));
        // без кассы таблицы нет (и прежняя не остаётся)
        assertFalse(checks("0", "0", "btn_show").contains("check_" + id1));
        // выбранная СНО: только её чеки, выбор остаётся в списке
        String usn = checks(kassa, "usn_in", "btn_show");
        assertTrue(usn.contains("check_" + id2));
        assertFalse(usn.contains("check_" + id1));
        // The chosen tax system stays selected after the reload, and the table shows its label
        // rather than the code.
        assertTrue(usn.contains("<option value=\"usn_in\" selected>"));
        assertTrue(usn.contains(">УСН Доход</td>"));
        assertFalse(checks(kassa, "osn", "btn_show").contains("check_" + id2));
    }

    @Test
    void checksMarkListedToSend() throws Exception {
        payment(1, "osn", 100, 0);
        payment(2, "usn_in", 0, 200);
        DB.Retail.Transaction.ConvertToChecks();
        // All checks start at status 1, so any 0 afterwards was set by the page.
        DB.SqlExecut("UPDATE tbl_rtl_check SET status_cloud=1");
        String kassa = Env.Sql("SELECT id FROM tbl_eq_equipment WHERE name='Касса 1'");

        // помечаются только показанные чеки (фильтр по СНО)
        String page = checks(kassa, "usn_in", "btn_to_send");
        assertFalse(page.contains("checked"));
        assertEquals("0", Env.Sql("SELECT status_cloud FROM tbl_rtl_check WHERE sno='usn_in'"));
        assertEquals("1", Env.Sql("SELECT status_cloud FROM tbl_rtl_check WHERE sno='osn'"));
        // With snos=0 every check is listed, so every check is reset and the SUM below is 0.
        checks(kassa, "0", "btn_to_send");
        assertEquals("0", Env.Sql("SELECT SUM(status_cloud) FROM tbl_rtl_check"));
    }

    @Test
    void cashierNewSaveAndDelete() throws Exception {
        // The cashier form needs an employee to link to, so one is created through the employee
        // page first.
        Env.Page("/settings/employee", "employees=0", "users=0", "rooms=0", "employee_fio=Петров П.П.", "employee_inn=", "btn_save=-");
        String idemployee = Env.Sql("SELECT id FROM tbl_wh_employee WHERE fio='Петров П.П.'");

        // cashiers=0 with btn_select fills in a new-cashier template: the name is "Кассир",
        // zreport is on and oper_fill is off.
        String page = Env.Page("/settings/cashier", "cashiers=0", "btn_select=-");
        assertTrue(page.contains("name=\"cashier_name\" type=\"text\" value=\"Кассир\""));
        assertTrue(page.contains("name=\"right_zreport\" type=\"checkbox\" checked"));
        assertFalse(page.contains("name=\"right_oper_fill\" type=\"checkbox\" checked"));

        // Unchecked boxes are not sent at all, so right_cashout is stored as 0, while right_cashin
        // "on" becomes 1.
        page = Env.Page("/settings/cashier", "cashiers=0", "cashier_employee=" + idemployee, "cashier_name=Петров", "pass=1",
                "authbarcode=", "right_cashin=on", "btn_save=-");
        assertFalse(page.contains("alert(\"Сообщение"));
        assertTrue(page.contains(">Петров</option>"));
        // The password is stored as a fixed 32-character hex value derived from "1", not as the
        // text typed.
        String id = Env.Sql("SELECT id FROM tbl_rtl_cashier WHERE name='Петров' AND idemployee=" + idemployee +
                " AND pass='c4ca4238a0b923820dcc509a6f75849b' AND right_cashin=1 AND right_cashout=0");
        assertNotNull(id);

        // A cashier with no transactions is removed outright, so the COUNT drops to 0.
        Env.Page("/settings/cashier", "cashiers=" + id, "btn_delete=-");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_rtl_cashier WHERE id=" + id));
    }

    @Test
    void cashierPassIsFullMd5() throws Exception {
        // MD5 пароля "27" начинается с нуля: хранится и уходит кассе полным
        Env.Page("/settings/cashier", "cashiers=1", "cashier_employee=1", "cashier_name=Кассир", "pass=27", "btn_save=-");
        // Comparing the whole 32-character string catches any loss of the leading zero.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", Env.Sql("SELECT pass FROM tbl_rtl_cashier WHERE id=1"));
    }

    @Test
    void cashierMistakes() throws Exception {
        assertTrue(Env.Page("/settings/cashier", "cashiers=1", "cashier_employee=1", "cashier_name=", "btn_save=-")
                .contains("Поле названия не может быть пустым!"));
        // The failed save leaves cashier 1's name as seeded.
        assertEquals("Кассир", Env.Sql("SELECT name FROM tbl_rtl_cashier WHERE id=1"));
        // ничего не выбрано: сообщение, запись не меняется
        assertTrue(Env.Page("/settings/cashier", "cashier_employee=1", "cashier_name=Другой", "pass=2", "btn_save=-")
                .contains("Выберите кассира"));
        assertEquals("Кассир", Env.Sql("SELECT name FROM tbl_rtl_cashier WHERE id=1"));
        // A delete with no cashier selected gets the same message as a save.
        assertTrue(Env.Page("/settings/cashier", "btn_delete=-").contains("Выберите кассира"));
        // кассир с транзакциями
        payment(1, "osn", 100, 0);
        // The payment above refers to idcashier 1, so deleting cashier 1 is refused and the row
        // stays.
        assertTrue(Env.Page("/settings/cashier", "cashiers=1", "btn_delete=-")
                .contains("Удаление невозможно. Эта запись используется другими записями"));
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_rtl_cashier WHERE id=1"));
    }

    @Test
    void quickKeysTemplateKeyAndKeyDelete() throws Exception {
        Env.Page("/settings/quick_keys", "quick_keys=0", "btn_select=-");
        // quick_keys=0 with a name saves a new template, and the reloaded list selects it by its
        // new id.
        String page = Env.Page("/settings/quick_keys", "quick_keys=0", "keys_name=Основной", "btn_save=-");
        String id = Env.Sql("SELECT id FROM tbl_rtl_quick_keys WHERE name='Основной'");
        assertTrue(page.contains("<option value=" + id + " selected>Основной</option>"));

        // A key is saved into the template chosen by quick_keys, at position key_number, with its
        // caption and value.
        page = Env.Page("/settings/quick_keys", "quick_keys=" + id, "keys_name=Основной", "key_number=1", "key_name=Вода",
                "key_value=4600000000001", "btn_save=-");
        assertTrue(page.contains("<td>Вода</td>"));
        assertTrue(page.contains("<td>4600000000001</td>"));
        // The delete link in each key row carries the template id and the key number in the query
        // string.
        assertTrue(page.contains("quick_keys=" + id + "&key_number=1&btn_delete_key=-\">Удалить</a>"));

        // ссылка "Удалить" в таблице: GET со значениями в строке запроса
        page = Env.Page("/settings/quick_keys", "quick_keys=" + id, "key_number=1", "btn_delete_key=-");
        assertFalse(page.contains("<td>Вода</td>"));
        // Deleting a key only sets deleted=1 on its detail row; the row stays in the table but is
        // hidden from the page.
        assertEquals("1", Env.Sql("SELECT deleted FROM tbl_rtl_quick_keys_det WHERE idqkeys=" + id + " AND number=1"));

        assertTrue(Env.Page("/settings/quick_keys", "quick_keys=0", "keys_name=", "btn_save=-")
                .contains("Поле названия шаблона быстрых кнопок не может быть пустым!"));
        // The save with an empty name is rejected, so only the first template exists.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_rtl_quick_keys"));
    }
}
