import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Доступ к базе данных SQLite (файл immagazin.db рядом с программой): соединение, таблицы
 * модулей, их триггеры и начальные данные, чтение и запись для страниц, API и облака.
 * Члены-классы выполняют работу в конструкторе и отдают код результата: 1 - успех,
 * 2 - сообщение пользователю, 3 - ошибка (MyVar.Result).
 */
public class DB {

    private static final String nmDB = "DB.";

    // Одно соединение на все потоки
    private static Connection conn = null;

    // Тело члена-класса
    interface Body {
        void run() throws Exception;
    }

    /**
     * Code and text of a class-style member, the same trio as InterAbstr.AbstrPage.
     */
    static class Res {

        private int result_code = MyVar.Result.Ok;
        private String result_text = "";

        void setResult(int result_code, String result_text) {
            this.result_code = result_code;
            this.result_text = result_text;
        }

        int getResultCode() { return this.result_code; }
        String getResultText() { return this.result_text; }

        // Выполняет тело: исключение даёт код 3 с текстом исключения
        void Run(Body body) {
            String nm = getClass().getName().replace('$', '.');
            Logger.I(nm, "Старт метода");
            try {
                body.run();
            } catch (Exception ex) {
                Logger.E(nm, ex.getMessage());
                setResult(MyVar.Result.Err, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
        }
    }

    // Запрос со связанными значениями; оператор закрывается вместе с результатом
    static synchronized ResultSet Query(String sql, Object... params) throws SQLException {
        PreparedStatement ps = Prepare(sql, params);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    // Изменение со связанными значениями, возвращает число строк
    static synchronized int Exec(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = Prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    // Вставка, возвращает id новой строки
    static synchronized int Insert(String sql, Object... params) throws SQLException {
        Exec(sql, params);
        return IntValue("SELECT last_insert_rowid()");
    }

    // Первое поле первой строки или null
    static synchronized Object Value(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = Prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    // Первое поле первой строки как число, -1 если строки или значения нет
    static int IntValue(String sql, Object... params) throws SQLException {
        Object value = Value(sql, params);
        return value == null ? -1 : ((Number) value).intValue();
    }

    private static PreparedStatement Prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int ind = 0; ind < params.length; ind++) {
            Object value = params[ind];
            if (value instanceof Boolean) value = ((Boolean) value) ? 1 : 0;
            ps.setObject(ind + 1, value);
        }
        return ps;
    }

    // Ссылка на запись: -1 и 0 ("-" в списке) дают NULL
    static Integer Id(int id) {
        return id > 0 ? id : null;
    }

    // Ссылка из запроса: NULL даёт -1
    static int Id(ResultSet rs, int col) throws SQLException {
        return rs.getObject(col) == null ? -1 : rs.getInt(col);
    }

    static void SqlExecut(String sql) throws Exception {
        Exec(sql);
    }

    static class SqlReader {
        ResultSet r;

        SqlReader(String sql) throws Exception {
            r = Query(sql);
        }
    }

    static int getLastID(String table) throws Exception {
        return IntValue("SELECT seq FROM sqlite_sequence WHERE name=?", table);
    }

    // Экранирование текста для строки SQL в кавычках
    static String SQLReplace(String s) {
        return s == null ? "" : s.replace("'", "''");
    }


    static class Sys {

        /**
         * Opens the database, switches foreign keys on, creates the missing tables of every
         * module of MyVar.MyModuleDBArr, then their change triggers, then runs the seed code.
         */
        static boolean Connect() {
            String nm = nmDB + "Sys.Connect";
            Logger.I(nm, "Старт метода");
            boolean result = false;
            try {
                if (conn != null) conn.close();
                conn = DriverManager.getConnection("jdbc:sqlite:" + MyVar.MyPath + "immagazin.db");
                SqlExecut("PRAGMA foreign_keys = ON;");
                for (InterAbstr.MyModuleDB module : MyVar.MyModuleDBArr) {
                    for (String table : module.getTables()) {
                        if (Value("SELECT name FROM sqlite_master WHERE type='table' AND name=?", table) == null) {
                            Logger.I(nm, "Создание таблицы " + table);
                            SqlExecut(module.getTablesCreateCommand(table));
                        }
                    }
                }
                for (InterAbstr.MyModuleDB module : MyVar.MyModuleDBArr) {
                    for (String table : module.getTables()) {
                        CreateTriggers(table, module.getTablesCreateTriggerCommand(table));
                    }
                }
                for (InterAbstr.MyModuleDB module : MyVar.MyModuleDBArr) {
                    for (String table : module.getTables()) {
                        module.getTablesCreateInitialData(table);
                    }
                }
                result = true;
            } catch (Exception ex) {
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Trigger command "keys;tracked columns" ("" = none): after an insert, and after an update
         * of the tracked columns, timestamp becomes the unix time. The body names only the keys.
         */
        private static void CreateTriggers(String table, String command) throws Exception {
            if (command.equals("")) return;
            String[] parts = command.split(";", -1);
            String where = "";
            for (String key : parts[0].split(",")) {
                where += (where.equals("") ? "" : " AND ") + key + " = NEW." + key;
            }
            String body = " FOR EACH ROW BEGIN UPDATE " + table +
                    " SET timestamp = CAST(strftime('%s','now') AS INTEGER) WHERE " + where + "; END;";
            SqlExecut("CREATE TRIGGER IF NOT EXISTS tr_" + table + "_ins AFTER INSERT ON " + table + body);
            if (!parts[1].equals("")) {
                SqlExecut("CREATE TRIGGER IF NOT EXISTS tr_" + table + "_upd AFTER UPDATE OF " + parts[1] + " ON " + table + body);
            }
        }
    }


    static class Osn {

        static class Option {

            // Значение опции; отсутствующая опция добавляется со значением по умолчанию
            static class GetData extends Res {
                String rowValue = "";

                GetData(String name, String defaultValue) {
                    Run(() -> {
                        Object value = Value("SELECT value FROM tbl_osn_option WHERE name=?", name);
                        if (value == null) {
                            rowValue = defaultValue == null ? "" : defaultValue;
                            Exec("INSERT INTO tbl_osn_option (name,value) VALUES (?,?)", name, rowValue);
                        } else {
                            rowValue = value.toString();
                        }
                    });
                }
            }

            static class SetData extends Res {
                SetData(String name, String value) {
                    Run(() -> Exec("INSERT INTO tbl_osn_option (name,value) VALUES (?,?) " +
                            "ON CONFLICT(name) DO UPDATE SET value=excluded.value", name, value == null ? "" : value));
                }
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT name FROM tbl_osn_option ORDER BY name");
            }
        }

        static class User {

            static class GetData extends Res {
                String rowLogin = "";
                String rowAvailableModules = "";

                GetData(int iduser) {
                    Run(() -> {
                        try (ResultSet rs = Query("SELECT login,available_modules FROM tbl_osn_user WHERE id=?", iduser)) {
                            if (rs.next()) {
                                rowLogin = rs.getString(1);
                                rowAvailableModules = rs.getString(2);
                            } else {
                                setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            }
                        }
                    });
                }
            }

            // 0 - новый пользователь, >0 - изменение; пустой пароль при изменении не меняется
            static class SetData extends Res {
                SetData(int iduser, String login, String pass, String available_modules) {
                    Run(() -> {
                        String modules = available_modules == null || available_modules.equals("") ? "*" : available_modules;
                        if (iduser == 0) {
                            Exec("INSERT INTO tbl_osn_user (login,pass,available_modules,authdata) VALUES (?,?,?,'')",
                                    login, General.Md5(pass == null ? "" : pass), modules);
                        } else if (iduser > 0) {
                            Exec("UPDATE tbl_osn_user SET login=?, available_modules=? WHERE id=?", login, modules, iduser);
                            if (pass != null && !pass.equals("")) {
                                Exec("UPDATE tbl_osn_user SET pass=? WHERE id=?", General.Md5(pass), iduser);
                            }
                        }
                    });
                }
            }

            static void Delete(int iduser) throws Exception {
                Exec("DELETE FROM tbl_osn_user WHERE id=?", iduser);
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,login FROM tbl_osn_user WHERE deleted=0 ORDER BY id");
            }

            static void ClearAuthdata(String authdata) throws Exception {
                if (authdata == null || authdata.equals("")) return;
                Exec("UPDATE tbl_osn_user SET authdata='' WHERE authdata=?", authdata);
            }

            static boolean SearchByAuthdata(String authdata) throws Exception {
                if (authdata == null || authdata.equals("")) return false;
                return Value("SELECT id FROM tbl_osn_user WHERE authdata=?", authdata) != null;
            }

            static boolean CheckPass(int iduser, String pass) throws Exception {
                String hash = General.Md5(pass == null ? "" : pass);
                return Value("SELECT id FROM tbl_osn_user WHERE id=? AND pass=?", iduser, hash) != null;
            }

            static String SetNewAuthdata(int iduser) throws Exception {
                String authdata = UUID.randomUUID().toString();
                Exec("UPDATE tbl_osn_user SET authdata=? WHERE id=?", authdata, iduser);
                Exec("UPDATE tbl_osn_option SET value=(SELECT login FROM tbl_osn_user WHERE id=?) WHERE name='Login.LastUser'", iduser);
                return authdata;
            }

            // Пользователь по токену; не найден - код 2
            static class GetDataByAuthdata extends Res {
                private String available_modules = "";
                private String name = "";

                String getAvailableModules() { return available_modules; }
                String getName() { return name; }

                GetDataByAuthdata(String authdata) {
                    Run(() -> {
                        try (ResultSet rs = Query("SELECT available_modules,login FROM tbl_osn_user WHERE authdata=? AND authdata<>''", authdata)) {
                            if (rs.next()) {
                                available_modules = rs.getString(1);
                                name = rs.getString(2);
                            } else {
                                setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            }
                        }
                    });
                }
            }
        }

        static class Info {
            static int CountRecs(String table, String keyColumn, boolean deleted) throws Exception {
                return IntValue("SELECT COUNT(" + keyColumn + ") FROM " + table + " WHERE deleted=?", deleted ? 1 : 0);
            }
        }

        /**
         * Requests from the cloud. status: 1 received, 2 processing, 3 processed, 4 sent,
         * 5 request error, 6 send error (sent again on the next cycle).
         */
        static class ApiHistory {

            private static final String[] StatusDesc = {"", "Получен", "В обработке", "Обработан", "Отправлен", "Ошибка запроса", "Ошибка отправки"};
            private static final int[] StatusColor = {0, 1, 1, 1, 3, 2, 2};

            private static void SetStatus(int id, int status, String error_desc) throws Exception {
                Exec("UPDATE tbl_osn_api_history SET status=?, status_desc=?, status_color=?, error_desc=? WHERE id=?",
                        status, StatusDesc[status], StatusColor[status], error_desc, id);
            }

            static boolean QuerySave(String guid_task, String api_resource, String data_in) throws Exception {
                return Exec("INSERT INTO tbl_osn_api_history (date,time,status,status_desc,status_color,guid_task,api_resource,data_in) " +
                        "VALUES (?,?,1,?,?,?,?,?)", General.GetDateTime.GetDT(), General.GetDateTime.GetTM(),
                        StatusDesc[1], StatusColor[1], guid_task, api_resource, data_in) == 1;
            }

            // Самый старый полученный запрос
            static class GetRawQuery {
                private int id = -1;
                private String api_resource = "";
                private String data_in = "";
                private String guid_task = "";

                boolean getDataFound() { return id > 0; }
                String getApiResource() { return api_resource; }
                String getDataIn() { return data_in; }
                String getGuidTask() { return guid_task; }

                GetRawQuery() throws Exception {
                    try (ResultSet rs = Query("SELECT id,api_resource,data_in,guid_task FROM tbl_osn_api_history WHERE status=1 ORDER BY id LIMIT 1")) {
                        if (rs.next()) {
                            id = rs.getInt(1);
                            api_resource = rs.getString(2);
                            data_in = rs.getString(3);
                            guid_task = rs.getString(4);
                        }
                    }
                }

                void SetStatus2Processing() throws Exception { SetStatus(id, 2, ""); }
                void SetDataOut(String data_out) throws Exception {
                    Exec("UPDATE tbl_osn_api_history SET data_out=? WHERE id=?", data_out, id);
                }
                void SetStatus3Processed() throws Exception { SetStatus(id, 3, ""); }
                void SetStatus1Error(String errorText) throws Exception { SetStatus(id, 5, errorText); }
            }

            // Самый старый обработанный и не отправленный запрос
            static class GetQueryForSend {
                private int id = -1;
                private String data_out = "";
                private String guid_task = null;

                boolean getDataFound() { return id > 0; }
                String getDataOut() { return data_out; }
                String getGuidTask() { return guid_task; }

                GetQueryForSend() throws Exception {
                    try (ResultSet rs = Query("SELECT id,data_out,guid_task FROM tbl_osn_api_history WHERE status IN (3,6) ORDER BY id LIMIT 1")) {
                        if (rs.next()) {
                            id = rs.getInt(1);
                            data_out = rs.getString(2);
                            guid_task = rs.getString(3);
                        }
                    }
                }

                void SetStatus4Sended() throws Exception { SetStatus(id, 4, ""); }
                void SetStatus2ErrorSend(String errorText) throws Exception { SetStatus(id, 6, errorText); }
            }

            static ResultSet GetRecs() throws Exception {
                return Query("SELECT date,time,api_resource,status_desc,'','',error_desc,id,status_color " +
                        "FROM tbl_osn_api_history ORDER BY id DESC");
            }

            // Отправленные запросы старше 30 дней
            static void DeleteOldRec() throws Exception {
                Exec("DELETE FROM tbl_osn_api_history WHERE status=4 AND date<?", General.GetDateTime.GetDT(-30));
            }
        }
    }


    static class PriceTag {
        static ResultSet GetForSelect() throws Exception {
            return Query("SELECT id,name FROM tbl_prnt_pricetag WHERE deleted=0 ORDER BY name");
        }
    }

    // ==== STOCK ====

    static class Stock {
        // ---- Stock A: Client, Company, ClientType, Room, Section, Employee, Price, GoodsGroup, GoodsType ----

        // Статусы по умолчанию для новых записей
        private static final String StatusClientActive = "(SELECT id FROM tbl_osn_status WHERE entity='client' AND code='active')";
        private static final String StatusEmployeeWork = "(SELECT id FROM tbl_osn_status WHERE entity='employee' AND code='work')";

        // Чтение строки записи
        private interface RowReader {
            void read(ResultSet rs) throws Exception;
        }

        // Одна строка: есть - читается, нет - код 2 "Запись не найдена"
        private static void ReadRow(Res res, String sql, RowReader reader, Object... params) throws Exception {
            try (ResultSet rs = Query(sql, params)) {
                if (rs.next()) reader.read(rs);
                else res.setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
            }
        }

        // Изменение или удаление записи: ни одной строки - код 2 "Запись не найдена"
        private static void Change(Res res, String sql, Object... params) throws Exception {
            if (Exec(sql, params) == 0) res.setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
        }

        // Встроенная запись (флаг = 1) не изменяется: код 2
        private static boolean Inner(Res res, String sql, int id) throws Exception {
            if (IntValue(sql, id) != 1) return false;
            res.setResult(MyVar.Result.Msg, MyVar.Mess.Warn.InnerRecUpd);
            return true;
        }

        static class Client {
            // Наши фирмы
            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,shortname FROM tbl_wh_client WHERE my=1 AND deleted=0 ORDER BY shortname");
            }

            // Справочник контрагентов: поиск по названиям, ИНН и внешнему коду
            static ResultSet GetListForShow(int idclienttype, String search) throws Exception {
                String txt = search == null ? "" : search;
                return Query("SELECT id,ext_code,face,shortname,inn,kpp,adrcity,adrstreet,adrhouse FROM tbl_wh_client " +
                        "WHERE deleted=0 AND (?<=0 OR id IN (SELECT idclient FROM tbl_wh_client_status WHERE idstatus=?)) " +
                        "AND (?='' OR shortname LIKE '%'||?||'%' OR fullname LIKE '%'||?||'%' OR inn LIKE '%'||?||'%' OR ext_code LIKE '%'||?||'%') " +
                        "ORDER BY shortname", idclienttype, idclienttype, txt, txt, txt, txt, txt);
            }

            // Карточка контрагента: поля записи, цена и статус названиями
            static class GetData extends Res {
                String row_ext_code = null, row_shortname = "", row_fullname = "", row_inn = "", row_kpp = "", row_phone = "", row_email = "",
                        row_other = "", row_price = "", row_status = "";
                int row_face = 0;
                String row_adrcountry = "", row_adrregioncode = "", row_adrrajon = "", row_adrcity = "", row_adrnaspunkt = "", row_adrstreet = "",
                        row_adrindex = "", row_adrhouse = "", row_adrkorpus = "", row_adrroom = "", row_adrlitera = "";

                GetData(int idclient) {
                    Run(() -> ReadRow(this, "SELECT c.ext_code,c.face,c.shortname,c.fullname,c.inn,c.kpp,c.phone,c.email,c.other," +
                            "IFNULL(p.name,''),s.name,c.adrcountry,c.adrregioncode,c.adrrajon,c.adrcity,c.adrnaspunkt,c.adrstreet," +
                            "c.adrindex,c.adrhouse,c.adrkorpus,c.adrroom,c.adrlitera FROM tbl_wh_client c " +
                            "LEFT JOIN tbl_wh_price p ON p.id=c.idprice JOIN tbl_osn_status s ON s.id=c.idstatus WHERE c.id=?", rs -> {
                        row_ext_code = rs.getString(1);
                        row_face = rs.getInt(2);
                        row_shortname = rs.getString(3);
                        row_fullname = rs.getString(4);
                        row_inn = rs.getString(5);
                        row_kpp = rs.getString(6);
                        row_phone = rs.getString(7);
                        row_email = rs.getString(8);
                        row_other = rs.getString(9);
                        row_price = rs.getString(10);
                        row_status = rs.getString(11);
                        row_adrcountry = rs.getString(12);
                        row_adrregioncode = rs.getString(13);
                        row_adrrajon = rs.getString(14);
                        row_adrcity = rs.getString(15);
                        row_adrnaspunkt = rs.getString(16);
                        row_adrstreet = rs.getString(17);
                        row_adrindex = rs.getString(18);
                        row_adrhouse = rs.getString(19);
                        row_adrkorpus = rs.getString(20);
                        row_adrroom = rs.getString(21);
                        row_adrlitera = rs.getString(22);
                    }, idclient));
                }
            }

            // Контрагент из API: по внешнему коду изменяется или добавляется (my=0)
            static class SetData extends Res {
                SetData(String ext_code, int face, String shortname, String fullname, String inn, String kpp, String phone, String email, String other) {
                    Run(() -> {
                        if (Exec("UPDATE tbl_wh_client SET face=?,shortname=?,fullname=?,inn=?,kpp=?,phone=?,email=?,other=? WHERE ext_code=?",
                                face, shortname, fullname, inn, kpp, phone, email, other, ext_code) == 0) {
                            Exec("INSERT INTO tbl_wh_client (ext_code,my,face,shortname,fullname,inn,kpp,phone,email,other,idstatus," +
                                    "adrcountry,adrregioncode,adrrajon,adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera) " +
                                    "VALUES (?,0,?,?,?,?,?,?,?,?," + StatusClientActive + ",'','','','','','','','','','','')",
                                    ext_code, face, shortname, fullname, inn, kpp, phone, email, other);
                        }
                    });
                }
            }
        }

        // Наши фирмы: записи tbl_wh_client с my=1
        static class Company {
            // Поля в порядке аргументов SetData
            private static final String Cols = "shortname,fullname,inn,kpp,phone,email,other,idprice,adrcountry,adrregioncode,adrrajon," +
                    "adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera";

            static class GetData extends Res {
                String row_shortname = "", row_fullname = "", row_inn = "", row_kpp = "", row_phone = "", row_email = "", row_other = "";
                int row_idprice = -1;
                String row_adrcountry = "", row_adrregioncode = "", row_adrrajon = "", row_adrcity = "", row_adrnaspunkt = "", row_adrstreet = "",
                        row_adrindex = "", row_adrlitera = "", row_adrhouse = "", row_adrkorpus = "", row_adrroom = "";
                GetData(int idclient) {
                    Run(() -> ReadRow(this, "SELECT " + Cols + " FROM tbl_wh_client WHERE id=? AND my=1", rs -> {
                        row_shortname = rs.getString(1);
                        row_fullname = rs.getString(2);
                        row_inn = rs.getString(3);
                        row_kpp = rs.getString(4);
                        row_phone = rs.getString(5);
                        row_email = rs.getString(6);
                        row_other = rs.getString(7);
                        row_idprice = Id(rs, 8);
                        row_adrcountry = rs.getString(9);
                        row_adrregioncode = rs.getString(10);
                        row_adrrajon = rs.getString(11);
                        row_adrcity = rs.getString(12);
                        row_adrnaspunkt = rs.getString(13);
                        row_adrstreet = rs.getString(14);
                        row_adrindex = rs.getString(15);
                        row_adrhouse = rs.getString(16);
                        row_adrkorpus = rs.getString(17);
                        row_adrroom = rs.getString(18);
                        row_adrlitera = rs.getString(19);
                    }, idclient));
                }
            }

            // 0 - новая фирма (юр.лицо, статус "Активный"), >0 - изменение
            static class SetData extends Res {
                SetData(int idclient, String shortname, String fullname, String inn, String kpp, String phone, String email, String other, int idprice,
                        String adrcountry, String adrregioncode, String adrrajon, String adrcity, String adrnaspunkt, String adrstreet, String adrindex,
                        String adrhouse, String adrkorpus, String adrroom, String adrlitera) {
                    Run(() -> {
                        Object[] values = {shortname, fullname, inn, kpp, phone, email, other, Id(idprice), adrcountry, adrregioncode, adrrajon,
                                adrcity, adrnaspunkt, adrstreet, adrindex, adrhouse, adrkorpus, adrroom, adrlitera};
                        if (idclient == 0) {
                            Exec("INSERT INTO tbl_wh_client (my,face,idstatus," + Cols + ") VALUES (1,2," + StatusClientActive + ","
                                    + "?,".repeat(values.length - 1) + "?)", values);
                        } else {
                            Object[] params = java.util.Arrays.copyOf(values, values.length + 1);
                            params[values.length] = idclient;
                            Change(this, "UPDATE tbl_wh_client SET " + Cols.replace(",", "=?,") + "=? WHERE id=? AND my=1", params);
                        }
                    });
                }
            }

            static void Delete(int idclient) throws Exception {
                Exec("DELETE FROM tbl_wh_client WHERE id=? AND my=1", idclient);
            }
        }

        // Типы контрагентов: статусы tbl_osn_status с entity='client_type'
        static class ClientType {
            static class GetData extends Res {
                String name = "";
                GetData(int idclienttype) {
                    Run(() -> ReadRow(this, "SELECT name FROM tbl_osn_status WHERE id=? AND entity='client_type'",
                            rs -> name = rs.getString(1), idclienttype));
                }
            }

            // 0 - новый тип с кодом "ct<id>", >0 - новое название; встроенные (sys=1) не изменяются
            static class SetData extends Res {
                SetData(int idclienttype, String name) {
                    Run(() -> {
                        if (idclienttype == 0) {
                            // код уникален: следующий id таблицы (AUTOINCREMENT)
                            Exec("INSERT INTO tbl_osn_status (sys,entity,code,name) VALUES (0,'client_type'," +
                                    "'ct'||(IFNULL((SELECT seq FROM sqlite_sequence WHERE name='tbl_osn_status'),0)+1),?)", name);
                        } else if (!Inner(this, "SELECT sys FROM tbl_osn_status WHERE id=? AND entity='client_type'", idclienttype)) {
                            Change(this, "UPDATE tbl_osn_status SET name=? WHERE id=? AND entity='client_type'", name, idclienttype);
                        }
                    });
                }
            }

            static void Delete(int id) throws Exception {
                Exec("DELETE FROM tbl_osn_status WHERE id=? AND entity='client_type'", id);
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name,sys FROM tbl_osn_status WHERE entity='client_type' AND deleted=0 ORDER BY name");
            }
        }

        static class Room {
            static class GetData extends Res {
                int idclientmy = -1;
                String name = "";
                GetData(int idroom) {
                    Run(() -> ReadRow(this, "SELECT idclientmy,name FROM tbl_wh_room WHERE id=?", rs -> {
                        idclientmy = rs.getInt(1);
                        name = rs.getString(2);
                    }, idroom));
                }
            }

            // 0 - новое помещение фирмы idclientmy, >0 - изменение
            static class SetData extends Res {
                SetData(int idclientmy, int idroom, String name) {
                    Run(() -> {
                        if (idroom < 0) {
                            setResult(MyVar.Result.Msg, "Выберите помещение");
                        } else if (idroom == 0 && idclientmy <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите фирму");
                        } else if (idroom == 0) {
                            Exec("INSERT INTO tbl_wh_room (idclientmy,name) VALUES (?,?)", idclientmy, name);
                        } else {
                            Change(this, "UPDATE tbl_wh_room SET idclientmy=IFNULL(?,idclientmy),name=? WHERE id=?", Id(idclientmy), name, idroom);
                        }
                    });
                }
            }

            static void Delete(int idroom) throws Exception {
                Exec("DELETE FROM tbl_wh_room WHERE id=?", idroom);
            }

            // Помещения одной фирмы: id, название
            static ResultSet GetForSelect(int idclientmy) throws Exception {
                return Query("SELECT id,name FROM tbl_wh_room WHERE idclientmy=? AND deleted=0 ORDER BY name", idclientmy);
            }

            // Все помещения: id, название, фирма
            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT r.id,r.name,c.shortname FROM tbl_wh_room r JOIN tbl_wh_client c ON c.id=r.idclientmy " +
                        "WHERE r.deleted=0 ORDER BY c.shortname,r.name");
            }
        }

        static class Section {
            static class GetData extends Res {
                String rowName = "";
                GetData(int idsection) {
                    Run(() -> ReadRow(this, "SELECT name FROM tbl_wh_section WHERE id=?", rs -> rowName = rs.getString(1), idsection));
                }
            }

            // 0 - новая секция помещения idroom, >0 - изменение
            static class SetData extends Res {
                SetData(int idroom, int idsection, String name) {
                    Run(() -> {
                        if (idsection < 0) {
                            setResult(MyVar.Result.Msg, "Выберите секцию");
                        } else if (idsection == 0 && idroom <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите помещение");
                        } else if (idsection == 0) {
                            Exec("INSERT INTO tbl_wh_section (idroom,name) VALUES (?,?)", idroom, name);
                        } else {
                            Change(this, "UPDATE tbl_wh_section SET idroom=IFNULL(?,idroom),name=? WHERE id=?", Id(idroom), name, idsection);
                        }
                    });
                }
            }

            static void Delete(int idsection) throws Exception {
                Exec("DELETE FROM tbl_wh_section WHERE id=?", idsection);
            }

            // id, помещение, секция; idroom = -1 - все секции
            static ResultSet GetForSelect(int idroom) throws Exception {
                return Query("SELECT s.id,r.name,s.name FROM tbl_wh_section s JOIN tbl_wh_room r ON r.id=s.idroom " +
                        "WHERE s.deleted=0 AND (?=-1 OR s.idroom=?) ORDER BY r.name,s.name", idroom, idroom);
            }
        }

        static class Employee {
            static class GetData extends Res {
                int row_iduser = -1, row_idroom = -1;
                String row_fio = "", row_inn = "";
                GetData(int idemployee) {
                    Run(() -> ReadRow(this, "SELECT iduser,idroom,fio,inn FROM tbl_wh_employee WHERE id=?", rs -> {
                        row_iduser = Id(rs, 1);
                        row_idroom = Id(rs, 2);
                        row_fio = rs.getString(3);
                        row_inn = rs.getString(4);
                    }, idemployee));
                }
            }

            static class SetData extends Res {
                private int idemployee = -1;
                int getIDEmployee() { return idemployee; }

                // Страница: 0 - новый сотрудник (статус "Работает"), >0 - изменение; ext_code null не меняет код
                SetData(int idemployee, int iduser, int idroom, String ext_code, String fio, String inn) {
                    Run(() -> {
                        if (idemployee == 0) {
                            this.idemployee = Insert("INSERT INTO tbl_wh_employee (iduser,idroom,idstatus,ext_code,fio,inn) VALUES (?,?," +
                                    StatusEmployeeWork + ",?,?,?)", Id(iduser), Id(idroom), ext_code, fio, inn);
                        } else {
                            Change(this, "UPDATE tbl_wh_employee SET iduser=?,idroom=?,ext_code=IFNULL(?,ext_code),fio=?,inn=? WHERE id=?",
                                    Id(iduser), Id(idroom), ext_code, fio, inn, idemployee);
                            if (getResultCode() == MyVar.Result.Ok) this.idemployee = idemployee;
                        }
                    });
                }

                // API: по внешнему коду изменяется или добавляется
                SetData(String ext_code, String fio, String inn) {
                    Run(() -> {
                        idemployee = IntValue("SELECT id FROM tbl_wh_employee WHERE ext_code=?", ext_code);
                        if (idemployee < 0) {
                            idemployee = Insert("INSERT INTO tbl_wh_employee (idstatus,ext_code,fio,inn) VALUES (" + StatusEmployeeWork + ",?,?,?)",
                                    ext_code, fio, inn);
                        } else {
                            Exec("UPDATE tbl_wh_employee SET fio=?,inn=? WHERE id=?", fio, inn, idemployee);
                        }
                    });
                }
            }

            static void Delete(int idemployee) throws Exception {
                Exec("DELETE FROM tbl_wh_employee WHERE id=?", idemployee);
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,fio FROM tbl_wh_employee WHERE deleted=0 ORDER BY fio");
            }
        }

        // Типы цен
        static class Price {
            static class GetData extends Res {
                String row_code = "", row_name = "", row_shortname = "";
                GetData(int idprice) {
                    Run(() -> ReadRow(this, "SELECT code,name,shortname FROM tbl_wh_price WHERE id=?", rs -> {
                        row_code = rs.getString(1);
                        row_name = rs.getString(2);
                        row_shortname = rs.getString(3);
                    }, idprice));
                }
            }

            // 0 - новый тип цены, >0 - изменение; встроенные (inner=1) не изменяются
            static class SetData extends Res {
                SetData(int idprice, String code, String name, String shortname) {
                    Run(() -> {
                        if (idprice == 0) {
                            Exec("INSERT INTO tbl_wh_price (code,inner,name,shortname) VALUES (?,0,?,?)", code, name, shortname);
                        } else if (!Inner(this, "SELECT inner FROM tbl_wh_price WHERE id=?", idprice)) {
                            Change(this, "UPDATE tbl_wh_price SET code=?,name=?,shortname=? WHERE id=?", code, name, shortname, idprice);
                        }
                    });
                }
            }

            static void Delete(int idprice) throws Exception {
                Exec("DELETE FROM tbl_wh_price WHERE id=?", idprice);
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name,inner FROM tbl_wh_price WHERE deleted=0 ORDER BY id");
            }

            // Цена товара по коду типа цены в помещении; idroom <= 0 - первое помещение с ценой; нет цены - -1
            static double GetGoodsPriceByRoom(String priceCode, int idroom, int idgoods) throws Exception {
                Object price = Value("SELECT gp.price FROM tbl_wh_goods_price gp JOIN tbl_wh_price p ON p.id=gp.idprice " +
                        "WHERE p.code=? AND gp.idgoods=? AND (?<=0 OR gp.idroom=?) AND gp.deleted=0 ORDER BY gp.idroom LIMIT 1",
                        priceCode, idgoods, idroom, idroom);
                return price == null ? -1 : ((Number) price).doubleValue();
            }
        }

        static class GoodsGroup {
            // Название группы; корень (id <= 0) - "Все товары", нет группы - ""
            static String GetName(int idgoodsgroup) throws Exception {
                if (idgoodsgroup <= 0) return "Все товары";
                Object name = Value("SELECT name FROM tbl_wh_goods_group WHERE id=?", idgoodsgroup);
                return name == null ? "" : name.toString();
            }

            static class GetData extends Res {
                String row_ext_code = null, row_name = "";
                GetData(int idgoodsgroup) {
                    Run(() -> ReadRow(this, "SELECT ext_code,name FROM tbl_wh_goods_group WHERE id=?", rs -> {
                        row_ext_code = rs.getString(1);
                        row_name = rs.getString(2);
                    }, idgoodsgroup));
                }
            }

            // 0 - новая группа в parentidgroup (<= 0 - верхний уровень), >0 - новое название
            static class SetData extends Res {
                SetData(int idgoodsgroup, int parentidgroup, String name) {
                    Run(() -> {
                        if (idgoodsgroup == 0) {
                            Exec("INSERT INTO tbl_wh_goods_group (parentidgroup,name) VALUES (?,?)", Id(parentidgroup), name);
                        } else {
                            Change(this, "UPDATE tbl_wh_goods_group SET name=? WHERE id=?", name, idgoodsgroup);
                        }
                    });
                }
            }

            // Группа с подгруппами или товарами не удаляется: код 2
            static class Delete extends Res {
                Delete(int idgoodsgroup) {
                    Run(() -> {
                        try {
                            Change(this, "DELETE FROM tbl_wh_goods_group WHERE id=?", idgoodsgroup);
                        } catch (SQLException ex) {
                            if (ex.getMessage() == null || !ex.getMessage().contains("SQLITE_CONSTRAINT")) throw ex;
                            setResult(MyVar.Result.Msg, MyVar.Mess.SQL.DeleteRecUse);
                        }
                    });
                }
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name FROM tbl_wh_goods_group WHERE deleted=0 ORDER BY name");
            }

            // API: по внешнему коду изменяется или добавляется; родитель по внешнему коду ("" или неизвестный - верхний уровень)
            static class SetDataFromApi extends Res {
                SetDataFromApi(String ext_code, String parent_ext_code, String name) {
                    Run(() -> {
                        Integer parent = Id(IntValue("SELECT id FROM tbl_wh_goods_group WHERE ext_code=?", parent_ext_code));
                        if (Exec("UPDATE tbl_wh_goods_group SET parentidgroup=?,name=? WHERE ext_code=?", parent, name, ext_code) == 0) {
                            Exec("INSERT INTO tbl_wh_goods_group (ext_code,parentidgroup,name) VALUES (?,?,?)", ext_code, parent, name);
                        }
                    });
                }
            }
        }

        static class GoodsType {
            static class GetData extends Res {
                int idroom = -1;
                boolean active, weight, egais, chz, mark, excise, service;
                String code = "", name = "";
                int bar_prefix = 0;
                GetData(int idgoodstype) {
                    Run(() -> ReadRow(this, "SELECT idroom,active,code,name,weight,egais,chz,mark,excise,service,bar_prefix " +
                            "FROM tbl_wh_goods_type WHERE id=?", rs -> {
                        idroom = Id(rs, 1);
                        active = rs.getInt(2) != 0;
                        code = rs.getString(3);
                        name = rs.getString(4);
                        weight = rs.getInt(5) != 0;
                        egais = rs.getInt(6) != 0;
                        chz = rs.getInt(7) != 0;
                        mark = rs.getInt(8) != 0;
                        excise = rs.getInt(9) != 0;
                        service = rs.getInt(10) != 0;
                        bar_prefix = rs.getInt(11);
                    }, idgoodstype));
                }
            }

            // 0 - новый тип, >0 - изменение; chz хранит код товарной группы: отмеченный флаг сохраняет прежний код (новый - 1)
            static class SetData extends Res {
                SetData(int idgoodstype, int idroom, boolean active, String code, String name, boolean weight, boolean egais, boolean chz,
                        boolean mark, boolean excise, boolean service, int bar_prefix) {
                    Run(() -> {
                        if (idgoodstype == 0) {
                            Exec("INSERT INTO tbl_wh_goods_type (inner,active,code,name,idroom,weight,egais,chz,mark,excise,service,bar_prefix) " +
                                    "VALUES (0,?,?,?,?,?,?,?,?,?,?,?)", active, code, name, Id(idroom), weight, egais, chz, mark, excise, service, bar_prefix);
                        } else {
                            Change(this, "UPDATE tbl_wh_goods_type SET active=?,code=?,name=?,idroom=?,weight=?,egais=?," +
                                    "chz=CASE WHEN ? THEN (CASE WHEN chz<>0 THEN chz ELSE 1 END) ELSE 0 END," +
                                    "mark=?,excise=?,service=?,bar_prefix=? WHERE id=?",
                                    active, code, name, Id(idroom), weight, egais, chz, mark, excise, service, bar_prefix, idgoodstype);
                        }
                    });
                }
            }

            static void Delete(int id) throws Exception {
                Exec("DELETE FROM tbl_wh_goods_type WHERE id=?", id);
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name,inner FROM tbl_wh_goods_type WHERE deleted=0 ORDER BY name");
            }
        }

        // ---- Stock B: Goods, OperType, Oper ----

        static class Goods {
            static int GetIDGoodsByBarcode(String barcode) throws Exception { return -1; }
            static ResultSet GetGoodsGroupForShow(int idgoodsgroup) throws Exception { return null; }
            static ResultSet GetListForShow(int idgoodsgroup, String where) throws Exception { return null; }
            static class GetData extends Res {
                String row_ext_code = "", row_unit_okei = "", row_article = "", row_name = "";
                int row_idgoodstype = -1;
                GetData(int idgoods) { }
            }
            static class SetData extends Res {
                private int idgoods = -1;
                int getIDGoods() { return idgoods; }
                SetData(int idgoods, int idgoodstype, int idgoodsgroup, String unit_okei, String article, String name) { }
            }
            static class Delete extends Res {
                Delete(int idgoods) { }
                Delete(String[] extCodes) { }
            }
            static ResultSet GetList(int deleted, int idroom, int idsection, int time_changed_with, int start_with_idgoods) throws Exception { return null; }
            static double GetRest(int idsection, int idgoods) throws Exception { return 0; }
            static class SetDataFromApi extends Res {
                private int idgoods = -1;
                int getIDGoods() { return idgoods; }
                SetDataFromApi(String ext_code, String group_ext_code, String type, String okei, String name, String article) { }
            }
            static class Barcode {
                static ResultSet GetList(int idgoods) throws Exception { return null; }
                static class SetDataFromApi extends Res {
                    SetDataFromApi(int idgoods, String[] barcodes) { }
                }
            }
            static class Price {
                static class SetDataFromApi extends Res {
                    SetDataFromApi(int idroom, int idgoods, double price_zakup, double price_rozn_min, double price_rozn) { }
                }
            }
            static class Quan {
                static class SetDataFromApi extends Res {
                    SetDataFromApi(int idsection, int idgoods, double quan) { }
                }
            }
        }

        static class OperType {
            static class GetData extends Res {
                int idprice = -1, idclienttype = -1, type = 1, money_type = 1;
                String code = "", name = "";
                boolean active, price_choice, use_exnumber, room_sectionto_all, show_tn;
                int reserve_quan_sectionfrom, reserve_quan_sectionto, route_quan_sectionfrom, route_quan_sectionto, route_money_my;
                GetData(int idopertype) { }
            }
            static class SetData extends Res {
                SetData(int idopertype, String code, String name, int type, boolean active, int idprice, boolean price_choice, int idclienttype,
                        boolean use_exnumber, boolean room_sectionto_all, boolean show_tn, int reserve_quan_sectionfrom, int reserve_quan_sectionto,
                        int route_quan_sectionfrom, int route_quan_sectionto, int money_type, int route_money_my) { }
            }
            static void Delete(int id) throws Exception { }
            static ResultSet GetForSelect() throws Exception { return null; }
        }

        static class Oper {
            static ResultSet GetList(String type_code, String status_code, int idemployee) throws Exception { return null; }
            static class Get extends Res {
                int row_idprice = -1, row_idemployee = -1;
                String row_date = "", row_time = "", row_exnumber = "", row_status_code = "", row_comment = "";
                Get(int idoper) { }
            }
            static class Create extends Res {
                private int id = -1;
                int getResultID() { return id; }
                Create(String type_code, int idprice, int idemployee, int idclientmy, int idclient, int idsectionfrom, int idsectionto,
                       String exnumber, String comment) { }
            }
            static class Update extends Res {
                Update(int idoper, int idemployee, String exnumber, String comment, String status_code) { }
            }
            static class Det {
                static class InfoTotalQuanSum extends Res {
                    int row_count = 0;
                    double row_quan = 0, row_sum = 0;
                    InfoTotalQuanSum(int idoper) { }
                }
                static ResultSet List(int idoper, int idgoods, int limit, String sorting, String sorting_field) throws Exception { return null; }
                static class Get extends Res {
                    int row_id = -1, row_idgoods = -1;
                    String row_goods_ext_code = "";
                    double row_quan, row_price, row_disc_pct, row_disc_sum;
                    String row_marks = "[]";
                    Get(int idoper, int iddet) { }
                }
                static class Add extends Res {
                    private int id = -1;
                    int getResultID() { return id; }
                    Add(int idoper, int idgoods, double quan, double price, double disc_pct, double disc_sum) { }
                }
                static class Upd extends Res {
                    Upd(int idoper, int iddet, String quan, boolean quanAdd, double price, double disc_pct, double disc_sum) { }
                }
                static class Del extends Res {
                    Del(int idoper, int iddet) { }
                }
                static class Mark {
                    static ResultSet List(int idoper, int iddet) throws Exception { return null; }
                    static class Add extends Res {
                        Add(int idoper, int iddet, String mark) { }
                    }
                    static void Del(int idoper, int iddet, String mark) throws Exception { }
                }
            }
            static class ForJson {
                static ResultSet GetForSelectBodyMarks(int iddet) throws Exception { return null; }
            }
            static class Status {
                static ResultSet GetList(String type_code) throws Exception { return null; }
            }
        }
    }

    // ==== RETAIL ====

    static class Retail {

        // Условие " AND cond" с параметром, если значение задано (число > 0 или непустая строка)
        private static String And(java.util.List<Object> params, String cond, Object value) {
            if (value instanceof Integer ? (Integer) value <= 0 : value == null || value.toString().trim().equals("")) return "";
            params.add(value instanceof String ? ((String) value).trim() : value);
            return " AND " + cond;
        }

        // Фильтры выгрузки API: deleted (-1 все, 1 удалённые, 0 живые) и время изменения, по записям всех псевдонимов
        private static String SyncFilter(java.util.List<Object> params, int deleted, int time_changed_with, String... aliases) {
            String del = "", time = "";
            for (String alias : aliases) {
                del += (del.equals("") ? "" : " OR ") + alias + ".deleted=1";
                time += (time.equals("") ? "" : " OR ") + alias + ".timestamp>=?";
            }
            String where = deleted == 1 ? " AND (" + del + ")" : deleted == 0 ? " AND NOT (" + del + ")" : "";
            if (time_changed_with >= 0) {
                where += " AND (" + time + ")";
                for (String alias : aliases) params.add(time_changed_with);
            }
            return where;
        }

        static class Cashier {

            // Столбцы в порядке таблицы (oper_manage перед oper_fill)
            private static final String COLS = "idemployee,name,authbarcode,right_cashin,right_cashout,right_cashshow,right_price," +
                    "right_cancel,right_delete,right_return,right_settings,right_xreport,right_zreport,right_oper_manage,right_oper_fill";

            static class GetData extends Res {
                int row_idemployee = -1;
                String row_name = "", row_authbarcode = "";
                boolean row_right_cashin, row_right_cashout, row_right_cashshow, row_right_price, row_right_cancel, row_right_delete,
                        row_right_return, row_right_settings, row_right_xreport, row_right_zreport, row_right_oper_fill, row_right_oper_manage;

                GetData(int idcashier) {
                    Run(() -> {
                        try (ResultSet rs = Query("SELECT " + COLS + " FROM tbl_rtl_cashier WHERE id=?", idcashier)) {
                            if (!rs.next()) {
                                setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                                return;
                            }
                            row_idemployee = rs.getInt(1);
                            row_name = rs.getString(2);
                            row_authbarcode = rs.getString(3);
                            row_right_cashin = rs.getInt(4) == 1;
                            row_right_cashout = rs.getInt(5) == 1;
                            row_right_cashshow = rs.getInt(6) == 1;
                            row_right_price = rs.getInt(7) == 1;
                            row_right_cancel = rs.getInt(8) == 1;
                            row_right_delete = rs.getInt(9) == 1;
                            row_right_return = rs.getInt(10) == 1;
                            row_right_settings = rs.getInt(11) == 1;
                            row_right_xreport = rs.getInt(12) == 1;
                            row_right_zreport = rs.getInt(13) == 1;
                            row_right_oper_manage = rs.getInt(14) == 1;
                            row_right_oper_fill = rs.getInt(15) == 1;
                        }
                    });
                }
            }

            /**
             * 0 - new cashier, >0 - change (web: plain new password, "" keeps the old one);
             * -1 - API loading: insert or update by idemployee, the password is stored as sent.
             */
            static class SetData extends Res {
                private int idcashier = -1;
                int getResultIDCashier() { return idcashier; }

                SetData(int idcashier, int idemployee, String name, String pass, String authbarcode, boolean right_cashin, boolean right_cashout,
                        boolean right_cashshow, boolean right_price, boolean right_cancel, boolean right_delete, boolean right_return,
                        boolean right_settings, boolean right_xreport, boolean right_zreport, boolean right_oper_fill, boolean right_oper_manage) {
                    Run(() -> {
                        if (idemployee <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите сотрудника");
                            return;
                        }
                        String pwd = pass == null ? "" : pass;
                        // значения COLS и последним pass
                        Object[] row = {idemployee, name, authbarcode == null ? "" : authbarcode, right_cashin, right_cashout, right_cashshow,
                                right_price, right_cancel, right_delete, right_return, right_settings, right_xreport, right_zreport,
                                right_oper_manage, right_oper_fill, idcashier == -1 ? pwd : General.Md5(pwd)};
                        String insert = "INSERT INTO tbl_rtl_cashier (" + COLS + ",pass) VALUES (?" + ",?".repeat(15) + ")";
                        if (idcashier == -1) {
                            Exec(insert + " ON CONFLICT(idemployee) DO UPDATE SET " + (COLS + ",pass").replaceAll("(\\w+)", "$1=excluded.$1"), row);
                            this.idcashier = IntValue("SELECT id FROM tbl_rtl_cashier WHERE idemployee=?", idemployee);
                            return;
                        }
                        if (IntValue("SELECT id FROM tbl_rtl_cashier WHERE idemployee=? AND id<>?", idemployee, idcashier) > 0) {
                            setResult(MyVar.Result.Msg, "У выбранного сотрудника уже есть кассир");
                            return;
                        }
                        if (idcashier == 0) {
                            this.idcashier = Insert(insert, row);
                            return;
                        }
                        // пустой пароль не меняется
                        if (pwd.equals("")) row[15] = null;
                        Object[] args = java.util.Arrays.copyOf(row, 17);
                        args[16] = idcashier;
                        if (Exec("UPDATE tbl_rtl_cashier SET " + COLS.replaceAll("(\\w+)", "$1=?") + ",pass=COALESCE(?,pass) WHERE id=?", args) == 0) {
                            setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            return;
                        }
                        this.idcashier = idcashier;
                    });
                }
            }

            static void Delete(int idcashier) throws Exception {
                Exec("DELETE FROM tbl_rtl_cashier WHERE id=?", idcashier);
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name FROM tbl_rtl_cashier WHERE deleted=0 ORDER BY name");
            }

            // Кассиры для IM-Кассы; удалён, если удалён кассир или его сотрудник
            static ResultSet List(int deleted, int time_changed_with) throws Exception {
                java.util.List<Object> params = new java.util.ArrayList<>();
                String where = SyncFilter(params, deleted, time_changed_with, "c", "e");
                return Query("SELECT c.deleted,e.deleted,c.id,c.idemployee,c.pass,c.authbarcode,COALESCE(NULLIF(e.fio,''),c.name),e.inn," +
                        "c.right_cashin,c.right_cashout,c.right_cashshow,c.right_price,c.right_cancel,c.right_delete,c.right_return," +
                        "c.right_settings,c.right_xreport,c.right_zreport,c.right_oper_fill,c.right_oper_manage " +
                        "FROM tbl_rtl_cashier c JOIN tbl_wh_employee e ON e.id=c.idemployee WHERE 1=1" + where + " ORDER BY c.id", params.toArray());
            }

            // Полная синхронизация: кассиры из списка живые, остальные удалены (null в списке пропускается)
            static void SetSelDelete(Integer[] idcashiers) throws Exception {
                java.util.List<Object> ids = new java.util.ArrayList<>();
                for (Integer id : idcashiers) if (id != null) ids.add(id);
                String in = "IN (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
                Exec("UPDATE tbl_rtl_cashier SET deleted=1 WHERE deleted=0 AND id NOT " + in, ids.toArray());
                Exec("UPDATE tbl_rtl_cashier SET deleted=0 WHERE deleted=1 AND id " + in, ids.toArray());
            }

            static boolean CheckExist(int idcashier) throws Exception {
                return Value("SELECT id FROM tbl_rtl_cashier WHERE id=?", idcashier) != null;
            }
        }

        /**
         * Quick-key templates and their keys. A single key is deleted softly (deleted=1), so the
         * cash desk learns of it through List; saving the key again revives it.
         */
        static class QuickKeys {

            static ResultSet GetKeys(int idqkeys) throws Exception {
                return Query("SELECT number,name,value FROM tbl_rtl_quick_keys_det WHERE idqkeys=? AND deleted=0 ORDER BY number", idqkeys);
            }

            static class GetDataKeys extends Res {
                String row_name = "";

                GetDataKeys(int idqkeys) {
                    Run(() -> {
                        Object name = Value("SELECT name FROM tbl_rtl_quick_keys WHERE id=?", idqkeys);
                        if (name == null) setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                        else row_name = name.toString();
                    });
                }
            }

            static class GetDataKey extends Res {
                String row_name = "", row_value = "";

                GetDataKey(int idqkeys, int number) {
                    Run(() -> {
                        try (ResultSet rs = Query("SELECT name,value FROM tbl_rtl_quick_keys_det WHERE idqkeys=? AND number=? AND deleted=0", idqkeys, number)) {
                            if (rs.next()) {
                                row_name = rs.getString(1);
                                row_value = rs.getString(2);
                            } else {
                                setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            }
                        }
                    });
                }
            }

            // 0 - новый шаблон, >0 - переименование
            static class SetDataKeys extends Res {
                private int idqkeys = -1;
                int getResultIDqkeys() { return idqkeys; }

                SetDataKeys(int idqkeys, String name) {
                    Run(() -> {
                        if (idqkeys == 0) {
                            this.idqkeys = Insert("INSERT INTO tbl_rtl_quick_keys (name) VALUES (?)", name);
                        } else if (Exec("UPDATE tbl_rtl_quick_keys SET name=? WHERE id=?", name, idqkeys) == 1) {
                            this.idqkeys = idqkeys;
                        } else {
                            setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                        }
                    });
                }
            }

            // Кнопка с пустыми названием и значением не сохраняется (страница шлёт её при каждом сохранении шаблона)
            static class SetDataKey extends Res {
                SetDataKey(int idqkeys, int number, String name, String value) {
                    Run(() -> {
                        String nm = name == null ? "" : name, val = value == null ? "" : value;
                        if (nm.equals("") && val.equals("")) return;
                        Exec("INSERT INTO tbl_rtl_quick_keys_det (idqkeys,number,name,value) VALUES (?,?,?,?) " +
                                "ON CONFLICT(idqkeys,number) DO UPDATE SET name=excluded.name, value=excluded.value, deleted=0",
                                idqkeys, number, nm, val);
                    });
                }
            }

            static class DeleteKeys extends Res {
                // Шаблон с кнопками; шаблон кассы не удаляется
                DeleteKeys(int idqkeys) {
                    Run(() -> {
                        if (Value("SELECT id FROM tbl_eq_equipment WHERE idqkeys=?", idqkeys) != null) {
                            setResult(MyVar.Result.Msg, MyVar.Mess.SQL.DeleteRecUse);
                            return;
                        }
                        Exec("DELETE FROM tbl_rtl_quick_keys_det WHERE idqkeys=?", idqkeys);
                        Exec("DELETE FROM tbl_rtl_quick_keys WHERE id=?", idqkeys);
                    });
                }

                DeleteKeys(int idqkeys, int number) {
                    Run(() -> Exec("UPDATE tbl_rtl_quick_keys_det SET deleted=1 WHERE idqkeys=? AND number=? AND deleted=0", idqkeys, number));
                }
            }

            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name FROM tbl_rtl_quick_keys WHERE deleted=0 ORDER BY name");
            }

            static ResultSet List(int deleted, int time_changed_with, int idqkeys) throws Exception {
                java.util.List<Object> params = new java.util.ArrayList<>();
                params.add(idqkeys);
                String where = SyncFilter(params, deleted, time_changed_with, "d");
                return Query("SELECT d.deleted,d.number,d.name,d.value FROM tbl_rtl_quick_keys_det d WHERE d.idqkeys=?" + where +
                        " ORDER BY d.number", params.toArray());
            }
        }

        static class Transaction {

            // Повторно присланная транзакция (тот же UNIQUE-ключ) пропускается
            static void Add(int protocol, int idequipment, int idcashier, String sno, String datetr, String timetr, int nsession, int ncheck,
                            int typecheck, int typetr, double value1, double value2, double value3, double value4, double value5,
                            String value6) throws Exception {
                Exec("INSERT INTO tbl_rtl_transaction (protocol,idequipment,idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr," +
                        "value1,value2,value3,value4,value5,value6) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING",
                        protocol, idequipment, idcashier, sno, datetr, timetr, nsession, ncheck, typecheck, typetr,
                        value1, value2, value3, value4, value5, value6 == null ? "" : value6);
            }

            static ResultSet GetTransactions() throws Exception {
                return Query("SELECT idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr,value1,value2,value3,value4,value5,value6," +
                        "status,status_cloud FROM tbl_rtl_transaction ORDER BY id");
            }

            // Транзакции чека с данным фискальным признаком
            static ResultSet List(String check_fp) throws Exception {
                return Query("SELECT t.protocol,t.typecheck,t.typetr,t.value1,t.value2,t.value3,t.value4,t.value5,t.value6 " +
                        "FROM tbl_rtl_transaction t JOIN tbl_rtl_check c ON c.id=t.idcheck WHERE c.fp=? ORDER BY t.id", check_fp);
            }

            // Необработанная транзакция
            private record Tr(int id, int idequipment, int idcashier, String sno, String datetr, String timetr, int nsession, int ncheck,
                              int typecheck, int typetr, double v1, double v2, double v3, double v4, double v5, String v6) { }

            /**
             * Turns unprocessed transactions (status 0) into shifts, checks and check lines, per KKT
             * (idequipment) + shift (nsession) + check (ncheck, typecheck), in date/time order, and
             * marks them status 1 with their idcheck. Each check is written in one SQLite transaction
             * under the DB lock; a check that fails (e.g. unknown goods) stays unprocessed for the next run.
             *
             * Коды typetr и смысл value1..value6 проектом не описаны; здесь принято простейшее прочтение:
             * typetr 1 - строка чека: value1 id товара, value2 количество, value3 цена, value4 сумма строки,
             * value5 сумма скидки, value6 код маркировки (или "");
             * typetr 2 - оплата: value1 наличными, value2 картой;
             * прочие typetr остаются только транзакциями (тоже помечаются обработанными).
             * Дата, время, кассир и СНО чека - из его первой транзакции.
             */
            static void ConvertToChecks() throws Exception {
                String nm = nmDB + "Retail.Transaction.ConvertToChecks";
                Logger.I(nm, "Старт метода");
                java.util.Map<String, java.util.List<Tr>> checks = new java.util.LinkedHashMap<>();
                try (ResultSet rs = Query("SELECT id,idequipment,idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr," +
                        "value1,value2,value3,value4,value5,value6 FROM tbl_rtl_transaction WHERE status=0 ORDER BY datetr,timetr,id")) {
                    while (rs.next()) {
                        Tr tr = new Tr(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6),
                                rs.getInt(7), rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getDouble(11), rs.getDouble(12),
                                rs.getDouble(13), rs.getDouble(14), rs.getDouble(15), rs.getString(16));
                        checks.computeIfAbsent(tr.idequipment() + "/" + tr.nsession() + "/" + tr.ncheck() + "/" + tr.typecheck(),
                                key -> new java.util.ArrayList<>()).add(tr);
                    }
                }
                for (java.util.List<Tr> trs : checks.values()) {
                    synchronized (DB.class) {
                        conn.setAutoCommit(false);
                        try {
                            ConvertCheck(trs);
                            conn.commit();
                        } catch (Exception ex) {
                            conn.rollback();
                            Logger.I(nm, "Транзакции чека не обработаны (id " + trs.get(0).id() + "): " + ex.getMessage());
                        } finally {
                            conn.setAutoCommit(true);
                        }
                    }
                }
                Logger.I(nm, "Завершение метода");
            }

            // Смена, чек и строки по транзакциям одного чека
            private static void ConvertCheck(java.util.List<Tr> trs) throws Exception {
                Tr first = trs.get(0);
                int idshift = IntValue("SELECT id FROM tbl_rtl_shift WHERE idequipment=? AND number=?", first.idequipment(), first.nsession());
                if (idshift < 0) {
                    idshift = Insert("INSERT INTO tbl_rtl_shift (idequipment,idcashier,fn,number,date,time) VALUES (?,?,'',?,?,?)",
                            first.idequipment(), first.idcashier(), first.nsession(), first.datetr(), first.timetr());
                }
                int idtype = IntValue("SELECT id FROM tbl_rtl_check_type WHERE typecheck=?", first.typecheck());
                Integer idcheck = null;
                if (idtype > 0 && trs.stream().anyMatch(tr -> tr.typetr() == 1 || tr.typetr() == 2)) {
                    idcheck = IntValue("SELECT id FROM tbl_rtl_check WHERE idshift=? AND idtype=? AND fd=?", idshift, idtype, first.ncheck());
                    if (idcheck < 0) {
                        idcheck = Insert("INSERT INTO tbl_rtl_check (idtype,idcashier,idshift,date,time,fd,sno) VALUES (?,?,?,?,?,?,?)",
                                idtype, first.idcashier(), idshift, first.datetr(), first.timetr(), first.ncheck(), first.sno());
                    }
                    for (Tr tr : trs) {
                        if (tr.typetr() == 1) {
                            Exec("INSERT INTO tbl_rtl_check_det (idcheck,idgoods,quan,price,sum,disc_sum,mark) VALUES (?,?,?,?,?,?,?)",
                                    idcheck, (int) tr.v1(), tr.v2(), tr.v3(), tr.v4(), tr.v5(), tr.v6().equals("") ? null : tr.v6());
                        } else if (tr.typetr() == 2) {
                            Exec("UPDATE tbl_rtl_check SET pay_n_f=pay_n_f+?, pay_b_f=pay_b_f+? WHERE id=?", tr.v1(), tr.v2(), idcheck);
                        }
                    }
                    Exec("UPDATE tbl_rtl_check SET sum=(SELECT TOTAL(sum) FROM tbl_rtl_check_det WHERE idcheck=?), " +
                            "sum_disc=(SELECT TOTAL(disc_sum) FROM tbl_rtl_check_det WHERE idcheck=?) WHERE id=?", idcheck, idcheck, idcheck);
                }
                for (Tr tr : trs) {
                    Exec("UPDATE tbl_rtl_transaction SET idcheck=?, status=1 WHERE id=?", idcheck, tr.id());
                }
                // Продажи (typecheck 1) и возвраты (typecheck 3) смены по её чекам: число, сумма, наличные, карта
                String set = "";
                java.util.List<Object> params = new java.util.ArrayList<>();
                String[][] totals = {{"", "COUNT(*)"}, {"_sum", "TOTAL(c.sum)"}, {"_sum_n", "TOTAL(c.pay_n_f)"}, {"_sum_b", "TOTAL(c.pay_b_f)"},
                        {"_sum_n_f", "TOTAL(c.pay_n_f)"}, {"_sum_b_f", "TOTAL(c.pay_b_f)"}};
                for (Object[] kind : new Object[][]{{"sell", 1}, {"return", 3}}) {
                    for (String[] total : totals) {
                        set += (set.equals("") ? "" : ",") + kind[0] + total[0] + "=(SELECT " + total[1] + " FROM tbl_rtl_check c " +
                                "JOIN tbl_rtl_check_type t ON t.id=c.idtype WHERE c.idshift=tbl_rtl_shift.id AND t.typecheck=?)";
                        params.add(kind[1]);
                    }
                }
                params.add(idshift);
                Exec("UPDATE tbl_rtl_shift SET " + set + " WHERE id=?", params.toArray());
            }
        }

        static class Checks {

            /**
             * Checks of one IM-Kassa (its KKTs) for the /retail/checks page. Int filters: <=0 none;
             * sno_ind: <0 none, else the code of MyVar.SNO[sno_ind]; text filters: null or "" none.
             */
            static ResultSet GetChecks(int idkassa, int idkkt, int idcashier, int idtype, int sno_ind, String date1, String date2, String time,
                                       String shift, String num, String sum) throws Exception {
                java.util.List<Object> params = new java.util.ArrayList<>();
                params.add(idkassa);
                String where = And(params, "k.id=?", idkkt) + And(params, "c.idcashier=?", idcashier) + And(params, "c.idtype=?", idtype) +
                        And(params, "c.sno=?", sno_ind >= 0 && sno_ind < MyVar.SNO.length ? MyVar.SNO[sno_ind].split(":")[0] : null) +
                        And(params, "c.date>=?", date1) + And(params, "c.date<=?", date2) + And(params, "c.time LIKE ?||'%'", time) +
                        And(params, "s.number=?", shift) + And(params, "c.fd=?", num) + And(params, "c.sum=?", sum);
                return Query("SELECT ca.name,ka.name,k.name,s.number,t.name,c.date,c.time,c.sno,c.fd,c.sum,c.id,c.status_cloud " +
                        "FROM tbl_rtl_check c JOIN tbl_rtl_shift s ON s.id=c.idshift JOIN tbl_eq_equipment k ON k.id=s.idequipment " +
                        "LEFT JOIN tbl_eq_equipment ka ON ka.id=k.parentideq JOIN tbl_rtl_cashier ca ON ca.id=c.idcashier " +
                        "JOIN tbl_rtl_check_type t ON t.id=c.idtype WHERE k.parentideq=?" + where + " ORDER BY c.date,c.time,c.id", params.toArray());
            }

            // Чек снова к выгрузке
            static void SetToSend(int idcheck) throws Exception {
                Exec("UPDATE tbl_rtl_check SET status_cloud=0 WHERE id=?", idcheck);
            }

            static ResultSet GetForSelectTypes() throws Exception {
                return Query("SELECT id,name FROM tbl_rtl_check_type WHERE deleted=0 ORDER BY id");
            }

            static class ForJson {
                static ResultSet GetForSelectByIdSession(int idshift) throws Exception {
                    return Query("SELECT k.kkt_identifier,t.code,COALESCE(e.ext_code,''),d.ext_code,dc.ext_code,dc.card_number," +
                            "c.date,c.time,s.number,c.fd,CAST(c.fp AS INTEGER),c.sno,c.customer_email,c.customer_phone,c.sum,c.sum_disc,c.sum_round," +
                            "c.pay_n_f,c.pay_n_a,c.pay_n_pr,c.pay_n_ok,c.pay_b_f,c.pay_b_a,c.pay_b_pr,c.pay_b_ok,c.pay_k,c.id " +
                            "FROM tbl_rtl_check c JOIN tbl_rtl_shift s ON s.id=c.idshift JOIN tbl_eq_equipment k ON k.id=s.idequipment " +
                            "JOIN tbl_rtl_check_type t ON t.id=c.idtype JOIN tbl_rtl_cashier ca ON ca.id=c.idcashier " +
                            "JOIN tbl_wh_employee e ON e.id=ca.idemployee LEFT JOIN tbl_dsc_discount d ON d.id=c.iddiscount " +
                            "LEFT JOIN tbl_dsc_card dc ON dc.id=c.iddisccard WHERE c.idshift=? ORDER BY c.id", idshift);
                }

                static ResultSet GetForSelectPositions(int idcheck) throws Exception {
                    return Query("SELECT COALESCE(g.ext_code,''),d.price,d.quan,d.sum,d.disc_pr,d.disc_sum,d.points,d.mark,d.egais_fb " +
                            "FROM tbl_rtl_check_det d JOIN tbl_wh_goods g ON g.id=d.idgoods WHERE d.idcheck=? ORDER BY d.id", idcheck);
                }
            }
        }

        static class Shifts {
            // Смены с даты: столбцы tbl_rtl_shift, после id - имя и идентификатор ККТ, внешний код кассира
            static ResultSet GetForSelectDateFrom(String date_from) throws Exception {
                String sums = "sum,sum_n,sum_b,sum_n_f,sum_n_a,sum_n_pr,sum_n_ok,sum_b_f,sum_b_a,sum_b_pr,sum_b_ok,sum_k";
                return Query("SELECT s.id,k.name,k.kkt_identifier,e.ext_code,CAST(s.fn AS INTEGER),s.number,s.date,s.time,s.fd," +
                        "s.sell," + sums.replaceAll("(\\w+)", "s.sell_$1") + ",s.return," + sums.replaceAll("(\\w+)", "s.return_$1") + "," +
                        "s.cash_in,s.cash_in_sum,s.cash_out,s.cash_out_sum,s.delete_pos,s.delete_pos_sum,s.cancel,s.cancel_sum,s.xreport " +
                        "FROM tbl_rtl_shift s JOIN tbl_eq_equipment k ON k.id=s.idequipment JOIN tbl_rtl_cashier ca ON ca.id=s.idcashier " +
                        "JOIN tbl_wh_employee e ON e.id=ca.idemployee WHERE s.date>=? ORDER BY s.date,s.time,s.id", date_from);
            }
        }
    }

    // ==== EQUIPMENT, DISCOUNT, EGAIS ====

    static class Equipment {
        static class Get extends Res {
            int row_parentideq = -1, row_idroom = -1, row_idsection = -1, row_idprice = -1;
            String row_name = "", row_typecode = "", row_kkt_sno = "", row_kkt_identifier = "";
            boolean row_active, row_kassa_delete_my_prices, row_kassa_control_quan, row_kassa_control_mark, row_kkt_send_code;
            int row_kassa_mode_round, row_kkt_ffd, row_kassa_number, row_kkt_lu, row_com_port, row_com_speed, row_kkt_number, row_idqkeys = -1;
            Get(int idequipment) { }
        }
        static int GetIDRoomFromParentIDeq(int parentideq) throws Exception { return -1; }
        static class SetData extends Res {
            private int idequipment = -1;
            int getIDEquipment() { return idequipment; }
            SetData(int idequipment, int parentideq, String typecode, String name, boolean active, int idroom, int idsection, int idprice,
                    int kassa_number, int kassa_mode_round, boolean kassa_delete_my_prices, boolean kassa_control_quan, boolean kassa_control_mark,
                    String kkt_sno, int kkt_ffd, int kkt_lu, boolean kkt_send_code, int com_port, int com_speed, int pathtype, String ftpserver,
                    String ftplogin, String ftppass, String path, String fileoutflag, String fileout, String fileinflag, String filein,
                    boolean autounload, int idvalue, int idgoodstype, int idgoodsgroup, boolean unloadallgoods, String settings,
                    String kkt_identifier, int kkt_number, int idqkeys) { }
        }
        static void Delete(int idequipment) throws Exception { }
        static ResultSet GetForSelect() throws Exception { return null; }
        static ResultSet GetForSelect(int idparent) throws Exception { return null; }
        static ResultSet GetForSelectIMKassa() throws Exception { return null; }
        static ResultSet List(String typecode) throws Exception { return null; }
        static class IMKassaSett extends Res {
            int getIDEquipment() { return -1; }
            int getIDRoom() { return -1; }
            int getIDSection() { return -1; }
            int getIDPrice() { return -1; }
            int getIDQkeys() { return -1; }
            int getLastUploadGoods() { return 0; }
            int getLastUploadCashiers() { return 0; }
            int getLastUploadQuickKeys() { return 0; }
            int getLastUploadDiscounts() { return 0; }
            void setLastTimeUploadGoods(int unixTime) throws Exception { }
            void setLastTimeUploadCashiers(int unixTime) throws Exception { }
            void setLastTimeUploadQuickKeys(int unixTime) throws Exception { }
            void setLastTimeUploadDiscounts(int unixTime) throws Exception { }
            void setLastTimeUploadOptions(int unixTime) throws Exception { }
            IMKassaSett(int idequipment, int kassa_number) { }
        }
        static int GetIdIMKassaByKassaNumKktNum(int kassa_number, int kkt_number) throws Exception { return -1; }
        static class EquipmentValue {
            static ResultSet GetForSelect() throws Exception { return null; }
        }
    }

    static class Discount {
        static ResultSet List(int deleted, int time_changed_with) throws Exception { return null; }
        static ResultSet ListGoods(int iddiscount) throws Exception { return null; }
        static ResultSet ListCard(int iddiscount) throws Exception { return null; }
        static class SetDataFromApi extends Res {
            private int iddiscount = -1;
            int getIDDiscount() { return iddiscount; }
            SetDataFromApi(String ext_code, String name, int disc_value, long card_num_start, long card_num_end, String date_from) { }
        }
        static class DiscountGoods {
            static class SetDataFromApi extends Res {
                SetDataFromApi(int iddiscount, String goods_ext_code, int disc_value) { }
            }
        }
        static class DiscountCard {
            static class SetDataFromApi extends Res {
                SetDataFromApi(String ext_code, int iddiscount, long card_number, boolean active, String phone, String email, int floor, String birth) { }
            }
        }
    }

    static class Egais {
        static class Client {
            static class SetDataFromApi extends Res {
                SetDataFromApi(String client_ext_code, String clientregid, String ul) { }
            }
        }
        static class Product {
            static class SetDataFromApi extends Res {
                SetDataFromApi(String alccode, String fullname, double capacity, double alcvolume, int productvcode, String unittype,
                               String clientregid_producer, String clientregid_import, String goods_ext_code, String[] fb, String[] mark) { }
            }
            static ResultSet GetMarksByIDGoods(int idgoods) throws Exception { return null; }
            static double GetCapacity(int idgoods) throws Exception { return 0; }
        }
    }
}
