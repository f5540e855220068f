import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Общее для тестов: свежая база в каталоге, вход, страницы и API так, как их вызывает IncomingRequest
class Env {

    static String authdata = "";

    // Свежая база в каталоге и вход под "Админ"
    static void Fresh(Path dir) {
        MyVar.MyPath = dir + "/";
        assertTrue(DB.Sys.Connect());
        authdata = Login("1", "");
    }

    static String Login(String iduser, String pass) {
        Matcher m = Pattern.compile("authdata=([0-9a-f-]{36})").matcher(Page("/", "users=" + iduser, "pass=" + pass, "btn_enter="));
        return m.find() ? m.group(1) : "";
    }

    // Страница с параметрами "имя=значение", значения кодируются как в браузере; authdata добавляется
    static String Page(String resource, String... params) {
        HashMap<String, String> arr_par = new HashMap<>();
        arr_par.put("authdata", authdata);
        for (String param : params) {
            String[] nv = param.split("=", 2);
            arr_par.put(nv[0], URLEncoder.encode(nv[1], StandardCharsets.UTF_8));
        }
        return MyHtml.ProcessingRequest(resource, arr_par);
    }

    static JSONObject Api(String path, String body) {
        return new JSONObject(MyAPI.Start("POST", "/api/v1/" + path, body));
    }

    // Первое поле первой строки запроса как текст
    static String Sql(String sql) throws Exception {
        ResultSet rs = new DB.SqlReader(sql).r;
        String value = rs.next() ? rs.getString(1) : null;
        rs.close();
        return value;
    }
}
