/*
 * Gives the rest of the program one shared SQLite connection and builds its reads and writes on a
 * few helpers: Query, Exec, Insert and Value, which lock on the DB class and bind their arguments
 * through Prepare. Sys.Connect has to run before anything else, because every helper uses the
 * connection it opens, along with the tables, triggers and seed data it prepares. The nested
 * classes group the SQL by module. Many single-record reads and writes are Res subclasses whose
 * constructor does the work through Res.Run, after which the caller reads the result code, the
 * text and the row_ fields. The plain static methods either return an open ResultSet, which the
 * caller has to close, or let SQLException reach the caller.
 */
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

    /**
     * Prefix for the logger names of static methods such as Sys.Connect. Res subclasses build
     * their log name from their own class name instead.
     */
    private static final String nmDB = "DB.";

    // Одно соединение на все потоки
    private static Connection conn = null;

    // Тело члена-класса
    interface Body {
        /**
         * Body of a Res subclass, passed as a lambda to Res.Run. It may throw any exception, and
         * Run turns that exception into result code 3, so the body does not need its own
         * try/catch.
         */
        void run() throws Exception;
    }

    // Чтение строки записи
    interface RowReader {
        /**
         * Called by ReadRow at most once, with the cursor already on the first row. It only reads
         * columns and must not call next() itself.
         */
        void read(ResultSet rs) throws Exception;
    }

    /**
     * Code and text of a class-style member, the same trio as InterAbstr.AbstrPage.
     */
    static class Res {

        /**
         * Starts as Ok, so a body that finishes without calling setResult reports success. Checks
         * that return early after setResult leave their message code in place.
         */
        private int result_code = MyVar.Result.Ok;
        private String result_text = "";

        /**
         * Each call overwrites both code and text, so the last call wins. Employee.SetData depends
         * on this: it reads getResultCode right after Change to see whether the update hit a row.
         */
        void setResult(int result_code, String result_text) {
            this.result_code = result_code;
            this.result_text = result_text;
        }

        int getResultCode() { return this.result_code; }
        String getResultText() { return this.result_text; }

        // Выполняет тело: исключение даёт код 3 с текстом исключения
        void Run(Body body) {
            // For a nested subclass the class name contains '$', for example
            // DB$Stock$Goods$SetData, and this turns it into the dotted form
            // DB.Stock.Goods.SetData that the log messages use.
            String nm = getClass().getName().replace('$', '.');
            Logger.I(nm, "Старт метода");
            try {
                // Statements run before an exception are not undone here, because the connection
                // commits each statement on its own. Only ConvertToChecks groups statements into
                // one transaction.
                body.run();
            } catch (Exception ex) {
                Logger.E(nm, ex.getMessage());
                // The message of the exception becomes the result text. If the exception has no
                // message, the text is null.
                setResult(MyVar.Result.Err, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
        }

        // Одна строка: есть - читается, нет - код 2 "Запись не найдена"
        void ReadRow(String sql, RowReader reader, Object... params) throws Exception {
            // Closing the ResultSet also closes its statement, because Query marks the statement
            // closeOnCompletion.
            try (ResultSet rs = Query(sql, params)) {
                // Only the first row is read. Any further rows are ignored, so the SQL is expected
                // to select by a key.
                if (rs.next()) reader.read(rs);
                else setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
            }
        }

        // Изменение или удаление записи: ни одной строки - код 2 "Запись не найдена"
        void Change(String sql, Object... params) throws Exception {
            // Exec returns the number of rows changed. Zero, for example an id that does not exist
            // or a WHERE my=1 that fails, becomes the "record not found" message instead of a
            // silent success.
            if (Exec(sql, params) == 0) setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
        }
    }

    // Запрос со связанными значениями; оператор закрывается вместе с результатом
    static synchronized ResultSet Query(String sql, Object... params) throws SQLException {
        // Each call prepares a new statement. The method is synchronized only while the query
        // runs, so reading the returned rows happens outside the lock.
        PreparedStatement ps = Prepare(sql, params);
        // With closeOnCompletion the statement closes itself when the caller closes the ResultSet.
        // The caller owns that ResultSet and must close it, or the statement stays open.
        ps.closeOnCompletion();
        // The ResultSet is returned open, and the cursor sits before the first row.
        return ps.executeQuery();
    }

    // Изменение со связанными значениями, возвращает число строк
    static synchronized int Exec(String sql, Object... params) throws SQLException {
        // The statement is closed as soon as the update count is known. The count is what Change
        // and the insert-or-update methods compare with 0 or 1.
        try (PreparedStatement ps = Prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    // Вставка, возвращает id новой строки
    static synchronized int Insert(String sql, Object... params) throws SQLException {
        // Insert is synchronized and Java monitors are reentrant, so this Exec and the rowid read
        // below happen inside one hold of the lock. Another thread's insert made through these
        // helpers cannot slip in between them.
        Exec(sql, params);
        // last_insert_rowid belongs to the connection, and there is only one connection. If the
        // statement inserted no row, SQLite leaves the previous value in place.
        return IntValue("SELECT last_insert_rowid()");
    }

    // Первое поле первой строки или null
    static synchronized Object Value(String sql, Object... params) throws SQLException {
        // Statement and result are both closed here, so the value is read before return and no
        // cursor leaks to the caller.
        try (PreparedStatement ps = Prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            // Returns null both when there is no row and when the first field is SQL NULL. Callers
            // cannot tell these two cases apart.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    // Первое поле первой строки как число, -1 если строки или значения нет
    static int IntValue(String sql, Object... params) throws SQLException {
        // Numbers come back as Integer, Long or Double depending on the driver, so the value goes
        // through Number. For example COUNT(*) = 7 gives 7, and no row or NULL gives -1.
        Object value = Value(sql, params);
        // Because -1 means "nothing", a stored value of -1 looks the same as a missing one to the
        // caller.
        return value == null ? -1 : ((Number) value).intValue();
    }

    /**
     * Builds the statement on the shared connection. This only works after Sys.Connect, otherwise
     * conn is null.
     */
    private static PreparedStatement Prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        // JDBC parameters start at 1, so params[0] fills the first '?'. The array order must match
        // the order of '?' in the text, including any '?' that come from concatenated fragments.
        for (int ind = 0; ind < params.length; ind++) {
            Object value = params[ind];
            // Booleans are stored as 1 and 0, which is what the "=1" and "<>0" checks in the
            // queries compare with. For example, true becomes 1.
            if (value instanceof Boolean) value = ((Boolean) value) ? 1 : 0;
            // Other values, including null, go to setObject unchanged. Callers pass null, for
            // example from Id(), wherever they want NULL written.
            ps.setObject(ind + 1, value);
        }
        return ps;
    }

    // Ссылка на запись: -1 и 0 ("-" в списке) дают NULL
    static Integer Id(int id) {
        // Turns a page id into a reference column value: 5 gives 5, while 0 and -1 give null, so
        // the column gets NULL instead of pointing to a record that does not exist.
        return id > 0 ? id : null;
    }

    // Ссылка из запроса: NULL даёт -1
    static int Id(ResultSet rs, int col) throws SQLException {
        // getObject is checked first because JDBC getInt returns 0 for NULL, and 0 could not be
        // told apart from a real 0.
        return rs.getObject(col) == null ? -1 : rs.getInt(col);
    }

    static void SqlExecut(String sql) throws Exception {
        Exec(sql);
    }

    /**
     * Runs the query in its constructor and keeps the open result in r. The holder has to close r,
     * and with it the statement.
     */
    static class SqlReader {
        ResultSet r;

        SqlReader(String sql) throws Exception {
            r = Query(sql);
        }
    }

    /**
     * sqlite_sequence only has rows for AUTOINCREMENT tables. seq is the largest id ever handed
     * out, not a row count, and -1 means the table has no row there.
     */
    static int getLastID(String table) throws Exception {
        return IntValue("SELECT seq FROM sqlite_sequence WHERE name=?", table);
    }

    // Экранирование текста для строки SQL в кавычках
    static String SQLReplace(String s) {
        // Doubles each single quote so the text can be placed inside '...' in SQL: it's becomes
        // it''s. null gives an empty string.
        return s == null ? "" : s.replace("'", "''");
    }


    /**
     * Start-up of the database.
     */
    static class Sys {

        /**
         * Opens the database, switches foreign keys on, creates the missing tables of every
         * module of MyVar.MyModuleDBArr, then their change triggers, then runs the seed code.
         */
        static boolean Connect() {
            // Log name, built from the nmDB prefix.
            String nm = nmDB + "Sys.Connect";
            Logger.I(nm, "Старт метода");
            boolean result = false;
            try {
                // Closes an earlier connection, so calling Connect again reconnects. Any ResultSet
                // still open from the old connection can no longer be used.
                if (conn != null) conn.close();
                // MyVar.MyPath is put directly in front of the file name, so it has to end with a
                // separator, or be empty for the working directory.
                conn = DriverManager.getConnection("jdbc:sqlite:" + MyVar.MyPath + "immagazin.db");
                // SQLite enforces foreign keys only on connections that switch them on. The
                // constraint errors that GoodsGroup.Delete catches depend on this being done for
                // every new connection.
                SqlExecut("PRAGMA foreign_keys = ON;");
                // First pass: create only the tables that sqlite_master does not list yet.
                // Existing tables are not changed, even if the module's CREATE text has changed.
                for (InterAbstr.MyModuleDB module : MyVar.MyModuleDBArr) {
                    for (String table : module.getTables()) {
                        if (Value("SELECT name FROM sqlite_master WHERE type='table' AND name=?", table) == null) {
                            Logger.I(nm, "Создание таблицы " + table);
                            SqlExecut(module.getTablesCreateCommand(table));
                        }
                    }
                }
                // Triggers are created only after every module's tables exist, so a trigger can
                // name a table that belongs to another module.
                for (InterAbstr.MyModuleDB module : MyVar.MyModuleDBArr) {
                    for (String table : module.getTables()) {
                        CreateTriggers(table, module.getTablesCreateTriggerCommand(table));
                    }
                }
                // Seed data comes last, after all tables and triggers, and runs on every Connect,
                // not only when a table has just been created.
                for (InterAbstr.MyModuleDB module : MyVar.MyModuleDBArr) {
                    for (String table : module.getTables()) {
                        module.getTablesCreateInitialData(table);
                    }
                }
                // True only if all three passes finish. Any exception stops the remaining steps
                // and is logged, and Connect returns false with the connection left open.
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
            // An empty command means the table has no timestamp triggers.
            if (command.equals("")) return;
            // The limit -1 keeps a trailing empty part, so "id;" gives ["id", ""] and parts[1]
            // exists. The text must contain ';', because without one parts[1] throws.
            String[] parts = command.split(";", -1);
            String where = "";
            // Builds the row match from the key list. For example "idgoods,idsection" gives
            // "idgoods = NEW.idgoods AND idsection = NEW.idsection".
            for (String key : parts[0].split(",")) {
                where += (where.equals("") ? "" : " AND ") + key + " = NEW." + key;
            }
            // Both triggers share this body. It sets timestamp to the current Unix time in seconds
            // on the row just written, found again through its key columns. The sync lists later
            // compare this column with timestamp>=?.
            String body = " FOR EACH ROW BEGIN UPDATE " + table +
                    " SET timestamp = CAST(strftime('%s','now') AS INTEGER) WHERE " + where + "; END;";
            // IF NOT EXISTS lets Connect run again without error. An existing trigger is kept as
            // it is, even if the module's command has changed.
            SqlExecut("CREATE TRIGGER IF NOT EXISTS tr_" + table + "_ins AFTER INSERT ON " + table + body);
            // The update trigger fires only when a tracked column changes. For example
            // "id;name,price" gives AFTER UPDATE OF name,price. An empty second part creates no
            // update trigger.
            if (!parts[1].equals("")) {
                SqlExecut("CREATE TRIGGER IF NOT EXISTS tr_" + table + "_upd AFTER UPDATE OF " + parts[1] + " ON " + table + body);
            }
        }
    }


    /**
     * Core module: options, users, statistics and the history of cloud requests.
     */
    static class Osn {

        static class Option {

            // Значение опции; отсутствующая опция добавляется со значением по умолчанию
            static class GetData extends Res {
                /**
                 * The option value read or created by the constructor. It is "" until then.
                 */
                String rowValue = "";

                /**
                 * The result of Run is left as Ok when the option is missing, because the default
                 * is then returned as the value.
                 */
                GetData(String name, String defaultValue) {
                    Run(() -> {
                        Object value = Value("SELECT value FROM tbl_osn_option WHERE name=?", name);
                        if (value == null) {
                            rowValue = defaultValue == null ? "" : defaultValue;
                            // Stores the default so later reads find a row. An empty name is not
                            // stored, and a null default is stored as "".
                            if (!name.equals("")) Exec("INSERT INTO tbl_osn_option (name,value) VALUES (?,?)", name, rowValue);
                        } else {
                            // The stored value goes through toString, so a number in the column
                            // comes back as its text.
                            rowValue = value.toString();
                        }
                    });
                }
            }

            static class SetData extends Res {
                SetData(String name, String value) {
                    // An upsert: it inserts, or on an existing name replaces only the value.
                    // SQLite accepts ON CONFLICT(name) only when name has a UNIQUE constraint or
                    // index. null is stored as "".
                    Run(() -> Exec("INSERT INTO tbl_osn_option (name,value) VALUES (?,?) " +
                            "ON CONFLICT(name) DO UPDATE SET value=excluded.value", name, value == null ? "" : value));
                }
            }

            static ResultSet GetForSelect() throws Exception {
                // Option names in alphabetical order, for a choice list.
                return Query("SELECT name FROM tbl_osn_option ORDER BY name");
            }
        }

        static class User {

            /**
             * Login and module list of one user. A missing id gives code 2.
             */
            static class GetData extends Res {
                String rowLogin = "";
                String rowAvailableModules = "";

                /**
                 * The user is read by id, with no check on the deleted flag.
                 */
                GetData(int iduser) {
                    Run(() -> {
                        ReadRow("SELECT login,available_modules FROM tbl_osn_user WHERE id=?", rs -> {
                            rowLogin = rs.getString(1);
                            rowAvailableModules = rs.getString(2);
                        }, iduser);
                    });
                }
            }

            // 0 - новый пользователь, >0 - изменение; пустой пароль при изменении не меняется
            static class SetData extends Res {
                /**
                 * An iduser below 0 runs no statement and leaves the result Ok.
                 */
                SetData(int iduser, String login, String pass, String available_modules) {
                    Run(() -> {
                        // A new user starts with an empty authdata, so no token matches them until
                        // SetNewAuthdata. The password goes through General.Md5, with null treated
                        // as "".
                        if (iduser == 0) {
                            Exec("INSERT INTO tbl_osn_user (login,pass,available_modules,authdata) VALUES (?,?,?,'')",
                                    login, General.Md5(pass == null ? "" : pass), available_modules);
                        } else if (iduser > 0) {
                            // Login and modules are written first and the password separately, so
                            // that an empty password leaves the stored hash untouched. A missing
                            // id changes no row and reports no message.
                            Exec("UPDATE tbl_osn_user SET login=?, available_modules=? WHERE id=?", login, available_modules, iduser);
                            if (pass != null && !pass.equals("")) {
                                Exec("UPDATE tbl_osn_user SET pass=? WHERE id=?", General.Md5(pass), iduser);
                            }
                        }
                    });
                }
            }

            /**
             * Removes the row, while GetForSelect hides only rows with deleted=1.
             */
            static void Delete(int iduser) throws Exception {
                Exec("DELETE FROM tbl_osn_user WHERE id=?", iduser);
            }

            static ResultSet GetForSelect() throws Exception {
                // Users that are not deleted, in id order: id and login.
                return Query("SELECT id,login FROM tbl_osn_user WHERE deleted=0 ORDER BY id");
            }

            /**
             * Clears the token of every user holding it. A null or empty token returns at once
             * without touching any row.
             */
            static void ClearAuthdata(String authdata) throws Exception {
                if (authdata == null || authdata.equals("")) return;
                Exec("UPDATE tbl_osn_user SET authdata='' WHERE authdata=?", authdata);
            }

            /**
             * Null or empty never matches, because users without a session hold '' and would
             * otherwise be found.
             */
            static boolean SearchByAuthdata(String authdata) throws Exception {
                if (authdata == null || authdata.equals("")) return false;
                return Value("SELECT id FROM tbl_osn_user WHERE authdata=?", authdata) != null;
            }

            static boolean CheckPass(int iduser, String pass) throws Exception {
                // The same hash is bound twice: once as it is, and once through ltrim inside SQL.
                // For example a hash starting with "00ab" also matches a stored "ab".
                String hash = General.Md5(pass == null ? "" : pass);
                // пароль, сохранённый прежде без ведущих нулей хеша, тоже подходит
                return Value("SELECT id FROM tbl_osn_user WHERE id=? AND pass IN (?,ltrim(?,'0'))", iduser, hash, hash) != null;
            }

            static String SetNewAuthdata(int iduser) throws Exception {
                // A random UUID, for example 36 characters with hyphens, becomes the user's new
                // session token and replaces any previous one.
                String authdata = UUID.randomUUID().toString();
                Exec("UPDATE tbl_osn_user SET authdata=? WHERE id=?", authdata, iduser);
                // Records the login in the Login.LastUser option. This is an UPDATE only, so
                // nothing changes unless that option row already exists.
                Exec("UPDATE tbl_osn_option SET value=(SELECT login FROM tbl_osn_user WHERE id=?) WHERE name='Login.LastUser'", iduser);
                return authdata;
            }

            // Пользователь по токену; не найден - код 2
            static class GetDataByAuthdata extends Res {
                /**
                 * Filled from the row found by the token. Both stay "" when no row is found.
                 */
                private String available_modules = "";
                private String name = "";

                String getAvailableModules() { return available_modules; }
                String getName() { return name; }

                GetDataByAuthdata(String authdata) {
                    Run(() -> {
                        // authdata<>'' keeps an empty token from matching the users who have no
                        // session.
                        ReadRow("SELECT available_modules,login FROM tbl_osn_user WHERE authdata=? AND authdata<>''", rs -> {
                            available_modules = rs.getString(1);
                            name = rs.getString(2);
                        }, authdata);
                    });
                }
            }
        }

        static class Info {
            /**
             * The counted column and the table are put into the SQL as text and are not bound.
             * Only the deleted flag is bound, as 1 or 0.
             */
            static int CountRecs(String table, String keyColumn, boolean deleted) throws Exception {
                return IntValue("SELECT COUNT(" + keyColumn + ") FROM " + table + " WHERE deleted=?", deleted ? 1 : 0);
            }
        }

        /**
         * Requests from the cloud. status: 1 received, 2 processing, 3 processed, 4 sent,
         * 5 request error, 6 send error (sent again on the next cycle).
         */
        static class ApiHistory {

            /**
             * Indexed by the status number: StatusDesc[4] is the text for status 4. Index 0 is
             * only filler, and a status above 6 would throw ArrayIndexOutOfBounds.
             */
            private static final String[] StatusDesc = {"", "Получен", "В обработке", "Обработан", "Отправлен", "Ошибка запроса", "Ошибка отправки"};
            /**
             * Colour code per status, with the same indexing as StatusDesc.
             */
            private static final int[] StatusColor = {0, 1, 1, 1, 3, 2, 2};

            /**
             * Writes the number together with its text and colour, so the three columns always
             * agree. The error text is overwritten too, "" on the success steps.
             */
            private static void SetStatus(int id, int status, String error_desc) throws Exception {
                Exec("UPDATE tbl_osn_api_history SET status=?, status_desc=?, status_color=?, error_desc=? WHERE id=?",
                        status, StatusDesc[status], StatusColor[status], error_desc, id);
            }

            /**
             * Stores a new cloud request as status 1, "received". Date and time come from
             * General.GetDateTime. Returns true when exactly one row was inserted.
             */
            static boolean QuerySave(String guid_task, String api_resource, String data_in) throws Exception {
                return Exec("INSERT INTO tbl_osn_api_history (date,time,status,status_desc,status_color,guid_task,api_resource,data_in) " +
                        "VALUES (?,?,1,?,?,?,?,?)", General.GetDateTime.GetDT(), General.GetDateTime.GetTM(),
                        StatusDesc[1], StatusColor[1], guid_task, api_resource, data_in) == 1;
            }

            // Самый старый полученный запрос
            static class GetRawQuery {
                /**
                 * Stays -1 when no request is waiting. The setters then update WHERE id=-1, which
                 * matches no row.
                 */
                private int id = -1;
                private String api_resource = "";
                private String data_in = "";
                private String guid_task = "";

                /**
                 * Only a positive id counts as found.
                 */
                boolean getDataFound() { return id > 0; }
                String getApiResource() { return api_resource; }
                String getDataIn() { return data_in; }
                String getGuidTask() { return guid_task; }

                GetRawQuery() throws Exception {
                    // Takes the lowest id with status 1, so requests are handled in the order they
                    // arrived.
                    try (ResultSet rs = Query("SELECT id,api_resource,data_in,guid_task FROM tbl_osn_api_history WHERE status=1 ORDER BY id LIMIT 1")) {
                        if (rs.next()) {
                            id = rs.getInt(1);
                            api_resource = rs.getString(2);
                            data_in = rs.getString(3);
                            guid_task = rs.getString(4);
                        }
                    }
                }

                /**
                 * Marks the request as being handled, status 2.
                 */
                void SetStatus2Processing() throws Exception { SetStatus(id, 2, ""); }
                /**
                 * Stores the reply that will later be sent to the cloud.
                 */
                void SetDataOut(String data_out) throws Exception {
                    Exec("UPDATE tbl_osn_api_history SET data_out=? WHERE id=?", data_out, id);
                }
                /**
                 * Status 3, "processed": GetQueryForSend will now pick it up.
                 */
                void SetStatus3Processed() throws Exception { SetStatus(id, 3, ""); }
                /**
                 * Despite the name, this writes status 5, "request error", together with the error
                 * text.
                 */
                void SetStatus1Error(String errorText) throws Exception { SetStatus(id, 5, errorText); }
            }

            // Самый старый обработанный и не отправленный запрос; с ошибкой отправки - после всех обработанных
            static class GetQueryForSend {
                /**
                 * guid_task stays null when nothing is found.
                 */
                private int id = -1;
                private String data_out = "";
                private String guid_task = null;

                boolean getDataFound() { return id > 0; }
                String getDataOut() { return data_out; }
                String getGuidTask() { return guid_task; }

                GetQueryForSend() throws Exception {
                    // ORDER BY status,id lists every status 3 before any status 6. For example,
                    // ids 8 (status 6) and 12 (status 3) give 12 first.
                    try (ResultSet rs = Query("SELECT id,data_out,guid_task FROM tbl_osn_api_history WHERE status IN (3,6) ORDER BY status,id LIMIT 1")) {
                        if (rs.next()) {
                            id = rs.getInt(1);
                            data_out = rs.getString(2);
                            guid_task = rs.getString(3);
                        }
                    }
                }

                /**
                 * Status 4, "sent": the final state, which DeleteOldRec later removes.
                 */
                void SetStatus4Sended() throws Exception { SetStatus(id, 4, ""); }
                /**
                 * Status 6, "send error", with the text. The request is picked up again after the
                 * fresh ones.
                 */
                void SetStatus2ErrorSend(String errorText) throws Exception { SetStatus(id, 6, errorText); }
            }

            /**
             * Newest first. The two '' columns only keep the positions the page expects, and id
             * and colour come last.
             */
            static ResultSet GetRecs() throws Exception {
                return Query("SELECT date,time,api_resource,status_desc,'','',error_desc,id,status_color " +
                        "FROM tbl_osn_api_history ORDER BY id DESC");
            }

            // Отправленные запросы старше 30 дней
            static void DeleteOldRec() throws Exception {
                // Compares the date column with the value of GetDT(-30), the date 30 days back.
                // Only sent requests, status 4, are removed.
                Exec("DELETE FROM tbl_osn_api_history WHERE status=4 AND date<?", General.GetDateTime.GetDT(-30));
            }
        }
    }


    /**
     * Price-tag templates.
     */
    static class PriceTag {
        static ResultSet GetForSelect() throws Exception {
            // Templates that are not deleted, as id and name, sorted by name.
            return Query("SELECT id,name FROM tbl_prnt_pricetag WHERE deleted=0 ORDER BY name");
        }
    }

    // ==== STOCK ====

    static class Stock {
        // Статусы по умолчанию для новых записей
        private static final String StatusClientActive = "(SELECT id FROM tbl_osn_status WHERE entity='client' AND code='active')";
        /**
         * Subqueries that look up the default status rows by entity and code. They are pasted into
         * INSERT statements, and when the status row is missing they give NULL.
         */
        private static final String StatusEmployeeWork = "(SELECT id FROM tbl_osn_status WHERE entity='employee' AND code='work')";

        // Встроенная запись (флаг = 1) не изменяется: код 2
        private static boolean Inner(Res res, String sql, int id) throws Exception {
            // IntValue returns -1 for a missing record, so an unknown id is not treated as
            // built-in. The caller's Change then reports it as not found.
            if (IntValue(sql, id) != 1) return false;
            // Sets code 2 on the caller's Res, so the caller has to skip its own update when this
            // returns true.
            res.setResult(MyVar.Result.Msg, MyVar.Mess.Warn.InnerRecUpd);
            return true;
        }

        /**
         * Counterparties in tbl_wh_client. my=1 marks the own firms.
         */
        static class Client {
            // Наши фирмы
            static ResultSet GetForSelect() throws Exception {
                // Only own firms, not deleted, by short name: id and short name.
                return Query("SELECT id,shortname FROM tbl_wh_client WHERE my=1 AND deleted=0 ORDER BY shortname");
            }

            // Справочник контрагентов: поиск по названиям, ИНН и внешнему коду
            static ResultSet GetListForShow(int idclienttype, String search) throws Exception {
                // A null search becomes "", and the "?=''" test below then turns the text filter
                // off.
                String txt = search == null ? "" : search;
                // idclienttype <= 0 turns the type filter off. The text is bound five times for
                // the "=''" test and the four LIKE columns. For example "77" finds "77" anywhere
                // in the names, the tax number or the external code.
                return Query("SELECT id,ext_code,face,shortname,inn,kpp,adrcity,adrstreet,adrhouse FROM tbl_wh_client " +
                        "WHERE deleted=0 AND (?<=0 OR id IN (SELECT idclient FROM tbl_wh_client_status WHERE idstatus=?)) " +
                        "AND (?='' OR shortname LIKE '%'||?||'%' OR fullname LIKE '%'||?||'%' OR inn LIKE '%'||?||'%' OR ext_code LIKE '%'||?||'%') " +
                        "ORDER BY shortname", idclienttype, idclienttype, txt, txt, txt, txt, txt);
            }

            // Карточка контрагента: поля записи, цена и статус названиями
            static class GetData extends Res {
                /**
                 * row_ext_code stays null when the record is missing. Otherwise it holds whatever
                 * the column holds.
                 */
                String row_ext_code = null, row_shortname = "", row_fullname = "", row_inn = "", row_kpp = "", row_phone = "", row_email = "",
                        row_other = "", row_price = "", row_status = "";
                int row_face = 0;
                String row_adrcountry = "", row_adrregioncode = "", row_adrrajon = "", row_adrcity = "", row_adrnaspunkt = "", row_adrstreet = "",
                        row_adrindex = "", row_adrhouse = "", row_adrkorpus = "", row_adrroom = "", row_adrlitera = "";

                GetData(int idclient) {
                    // The status join is an inner JOIN, so a client whose idstatus matches no
                    // status row is reported as not found. The price join is LEFT, and a missing
                    // price gives ''.
                    Run(() -> ReadRow("SELECT c.ext_code,c.face,c.shortname,c.fullname,c.inn,c.kpp,c.phone,c.email,c.other," +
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
                /**
                 * Writes only the card fields. An existing client keeps its address, its status
                 * and its my flag.
                 */
                SetData(String ext_code, int face, String shortname, String fullname, String inn, String kpp, String phone, String email, String other) {
                    Run(() -> {
                        // The UPDATE goes first. If no row has this ext_code, it changes nothing
                        // and a new row is inserted. A null ext_code matches no row in SQL, so it
                        // always inserts.
                        if (Exec("UPDATE tbl_wh_client SET face=?,shortname=?,fullname=?,inn=?,kpp=?,phone=?,email=?,other=? WHERE ext_code=?",
                                face, shortname, fullname, inn, kpp, phone, email, other, ext_code) == 0) {
                            // A new client from the API is never an own firm (my=0). It gets the
                            // "active" status and empty address fields.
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

            /**
             * Reads only rows with my=1, so the id of an ordinary counterparty gives code 2.
             */
            static class GetData extends Res {
                String row_shortname = "", row_fullname = "", row_inn = "", row_kpp = "", row_phone = "", row_email = "", row_other = "";
                /**
                 * -1 when the firm has no price type (NULL column).
                 */
                int row_idprice = -1;
                String row_adrcountry = "", row_adrregioncode = "", row_adrrajon = "", row_adrcity = "", row_adrnaspunkt = "", row_adrstreet = "",
                        row_adrindex = "", row_adrlitera = "", row_adrhouse = "", row_adrkorpus = "", row_adrroom = "";
                GetData(int idclient) {
                    Run(() -> ReadRow("SELECT " + Cols + " FROM tbl_wh_client WHERE id=? AND my=1", rs -> {
                        row_shortname = rs.getString(1);
                        row_fullname = rs.getString(2);
                        row_inn = rs.getString(3);
                        row_kpp = rs.getString(4);
                        row_phone = rs.getString(5);
                        row_email = rs.getString(6);
                        row_other = rs.getString(7);
                        // Id(rs, 8) turns a NULL price into -1, which the page treats as "none".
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
                /**
                 * The arguments follow the order of Cols, and the values array below must keep
                 * that order.
                 */
                SetData(int idclient, String shortname, String fullname, String inn, String kpp, String phone, String email, String other, int idprice,
                        String adrcountry, String adrregioncode, String adrrajon, String adrcity, String adrnaspunkt, String adrstreet, String adrindex,
                        String adrhouse, String adrkorpus, String adrroom, String adrlitera) {
                    Run(() -> {
                        // Id(idprice) stores 0 and -1 as NULL, which means no price type.
                        Object[] values = {shortname, fullname, inn, kpp, phone, email, other, Id(idprice), adrcountry, adrregioncode, adrrajon,
                                adrcity, adrnaspunkt, adrstreet, adrindex, adrhouse, adrkorpus, adrroom, adrlitera};
                        if (idclient == 0) {
                            // A new firm gets my=1, face 2 and the active status. "?,".repeat(18)
                            // + "?" gives the 19 placeholders that match the 19 columns of Cols.
                            Exec("INSERT INTO tbl_wh_client (my,face,idstatus," + Cols + ") VALUES (1,2," + StatusClientActive + ","
                                    + "?,".repeat(values.length - 1) + "?)", values);
                        } else {
                            // Appends idclient for the WHERE id=?, so the parameters are the 19
                            // column values followed by the id.
                            Object[] params = java.util.Arrays.copyOf(values, values.length + 1);
                            params[values.length] = idclient;
                            // The replace turns "shortname,fullname,..." into
                            // "shortname=?,fullname=?,...", and the final "=?" finishes adrlitera.
                            // A non-firm id or a missing id changes 0 rows and gives code 2.
                            Change("UPDATE tbl_wh_client SET " + Cols.replace(",", "=?,") + "=? WHERE id=? AND my=1", params);
                        }
                    });
                }
            }

            /**
             * Only deletes own firms. Any other id removes nothing and gives no error.
             */
            static void Delete(int idclient) throws Exception {
                Exec("DELETE FROM tbl_wh_client WHERE id=? AND my=1", idclient);
            }
        }

        // Типы контрагентов: статусы tbl_osn_status с entity='client_type'
        static class ClientType {
            /**
             * Only reads rows with entity client_type, so a status of another kind gives code 2.
             */
            static class GetData extends Res {
                String name = "";
                GetData(int idclienttype) {
                    Run(() -> ReadRow("SELECT name FROM tbl_osn_status WHERE id=? AND entity='client_type'",
                            rs -> name = rs.getString(1), idclienttype));
                }
            }

            // 0 - новый тип с кодом "ct<id>", >0 - новое название; встроенные (sys=1) не изменяются
            static class SetData extends Res {
                /**
                 * Uses three paths: insert, refuse a built-in type, or rename.
                 */
                SetData(int idclienttype, String name) {
                    Run(() -> {
                        if (idclienttype == 0) {
                            // код уникален: следующий id таблицы (AUTOINCREMENT)
                            Exec("INSERT INTO tbl_osn_status (sys,entity,code,name) VALUES (0,'client_type'," +
                                    "'ct'||(IFNULL((SELECT seq FROM sqlite_sequence WHERE name='tbl_osn_status'),0)+1),?)", name);
                        } else if (!Inner(this, "SELECT sys FROM tbl_osn_status WHERE id=? AND entity='client_type'", idclienttype)) {
                            // Renames only when the row is a client type. A wrong id changes
                            // nothing and gives code 2.
                            Change("UPDATE tbl_osn_status SET name=? WHERE id=? AND entity='client_type'", name, idclienttype);
                        }
                    });
                }
            }

            /**
             * Hard delete, limited to client types so that other statuses cannot be removed
             * through this method.
             */
            static void Delete(int id) throws Exception {
                Exec("DELETE FROM tbl_osn_status WHERE id=? AND entity='client_type'", id);
            }

            static ResultSet GetForSelect() throws Exception {
                // Includes sys, so the page can see which types are built in.
                return Query("SELECT id,name,sys FROM tbl_osn_status WHERE entity='client_type' AND deleted=0 ORDER BY name");
            }
        }

        /**
         * Rooms of the own firms.
         */
        static class Room {
            static class GetData extends Res {
                int idclientmy = -1;
                String name = "";
                GetData(int idroom) {
                    // getInt returns 0 for a NULL idclientmy, not -1.
                    Run(() -> ReadRow("SELECT idclientmy,name FROM tbl_wh_room WHERE id=?", rs -> {
                        idclientmy = rs.getInt(1);
                        name = rs.getString(2);
                    }, idroom));
                }
            }

            // 0 - новое помещение фирмы idclientmy, >0 - изменение
            static class SetData extends Res {
                /**
                 * idroom below 0 means nothing was chosen on the page. A new room needs a firm
                 * above 0.
                 */
                SetData(int idclientmy, int idroom, String name) {
                    Run(() -> {
                        if (idroom < 0) {
                            setResult(MyVar.Result.Msg, "Выберите помещение");
                        } else if (idroom == 0 && idclientmy <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите фирму");
                        } else if (idroom == 0) {
                            Exec("INSERT INTO tbl_wh_room (idclientmy,name) VALUES (?,?)", idclientmy, name);
                        } else {
                            // Id(idclientmy) gives NULL for 0 or -1, and IFNULL then keeps the
                            // current firm. For example idclientmy -1 renames the room without
                            // moving it.
                            Change("UPDATE tbl_wh_room SET idclientmy=IFNULL(?,idclientmy),name=? WHERE id=?", Id(idclientmy), name, idroom);
                        }
                    });
                }
            }

            /**
             * Hard delete of the room.
             */
            static void Delete(int idroom) throws Exception {
                Exec("DELETE FROM tbl_wh_room WHERE id=?", idroom);
            }

            // Помещения одной фирмы: id, название
            static ResultSet GetForSelect(int idclientmy) throws Exception {
                // Only rooms of one firm, not deleted, by name.
                return Query("SELECT id,name FROM tbl_wh_room WHERE idclientmy=? AND deleted=0 ORDER BY name", idclientmy);
            }

            // Все помещения: id, название, фирма
            static ResultSet GetForSelect() throws Exception {
                // Inner join, so a room without a firm row is not listed.
                return Query("SELECT r.id,r.name,c.shortname FROM tbl_wh_room r JOIN tbl_wh_client c ON c.id=r.idclientmy " +
                        "WHERE r.deleted=0 ORDER BY c.shortname,r.name");
            }
        }

        /**
         * Sections inside rooms.
         */
        static class Section {
            static class GetData extends Res {
                String rowName = "";
                GetData(int idsection) {
                    // A missing section gives code 2 and leaves rowName "".
                    Run(() -> ReadRow("SELECT name FROM tbl_wh_section WHERE id=?", rs -> rowName = rs.getString(1), idsection));
                }
            }

            // 0 - новая секция помещения idroom, >0 - изменение
            static class SetData extends Res {
                /**
                 * Same checks as Room.SetData: section below 0 means nothing chosen, and a new
                 * section needs a room above 0.
                 */
                SetData(int idroom, int idsection, String name) {
                    Run(() -> {
                        if (idsection < 0) {
                            setResult(MyVar.Result.Msg, "Выберите секцию");
                        } else if (idsection == 0 && idroom <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите помещение");
                        } else if (idsection == 0) {
                            Exec("INSERT INTO tbl_wh_section (idroom,name) VALUES (?,?)", idroom, name);
                        } else {
                            // Id(idroom) is NULL for 0 or -1, so IFNULL keeps the current room and
                            // only the name changes.
                            Change("UPDATE tbl_wh_section SET idroom=IFNULL(?,idroom),name=? WHERE id=?", Id(idroom), name, idsection);
                        }
                    });
                }
            }

            /**
             * Hard delete of the section.
             */
            static void Delete(int idsection) throws Exception {
                Exec("DELETE FROM tbl_wh_section WHERE id=?", idsection);
            }

            // id, помещение, секция; idroom = -1 - все секции
            static ResultSet GetForSelect(int idroom) throws Exception {
                // Only -1 turns the room filter off. idroom 0 matches no section, because no room
                // has id 0.
                return Query("SELECT s.id,r.name,s.name FROM tbl_wh_section s JOIN tbl_wh_room r ON r.id=s.idroom " +
                        "WHERE s.deleted=0 AND (?=-1 OR s.idroom=?) ORDER BY r.name,s.name", idroom, idroom);
            }
        }

        /**
         * Employees.
         */
        static class Employee {
            static class GetData extends Res {
                int row_iduser = -1, row_idroom = -1;
                String row_fio = "", row_inn = "";
                GetData(int idemployee) {
                    // A NULL user or room becomes -1 through Id(rs, col).
                    Run(() -> ReadRow("SELECT iduser,idroom,fio,inn FROM tbl_wh_employee WHERE id=?", rs -> {
                        row_iduser = Id(rs, 1);
                        row_idroom = Id(rs, 2);
                        row_fio = rs.getString(3);
                        row_inn = rs.getString(4);
                    }, idemployee));
                }
            }

            /**
             * Holds the id of the saved employee after the constructor runs.
             */
            static class SetData extends Res {
                private int idemployee = -1;
                /**
                 * -1 when the save failed or was refused.
                 */
                int getIDEmployee() { return idemployee; }

                // Страница: 0 - новый сотрудник (статус "Работает"), >0 - изменение; ext_code null не меняет код
                SetData(int idemployee, int iduser, int idroom, String ext_code, String fio, String inn) {
                    // The page constructor.
                    Run(() -> {
                        if (idemployee == 0) {
                            // The new id comes from Insert. Id() turns 0 and -1 into NULL for the
                            // user and the room.
                            this.idemployee = Insert("INSERT INTO tbl_wh_employee (iduser,idroom,idstatus,ext_code,fio,inn) VALUES (?,?," +
                                    StatusEmployeeWork + ",?,?,?)", Id(iduser), Id(idroom), ext_code, fio, inn);
                        } else {
                            // ext_code=IFNULL(?,ext_code): a null ext_code keeps the stored code.
                            // An id below 0 also lands here and matches no row, so Change gives
                            // code 2.
                            Change("UPDATE tbl_wh_employee SET iduser=?,idroom=?,ext_code=IFNULL(?,ext_code),fio=?,inn=? WHERE id=?",
                                    Id(iduser), Id(idroom), ext_code, fio, inn, idemployee);
                            // The id is reported only when Change did not set code 2, so the
                            // caller can tell a missing record by getIDEmployee() == -1.
                            if (getResultCode() == MyVar.Result.Ok) this.idemployee = idemployee;
                        }
                    });
                }

                // API: по внешнему коду изменяется или добавляется
                SetData(String ext_code, String fio, String inn) {
                    // The API constructor: looks up by external code, then inserts or updates.
                    Run(() -> {
                        // -1 when no employee has this code, and that selects the insert path
                        // below.
                        idemployee = IntValue("SELECT id FROM tbl_wh_employee WHERE ext_code=?", ext_code);
                        if (idemployee < 0) {
                            // A new employee from the API has no user and no room, and gets the
                            // "work" status.
                            idemployee = Insert("INSERT INTO tbl_wh_employee (idstatus,ext_code,fio,inn) VALUES (" + StatusEmployeeWork + ",?,?,?)",
                                    ext_code, fio, inn);
                        } else {
                            // An existing employee keeps its status, user and room. Only the name
                            // and the tax number change.
                            Exec("UPDATE tbl_wh_employee SET fio=?,inn=? WHERE id=?", fio, inn, idemployee);
                        }
                    });
                }
            }

            /**
             * Hard delete of the employee.
             */
            static void Delete(int idemployee) throws Exception {
                Exec("DELETE FROM tbl_wh_employee WHERE id=?", idemployee);
            }

            static ResultSet GetForSelect() throws Exception {
                // Employees that are not deleted, by name: id and name.
                return Query("SELECT id,fio FROM tbl_wh_employee WHERE deleted=0 ORDER BY fio");
            }
        }

        // Типы цен
        static class Price {
            /**
             * Price types.
             */
            static class GetData extends Res {
                String row_code = "", row_name = "", row_shortname = "";
                GetData(int idprice) {
                    // A missing id gives code 2 and leaves the fields "".
                    Run(() -> ReadRow("SELECT code,name,shortname FROM tbl_wh_price WHERE id=?", rs -> {
                        row_code = rs.getString(1);
                        row_name = rs.getString(2);
                        row_shortname = rs.getString(3);
                    }, idprice));
                }
            }

            // 0 - новый тип цены, >0 - изменение; встроенные (inner=1) не изменяются
            static class SetData extends Res {
                /**
                 * A new price type is never built in (inner=0).
                 */
                SetData(int idprice, String code, String name, String shortname) {
                    Run(() -> {
                        if (idprice == 0) {
                            Exec("INSERT INTO tbl_wh_price (code,inner,name,shortname) VALUES (?,0,?,?)", code, name, shortname);
                        } else if (!Inner(this, "SELECT inner FROM tbl_wh_price WHERE id=?", idprice)) {
                            // Only reached when Inner returned false, so built-in types keep their
                            // code and names.
                            Change("UPDATE tbl_wh_price SET code=?,name=?,shortname=? WHERE id=?", code, name, shortname, idprice);
                        }
                    });
                }
            }

            /**
             * Hard delete of the price type.
             */
            static void Delete(int idprice) throws Exception {
                Exec("DELETE FROM tbl_wh_price WHERE id=?", idprice);
            }

            static ResultSet GetForSelect() throws Exception {
                // Includes inner, so the page can lock built-in types.
                return Query("SELECT id,name,inner FROM tbl_wh_price WHERE deleted=0 ORDER BY id");
            }

            // Цена товара по коду типа цены в помещении; idroom <= 0 - первое помещение с ценой; нет цены - -1
            static double GetGoodsPriceByRoom(String priceCode, int idroom, int idgoods) throws Exception {
                // Joins to tbl_wh_price so the type is chosen by its code, not by its id. With
                // idroom <= 0, ORDER BY gp.idroom LIMIT 1 takes the price of the room with the
                // lowest id.
                Object price = Value("SELECT gp.price FROM tbl_wh_goods_price gp JOIN tbl_wh_price p ON p.id=gp.idprice " +
                        "WHERE p.code=? AND gp.idgoods=? AND (?<=0 OR gp.idroom=?) AND gp.deleted=0 ORDER BY gp.idroom LIMIT 1",
                        priceCode, idgoods, idroom, idroom);
                // -1 means no price. A real price of 0 comes back as 0.
                return price == null ? -1 : ((Number) price).doubleValue();
            }
        }

        /**
         * Goods groups, a tree linked through parentidgroup.
         */
        static class GoodsGroup {
            // Название группы; корень (id <= 0) - "Все товары", нет группы - ""
            static String GetName(int idgoodsgroup) throws Exception {
                // The root is not a row, so its name is fixed here.
                if (idgoodsgroup <= 0) return "Все товары";
                // An unknown id gives "", not an error.
                Object name = Value("SELECT name FROM tbl_wh_goods_group WHERE id=?", idgoodsgroup);
                return name == null ? "" : name.toString();
            }

            static class GetData extends Res {
                String row_ext_code = null, row_name = "";
                GetData(int idgoodsgroup) {
                    // row_ext_code stays null for a missing group.
                    Run(() -> ReadRow("SELECT ext_code,name FROM tbl_wh_goods_group WHERE id=?", rs -> {
                        row_ext_code = rs.getString(1);
                        row_name = rs.getString(2);
                    }, idgoodsgroup));
                }
            }

            // 0 - новая группа в parentidgroup (<= 0 - верхний уровень), >0 - новое название
            static class SetData extends Res {
                /**
                 * Only a new group gets a parent. Changing an existing group only renames it and
                 * never moves it in the tree.
                 */
                SetData(int idgoodsgroup, int parentidgroup, String name) {
                    Run(() -> {
                        if (idgoodsgroup == 0) {
                            // Id(parentidgroup) turns 0 and -1 into NULL, which puts the group at
                            // the top level.
                            Exec("INSERT INTO tbl_wh_goods_group (parentidgroup,name) VALUES (?,?)", Id(parentidgroup), name);
                        } else {
                            Change("UPDATE tbl_wh_goods_group SET name=? WHERE id=?", name, idgoodsgroup);
                        }
                    });
                }
            }

            // Группа с подгруппами или товарами не удаляется: код 2
            static class Delete extends Res {
                /**
                 * Removes the row. A missing id gives code 2 through Change.
                 */
                Delete(int idgoodsgroup) {
                    Run(() -> {
                        try {
                            // This relies on the foreign keys that Connect switches on: a group
                            // still used by subgroups or goods makes the DELETE fail with a
                            // constraint error.
                            Change("DELETE FROM tbl_wh_goods_group WHERE id=?", idgoodsgroup);
                        } catch (SQLException ex) {
                            // Only an error whose message contains SQLITE_CONSTRAINT becomes the
                            // "record in use" message. Any other error is thrown again and gives
                            // code 3 through Run.
                            if (ex.getMessage() == null || !ex.getMessage().contains("SQLITE_CONSTRAINT")) throw ex;
                            setResult(MyVar.Result.Msg, MyVar.Mess.SQL.DeleteRecUse);
                        }
                    });
                }
            }

            /**
             * Groups that are not deleted, by name.
             */
            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name FROM tbl_wh_goods_group WHERE deleted=0 ORDER BY name");
            }

            // API: по внешнему коду изменяется или добавляется; родитель по внешнему коду ("" или неизвестный - верхний уровень)
            static class SetDataFromApi extends Res {
                /**
                 * Loads a group from the API, matched by its external code.
                 */
                SetDataFromApi(String ext_code, String parent_ext_code, String name) {
                    Run(() -> {
                        // A parent that is unknown, empty or null gives -1 from IntValue, and Id
                        // turns that into NULL, so the group goes to the top level.
                        Integer parent = Id(IntValue("SELECT id FROM tbl_wh_goods_group WHERE ext_code=?", parent_ext_code));
                        // Unlike SetData, the API path also moves an existing group under the new
                        // parent. If no row matches ext_code, the group is inserted instead.
                        if (Exec("UPDATE tbl_wh_goods_group SET parentidgroup=?,name=? WHERE ext_code=?", parent, name, ext_code) == 0) {
                            Exec("INSERT INTO tbl_wh_goods_group (ext_code,parentidgroup,name) VALUES (?,?,?)", ext_code, parent, name);
                        }
                    });
                }
            }
        }

        /**
         * Goods types and their flags.
         */
        static class GoodsType {
            static class GetData extends Res {
                int idroom = -1;
                /**
                 * The flags come from integer columns, and any non-zero value counts as true.
                 */
                boolean active, weight, egais, chz, mark, excise, service;
                String code = "", name = "";
                int bar_prefix = 0;
                GetData(int idgoodstype) {
                    Run(() -> ReadRow("SELECT idroom,active,code,name,weight,egais,chz,mark,excise,service,bar_prefix " +
                            "FROM tbl_wh_goods_type WHERE id=?", rs -> {
                        // -1 when the type has no room.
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
                /**
                 * chz is a checkbox on the page, but the column holds a number.
                 */
                SetData(int idgoodstype, int idroom, boolean active, String code, String name, boolean weight, boolean egais, boolean chz,
                        boolean mark, boolean excise, boolean service, int bar_prefix) {
                    Run(() -> {
                        if (idgoodstype == 0) {
                            // On insert, chz is written as 1 or 0 by Prepare, and the type is
                            // never built in (inner=0).
                            Exec("INSERT INTO tbl_wh_goods_type (inner,active,code,name,idroom,weight,egais,chz,mark,excise,service,bar_prefix) " +
                                    "VALUES (0,?,?,?,?,?,?,?,?,?,?,?)", active, code, name, Id(idroom), weight, egais, chz, mark, excise, service, bar_prefix);
                        } else {
                            // For chz the bound flag decides: if it is set, a stored code such as
                            // 5 stays 5 and a stored 0 becomes 1. If it is not set, the column
                            // becomes 0.
                            Change("UPDATE tbl_wh_goods_type SET active=?,code=?,name=?,idroom=?,weight=?,egais=?," +
                                    "chz=CASE WHEN ? THEN (CASE WHEN chz<>0 THEN chz ELSE 1 END) ELSE 0 END," +
                                    "mark=?,excise=?,service=?,bar_prefix=? WHERE id=?",
                                    active, code, name, Id(idroom), weight, egais, chz, mark, excise, service, bar_prefix, idgoodstype);
                        }
                    });
                }
            }

            /**
             * Hard delete of the type.
             */
            static void Delete(int id) throws Exception {
                Exec("DELETE FROM tbl_wh_goods_type WHERE id=?", id);
            }

            /**
             * Types that are not deleted, with inner, by name.
             */
            static ResultSet GetForSelect() throws Exception {
                return Query("SELECT id,name,inner FROM tbl_wh_goods_type WHERE deleted=0 ORDER BY name");
            }
        }

        /**
         * Goods, with their barcodes, prices and stock.
         */
        static class Goods {

            // null как пустая строка
            private static String Text(String s) {
                // Keeps NULL out of the text columns on insert and update.
                return s == null ? "" : s;
            }

            // Товар по штрих-коду, -1 если не найден
            static int GetIDGoodsByBarcode(String barcode) throws Exception {
                // Deleted barcodes and deleted goods are skipped. When the barcode belongs to more
                // than one goods, the lowest idgoods wins.
                return IntValue("SELECT b.idgoods FROM tbl_wh_goods_barcode b JOIN tbl_wh_goods g ON g.id=b.idgoods " +
                        "WHERE b.barcode=? AND b.deleted=0 AND g.deleted=0 ORDER BY b.idgoods LIMIT 1", barcode);
            }

            // Текущая группа (первой) и её подгруппы; -1 и 0 - корень
            static ResultSet GetGoodsGroupForShow(int idgoodsgroup) throws Exception {
                // Math.max turns -1 into 0, so both mean the root.
                int id = Math.max(idgoodsgroup, 0);
                // ORDER BY id<>? sorts false (0) before true (1), so the group itself comes first
                // and its subgroups follow by name. For the root, no row has id 0, so only the
                // top-level groups are listed.
                return Query("SELECT id,IFNULL(ext_code,''),name,IFNULL(parentidgroup,0) FROM tbl_wh_goods_group " +
                        "WHERE deleted=0 AND (id=? OR IFNULL(parentidgroup,0)=?) ORDER BY id<>?,name", id, id, id);
            }

            /**
             * Goods of one group (-1/0 = goods without a group) or, when the page passes a search
             * fragment, the goods it finds in the whole catalogue. The alias g exposes id as idgoods.
             */
            static ResultSet GetListForShow(int idgoodsgroup, String where) throws Exception {
                // Columns: id, ext code, name, type name, the smallest barcode that is not
                // deleted, total stock of all sections (0 when there is none), and the article.
                String sql = "SELECT g.idgoods,IFNULL(g.ext_code,''),g.name,t.name," +
                        "(SELECT MIN(b.barcode) FROM tbl_wh_goods_barcode b WHERE b.idgoods=g.idgoods AND b.deleted=0)," +
                        "(SELECT IFNULL(SUM(s.quan),0) FROM tbl_wh_goods_section s WHERE s.idgoods=g.idgoods AND s.deleted=0),g.article " +
                        "FROM (SELECT id AS idgoods,ext_code,name,article,idgoodstype,idgoodsgroup,deleted FROM tbl_wh_goods) g " +
                        "JOIN tbl_wh_goods_type t ON t.id=g.idgoodstype WHERE g.deleted=0";
                // The page fragment is appended as SQL text right after "g.deleted=0", so it has
                // to start with a connective such as " AND", and it replaces the group filter.
                if (where != null && !where.equals("")) return Query(sql + where + " ORDER BY g.name");
                // Goods without a group have NULL, which IFNULL makes 0, so idgoodsgroup 0 or -1
                // lists them.
                return Query(sql + " AND IFNULL(g.idgoodsgroup,0)=? ORDER BY g.name", Math.max(idgoodsgroup, 0));
            }

            static class GetData extends Res {
                String row_ext_code = "", row_unit_okei = "", row_article = "", row_name = "";
                int row_idgoodstype = -1;

                GetData(int idgoods) {
                    Run(() -> {
                        // Deleted goods count as missing and give code 2.
                        ReadRow("SELECT IFNULL(ext_code,''),idgoodstype,unit_okei,article,name FROM tbl_wh_goods " +
                                "WHERE id=? AND deleted=0", rs -> {
                            row_ext_code = rs.getString(1);
                            row_idgoodstype = rs.getInt(2);
                            row_unit_okei = rs.getString(3);
                            row_article = rs.getString(4);
                            row_name = rs.getString(5);
                        }, idgoods);
                    });
                }
            }

            // 0 и -1 - новый товар, >0 - изменение; группа -1/0 - без группы
            static class SetData extends Res {
                /**
                 * -1 unless the insert or update succeeded.
                 */
                private int idgoods = -1;
                int getIDGoods() { return idgoods; }

                SetData(int idgoods, int idgoodstype, int idgoodsgroup, String unit_okei, String article, String name) {
                    Run(() -> {
                        // The type is checked before anything else, so no row is written without a
                        // type.
                        if (idgoodstype <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите тип товара");
                        } else if (idgoods <= 0) {
                            // Insert returns the new id. Text() stores null strings as "".
                            this.idgoods = Insert("INSERT INTO tbl_wh_goods (idgoodstype,idgoodsgroup,unit_okei,article,name) VALUES (?,?,?,?,?)",
                                    idgoodstype, Id(idgoodsgroup), Text(unit_okei), Text(article), Text(name));
                        } else if (Exec("UPDATE tbl_wh_goods SET idgoodstype=?,idgoodsgroup=?,unit_okei=?,article=?,name=? WHERE id=? AND deleted=0",
                                idgoodstype, Id(idgoodsgroup), Text(unit_okei), Text(article), Text(name), idgoods) == 1) {
                            this.idgoods = idgoods;
                        } else {
                            setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                        }
                    });
                }
            }

            // Пометка удаления (deleted=1), чтобы касса получила её при обмене
            static class Delete extends Res {
                Delete(int idgoods) {
                    // Change gives code 2 when the goods are missing or already deleted.
                    Run(() -> Change("UPDATE tbl_wh_goods SET deleted=1 WHERE id=? AND deleted=0", idgoods));
                }

                // По внешним кодам; неизвестные и уже удалённые пропускаются
                Delete(String[] extCodes) {
                    Run(() -> {
                        // Each code is its own statement, with no count check, so unknown codes
                        // change nothing. A null array throws and gives code 3.
                        for (String ext_code : extCodes) {
                            Exec("UPDATE tbl_wh_goods SET deleted=1 WHERE ext_code=? AND deleted=0", ext_code);
                        }
                    });
                }
            }

            // Товары для кассы; фильтры -1 - нет. Помещение и секцию вызывающий использует для цены и остатка
            static ResultSet GetList(int deleted, int idroom, int idsection, int time_changed_with, int start_with_idgoods) throws Exception {
                // Each filter is switched off by -1 and binds its value twice. timestamp is the
                // Unix time set by the Connect triggers, so time_changed_with picks out the goods
                // changed since then. Rows come in id order, so start_with_idgoods can page
                // through them.
                return Query("SELECT g.deleted,g.id,t.code,g.unit_okei,g.name,g.article,IFNULL(g.ext_code,'') " +
                        "FROM tbl_wh_goods g JOIN tbl_wh_goods_type t ON t.id=g.idgoodstype " +
                        "WHERE (?=-1 OR g.deleted=?) AND (?=-1 OR g.timestamp>=?) AND (?=-1 OR g.id>=?) ORDER BY g.id",
                        deleted, deleted, time_changed_with, time_changed_with, start_with_idgoods, start_with_idgoods);
            }

            // Остаток в секции; секция -1 - сумма по всем секциям
            static double GetRest(int idsection, int idgoods) throws Exception {
                // SUM with IFNULL always returns one row with a number, so Value is never null
                // here. Stock marked deleted is not counted.
                return ((Number) Value("SELECT IFNULL(SUM(quan),0) FROM tbl_wh_goods_section WHERE idgoods=? AND deleted=0 " +
                        "AND (?=-1 OR idsection=?)", idgoods, idsection, idsection)).doubleValue();
            }

            // Загрузка из API: по внешнему коду (удалённый восстанавливается), тип по коду, группа по внешнему коду
            static class SetDataFromApi extends Res {
                /**
                 * -1 unless the goods were found or inserted.
                 */
                private int idgoods = -1;
                int getIDGoods() { return idgoods; }

                SetDataFromApi(String ext_code, String group_ext_code, String type, String okei, String name, String article) {
                    Run(() -> {
                        // The type is looked up by its code before the external code is checked,
                        // and a missing type gives -1.
                        int idgoodstype = IntValue("SELECT id FROM tbl_wh_goods_type WHERE code=?", type);
                        if (ext_code == null || ext_code.equals("")) {
                            setResult(MyVar.Result.Msg, "Не указан внешний код товара");
                        } else if (idgoodstype == -1) {
                            setResult(MyVar.Result.Msg, "Не найден тип товара: " + type);
                        } else {
                            // An unknown or empty group code gives NULL, so the goods have no
                            // group.
                            Integer idgoodsgroup = Id(IntValue("SELECT id FROM tbl_wh_goods_group WHERE ext_code=?", group_ext_code));
                            // Goods are matched by external code whether or not they are deleted.
                            // Deleted goods are then brought back below.
                            idgoods = IntValue("SELECT id FROM tbl_wh_goods WHERE ext_code=?", ext_code);
                            if (idgoods == -1) {
                                idgoods = Insert("INSERT INTO tbl_wh_goods (ext_code,idgoodstype,idgoodsgroup,unit_okei,article,name) VALUES (?,?,?,?,?,?)",
                                        ext_code, idgoodstype, idgoodsgroup, Text(okei), Text(article), Text(name));
                            } else {
                                // deleted=0 restores goods that were deleted earlier and are now
                                // sent by the API again.
                                Exec("UPDATE tbl_wh_goods SET idgoodstype=?,idgoodsgroup=?,unit_okei=?,article=?,name=?,deleted=0 WHERE id=?",
                                        idgoodstype, idgoodsgroup, Text(okei), Text(article), Text(name), idgoods);
                            }
                        }
                    });
                }
            }

            static class Barcode {

                /**
                 * Barcodes of the goods that are not deleted, sorted.
                 */
                static ResultSet GetList(int idgoods) throws Exception {
                    return Query("SELECT barcode FROM tbl_wh_goods_barcode WHERE idgoods=? AND deleted=0 ORDER BY barcode", idgoods);
                }

                // Замена набора штрих-кодов товара: прежние помечаются удалёнными, переданные восстанавливаются или добавляются
                static class SetDataFromApi extends Res {
                    /**
                     * The barcodes in the array replace the set; only the soft-deleted ones are
                     * kept for later restore.
                     */
                    SetDataFromApi(int idgoods, String[] barcodes) {
                        Run(() -> {
                            // Every current barcode is marked deleted first, so any code missing
                            // from the array stays deleted. For example, old {A,B} and new {B,C}
                            // leave A deleted, revive B and add C.
                            Exec("UPDATE tbl_wh_goods_barcode SET deleted=1 WHERE idgoods=? AND deleted=0", idgoods);
                            for (String barcode : barcodes) {
                                if (barcode == null || barcode.equals("")) continue;
                                // The UPDATE does not check the deleted flag, so a code repeated
                                // in the array is found by the second UPDATE and is not inserted
                                // twice.
                                if (Exec("UPDATE tbl_wh_goods_barcode SET deleted=0 WHERE idgoods=? AND barcode=?", idgoods, barcode) == 0)
                                    Exec("INSERT INTO tbl_wh_goods_barcode (idgoods,barcode) VALUES (?,?)", idgoods, barcode);
                            }
                        });
                    }
                }
            }

            static class Price {

                // Цены товара в помещении по типам цен zakup, rozn_min, rozn
                static class SetDataFromApi extends Res {
                    /**
                     * Writes the three price types for one room.
                     */
                    SetDataFromApi(int idroom, int idgoods, double price_zakup, double price_rozn_min, double price_rozn) {
                        Run(() -> {
                            if (idroom <= 0) {
                                // No room means no price rows are written. The code is 2, and
                                // return leaves the lambda.
                                setResult(MyVar.Result.Msg, "Не найдено помещение для цен товара");
                                return;
                            }
                            // The price types are looked up by these codes. The two arrays are
                            // matched by index, so prices[0] goes to zakup.
                            String[] codes = {"zakup", "rozn_min", "rozn"};
                            double[] prices = {price_zakup, price_rozn_min, price_rozn};
                            for (int ind = 0; ind < codes.length; ind++) {
                                // An upsert on room, goods and price type: an existing price is
                                // replaced and revived with deleted=0. This needs a UNIQUE
                                // constraint on those three columns.
                                Exec("INSERT INTO tbl_wh_goods_price (idroom,idgoods,idprice,price) VALUES (?,?,(SELECT id FROM tbl_wh_price WHERE code=?),?) " +
                                        "ON CONFLICT(idroom,idgoods,idprice) DO UPDATE SET price=excluded.price,deleted=0",
                                        idroom, idgoods, codes[ind], prices[ind]);
                            }
                        });
                    }
                }
            }

            static class Quan {

                // Остаток товара в секции
                static class SetDataFromApi extends Res {
                    /**
                     * Sets the stock of one section.
                     */
                    SetDataFromApi(int idsection, int idgoods, double quan) {
                        Run(() -> {
                            if (idsection <= 0) {
                                setResult(MyVar.Result.Msg, "Не найдена секция для остатка товара");
                            } else {
                                // The quantity is replaced, not added, and a deleted row is
                                // revived. ON CONFLICT needs a UNIQUE constraint on idgoods and
                                // idsection.
                                Exec("INSERT INTO tbl_wh_goods_section (idgoods,idsection,quan) VALUES (?,?,?) " +
                                        "ON CONFLICT(idgoods,idsection) DO UPDATE SET quan=excluded.quan,deleted=0", idgoods, idsection, quan);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Document types.
         */
        static class OperType {

            // Изменяемые столбцы; idclienttype хранится в столбце idstatus
            private static final String Cols = "code,name,type,active,idprice,price_choice,idstatus,use_exnumber,room_sectionto_all,show_tn," +
                    "reserve_quan_sectionfrom,reserve_quan_sectionto,route_quan_sectionfrom,route_quan_sectionto,money_type,route_money_my";

            static class GetData extends Res {
                /**
                 * These defaults remain when the record is missing.
                 */
                int idprice = -1, idclienttype = -1, type = 1, money_type = 1;
                String code = "", name = "";
                boolean active, price_choice, use_exnumber, room_sectionto_all, show_tn;
                int reserve_quan_sectionfrom, reserve_quan_sectionto, route_quan_sectionfrom, route_quan_sectionto, route_money_my;

                GetData(int idopertype) {
                    Run(() -> {
                        // Columns are read in the order of Cols, so index 7 is idstatus, which
                        // holds the client type.
                        ReadRow("SELECT " + Cols + " FROM tbl_wh_oper_type WHERE id=?", rs -> {
                            code = rs.getString(1);
                            name = rs.getString(2);
                            type = rs.getInt(3);
                            // Flags are true only for exactly 1.
                            active = rs.getInt(4) == 1;
                            idprice = Id(rs, 5);
                            price_choice = rs.getInt(6) == 1;
                            idclienttype = Id(rs, 7);
                            use_exnumber = rs.getInt(8) == 1;
                            room_sectionto_all = rs.getInt(9) == 1;
                            show_tn = rs.getInt(10) == 1;
                            reserve_quan_sectionfrom = rs.getInt(11);
                            reserve_quan_sectionto = rs.getInt(12);
                            route_quan_sectionfrom = rs.getInt(13);
                            route_quan_sectionto = rs.getInt(14);
                            money_type = rs.getInt(15);
                            route_money_my = rs.getInt(16);
                        }, idopertype);
                    });
                }
            }

            // 0 - новый тип, >0 - изменение, -1 - ничего; код встроенного типа не меняется; цена и тип клиентов 0/-1 - NULL
            static class SetData extends Res {
                /**
                 * 16 column values follow the order of Cols.
                 */
                SetData(int idopertype, String code, String name, int type, boolean active, int idprice, boolean price_choice, int idclienttype,
                        boolean use_exnumber, boolean room_sectionto_all, boolean show_tn, int reserve_quan_sectionfrom, int reserve_quan_sectionto,
                        int route_quan_sectionfrom, int route_quan_sectionto, int money_type, int route_money_my) {
                    Run(() -> {
                        // values holds the 16 Cols values and then idopertype as the 17th, ready
                        // for the UPDATE's WHERE id=?.
                        Object[] values = {code, name, type, active, Id(idprice), price_choice, Id(idclienttype), use_exnumber, room_sectionto_all,
                                show_tn, reserve_quan_sectionfrom, reserve_quan_sectionto, route_quan_sectionfrom, route_quan_sectionto, money_type,
                                route_money_my, idopertype};
                        // A negative id does nothing and leaves the result Ok.
                        if (idopertype < 0) {
                            return;
                        } else if (IntValue("SELECT id FROM tbl_wh_oper_type WHERE code=? AND id<>?", code, idopertype) != -1) {
                            setResult(MyVar.Result.Msg, "Тип операции с кодом «" + code + "» уже есть");
                        } else if (IntValue("SELECT id FROM tbl_wh_oper_type WHERE id=? AND \"inner\"=1 AND code<>?", idopertype, code) != -1) {
                            setResult(MyVar.Result.Msg, MyVar.Mess.Warn.InnerRecUpd);
                        } else if (idopertype == 0) {
                            // copyOf(values, 16) drops idopertype, leaving the 16 column values.
                            // The new type is never built in.
                            Exec("INSERT INTO tbl_wh_oper_type (" + Cols + ",\"inner\") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)",
                                    java.util.Arrays.copyOf(values, 16));
                        } else {
                            // The replace makes "code=?,name=?,...,route_money_my=?", and the 17th
                            // value fills WHERE id=?. A missing id gives code 2.
                            Change("UPDATE tbl_wh_oper_type SET " + Cols.replace(",", "=?,") + "=? WHERE id=?", values);
                        }
                    });
                }
            }

            /**
             * Hard delete of the type.
             */
            static void Delete(int id) throws Exception {
                Exec("DELETE FROM tbl_wh_oper_type WHERE id=?", id);
            }

            static ResultSet GetForSelect() throws Exception {
                // Types that are not deleted, by id, with inner.
                return Query("SELECT id,name,\"inner\" FROM tbl_wh_oper_type WHERE deleted=0 ORDER BY id");
            }
        }

        /**
         * Warehouse documents (operations) and their lines.
         */
        static class Oper {

            // Документа нет - "Запись не найдена", иначе null
            private static String CheckEdit(int idoper) throws SQLException {
                // Each edit of a document calls this first. A deleted or missing document gives
                // the "record not found" text, which the caller puts into code 2.
                return IntValue("SELECT id FROM tbl_wh_oper WHERE id=? AND deleted=0", idoper) == -1 ? MyVar.Mess.Warn.RecNotFound : null;
            }

            // Сумма документа: строки quan*price-disc_sum (disc_pct только хранится)
            private static void SetSum(int idoper) throws SQLException {
                // Each line is rounded to 2 decimals before summing, and the total again. For
                // example quan 3, price 1.50 and disc_sum 0.25 give 4.25. A document without lines
                // gets 0.
                Exec("UPDATE tbl_wh_oper SET sum=(SELECT ROUND(IFNULL(SUM(ROUND(quan*price-disc_sum,2)),0),2) " +
                        "FROM tbl_wh_oper_det WHERE idoper=?) WHERE id=?", idoper, idoper);
            }

            // Фильтры null/-1 - нет; тип и статус - коды
            static ResultSet GetList(String type_code, String status_code, int idemployee) throws Exception {
                // null for a code and -1 for the employee switch the filter off, and each value is
                // bound twice for its test. Inner joins drop documents whose type or status row is
                // missing.
                return Query("SELECT o.id,o.date,o.exnumber,o.comment,o.sum FROM tbl_wh_oper o " +
                        "JOIN tbl_wh_oper_type t ON t.id=o.idopertype JOIN tbl_osn_status s ON s.id=o.idstatus " +
                        "WHERE o.deleted=0 AND (? IS NULL OR t.code=?) AND (? IS NULL OR s.code=?) AND (?=-1 OR o.idemployee=?) ORDER BY o.id",
                        type_code, type_code, status_code, status_code, idemployee, idemployee);
            }

            static class Get extends Res {
                int row_idprice = -1, row_idemployee = -1;
                String row_date = "", row_time = "", row_exnumber = "", row_status_code = "", row_comment = "";

                /**
                 * Deleted documents give code 2.
                 */
                Get(int idoper) {
                    Run(() -> {
                        ReadRow("SELECT o.idprice,o.date,o.time,o.idemployee,o.exnumber,s.code,o.comment FROM tbl_wh_oper o " +
                                "JOIN tbl_osn_status s ON s.id=o.idstatus WHERE o.id=? AND o.deleted=0", rs -> {
                            // A NULL price type gives -1.
                            row_idprice = Id(rs, 1);
                            row_date = rs.getString(2);
                            row_time = rs.getString(3);
                            // getInt returns 0 when the document has no employee.
                            row_idemployee = rs.getInt(4);
                            row_exnumber = rs.getString(5);
                            row_status_code = rs.getString(6);
                            row_comment = rs.getString(7);
                        }, idoper);
                    });
                }
            }

            /**
             * New document of the type with this code, dated now, in the type's default status (or
             * the default document status when the type has none). idclientmy -1 = the own firm,
             * idprice -1 = the type's price; the other ids -1 = none.
             */
            static class Create extends Res {
                /**
                 * Stays -1 when a check fails.
                 */
                private int id = -1;
                int getResultID() { return id; }

                /**
                 * type_code picks the type. The other ids -1 mean none.
                 */
                Create(String type_code, int idprice, int idemployee, int idclientmy, int idclient, int idsectionfrom, int idsectionto,
                       String exnumber, String comment) {
                    Run(() -> {
                        // All lookups run before the checks below. An unknown type gives -1, and
                        // the status lookup for -1 then falls back to the general default.
                        int idopertype = IntValue("SELECT id FROM tbl_wh_oper_type WHERE code=?", type_code);
                        // Takes the type's own default status, which must not be deleted. If there
                        // is none, it takes the status marked default for entity oper. If neither
                        // exists, it gives -1.
                        int idstatus = IntValue("SELECT IFNULL((SELECT idstatus FROM tbl_wh_oper_type_status WHERE idopertype=? AND is_default=1 " +
                                "AND deleted=0),(SELECT id FROM tbl_osn_status WHERE entity='oper' AND is_default=1))", idopertype);
                        // With idclientmy <= 0 the own firm is the lowest-id firm that is not
                        // deleted.
                        int idmy = idclientmy > 0 ? idclientmy : IntValue("SELECT id FROM tbl_wh_client WHERE my=1 AND deleted=0 ORDER BY id LIMIT 1");
                        // The checks run in this order, and only the first failure is reported.
                        if (idopertype == -1) {
                            setResult(MyVar.Result.Msg, "Не найден тип операции: " + type_code);
                        } else if (IntValue("SELECT id FROM tbl_wh_employee WHERE id=?", idemployee) == -1) {
                            setResult(MyVar.Result.Msg, "Не найден сотрудник: " + idemployee);
                        } else if (idmy == -1) {
                            setResult(MyVar.Result.Msg, "Не найдена своя фирма");
                        } else if (idstatus == -1) {
                            setResult(MyVar.Result.Msg, "Не найден статус документа по умолчанию");
                        } else {
                            // An explicit price type wins. Otherwise it is read from the type,
                            // which may be null and is then stored as NULL.
                            Object price = idprice > 0 ? idprice : Value("SELECT idprice FROM tbl_wh_oper_type WHERE id=?", idopertype);
                            // The time uses the MyVar.FormatDtTM pattern, and the date comes from
                            // General.GetDateTime.GetDT.
                            String time = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern(MyVar.FormatDtTM));
                            // Id() stores the client and both sections as NULL when they are -1.
                            // exnumber and comment become "" instead of NULL.
                            id = Insert("INSERT INTO tbl_wh_oper (idopertype,idprice,date,time,idemployee,idclientmy,idclient,idsectionfrom,idsectionto," +
                                    "idstatus,exnumber,comment) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", idopertype, price, General.GetDateTime.GetDT(), time,
                                    idemployee, idmy, Id(idclient), Id(idsectionfrom), Id(idsectionto), idstatus, Goods.Text(exnumber), Goods.Text(comment));
                        }
                    });
                }
            }

            /**
             * Header change; null / -1 = unchanged. idemployee becomes the document's employee. The
             * new status must be one the type allows.
             */
            static class Update extends Res {
                /**
                 * null strings and -1 ids mean "leave unchanged".
                 */
                Update(int idoper, int idemployee, String exnumber, String comment, String status_code) {
                    Run(() -> {
                        // Both lookups run before the checks.
                        String deny = CheckEdit(idoper);
                        // Finds the status by code, but only among the statuses linked to this
                        // document's type and not deleted there. Otherwise it gives -1.
                        int idstatus = status_code == null ? -1 : IntValue("SELECT ts.idstatus FROM tbl_wh_oper o " +
                                "JOIN tbl_wh_oper_type_status ts ON ts.idopertype=o.idopertype AND ts.deleted=0 " +
                                "JOIN tbl_osn_status s ON s.id=ts.idstatus WHERE o.id=? AND s.code=?", idoper, status_code);
                        if (deny != null) {
                            setResult(MyVar.Result.Msg, deny);
                        } else if (status_code != null && idstatus == -1) {
                            setResult(MyVar.Result.Msg, "Статус «" + status_code + "» недоступен для этого типа документа");
                        } else if (idemployee > 0 && IntValue("SELECT id FROM tbl_wh_employee WHERE id=?", idemployee) == -1) {
                            setResult(MyVar.Result.Msg, "Не найден сотрудник: " + idemployee);
                        } else {
                            // IFNULL keeps a column when its value is NULL. Id() makes -1 NULL,
                            // and null strings stay NULL, but "" is written as an empty value. For
                            // example, status_code null keeps the status.
                            Exec("UPDATE tbl_wh_oper SET idemployee=IFNULL(?,idemployee),exnumber=IFNULL(?,exnumber),comment=IFNULL(?,comment)," +
                                    "idstatus=IFNULL(?,idstatus) WHERE id=?", Id(idemployee), exnumber, comment, Id(idstatus), idoper);
                        }
                    });
                }
            }

            /**
             * Lines of a document, and the marks of each line.
             */
            static class Det {

                // Поля сортировки списка строк
                private static final java.util.List<String> SortFields =
                        java.util.List.of("id", "idgoods", "goods_ext_code", "quan", "price", "disc_pct", "disc_sum");

                // -1 - значение не задано
                private static double Given(double value, double otherwise) {
                    // Turns -1 into a fallback. For example Given(-1, 5) gives 5 and Given(2, 5)
                    // gives 2.
                    return value == -1 ? otherwise : value;
                }

                // Цена товара по типу цены документа в помещении его секции, 0 если нет
                private static double DocPrice(int idoper, int idgoods) throws SQLException {
                    // The price room is the room of the document's target section, or of its
                    // source section when there is no target. The price type is the document's
                    // own.
                    Object price = Value("SELECT p.price FROM tbl_wh_oper o JOIN tbl_wh_section s ON s.id=IFNULL(o.idsectionto,o.idsectionfrom) " +
                            "JOIN tbl_wh_goods_price p ON p.idroom=s.idroom AND p.idprice=o.idprice AND p.idgoods=? AND p.deleted=0 " +
                            "WHERE o.id=?", idgoods, idoper);
                    // No section, no price type or no price row all give 0.
                    return price == null ? 0 : ((Number) price).doubleValue();
                }

                // Изменение строки: quan null и значения -1 не меняются; quanAdd - прибавить; false - строки нет
                private static boolean SaveDet(int idoper, int iddet, Double quan, boolean quanAdd, double price, double disc_pct,
                                               double disc_sum) throws SQLException {
                    // The line's current quantity, price, percent and discount, used as fallbacks.
                    double[] row;
                    // The line has to belong to this document, so an iddet of another document
                    // returns false.
                    try (ResultSet rs = Query("SELECT quan,price,disc_pct,disc_sum FROM tbl_wh_oper_det WHERE id=? AND idoper=?", iddet, idoper)) {
                        if (!rs.next()) return false;
                        // The ResultSet is closed before the UPDATE below.
                        row = new double[]{rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)};
                    }
                    // For example a stored quan 2 with quan 1.5: adding gives 3.5, replacing gives
                    // 1.5, and null keeps 2.
                    double value = quan == null ? row[0] : quanAdd ? row[0] + quan : quan;
                    // The quantity is rounded to 3 decimals: 1.23456 becomes 1235/1000.0 = 1.235.
                    // Price and discounts of -1 keep the stored values.
                    Exec("UPDATE tbl_wh_oper_det SET quan=?,price=?,disc_pct=?,disc_sum=? WHERE id=?", Math.round(value * 1000) / 1000.0,
                            Given(price, row[1]), Given(disc_pct, row[2]), Given(disc_sum, row[3]), iddet);
                    // Every change to a line recomputes the document sum.
                    SetSum(idoper);
                    return true;
                }

                // Число строк, общее количество и сумма документа
                static class InfoTotalQuanSum extends Res {
                    /**
                     * Filled from one aggregate row.
                     */
                    int row_count = 0;
                    double row_quan = 0, row_sum = 0;

                    InfoTotalQuanSum(int idoper) {
                        Run(() -> {
                            try (ResultSet rs = Query("SELECT COUNT(*),IFNULL(SUM(quan),0),(SELECT sum FROM tbl_wh_oper WHERE id=?) " +
                                    "FROM tbl_wh_oper_det WHERE idoper=?", idoper, idoper)) {
                                // COUNT(*) always returns one row, so next() is not checked.
                                rs.next();
                                row_count = rs.getInt(1);
                                row_quan = rs.getDouble(2);
                                // The sum comes from the document header that SetSum keeps, not
                                // from the lines. A missing document gives 0.
                                row_sum = rs.getDouble(3);
                            }
                        });
                    }
                }

                // Строки документа; idgoods и limit -1 - все; сортировка по полю из SortFields, ASC или DESC
                static ResultSet List(int idoper, int idgoods, int limit, String sorting, String sorting_field) throws Exception {
                    // null or empty means sort by id, ascending.
                    String field = sorting_field == null || sorting_field.equals("") ? "id" : sorting_field;
                    // toUpperCase, so "desc" is accepted as DESC.
                    String order = sorting == null || sorting.equals("") ? "ASC" : sorting.toUpperCase();
                    // Both checks throw plain exceptions to the caller, which must catch them.
                    if (!SortFields.contains(field)) throw new Exception("Недопустимое поле сортировки: " + sorting_field);
                    if (!order.equals("ASC") && !order.equals("DESC")) throw new Exception("Недопустимое направление сортировки: " + sorting);
                    // goods_ext_code sorts by the goods' code, and every other field by the line
                    // column. limit <= 0 is bound as -1, which SQLite reads as no limit.
                    return Query("SELECT d.id,d.idgoods,IFNULL(g.ext_code,''),d.quan,d.price,d.disc_pct,d.disc_sum FROM tbl_wh_oper_det d " +
                            "JOIN tbl_wh_goods g ON g.id=d.idgoods WHERE d.idoper=? AND (?=-1 OR d.idgoods=?) ORDER BY " +
                            (field.equals("goods_ext_code") ? "g.ext_code" : "d." + field) + " " + order + " LIMIT ?",
                            idoper, idgoods, idgoods, limit > 0 ? limit : -1);
                }

                // Строка документа; row_marks - JSON-массив марок
                static class Get extends Res {
                    int row_id = -1, row_idgoods = -1;
                    String row_goods_ext_code = "";
                    double row_quan, row_price, row_disc_pct, row_disc_sum;
                    /**
                     * Stays "[]" when the line is missing or has no marks.
                     */
                    String row_marks = "[]";

                    Get(int idoper, int iddet) {
                        Run(() -> {
                            // The goods join is inner, so a line whose goods row is missing reads
                            // as not found.
                            ReadRow("SELECT d.id,d.idgoods,IFNULL(g.ext_code,''),d.quan,d.price,d.disc_pct,d.disc_sum " +
                                    "FROM tbl_wh_oper_det d JOIN tbl_wh_goods g ON g.id=d.idgoods WHERE d.id=? AND d.idoper=?", rs -> {
                                row_id = rs.getInt(1);
                                row_idgoods = rs.getInt(2);
                                row_goods_ext_code = rs.getString(3);
                                row_quan = rs.getDouble(4);
                                row_price = rs.getDouble(5);
                                row_disc_pct = rs.getDouble(6);
                                row_disc_sum = rs.getDouble(7);
                                // The marks are listed in the order they were added (rowid) and
                                // placed into a JSON array of strings.
                                org.json.JSONArray marks = new org.json.JSONArray();
                                // A nested query runs while the outer row is still open. Closing
                                // rm closes only its own statement.
                                try (ResultSet rm = Mark.List(idoper, iddet)) {
                                    while (rm.next()) marks.put(rm.getString(1));
                                }
                                // For example two marks give ["m1","m2"].
                                row_marks = marks.toString();
                            }, iddet, idoper);
                        });
                    }
                }

                /**
                 * New line, or the quantity added to the line of the same goods (UNIQUE idoper,idgoods).
                 * -1 = not given: quantity 1, price from the document's price type, discounts 0.
                 */
                static class Add extends Res {
                    /**
                     * The id of the new or merged line, or -1.
                     */
                    private int id = -1;
                    int getResultID() { return id; }

                    Add(int idoper, int idgoods, double quan, double price, double disc_pct, double disc_sum) {
                        Run(() -> {
                            // Checks run in order: document, goods, existing line.
                            String deny = CheckEdit(idoper);
                            if (deny != null) {
                                setResult(MyVar.Result.Msg, deny);
                            } else if (IntValue("SELECT id FROM tbl_wh_goods WHERE id=? AND deleted=0", idgoods) == -1) {
                                setResult(MyVar.Result.Msg, "Не найден товар: " + idgoods);
                            } else if ((id = IntValue("SELECT id FROM tbl_wh_oper_det WHERE idoper=? AND idgoods=?", idoper, idgoods)) != -1) {
                                // The goods already have a line, so the quantity is added (1 when
                                // -1), and price or discount of -1 keeps the stored ones. SaveDet
                                // also updates the sum.
                                SaveDet(idoper, id, Given(quan, 1), true, price, disc_pct, disc_sum);
                            } else {
                                // A new line: quantity 1 and discounts 0 when -1, and a price of
                                // -1 is taken from DocPrice, 0 when none is found.
                                id = Insert("INSERT INTO tbl_wh_oper_det (idoper,idgoods,quan,price,disc_pct,disc_sum) VALUES (?,?,?,?,?,?)",
                                        idoper, idgoods, Given(quan, 1), price == -1 ? DocPrice(idoper, idgoods) : price,
                                        Given(disc_pct, 0), Given(disc_sum, 0));
                                // Insert does not touch the header, so the sum is recomputed here.
                                SetSum(idoper);
                            }
                        });
                    }
                }

                // quan - число текстом (null - без изменений), quanAdd - прибавить; остальные -1 - без изменений
                static class Upd extends Res {
                    /**
                     * quan arrives as text and is parsed here.
                     */
                    Upd(int idoper, int iddet, String quan, boolean quanAdd, double price, double disc_pct, double disc_sum) {
                        Run(() -> {
                            String deny = CheckEdit(idoper);
                            if (deny != null) {
                                setResult(MyVar.Result.Msg, deny);
                            } else if (!SaveDet(idoper, iddet, quan == null ? null : Double.valueOf(quan), quanAdd, price, disc_pct, disc_sum)) {
                                setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            }
                        });
                    }
                }

                // Удаление строки вместе с её марками
                static class Del extends Res {
                    /**
                     * Deletes the line and its marks.
                     */
                    Del(int idoper, int iddet) {
                        Run(() -> {
                            String deny = CheckEdit(idoper);
                            if (deny != null) {
                                setResult(MyVar.Result.Msg, deny);
                            } else if (IntValue("SELECT id FROM tbl_wh_oper_det WHERE id=? AND idoper=?", iddet, idoper) == -1) {
                                setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            } else {
                                // The marks go first, so no mark row is left pointing to the
                                // removed line.
                                Exec("DELETE FROM tbl_wh_oper_det_mark WHERE iddet=?", iddet);
                                Exec("DELETE FROM tbl_wh_oper_det WHERE id=?", iddet);
                                // The sum without the removed line.
                                SetSum(idoper);
                            }
                        });
                    }
                }

                /**
                 * Marks (codes) on document lines.
                 */
                static class Mark {

                    static ResultSet List(int idoper, int iddet) throws Exception {
                        // In the order they were added.
                        return Query("SELECT mark FROM tbl_wh_oper_det_mark WHERE idoper=? AND iddet=? ORDER BY rowid", idoper, iddet);
                    }

                    // Марка строки, как передана; в документе марка может быть только один раз
                    static class Add extends Res {
                        /**
                         * Adds one mark to a line.
                         */
                        Add(int idoper, int iddet, String mark) {
                            Run(() -> {
                                String deny = CheckEdit(idoper);
                                // Looked up before the checks. It is -1 when the line is missing
                                // or belongs to another document.
                                int idgoods = IntValue("SELECT idgoods FROM tbl_wh_oper_det WHERE id=? AND idoper=?", iddet, idoper);
                                if (deny != null) {
                                    setResult(MyVar.Result.Msg, deny);
                                } else if (idgoods == -1) {
                                    setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                                } else if (mark == null || mark.equals("")) {
                                    setResult(MyVar.Result.Msg, "Не указана марка");
                                } else if (IntValue("SELECT iddet FROM tbl_wh_oper_det_mark WHERE idoper=? AND mark=?", idoper, mark) != -1) {
                                    setResult(MyVar.Result.Msg, "Марка уже есть в документе");
                                } else {
                                    // The goods id is copied from the line into the mark row.
                                    Exec("INSERT INTO tbl_wh_oper_det_mark (iddet,idoper,idgoods,mark) VALUES (?,?,?,?)", iddet, idoper, idgoods, mark);
                                }
                            });
                        }
                    }

                    // Удаление марки строки
                    static void Del(int idoper, int iddet, String mark) throws Exception {
                        // Removes one mark. Nothing happens when it is not there.
                        Exec("DELETE FROM tbl_wh_oper_det_mark WHERE idoper=? AND iddet=? AND mark=?", idoper, iddet, mark);
                    }
                }
            }

            static class ForJson {
                static ResultSet GetForSelectBodyMarks(int iddet) throws Exception {
                    // Marks of the line by iddet only, without a document check, in the order they
                    // were added.
                    return Query("SELECT mark FROM tbl_wh_oper_det_mark WHERE iddet=? ORDER BY rowid", iddet);
                }
            }

            static class Status {
                // Статусы, разрешённые типу документа (первым - по умолчанию, как в начальных данных)
                static ResultSet GetList(String type_code) throws Exception {
                    // rowid order, so the order in which the links were inserted is kept. Links
                    // marked deleted are left out.
                    return Query("SELECT s.code,s.name FROM tbl_wh_oper_type_status ts JOIN tbl_wh_oper_type t ON t.id=ts.idopertype " +
                            "JOIN tbl_osn_status s ON s.id=ts.idstatus WHERE t.code=? AND ts.deleted=0 ORDER BY ts.rowid", type_code);
                }
            }
        }
    }

    // ==== RETAIL ====

    static class Retail {

        // Условие " AND cond" с параметром, если значение задано (число > 0 или непустая строка)
        private static String And(java.util.List<Object> params, String cond, Object value) {
            // Skips the condition for an Integer <= 0 and for null or blank text. Any other value
            // adds " AND cond" and its parameter. For example And(p, "c.idtype=?", 3) adds 3 and
            // returns " AND c.idtype=?".
            if (value instanceof Integer ? (Integer) value <= 0 : value == null || value.toString().trim().equals("")) return "";
            // Text is trimmed, so " 12 " is compared as "12".
            params.add(value instanceof String ? ((String) value).trim() : value);
            return " AND " + cond;
        }

        // Фильтры выгрузки API: deleted (-1 все, 1 удалённые, 0 живые) и время изменения, по записям всех псевдонимов
        private static String SyncFilter(java.util.List<Object> params, int deleted, int time_changed_with, String... aliases) {
            // For aliases c and e this builds "c.deleted=1 OR e.deleted=1" and "c.timestamp>=? OR
            // e.timestamp>=?".
            String del = "", time = "";
            for (String alias : aliases) {
                del += (del.equals("") ? "" : " OR ") + alias + ".deleted=1";
                time += (time.equals("") ? "" : " OR ") + alias + ".timestamp>=?";
            }
            // 1 keeps rows where any alias is deleted, and 0 keeps rows where none is. Any other
            // value, -1 included, adds no filter.
            String where = deleted == 1 ? " AND (" + del + ")" : deleted == 0 ? " AND NOT (" + del + ")" : "";
            if (time_changed_with >= 0) {
                where += " AND (" + time + ")";
                // One parameter is added for each alias, matching the '?' placed per alias in the
                // time condition. A negative time adds none.
                for (String alias : aliases) params.add(time_changed_with);
            }
            return where;
        }

        /**
         * Cashiers of the tills, each tied to one employee.
         */
        static class Cashier {

            // Столбцы в порядке таблицы (oper_manage перед oper_fill)
            private static final String COLS = "idemployee,name,authbarcode,right_cashin,right_cashout,right_cashshow,right_price," +
                    "right_cancel,right_delete,right_return,right_settings,right_xreport,right_zreport,right_oper_manage,right_oper_fill";

            /**
             * A missing id gives code 2.
             */
            static class GetData extends Res {
                int row_idemployee = -1;
                String row_name = "", row_authbarcode = "";
                /**
                 * The fields are listed with oper_fill before oper_manage, but they are read below
                 * in the COLS order.
                 */
                boolean row_right_cashin, row_right_cashout, row_right_cashshow, row_right_price, row_right_cancel, row_right_delete,
                        row_right_return, row_right_settings, row_right_xreport, row_right_zreport, row_right_oper_fill, row_right_oper_manage;

                GetData(int idcashier) {
                    Run(() -> {
                        // Index 14 is right_oper_manage and 15 is right_oper_fill, following COLS.
                        ReadRow("SELECT " + COLS + " FROM tbl_rtl_cashier WHERE id=?", rs -> {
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
                        }, idcashier);
                    });
                }
            }

            /**
             * 0 - new cashier, >0 - change (web: plain new password, "" keeps the old one);
             * -1 - API loading: insert or update by idemployee, the password is stored as sent.
             */
            static class SetData extends Res {
                /**
                 * -1 until a save succeeds.
                 */
                private int idcashier = -1;
                int getResultIDCashier() { return idcashier; }

                /**
                 * The arguments take right_oper_fill before right_oper_manage. The row array below
                 * swaps them into the COLS order.
                 */
                SetData(int idcashier, int idemployee, String name, String pass, String authbarcode, boolean right_cashin, boolean right_cashout,
                        boolean right_cashshow, boolean right_price, boolean right_cancel, boolean right_delete, boolean right_return,
                        boolean right_settings, boolean right_xreport, boolean right_zreport, boolean right_oper_fill, boolean right_oper_manage) {
                    Run(() -> {
                        // Every path needs an employee, the API upsert included.
                        if (idemployee <= 0) {
                            setResult(MyVar.Result.Msg, "Выберите сотрудника");
                            return;
                        }
                        // null is treated as "".
                        String pwd = pass == null ? "" : pass;
                        // значения COLS и последним pass
                        Object[] row = {idemployee, name, authbarcode == null ? "" : authbarcode, right_cashin, right_cashout, right_cashshow,
                                right_price, right_cancel, right_delete, right_return, right_settings, right_xreport, right_zreport,
                                right_oper_manage, right_oper_fill, idcashier == -1 ? pwd : General.Md5(pwd)};
                        // "?" + ",?".repeat(15) gives 16 placeholders: the 15 COLS values and
                        // pass.
                        String insert = "INSERT INTO tbl_rtl_cashier (" + COLS + ",pass) VALUES (?" + ",?".repeat(15) + ")";
                        // -1 is the API path: an upsert keyed by idemployee, which needs a UNIQUE
                        // constraint on that column.
                        if (idcashier == -1) {
                            // replaceAll turns "idemployee,name,...,pass" into
                            // "idemployee=excluded.idemployee,name=excluded.name,...", so every
                            // column, pass included, takes the sent value.
                            Exec(insert + " ON CONFLICT(idemployee) DO UPDATE SET " + (COLS + ",pass").replaceAll("(\\w+)", "$1=excluded.$1"), row);
                            // Upsert gives no usable insert id, so the id is read back by
                            // employee.
                            this.idcashier = IntValue("SELECT id FROM tbl_rtl_cashier WHERE idemployee=?", idemployee);
                            return;
                        }
                        // One employee may have only one cashier. The id<>? test lets a cashier
                        // keep its own employee.
                        if (IntValue("SELECT id FROM tbl_rtl_cashier WHERE idemployee=? AND id<>?", idemployee, idcashier) > 0) {
                            setResult(MyVar.Result.Msg, "У выбранного сотрудника уже есть кассир");
                            return;
                        }
                        if (idcashier == 0) {
                            // The new cashier's id becomes the result.
                            this.idcashier = Insert(insert, row);
                            return;
                        }
                        // пустой пароль не меняется
                        if (pwd.equals("")) row[15] = null;
                        // The 16 values plus idcashier at index 16 for WHERE id=?.
                        Object[] args = java.util.Arrays.copyOf(row, 17);
                        args[16] = idcashier;
                        // COLS.replaceAll gives "idemployee=?,name=?,...,right_oper_fill=?". A
                        // missing id (and -2 or below) updates no row and gives code 2.
                        if (Exec("UPDATE tbl_rtl_cashier SET " + COLS.replaceAll("(\\w+)", "$1=?") + ",pass=COALESCE(?,pass) WHERE id=?", args) == 0) {
                            setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                            return;
                        }
                        this.idcashier = idcashier;
                    });
                }
            }

            /**
             * Hard delete of the cashier.
             */
            static void Delete(int idcashier) throws Exception {
                Exec("DELETE FROM tbl_rtl_cashier WHERE id=?", idcashier);
            }

            static ResultSet GetForSelect() throws Exception {
                // Cashiers that are not deleted, by name.
                return Query("SELECT id,name FROM tbl_rtl_cashier WHERE deleted=0 ORDER BY name");
            }

            // Кассиры для IM-Кассы; удалён, если удалён кассир или его сотрудник
            static ResultSet List(int deleted, int time_changed_with) throws Exception {
                java.util.List<Object> params = new java.util.ArrayList<>();
                // SyncFilter covers both c and e, so a change or deletion of the employee also
                // puts the cashier into the list.
                String where = SyncFilter(params, deleted, time_changed_with, "c", "e");
                // Both deleted flags are returned. The name is the employee's full name, or the
                // cashier's name when that is empty.
                return Query("SELECT c.deleted,e.deleted,c.id,c.idemployee,c.pass,c.authbarcode,COALESCE(NULLIF(e.fio,''),c.name),e.inn," +
                        "c.right_cashin,c.right_cashout,c.right_cashshow,c.right_price,c.right_cancel,c.right_delete,c.right_return," +
                        "c.right_settings,c.right_xreport,c.right_zreport,c.right_oper_fill,c.right_oper_manage " +
                        "FROM tbl_rtl_cashier c JOIN tbl_wh_employee e ON e.id=c.idemployee WHERE 1=1" + where + " ORDER BY c.id", params.toArray());
            }

            // Полная синхронизация: кассиры из списка живые, остальные удалены (null в списке пропускается)
            static void SetSelDelete(Integer[] idcashiers) throws Exception {
                java.util.List<Object> ids = new java.util.ArrayList<>();
                // null ids are dropped before the placeholders are built.
                for (Integer id : idcashiers) if (id != null) ids.add(id);
                // One '?' per id. An empty array gives "IN ()", which SQLite treats as matching
                // nothing, so every cashier gets marked deleted.
                String in = "IN (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
                // The two updates only touch rows whose flag actually changes, so timestamps are
                // not disturbed for cashiers whose state stays the same.
                Exec("UPDATE tbl_rtl_cashier SET deleted=1 WHERE deleted=0 AND id NOT " + in, ids.toArray());
                Exec("UPDATE tbl_rtl_cashier SET deleted=0 WHERE deleted=1 AND id " + in, ids.toArray());
            }

            static boolean CheckExist(int idcashier) throws Exception {
                // True when the cashier row exists, deleted or not.
                return Value("SELECT id FROM tbl_rtl_cashier WHERE id=?", idcashier) != null;
            }
        }

        /**
         * Quick-key templates and their keys. A single key is deleted softly (deleted=1), so the
         * cash desk learns of it through List; saving the key again revives it.
         */
        static class QuickKeys {

            static ResultSet GetKeys(int idqkeys) throws Exception {
                // Keys of one template that are not deleted, by key number.
                return Query("SELECT number,name,value FROM tbl_rtl_quick_keys_det WHERE idqkeys=? AND deleted=0 ORDER BY number", idqkeys);
            }

            /**
             * Name of a template.
             */
            static class GetDataKeys extends Res {
                String row_name = "";

                GetDataKeys(int idqkeys) {
                    Run(() -> {
                        // The template is read without a deleted check.
                        Object name = Value("SELECT name FROM tbl_rtl_quick_keys WHERE id=?", idqkeys);
                        if (name == null) setResult(MyVar.Result.Msg, MyVar.Mess.Warn.RecNotFound);
                        else row_name = name.toString();
                    });
                }
            }

            static class GetDataKey extends Res {
                String row_name = "", row_value = "";

                /**
                 * A key that is deleted counts as missing and gives code 2.
                 */
                GetDataKey(int idqkeys, int number) {
                    Run(() -> {
                        ReadRow("SELECT name,value FROM tbl_rtl_quick_keys_det WHERE idqkeys=? AND number=? AND deleted=0", rs -> {
                            row_name = rs.getString(1);
                            row_value = rs.getString(2);
                        }, idqkeys, number);
                    });
                }
            }

            // 0 - новый шаблон, >0 - переименование
            static class SetDataKeys extends Res {
                /**
                 * -1 unless the insert or the rename succeeded.
                 */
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
                /**
                 * Saves one key of a template.
                 */
                SetDataKey(int idqkeys, int number, String name, String value) {
                    Run(() -> {
                        // null becomes "" for both.
                        String nm = name == null ? "" : name, val = value == null ? "" : value;
                        if (nm.equals("") && val.equals("")) return;
                        // Upsert on template and number, so the same number overwrites the key and
                        // revives a deleted one. This needs a UNIQUE constraint on idqkeys and
                        // number.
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
                        // Any equipment row linked to the template blocks it, including deleted
                        // equipment.
                        if (Value("SELECT id FROM tbl_eq_equipment WHERE idqkeys=?", idqkeys) != null) {
                            setResult(MyVar.Result.Msg, MyVar.Mess.SQL.DeleteRecUse);
                            return;
                        }
                        // Keys first, then the template, so no key row points to a removed
                        // template.
                        Exec("DELETE FROM tbl_rtl_quick_keys_det WHERE idqkeys=?", idqkeys);
                        Exec("DELETE FROM tbl_rtl_quick_keys WHERE id=?", idqkeys);
                    });
                }

                DeleteKeys(int idqkeys, int number) {
                    // Sets deleted=1 and leaves the row, so List with a time filter still returns
                    // it to the till.
                    Run(() -> Exec("UPDATE tbl_rtl_quick_keys_det SET deleted=1 WHERE idqkeys=? AND number=? AND deleted=0", idqkeys, number));
                }
            }

            static ResultSet GetForSelect() throws Exception {
                // Templates that are not deleted, by name.
                return Query("SELECT id,name FROM tbl_rtl_quick_keys WHERE deleted=0 ORDER BY name");
            }

            static ResultSet List(int deleted, int time_changed_with, int idqkeys) throws Exception {
                java.util.List<Object> params = new java.util.ArrayList<>();
                // idqkeys goes first because its '?' comes before the SyncFilter text.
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
                // ON CONFLICT DO NOTHING skips any insert that would break a UNIQUE constraint,
                // with no error and no count check. A null value6 is stored as "".
                Exec("INSERT INTO tbl_rtl_transaction (protocol,idequipment,idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr," +
                        "value1,value2,value3,value4,value5,value6) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING",
                        protocol, idequipment, idcashier, sno, datetr, timetr, nsession, ncheck, typecheck, typetr,
                        value1, value2, value3, value4, value5, value6 == null ? "" : value6);
            }

            static ResultSet GetTransactions() throws Exception {
                // All transactions, oldest first, with both processing statuses.
                return Query("SELECT idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr,value1,value2,value3,value4,value5,value6," +
                        "status,status_cloud FROM tbl_rtl_transaction ORDER BY id");
            }

            // Транзакции чека с данным фискальным признаком
            static ResultSet List(String check_fp) throws Exception {
                // Only transactions already linked to a check (idcheck) are found.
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
                // LinkedHashMap keeps the groups in the order of their first transaction, so
                // checks are converted in date and time order.
                java.util.Map<String, java.util.List<Tr>> checks = new java.util.LinkedHashMap<>();
                // Only status 0 is read. The ResultSet is closed before any writes, so the lock is
                // free between the checks.
                try (ResultSet rs = Query("SELECT id,idequipment,idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr," +
                        "value1,value2,value3,value4,value5,value6 FROM tbl_rtl_transaction WHERE status=0 ORDER BY datetr,timetr,id")) {
                    while (rs.next()) {
                        Tr tr = new Tr(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6),
                                rs.getInt(7), rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getDouble(11), rs.getDouble(12),
                                rs.getDouble(13), rs.getDouble(14), rs.getDouble(15), rs.getString(16));
                        // The key is idequipment/nsession/ncheck/typecheck. For example
                        // "3/12/45/1" groups every transaction of check 45 in shift 12 of device
                        // 3.
                        checks.computeIfAbsent(tr.idequipment() + "/" + tr.nsession() + "/" + tr.ncheck() + "/" + tr.typecheck(),
                                key -> new java.util.ArrayList<>()).add(tr);
                    }
                }
                for (java.util.List<Tr> trs : checks.values()) {
                    // This takes the same lock as Query and Exec, so other threads' statements
                    // through these helpers cannot run inside this check's transaction.
                    synchronized (DB.class) {
                        // Auto-commit is switched off only for the duration of one check.
                        conn.setAutoCommit(false);
                        try {
                            ConvertCheck(trs);
                            conn.commit();
                        } catch (Exception ex) {
                            // Rollback also undoes a shift created for this check, so a later run
                            // starts clean.
                            conn.rollback();
                            Logger.I(nm, "Транзакции чека не обработаны (id " + trs.get(0).id() + "): " + ex.getMessage());
                        } finally {
                            // finally turns auto-commit back on even after a failed rollback, so
                            // later statements are committed one by one again.
                            conn.setAutoCommit(true);
                        }
                    }
                }
                Logger.I(nm, "Завершение метода");
            }

            // Смена, чек и строки по транзакциям одного чека
            private static void ConvertCheck(java.util.List<Tr> trs) throws Exception {
                Tr first = trs.get(0);
                // The shift is found by device and number, and is created from the first
                // transaction when missing.
                int idshift = IntValue("SELECT id FROM tbl_rtl_shift WHERE idequipment=? AND number=?", first.idequipment(), first.nsession());
                if (idshift < 0) {
                    // A new shift gets the first transaction's cashier, date and time, and an
                    // empty fn.
                    idshift = Insert("INSERT INTO tbl_rtl_shift (idequipment,idcashier,fn,number,date,time) VALUES (?,?,'',?,?,?)",
                            first.idequipment(), first.idcashier(), first.nsession(), first.datetr(), first.timetr());
                }
                int idtype = IntValue("SELECT id FROM tbl_rtl_check_type WHERE typecheck=?", first.typecheck());
                Integer idcheck = null;
                // A check row is created only for a known check type and when there is at least
                // one sale line or payment. Otherwise idcheck stays null.
                if (idtype > 0 && trs.stream().anyMatch(tr -> tr.typetr() == 1 || tr.typetr() == 2)) {
                    // Looks for a check already made for this shift, type and number, so later
                    // transactions of the same check join it.
                    idcheck = IntValue("SELECT id FROM tbl_rtl_check WHERE idshift=? AND idtype=? AND fd=?", idshift, idtype, first.ncheck());
                    if (idcheck < 0) {
                        idcheck = Insert("INSERT INTO tbl_rtl_check (idtype,idcashier,idshift,date,time,fd,sno) VALUES (?,?,?,?,?,?,?)",
                                idtype, first.idcashier(), idshift, first.datetr(), first.timetr(), first.ncheck(), first.sno());
                    }
                    for (Tr tr : trs) {
                        if (tr.typetr() == 1) {
                            // v1 is cast to int, which cuts off any fraction, and an empty v6 is
                            // stored as NULL.
                            Exec("INSERT INTO tbl_rtl_check_det (idcheck,idgoods,quan,price,sum,disc_sum,mark) VALUES (?,?,?,?,?,?,?)",
                                    idcheck, (int) tr.v1(), tr.v2(), tr.v3(), tr.v4(), tr.v5(), tr.v6().equals("") ? null : tr.v6());
                        } else if (tr.typetr() == 2) {
                            // Payments add to the cash and card totals, so several payment
                            // transactions add up.
                            Exec("UPDATE tbl_rtl_check SET pay_n_f=pay_n_f+?, pay_b_f=pay_b_f+? WHERE id=?", tr.v1(), tr.v2(), idcheck);
                        }
                    }
                    // Check sum and discount are recomputed from all of its lines. TOTAL gives 0.0
                    // when there are none.
                    Exec("UPDATE tbl_rtl_check SET sum=(SELECT TOTAL(sum) FROM tbl_rtl_check_det WHERE idcheck=?), " +
                            "sum_disc=(SELECT TOTAL(disc_sum) FROM tbl_rtl_check_det WHERE idcheck=?) WHERE id=?", idcheck, idcheck, idcheck);
                }
                for (Tr tr : trs) {
                    // Every transaction of the group is marked processed. Those without a check
                    // get NULL in idcheck.
                    Exec("UPDATE tbl_rtl_transaction SET idcheck=?, status=1 WHERE id=?", idcheck, tr.id());
                }
                // Продажи (typecheck 1) и возвраты (typecheck 3) смены по её чекам: число, сумма, наличные, карта
                String set = "";
                java.util.List<Object> params = new java.util.ArrayList<>();
                // Each pair is a column suffix and the aggregate over the shift's checks. _sum_n
                // and _sum_n_f both receive TOTAL(pay_n_f), and _sum_b and _sum_b_f both receive
                // TOTAL(pay_b_f).
                String[][] totals = {{"", "COUNT(*)"}, {"_sum", "TOTAL(c.sum)"}, {"_sum_n", "TOTAL(c.pay_n_f)"}, {"_sum_b", "TOTAL(c.pay_b_f)"},
                        {"_sum_n_f", "TOTAL(c.pay_n_f)"}, {"_sum_b_f", "TOTAL(c.pay_b_f)"}};
                // For example sell with "_sum" makes "sell_sum=(SELECT TOTAL(c.sum) ...
                // t.typecheck=?)" with the parameter 1.
                for (Object[] kind : new Object[][]{{"sell", 1}, {"return", 3}}) {
                    for (String[] total : totals) {
                        set += (set.equals("") ? "" : ",") + kind[0] + total[0] + "=(SELECT " + total[1] + " FROM tbl_rtl_check c " +
                                "JOIN tbl_rtl_check_type t ON t.id=c.idtype WHERE c.idshift=tbl_rtl_shift.id AND t.typecheck=?)";
                        params.add(kind[1]);
                    }
                }
                // 12 typecheck parameters, then the shift id for WHERE id=?.
                params.add(idshift);
                // The shift totals are rebuilt from all its checks each time, not added to.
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
                // idkassa is added first, because its k.parentideq=? comes before the appended
                // filters in the SQL.
                java.util.List<Object> params = new java.util.ArrayList<>();
                params.add(idkassa);
                // Each And adds its text and its parameter in the same order, so the filters can
                // be combined freely.
                String where = And(params, "k.id=?", idkkt) + And(params, "c.idcashier=?", idcashier) + And(params, "c.idtype=?", idtype) +
                        And(params, "c.sno=?", sno_ind >= 0 && sno_ind < MyVar.SNO.length ? MyVar.SNO[sno_ind].split(":")[0] : null) +
                        And(params, "c.date>=?", date1) + And(params, "c.date<=?", date2) + And(params, "c.time LIKE ?||'%'", time) +
                        And(params, "s.number=?", shift) + And(params, "c.fd=?", num) + And(params, "c.sum=?", sum);
                // Cashier, till and device names, the shift number and the check fields, then the
                // check id and its cloud status.
                return Query("SELECT ca.name,ka.name,k.name,s.number,t.name,c.date,c.time,c.sno,c.fd,c.sum,c.id,c.status_cloud " +
                        "FROM tbl_rtl_check c JOIN tbl_rtl_shift s ON s.id=c.idshift JOIN tbl_eq_equipment k ON k.id=s.idequipment " +
                        "LEFT JOIN tbl_eq_equipment ka ON ka.id=k.parentideq JOIN tbl_rtl_cashier ca ON ca.id=c.idcashier " +
                        "JOIN tbl_rtl_check_type t ON t.id=c.idtype WHERE k.parentideq=?" + where + " ORDER BY c.date,c.time,c.id", params.toArray());
            }

            // Чек снова к выгрузке
            static void SetToSend(int idcheck) throws Exception {
                // Status 0 puts the check back into the queue for the cloud upload.
                Exec("UPDATE tbl_rtl_check SET status_cloud=0 WHERE id=?", idcheck);
            }

            static ResultSet GetForSelectTypes() throws Exception {
                // Check types that are not deleted, by id.
                return Query("SELECT id,name FROM tbl_rtl_check_type WHERE deleted=0 ORDER BY id");
            }

            static class ForJson {
                static ResultSet GetForSelectByIdSession(int idshift) throws Exception {
                    // The employee's external code may be NULL and becomes ''. Discount and card
                    // may be missing (LEFT JOIN), and fp is cast to an integer.
                    return Query("SELECT k.kkt_identifier,t.code,COALESCE(e.ext_code,''),d.ext_code,dc.ext_code,dc.card_number," +
                            "c.date,c.time,s.number,c.fd,CAST(c.fp AS INTEGER),c.sno,c.customer_email,c.customer_phone,c.sum,c.sum_disc,c.sum_round," +
                            "c.pay_n_f,c.pay_n_a,c.pay_n_pr,c.pay_n_ok,c.pay_b_f,c.pay_b_a,c.pay_b_pr,c.pay_b_ok,c.pay_k,c.id " +
                            "FROM tbl_rtl_check c JOIN tbl_rtl_shift s ON s.id=c.idshift JOIN tbl_eq_equipment k ON k.id=s.idequipment " +
                            "JOIN tbl_rtl_check_type t ON t.id=c.idtype JOIN tbl_rtl_cashier ca ON ca.id=c.idcashier " +
                            "JOIN tbl_wh_employee e ON e.id=ca.idemployee LEFT JOIN tbl_dsc_discount d ON d.id=c.iddiscount " +
                            "LEFT JOIN tbl_dsc_card dc ON dc.id=c.iddisccard WHERE c.idshift=? ORDER BY c.id", idshift);
                }

                static ResultSet GetForSelectPositions(int idcheck) throws Exception {
                    // An empty goods code becomes ''. Lines follow their id order.
                    return Query("SELECT COALESCE(g.ext_code,''),d.price,d.quan,d.sum,d.disc_pr,d.disc_sum,d.points,d.mark,d.egais_fb " +
                            "FROM tbl_rtl_check_det d JOIN tbl_wh_goods g ON g.id=d.idgoods WHERE d.idcheck=? ORDER BY d.id", idcheck);
                }
            }
        }

        static class Shifts {
            // Смены с даты: столбцы tbl_rtl_shift, после id - имя и идентификатор ККТ, внешний код кассира
            static ResultSet GetForSelectDateFrom(String date_from) throws Exception {
                // For example sums.replaceAll gives "s.sell_sum,s.sell_sum_n,...", 12 columns each
                // for sale and return.
                String sums = "sum,sum_n,sum_b,sum_n_f,sum_n_a,sum_n_pr,sum_n_ok,sum_b_f,sum_b_a,sum_b_pr,sum_b_ok,sum_k";
                // Only shifts whose device, cashier and employee rows all exist are listed, from
                // date_from on.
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

        // Запись оборудования; пустые ссылки дают -1
        static class Get extends Res {
            /**
             * Reference fields read as -1 when NULL.
             */
            int row_parentideq = -1, row_idroom = -1, row_idsection = -1, row_idprice = -1;
            String row_name = "", row_typecode = "", row_kkt_sno = "", row_kkt_identifier = "";
            boolean row_active, row_kassa_delete_my_prices, row_kassa_control_quan, row_kassa_control_mark, row_kkt_send_code;
            int row_kassa_mode_round, row_kkt_ffd, row_kassa_number, row_kkt_lu, row_com_port, row_com_speed, row_kkt_number, row_idqkeys = -1;

            Get(int idequipment) {
                Run(() -> {
                    // Reads one row with 21 columns by id, and gives code 2 when it is missing.
                    ReadRow("SELECT parentideq,idroom,idsection,idprice,name,active,typecode,kassa_mode_round,kkt_sno," +
                            "kkt_ffd,kassa_number,kassa_delete_my_prices,kassa_control_quan,kassa_control_mark,kkt_lu,kkt_send_code," +
                            "com_port,com_speed,kkt_identifier,kkt_number,idqkeys FROM tbl_eq_equipment WHERE id=?", rs -> {
                        row_parentideq = Id(rs, 1);
                        row_idroom = Id(rs, 2);
                        row_idsection = Id(rs, 3);
                        row_idprice = Id(rs, 4);
                        row_name = rs.getString(5);
                        // getBoolean reads 0 as false and other numbers as true.
                        row_active = rs.getBoolean(6);
                        row_typecode = rs.getString(7);
                        row_kassa_mode_round = rs.getInt(8);
                        row_kkt_sno = rs.getString(9);
                        row_kkt_ffd = rs.getInt(10);
                        row_kassa_number = rs.getInt(11);
                        row_kassa_delete_my_prices = rs.getBoolean(12);
                        row_kassa_control_quan = rs.getBoolean(13);
                        row_kassa_control_mark = rs.getBoolean(14);
                        row_kkt_lu = rs.getInt(15);
                        row_kkt_send_code = rs.getBoolean(16);
                        row_com_port = rs.getInt(17);
                        row_com_speed = rs.getInt(18);
                        row_kkt_identifier = rs.getString(19);
                        row_kkt_number = rs.getInt(20);
                        row_idqkeys = Id(rs, 21);
                    }, idequipment);
                });
            }
        }

        // Помещение кассы, к которой подключено устройство; -1 - нет такой записи
        static int GetIDRoomFromParentIDeq(int parentideq) throws Exception {
            // -1 both when the device is missing and when its idroom is NULL.
            return IntValue("SELECT idroom FROM tbl_eq_equipment WHERE id=?", parentideq);
        }

        // Поле пишется, только если задано: -1 и null - "нет на странице" (остаётся прежнее значение или значение по умолчанию)
        private static void PutGiven(java.util.Map<String, Object> cols, String column, Object value) {
            // Only null and an Integer -1 are skipped. 0, "" and false are written. For example
            // kassa_number -1 leaves the column alone, while 0 writes 0.
            if (value != null && !value.equals(-1)) cols.put(column, value);
        }

        /**
         * 0 - new record, >0 - update. Reference ids 0/-1 become NULL, except idvalue, idgoodstype and
         * idgoodsgroup, which like the other -1/null/false arguments are "not on this page" and keep
         * the stored value (settings = null keeps the IM-kassa upload times).
         */
        static class SetData extends Res {
            /**
             * Set before Run, so after an update or a refusal the getter returns the id that was
             * passed in.
             */
            private int idequipment;
            int getIDEquipment() { return idequipment; }

            SetData(int idequipment, int parentideq, String typecode, String name, boolean active, int idroom, int idsection, int idprice,
                    int kassa_number, int kassa_mode_round, boolean kassa_delete_my_prices, boolean kassa_control_quan, boolean kassa_control_mark,
                    String kkt_sno, int kkt_ffd, int kkt_lu, boolean kkt_send_code, int com_port, int com_speed, int pathtype, String ftpserver,
                    String ftplogin, String ftppass, String path, String fileoutflag, String fileout, String fileinflag, String filein,
                    boolean autounload, int idvalue, int idgoodstype, int idgoodsgroup, boolean unloadallgoods, String settings,
                    String kkt_identifier, int kkt_number, int idqkeys) {
                // Becomes the new id after an insert.
                this.idequipment = idequipment;
                Run(() -> {
                    // The checks run before any write, in this order.
                    if (idequipment < 0) {
                        setResult(MyVar.Result.Msg, "Выберите оборудование");
                        return;
                    }
                    if (idroom <= 0) {
                        setResult(MyVar.Result.Msg, "Выберите помещение");
                        return;
                    }
                    // Names must be unique. For a new record, id<>0 compares against every row.
                    if (Value("SELECT id FROM tbl_eq_equipment WHERE name=? AND id<>?", name, idequipment) != null) {
                        setResult(MyVar.Result.Msg, "Оборудование с названием «" + name + "» уже есть");
                        return;
                    }
                    // LinkedHashMap keeps the insertion order, so the column list and the values
                    // line up one to one.
                    java.util.Map<String, Object> cols = new java.util.LinkedHashMap<>();
                    // These references are always written, with 0 or -1 becoming NULL.
                    cols.put("parentideq", Id(parentideq));
                    cols.put("typecode", typecode == null ? "" : typecode);
                    cols.put("name", name);
                    cols.put("active", active);
                    cols.put("idroom", idroom);
                    cols.put("idsection", Id(idsection));
                    cols.put("idprice", Id(idprice));
                    cols.put("idqkeys", Id(idqkeys));
                    // The four flags are always written, including false.
                    cols.put("kassa_delete_my_prices", kassa_delete_my_prices);
                    cols.put("kassa_control_quan", kassa_control_quan);
                    cols.put("kassa_control_mark", kassa_control_mark);
                    cols.put("kkt_send_code", kkt_send_code);
                    PutGiven(cols, "kassa_number", kassa_number);
                    PutGiven(cols, "kassa_mode_round", kassa_mode_round);
                    PutGiven(cols, "kkt_number", kkt_number);
                    PutGiven(cols, "kkt_sno", kkt_sno);
                    PutGiven(cols, "kkt_identifier", kkt_identifier);
                    PutGiven(cols, "kkt_ffd", kkt_ffd);
                    PutGiven(cols, "kkt_lu", kkt_lu);
                    PutGiven(cols, "com_port", com_port);
                    PutGiven(cols, "com_speed", com_speed);
                    PutGiven(cols, "pathtype", pathtype);
                    PutGiven(cols, "ftpserver", ftpserver);
                    PutGiven(cols, "ftplogin", ftplogin);
                    PutGiven(cols, "ftppass", ftppass);
                    PutGiven(cols, "path", path);
                    PutGiven(cols, "fileoutflag", fileoutflag);
                    PutGiven(cols, "fileout", fileout);
                    PutGiven(cols, "fileinflag", fileinflag);
                    PutGiven(cols, "filein", filein);
                    // false becomes null and is not written, so these two flags can be switched on
                    // here but never off.
                    PutGiven(cols, "autounload", autounload ? 1 : null);
                    // Id() turns 0 and -1 into null, which PutGiven skips, so these keep the
                    // stored value instead of being cleared.
                    PutGiven(cols, "idvalue", Id(idvalue));
                    PutGiven(cols, "idgoodstype", Id(idgoodstype));
                    PutGiven(cols, "idgoodsgroup", Id(idgoodsgroup));
                    PutGiven(cols, "unloadallgoods", unloadallgoods ? 1 : null);
                    // null keeps the upload times held in settings.
                    PutGiven(cols, "settings", settings);
                    // Values in key order, ready for binding.
                    java.util.List<Object> values = new java.util.ArrayList<>(cols.values());
                    if (idequipment == 0) {
                        // The column list and the same number of '?' come from the map. For
                        // example three keys give "(a,b,c) VALUES (?,?,?)".
                        this.idequipment = Insert("INSERT INTO tbl_eq_equipment (" + String.join(",", cols.keySet()) + ") VALUES (" +
                                String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
                    } else {
                        // The id goes last, for WHERE id=?.
                        values.add(idequipment);
                        // join with "=?," plus a final "=?" gives "parentideq=?,typecode=?,...=?".
                        // A missing id gives code 2.
                        Change("UPDATE tbl_eq_equipment SET " + String.join("=?,", cols.keySet()) + "=? WHERE id=?", values.toArray());
                    }
                });
            }
        }

        static void Delete(int idequipment) throws Exception {
            // Hard delete of the device.
            Exec("DELETE FROM tbl_eq_equipment WHERE id=?", idequipment);
        }

        static ResultSet GetForSelect() throws Exception {
            // Equipment that is not deleted, by name.
            return Query("SELECT id,name FROM tbl_eq_equipment WHERE deleted=0 ORDER BY name");
        }

        // ККТ кассы; для -1 и 0 список пуст
        static ResultSet GetForSelect(int idparent) throws Exception {
            // Only devices whose typecode starts with "kkt_". No device has parent -1 or 0, so
            // those ids list nothing.
            return Query("SELECT id,name FROM tbl_eq_equipment WHERE parentideq=? AND substr(typecode,1,4)='kkt_' AND deleted=0 " +
                    "ORDER BY name", idparent);
        }

        static ResultSet GetForSelectIMKassa() throws Exception {
            // IM-kassa devices that are not deleted.
            return Query("SELECT id,name FROM tbl_eq_equipment WHERE typecode='imkassa' AND deleted=0 ORDER BY name");
        }

        static ResultSet List(String typecode) throws Exception {
            // Devices of one type, with their till number, in id order.
            return Query("SELECT id,name,kassa_number FROM tbl_eq_equipment WHERE typecode=? AND deleted=0 ORDER BY id", typecode);
        }

        /**
         * IM-kassa by id and/or kassa number (-1 = not given). The last upload times live as a JSON
         * object in tbl_eq_equipment.settings; each setter writes its key at once and keeps the others.
         */
        static class IMKassaSett extends Res {
            /**
             * All stay -1 until a matching IM-kassa is found.
             */
            private int idequipment = -1, idroom = -1, idsection = -1, idprice = -1, idqkeys = -1;
            /**
             * Upload times by key. It starts empty, so the getters return 0.
             */
            private org.json.JSONObject times = new org.json.JSONObject();

            int getIDEquipment() { return idequipment; }
            int getIDRoom() { return idroom; }
            int getIDSection() { return idsection; }
            int getIDPrice() { return idprice; }
            int getIDQkeys() { return idqkeys; }
            /**
             * optInt gives 0 when the key is missing or is not a number.
             */
            int getLastUploadGoods() { return times.optInt("time_upload_goods", 0); }
            int getLastUploadCashiers() { return times.optInt("time_upload_cashiers", 0); }
            int getLastUploadQuickKeys() { return times.optInt("time_upload_quickkeys", 0); }
            int getLastUploadDiscounts() { return times.optInt("time_upload_discount", 0); }
            /**
             * Each setter writes its key to the database at once.
             */
            void setLastTimeUploadGoods(int unixTime) throws Exception { SetTime("time_upload_goods", unixTime); }
            void setLastTimeUploadCashiers(int unixTime) throws Exception { SetTime("time_upload_cashiers", unixTime); }
            void setLastTimeUploadQuickKeys(int unixTime) throws Exception { SetTime("time_upload_quickkeys", unixTime); }
            void setLastTimeUploadDiscounts(int unixTime) throws Exception { SetTime("time_upload_discount", unixTime); }
            void setLastTimeUploadOptions(int unixTime) throws Exception { SetTime("time_upload_options", unixTime); }

            IMKassaSett(int idequipment, int kassa_number) {
                Run(() -> {
                    // At least one of the two has to be given.
                    if (idequipment == -1 && kassa_number == -1) {
                        setResult(MyVar.Result.Msg, "Не передано ID оборудования или номер кассы");
                        return;
                    }
                    // -1 switches a filter off. When several IM-kassas match, the lowest id wins.
                    try (ResultSet rs = Query("SELECT id,idroom,idsection,idprice,idqkeys,settings FROM tbl_eq_equipment " +
                            "WHERE typecode='imkassa' AND deleted=0 AND (?=-1 OR id=?) AND (?=-1 OR kassa_number=?) ORDER BY id LIMIT 1",
                            idequipment, idequipment, kassa_number, kassa_number)) {
                        if (!rs.next()) {
                            setResult(MyVar.Result.Msg, "Не найдена IM-касса с таким ID или номером кассы");
                            return;
                        }
                        // The id found replaces the argument. The setters then use it.
                        this.idequipment = rs.getInt(1);
                        idroom = Id(rs, 2);
                        idsection = Id(rs, 3);
                        idprice = Id(rs, 4);
                        idqkeys = Id(rs, 5);
                        // The JSON object is parsed from the text in the settings column.
                        times = Times(rs.getString(6));
                    }
                });
            }

            // Пустой или испорченный текст считается пустым объектом
            private static org.json.JSONObject Times(Object settings) {
                // A null value throws inside this try as well, so a NULL column also gives an
                // empty object.
                try {
                    return new org.json.JSONObject(settings.toString());
                } catch (Exception ex) {
                    return new org.json.JSONObject();
                }
            }

            // Чтение и запись под общей блокировкой, чтобы не потерять соседние ключи
            private void SetTime(String key, int unixTime) throws Exception {
                // Reads the stored JSON again under the lock instead of using the copy in memory,
                // so keys written by another instance in the meantime are kept.
                synchronized (DB.class) {
                    times = Times(Value("SELECT settings FROM tbl_eq_equipment WHERE id=?", idequipment));
                    // Only this key changes, and the others are written back as read.
                    times.put(key, unixTime);
                    Exec("UPDATE tbl_eq_equipment SET settings=? WHERE id=?", times.toString(), idequipment);
                }
            }
        }

        // ККТ с номером kkt_number у IM-кассы с номером kassa_number; -1 - не найдена
        static int GetIdIMKassaByKassaNumKktNum(int kassa_number, int kkt_number) throws Exception {
            // Returns the id of the KKT device itself, not of the IM-kassa. Both the device and
            // its IM-kassa must not be deleted, and the lowest id wins.
            return IntValue("SELECT k.id FROM tbl_eq_equipment k JOIN tbl_eq_equipment p ON p.id=k.parentideq " +
                    "WHERE p.typecode='imkassa' AND p.kassa_number=? AND p.deleted=0 " +
                    "AND substr(k.typecode,1,4)='kkt_' AND k.kkt_number=? AND k.deleted=0 ORDER BY k.id LIMIT 1", kassa_number, kkt_number);
        }

        static class EquipmentValue {
            static ResultSet GetForSelect() throws Exception {
                // Values that are not deleted, by name.
                return Query("SELECT id,name FROM tbl_eq_value WHERE deleted=0 ORDER BY name");
            }
        }
    }

    static class Discount {

        // Значение уже занято записью с другим внешним кодом
        private static boolean Taken(String table, String column, Object value, String ext_code) throws Exception {
            // Table and column are put into the SQL as text, and only the value is bound. IS NOT
            // compares NULL as a value, so with a null ext_code any row whose code is not NULL
            // counts as another owner.
            return Value("SELECT " + column + " FROM " + table + " WHERE " + column + "=? AND ext_code IS NOT ?", value, ext_code) != null;
        }

        // deleted: -1 все, 1 удалённые, 0 живые; по времени выбирается и дисконт с изменёнными товарами или картами
        static ResultSet List(int deleted, int time_changed_with) throws Exception {
            // With a time given, a discount is listed when it, or any of its goods or cards,
            // changed since then. Deleted rows are filtered only by the discount's own flag.
            return Query("SELECT deleted,id,name,date_from,disc_value,card_num_start,card_num_end FROM tbl_dsc_discount d " +
                    "WHERE (?=-1 OR deleted=?) AND (?=-1 OR timestamp>=? " +
                    "OR EXISTS (SELECT 1 FROM tbl_dsc_goods g WHERE g.iddiscount=d.id AND g.timestamp>=?) " +
                    "OR EXISTS (SELECT 1 FROM tbl_dsc_card c WHERE c.iddiscount=d.id AND c.timestamp>=?)) ORDER BY id",
                    deleted, deleted, time_changed_with, time_changed_with, time_changed_with, time_changed_with);
        }

        static ResultSet ListGoods(int iddiscount) throws Exception {
            // Includes deleted rows with their flag, so the till can remove them.
            return Query("SELECT deleted,idgoods,disc_value FROM tbl_dsc_goods WHERE iddiscount=? ORDER BY idgoods", iddiscount);
        }

        static ResultSet ListCard(int iddiscount) throws Exception {
            // Includes deleted cards with their flag.
            return Query("SELECT deleted,id,card_number,active,phone,email,floor,birth FROM tbl_dsc_card WHERE iddiscount=? ORDER BY id", iddiscount);
        }

        // Вставка или изменение по внешнему коду; новый дисконт активен, typediscount 0
        static class SetDataFromApi extends Res {
            /**
             * -1 unless the upsert succeeded.
             */
            private int iddiscount = -1;
            int getIDDiscount() { return iddiscount; }

            SetDataFromApi(String ext_code, String name, int disc_value, long card_num_start, long card_num_end, String date_from) {
                Run(() -> {
                    // A name already used under another external code blocks the save with code 2.
                    if (Taken("tbl_dsc_discount", "name", name, ext_code)) {
                        setResult(MyVar.Result.Msg, "Дисконт с названием «" + name + "» уже есть под другим внешним кодом");
                        return;
                    }
                    // An upsert by ext_code: an existing discount takes the new values and is
                    // revived, but keeps its active flag and typediscount. This needs ext_code to
                    // be unique.
                    Exec("INSERT INTO tbl_dsc_discount (ext_code,name,active,disc_value,card_num_start,card_num_end,date_from,typediscount) " +
                            "VALUES (?,?,1,?,?,?,?,0) ON CONFLICT(ext_code) DO UPDATE SET name=excluded.name, disc_value=excluded.disc_value, " +
                            "card_num_start=excluded.card_num_start, card_num_end=excluded.card_num_end, date_from=excluded.date_from, deleted=0",
                            ext_code, name, disc_value, card_num_start, card_num_end, date_from);
                    // After an upsert that updated a row there is no new rowid, so the id is read
                    // back by ext_code.
                    iddiscount = IntValue("SELECT id FROM tbl_dsc_discount WHERE ext_code=?", ext_code);
                });
            }
        }

        static class DiscountGoods {
            // Товар ищется по внешнему коду
            static class SetDataFromApi extends Res {
                /**
                 * Sets the discount of one goods inside a discount.
                 */
                SetDataFromApi(int iddiscount, String goods_ext_code, int disc_value) {
                    Run(() -> {
                        // The goods may be deleted and still be found here.
                        int idgoods = IntValue("SELECT id FROM tbl_wh_goods WHERE ext_code=?", goods_ext_code);
                        if (idgoods == -1) {
                            setResult(MyVar.Result.Msg, "Не найден товар с внешним кодом " + goods_ext_code);
                            return;
                        }
                        // An upsert on discount and goods, reviving a deleted row. This needs a
                        // UNIQUE constraint on the pair.
                        Exec("INSERT INTO tbl_dsc_goods (iddiscount,idgoods,disc_value) VALUES (?,?,?) " +
                                "ON CONFLICT(iddiscount,idgoods) DO UPDATE SET disc_value=excluded.disc_value, deleted=0",
                                iddiscount, idgoods, disc_value);
                    });
                }
            }
        }

        static class DiscountCard {
            // Вставка или изменение по внешнему коду карты
            static class SetDataFromApi extends Res {
                /**
                 * Loads one discount card from the API.
                 */
                SetDataFromApi(String ext_code, int iddiscount, long card_number, boolean active, String phone, String email, int floor, String birth) {
                    Run(() -> {
                        // The card number must not belong to a card with another external code.
                        if (Taken("tbl_dsc_card", "card_number", card_number, ext_code)) {
                            setResult(MyVar.Result.Msg, "Карта с номером " + card_number + " уже есть под другим внешним кодом");
                            return;
                        }
                        // An upsert by the card's ext_code. iddiscount is stored as passed, with
                        // no check.
                        Exec("INSERT INTO tbl_dsc_card (ext_code,iddiscount,card_number,active,phone,email,floor,birth) VALUES (?,?,?,?,?,?,?,?) " +
                                "ON CONFLICT(ext_code) DO UPDATE SET iddiscount=excluded.iddiscount, card_number=excluded.card_number, " +
                                "active=excluded.active, phone=excluded.phone, email=excluded.email, floor=excluded.floor, birth=excluded.birth, deleted=0",
                                ext_code, iddiscount, card_number, active, phone, email, floor, birth);
                    });
                }
            }
        }
    }

    static class Egais {

        static class Client {
            // Контрагент ищется по внешнему коду; описание - его полное название
            static class SetDataFromApi extends Res {
                /**
                 * Links an EGAIS registration id to a counterparty.
                 */
                SetDataFromApi(String client_ext_code, String clientregid, String ul) {
                    Run(() -> {
                        int idclient;
                        String description;
                        // The counterparty is found by its external code, deleted or not.
                        try (ResultSet rs = Query("SELECT id,fullname FROM tbl_wh_client WHERE ext_code=?", client_ext_code)) {
                            if (!rs.next()) {
                                setResult(MyVar.Result.Msg, "Не найден контрагент с внешним кодом " + client_ext_code);
                                return;
                            }
                            idclient = rs.getInt(1);
                            // Its full name becomes the description.
                            description = rs.getString(2);
                        }
                        // An upsert by clientregid, which moves an existing id to this client and
                        // revives it.
                        Exec("INSERT INTO tbl_eg_client (clientregid,idclient,ul,description) VALUES (?,?,?,?) " +
                                "ON CONFLICT(clientregid) DO UPDATE SET idclient=excluded.idclient, ul=excluded.ul, " +
                                "description=excluded.description, deleted=0", clientregid, idclient, ul, description);
                    });
                }
            }
        }

        static class Product {

            /**
             * Upsert by alccode; the goods by ext code (empty = none), an empty clientregid is NULL.
             * The marks (parallel with fb) are upserted with today's lastquerydate; a new mark gets status 0.
             */
            static class SetDataFromApi extends Res {
                SetDataFromApi(String alccode, String fullname, double capacity, double alcvolume, int productvcode, String unittype,
                               String clientregid_producer, String clientregid_import, String goods_ext_code, String[] fb, String[] mark) {
                    Run(() -> {
                        // null means the product is not tied to any goods.
                        Integer idgoods = null;
                        if (goods_ext_code != null && !goods_ext_code.equals("")) {
                            // Deleted goods are found too.
                            idgoods = IntValue("SELECT id FROM tbl_wh_goods WHERE ext_code=?", goods_ext_code);
                            if (idgoods == -1) {
                                setResult(MyVar.Result.Msg, "Не найден товар с внешним кодом " + goods_ext_code);
                                return;
                            }
                        }
                        // "" and null both become NULL, so no counterparty check is done for them.
                        String producer = clientregid_producer == null || clientregid_producer.equals("") ? null : clientregid_producer;
                        String importer = clientregid_import == null || clientregid_import.equals("") ? null : clientregid_import;
                        // The producer and the importer must both already exist in tbl_eg_client,
                        // so they have to be loaded first.
                        for (String regid : new String[]{producer, importer}) {
                            if (regid != null && Value("SELECT clientregid FROM tbl_eg_client WHERE clientregid=?", regid) == null) {
                                setResult(MyVar.Result.Msg, "Не найден ЕГАИС-контрагент " + regid);
                                return;
                            }
                        }
                        // An upsert by alccode. An empty goods code writes NULL, which unlinks
                        // goods that were linked before.
                        Exec("INSERT INTO tbl_eg_product (alccode,fullname,capacity,alcvolume,productvcode,unittype,clientregid_producer," +
                                "clientregid_import,idgoods) VALUES (?,?,?,?,?,?,?,?,?) ON CONFLICT(alccode) DO UPDATE SET " +
                                "fullname=excluded.fullname, capacity=excluded.capacity, alcvolume=excluded.alcvolume, " +
                                "productvcode=excluded.productvcode, unittype=excluded.unittype, clientregid_producer=excluded.clientregid_producer, " +
                                "clientregid_import=excluded.clientregid_import, idgoods=excluded.idgoods, deleted=0",
                                alccode, fullname, capacity, alcvolume, productvcode, unittype, producer, importer, idgoods);
                        // fb is read at the same index as mark, so it needs at least as many
                        // entries. Each mark is its own statement.
                        for (int ind = 0; ind < mark.length; ind++) {
                            // An existing mark keeps its status and gets the new product, fb and
                            // today's date. Only a new mark starts with status 0.
                            Exec("INSERT INTO tbl_eg_restmark (mark,alccode,fb,lastquerydate,status) VALUES (?,?,?,?,0) " +
                                    "ON CONFLICT(mark) DO UPDATE SET alccode=excluded.alccode, fb=excluded.fb, " +
                                    "lastquerydate=excluded.lastquerydate, deleted=0",
                                    mark[ind], alccode, fb[ind], General.GetDateTime.GetDT());
                        }
                    });
                }
            }

            static ResultSet GetMarksByIDGoods(int idgoods) throws Exception {
                // Marks that are not deleted, of products that are not deleted, tied to the goods,
                // sorted.
                return Query("SELECT m.mark FROM tbl_eg_restmark m JOIN tbl_eg_product p ON p.alccode=m.alccode " +
                        "WHERE p.idgoods=? AND p.deleted=0 AND m.deleted=0 ORDER BY m.mark", idgoods);
            }

            // Ёмкость продукции товара, 0 - нет продукции
            static double GetCapacity(int idgoods) throws Exception {
                // When several products share the goods, the lowest alccode wins.
                Object value = Value("SELECT capacity FROM tbl_eg_product WHERE idgoods=? AND deleted=0 ORDER BY alccode LIMIT 1", idgoods);
                // No product gives 0.
                return value == null ? 0 : ((Number) value).doubleValue();
            }
        }
    }
}
