/*
 * Checks login, logout, the top and settings menus and handling of unknown paths by rendering
 * pages through Env.Page on a fresh database. Env.Fresh already logs in as user 1, so Env.authdata
 * holds a 36-character token that later calls send automatically. Tests clear or replace that
 * token to act as no user or another user. Tokens and password hashes are read back from
 * tbl_osn_user to confirm what a login or logout wrote.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Вход, выход, меню и переадресация в MyHtml.ProcessingRequest
class LoginMenuTest {

    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        Env.Fresh(dir);
    }

    // Верхнее меню страницы
    private static String header(String html) {
        // (?s) lets the lazy group span lines; it takes the text up to the first closing div after
        // the menu's opening tag.
        Matcher m = Pattern.compile("(?s)<div class=\"menu_horz\">(.*?)</div>").matcher(html);
        return m.find() ? m.group(1) : "";
    }

    @Test
    void loginWithRightAndWrongPassword() throws Exception {
        // верный пароль: токен в базе и переадресация на /?authdata=<токен>
        assertEquals(36, Env.authdata.length());
        // The token held by the test is the one stored for the admin user.
        assertEquals(Env.authdata, Env.Sql("SELECT authdata FROM tbl_osn_user WHERE login='Админ'"));
        String token = Env.authdata;
        Env.authdata = "";
        // The token is cleared first so that this login is made as a visitor. A successful login
        // replaces the stored token with a new one.
        String html = Env.Page("/", "users=1", "pass=", "btn_enter=");
        String newToken = Env.Sql("SELECT authdata FROM tbl_osn_user WHERE login='Админ'");
        assertNotEquals(token, newToken);
        assertTrue(html.contains("<meta http-equiv=\"refresh\" content=\"1;URL=/?authdata=" + newToken + "\" />"));

        // неверный пароль: сообщение, без переадресации
        html = Env.Page("/", "users=1", "pass=x", "btn_enter=");
        assertTrue(html.contains("Некорректный пароль пользователя"));
        assertFalse(html.contains("http-equiv=\"refresh\""));
        // A failed login leaves the stored token unchanged.
        assertEquals(newToken, Env.Sql("SELECT authdata FROM tbl_osn_user WHERE login='Админ'"));

        // без действующего токена любая страница - форма входа
        for (String token2 : new String[]{"", "00000000-0000-0000-0000-000000000000"}) {
            // An empty token and a token that matches no user both fall back to the login form.
            Env.authdata = token2;
            html = Env.Page("/settings/user");
            assertTrue(html.contains("Авторизация"));
            // The login form lists the users to choose from, and the menu with the users page is
            // absent.
            assertTrue(html.contains("<option value=1>Админ</option>"));
            assertFalse(html.contains("Пользователи"));
        }
    }

    @Test
    void loginWithPassHashStartingWithZero() throws Exception {
        // пароль "27": хеш полный, вход проходит; прежний хеш без ведущего нуля тоже подходит
        Env.Page("/settings/user", "users=0", "user_login=kassa", "user_pass=27", "user_available_modules=*", "btn_save=");
        // The id is found only if the stored hash is the full 32 hex characters, including its
        // leading zero.
        String id = Env.Sql("SELECT id FROM tbl_osn_user WHERE login='kassa' AND pass='02e74f10e0327ad868d138f2b4fdd6f0'");
        Env.authdata = "";
        assertEquals(36, Env.Login(id, "27").length());
        // Replaces the stored hash with the 31-character form that drops the leading zero; the
        // login must still match it.
        DB.SqlExecut("UPDATE tbl_osn_user SET pass='2e74f10e0327ad868d138f2b4fdd6f0' WHERE id=" + id);
        assertEquals(36, Env.Login(id, "27").length());
        // A wrong password yields no token, so Login returns the empty string.
        assertEquals("", Env.Login(id, "28"));
    }

    @Test
    void logoutClearsToken() throws Exception {
        String html = Env.Page("/logout");
        assertTrue(html.contains("<meta http-equiv=\"refresh\" content=\"1;URL=/\" />"));
        // Logout clears the stored token to an empty string, so the old token no longer opens
        // pages.
        assertEquals("", Env.Sql("SELECT authdata FROM tbl_osn_user WHERE login='Админ'"));
        html = Env.Page("/osn");
        assertTrue(html.contains("Авторизация"));
        assertFalse(html.contains("Рабочий стол"));
    }

    @Test
    void menusFollowUserModules() throws Exception {
        // "*": все модули с пользовательскими страницами, настройки и выход
        String head = header(Env.Page("/osn"));
        // With modules "*" the top menu links every module, settings and the logout item with the
        // user name.
        for (String item : new String[]{"/osn?", ">Главная<", "/stock?", ">Склад<", "/retail?", ">Розница<", "/discount?", ">Дисконт<",
                "/egais?", ">ЕГАИС<", "/settings?", ">Настройки<", "/logout?", ">Админ<br>Выйти<"})
            assertTrue(head.contains(item), item);

        // левое меню настроек: страницы настроек каждого модуля
        String html = Env.Page("/settings");
        // The settings page groups links under a heading for each module.
        for (String item : new String[]{"--- Главная ---", "/settings/user?", "--- Склад ---", "/settings/room?", "--- Розница ---",
                "/settings/cashier?", "--- Оборудование ---", "/settings/equipment?", "--- Дисконт ---", "--- ЕГАИС ---"})
            assertTrue(html.contains(item), item);

        // no_menu скрывает меню
        assertFalse(Env.Page("/osn", "no_menu=").contains("Выйти"));

        // "osn:2;retail:1": Главная, Розница и Настройки
        new DB.Osn.User.SetData(0, "kassa", "1", "osn:2;retail:1");
        // The admin token is cleared so that Login below runs as a visitor and the new token
        // belongs to kassa.
        Env.authdata = "";
        Env.authdata = Env.Login(Env.Sql("SELECT id FROM tbl_osn_user WHERE login='kassa'"), "1");
        head = header(Env.Page("/osn"));
        assertTrue(head.contains(">Главная<") && head.contains(">Розница<") && head.contains(">Настройки<") && head.contains(">kassa<br>Выйти<"));
        // Modules missing from the user's list have no menu items.
        assertFalse(head.contains("Склад") || head.contains("Дисконт") || head.contains("ЕГАИС"));
    }

    @Test
    void unknownPathAndRedirects() {
        // неизвестный путь: сообщение, пустое тело, пустая переадресация
        String html = Env.Page("/nope");
        // The alert text is checked in its JavaScript-escaped form, with \\n sequences.
        assertTrue(html.contains("alert(\"Системные ошибки:\\n\\nНеизвестный путь:\\n/nope\");"));
        assertFalse(html.contains("http-equiv=\"refresh\""));
        // Neither a real redirect nor the redirect placeholder marker is left in the page.
        assertFalse(html.contains("AAA_redirect_ZZZ"));
        assertFalse(html.contains("<h3"));
        // страница модуля без переадресации
        html = Env.Page("/osn");
        assertFalse(html.contains("http-equiv=\"refresh\"") || html.contains("AAA_redirect_ZZZ"));
    }
}
