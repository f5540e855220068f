/*
 * Covers the pages of the main module: start pages, identifier options, users, options, database
 * statistics and the API request history. Before Env.Fresh, each test turns off
 * MyVar.CloudQueryOn, so that saving the identifier page does not start the cloud exchange. Tests
 * post form fields as a browser would. They then check the HTML and the rows in tbl_osn_option,
 * tbl_osn_user and tbl_osn_api_history.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Страницы модуля "Главная": рабочие столы, идентификаторы, пользователи, опции, база данных, история запросов
class OsnPagesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        // Set before the database is created and the login made, so no exchange starts while any
        // test in this class runs.
        MyVar.CloudQueryOn = false;
        Env.Fresh(dir);
    }

    private static String title(String name) {
        // Builds the centred heading markup that pages use for their titles.
        return "<h3 style=\"text-align: center;\">" + name + "</h3>";
    }

    @Test
    void startPagesShowTitles() {
        // All four module start pages share the same desktop title.
        for (String page : new String[]{"/osn", "/stock", "/discount", "/egais"})
            assertTrue(Env.Page(page).contains(title("Рабочий стол")), page);
        // /settings зарегистрирована
        String html = Env.Page("/settings");
        // The settings root is a known path, so it shows its own title rather than the
        // unknown-path alert.
        assertTrue(html.contains(title("Настройки")));
        assertFalse(html.contains("Неизвестный путь"));
        // у /retail нет своей страницы: пустое тело
        assertFalse(Env.Page("/retail").contains("<h3"));
    }

    @Test
    void identifierSavesOptions() throws Exception {
        String guid = "0e7c5a3e-0000-4000-8000-000000000001";
        // по умолчанию секция 1
        String html = Env.Page("/settings/identifier");
        // The client key is shown in a password field and is empty on a fresh database.
        assertTrue(html.contains("name=\"apikey_client\" type=\"password\" value=\"\""));
        // Section 1 is preselected when no section has been saved yet.
        assertTrue(html.contains("<option value=1 selected>Магазин. Торговый зал</option>"));

        Env.Page("/settings/identifier", "apikey_client=k1", "points=", "identifier_point=" + guid, "eq_sections=2", "btn_save=");
        // The form fields are saved as three options: ApiKeyClient, IdentifierPoint and
        // ExtIdSection.
        assertEquals("k1", Env.Sql("SELECT value FROM tbl_osn_option WHERE name='ApiKeyClient'"));
        assertEquals(guid, Env.Sql("SELECT value FROM tbl_osn_option WHERE name='IdentifierPoint'"));
        assertEquals("2", Env.Sql("SELECT value FROM tbl_osn_option WHERE name='ExtIdSection'"));

        html = Env.Page("/settings/identifier");
        assertTrue(html.contains("name=\"apikey_client\" type=\"password\" value=\"k1\""));
        // Once an identifier is saved, its field is rendered read-only.
        assertTrue(html.contains("value=\"" + guid + "\" readonly"));
        assertTrue(html.contains("<option value=2 selected>Магазин. Склад</option>"));
    }

    @Test
    void userCreateSelectDelete() throws Exception {
        // users=0 selects a blank new user, with default name and modules "*".
        String html = Env.Page("/settings/user", "users=0", "btn_select=");
        assertTrue(html.contains("value=\"Новый пользователь\""));
        assertTrue(html.contains("name=\"user_available_modules\" type=\"text\" value=\"*\""));

        // модули приходят из браузера закодированными и хранятся раскодированными
        Env.Page("/settings/user", "users=0", "user_login=kassa", "user_pass=1", "user_available_modules=osn:2;retail:1", "btn_save=");
        // The password is stored as a hash, not as entered. Env.Page URL-encodes the colons and
        // semicolon, and the page stores them decoded.
        assertEquals("c4ca4238a0b923820dcc509a6f75849b|osn:2;retail:1", Env.Sql("SELECT pass||'|'||available_modules FROM tbl_osn_user WHERE login='kassa'"));
        String id = Env.Sql("SELECT id FROM tbl_osn_user WHERE login='kassa'");

        html = Env.Page("/settings/user", "users=" + id, "btn_select=");
        assertTrue(html.contains("value=\"kassa\""));
        assertTrue(html.contains("value=\"osn:2;retail:1\""));

        // очищенные модули хранятся пустыми, а не как "*"
        Env.Page("/settings/user", "users=" + id, "user_login=kassa", "user_available_modules=", "btn_save=");
        // An empty module list stays empty instead of falling back to "*".
        assertEquals("", Env.Sql("SELECT available_modules FROM tbl_osn_user WHERE login='kassa'"));

        Env.Page("/settings/user", "users=" + id, "btn_delete=");
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_osn_user WHERE login='kassa'"));
    }

    @Test
    void userMistakes() throws Exception {
        // An empty login is rejected before anything is saved.
        assertTrue(Env.Page("/settings/user", "users=0", "user_login=", "btn_save=").contains("Поле логин не может быть пустым!"));
        // Without a users parameter, both save and delete ask the user to choose a user first.
        assertTrue(Env.Page("/settings/user", "user_login=kassa", "btn_save=").contains("Выберите пользователя"));
        assertTrue(Env.Page("/settings/user", "btn_delete=").contains("Выберите пользователя"));
        // None of the refused actions added a user; only the seed admin remains.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_osn_user"));
    }

    @Test
    void optionSelectAndSave() throws Exception {
        // Selecting verdb fills the name and value fields, with value 1 on a fresh database.
        String html = Env.Page("/settings/option", "options=verdb", "btn_select=");
        assertTrue(html.contains("value=\"verdb\""));
        assertTrue(html.contains("name=\"value\" type=\"text\" value=\"1\""));

        // The option name comes from the option field, and options only records which option was
        // selected.
        Env.Page("/settings/option", "options=verdb", "option=verdb", "value=2", "btn_save=");
        assertEquals("2", Env.Sql("SELECT value FROM tbl_osn_option WHERE name='verdb'"));

        // без выбранной опции: сообщение, опций не прибавилось, и при выборе тоже
        String count = Env.Sql("SELECT COUNT(*) FROM tbl_osn_option");
        // An empty option name is refused with a prompt to choose an option.
        assertTrue(Env.Page("/settings/option", "option=", "value=5", "btn_save=").contains("Выберите опцию"));
        Env.Page("/settings/option", "options=", "btn_select=");
        // Neither the refused save nor the empty select added an option row.
        assertEquals(count, Env.Sql("SELECT COUNT(*) FROM tbl_osn_option"));
    }

    @Test
    void dbInfoCountsFreshDatabase() {
        String html = Env.Page("/settings/dbinfo");
        // Each row has two cells: the record count comes first, and the second cell is 0 for every
        // counted table here.
        String cells = "</b></td><td style=\"text-align:center;\">%s</td><td style=\"text-align:center;\">0</td>";
        // The fresh seed holds two contractors, one employee and one cashier.
        assertTrue(html.contains("<b>Контрагенты" + String.format(cells, 2)));
        assertTrue(html.contains("<b>Сотрудники" + String.format(cells, 1)));
        assertTrue(html.contains("<b>Кассиры" + String.format(cells, 1)));
    }

    @Test
    void requestsShowApiHistory() throws Exception {
        // Saves a history entry directly, the same way an incoming task is recorded.
        assertTrue(DB.Osn.ApiHistory.QuerySave("guid-task-1", "stock/goods/loading", "{}"));
        String html = Env.Page("/settings/requests");
        // The date is read back from the table, so the expected text matches whatever format was
        // stored.
        String date = Env.Sql("SELECT date FROM tbl_osn_api_history");
        // A received and not yet processed entry is highlighted in gold and shown with status
        // Получен.
        assertTrue(html.contains("background-color: gold;"));
        assertTrue(html.contains(">" + date + "</td>"));
        assertTrue(html.contains(">stock/goods/loading</td>"));
        assertTrue(html.contains(">Получен</td>"));
    }
}
