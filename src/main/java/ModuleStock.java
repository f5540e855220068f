/*
 * Defines the stock module of a larger application. ModuleStock exposes a fixed name and code. mDB
 * supplies the SQLite schema, change-tracking column specs and seed rows for nineteen tables.
 * mHtml serves the module's web pages: it keeps one instance of each page class in ArrPages,
 * splits them into user and settings menus by getIsSettings, and routes a request to the page
 * whose getMyResource equals the resource exactly. Most pages build a template holding the XXX
 * placeholders of their field objects, read the posted parameters, run the pressed button's action
 * through DB.Stock helpers, fill vals in setData and call setHtmlOut; those field objects are
 * static, so their values are shared by every request to the same page class.
 */
import com.sun.istack.NotNull;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Склад
 *
 * Describes the stock module by its name and code. mDB supplies the module's table list and the
 * CREATE TABLE statement for each table.
 */
public class ModuleStock {

    //region Константы
    /**
     * Line separator placed between the lines of the generated HTML: it follows the host platform,
     * so the output differs between Windows and other systems.
     */
    private static final String CrLf = System.lineSeparator();
    /**
     * Prefix of every log tag in this file. Nested classes append their own name and methods
     * append theirs, giving tags such as ModuleStock.mDB.getTablesCreateCommand or
     * ModuleStock.mHtml.GoodsGroup.btnSave.
     */
    private static final String nmMSt = "ModuleStock.";
    /**
     * Display name of the module. The outer getModuleName, mDB.getModuleName and
     * mHtml.getNameModule all return this same constant, so changing it renames the module
     * everywhere at once.
     */
    private final static String ModuleName = "Склад";
    /**
     * Module code. It gives the Start page its resource ("/" + code is "/stock"), is returned by
     * mHtml.getCodeModule and forms the back link in the GoodsGroup template. The other pages
     * spell their "/stock/..." paths literally, so changing this value does not move them.
     */
    private final static String ModuleCode = "stock";
    //endregion

    public String getModuleName() {
        return ModuleName;
    }
    public String getModuleCode() {
        return ModuleCode;
    }

    /**
     * Работа со структурой и данными БД данного модуля
     *
     * This is a static nested class, so it needs no ModuleStock instance. getModuleName returns
     * the same constant as the outer class.
     */
    public static class mDB implements InterAbstr.MyModuleDB {
        /**
         * Log prefix for mDB, "ModuleStock.mDB.", to which each method appends its own name at run
         * time.
         */
        private static final String nmDB = nmMSt + "mDB.";

        /**
         * The module's table list. Every name here has a case in all three switch methods below; a
         * name missing from one of them makes that method throw "Неизвестная таблица". If a caller
         * seeds in this order, each seed sub-select finds rows seeded before it: prices come
         * before the retail buyer that uses price 'rozn', clients come before client_status and
         * rooms, rooms before sections, and oper_type before oper_type_status.
         */
        private static final String[] Tables = {
                "tbl_wh_price",
                "tbl_wh_employee",
                "tbl_wh_client",
                "tbl_wh_client_status",
                "tbl_wh_room",
                "tbl_wh_section",
                "tbl_wh_goods_group",
                "tbl_wh_goods_type",
                "tbl_wh_goods",
                "tbl_wh_goods_barcode",
                "tbl_wh_goods_price",
                "tbl_wh_goods_life",
                "tbl_wh_goods_section",
                "tbl_wh_oper_type",
                "tbl_wh_oper_type_status",
                "tbl_wh_oper",
                "tbl_wh_oper_det",
                "tbl_wh_oper_det_mark",
                "tbl_wh_oper_link",
        };

        /**
         * Returns the array object itself, not a copy, so a caller that writes into it changes the
         * list that every later call sees.
         */
        @Override
        public String[] getTables() {
            return Tables;
        }

        /**
         * Same constant as the outer ModuleStock.getModuleName, exposed through the MyModuleDB
         * interface.
         */
        @Override
        public String getModuleName() {
            return ModuleName;
        }

        /**
         * Returns the CREATE TABLE statement for one table name. Most tables open with the same
         * three columns: an AUTOINCREMENT id, plus a deleted flag and a timestamp that both
         * default to 0. Seven link tables (client_status, goods_barcode, goods_price,
         * goods_section, oper_type_status, oper_det_mark, oper_link) have no id column and are
         * keyed by their reference columns instead.
         */
        @Override
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // Builds the log tag from the current stack frame: element 0 of a new Throwable's
            // trace is this method, so nm becomes "ModuleStock.mDB.getTablesCreateCommand" without
            // a hard-coded name.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result = "";

            // Java switches on a String with equals, so a name must match exactly, case included.
            // A null table throws NullPointerException at this switch, which is the precondition
            // that @NotNull records.
            switch (table) {
                case "tbl_wh_price":
                    // Price types. code is NOT NULL UNIQUE and is the handle that seed rows use,
                    // for example 'rozn' for the retail buyer's price. ext_code is UNIQUE but
                    // defaults to NULL, and SQLite lets several rows hold NULL in a UNIQUE column,
                    // so records without an external code do not clash.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "code      VARCHAR (25) NOT NULL UNIQUE," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "inner     INT     (1)  NOT NULL," +
                            "name      VARCHAR (50) NOT NULL," +
                            "shortname VARCHAR (10) NOT NULL);";
                    break;
                case "tbl_wh_room":
                    // Each room belongs to an own-firm client row through idclientmy. When foreign
                    // keys are enforced, ON DELETE RESTRICT makes the database refuse to delete a
                    // client that still has rooms; the settings pages recognise such refusals by
                    // SQLITE_CONSTRAINT in the message. ON UPDATE CASCADE carries a changed client
                    // id into its rooms.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idclientmy INTEGER     NOT NULL REFERENCES " + "tbl_wh_" + "client (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name       VARCHAR(50) NOT NULL);";
                    break;
                case "tbl_wh_section":
                    // Sections sit one level below rooms: each row names its room through idroom.
                    // This gives the firm, room, section chain that the SettSection page walks one
                    // level at a time.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idroom     INTEGER      NOT NULL REFERENCES " + "tbl_wh_" + "room (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name       VARCHAR (50) NOT NULL);";
                    break;
                case "tbl_wh_employee":
                    // An employee may be linked to a user and to a room. iduser is UNIQUE, so one
                    // user maps to at most one employee, while several employees may hold NULL.
                    // iduser and idstatus point to tbl_osn_ tables, which are not in this module's
                    // table list and must come from the module that owns them.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "iduser     INTEGER       UNIQUE   REFERENCES " + "tbl_osn_" + "user     (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idroom     INTEGER                REFERENCES " + "tbl_wh_" + "room   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus   INTEGER       NOT NULL REFERENCES " + "tbl_osn_" + "status (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "fio        VARCHAR (100) NOT NULL," +
                            "inn        VARCHAR (12)  NOT NULL);";
                    break;
                case "tbl_wh_client_status":
                    // Links clients to statuses. The table has neither an id nor a UNIQUE
                    // constraint, so its seeding avoids duplicates only by checking whether the
                    // table is empty before inserting.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idclient     INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "client (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus     INTEGER NOT NULL REFERENCES " + "tbl_osn_" + "status (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE);";
                    break;
                case "tbl_wh_client":
                    // Clients, including the module's own firms. my marks an own-firm row (the
                    // seed queries select WHERE my=1), and face holds 1 or 2, which ClientBook
                    // shows as Физ.Лицо and Юр.Лицо. Every text column is NOT NULL with no
                    // default, so inserts must pass '' for unknown values, as the seed rows do.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "my            INT     (1)   NOT NULL," +
                            "face          INT     (1)   NOT NULL," +
                            "shortname     VARCHAR (100) NOT NULL," +
                            "fullname      VARCHAR (200) NOT NULL," +
                            "inn           VARCHAR (12)  NOT NULL," +
                            "kpp           VARCHAR (9)   NOT NULL," +
                            "phone         VARCHAR (20)  NOT NULL," +
                            "email         VARCHAR (50)  NOT NULL," +
                            "other         VARCHAR (500) NOT NULL," +
                            "idprice       INTEGER                REFERENCES " + "tbl_wh_" + "price  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus      INTEGER       NOT NULL REFERENCES " + "tbl_osn_" + "status (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "adrcountry    VARCHAR (3)   NOT NULL," +
                            "adrregioncode VARCHAR (3)   NOT NULL," +
                            "adrrajon      VARCHAR (50)  NOT NULL," +
                            "adrcity       VARCHAR (50)  NOT NULL," +
                            "adrnaspunkt   VARCHAR (50)  NOT NULL," +
                            "adrstreet     VARCHAR (50)  NOT NULL," +
                            "adrindex      VARCHAR (10)  NOT NULL," +
                            "adrhouse      VARCHAR (20)  NOT NULL," +
                            "adrkorpus     VARCHAR (20)  NOT NULL," +
                            "adrroom       VARCHAR (20)  NOT NULL," +
                            "adrlitera     VARCHAR (50)  NOT NULL);";
                    break;
                case "tbl_wh_goods_group":
                    // Goods groups form a tree: parentidgroup refers back to this same table and
                    // may be NULL for a top-level group. When foreign keys are enforced, RESTRICT
                    // stops a group from being deleted while child groups still point to it.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "parentidgroup INTEGER      REFERENCES " + "tbl_wh_" + "goods_group (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name          VARCHAR (50) NOT NULL);";
                    break;
                case "tbl_wh_goods_type":
                    // Goods types carry the flags that the goods pages read, plus a barcode
                    // prefix. bar_next is the only column here with a non-zero default (1); the
                    // seed rows leave it out and rely on that default.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "inner        INT     (1)  NOT NULL," +
                            "active       INT     (1)  NOT NULL," +
                            "code         VARCHAR (25) NOT NULL UNIQUE," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "name         VARCHAR (50) NOT NULL UNIQUE," +
                            "idroom       INTEGER      REFERENCES " + "tbl_wh_" + "room (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "weight       INT (1)      NOT NULL," +
                            "egais        INT (1)      NOT NULL," +
                            "chz          INT (1)      NOT NULL," +
                            "mark         INT (1)      NOT NULL," +
                            "excise       INT (1)      NOT NULL," +
                            "service      INT (1)      NOT NULL," +
                            "bar_prefix   INT (2)      NOT NULL," +
                            "bar_next     INT (5)      NOT NULL DEFAULT (1));";
                    break;
                case "tbl_wh_goods":
                    // Goods. idgoodstype is mandatory while idgoodsgroup may be NULL, so a product
                    // can sit outside every group. unit_okei, article and name are NOT NULL, which
                    // is why the Goods page passes a string for all three, even an empty one.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "memory INTEGER NOT NULL DEFAULT (0)," +
                            "print INTEGER NOT NULL DEFAULT (0)," +                         // признак печатать на принтере
                            "export INTEGER NOT NULL DEFAULT (0)," +
                            "idgoodstype  INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "goods_type  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idgoodsgroup INTEGER                REFERENCES " + "tbl_wh_" + "goods_group (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "unit_okei    VARCHAR (5)   NOT NULL," +
                            "article      VARCHAR (255) NOT NULL," +
                            "name         VARCHAR (500) NOT NULL);";
                    break;
                case "tbl_wh_goods_barcode":
                    // Barcodes of a product, one row per code. The table declares no UNIQUE
                    // constraint; the change-tracking spec below uses the pair idgoods,barcode as
                    // its key.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idgoods   INTEGER      NOT NULL REFERENCES " + "tbl_wh_" + "goods (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "barcode   VARCHAR (50) NOT NULL);";
                    break;
                case "tbl_wh_goods_price":
                    // Price of a product per room and price type. The UNIQUE triple (idroom,
                    // idgoods, idprice) allows exactly one price per combination, and the trigger
                    // spec uses the same triple as this table's key.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idroom    INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "room  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idgoods   INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "goods (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idprice   INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "price (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "price     DOUBLE  NOT NULL," +
                            "UNIQUE (" + "idroom" + "," + "idgoods" + "," + "idprice" + "));";
                    break;
                case "tbl_wh_goods_life":
                    // Shelf-life records. Each row ties a product to a lifedate text of up to ten
                    // characters and optionally to an operation and a section; checked is a
                    // one-digit flag.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idoper    INTEGER               REFERENCES " + "tbl_wh_" + "oper    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idsection INTEGER               REFERENCES " + "tbl_wh_" + "section (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idgoods   INTEGER      NOT NULL REFERENCES " + "tbl_wh_" + "goods   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "lifedate  VARCHAR (10) NOT NULL," +
                            "checked   INT     (1)  NOT NULL);";
                    break;
                case "tbl_wh_goods_section":
                    // Stock quantity of a product in a section. UNIQUE (idgoods, idsection) allows
                    // one quantity row per product and section, so a change has to update that row
                    // rather than add another.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idgoods   INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "goods   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idsection INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "section (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "quan      DOUBLE  NOT NULL," +
                            "UNIQUE (" + "idgoods" + "," + "idsection" + "));";
                    break;
                case "tbl_wh_oper_type":
                    // Operation types. The one-digit columns act as flags or signed directions:
                    // the settings form limits the reserve and route fields to -1, 0 or 1, and the
                    // seed rows use exactly those values. idprice and idstatus may be NULL.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "code                     VARCHAR (25) NOT NULL UNIQUE," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "type                     INT (1)      NOT NULL," +
                            "inner                    INT (1)      NOT NULL," +
                            "name                     VARCHAR (50) NOT NULL," +
                            "active                   INT (1)      NOT NULL," +
                            "idprice                  INTEGER      REFERENCES " + "tbl_wh_" + "price  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "price_choice             INT (1)      NOT NULL," +
                            "idstatus                 INTEGER      REFERENCES " + "tbl_osn_" + "status (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "use_exnumber             INT (1)      NOT NULL," +
                            "room_sectionto_all       INT (1)      NOT NULL," +
                            "show_tn                  INT (1)      NOT NULL," +
                            "reserve_quan_sectionfrom INT (1)      NOT NULL," +
                            "reserve_quan_sectionto   INT (1)      NOT NULL," +
                            "route_quan_sectionfrom   INT (1)      NOT NULL," +
                            "route_quan_sectionto     INT (1)      NOT NULL," +
                            "money_type               INT (1)      NOT NULL," +
                            "route_money_my           INT (1)      NOT NULL);";
                    break;
                case "tbl_wh_oper_type_status":
                    // Statuses allowed for each operation type. The seed data gives is_default 1
                    // to the first status it lists for a type and 0 to the rest.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idopertype   INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "oper_type (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus     INTEGER NOT NULL REFERENCES " + "tbl_osn_" + "status    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "is_default   INT (1) NOT NULL DEFAULT (0));";
                    break;
                case "tbl_wh_oper":
                    // Operation headers. date and time are stored as text of up to 10 and 8
                    // characters. idclient, both section references and idprice may be NULL, while
                    // the operation type, employee, own firm and status are required. exnumber,
                    // comment and sum default to '' and 0.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idopertype        INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "oper_type (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idprice           INTEGER                REFERENCES " + "tbl_wh_" + "price     (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "date              VARCHAR (10)  NOT NULL," +
                            "time              VARCHAR (8)   NOT NULL," +
                            "idemployee        INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "employee  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idclientmy        INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "client    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idclient          INTEGER                REFERENCES " + "tbl_wh_" + "client    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idsectionfrom     INTEGER                REFERENCES " + "tbl_wh_" + "section   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idsectionto       INTEGER                REFERENCES " + "tbl_wh_" + "section   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus          INTEGER       NOT NULL REFERENCES " + "tbl_osn_" + "status    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "exnumber          VARCHAR (50)  NOT NULL DEFAULT ('')," +
                            "comment           VARCHAR (200) NOT NULL DEFAULT ('')," +
                            "sum               DOUBLE        NOT NULL DEFAULT (0));";
                    break;
                case "tbl_wh_oper_det":
                    // Detail rows of an operation. UNIQUE (idoper, idgoods) allows one row per
                    // product per operation, so adding the same product again has to change the
                    // existing row instead of inserting a second one. All numeric fields default
                    // to 0.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idoper        INTEGER    NOT NULL REFERENCES " + "tbl_wh_" + "oper  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idgoods       INTEGER    NOT NULL REFERENCES " + "tbl_wh_" + "goods (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "nrow          INT    (3) NOT NULL DEFAULT (0)," +             //  порядковый номер строки
                            "tn            INT    (5) NOT NULL DEFAULT (0)," +
                            "quan          DOUBLE     NOT NULL DEFAULT (0)," +
                            "price         DOUBLE     NOT NULL DEFAULT (0)," +
                            "disc_pct      DOUBLE     NOT NULL DEFAULT (0)," +
                            "disc_sum      DOUBLE     NOT NULL DEFAULT (0)," +
                            "UNIQUE (" + "idoper" + "," + "idgoods" + "));";
                    break;
                case "tbl_wh_oper_det_mark":
                    // Marking codes attached to detail rows. UNIQUE (idoper, mark) keeps a code
                    // from appearing twice within one operation, while the same code may occur in
                    // different operations.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "iddet     INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "oper_det (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idoper    INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "oper     (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idgoods   INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "goods    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "mark      VARCHAR (150) NOT NULL," +
                            "UNIQUE (" + "idoper" + "," + "mark" + "));";
                    break;
                case "tbl_wh_oper_link":
                    // Parent-child links between operations, with both sides pointing to
                    // tbl_wh_oper. The UNIQUE pair stops the same link from being stored twice.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idoperparent INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "oper (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idoper       INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "oper (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "UNIQUE (" + "idoperparent" + "," + "idoper" + "));";
                    break;
                default:
                    // Any name not handled above ends here, so a table added to Tables without a
                    // case makes this call throw with the table name in the message.
                    throw new Exception("Неизвестная таблица:" + table);
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }
        /**
         * Maps each stock table to the key and tracked columns its change trigger is built from.
         * Every table must be listed in the switch below, or the call throws.
         */
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {
            // Same stack-frame technique as above, giving the tag
            // ModuleStock.mDB.getTablesCreateTriggerCommand.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            //Определяем вид команды и возвращаем
            String result = "";
            //Если требуется создать триггер, то получим его на основании update команды
            String cmd_tr_id = "";
            // Tracked columns. The method appends deleted to them, so no case needs to list
            // deleted itself.
            String cmd_tr_update_cols = "";
            // Each case fills the key and the tracked columns. Tables with an id use "id" as the
            // key; id-less tables use their natural key, for example goods_price uses
            // idroom,idgoods,idprice, the same triple its UNIQUE constraint names.
            switch (table) {
                case "tbl_wh_price": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "code,ext_code,inner,name,shortname";
                    break;
                }
                case "tbl_wh_room": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idclientmy,name";
                    break;
                }
                case "tbl_wh_section": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idroom,name";
                    break;
                }
                case "tbl_wh_employee": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "iduser,idroom,idstatus,ext_code,fio,inn";
                    break;
                }
                case "tbl_wh_client_status":
                // Both link tables leave the key and the columns empty, so the method returns ""
                // for them.
                case "tbl_wh_oper_type_status": {
                    break;
                }
                case "tbl_wh_client": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "ext_code,my,face,shortname,fullname,inn,kpp,phone,email,other," +
                                         "idprice,idstatus," +
                                         "adrcountry,adrregioncode,adrrajon,adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera";
                    break;
                }
                case "tbl_wh_goods_group": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "ext_code,parentidgroup,name";
                    break;
                }
                case "tbl_wh_goods_type": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "inner,active,code,ext_code,name,idroom," +
                                         "weight,egais,chz,mark,excise,service,bar_prefix,bar_next";
                    break;
                }
                case "tbl_wh_goods": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "ext_code,idgoodstype,idgoodsgroup,unit_okei,name";
                    break;
                }
                case "tbl_wh_goods_barcode": {
                    // Barcode rows hold nothing but their key, so key and tracked columns are the
                    // same pair and the result is "idgoods,barcode;idgoods,barcode,deleted".
                    cmd_tr_id = "idgoods,barcode";
                    cmd_tr_update_cols = "idgoods,barcode";
                    break;
                }
                case "tbl_wh_goods_price": {
                    cmd_tr_id = "idroom,idgoods,idprice";
                    // For a fixed room, product and price type only the price can change, so it is
                    // the single tracked column besides the appended deleted.
                    cmd_tr_update_cols = "price";
                    break;
                }
                case "tbl_wh_goods_life": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idoper,idsection,idgoods,lifedate,checked";
                     break;
                }
                case "tbl_wh_goods_section": {
                    cmd_tr_id = "idgoods,idsection";
                    // Same pattern for section stock: the pair is the key and only quan is
                    // tracked, giving "idgoods,idsection;quan,deleted".
                    cmd_tr_update_cols = "quan";
                    break;
                }
                case "tbl_wh_oper_type": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "code,ext_code,type,inner,name,active,idprice," +
                                         "price_choice,idclienttype,use_exnumber," +
                                         "room_sectionto_all,show_tn," +
                                         "reserve_quan_sectionfrom,reserve_quan_sectionto," +
                                         "route_quan_sectionfrom,route_quan_sectionto," +
                                         "money_type,route_money_my";
                    break;
                }
                case "tbl_wh_oper": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idopertype,idprice,date," +
                                         "idemployee,idclientmy,idclient," +
                                         "idsectionfrom,idsectionto,idstatus," +
                                         "exnumber,comment,sum";
                    break;
                }
                case "tbl_wh_oper_det": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idoper,idgoods,nrow,tn," +
                                         "quan,price,disc_pct,disc_sum";
                    break;
                }
                case "tbl_wh_oper_det_mark": {
                    // As with barcodes, key and tracked columns coincide for marking codes and,
                    // below, for operation links.
                    cmd_tr_id = "iddet,mark";
                    cmd_tr_update_cols = "iddet,mark";
                    break;
                }
                case "tbl_wh_oper_link": {
                    cmd_tr_id = "idoperparent,idoper";
                    cmd_tr_update_cols = "idoperparent,idoper";
                    break;
                }
                default:
                    throw new Exception("Неизвестная таблица:" + table);
            }
            // Result format: the key, a semicolon, then the tracked columns with deleted appended.
            // For tbl_wh_price this gives "id;code,ext_code,inner,name,shortname,deleted".
            if (!cmd_tr_id.equals("")) { //Значит требуется создать триггер
                result = cmd_tr_id + ";";
                // Every case that sets a key also sets columns, so with the current cases the
                // result never ends at the semicolon.
                if (!cmd_tr_update_cols.equals("")) { //значит создаем триггер на изменение записи
                    result +=  cmd_tr_update_cols + "," + "deleted";
                }
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Запись начальных данных в таблицах
         *
         * @param table имя таблицы для обработки
         * @throws Exception генерирует исключения при ошибках работы с БД или при неизвестной таблице
         */
        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
            // Log tag ModuleStock.mDB.getTablesCreateInitialData, taken from the current stack
            // frame.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String str;
            DB.SqlReader sql;
            // Each case that seeds first queries the table and inserts only when that check finds
            // no row, so the method can run again on a filled database without adding duplicates.
            // Values that live in other tables are looked up with scalar sub-selects by code or
            // name, and a sub-select that finds nothing yields NULL.
            switch (table) {

                case "tbl_wh_client_status":
                    // Seeds one link: the retail buyer client to the client_type status coded
                    // 'client'. The client seed must have run first, or the idclient sub-select
                    // yields NULL and the NOT NULL column does not accept the row.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        str = "INSERT INTO " + table + " (idclient,idstatus) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_"
                                + "client WHERE shortname='Розничный покупатель'),(SELECT " + "id" + " FROM " + "tbl_osn_"
                                + "status WHERE entity='client_type' AND code='client'));";
                        DB.SqlExecut(str);
                    }
                    break;
                case "tbl_wh_client":
                    // проверяем существование себя
                    sql = new DB.SqlReader("SELECT * FROM " + table + " WHERE my=1;");
                    if (!sql.r.next()) {
                        // Own firm: my=1, face=2, no price, status 'active' of entity 'client',
                        // and '' for every text field because those columns are NOT NULL without
                        // defaults.
                        str = "INSERT INTO " + table + " (" + "ext_code" + ",my,face,shortname,fullname,inn,kpp,phone,email,other,idprice,idstatus,adrcountry,adrregioncode,adrrajon,adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera) VALUES (NULL,1,2,'Наша фирма','Наша фирма','','','','','',NULL,(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='client' AND code='active'),'','','','','','','','','','','');";
                        DB.SqlExecut(str);
                    }
                    // проверяем существование розничного покупателя
                    sql = new DB.SqlReader("SELECT * FROM " + table + " WHERE shortname='Розничный покупатель';");
                    if (!sql.r.next()) {
                        // Retail buyer: my=0 and face=1, with idprice taken from the price row
                        // coded 'rozn', which is NULL unless the price table was seeded earlier.
                        str = "INSERT INTO " + table + " (" + "ext_code" + ",my,face,shortname,fullname,inn,kpp,phone,email,other,idprice,idstatus,adrcountry,adrregioncode,adrrajon,adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera) VALUES (NULL,0,1,'Розничный покупатель','Розничный покупатель','','','','','',(SELECT " + "id" + " FROM " + "tbl_wh_" + "price WHERE code='rozn'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='client' AND code='active'),'','','','','','','','','','','');";
                        DB.SqlExecut(str);
                    }
                    break;
                case "tbl_wh_price":
                    // Seeds three price types, and only into an empty table. In a freshly created
                    // table AUTOINCREMENT numbers them 1 'zakup', 2 'rozn_min' and 3 'rozn'; the
                    // oper_type seed rows below use the literal idprice values 1 and 3.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        // inner is passed as the text '1'; SQLite stores it as the integer 1
                        // because a column type containing INT has integer affinity.
                        DB.SqlExecut("INSERT INTO " + table + " (code,inner,name,shortname) VALUES ('zakup','1','Закупочная','Зак');");
                        DB.SqlExecut("INSERT INTO " + table + " (code,inner,name,shortname) VALUES ('rozn_min','1','Розничная минимал.','РознМин');");
                        DB.SqlExecut("INSERT INTO " + table + " (code,inner,name,shortname) VALUES ('rozn','1','Розничная','Розн');");
                    }
                    break;
                case "tbl_wh_employee":
                    // One placeholder employee with no user, no room and no ext_code, whose status
                    // is 'work' of entity 'employee'.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        str = "INSERT INTO " + table + " (" + "iduser" + ",idroom,idstatus," + "ext_code" + ",fio,inn) VALUES (NULL,NULL,(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='employee' AND code='work'),NULL,'Сотрудник','');";
                        DB.SqlExecut(str);
                    }
                    break;
                case "tbl_wh_room":
                    // Kept as the SQL literal text "NULL" until an own firm is found, because the
                    // value is spliced straight into the INSERT text below; with an own firm it
                    // becomes that firm's id, for example "1".
                    String idclient = "NULL";
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_wh_" + "client WHERE my=1 LIMIT 1;");
                    if (sql.r.next())
                        idclient = sql.r.getString(1);

                    // LIMIT 1 is enough here because the query only tests whether any room exists.
                    sql = new DB.SqlReader("SELECT * FROM " + table + " LIMIT 1;");
                    if (!sql.r.next()) {
                        // Both seeded rooms belong to the same own firm. idclientmy is NOT NULL,
                        // so these inserts need the client seed to have created the own firm
                        // first.
                        DB.SqlExecut("INSERT INTO " + table + " (idclientmy,name) VALUES (" + idclient + ",'Магазин');");
                        DB.SqlExecut("INSERT INTO " + table + " (idclientmy,name) VALUES (" + idclient + ",'Склад');");
                    }
                    break;
                case "tbl_wh_section":
                    // Same literal-NULL technique as the room case; whichever room the LIMIT 1
                    // query returns receives both seeded sections.
                    String idroom = "NULL";
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_wh_" + "room LIMIT 1;");
                    if (sql.r.next())
                        idroom = sql.r.getString(1);

                    sql = new DB.SqlReader("SELECT * FROM " + table + " LIMIT 1;");
                    if (!sql.r.next()) {
                        DB.SqlExecut("INSERT INTO " + table + " (idroom,name) VALUES (" + idroom + ",'Торговый зал');");
                        DB.SqlExecut("INSERT INTO " + table + " (idroom,name) VALUES (" + idroom + ",'Склад');");
                    }
                    break;
                case "tbl_wh_oper_link":
                    break;
                case "tbl_wh_oper":
                    break;
                case "tbl_wh_oper_type":
                    // Each client-type status id defaults to -1 when tbl_osn_status has no
                    // matching row, and that -1 is written as idstatus as it stands. With no
                    // 'supplier' row, for example, rows 1, 2 and 12 below get idstatus -1 rather
                    // than NULL.
                    int cl_post = -1;
                    // Each client-type status is read by its code under entity 'client_type'. The
                    // five lookups are independent, so a missing code affects only the rows that
                    // use its variable.
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_osn_" + "status WHERE entity='client_type' AND code='supplier';");
                    if (sql.r.next())
                        cl_post = sql.r.getInt(1);
                    int cl_poku = -1;
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_osn_" + "status WHERE entity='client_type' AND code='buyer';");
                    if (sql.r.next())
                        cl_poku = sql.r.getInt(1);
                    int cl_prod = -1;
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_osn_" + "status WHERE entity='client_type' AND code='salesman';");
                    if (sql.r.next())
                        cl_prod = sql.r.getInt(1);
                    int cl_plat = -1;
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_osn_" + "status WHERE entity='client_type' AND code='payer';");
                    if (sql.r.next())
                        cl_plat = sql.r.getInt(1);
                    int cl_polu = -1;
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_osn_" + "status WHERE entity='client_type' AND code='recipient';");
                    if (sql.r.next())
                        cl_polu = sql.r.getInt(1);

                    // Operation types are inserted only into an empty table, with explicit ids 1
                    // to 19 rather than AUTOINCREMENT values.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        //                                                 id ,    code,      type,inner,name,active,idprice,price_choice,idstatus,use_exnumber,room_sectionto_all,show_tn,reserve_quan_sectionfrom,reserve_quan_sectionto,route_quan_sectionfrom,route_quan_sectionto,money_type,route_money_my
                        str = "INSERT INTO " + table + " (" + "id" + ",code,type,inner,name,active,idprice,price_choice,idstatus,use_exnumber,room_sectionto_all,show_tn,reserve_quan_sectionfrom,reserve_quan_sectionto,route_quan_sectionfrom,route_quan_sectionto,money_type,route_money_my) VALUES ";
                        // The type column is 3 for rows 1 to 11, 1 for the two orders and 2 for
                        // the six payments. Direction fields are -1, 0 or 1: 'accept' has
                        // route_quan_sectionto 1 and route_money_my -1, while 'return' flips them
                        // to route_quan_sectionfrom -1 and route_money_my 1.
                        DB.SqlExecut(str + "(1,        'accept',                  3,    1,'Приёмка',                     1,      1,           0," + cl_post + ",           1,                 0,      0,                       0,                     0,                     0,                   1,         0,            -1);");
                        DB.SqlExecut(str + "(2,        'return',                  3,    1,'Возврат поставщику',          1,      1,           0," + cl_post + ",           1,                 0,      0,                       0,                     0,                    -1,                   0,         0,             1);");
                        // Revaluation uses idprice 3 with price_choice 1 and show_tn 1, and has no
                        // client status (null).
                        DB.SqlExecut(str + "(3,        'revaluation',             3,    1,'Переоценка',                  1,      3,           1,           null,           0,                 0,      1,                       0,                     0,                     0,                   0,         0,             0);");
                        DB.SqlExecut(str + "(4,        'writeoff',                3,    1,'Списание',                    1,   null,           0,           null,           0,                 0,      0,                       0,                     0,                    -1,                   0,         0,             0);");
                        // 'moving' is the only row with room_sectionto_all 1; it both takes goods
                        // from one section (-1) and puts them into another (1). It and rows 8 to
                        // 19 start inactive, while rows 1 to 4, 6 and 7 start active.
                        DB.SqlExecut(str + "(5,        'moving',                  3,    1,'Перемещение',                 0,   null,           0,           null,           0,                 1,      0,                       0,                     0,                    -1,                   1,         0,             0);");
                        DB.SqlExecut(str + "(6,        'inventory',               3,    1,'Инвентаризация',              1,   null,           0,           null,           0,                 0,      0,                       0,                     0,                    -1,                   1,         0,             0);");
                        DB.SqlExecut(str + "(7,        'goods_list',              3,    1,'Сбор данных',                 1,      3,           0,           null,           0,                 0,      0,                       0,                     0,                     0,                   0,         0,             0);");
                        // Sales and purchases use the buyer and salesman statuses. 'real' and
                        // 'buyreturn' take goods out (route_quan_sectionfrom -1, route_money_my
                        // 1), while 'realreturn' and 'buy' bring them in (route_quan_sectionto 1,
                        // route_money_my -1).
                        DB.SqlExecut(str + "(8,        'real',                    3,    1,'Реализация',                  0,      3,           1," + cl_poku + ",           0,                 0,      0,                       0,                     0,                    -1,                   0,         0,             1);");
                        DB.SqlExecut(str + "(9,        'realreturn',              3,    1,'Возврат от покупателя',       0,      3,           1," + cl_poku + ",           0,                 0,      0,                       0,                     0,                     0,                   1,         0,            -1);");
                        DB.SqlExecut(str + "(10,       'buy',                     3,    1,'Покупка',                     0,      3,           1," + cl_prod + ",           0,                 0,      0,                       0,                     0,                     0,                   1,         0,            -1);");
                        DB.SqlExecut(str + "(11,       'buyreturn',               3,    1,'Возврат покупки',             0,      3,           1," + cl_prod + ",           0,                 0,      0,                       0,                     0,                    -1,                   0,         0,             1);");
                        // Orders move no goods but reserve them: the supplier order reserves into
                        // a section (reserve_quan_sectionto 1) and the buyer order out of one
                        // (reserve_quan_sectionfrom -1).
                        DB.SqlExecut(str + "(12,       'order_provider',          1,    1,'Заказ поставщику',            0,      3,           1," + cl_post + ",           0,                 0,      0,                       0,                     1,                     0,                   0,         0,             0);");
                        DB.SqlExecut(str + "(13,       'order_buyer',             1,    1,'Заказ покупателя',            0,      3,           1," + cl_poku + ",           0,                 0,      0,                      -1,                     0,                     0,                   0,         0,             0);");
                        // Payments carry no price and move no goods. money_type 1, 2 and 3 pair
                        // with the cash, acquiring and bank codes, and route_money_my is 1 for the
                        // incoming rows and -1 for the outgoing ones.
                        DB.SqlExecut(str + "(14,       'payment_in_cash',         2,    1,'Оплата наличными. Приход',    0,   null,           0," + cl_plat + ",           0,                 0,      0,                       0,                     0,                     0,                   0,         1,             1);");
                        DB.SqlExecut(str + "(15,       'payment_in_acquiring',    2,    1,'Оплата по эквайрингу. Приход',0,   null,           0," + cl_plat + ",           0,                 0,      0,                       0,                     0,                     0,                   0,         2,             1);");
                        DB.SqlExecut(str + "(16,       'payment_in_bank',         2,    1,'Оплата на расч.счет. Приход', 0,   null,           0," + cl_plat + ",           0,                 0,      0,                       0,                     0,                     0,                   0,         3,             1);");
                        DB.SqlExecut(str + "(17,       'payment_out_cash',        2,    1,'Оплата наличными. Расход',    0,   null,           0," + cl_polu + ",           0,                 0,      0,                       0,                     0,                     0,                   0,         1,            -1);");
                        DB.SqlExecut(str + "(18,       'payment_out_acquiring',   2,    1,'Оплата по эквайрингу. Расход',0,   null,           0," + cl_polu + ",           0,                 0,      0,                       0,                     0,                     0,                   0,         2,            -1);");
                        DB.SqlExecut(str + "(19,       'payment_out_bank',        2,    1,'Оплата на расч.счет. Расход', 0,   null,           0," + cl_polu + ",           0,                 0,      0,                       0,                     0,                     0,                   0,         3,            -1);");
                    }
                    break;
                case "tbl_wh_oper_det":
                    break;
                case "tbl_wh_oper_det_mark":
                    break;
                case "tbl_wh_oper_type_status":
                    // Statuses per operation type, inserted only into an empty table. For each
                    // type the first row gets is_default 1 and any further ones 0: 'inventory'
                    // gets new, filled, applied and close, 'goods_list' gets in_work, filled and
                    // close, and each payment type gets only 'paid'.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        // oper_type_code and status_code are reassigned before each insert and the
                        // SQL text is rebuilt from them every time, so the pair in force at each
                        // DB.SqlExecut call decides that row.
                        String oper_type_code = "accept";
                        String status_code = "new";
                        // Both ids come from sub-selects by code, the status under entity 'oper'.
                        // The oper_type seed must have run first, since a missing type gives NULL
                        // for the NOT NULL idopertype.
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "return";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "revaluation";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "writeoff";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "moving";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "inventory";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "filled";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        status_code = "close";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "goods_list";
                        status_code = "in_work";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "filled";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        status_code = "close";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "real";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "realreturn";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "buy";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "buyreturn";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "order_provider";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "order_buyer";
                        status_code = "new";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        status_code = "applied";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),0);";
                        DB.SqlExecut(str);
                        oper_type_code = "payment_in_cash";
                        status_code = "paid";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        oper_type_code = "payment_in_acquiring";
                        status_code = "paid";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        oper_type_code = "payment_in_bank";
                        status_code = "paid";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        oper_type_code = "payment_out_cash";
                        status_code = "paid";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        oper_type_code = "payment_out_acquiring";
                        status_code = "paid";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                        oper_type_code = "payment_out_bank";
                        status_code = "paid";
                        str = "INSERT INTO " + table + " (idopertype,idstatus,is_default) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_" + "oper_type WHERE code='" + oper_type_code + "'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='oper' AND code='" + status_code + "'),1);";
                        DB.SqlExecut(str);
                    }
                    break;
                case "tbl_wh_goods":
                case "tbl_wh_goods_barcode":
                case "tbl_wh_goods_price":
                case "tbl_wh_goods_life":
                case "tbl_wh_goods_section":
                    break;
                case "tbl_wh_goods_group":
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                    }
                    break;
                case "tbl_wh_goods_type":
                    // Goods types are seeded only into an empty table. The column list leaves out
                    // bar_next, so each row takes its default of 1.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        str = "INSERT INTO " + table + " (inner,active,code,name,idroom,weight,egais,chz,mark,excise,service,bar_prefix) VALUES ";
                            // Only 'plain' is active. bar_prefix is 20, 21 and 22 for the plain,
                            // weight and service types and 0 for all others; the weight flag is
                            // set for 'weight' and 'milk_weight', and service only for 'service'.
                            DB.SqlExecut(str + "(1,1,'plain',      'Штучный',       NULL,0,0,0, 0,0,0,20);");
                            DB.SqlExecut(str + "(1,0,'weight',     'Весовой',       NULL,1,0,0, 0,0,0,21);");
                            DB.SqlExecut(str + "(1,0,'service',    'Услуга',        NULL,0,0,0, 0,0,1,22);");
                            DB.SqlExecut(str + "(1,0,'alco',       'Алко без марки',NULL,0,1,0, 0,1,0,0 );");
                            DB.SqlExecut(str + "(1,0,'alcomark',   'Алко с маркой', NULL,0,1,0, 1,1,0,0 );");
                            DB.SqlExecut(str + "(1,0,'tax',        'Подакцизный',   NULL,0,0,0, 0,1,0,0 );");
                            DB.SqlExecut(str + "(1,0,'lp',         'Одежда,бельё',  NULL,0,0,1, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'shoes',      'Обувь',         NULL,0,0,2, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'tobacco',    'Табак',         NULL,0,0,3, 1,1,0,0 );");
                            DB.SqlExecut(str + "(1,0,'perfumery',  'Парфюмерия',    NULL,0,0,4, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'tires',      'Шины',          NULL,0,0,5, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'electronics','Фототехника',   NULL,0,0,6, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'milk',       'Молочка',       NULL,0,0,8, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'milk_weight','Молочка (Вес)', NULL,1,0,8, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'bicycle',    'Велосипеды',    NULL,0,0,9, 1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'wheelchair', 'Медицина',      NULL,0,0,10,1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'otp',        'Альт.Табак',    NULL,0,0,12,1,1,0,0 );");
                            DB.SqlExecut(str + "(1,0,'water',      'Питьевая вода', NULL,0,0,13,1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'beer',       'Пиво',          NULL,0,0,15,1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'ncp',        'Никотин',       NULL,0,0,16,1,1,0,0 );");
                            DB.SqlExecut(str + "(1,0,'bio',        'Бад',           NULL,0,0,17,1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'antiseptic', 'Антисептик',    NULL,0,0,19,1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'nabeer',     'Безалк.Пиво',   NULL,0,0,22,1,0,0,0 );");
                            DB.SqlExecut(str + "(1,0,'softdrinks', 'Соки,напитки',  NULL,0,0,23,1,0,0,0 );");
                    }
                    break;
                default:
                    // Tables that need no seed still have a case that just breaks, so only names
                    // outside the module reach this throw.
                    throw new Exception("Неизвестная таблица:" + table);

            }
            Logger.I(nm, "Завершение метода");
        }
    }

    /**
     * Web side of the module. It implements the page-list and dispatch methods of
     * InterAbstr.MyModuleHtml over the page objects in ArrPages, and after each getHtml it holds a
     * copy of the chosen page's result code, text and redirect, set through setResult and
     * setRedirect.
     */
    public static class mHtml extends InterAbstr.MyModuleHtml {
        /**
         * Log prefix "ModuleStock.mHtml.", which each page extends with its own class name.
         */
        private static final String nmHtml = nmMSt + "mHtml.";
        /**
         * One instance of each page, created together with the mHtml object. Array order is menu
         * order, because getPages and getPagesSett keep it. Judged by getIsSettings, the first
         * eight entries are user pages and the last eight settings pages.
         */
        private final InterAbstr.AbstrPage[] ArrPages
                = new InterAbstr.AbstrPage[] {
                    new Pages.Start(),
                    new Pages.ClientBook(),
                    new Pages.Client(),
                    new Pages.GoodsBook(),
                    new Pages.GoodsGroup(),
                    new Pages.Goods(),
                    new Pages.DocBook(),
                    new Pages.Life(),
                    new Pages.SettMyCompany(),
                    new Pages.SettRoom(),
                    new Pages.SettSection(),
                    new Pages.SettGoodsType(),
                    new Pages.SettClientType(),
                    new Pages.SettOperType(),
                    new Pages.SettPrice(),
                    new Pages.SettEmployee()
                };

        @Override
        String getCodeModule() {
            return ModuleCode;
        }

        @Override
        String getNameModule() {
            return ModuleName;
        }

        @Override
        boolean getHasMenuUser() {
            // True when getPages finds at least one non-settings page; it builds the whole array
            // in order to test it for null.
            return this.getPages() != null;
        }

        @Override
        boolean getHasMenuSett() {
            return this.getPagesSett() != null;
        }

        /**
         * Two passes over ArrPages: the first counts the non-settings pages, the second copies
         * them in order into an array of exactly that size. With the current list it returns Start
         * through Life, eight pages. It returns null rather than an empty array when there are
         * none, and getIsUserMenu plays no part in this filter.
         */
        @Override
        InterAbstr.AbstrPage[] getPages() {
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (!curr_page.getIsSettings()) {
                    page++;
                }
            }
            if (page > 0) {
                result_pages = new InterAbstr.AbstrPage[page];
            }
            // Starts at -1 because the index is incremented before each store, so the first match
            // lands at position 0.
            page = -1;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (!curr_page.getIsSettings()) {
                    page++;
                    result_pages[page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Mirror of getPages for pages whose getIsSettings is true: with the current list
         * SettMyCompany through SettEmployee, eight pages, or null when there are none.
         */
        @Override
        InterAbstr.AbstrPage[] getPagesSett() {
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (curr_page.getIsSettings()) {
                    page++;
                }
            }
            if (page > 0) {
                result_pages = new InterAbstr.AbstrPage[page];
            }
            page = -1;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (curr_page.getIsSettings()) {
                    page++;
                    result_pages[page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Tells whether any page serves the resource. Matching is exact string equality, so
         * "/stock/goods" matches the Goods page while "/stock/goods/" or "/Stock/goods" match
         * none. A failure while scanning is stored as an Err result and the method returns what it
         * found so far, which is false.
         */
        @Override
        boolean ThisIsMyResource(String resource) {
            String nm = nmHtml + "ThisIsMyResource";
            Logger.I(nm, "Старт метода");
            boolean result = false;
            try {
                for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        result = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                this.setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Runs the first page whose resource equals the requested one, then copies its output,
         * result and redirect. An unknown resource gives "" with result Ok. The resources in
         * ArrPages all differ, so at most one page can match.
         */
        @Override
        String getHtml(String resource, HashMap<String, String> arr_par) {
            String nm = nmHtml + "getHtml";
            Logger.I(nm, "Старт метода");
            this.setResult(MyVar.Result.Ok,""); // restart result
            // The redirect is reset as well, so a redirect left by a previous request's page does
            // not carry over to this one.
            this.setRedirect("");
            String result = "";

            try {
                for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        // generateHtml ends by calling setHtmlOut, and getHtmlOut is read only
                        // after it, so the two calls must stay in this order.
                        curr_page.generateHtml(resource, arr_par);
                        result = curr_page.getHtmlOut();
                        this.setResult(curr_page.getResultCode(), curr_page.getResultText());
                        this.setRedirect(curr_page.getRedirect());
                        break;
                    }
                }
            } catch (Exception ex) {
                this.setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

      /*
     Страницы сайта
    */
        private static class Pages {
            /**
             * Module start page at "/stock": an empty form under the page heading; getIsUserMenu
             * returns false.
             */
            private static class Start extends InterAbstr.AbstrPage {
                private static final String nmM = nmHtml + "Start.";

                @Override
                boolean getIsSettings() {
                    return false;
                }

                @Override
                boolean getIsUserMenu() {
                    return false;
                }

                /**
                 * Built from ModuleCode, so it equals "/stock".
                 */
                private final String my_resource = "/" + ModuleCode;

                @Override
                String getMyResource() {
                    return my_resource;
                }

                private static final String page_name = "Рабочий стол";

                @Override
                String getName() {
                    return page_name;
                }

                private static final String page_title = "";

                @Override
                String getTitle() {
                    return page_title;
                }

                @Override
                String getPattern(String resource) {
                    // The form has no fields, so a POST to it carries nothing that this page
                    // reads.
                    return MyHtml.GetPage.getNameForm(page_name)
                            + "<form action=\"" + resource + "\" method=\"POST\">"
                            + CrLf
                            + "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    // All pages log under the tag "<>" after their prefix, so only the prefix
                    // tells their generateHtml calls apart in the log.
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        this.setClear();
                    } catch (Exception ex) {
                        this.setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Called after the try, so the output is produced even when setClear throws;
                    // the error then shows only through the result.
                    this.setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                }

                @Override
                void setValueNew() {
                }

                @Override
                void setData() throws Exception {
                }
            } // Start

            /**
             * Client directory at "/stock/clientbook": a search box plus a table of matching
             * clients, each cell linking to the Client card page.
             */
            private static class ClientBook extends InterAbstr.AbstrPage {
                private static final String nmM = nmHtml + "ClientBook.";

                @Override
                boolean getIsSettings() {
                    return false;
                }

                @Override
                boolean getIsUserMenu() {
                    return true;
                }

                private final String my_resource = "/stock/clientbook";

                @Override
                String getMyResource() {
                    return my_resource;
                }

                private static final String page_name = "Контрагенты";

                @Override
                String getName() {
                    return page_name;
                }

                private static final String page_title = "Справочник контрагентов";

                @Override
                String getTitle() {
                    return page_title;
                }

                /**
                 * Search text. It is shown again in the box on every render, but it filters the
                 * list only when the search button was pressed.
                 */
                private static final MyVar.HTML.VarStr TXT_SEARCH
                        = new MyVar.HTML.VarStr("txt_search", "Поиск", 100, "", "");
                private static final MyVar.HTML.VarBtn BTN_SEARCH
                        = new MyVar.HTML.VarBtn("btn_search", "Найти");
                /**
                 * Holds the finished table rows built in generateHtml. It is never posted; it only
                 * carries the HTML placed into the table body.
                 */
                private static final MyVar.HTML.VarStr LST_CLIENTS
                        = new MyVar.HTML.VarStr("lst_clients", "", 0, "", "");

                @Override
                String getPattern(String resource) {
                    // The hidden field echoes the auth placeholder, so each POST from this form
                    // sends the auth value back under its HTML name.
                    return MyHtml.GetPage.getNameForm(page_name)
                            + "<form action=\"" + resource + "\" method=\"POST\">"
                            + CrLf
                            + "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />"
                            + CrLf
                            + CrLf
                            + "\t<p>" + TXT_SEARCH.NameUser + "&nbsp;&nbsp;"
                            + CrLf
                            + "\t\t<input autofocus name=\"" + TXT_SEARCH.NameHtml + "\" type=\"text\" value=\"" + TXT_SEARCH.XXX + "\" />&nbsp;&nbsp;"
                            + CrLf
                            + "\t\t<input name=\"" + BTN_SEARCH.NameHtml + "\" type=\"submit\" value=\"" + BTN_SEARCH.NameUser + "\" />"
                            + CrLf
                            + "\t</p>"
                            + CrLf
                            + CrLf
                            + "\t<table border=\"1\" style=\"border-collapse:collapse;\" cellpadding=\"5\">"
                            + CrLf
                            + "\t\t<tr>"
                            + CrLf
                            + "\t\t\t<td>Вн.Код</td>"
                            + CrLf
                            + "\t\t\t<td>Название</td>"
                            + CrLf
                            + "\t\t\t<td>ИНН</td>"
                            + CrLf
                            + "\t\t\t<td>КПП</td>"
                            + CrLf
                            + "\t\t\t<td>Тип</td>"
                            + CrLf
                            + "\t\t\t<td>Адрес</td>"
                            + CrLf
                            + "\t\t</tr>"
                            + CrLf
                            + "\t\t" + LST_CLIENTS.XXX
                            + CrLf
                            + "\t</table>"
                            + CrLf
                            + "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        this.setClear();
                        // переход на детальную карту
                        String link_client
                                = "/stock/client?"
                                + MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX
                                + "&idclient=idclientXXX";
                        // шаблон строки
                        String tr_pattern = "<tr>"
                                + "<td><a href=\"linkXXX\">ext_codeXXX</a></td>"
                                + "<td><a href=\"linkXXX\">nameXXX</a></td>"
                                + "<td><a href=\"linkXXX\">innXXX</a></td>"
                                + "<td><a href=\"linkXXX\">kppXXX</a></td>"
                                + "<td><a href=\"linkXXX\">faceXXX</a></td>"
                                + "<td><a href=\"linkXXX\">adrXXX</a></td></tr>";
                        // параметры
                        int modeselect_idoper = -1;
                        // -1 is passed as the client-type filter to GetListForShow.
                        int modeselect_idclienttype = -1;
                        // входящие параметры
                        Logger.I(nm, "Считываем входящие параметры");
                        // The incoming auth value goes into vals unchanged, under the placeholder
                        // that the template and the links use.
                        this.vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        TXT_SEARCH.setValueUrlDecode(arr_par.get(TXT_SEARCH.NameHtml));
                        // A submit button appears in the POST only when it was the one clicked, so
                        // a non-null value means the search was requested.
                        boolean btn_search = arr_par.get(BTN_SEARCH.NameHtml) != null;
                        String search = "";
                        // Without the button, search stays "" and GetListForShow receives that as
                        // the filter.
                        if (btn_search) {
                            Logger.I(nm, "Нажата кнопка поиска контрагента");
                            search = TXT_SEARCH.getValue();
                        }

                        String clientsXXX = "";
                        // Columns used below: 1 id, 2 ext_code, 3 face, 4 name, 5 inn, 6 kpp, and
                        // 7 to 9 the three address parts.
                        ResultSet sqlr = DB.Stock.Client.GetListForShow(
                                modeselect_idclienttype,
                                search);
                        while (sqlr.next()) {
                            String tmp = tr_pattern;
                            if (modeselect_idoper > 0) {
                                // на форму операции
                                tmp = tmp.replace("idoperXXX", String.valueOf(modeselect_idoper));
                            } else {
                                // на форму контрагента
                                tmp = tmp.replace("linkXXX", link_client);
                            }
                            // idclient
                            tmp = tmp.replace("idclientXXX", escapeHtml(sqlr.getString(1)));
                            // ext_code
                            if (sqlr.getObject(2) == null) {
                                tmp = tmp.replace("ext_codeXXX", "-");
                            } else {
                                tmp = tmp.replace("ext_codeXXX", escapeHtml(sqlr.getString(2)));
                            }
                            // face
                            if (sqlr.getInt(3) == 1) {
                                tmp = tmp.replace("faceXXX", "Физ.Лицо");
                            } else if (sqlr.getInt(3) == 2) {
                                tmp = tmp.replace("faceXXX", "Юр.Лицо");
                            }
                            // name
                            tmp = tmp.replace("nameXXX", escapeHtml(sqlr.getString(4)));
                            // inn
                            tmp = tmp.replace("innXXX", escapeHtml(sqlr.getString(5)));
                            // kpp
                            tmp = tmp.replace("kppXXX", escapeHtml(sqlr.getString(6)));
                            // adr
                            if (sqlr.getString(7).equals("")
                                    && sqlr.getString(8).equals("")
                                    && sqlr.getString(9).equals("")) {
                                tmp = tmp.replace("adrXXX", "");
                            } else {
                                tmp = tmp.replace("adrXXX", escapeHtml(sqlr.getString(7)) + ", " + escapeHtml(sqlr.getString(8)) + ", " + escapeHtml(sqlr.getString(9)));
                            }
                            // Rows are separated by a plain "\n", not CrLf.
                            clientsXXX += tmp + "\n";
                        }

                        // The rows are stored on the static field; setData then copies them into
                        // vals.
                        LST_CLIENTS.setValue(clientsXXX);

                        Logger.I(nm, "Подготовка данных");
                        this.setData();
                    } catch (Exception ex) {
                        // Any failure, including a database error inside the loop, becomes an Err
                        // result; the rows built so far are not stored, because the setValue call
                        // is skipped.
                        this.setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Output is produced after the catch, so an error page still shows the form
                    // with whatever vals hold.
                    this.setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                }

                @Override
                void setValueNew() {
                }

                /**
                 * The search text goes through General.HTMLReplace before landing in the input's
                 * value. The client rows go in as they are, because each cell value was escaped
                 * when its row was built.
                 */
                @Override
                void setData() throws Exception {
                    this.vals.put(TXT_SEARCH.XXX, General.HTMLReplace(TXT_SEARCH.getValueXXX()));
                    this.vals.put(LST_CLIENTS.XXX, LST_CLIENTS.getValueXXX());
                }

                /**
                 * Escapes the five characters that are special in HTML text and attribute values,
                 * e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;". The single quote becomes the numeric
                 * form &#39;. Null input returns null, not "".
                 */
                private static String escapeHtml(String s) {
                    if (s == null) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder(s.length());
                    // A single pass over the characters, so an '&' produced by one replacement is
                    // never rescanned; "&lt;" in the input becomes "&amp;lt;".
                    for (char c : s.toCharArray()) {
                        switch (c) {
                            case '&': sb.append("&amp;"); break;
                            case '<': sb.append("&lt;"); break;
                            case '>': sb.append("&gt;"); break;
                            case '"': sb.append("&quot;"); break;
                            case '\'': sb.append("&#39;"); break;
                            default: sb.append(c);
                        }
                    }
                    return sb.toString();
                }
            } // ClientBook

            /**
             * Карточка контрагента, открывается из справочника контрагентов.
             */
            private static class Client extends InterAbstr.AbstrPage {
                /**
                 * Log prefix for the client card. The card is read-only and has no form or
                 * buttons.
                 */
                private static final String nmM = nmHtml + "Client.";

                @Override
                boolean getIsSettings() {
                    return false;
                }

                @Override
                boolean getIsUserMenu() {
                    return false;
                }

                /**
                 * Fixed path that ClientBook's row links point to.
                 */
                @Override
                String getMyResource() {
                    return "/stock/client";
                }

                private static final String page_name = "Контрагент";

                @Override
                String getName() {
                    return page_name;
                }

                @Override
                String getTitle() {
                    return "Карточка контрагента";
                }

                /**
                 * Id of the client to show, read from the idclient query parameter that
                 * ClientBook's links supply.
                 */
                private static final MyVar.HTML.VarInt IDCLIENT
                        = new MyVar.HTML.VarInt("idclient", "Код:", -1, -1);
                /**
                 * Carries the finished label and value rows of the card table.
                 */
                private static final MyVar.HTML.VarStr LST_FIELDS
                        = new MyVar.HTML.VarStr("lst_fields", "", 0, "", "");

                @Override
                String getPattern(String resource) {
                    // The back link carries the auth placeholder, so returning to the directory
                    // keeps the auth value.
                    return MyHtml.GetPage.getNameForm(page_name)
                            + "<a href=\"/stock/clientbook?" + MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "\">Контрагенты</a><br><br>"
                            + CrLf
                            + "\t<table border=\"1\" style=\"border-collapse:collapse;\" cellpadding=\"5\">"
                            + CrLf
                            + "\t\t" + LST_FIELDS.XXX
                            + CrLf
                            + "\t</table>"
                            + CrLf;
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        this.setClear();
                        // The fields are static and shared between requests, so the rows are
                        // cleared first; when the lookup fails, the card shows the cleared value
                        // instead of the previous client's rows.
                        this.setValueClear();
                        Logger.I(nm, "Считываем входящие параметры");
                        this.vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        IDCLIENT.setValue(General.parseInt(arr_par.get(IDCLIENT.NameHtml)));
                        DB.Stock.Client.GetData row = new DB.Stock.Client.GetData(IDCLIENT.getValue());
                        if (row.getResultCode() == MyVar.Result.Ok) {
                            // подписи полей - как на странице "Наши фирмы"
                            String[][] fields = {
                                {IDCLIENT.NameUser, IDCLIENT.getValueXXX()},
                                {"Вн.Код:", row.row_ext_code == null ? "-" : row.row_ext_code},
                                {"Тип:", row.row_face == 1 ? "Физ.Лицо" : "Юр.Лицо"},
                                {SettMyCompany.SHORTNAME.NameUser, row.row_shortname},
                                {SettMyCompany.FULLNAME.NameUser, row.row_fullname},
                                {SettMyCompany.INN.NameUser, row.row_inn},
                                {SettMyCompany.KPP.NameUser, row.row_kpp},
                                {SettMyCompany.PHONE.NameUser, row.row_phone},
                                {SettMyCompany.EMAIL.NameUser, row.row_email},
                                {SettMyCompany.OTHER.NameUser, row.row_other},
                                {SettMyCompany.SELECT_PRICES.NameUser + ":", row.row_price},
                                {"Статус:", row.row_status},
                                {SettMyCompany.COUNTRY.NameUser, row.row_adrcountry},
                                {SettMyCompany.REGIONCODE.NameUser, row.row_adrregioncode},
                                {SettMyCompany.RAJON.NameUser, row.row_adrrajon},
                                {SettMyCompany.CITY.NameUser, row.row_adrcity},
                                {SettMyCompany.NASPUNKT.NameUser, row.row_adrnaspunkt},
                                {SettMyCompany.STREET.NameUser, row.row_adrstreet},
                                {SettMyCompany.INDEX.NameUser, row.row_adrindex},
                                {SettMyCompany.HOUSE.NameUser, row.row_adrhouse},
                                {SettMyCompany.KORPUS.NameUser, row.row_adrkorpus},
                                {SettMyCompany.ROOM.NameUser, row.row_adrroom},
                                {SettMyCompany.LITERA.NameUser, row.row_adrlitera}
                            };
                            StringBuilder rows = new StringBuilder();
                            for (String[] field : fields) {
                                // Labels come from constants in this file and go in as they are;
                                // each value passes through ClientBook.escapeHtml before
                                // insertion.
                                rows.append("<tr><td>").append(field[0]).append("</td><td>").append(ClientBook.escapeHtml(field[1])).append("</td></tr>\n");
                            }
                            LST_FIELDS.setValue(rows.toString());
                        } else {
                            // A failed lookup passes the data layer's result code and text on to
                            // the page.
                            this.setResult(row.getResultCode(), row.getResultText());
                        }
                        Logger.I(nm, "Подготовка данных");
                        this.setData();
                    } catch (Exception ex) {
                        this.setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Output is produced even after a failure, so the back link to the directory
                    // is always shown.
                    this.setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                    LST_FIELDS.setValueClear();
                }

                @Override
                void setValueNew() {
                }

                @Override
                void setData() throws Exception {
                    this.vals.put(LST_FIELDS.XXX, LST_FIELDS.getValueXXX());
                }
            } // Client

			/**
			 * Goods directory at "/stock/goodsbook". It browses the group tree one level at a time
			 * or, after a search, lists matching goods; its rows link to the Goods and GoodsGroup
			 * editors.
			 */
			private static class GoodsBook extends InterAbstr.AbstrPage {
				private static final String nmM = nmHtml + "GoodsBook.";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return true;
				}

				private final String my_resource = "/stock/goodsbook";

				@Override
				String getMyResource() {
					return my_resource;
				}

				private static final String page_name = "Товары";

				@Override
				String getName() {
					return page_name;
				}

				private static final String page_title = "Справочник товаров";

				@Override
				String getTitle() {
					return page_title;
				}

				/**
				 * Current group, -1 until a request supplies one. It is posted back through a
				 * hidden field and used both to list subgroups and to filter goods.
				 */
				private static final MyVar.HTML.VarInt IDGOODSGROUP = new MyVar.HTML.VarInt("idgoodsgroup", "", -1, -1);
				/**
				 * Posted back as a hidden field of the form.
				 */
				private static final MyVar.HTML.VarInt CURR_IDOPER = new MyVar.HTML.VarInt("curridoper", "", -1, -1);
				private static final MyVar.HTML.VarStr TXT_SEARCH = new MyVar.HTML.VarStr("txt_search", "Поиск", 100,
						"","");
				private static final MyVar.HTML.VarBtn BTN_SEARCH = new MyVar.HTML.VarBtn("btn_search", "Найти");

				/**
				 * Used for its label only: the template shows it as a link or as plain text, never
				 * as a submit button.
				 */
				private static final MyVar.HTML.VarBtn BTN_GOODSGROUPNEW = new MyVar.HTML.VarBtn("btn_goodsgroupnew",
						"+ Группа");
				private static final MyVar.HTML.VarBtn BTN_GOODSNEW = new MyVar.HTML.VarBtn("btn_goodsnew", "+ Товар");

				private static final MyVar.HTML.VarStr LST_GOODS = new MyVar.HTML.VarStr("lst_goods", "", 0, "", "");

				private static final String td_mode_select_oper = "<td><a href=\""
						+ "/stock/doc/det/goods?authdata=authdataXXX&idoper=idoperXXX&idgoods=idgoodsXXX\">"
						+ "Выбрать" + "</a></td>";

				/**
				 * Header cells. The Вн.Код column appears only when MyCloud.Info.GetActive() is
				 * true; tdPatternVal and the group rows add the same optional cell, so every row
				 * keeps the header's column count, six or seven with it.
				 */
				String tdPatternName() {
					String result = "<td>Код</td>";
					if (MyCloud.Info.GetActive()) {
						result += "<td>Вн.Код</td>";
					}
					result += "<td>Артикул</td><td>Название</td><td>Тип</td><td>Штрих-код</td><td>Остаток</td>";
					return result;
				}

				/**
				 * Cell template for one goods row, with placeholders replaced per row. The name
				 * link embeds the current group's value at call time, so it must be called after
				 * IDGOODSGROUP is set from the request; generateHtml calls it inside the goods
				 * loop.
				 */
				String tdPatternVal() {
					String result = "<td>" + "idgoodsXXX" + "</td>";
					if (MyCloud.Info.GetActive()) {
						result += "<td>" + "ext_codeXXX" + "</td>";
					}
					result += "<td>" + "articleXXX" + "</td>" + "<td><a href=\"" + "/stock/goods?"
							+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml
							+ "=" + IDGOODSGROUP.getValue() + "&idgoods=" + "idgoodsXXX" + "\">"
							+ "nameXXX" + "</a></td>" + "<td>" + "typeXXX" + "</td>"
							+ "<td><b>" + "barcodeXXX" + "</b></td>" + "<td>"
							+ "amountXXX" + "</td>";
					return result;
				}

				@Override
				String getPattern(String resource) {
					// In cloud mode the two add entries become plain bold text, so new groups and
					// goods cannot be opened from here. Otherwise they link to the editors with id
					// 0, which those pages treat as a new record because they load only ids above
					// 0.
					String result = MyHtml.GetPage.getNameForm(page_name)

							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf + "\t<input name=\""
							+ MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX
							+ "\" />" + CrLf + "\t<input name=\"" + IDGOODSGROUP.NameHtml
							+ "\" type=\"hidden\" value=\"" + IDGOODSGROUP.XXX + "\" />" + CrLf + "\t<input name=\""
							+ CURR_IDOPER.NameHtml + "\" type=\"hidden\" value=\"" + CURR_IDOPER.XXX + "\" />" + CrLf
							+ CrLf
							+ "\t<table border=\"0\" " + MyHtml.Pattern.GetTableStyle25() + ">" + CrLf
							+ "\t\t<tr>" + CrLf + "\t\t\t<td>";

					if (MyCloud.Info.GetActive()) {
						result += "<b>" + BTN_GOODSGROUPNEW.NameUser + "</b>";
					} else {
						// The current group is passed as parentidgroup, so a group created from
						// here lands under the group being viewed.
						result += "<b><a href=\"/stock/goodsgroup?" + MyVar.HTML.AUTHDATA.NameHtml + "="
								+ MyVar.HTML.AUTHDATA.XXX + "&parentidgroup=" + IDGOODSGROUP.XXX
								+ "&idgoodsgroup=0\">" + BTN_GOODSGROUPNEW.NameUser + "</a></b>";
					}

					result += "\t\t\t</td>" + "\t\t\t<td>"

							+ TXT_SEARCH.NameUser + "&nbsp;&nbsp;" + "<input autofocus name=\"" + TXT_SEARCH.NameHtml
							+ "\" type=\"text\" value=\"" + TXT_SEARCH.XXX + "\" />" + "&nbsp;&nbsp;"
							+ "<input name=\"" + BTN_SEARCH.NameHtml + "\" type=\"submit\" value=\""
							+ BTN_SEARCH.NameUser + "\" />" +
							"\t\t\t</td>" + CrLf + "\t\t\t<td>";

					if (MyCloud.Info.GetActive()) {
						result += "<b>" + BTN_GOODSNEW.NameUser + "</b>";
					} else {
						result += "<b><a href=\"/stock/goods?" + MyVar.HTML.AUTHDATA.NameHtml + "="
								+ MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml + "=" + IDGOODSGROUP.XXX
								+ "&idgoods=0\">" + BTN_GOODSNEW.NameUser + "</a></b>";
					}
							result += "\t\t\t</td>"
							+ "\t\t</tr>" + CrLf
							+ "\t</table>" + CrLf
							+ "\t<table border=\"1\" " + MyHtml.Pattern.GetTableStyle5() + ">" + CrLf + "\t\t"
							+ LST_GOODS.XXX + CrLf + "\t</table>" + CrLf + "</form>";

					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						// Удаляем значения полей
						setClear();

						// Two inline images: the literal strings are placed into img data URIs,
						// the open one for the row of the current group and the closed one for its
						// subgroups.
						String folder_close_base64 = "R0lGODlhEAAQAKIAAPf39///zpycAP/OnM7OYwAAAP//nP///yH5BAAAAAAALAAAAAAQABAAAANGeLrcLBAWtwQIwRgxnSBgSESRImBoihnEdGpwbAzt8cpzXt/4MO+ZmG/IcgWFOZoRRhwqbYFmcvD8iK6hTmHL7XYp4DA4AQA7";
						String folder_open_base64 = "R0lGODlhEAAQAKIAAM7OY//OnJycAP//nAAAAP///wAAAAAAACH5BAAAAAAALAAAAAAQABAAAANEWLrcLBC618QsdmiNo8TFJjIAAYqoVnpsBAxriAZDUAKxSNcwgZsZXS0gIBRPPFpguTKBlENm0dlqEZyFq3a7vXi/jQQAOw==";

						Logger.I(nm, "Считываем входящие параметры");
						vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
						IDGOODSGROUP.setValue(General.parseInt(arr_par.get(IDGOODSGROUP.NameHtml)));
						// The search text is read on every request, so the box keeps what was
						// typed.
						TXT_SEARCH.setValueUrlDecode(arr_par.get(TXT_SEARCH.NameHtml));

						boolean btn_search = (arr_par.get(BTN_SEARCH.NameHtml) != null ? true : false);
						// Формируем список справочника
						String goodsXXX = "<tr>" + tdPatternName();

						goodsXXX += "</tr>";

						// Добавляем дополнительное условие в зависимости от нажатой кнопки
						String where = "";
						// Если нажата кнопка Поиск
						if (btn_search && !TXT_SEARCH.getValue().equals("")) {
							Logger.I(nm, "Нажата кнопка поиска");
							where = " AND (";
							boolean isbarcode = false;
							// Digit strings of length 8 or 13 count as barcodes: "4601234567890"
							// parses as a long and has 13 characters, so it is looked up, while
							// "12345" or "abc" is not. A parse failure is swallowed and just
							// leaves isbarcode false.
							try {
								Long.parseLong(TXT_SEARCH.getValue());
								isbarcode = (TXT_SEARCH.getValue().length() == 8 || TXT_SEARCH.getValue().length() == 13
										? true
										: false);
							} catch (Exception ex) {
							}

							// Stays -1 unless a barcode lookup returns a product; AUTOINCREMENT
							// ids start at 1, so the g.idgoods=-1 term then matches nothing.
							int idgoods = -1;
							// Если это штрих-код, то находим IDGOODS
							if (isbarcode) {
								idgoods = DB.Stock.Goods.GetIDGoodsByBarcode(TXT_SEARCH.getValue());
							}

							where += "g.idgoods=" + idgoods;
							where += " OR g.idgoods LIKE '%"
									+ DB.SQLReplace(TXT_SEARCH.getValue()) + "%'";
							where += " OR g." + "ext_code" + " LIKE '%"
									+ DB.SQLReplace(TXT_SEARCH.getValue()) + "%'";
							where += " OR g.name LIKE '%" + DB.SQLReplace(TXT_SEARCH.getValue()) + "%'";

							where += ")";

							// Иначе (поиск не нажат или текст поиска пуст) выводим группы товаров
						} else {
							// Group rows for the current level. Columns used: 1 group id, 2
							// ext_code, 3 name, and 4, which the open group's row uses as its link
							// target and every subgroup's edit link uses as parentidgroup.
							ResultSet sqlr = DB.Stock.Goods.GetGoodsGroupForShow(IDGOODSGROUP.getValue());
							String tmp;
							while (sqlr.next()) {
								tmp = "<tr>";
								// The row of the group being viewed gets the open image and a bold
								// link to the group in column 4.
								if (sqlr.getInt(1) == IDGOODSGROUP.getValue()) {
									tmp += "<td><img src=\"data:image/png;base64, " + folder_open_base64 + "\"></td>";
									if (MyCloud.Info.GetActive()) {
										tmp += "<td>" + General.HTMLReplace(sqlr.getString(2)) + "</td>";
									}
									tmp += "<td></td>" + "<td><b><a href=\"/stock/goodsbook?"
											+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml
											+ "=" + sqlr.getInt(4) + "\">"
											+ General.HTMLReplace(sqlr.getString(3)) + "</a></b></td>" + "<td></td>"
											+ "<td></td>" + "<td></td>";
								} else {
									// Every other row gets the closed image, a link that opens
									// that group in this directory, and a "..." link to the
									// GoodsGroup editor.
									tmp += "<td><img src=\"data:image/png;base64, " + folder_close_base64 + "\"></td>";
									if (MyCloud.Info.GetActive()) {
										tmp += "<td>" + General.HTMLReplace(sqlr.getString(2)) + "</td>";
									}
									tmp += "<td></td>" + "<td><a href=\"/stock/goodsbook?"
											+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml
											+ "=" + sqlr.getInt(1) + "\">"
											+ General.HTMLReplace(sqlr.getString(3)) + "</a></td>"
											+ "<td><b><a href=\"/stock/goodsgroup?" + MyVar.HTML.AUTHDATA.NameHtml + "="
											+ MyVar.HTML.AUTHDATA.XXX + "&parentidgroup=" + sqlr.getInt(4) + "&idgoodsgroup="
											+ sqlr.getInt(1) + "\">" + "..." + "</a></b></td>" + "<td></td>"
											+ "<td></td>";
								}
								goodsXXX += tmp + "</tr>" + CrLf;
							}
							// The group result set is closed before the goods query opens its own.
							sqlr.close();
						}

						// Goods in the current group, narrowed by the search clause when one was
						// built. Columns: 1 id, 2 ext_code, 3 name, 4 type, 5 barcode, 6 stock, 7
						// article.
						ResultSet sqlr = DB.Stock.Goods.GetListForShow(IDGOODSGROUP.getValue(), where);
						String tmp;
						while (sqlr.next()) {
							tmp = tdPatternVal();
							tmp = tmp.replace("idgoodsXXX", "" + sqlr.getInt(1));
							tmp = tmp.replace("ext_codeXXX", General.HTMLReplace("" + sqlr.getString(2)));
							tmp = tmp.replace("articleXXX", General.HTMLReplace("" + sqlr.getString(7)));
							tmp = tmp.replace("nameXXX", General.HTMLReplace(sqlr.getString(3)));
							tmp = tmp.replace("typeXXX", General.HTMLReplace(sqlr.getString(4)));
							// Если штрих кода нет, то выводим - (тире)
							if (sqlr.getObject(5) == null) {
								tmp = tmp.replace("barcodeXXX", "-");
							} else {
								tmp = tmp.replace("barcodeXXX", General.HTMLReplace(sqlr.getString(5)));
							}
							// Если остаток = 0.0, то выводим - (тире)
							if (General.DoubleIsEqual(sqlr.getDouble(6), 0.)) {
								tmp = tmp.replace("amountXXX", "-");
							} else {
								tmp = tmp.replace("amountXXX", "" + sqlr.getDouble(6));
							}

							goodsXXX += "<tr>" + tmp + "</tr>\n";
						}

						sqlr.close();

						// Header, group rows and goods rows all go into this one static field,
						// which setData copies into vals.
						LST_GOODS.setValue(goodsXXX);
						Logger.I(nm, "Подготовка данных");
						setData();

					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					// Output is produced after the catch, so a failed query still shows the form
					// and the rows built before the failure are not shown.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

				@Override
				void setValueClear() {
				}

				@Override
				void setValueNew() {
				}

				@Override
				void setData() throws Exception {
					vals.put(IDGOODSGROUP.XXX, IDGOODSGROUP.getValueXXX());
					vals.put(TXT_SEARCH.XXX, General.HTMLReplace(TXT_SEARCH.getValueXXX()));
					vals.put(LST_GOODS.XXX, LST_GOODS.getValueXXX());
				}
			}
			
			/**
			 * Group editor at "/stock/goodsgroup": creates, renames or deletes one goods group
			 * under a parent. GoodsBook opens it with idgoodsgroup 0 for a new group or with the
			 * group's id to edit it.
			 */
			private static class GoodsGroup extends InterAbstr.AbstrPage 
			{
				
				private static final String nmM= nmHtml + "GoodsGroup.";
				private static final String page_name= "Группа товаров";
				private static final String page_title= "Создание, редактирование или удаление группы товаров";
				
				@Override String getName() { return page_name; }
				@Override String getTitle() { return page_title; }
				@Override boolean getIsUserMenu() { return false; }
				@Override boolean getIsSettings() { return false; }
				@Override String getMyResource() { return "/stock/goodsgroup"; }
				
				/**
				 * Group being edited: 0 or -1 means a new group, and a value above 0 an existing
				 * one.
				 */
				private static final MyVar.HTML.VarInt IDGOODSGROUP= new MyVar.HTML.VarInt("idgoodsgroup", "", -1, -1);
				/**
				 * Parent group, carried through a hidden field; it is also the group that the page
				 * returns to after a delete.
				 */
				private static final MyVar.HTML.VarInt PARENTIDGROUP= new MyVar.HTML.VarInt("parentidgroup", "", -1, -1);
				/**
				 * Parent's name, looked up on every request for the "Текущая группа" link.
				 */
				private static final MyVar.HTML.VarStr PARENT_NAME= new MyVar.HTML.VarStr("parentgroupname", "", 50, "", "");
				private static final MyVar.HTML.VarStr GG_NAME= new MyVar.HTML.VarStr("gg_name", "Название:", 50, "", "");
				/**
				 * External code, shown read-only and only in cloud mode; btnSave neither reads nor
				 * writes it.
				 */
				private static final MyVar.HTML.VarStr GG_EXT_CODE= new MyVar.HTML.VarStr("gg_ext_code", "Внешний код:", 36, "", "");
				
				@Override
				String getPattern(String resource)
				{
					// The back link targets goodsbook at the parent group and shows its name. The
					// ext-code row is added only when MyCloud.Info.GetActive() is true, and the
					// delete and save buttons come from MyHtml.Pattern.BtnDeleteSave with the same
					// flag.
					String result=MyHtml.GetPage.getNameForm(page_name)
							+"<form action=\""+resource+"\" method=\"POST\">"+CrLf
							+"\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf
							+"\t<input name=\""+IDGOODSGROUP.NameHtml+"\" type=\"hidden\" value=\""+IDGOODSGROUP.XXX+"\" />"+CrLf
							+"\t<input name=\""+PARENTIDGROUP.NameHtml+"\" type=\"hidden\" value=\""+PARENTIDGROUP.XXX+"\" />"+CrLf
							+""+CrLf
							+"Текущая группа: <b><a href=\"/"+ModuleCode+"/goodsbook?"+MyVar.HTML.AUTHDATA.NameHtml+"="+MyVar.HTML.AUTHDATA.XXX+"&"+IDGOODSGROUP.NameHtml+"="+PARENTIDGROUP.XXX+"\">"+PARENT_NAME.XXX+"</a></b><br><br>"+CrLf
							+""+CrLf
							+"\t<table "+MyHtml.Pattern.GetTableStyle10()+">"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+GG_NAME.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+GG_NAME.NameHtml+"\" type=\"text\" value=\""+GG_NAME.XXX+"\" size=\""+GG_NAME.getLength()+"\"/></td>"+CrLf
							+"\t\t</tr>"+CrLf
							;
					if(MyCloud.Info.GetActive()) result+="\t\t<tr>"+CrLf
								+"\t\t\t<td>"+GG_EXT_CODE.NameUser+"</td>"+CrLf
								+"\t\t\t<td>"+GG_EXT_CODE.XXX+"</td>"+CrLf
								+"\t\t</tr>"+CrLf
								;
					result+="\t</table>"+CrLf
							+""+CrLf
							+MyHtml.Pattern.BtnDeleteSave(MyCloud.Info.GetActive())
							+"</form>"
							;
					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par)
				{
					final String nm=nmM+"<>";
					Logger.I(nm, "Старт метода");

					try {
						setClear();

						// чтение принятых параметров
						{
							Logger.I(nm, "Считываем входящие параметры");

							// The auth value is escaped with escapeHtmlAttr before it is stored,
							// because the template places it inside double-quoted attributes.
							vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtmlAttr(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
							
							PARENTIDGROUP.setValue(General.parseInt(arr_par.get(PARENTIDGROUP.NameHtml)));
							PARENT_NAME.setValue(DB.Stock.GoodsGroup.GetName(PARENTIDGROUP.getValue()));
							IDGOODSGROUP.setValue(General.parseInt(arr_par.get(IDGOODSGROUP.NameHtml)));
							boolean btn_save= (arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null);
							boolean btn_delete= (arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null);
						
							// Save reads only the name from the post, and btnSave writes id,
							// parent and name. The form is not reloaded from the database
							// afterwards, so it shows the posted values.
							if(btn_save) 
							{								 
								GG_NAME.setValueUrlDecode(arr_par.get(GG_NAME.NameHtml));
								Logger.I(nm, "Нажата кнопка сохранения");
								btnSave();
							}
							else if(btn_delete) 
							{
								Logger.I(nm, "Нажата кнопка удаления");
								btnDelete();
								setValueClear();
								// The link is built with the raw auth value and escaped as a whole
								// when placed into the meta tag, so its & separators become &amp;
								// inside the attribute.
								String refresh_link=
										"/stock/goodsbook?"
											+MyVar.HTML.AUTHDATA.NameHtml+"="+arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)+"&"
											+IDGOODSGROUP.NameHtml+"="+PARENTIDGROUP.getValue();
								setRedirect("<meta http-equiv=\"refresh\" content=\"1;URL="+escapeHtmlAttr(refresh_link)+"\" />");
							}
							else if(IDGOODSGROUP.getValue()>0)
							{
								DB.Stock.GoodsGroup.GetData row= new DB.Stock.GoodsGroup.GetData(IDGOODSGROUP.getValue());
								if(row.getResultCode()==MyVar.Result.Ok)
								{
									GG_EXT_CODE.setValue(row.row_ext_code);
									GG_NAME.setValue(row.row_name);
								}
								else setResult(row.getResultCode(), row.getResultText());
							}
							else setValueNew();
						}

						Logger.I(nm, "Подготовка данных");
						setData();
						
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					// Output is produced after the catch, so a failed save still shows the form
					// with the message.
					setHtmlOut(resource);
					
					Logger.I(nm, "Завершение метода");
				}

				@Override void setValueClear() { GG_NAME.setValueClear(); GG_EXT_CODE.setValueClear(); }
				@Override void setValueNew() { GG_NAME.setValueNew(); GG_EXT_CODE.setValueNew(); }
				
				@Override
				void setData() throws Exception 
				{
					// Every text value is escaped for attribute use before going into vals.
					vals.put(IDGOODSGROUP.XXX,	IDGOODSGROUP.getValueXXX());
					vals.put(PARENTIDGROUP.XXX,	PARENTIDGROUP.getValueXXX());
					vals.put(PARENT_NAME.XXX,	escapeHtmlAttr(PARENT_NAME.getValueXXX()));
					vals.put(GG_NAME.XXX,		escapeHtmlAttr(GG_NAME.getValueXXX()));
					vals.put(GG_EXT_CODE.XXX,			escapeHtmlAttr(GG_EXT_CODE.getValueXXX()));
				}
				
				/**
				 * An empty name stops the save with a message. Otherwise SetData receives the
				 * group id (0 when opened by the "+ Группа" link), the parent and the name, and
				 * only a non-Ok result is copied to the page.
				 */
				private void btnSave()
				{
					final String nm= nmM+"btnSave";
					Logger.I(nm, "Старт метода");
					
					try {
						if(GG_NAME.getValue().equals("")) {
							setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
						}
						else
						{
							int idgoodsgroup=IDGOODSGROUP.getValue();
							int parentidgroup=PARENTIDGROUP.getValue();
							String name=GG_NAME.getValue();
							
							DB.Stock.GoodsGroup.SetData row= new DB.Stock.GoodsGroup.SetData(idgoodsgroup, parentidgroup, name);
							if(row.getResultCode()!=MyVar.Result.Ok) setResult(row.getResultCode(), row.getResultText());
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					
					Logger.I(nm, "Завершение метода");
				}
				
				/**
				 * Passes a non-Ok result from the data layer through; any exception becomes an Err
				 * result with its message.
				 */
				private void btnDelete()
				{
					final String nm= nmM+"btnDelete";
					Logger.I(nm, "Старт метода");
					
					try {
						DB.Stock.GoodsGroup.Delete del= new DB.Stock.GoodsGroup.Delete(IDGOODSGROUP.getValue());
						if(del.getResultCode()!=MyVar.Result.Ok) setResult(del.getResultCode(), del.getResultText());
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					
					Logger.I(nm, "Завершение метода");
				}
				
				/**
				 * Escapes by chained replace. '&' must go first: done later it would also hit the
				 * '&' of the entities just added and turn "<" into "&amp;lt;". Example: a&"b
				 * becomes a&amp;&quot;b.
				 */
				private static String escapeHtmlAttr(String s)
				{
					if(s==null) return null;
					return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
							.replace("<", "&lt;").replace(">", "&gt;");
				}
															
			}

			/**
			 * Goods editor at "/stock/goods": creates, edits or deletes one product and adds
			 * barcodes to it. GoodsBook opens it with idgoods 0 for a new product or with the
			 * product's id.
			 */
			private static class Goods extends InterAbstr.AbstrPage {
				private static final String nmM = nmHtml + "Goods.";

				private static final String page_name = "Товар";
				private static final String page_title = "Создание, редактирование или удаление товара";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				@Override
				String getMyResource() {
					return "/stock/goods";
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				/**
				 * Product id. It is shown as text, not as an input, and posted back through a
				 * hidden field.
				 */
				private static final MyVar.HTML.VarInt IDGOODS = new MyVar.HTML.VarInt("idgoods", "Код:", -1, -1);
				private static final MyVar.HTML.VarStr EXTCODE = new MyVar.HTML.VarStr("extcode", "Внешний код:", 36, "", "");
				/**
				 * Goods type select, filled by MyHtml.Html.Select.GoodsType.
				 */
				private static final MyVar.HTML.VarSel IDGOODSTYPE = new MyVar.HTML.VarSel("idgoodstype", "Тип:", -1, -1, null);
				/**
				 * Group select. Its HTML name, idgoodsgroup, is the same as the query parameter
				 * GoodsBook's links send, so the group comes from the link on first open and from
				 * the select on later posts.
				 */
				private static final MyVar.HTML.VarSel IDGOODSGROUP = new MyVar.HTML.VarSel("idgoodsgroup", "Группа:", -1, -1, "-");
				private static final MyVar.HTML.VarStr PARENT_NAME = new MyVar.HTML.VarStr("parentgroupname", "", 50, "", "");
				private static final MyVar.HTML.VarStr OKEI = new MyVar.HTML.VarStr("okei", "Код ОКЕИ:", 5, "", "");
				private static final MyVar.HTML.VarStr ARTICLE = new MyVar.HTML.VarStr("article", "Артикул:", 50, "", "");
				private static final MyVar.HTML.VarStr GNAME = new MyVar.HTML.VarStr("gname", "Название:", 500, "", "");
				/**
				 * Input for one new barcode. The template always renders it empty, so one code can
				 * be added per save.
				 */
				private static final MyVar.HTML.VarStr BARCODE = new MyVar.HTML.VarStr("barcode", "Добать штрих-код:", 50, "", "");
				/**
				 * Carries the existing barcodes as ready table rows, rebuilt from the database in
				 * setData.
				 */
				private static final MyVar.HTML.VarStr BARCODES = new MyVar.HTML.VarStr("barcodes", "", 0, "", "");

				@Override
				String getPattern(String resource) {
					// IDGOODS.getValueXXX() and IDGOODSGROUP.getValue() are read when the template
					// is built, not through placeholders, so they show whatever the static fields
					// hold at that moment.
					String result = MyHtml.GetPage.getNameForm(page_name)
							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
							+ "	<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf
							+ "	<input name=\"" + IDGOODS.NameHtml + "\" type=\"hidden\" value=\"" + IDGOODS.XXX + "\" />" + CrLf
							+ "" + CrLf
							+ "Текущая группа: <b><a href=\"/stock/goodsbook?"
							+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&"
							+ IDGOODSGROUP.NameHtml + "=" + IDGOODSGROUP.getValue() + "\">" + PARENT_NAME.XXX
							+ "</a></b><br><br>" + CrLf
							+ "" + CrLf
							+ "	<table " + MyHtml.Pattern.GetTableStyle10() + ">" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + IDGOODS.NameUser + "</td>" + CrLf
							+ "			<td>" + IDGOODS.getValueXXX() + "</td>" + CrLf
							+ "		</tr>" + CrLf;
					// External-code row, added only in cloud mode and shown read-only.
					if (MyCloud.Info.GetActive())
						result += "		<tr>" + CrLf
								+ "			<td>" + EXTCODE.NameUser + "</td>" + CrLf
								+ "			<td>" + EXTCODE.XXX + "</td>" + CrLf
								+ "		</tr>" + CrLf;
					result += "		<tr>" + CrLf
							+ "			<td>" + IDGOODSTYPE.NameUser + "</td>" + CrLf
							+ "			<td><select name=\"" + IDGOODSTYPE.NameHtml + "\">" + IDGOODSTYPE.XXX + "</select></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + IDGOODSGROUP.NameUser + "</td>" + CrLf
							+ "			<td><select name=\"" + IDGOODSGROUP.NameHtml + "\">" + IDGOODSGROUP.XXX + "</select></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + OKEI.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + OKEI.NameHtml + "\" type=\"text\" value=\"" + OKEI.XXX + "\" size=\"" + OKEI.getLength() + "\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + ARTICLE.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + ARTICLE.NameHtml + "\" type=\"text\" value=\"" + ARTICLE.XXX + "\" size=\"20\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + GNAME.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + GNAME.NameHtml + "\" type=\"text\" value=\"" + GNAME.XXX + "\" size=\"50\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + BARCODE.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + BARCODE.NameHtml + "\" type=\"text\" value=\"\" size=\"20\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ BARCODES.XXX
							+ "	</table>" + CrLf
							+ "" + CrLf;
					result += MyHtml.Pattern.BtnDeleteSave(MyCloud.Info.GetActive()) + "</form>";
					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
						setValueClear();
						Logger.I(nm, "Считываем входящие параметры");
						// The auth value is escaped by this page's escapeHtml before storing,
						// because it lands in attribute values.
						vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtml(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
						IDGOODS.setValue(General.parseInt(arr_par.get(IDGOODS.NameHtml)));
						IDGOODSGROUP.setValue(General.parseInt(arr_par.get(IDGOODSGROUP.NameHtml)));
						// Parent name for the back link, looked up from the group id of this
						// request.
						PARENT_NAME.setValue(DB.Stock.GoodsGroup.GetName(IDGOODSGROUP.getValue()));
						boolean btn_save = (arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null);
						boolean btn_delete = (arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null);
						// Only save reads the editable fields; IDGOODSGROUP was already read above
						// for every branch.
						if (btn_save) {
							IDGOODSTYPE.setValue(General.parseInt(arr_par.get(IDGOODSTYPE.NameHtml)));
							OKEI.setValueUrlDecode(arr_par.get(OKEI.NameHtml));
							ARTICLE.setValueUrlDecode(arr_par.get(ARTICLE.NameHtml));
							GNAME.setValueUrlDecode(arr_par.get(GNAME.NameHtml));
							BARCODE.setValueUrlDecode(arr_par.get(BARCODE.NameHtml));
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						} else if (btn_delete) {
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
							// After a delete, a meta refresh returns to goodsbook at the product's
							// group after one second.
							String refresh_link = "/stock/goodsbook?"
									+ MyVar.HTML.AUTHDATA.NameHtml + "=" + escapeHtml(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)) + "&"
									+ IDGOODSGROUP.NameHtml + "=" + IDGOODSGROUP.getValue();
							setRedirect("<meta http-equiv=\"refresh\" content=\"1;URL=" + refresh_link + "\" />");
						} else if (IDGOODS.getValue() > 0) {
							DB.Stock.Goods.GetData row = new DB.Stock.Goods.GetData(IDGOODS.getValue());
							if (row.getResultCode() == MyVar.Result.Ok) {
								EXTCODE.setValue(row.row_ext_code);
								IDGOODSTYPE.setValue(row.row_idgoodstype);
								OKEI.setValue(row.row_unit_okei);
								ARTICLE.setValue(row.row_article);
								GNAME.setValue(row.row_name);
							} else
								setResult(row.getResultCode(), row.getResultText());
						} else
							setValueNew();
						Logger.I(nm, "Подготовка данных");
						setData();
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					// Output is produced after the catch, so the page shows even when loading or
					// saving failed.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

				@Override
				void setValueClear() {
					EXTCODE.setValueClear();
					IDGOODSTYPE.setValueClear();
					OKEI.setValueClear();
					ARTICLE.setValueClear();
					GNAME.setValueClear();
				}

				@Override
				void setValueNew() {
					EXTCODE.setValueNew();
					IDGOODSTYPE.setValueNew();
					OKEI.setValueNew();
					ARTICLE.setValueNew();
					GNAME.setValueNew();
				}

				@Override
				void setData() throws Exception {
					// Text values are escaped with escapeHtml; the two selects are built as option
					// lists by MyHtml.Html.Select with the current values.
					vals.put(IDGOODS.XXX, IDGOODS.getValueXXX());
					vals.put(EXTCODE.XXX, escapeHtml(EXTCODE.getValueXXX()));
					vals.put(IDGOODSTYPE.XXX, MyHtml.Html.Select.GoodsType(IDGOODSTYPE.getValue(), false, IDGOODSTYPE.getName0()));
					vals.put(IDGOODSGROUP.XXX, MyHtml.Html.Select.GoodsGroup(IDGOODSGROUP.getValue(), IDGOODSGROUP.getName0()));
					vals.put(OKEI.XXX, escapeHtml(OKEI.getValueXXX()));
					vals.put(ARTICLE.XXX, escapeHtml(ARTICLE.getValueXXX()));
					vals.put(GNAME.XXX, escapeHtml(GNAME.getValueXXX()));
					vals.put(PARENT_NAME.XXX, escapeHtml(PARENT_NAME.getValueXXX()));
					// Штрих-коды товара строками таблицы
					StringBuilder rows = new StringBuilder();
					// Barcodes are read from the database on every render, so one added by btnSave
					// earlier in the same request already appears here.
					for (String barcode : GetBarcodes())
						rows.append("		<tr>" + CrLf + "			<td></td>" + CrLf + "			<td>" + escapeHtml(barcode) + "</td>" + CrLf + "		</tr>" + CrLf);
					BARCODES.setValue(rows.toString());
					vals.put(BARCODES.XXX, BARCODES.getValueXXX());
				}

				/**
				 * Reads the barcodes of the product held in the static IDGOODS, column 1 of each
				 * row, in the order the query returns them.
				 */
				private static java.util.ArrayList<String> GetBarcodes() throws Exception {
					java.util.ArrayList<String> barcodes = new java.util.ArrayList<>();
					ResultSet rs = DB.Stock.Goods.Barcode.GetList(IDGOODS.getValue());
					while (rs.next())
						barcodes.add(rs.getString(1));
					rs.close();
					return barcodes;
				}

				/**
				 * Replaces the five HTML-special characters one char at a time, so an existing
				 * "&amp;" becomes "&amp;amp;". For example, a"<b becomes a&quot;&lt;b. Null is
				 * returned as null.
				 */
				private static String escapeHtml(String s) {
					if (s == null)
						return null;
					StringBuilder sb = new StringBuilder(s.length());
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						switch (c) {
						case '&':
							sb.append("&amp;");
							break;
						case '<':
							sb.append("&lt;");
							break;
						case '>':
							sb.append("&gt;");
							break;
						case '"':
							sb.append("&quot;");
							break;
						case '\'':
							sb.append("&#39;");
							break;
						default:
							sb.append(c);
						}
					}
					return sb.toString();
				}

				/**
				 * An empty name stops with a message. On a successful SetData the returned id
				 * replaces IDGOODS, so a new product has its real id before the barcode step and
				 * before the page is rendered.
				 */
				private void btnSave() {
					final String nm = nmM + "btnSave";
					Logger.I(nm, "Старт метода");
					try {
						if (GNAME.getValue().equals(""))
							setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
						else {
							int idgoods = IDGOODS.getValue();
							int idgoodstype = IDGOODSTYPE.getValue();
							int idgoodsgroup = IDGOODSGROUP.getValue();
							String unit_okei = OKEI.getValue();
							String article = ARTICLE.getValue();
							String name = GNAME.getValue();
							DB.Stock.Goods.SetData row = new DB.Stock.Goods.SetData(idgoods, idgoodstype, idgoodsgroup, unit_okei, article, name);
							if (row.getResultCode() == MyVar.Result.Ok) {
								IDGOODS.setValue(row.getIDGoods());
								// Введённый штрих-код добавляется к имеющимся
								if (!BARCODE.getValue().equals("")) {
									java.util.ArrayList<String> barcodes = GetBarcodes();
									barcodes.add(BARCODE.getValue());
									DB.Stock.Goods.Barcode.SetDataFromApi rowb = new DB.Stock.Goods.Barcode.SetDataFromApi(IDGOODS.getValue(), barcodes.toArray(new String[0]));
									// A barcode failure sets the page result, while the product
									// itself has already been saved.
									if (rowb.getResultCode() != MyVar.Result.Ok)
										setResult(rowb.getResultCode(), rowb.getResultText());
								}
							} else
								setResult(row.getResultCode(), row.getResultText());
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}

				/**
				 * Deletes the product in IDGOODS and passes a non-Ok result on to the page.
				 */
				private void btnDelete() {
					final String nm = nmM + "btnDelete";
					Logger.I(nm, "Старт метода");
					try {
						DB.Stock.Goods.Delete del = new DB.Stock.Goods.Delete(IDGOODS.getValue());
						if (del.getResultCode() != MyVar.Result.Ok) {
							setResult(del.getResultCode(), del.getResultText());
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}

			}

			/**
			 * Documents page at "/stock/docbook": it renders only its heading and an empty form,
			 * and getIsUserMenu returns false.
			 */
			private static class DocBook extends InterAbstr.AbstrPage {
				private static final String nmM = nmHtml + "DocBook.";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				private final String my_resource = "/stock/docbook";

				private static final String page_name = "Документы";
				private static final String page_title = "Складские документы";

				@Override
				String getMyResource() {
					return my_resource;
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				@Override
				String getPattern(String resource) {
					return MyHtml.GetPage.getNameForm(page_name)
							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
							+ "</form>";
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

				@Override
				void setValueClear() {
				}

				@Override
				void setValueNew() {
				}

				@Override
				void setData() throws Exception {
				}
			}

			/**
			 * Shelf-life page at "/stock/life": the same bare layout as DocBook, a heading and an
			 * empty form.
			 */
			private static class Life extends InterAbstr.AbstrPage {
				private static final String nmM = nmHtml + "Life.";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				private final String my_resource = "/stock/life";

				private static final String page_name = "Сроки годности";
				private static final String page_title = "Сроки годности";

				@Override
				String getMyResource() {
					return my_resource;
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				@Override
				String getPattern(String resource) {
					return MyHtml.GetPage.getNameForm(page_name)
							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
							+ "</form>";
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

				@Override
				void setValueClear() {
				}

				@Override
				void setValueNew() {
				}

				@Override
				void setData() throws Exception {
				}
			}

			/**
			 * Settings page for own firms at "/settings/mycompany": a list of own firms, a form of
			 * contact and address fields, and select, delete and save buttons. Its field objects
			 * are also read by the Client card for its labels.
			 */
			private static class SettMyCompany extends InterAbstr.AbstrPage {
				private static final String nmM = nmHtml + "SettMyCompany.";

				@Override
				boolean getIsSettings() {
					return true;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				private final String my_resource = "/settings/mycompany";

				private static final String page_name = "Наши фирмы";
				private static final String page_title = "Наши фирмы";

				@Override
				String getMyResource() {
					return my_resource;
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				/**
				 * Own-firm list. Value 0 is the "- Создать фирму -" row and opens a blank form; -1
				 * means nothing selected.
				 */
				private static final MyVar.HTML.VarSel SELECT_COMPANYS = new MyVar.HTML.VarSel("companys", null, -1, 0, "- Создать фирму -");
				/**
				 * Short and full names; both are required on save.
				 */
				private static final MyVar.HTML.VarStr SHORTNAME = new MyVar.HTML.VarStr("company_shortname", "Название краткое:", 100, "", "Своя фирма");
				private static final MyVar.HTML.VarStr FULLNAME = new MyVar.HTML.VarStr("company_fullname", "Название полное:", 200, "", "Своя фирма");
				private static final MyVar.HTML.VarStr	INN				= new MyVar.HTML.VarStr("company_inn", "ИНН:",
					12, "", "");
				private static final MyVar.HTML.VarStr	KPP				= new MyVar.HTML.VarStr("company_kpp", "КПП:", 9,
					"", "");
				private static final MyVar.HTML.VarStr	PHONE			= new MyVar.HTML.VarStr("company_phone", "Телефон:",
					20, "", "");
				private static final MyVar.HTML.VarStr	EMAIL			= new MyVar.HTML.VarStr("company_email", "Email:",
					50, "", "");
				private static final MyVar.HTML.VarStr	OTHER			= new MyVar.HTML.VarStr("company_other", "Доп.информация:",
					200, "", "");
				/**
				 * Price type of the firm, saved as idprice.
				 */
				private static final MyVar.HTML.VarSel	SELECT_PRICES	= new MyVar.HTML.VarSel(
					"prices", "Цена", -1, 0, "-");
				private static final MyVar.HTML.VarStr	COUNTRY			= new MyVar.HTML.VarStr("company_country",
					"Код страны:", 3, "", "");
				private static final MyVar.HTML.VarStr	REGIONCODE		= new MyVar.HTML.VarStr("company_regioncode",
					"Код региона:", 3, "", "");
				private static final MyVar.HTML.VarStr	RAJON			= new MyVar.HTML.VarStr("company_rajon", "Район:",
					50, "", "");
				private static final MyVar.HTML.VarStr	CITY			= new MyVar.HTML.VarStr("company_city", "Город:",
					50, "", "");
				private static final MyVar.HTML.VarStr	NASPUNKT		= new MyVar.HTML.VarStr("company_naspunkt",
					"Населённый пункт:", 50, "", "");
				private static final MyVar.HTML.VarStr	STREET			= new MyVar.HTML.VarStr("company_street",
					"Улица:", 50, "", "");
				private static final MyVar.HTML.VarStr	INDEX			= new MyVar.HTML.VarStr("company_index",
					"Индекс:", 10, "", "");
				private static final MyVar.HTML.VarStr	LITERA			= new MyVar.HTML.VarStr("company_litera",
					"Литера:", 10, "", "");
				private static final MyVar.HTML.VarStr	HOUSE			= new MyVar.HTML.VarStr("company_house",
					"Дом:", 20, "", "");
				private static final MyVar.HTML.VarStr	KORPUS			= new MyVar.HTML.VarStr("company_korpus",
					"Корпус:", 20, "", "");
				private static final MyVar.HTML.VarStr	ROOM			= new MyVar.HTML.VarStr("company_room",
					"Квартира:", 20, "", "");

				@Override
				String getPattern(String resource)
				{
					String res = MyHtml.GetPage.getNameForm(page_name);
					// The firm list shows three rows at a time. INN, KPP, phone and most address
					// parts use type="number" inputs, so the browser offers numeric entry for
					// them.
					res += "<form action=\""+resource+"\" method=\"POST\">"+CrLf
							+"\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf
							+""+CrLf
							+"\t<select size=\"3\" name=\""+SELECT_COMPANYS.NameHtml+"\">"+SELECT_COMPANYS.XXX+"</select>"+CrLf
							+"\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf
							+""+CrLf
							+"\t<table>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+SHORTNAME.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+SHORTNAME.NameHtml+"\" type=\"text\" value=\""+SHORTNAME.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+FULLNAME.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+FULLNAME.NameHtml+"\" type=\"text\" value=\""+FULLNAME.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+INN.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+INN.NameHtml+"\" type=\"number\" value=\""+INN.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+KPP.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+KPP.NameHtml+"\" type=\"number\" value=\""+KPP.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+PHONE.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+PHONE.NameHtml+"\" type=\"number\" value=\""+PHONE.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+EMAIL.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+EMAIL.NameHtml+"\" type=\"text\" value=\""+EMAIL.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+OTHER.NameUser+"</td>"+CrLf
							+"\t\t\t<td><textarea name=\""+OTHER.NameHtml+"\" rows=\"5\" cols=\"35\">"+OTHER.XXX+"</textarea></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+SELECT_PRICES.NameUser+"</td>"+CrLf
							+"\t\t\t<td><select name=\""+SELECT_PRICES.NameHtml+"\">"+SELECT_PRICES.XXX+"</select></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+COUNTRY.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+COUNTRY.NameHtml+"\" type=\"number\" value=\""+COUNTRY.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+REGIONCODE.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+REGIONCODE.NameHtml+"\" type=\"number\" value=\""+REGIONCODE.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+RAJON.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+RAJON.NameHtml+"\" type=\"text\" value=\""+RAJON.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+CITY.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+CITY.NameHtml+"\" type=\"text\" value=\""+CITY.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+NASPUNKT.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+NASPUNKT.NameHtml+"\" type=\"text\" value=\""+NASPUNKT.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+STREET.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+STREET.NameHtml+"\" type=\"text\" value=\""+STREET.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+INDEX.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+INDEX.NameHtml+"\" type=\"number\" value=\""+INDEX.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+LITERA.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+LITERA.NameHtml+"\" type=\"number\" value=\""+LITERA.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+HOUSE.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+HOUSE.NameHtml+"\" type=\"number\" value=\""+HOUSE.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+KORPUS.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+KORPUS.NameHtml+"\" type=\"number\" value=\""+KORPUS.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+ROOM.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+ROOM.NameHtml+"\" type=\"number\" value=\""+ROOM.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t</table>"+CrLf
							+""+CrLf
							+"\t<br>"+CrLf
							+"\t<input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+CrLf
							+"\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\"   type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" />"+CrLf
							+"</form>";
					return res;
				}

				@Override
				void generateHtml(String resource, HashMap<String,String> params)
				{
					String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");

					try
					{
						setClear();

						Logger.I(nm, "Считываем входящие данные");
						// The auth value is stored as received.
						vals.put(MyVar.HTML.AUTHDATA.XXX, params.get(MyVar.HTML.AUTHDATA.NameHtml));
						// The selected firm is read on every request, since every button works on
						// it.
						SELECT_COMPANYS.setValue(General.parseInt(params.get(SELECT_COMPANYS.NameHtml)));

						boolean select = (params.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null);
						boolean delete = (params.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null);
						boolean save   = (params.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null);

						// On save all form fields are read before any action runs, so btnSave sees
						// the posted values.
						if (save)
						{
							SHORTNAME.setValueUrlDecode(params.get(SHORTNAME.NameHtml));
							FULLNAME.setValueUrlDecode(params.get(FULLNAME.NameHtml));
							INN.setValueUrlDecode(params.get(INN.NameHtml));
							KPP.setValueUrlDecode(params.get(KPP.NameHtml));
							PHONE.setValueUrlDecode(params.get(PHONE.NameHtml));
							EMAIL.setValueUrlDecode(params.get(EMAIL.NameHtml));
							OTHER.setValueUrlDecode(params.get(OTHER.NameHtml));
							SELECT_PRICES.setValue(General.parseInt(params.get(SELECT_PRICES.NameHtml)));

							COUNTRY.setValueUrlDecode(params.get(COUNTRY.NameHtml));
							REGIONCODE.setValueUrlDecode(params.get(REGIONCODE.NameHtml));
							RAJON.setValueUrlDecode(params.get(RAJON.NameHtml));
							CITY.setValueUrlDecode(params.get(CITY.NameHtml));
							NASPUNKT.setValueUrlDecode(params.get(NASPUNKT.NameHtml));
							STREET.setValueUrlDecode(params.get(STREET.NameHtml));
							INDEX.setValueUrlDecode(params.get(INDEX.NameHtml));
							LITERA.setValueUrlDecode(params.get(LITERA.NameHtml));
							HOUSE.setValueUrlDecode(params.get(HOUSE.NameHtml));
							KORPUS.setValueUrlDecode(params.get(KORPUS.NameHtml));
							ROOM.setValueUrlDecode(params.get(ROOM.NameHtml));
						}

						// Only one action runs per request, checked in the order select, delete,
						// save.
						if (select)
						{
							Logger.I(nm, "Нажата кнопка выбора");
							btnSelect();
						}
						else if (delete)
						{
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}
						else if (save)
						{
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						}

						// After delete or save, the form and the selection are cleared whatever
						// the outcome. With no firm selected a message asks for one, but the
						// action has already been attempted by then.
						if (delete || save)
						{
							if (SELECT_COMPANYS.getValue() == -1)
								setResult(MyVar.Result.Msg, "Выберите фирму");
							setValueClear();
						}
						else
						{
							// Otherwise the form is cleared only when no firm is selected.
							if (SELECT_COMPANYS.getValue() == -1)
								setValueClear();
						}

						Logger.I(nm, "Подготовка данных");
						setData();
					}
					catch (Exception ex)
					{
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					// Output is produced after the catch, so errors show on the same form.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

				@Override
				void setValueClear()
				{
					SELECT_COMPANYS.setValueClear();
					SHORTNAME.setValueClear();
					FULLNAME.setValueClear();
					INN.setValueClear();
					KPP.setValueClear();
					PHONE.setValueClear();
					EMAIL.setValueClear();
					OTHER.setValueClear();
					SELECT_PRICES.setValueClear();
					COUNTRY.setValueClear();
					REGIONCODE.setValueClear();
					RAJON.setValueClear();
					CITY.setValueClear();
					NASPUNKT.setValueClear();
					STREET.setValueClear();
					INDEX.setValueClear();
					LITERA.setValueClear();
					HOUSE.setValueClear();
					KORPUS.setValueClear();
					ROOM.setValueClear();
				}

				@Override
				void setValueNew()
				{
					SELECT_COMPANYS.setValueNew();
					SHORTNAME.setValueNew();
					FULLNAME.setValueNew();
					INN.setValueNew();
					KPP.setValueNew();
					PHONE.setValueNew();
					EMAIL.setValueNew();
					OTHER.setValueNew();
					SELECT_PRICES.setValueNew();
					COUNTRY.setValueNew();
					REGIONCODE.setValueNew();
					RAJON.setValueNew();
					CITY.setValueNew();
					NASPUNKT.setValueNew();
					STREET.setValueNew();
					INDEX.setValueNew();
					LITERA.setValueNew();
					HOUSE.setValueNew();
					KORPUS.setValueNew();
					ROOM.setValueNew();
				}

				@Override
				void setData() throws Exception
				{
					// The firm and price lists are rebuilt as option HTML on every render; the
					// free-text fields go through General.HTMLReplace.
					vals.put(SELECT_COMPANYS.XXX, MyHtml.Html.Select.MyFirms(SELECT_COMPANYS.getValue(), SELECT_COMPANYS.getName0()));
					vals.put(SHORTNAME.XXX, General.HTMLReplace(SHORTNAME.getValueXXX()));
					vals.put(FULLNAME.XXX, General.HTMLReplace(FULLNAME.getValueXXX()));
					vals.put(INN.XXX, INN.getValueXXX());
					vals.put(KPP.XXX, KPP.getValueXXX());
					vals.put(PHONE.XXX, PHONE.getValueXXX());
					vals.put(EMAIL.XXX, General.HTMLReplace(EMAIL.getValueXXX()));
					vals.put(OTHER.XXX, General.HTMLReplace(OTHER.getValueXXX()));
					vals.put(SELECT_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_PRICES.getValue(), SELECT_PRICES.getName0()));
					vals.put(COUNTRY.XXX, COUNTRY.getValueXXX());
					vals.put(REGIONCODE.XXX, REGIONCODE.getValueXXX());
					vals.put(RAJON.XXX, General.HTMLReplace(RAJON.getValueXXX()));
					vals.put(CITY.XXX, General.HTMLReplace(CITY.getValueXXX()));
					vals.put(NASPUNKT.XXX, General.HTMLReplace(NASPUNKT.getValueXXX()));
					vals.put(STREET.XXX, General.HTMLReplace(STREET.getValueXXX()));
					vals.put(INDEX.XXX, INDEX.getValueXXX());
					vals.put(LITERA.XXX, LITERA.getValueXXX());
					vals.put(HOUSE.XXX, HOUSE.getValueXXX());
					vals.put(KORPUS.XXX, KORPUS.getValueXXX());
					vals.put(ROOM.XXX, ROOM.getValueXXX());
				}


                /**
                 * 0 opens a new-firm form, a positive id loads that firm into every field, and -1
                 * does nothing.
                 */
                private void btnSelect() throws Exception {
                    String nm = nmM + "btnSelect";

                    Logger.I(nm, "Старт метода");

                    try {
                        int idclient = SELECT_COMPANYS.getValue();

                        if (idclient == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (idclient > 0) {
                            DB.Stock.Company.GetData row;
                            row = new DB.Stock.Company.GetData(SELECT_COMPANYS.getValue());

                            if (row.getResultCode() == MyVar.Result.Ok) {
                                SHORTNAME.setValue(row.row_shortname);
                                FULLNAME.setValue(row.row_fullname);
                                INN.setValue(row.row_inn);
                                KPP.setValue(row.row_kpp);
                                PHONE.setValue(row.row_phone);
                                EMAIL.setValue(row.row_email);
                                OTHER.setValue(row.row_other);
                                SELECT_PRICES.setValue(row.row_idprice);

                                COUNTRY.setValue(row.row_adrcountry);
                                REGIONCODE.setValue(row.row_adrregioncode);
                                RAJON.setValue(row.row_adrrajon);
                                CITY.setValue(row.row_adrcity);
                                NASPUNKT.setValue(row.row_adrnaspunkt);
                                STREET.setValue(row.row_adrstreet);
                                INDEX.setValue(row.row_adrindex);
                                LITERA.setValue(row.row_adrlitera);
                                HOUSE.setValue(row.row_adrhouse);
                                KORPUS.setValue(row.row_adrkorpus);
                                ROOM.setValue(row.row_adrroom);
                            } else {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Both name fields must be non-empty. All values go to Company.SetData together
                 * with the selected id, which is 0 when the create row was chosen.
                 */
                private void btnSave() {
                    String nm = nmM + "btnSave";

                    Logger.I(nm, "Старт метода");

                    try {
                        DB.Stock.Company.SetData row;

                        int idclient = SELECT_COMPANYS.getValue();
                        if (!SHORTNAME.getValue().equals("") && !FULLNAME.getValue().equals("")) {
                            String shortname = SHORTNAME.getValue();
                            String fullname = FULLNAME.getValue();
                            String inn = INN.getValue();
                            String kpp = KPP.getValue();
                            String phone = PHONE.getValue();
                            String email = EMAIL.getValue();
                            String other = OTHER.getValue();
                            int idprice = SELECT_PRICES.getValue();
                            String adrcountry = COUNTRY.getValue();
                            String adrregioncode = REGIONCODE.getValue();
                            String adrrajon = RAJON.getValue();
                            String adrcity = CITY.getValue();
                            String adrnaspunkt = NASPUNKT.getValue();
                            String adrstreet = STREET.getValue();
                            String adrindex = INDEX.getValue();
                            String adrhouse = HOUSE.getValue();
                            String adrkorpus = KORPUS.getValue();
                            String adrroom = ROOM.getValue();
                            String adrlitera = LITERA.getValue();

                            row = new DB.Stock.Company.SetData(idclient, shortname, fullname,
                                    inn, kpp, phone, email, other, idprice,
                                    adrcountry, adrregioncode, adrrajon, adrcity, adrnaspunkt, adrstreet, adrindex, adrhouse, adrkorpus, adrroom, adrlitera);

                            if (row.getResultCode() != MyVar.Result.Ok) {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        } else {
                            setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * A SQLITE_CONSTRAINT in the message means the firm is still referenced under the
                 * RESTRICT foreign keys and becomes a user message; other failures become Err
                 * results and are logged.
                 */
                private void btnDelete() {
                    String nm = nmM + "btnDelete";

                    Logger.I(nm, "Старт метода");

                    try {
                        DB.Stock.Company.Delete(SELECT_COMPANYS.getValue());
                    } catch (Exception ex) {
		            	if(ex.getMessage().contains("SQLITE_CONSTRAINT")){
                            setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
		            	} else {
                            setResult(MyVar.Result.Err, ex.getMessage());
                            Logger.E(nm, ex.getMessage());
		            	}
                    }

                    Logger.I(nm, "Завершение метода");
                }

            }
         /*
         НАСТРОЙКИ - СКЛАД - ПОМЕЩЕНИЯ
         */
         static private class SettRoom extends InterAbstr.AbstrPage {
            /**
             * Log prefix of the rooms settings page at "/settings/room", which picks a firm, then
             * one of its rooms, then edits or deletes that room.
             */
            private static final String nmM= nmHtml + "SettRoom.";

            @Override boolean getIsSettings() { return true; }
            @Override boolean getIsUserMenu() { return false; }

            private final String my_resource="/settings/room";

            private static final String page_name= "Помещения";
            private static final String page_title= "Помещения";

            @Override String getMyResource() { return my_resource; }
            @Override String getName() { return page_name; }
            @Override String getTitle() { return page_title; }

            /**
             * Own-firm select with no zero row; -1 means no firm chosen.
             */
            private static final MyVar.HTML.VarSel SELECT_CLIENTS_MY=
             new MyVar.HTML.VarSel("clientsmy", "Наши фирмы:",-1,-1, null);

            /**
             * Rooms of the chosen firm; 0 is the create row.
             */
            private static final MyVar.HTML.VarSel SELECT_ROOMS=
             new MyVar.HTML.VarSel("rooms", "Помещения текущей фирмы:",-1,0, "- Создать помещение -");

            private static final MyVar.HTML.VarStr ROOM_NAME=
             new MyVar.HTML.VarStr("room_name", "Название помещения:", 50, "", "Новое помещение");


            @Override
            String getPattern(String resource) {
               // Two select stages: BTN_SELECT picks the firm and BTN_SELECT2 the room, and each
               // submits the whole form.
               return
                MyHtml.GetPage.getNameForm(page_name)+
                 "<form action=\"" + resource + "\" method=\"POST\">"+CrLf+
                 "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />"+CrLf+
                 "\t<p>" + SELECT_CLIENTS_MY.NameUser + "</p>"+CrLf+
                 "\t<select name=\"" + SELECT_CLIENTS_MY.NameHtml + "\">" + SELECT_CLIENTS_MY.XXX + "</select>"+CrLf+
                 "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>"+CrLf+
                 ""+CrLf+
                 "\t<p>" + SELECT_ROOMS.NameUser + "</p>"+CrLf+
                 "\t<select size=\"5\" name=\"" + SELECT_ROOMS.NameHtml + "\">" + SELECT_ROOMS.XXX + "</select>"+CrLf+
                 "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT2.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT2.NameUser + "\" /></p>"+CrLf+
                 ""+CrLf+
                 "\t<p>" + ROOM_NAME.NameUser + "</p>"+CrLf+
                 "\t<input name=\"" + ROOM_NAME.NameHtml + "\" type=\"text\" size=\"25\" value=\"" + ROOM_NAME.XXX + "\"/>"+CrLf+
                 ""+CrLf+
                 "\t<br>"+CrLf+
                 "\t<p><input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />"+CrLf+
                 "\t<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" /></p>"+CrLf+
                 "</form>";
            }


            @Override
            void generateHtml(String resource, HashMap<String, String> arr_par) {
               final String nm= nmM+"<>";

               Logger.I(nm, "Старт метода");
               try{
                  setClear();
                  // The shared static fields are reset first, so the page shows only what this
                  // request posts or loads.
                  setValueClear();
                  Logger.I(nm, "Считываем входящие параметры");
                  // The auth value is echoed into a double-quoted attribute, so it is escaped
                  // first; for example a"b becomes a&quot;b.
                  this.vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtmlAttr(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
                  SELECT_CLIENTS_MY.setValue(General.parseInt(arr_par.get(SELECT_CLIENTS_MY.NameHtml)));
                  SELECT_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_ROOMS.NameHtml)));

                  boolean btn_select_comp=arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null ?true :false;
                  boolean btn_select_room=arr_par.get(MyVar.HTML.BTN_SELECT2.NameHtml)!=null ?true :false;
                  boolean btn_delete=arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null ?true :false;
                  boolean btn_save=arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null ?true :false;

                  // The room name is read only on save; selecting a room loads it from the
                  // database instead.
                  if (btn_save) {
                     ROOM_NAME.setValueUrlDecode(arr_par.get(ROOM_NAME.NameHtml));
                  }

                  // Choosing a firm runs no action; the room list for that firm is built in
                  // setData.
                  if (btn_select_comp) {
                     Logger.I(nm, "Нажата кнопка выбора фирмы");
                  } else {
                     if (btn_select_room) {
                        Logger.I(nm, "Нажата кнопка выбора помещения");

                        this.btnSelectRoom();

                     } else {
                        if (btn_save) {
                           Logger.I(nm, "Нажата кнопка сохранения");

                           this.btnSave();

                        } else {
                           if (btn_delete) {
                              Logger.I(nm, "Нажата кнопка удаления");

                              this.btnDelete();
                           }
                        }
                     }
                  }

                  // Follow-up checks per button: a missing firm or room gives a message and clears
                  // the form. Save and delete always clear it afterwards, both selects included.
                  if (btn_select_comp) {
                     //Если нет выбранной фирмы
                     if (SELECT_CLIENTS_MY.getValue()==-1) {
                        this.setResult(MyVar.Result.Msg, "Выберите фирму");
                        this.setValueClear();
                     }
                  } else {
                     if (btn_select_room) {
                        //Если нет выбраной фирмы
                        if (SELECT_CLIENTS_MY.getValue()==-1) {
                           this.setResult(MyVar.Result.Msg, "Выберите фирму");
                           this.setValueClear();
                        }
                        //Если нет выбраного помещения
                        if (SELECT_ROOMS.getValue()==-1) {
                           this.setResult(MyVar.Result.Msg, "Выберите помещение");
                           this.setValueClear();
                        }
                     } else {
                        if (btn_save || btn_delete) {
                           this.setValueClear();
                        } else {
                           if (SELECT_CLIENTS_MY.getValue()==-1) {
                              this.setValueClear();
                           }
                        }
                     }
                  }

                  Logger.I(nm, "Подготовка данных");
                  this.setData();

               } catch (Exception ex) {
                  this.setResult(MyVar.Result.Err, ex.getMessage());
                  Logger.E(nm, ex.getMessage());
               }
               // Output is produced after the catch, so an error still renders the page.
               this.setHtmlOut(resource);

               Logger.I(nm, "Завершение метода");
            }

            /**
             * Same five-character escape as the other pages, used here for the auth value.
             */
            private static String escapeHtmlAttr(String s) {
               if (s==null) return null;
               StringBuilder sb= new StringBuilder(s.length());
               for (int i=0; i<s.length(); i++) {
                  char c= s.charAt(i);
                  switch (c) {
                     case '&': sb.append("&amp;"); break;
                     case '<': sb.append("&lt;"); break;
                     case '>': sb.append("&gt;"); break;
                     case '"': sb.append("&quot;"); break;
                     case '\'': sb.append("&#39;"); break;
                     default: sb.append(c);
                  }
               }
               return sb.toString();
            }

            @Override
            void setValueClear() {
               SELECT_CLIENTS_MY.setValueClear();
               SELECT_ROOMS.setValueClear();
               ROOM_NAME.setValueClear();
            }

            @Override
            void setValueNew() {
               ROOM_NAME.setValueNew();
            }

            /**
             * Room options are built only once a firm above 0 is chosen; otherwise the select
             * stays empty, so firm -1 gives no rooms.
             */
            @Override
            void setData() throws Exception {
               //Список наших фирм
               this.vals.put(SELECT_CLIENTS_MY.XXX,
                MyHtml.Html.Select.MyFirms(
                 SELECT_CLIENTS_MY.getValue(),  //выбранная
                 SELECT_CLIENTS_MY.getName0())  //нулевая строка
               );
               //Список помещений для фирмы
               if (SELECT_CLIENTS_MY.getValue()>0)
                  this.vals.put(SELECT_ROOMS.XXX,
                   MyHtml.Html.Select.Rooms(
                    SELECT_ROOMS.getValue(), //выбранное
                    SELECT_CLIENTS_MY.getValue(),  //фирма для которой формируем список
                    SELECT_ROOMS.getName0())  //нулевая строка
                  );
               else
                  this.vals.put(SELECT_ROOMS.XXX,"");
               //Наименование помещения
               this.vals.put(ROOM_NAME.XXX, General.HTMLReplace(ROOM_NAME.getValueXXX()));
            }

            //Нажата кнопка SELECT2 - выбор помещения
            private void btnSelectRoom() {
               // The log tag reads btnSelect. 0 opens a new room, a positive id loads its name,
               // and -1 does nothing.
               final String nm= nmM+"btnSelect";

               Logger.I(nm, "Старт метода");

               try{
                  int idroom= SELECT_ROOMS.getValue();
                  //если выбрана строка создания
                  if (idroom==0) {
                     Logger.I(nm, "Создание новой записи");
                     this.setValueNew();
                  } else {
                     if (idroom>0) {
                        DB.Stock.Room.GetData row= new DB.Stock.Room.GetData(SELECT_ROOMS.getValue());
                        if (row.getResultCode()==MyVar.Result.Ok)
                           ROOM_NAME.setValue(row.name);
                        else
                           this.setResult(row.getResultCode(), row.getResultText());
                     }
                  }

               } catch (Exception ex) {
                  this.setResult(MyVar.Result.Err, ex.getMessage());
                  Logger.E(nm, ex.getMessage());
               }

               Logger.I(nm, "Завершение метода");
            }



            //Нажата кнопка SAVE - сохранить изменения
            private void btnSave() {
               // Saves the name for the chosen firm and room, where idroom 0 from the create row
               // stands for a new room. An empty name stops with a message.
               final String nm= nmM+"btnSave";

               Logger.I(nm, "Старт метода");

               try{
                  int idclientmy= SELECT_CLIENTS_MY.getValue();
                  int idroom= SELECT_ROOMS.getValue();

                  //Проверка полей
                  if (ROOM_NAME.getValue().equals("")) {
                     this.setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
                  } else {
                     String name= ROOM_NAME.getValue();
                     //Записываем
                     DB.Stock.Room.SetData row= new DB.Stock.Room.SetData(idclientmy, idroom, name);
                     if (row.getResultCode()==MyVar.Result.Ok) {
                     } else {
                        this.setResult(row.getResultCode(), row.getResultText());
                     }
                  }

               } catch (Exception ex) {
                  this.setResult(MyVar.Result.Err, ex.getMessage());
                  Logger.E(nm, ex.getMessage());
               }

               Logger.I(nm, "Завершение метода");
            }


            //Нажата кнопка DEL - удалить помещение
            private void btnDelete() {
               final String nm= nmM+"btnDelete";

               Logger.I(nm, "Старт метода");

               try{
                  // A deletion refused under the foreign keys shows a user message; other errors
                  // are logged.
                  DB.Stock.Room.Delete(SELECT_ROOMS.getValue());

               } catch (Exception ex) {
                  if (ex.getMessage().contains("SQLITE_CONSTRAINT")) {
                     this.setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
                  } else {
                     this.setResult(MyVar.Result.Err, ex.getMessage());
                     Logger.E(nm, ex.getMessage());
                  }
               }

               Logger.I(nm, "Завершение метода");
            }

         }
			/**
			 * Sections settings at "/settings/section": firm, room and section are chosen in three
			 * steps, each with its own button, before a section name is edited, saved or deleted.
			 */
			private static class SettSection extends InterAbstr.AbstrPage
			{
				private static final String nmM = nmHtml + "SettSection.";

				@Override boolean getIsSettings(){ return true; }

				@Override boolean getIsUserMenu(){ return false; }

			//--- Страница
				private final String my_resource = "/settings/section";
				private static final String page_name = "Секции";
				private static final String page_title = "Секции";

				@Override String getMyResource(){ return my_resource; }
				@Override String getName(){ return page_name; }
				@Override String getTitle(){ return page_title; }

			//--- Поля ввода
				private static final MyVar.HTML.VarSel SELECT_CLIENTS_MY = new MyVar.HTML.VarSel("clientsmy", "Наши фирмы:", -1, -1, null);
				/**
				 * Room select without a create row, unlike SettRoom's room list.
				 */
				private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещения текущей фирмы:", -1, -1, null);
				/**
				 * Sections of the chosen room; 0 is the create row.
				 */
				private static final MyVar.HTML.VarSel SELECT_SECTIONS = new MyVar.HTML.VarSel("sections", "Секции текущего помещения:", -1, 0, "- Создать секцию -");
				private static final MyVar.HTML.VarStr SECTION_NAME = new MyVar.HTML.VarStr("section_name", "Название секции:", 50, "", "Новая секция");

			//--- Подстановка
				@Override
				String getPattern(String resource)
				{
					// The room and section lists start empty until the level above is chosen,
					// since setData fills them only for ids above 0.
					return
						MyHtml.GetPage.getNameForm(page_name)+
						"<form action=\""+resource+"\" method=\"POST\">"+CrLf+
						"	<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
						"	<p>"+SELECT_CLIENTS_MY.NameUser+"</p>"+CrLf+
						"	<select name=\""+SELECT_CLIENTS_MY.NameHtml+"\">"+SELECT_CLIENTS_MY.XXX+"</select>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf+
						""+CrLf+
						"	<p>"+SELECT_ROOMS.NameUser+"</p>"+CrLf+
						"	<select name=\""+SELECT_ROOMS.NameHtml+"\">"+SELECT_ROOMS.XXX+"</select>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_SELECT2.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT2.NameUser+"\" /></p>"+CrLf+
						""+CrLf+
						"	<p>"+SELECT_SECTIONS.NameUser+"</p>"+CrLf+
						"	<select size=\"5\" name=\""+SELECT_SECTIONS.NameHtml+"\">"+SELECT_SECTIONS.XXX+"</select>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_SELECT3.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT3.NameUser+"\" /></p>"+CrLf+
						""+CrLf+
						"	<p>"+SECTION_NAME.NameUser+"</p>"+CrLf+
						"	<input name=\""+SECTION_NAME.NameHtml+"\" type=\"text\" size=\"25\" value=\""+SECTION_NAME.XXX+"\" />"+CrLf+
						""+CrLf+
						"	<br>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+
						CrLf+"	<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" /></p>"+CrLf+
						"</form>";
				}

			//--- Метод генерации
				@Override
				void generateHtml(String resource, HashMap<String,String> arr_par)
				{
					final String nm = nmM+"<>";
					Logger.I(nm, "Старт метода");

					try
					{
						setClear();

						Logger.I(nm, "Считываем входящие параметры");
						// The auth value is stored as received.
						vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
						SELECT_CLIENTS_MY.setValue(General.parseInt(arr_par.get(SELECT_CLIENTS_MY.NameHtml)));
						SELECT_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_ROOMS.NameHtml)));
						SELECT_SECTIONS.setValue(General.parseInt(arr_par.get(SELECT_SECTIONS.NameHtml)));

						boolean btn_select_comp = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
						boolean btn_select_room = arr_par.get(MyVar.HTML.BTN_SELECT2.NameHtml) != null;
						boolean btn_select_sect = arr_par.get(MyVar.HTML.BTN_SELECT3.NameHtml) != null;
						boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
						boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;

						if (btn_save) SECTION_NAME.setValueUrlDecode(arr_par.get(SECTION_NAME.NameHtml));

						// One action per request: firm and room selection only log, section
						// selection loads, then delete, then save.
						if (btn_select_comp) Logger.I(nm, "Нажата кнопка выбора фирмы");
						else if (btn_select_room) Logger.I(nm, "Нажата кнопка помещения");
						else if (btn_select_sect)
						{
							Logger.I(nm, "Нажата кнопка выбора секции");
							btnSelectSection();
						}
						else if (btn_delete)
						{
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}
						else if (btn_save)
						{
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						}

						// Each selection step checks every level above it; a missing level gives a
						// message and clears all fields, the selects included.
						if (btn_select_comp)
						{
							if (SELECT_CLIENTS_MY.getValue() == -1)
							{
								setResult(MyVar.Result.Msg, "Выберите фирму");
								setValueClear();
							}
						}
						else if (btn_select_room)
						{
							if (SELECT_CLIENTS_MY.getValue() == -1)
							{
								setResult(MyVar.Result.Msg, "Выберите фирму");
								setValueClear();
							}
							if (SELECT_ROOMS.getValue() == -1)
							{
								setResult(MyVar.Result.Msg, "Выберите помещение");
								setValueClear();
							}
						}
						else if (btn_select_sect)
						{
							if (SELECT_CLIENTS_MY.getValue() == -1)
							{
								setResult(MyVar.Result.Msg, "Выберите фирму");
								setValueClear();
							}
							if (SELECT_ROOMS.getValue() == -1)
							{
								setResult(MyVar.Result.Msg, "Выберите помещение");
								setValueClear();
							}
							if (SELECT_SECTIONS.getValue() == -1)
							{
								setResult(MyVar.Result.Msg, "Выберите секцию");
								setValueClear();
							}
						}
						else if (btn_save || btn_delete) setValueClear();
						else if (SELECT_CLIENTS_MY.getValue() == -1) setValueClear();

						Logger.I(nm, "Подготовка данных");
						setData();
					}
					catch (Exception ex)
					{
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					// Output is produced after the catch, so errors appear on the same form.
					setHtmlOut(resource);

					Logger.I(nm, "Завершение метода");
				}

			//--- Присвоить значения всем переменным значения по умолчанию
				@Override
				void setValueClear()
				{
					SELECT_CLIENTS_MY.setValueClear();
					SELECT_ROOMS.setValueClear();
					SELECT_SECTIONS.setValueClear();

					SECTION_NAME.setValueClear();
				}

			//--- Присвоить значения всем переменным значения для новой записи
				@Override
				void setValueNew()
				{
					SECTION_NAME.setValueNew();
				}

			//--- Выгрузка данных
				@Override
				void setData() throws Exception
				{
					// Cascade: a firm above 0 gives room options, and a room above 0 gives section
					// options. For example, firm 2 with room -1 lists the rooms of firm 2 and
					// leaves the sections empty.
					vals.put(SELECT_CLIENTS_MY.XXX, MyHtml.Html.Select.MyFirms(SELECT_CLIENTS_MY.getValue(), SELECT_CLIENTS_MY.getName0()));
					if (SELECT_CLIENTS_MY.getValue() > 0)
					{
						vals.put(SELECT_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_ROOMS.getValue(), SELECT_CLIENTS_MY.getValue(), SELECT_ROOMS.getName0()));
					}
					else vals.put(SELECT_ROOMS.XXX, "");
					if (SELECT_ROOMS.getValue() > 0)
					{
						vals.put(SELECT_SECTIONS.XXX, MyHtml.Html.Select.Sections(SELECT_SECTIONS.getValue(), SELECT_ROOMS.getValue(), SELECT_SECTIONS.getName0()));
					}
					else vals.put(SELECT_SECTIONS.XXX, "");
					vals.put(SECTION_NAME.XXX, General.HTMLReplace(SECTION_NAME.getValueXXX()));
				}

			//--- Нажатие на кнопку выбора секции
				private void btnSelectSection()
				{
					// 0 starts a new section; a positive id loads its name from Section.GetData.
					final String nm = nmM+"btnSelect";
					Logger.I(nm, "Старт метода");

					try
					{
						int idsection = SELECT_SECTIONS.getValue();
						if (idsection == 0)
						{
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						}
						else if (idsection > 0)
						{
							DB.Stock.Section.GetData row = new DB.Stock.Section.GetData(idsection);
							if (row.getResultCode() == MyVar.Result.Ok)
							{
								SECTION_NAME.setValue(row.rowName);
							}
							else setResult(row.getResultCode(), row.getResultText());
						}
					}
					catch (Exception ex)
					{
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					Logger.I(nm, "Завершение метода");
				}

			//--- Нажатие на кнопку "Сохранить"
				private void btnSave()
				{
					// Sends room, section (0 for new) and name; the firm plays no part in the
					// save.
					final String nm = nmM+"btnSave";
					Logger.I(nm, "Старт метода");

					try
					{
						int idroom = SELECT_ROOMS.getValue();
						int idsection = SELECT_SECTIONS.getValue();
						if (SECTION_NAME.getValue().equals("")) setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
						else
						{
							DB.Stock.Section.SetData row = new DB.Stock.Section.SetData(idroom,idsection,SECTION_NAME.getValue());
							if (row.getResultCode() != MyVar.Result.Ok) setResult(row.getResultCode(), row.getResultText());
						}
					}
					catch (Exception ex)
					{
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					Logger.I(nm, "Завершение метода");
				}

			//--- Нажатие на кнопку "Удалить"
				private void btnDelete()
				{
					// The inner catch turns a foreign-key refusal into a message. Any other error
					// is rethrown with only its message kept and ends in the outer catch, which
					// logs it.
					final String nm = nmM+"btnDelete";
					Logger.I(nm, "Старт метода");

					try
					{
						try {DB.Stock.Section.Delete(SELECT_SECTIONS.getValue());}
						catch(Exception ee)
						{
							if (ee.getMessage().contains("SQLITE_CONSTRAINT")) setResult(MyVar.Result.Msg,"Удаление невозможно. Эта запись используется другими записями");
							else throw new Exception(ee.getMessage());
						}
					}
					catch (Exception ex)
					{
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					Logger.I(nm, "Завершение метода");
				}
			}
			/**
			 * Goods-type settings at "/settings/goodstype": pick a type from the list, then edit
			 * its code, name, default room, flags and barcode prefix.
			 */
			private static class SettGoodsType extends InterAbstr.AbstrPage
			{
				private static final String nmM = nmHtml + "SettGoodsType.";

				@Override boolean getIsSettings(){ return true; }

				@Override boolean getIsUserMenu(){ return false; }

			//--- Страница
				private final String my_resource = "/settings/goodstype";
				private static final String page_name = "Типы товаров";
				private static final String page_title = "Типы товаров";

				@Override String getMyResource(){ return my_resource; }
				@Override String getName(){ return page_name; }
				@Override String getTitle(){ return page_title; }

			//--- Поля ввода
                // SELECT
				private static final MyVar.HTML.VarSel SELECT_GOODS_TYPES = new MyVar.HTML.VarSel("goodstypes", "", -1, 0, "- Создать тип товара -");

				/**
				 * Room select; 0 is the "-" row, used when the type has no room.
				 */
				private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещение:", -1, -1, "-");

                // CHECKBOX
				private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);
                // TXT
				private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "new_code");
				private static final MyVar.HTML.VarStr TXT_NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип");
                // CHECKBOX
				private static final MyVar.HTML.VarChk CHK_WEIGHT = new MyVar.HTML.VarChk("weight", "Весовой:", false, false);
				private static final MyVar.HTML.VarChk CHK_EGAIS = new MyVar.HTML.VarChk("egais", "ЕГАИС:", false, false);
				private static final MyVar.HTML.VarChk CHK_CHZ = new MyVar.HTML.VarChk("chz", "Честный Знак:", false, false);
				private static final MyVar.HTML.VarChk CHK_MARK = new MyVar.HTML.VarChk("mark", "Маркированный:", false, false);
				private static final MyVar.HTML.VarChk CHK_EXCISE = new MyVar.HTML.VarChk("excise", "Подакцизный:", false, false);
				private static final MyVar.HTML.VarChk CHK_SERVICE = new MyVar.HTML.VarChk("service", "Услуга:", false, false);
                // NUM
				private static final MyVar.HTML.VarStr NUM_PREFIX = new MyVar.HTML.VarStr("bar_prefix", "Префикс штрих-кодов:", 2, "", "20");

                @Override
                String getPattern(String resource) {
                    // Checkbox placeholders sit inside the input tag where an attribute goes, not
                    // inside a value="" attribute.
                    return new StringBuilder()
                            .append(MyHtml.GetPage.getNameForm(page_name))
                            // ... Форма
                            .append("<form action=\"").append(resource).append("\" method=\"POST\">").append(CrLf)
                            // ... Переменная авторизации
                            .append("\t").append("<input name=\"").append(MyVar.HTML.AUTHDATA.NameHtml).append("\" type=\"hidden\" value=\"").append(MyVar.HTML.AUTHDATA.XXX).append("\" />").append(CrLf)
                            // ... Select и кнопка
                            .append("\t").append("<select size=\"10\" name=\"").append(SELECT_GOODS_TYPES.NameHtml).append("\">").append(SELECT_GOODS_TYPES.XXX).append("</select>").append(CrLf)
                            .append("\t").append("<p><input name=\"").append(MyVar.HTML.BTN_SELECT.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SELECT.NameUser).append("\" /></p>").append(CrLf)
                            .append("").append(CrLf)
                            // ... Таблица
                            .append("\t").append("<table>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_ACTIVE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_ACTIVE.NameHtml).append("\" type=\"checkbox\" ").append(CHK_ACTIVE.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(TXT_CODE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(TXT_CODE.NameHtml).append("\" type=\"text\" value=\"").append(TXT_CODE.XXX).append("\" /></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(TXT_NAME.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(TXT_NAME.NameHtml).append("\" type=\"text\" value=\"").append(TXT_NAME.XXX).append("\" /></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(SELECT_ROOMS.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><select name=\"").append(SELECT_ROOMS.NameHtml).append("\">").append(SELECT_ROOMS.XXX).append("</select></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_WEIGHT.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_WEIGHT.NameHtml).append("\" type=\"checkbox\" ").append(CHK_WEIGHT.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_EGAIS.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_EGAIS.NameHtml).append("\" type=\"checkbox\" ").append(CHK_EGAIS.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_CHZ.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_CHZ.NameHtml).append("\" type=\"checkbox\" ").append(CHK_CHZ.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_MARK.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_MARK.NameHtml).append("\" type=\"checkbox\" ").append(CHK_MARK.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_EXCISE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_EXCISE.NameHtml).append("\" type=\"checkbox\" ").append(CHK_EXCISE.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_SERVICE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_SERVICE.NameHtml).append("\" type=\"checkbox\" ").append(CHK_SERVICE.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(NUM_PREFIX.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input size=\"3\" min=\"0\" max=\"29\" name=\"").append(NUM_PREFIX.NameHtml).append("\" type=\"number\" value=\"").append(NUM_PREFIX.XXX).append("\" /></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t").append("</table>").append(CrLf)
                            // ... Кнопки
                            .append("\t\t\t").append(CrLf)
                            .append("\t").append("<p><input name=\"").append(MyVar.HTML.BTN_DELETE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_DELETE.NameUser).append("\" />").append(CrLf)
                            .append("\t").append("<input name=\"").append(MyVar.HTML.BTN_SAVE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SAVE.NameUser).append("\" /></p>").append(CrLf)
                            .append("</form>").toString();
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> params) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        // ... Обнуляем переменные класса
                        setClear();
                        Logger.I(nm, "Считываем входящие параметры");
                        // ... Значение HTML
                        vals.put(MyVar.HTML.AUTHDATA.XXX, params.get(MyVar.HTML.AUTHDATA.NameHtml));
                        SELECT_GOODS_TYPES.setValue(General.parseInt(params.get(SELECT_GOODS_TYPES.NameHtml)));
                        // The room select is read on every request, not only on save.
                        SELECT_ROOMS.setValue(General.parseInt(params.get(SELECT_ROOMS.NameHtml)));
                        boolean btn_select = (params.get(MyVar.HTML.BTN_SELECT.NameHtml) != null);
                        boolean btn_delete = (params.get(MyVar.HTML.BTN_DELETE.NameHtml) != null);
                        boolean btn_save = (params.get(MyVar.HTML.BTN_SAVE.NameHtml) != null);
                        // The browser does not send unchecked checkboxes, so presence of the name
                        // means checked and absence means false.
                        if (btn_save) {
                            CHK_ACTIVE.setValue(params.get(CHK_ACTIVE.NameHtml) != null);
                            TXT_CODE.setValueUrlDecode(params.get(TXT_CODE.NameHtml));
                            TXT_NAME.setValueUrlDecode(params.get(TXT_NAME.NameHtml));
                            CHK_WEIGHT.setValue(params.get(CHK_WEIGHT.NameHtml) != null);
                            CHK_EGAIS.setValue(params.get(CHK_EGAIS.NameHtml) != null);
                            CHK_CHZ.setValue(params.get(CHK_CHZ.NameHtml) != null);
                            CHK_MARK.setValue(params.get(CHK_MARK.NameHtml) != null);
                            CHK_EXCISE.setValue(params.get(CHK_EXCISE.NameHtml) != null);
                            CHK_SERVICE.setValue(params.get(CHK_SERVICE.NameHtml) != null);
                            NUM_PREFIX.setValueUrlDecode(params.get(NUM_PREFIX.NameHtml));
                        }
                        // ... Нажата кнопка действия
                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");
                            btnSelect();
                        } else if (btn_delete) {
                            Logger.I(nm, "Нажата кнопка удаления");
                            btnDelete();
                        } else if (btn_save) {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            btnSave();
                        }
                        // ... Значения переменным по умолчанию
                        if (!btn_delete && !btn_save) {
                            if (SELECT_GOODS_TYPES.getValue() == -1) {
                                setValueClear();
                            }
                        } else {
                            if (SELECT_GOODS_TYPES.getValue() == -1) {
                                setResult(MyVar.Result.Msg, "Выберите тип товара");
                            }
                            setValueClear();
                        }
                        Logger.I(nm, "Подготовка данных");
                        // ... Заполняем переменные для отображения
                        setData();
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // ... Отображаем
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                    SELECT_GOODS_TYPES.setValueClear();
                    SELECT_ROOMS.setValueClear();
                    CHK_ACTIVE.setValueClear();
                    TXT_CODE.setValueClear();
                    TXT_NAME.setValueClear();
                    CHK_WEIGHT.setValueClear();
                    CHK_EGAIS.setValueClear();
                    CHK_CHZ.setValueClear();
                    CHK_MARK.setValueClear();
                    CHK_EXCISE.setValueClear();
                    CHK_SERVICE.setValueClear();
                    NUM_PREFIX.setValueClear();
                }

                @Override
                void setValueNew() {
                    SELECT_GOODS_TYPES.setValueNew();
                    SELECT_ROOMS.setValueNew();
                    CHK_ACTIVE.setValueNew();
                    TXT_CODE.setValueNew();
                    TXT_NAME.setValueNew();
                    CHK_WEIGHT.setValueNew();
                    CHK_EGAIS.setValueNew();
                    CHK_CHZ.setValueNew();
                    CHK_MARK.setValueNew();
                    CHK_EXCISE.setValueNew();
                    CHK_SERVICE.setValueNew();
                    NUM_PREFIX.setValueNew();
                }

                @Override
                void setData() throws Exception {
                    // The type list and the room list are rebuilt on every render with the current
                    // selections.
                    vals.put(SELECT_GOODS_TYPES.XXX, MyHtml.Html.Select.GoodsType(SELECT_GOODS_TYPES.getValue(), true, SELECT_GOODS_TYPES.getName0()));
                    vals.put(SELECT_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_ROOMS.getValue(), 0, SELECT_ROOMS.getName0()));
                    vals.put(CHK_ACTIVE.XXX, CHK_ACTIVE.getValueXXX());
                    vals.put(TXT_CODE.XXX, General.HTMLReplace(TXT_CODE.getValueXXX()));
                    vals.put(TXT_NAME.XXX, General.HTMLReplace(TXT_NAME.getValueXXX()));
                    vals.put(CHK_WEIGHT.XXX, CHK_WEIGHT.getValueXXX());
                    vals.put(CHK_EGAIS.XXX, CHK_EGAIS.getValueXXX());
                    vals.put(CHK_CHZ.XXX, CHK_CHZ.getValueXXX());
                    vals.put(CHK_MARK.XXX, CHK_MARK.getValueXXX());
                    vals.put(CHK_EXCISE.XXX, CHK_EXCISE.getValueXXX());
                    vals.put(CHK_SERVICE.XXX, CHK_SERVICE.getValueXXX());
                    vals.put(NUM_PREFIX.XXX, NUM_PREFIX.getValueXXX());
                }

                // ... Нажата кнопка выбора
                private void btnSelect() {
                    // 0 opens a new type and a positive id loads the record. A stored room of -1
                    // is mapped to 0 so the select shows its "-" row.
                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");
                    try {
                        int idgoodstype = SELECT_GOODS_TYPES.getValue();
                        if (idgoodstype == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (idgoodstype > 0) {
                            DB.Stock.GoodsType.GetData row = new DB.Stock.GoodsType.GetData(idgoodstype);
                            if (row.getResultCode() == MyVar.Result.Ok) {
                                if (row.idroom == -1) {
                                    row.idroom = 0;
                                }
                                SELECT_ROOMS.setValue(row.idroom);
                                CHK_ACTIVE.setValue(row.active);
                                TXT_CODE.setValue(row.code);
                                TXT_NAME.setValue(row.name);
                                CHK_WEIGHT.setValue(row.weight);
                                CHK_EGAIS.setValue(row.egais);
                                CHK_CHZ.setValue(row.chz);
                                CHK_MARK.setValue(row.mark);
                                CHK_EXCISE.setValue(row.excise);
                                CHK_SERVICE.setValue(row.service);
                                NUM_PREFIX.setValue(Integer.toString(row.bar_prefix));
                            } else {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                // ... Нажата кнопка сохранения
                private void btnSave() {
                    // Code and name are required. A prefix that is empty or not a number, such as
                    // "" or "2a", makes Integer.parseInt throw, and its message becomes the page
                    // result.
                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");
                    try {
                        if (TXT_CODE.getValue().equals("")) {
                            setResult(MyVar.Result.Msg, "Поле Код не может быть пустым!");
                        } else if (TXT_NAME.getValue().equals("")) {
                            setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
                        } else {
                            int idgoodstype = SELECT_GOODS_TYPES.getValue();
                            int idroom = SELECT_ROOMS.getValue();
                            boolean active = CHK_ACTIVE.getValue();
                            String code = TXT_CODE.getValue();
                            String name = TXT_NAME.getValue();
                            boolean weight = CHK_WEIGHT.getValue();
                            boolean egais = CHK_EGAIS.getValue();
                            boolean chz = CHK_CHZ.getValue();
                            boolean mark = CHK_MARK.getValue();
                            boolean excise = CHK_EXCISE.getValue();
                            boolean service = CHK_SERVICE.getValue();
                            int prefix = Integer.parseInt(NUM_PREFIX.getValue());
                            DB.Stock.GoodsType.SetData row = new DB.Stock.GoodsType.SetData(idgoodstype, idroom, active, code, name, weight, egais, chz, mark, excise, service, prefix);
                            if (row.getResultCode() != MyVar.Result.Ok) {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                // ... Нажата кнопка удаления
                private void btnDelete() {
                    // Foreign-key refusals give a message; other errors are rethrown with their
                    // message and logged by the outer catch.
                    String nm = nmM + "btnDelete";
                    Logger.I(nm, "Старт метода");
                    try {
                        try {
                            DB.Stock.GoodsType.Delete(SELECT_GOODS_TYPES.getValue());
                        } catch (Exception ee) {
                            if (ee.getMessage().contains("SQLITE_CONSTRAINT")) {
                                setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
                            } else {
                                throw new Exception(ee.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

            }

            /**
             * Client-type settings at "/settings/clienttype": a list and one name field, with
             * select, save and delete buttons.
             */
            private static class SettClientType extends InterAbstr.AbstrPage {

            	private final static String nmM = nmHtml + "SettClientType.";

				@Override
				boolean getIsSettings() { return true; }
				@Override
				boolean getIsUserMenu() { return false; }

            	private final String my_resource = "/settings/clienttype";
            	private static final String page_name = "Типы контрагентов";
        		private static final String page_title = "Типы контрагентов";

    			@Override
        		String getMyResource() { return my_resource; }
    			@Override
        		String getName() { return page_name; }
        		@Override
        		String getTitle() { return page_title; }

        		/**
        		 * Type list; 0 creates a new type and -1 means nothing selected.
        		 */
        		private static final MyVar.HTML.VarSel SELECT_CLIENT_TYPES = new MyVar.HTML.VarSel("clienttypes", null, -1, 0, "- Создать новый тип -");
        		private static final MyVar.HTML.VarStr TYPE_NAME = new MyVar.HTML.VarStr("type_name", "Название:", 50, "", "Новая запись");

            	@Override
            	String getPattern(String resource) {
        		    // Built with a StringBuilder in the same layout as the other settings pages:
        		    // list, select button, table, delete and save.
        		    StringBuilder Html = new StringBuilder();
        		    Html.append(MyHtml.GetPage.getNameForm(page_name));
        		    Html.append("<form action=\"").append(resource).append("\" method=\"POST\">").append(CrLf);
        		    Html.append("\t<input name=\"").append(MyVar.HTML.AUTHDATA.NameHtml).append("\" type=\"hidden\" value=\"").append(MyVar.HTML.AUTHDATA.XXX).append("\" />").append(CrLf);
        		    Html.append("\t<select size=\"10\" name=\"").append(SELECT_CLIENT_TYPES.NameHtml).append("\">").append(SELECT_CLIENT_TYPES.XXX).append("</select>").append(CrLf);
        		    Html.append("\t<p><input name=\"").append(MyVar.HTML.BTN_SELECT.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SELECT.NameUser).append("\" /></p>").append(CrLf).append(CrLf);
        		    Html.append("\t<table>").append(CrLf);
        		    Html.append("\t\t<tr>").append(CrLf);
        		    Html.append("\t\t\t<td>").append(TYPE_NAME.NameUser).append("</td>").append(CrLf);
        		    Html.append("\t\t\t<td><input name=\"").append(TYPE_NAME.NameHtml).append("\" type=\"text\" value=\"").append(TYPE_NAME.XXX).append("\" /></td>").append(CrLf);
        		    Html.append("\t\t</tr>").append(CrLf);
        		    Html.append("\t</table>").append(CrLf);
        		    Html.append("\t\t\t").append(CrLf);
        		    Html.append("\t<p><input name=\"").append(MyVar.HTML.BTN_DELETE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_DELETE.NameUser).append("\" />").append(CrLf);
        		    Html.append("\t<input name=\"").append(MyVar.HTML.BTN_SAVE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SAVE.NameUser).append("\" /></p>").append(CrLf);
        		    Html.append("</form>");
        		    return Html.toString();
            	}

    	    	@Override
            	void generateHtml(String resource, HashMap<String,String> arr_par) {
        			final String nm = nmM + "<>";
        			Logger.I(nm, "Старт метода");
        			try {
        				setClear();

        				Logger.I(nm, "Считываем входящие параметры");
        				vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
        				SELECT_CLIENT_TYPES.setValue(General.parseInt(arr_par.get(SELECT_CLIENT_TYPES.NameHtml)));

        				final boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
        				final boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
        				final boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;
        				if (btn_save) {
        					TYPE_NAME.setValueUrlDecode(arr_par.get(TYPE_NAME.NameHtml));
        				}

        				// Checks run in the order select, save, delete, so a post carrying both
        				// save and delete would run save.
        				if (btn_select) {
        					Logger.I(nm, "Нажата кнопка выбора");
        					btnSelect();	
        				} else if (btn_save) {
        					Logger.I(nm, "Нажата кнопка сохранения");
        					btnSave();	
        				} else if (btn_delete) {
        					Logger.I(nm, "Нажата кнопка удаления");
        					btnDelete();	
        				}

        				// Same follow-up as the other list pages: clear when nothing is selected,
        				// and after save or delete always clear, with a message when no type was
        				// chosen.
        				if (!btn_delete && !btn_save) {
    						if (SELECT_CLIENT_TYPES.getValue() == -1) { setValueClear(); }	
        				} else {
        					if (SELECT_CLIENT_TYPES.getValue() == -1) {
        						setResult(MyVar.Result.Msg, "Выберите тип контрагентов");
	    					}
    						setValueClear();	
        				}

        				Logger.I(nm, "Подготовка данных");
        				setData();	

        			} catch (Exception ex) {
        				setResult(MyVar.Result.Err, ex.getMessage());
        				Logger.E(nm, ex.getMessage());
        			}					

        			setHtmlOut(resource);

        			Logger.I(nm, "Завершение метода");
            	}

            	@Override
        		void setValueClear() {
        			SELECT_CLIENT_TYPES.setValueClear();
        			TYPE_NAME.setValueClear();
        		}

            	@Override
        		void setValueNew() {
        			TYPE_NAME.setValueNew();
        		}

            	@Override
            	void setData() throws Exception {
            		vals.put(SELECT_CLIENT_TYPES.XXX, MyHtml.Html.Select.ClientTypes(SELECT_CLIENT_TYPES.getValue(), true, SELECT_CLIENT_TYPES.getName0()));
            		vals.put(TYPE_NAME.XXX, General.HTMLReplace(TYPE_NAME.getValueXXX()));
            	}

            	private void btnSelect() {
            		// 0 opens a blank new-type form; a positive id loads its name.
            		final String nm = nmM + "btnSelect";
            		Logger.I(nm, "Старт метода");

            		try {
            			final int idclienttype = SELECT_CLIENT_TYPES.getValue();
            			if (idclienttype == 0) {
            				Logger.I(nm, "Создание новой записи");
        					setValueNew();

        				} else if (idclienttype > 0) {
        					final DB.Stock.ClientType.GetData row = new DB.Stock.ClientType.GetData(idclienttype);
        					if (row.getResultCode() == MyVar.Result.Ok) {
        						TYPE_NAME.setValue(row.name);
        					} else {
        						setResult(row.getResultCode(), row.getResultText());
        					}
        					
        				}

            		} catch (Exception ex) {
            			setResult(MyVar.Result.Err, ex.getMessage());
            			Logger.E(nm, ex.getMessage());
            			
            		}

            		Logger.I(nm, "Завершение метода");
            	}

            	private void btnSave() {
            		// An empty name stops with a message; otherwise the id (0 for new) and the
            		// name go to ClientType.SetData.
            		final String nm = nmM + "btnSave";
            		Logger.I(nm, "Старт метода");

            		try {
            			final int idclienttype = SELECT_CLIENT_TYPES.getValue();
            			if (TYPE_NAME.getValue().equals("")) {
            				setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
            				
            			} else {
            				final String name = TYPE_NAME.getValue();
    						final DB.Stock.ClientType.SetData row = new DB.Stock.ClientType.SetData(idclienttype, name);
    						if (row.getResultCode() != MyVar.Result.Ok) {
    							setResult(row.getResultCode(), row.getResultText());
    						}

        				}

            		} catch (Exception ex) {
            			setResult(MyVar.Result.Err, ex.getMessage());
           				Logger.E(nm, ex.getMessage());
           			
            		}

            		Logger.I(nm, "Завершение метода");
            	}

            	private void btnDelete() {
            		// Foreign-key refusals become a message; other errors are logged.
            		final String nm = nmM + "btnDelete";
            		Logger.I(nm, "Старт метода");

            		try {
            			DB.Stock.ClientType.Delete(SELECT_CLIENT_TYPES.getValue());

            		} catch (Exception ex) {
            			if (ex.getMessage().contains("SQLITE_CONSTRAINT")) {
            				setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");	
            			} else {
            				setResult(MyVar.Result.Err, ex.getMessage());
                			Logger.E(nm, ex.getMessage());
            			}
            			
            		}

            		Logger.I(nm, "Завершение метода");
            	}
            }

            /**
             * Settings page for operation types. Every field appears in five places: the template,
             * the save branch of generateHtml, setValueClear, setValueNew and setData. A new field
             * must be added to all five. Select loads a record into the form, save writes the form,
             * and delete removes the selected record.
             */
            private static class SettOperType extends InterAbstr.AbstrPage {

            	/**
            	 * Log prefix for the operation-type settings page.
            	 */
            	private final static String nmM = nmHtml + "SettOperType.";

				@Override
				boolean getIsSettings() { return true; }
				@Override
				boolean getIsUserMenu() { return false; }

            	private final String my_resource = "/settings/opertype";
            	private static final String page_name = "Типы операций";
        		private static final String page_title = "Типы операций";

    			@Override
        		String getMyResource() { return my_resource; }
    			@Override
        		String getName() { return page_name; }
        		@Override
        		String getTitle() { return page_title; }

                /**
                 * The value -1 is what generateHtml treats as "no operation type selected". This
                 * list is read on every request, not only on save. Built with the same -1 and 0
                 * arguments as SELECT_CLIENT_TYPES.
                 */
        		private static final MyVar.HTML.VarSel SELECT_OPER_TYPES = new MyVar.HTML.VarSel("opertypes", "", -1, 0, "- Создать тип операции -");
        		/**
        		 * Operation-type class, listed by MyHtml.Html.Select.OperTypesType; it is saved as
        		 * the type value, which the seed rows fill with 1, 2 or 3.
        		 */
        		private static final MyVar.HTML.VarSel SELECT_TYPES = new MyVar.HTML.VarSel("types", "Тип операции:", 1, 1, null);
        		/**
        		 * Price type of the operation; 0 is the "-" row, meaning no price.
        		 */
        		private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", "Тип цены:", 0, 1, "-");
        		/**
        		 * Client type whose clients the operation shows; 0 is the "-" row.
        		 */
        		private static final MyVar.HTML.VarSel SELECT_TYPE_CLIENT = new MyVar.HTML.VarSel("typeclients", "Показывать тип клиентов:", 0, 1, "-");
        		/**
        		 * Money type; the seed rows use 1 to 3 for the payment types and 0 elsewhere.
        		 */
        		private static final MyVar.HTML.VarSel SELECT_MONEY = new MyVar.HTML.VarSel("moneys", "Тип денежных средств:", 0, 0, "-");
        		private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "newopertype");
        		private static final MyVar.HTML.VarStr TXT_NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип операции");
        		private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);
        		private static final MyVar.HTML.VarChk CHK_PRICE_CHOICE = new MyVar.HTML.VarChk("price_choice", "Выбор тип цены пользователем:", false, false);

        		private static final MyVar.HTML.VarChk CHK_USE_EXNUMBER = new MyVar.HTML.VarChk("use_exnumber", "Показать поле \"Внешний №\":", false, false);
        		private static final MyVar.HTML.VarChk CHK_SECTION_ALL = new MyVar.HTML.VarChk("room_sectionto_all", "Показать все секции:", false, false);
        		private static final MyVar.HTML.VarChk CHK_SHOW_TN = new MyVar.HTML.VarChk("show_tn", "Показать поле \"ТН\":", false, false);

        		/**
        		 * Signed direction fields; the template limits each input to -1, 0 or 1, matching
        		 * the seed rows.
        		 */
        		private static final MyVar.HTML.VarInt NUM_RES_QUAN_SF = new MyVar.HTML.VarInt("reserve_quan_sectionfrom", "Резерв товара из секции:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_RES_QUAN_ST = new MyVar.HTML.VarInt("reserve_quan_sectionto", "Резерв товара в секцию:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_ROUT_QUAN_SF = new MyVar.HTML.VarInt("route_quan_sectionfrom", "Движение товара из секции:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_ROUT_QUAN_ST = new MyVar.HTML.VarInt("route_quan_sectionto", "Движение товара в секцию:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_ROUT_MONEY_MY = new MyVar.HTML.VarInt("route_money_my", "Движение денег:", 0, 0);

                @Override
                String getPattern(String resource) {
                    // The NUM inputs are number fields with min -1 and max 1.
                    return MyHtml.GetPage.getNameForm(page_name)
                            + "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
                            + "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf
                            + "\t<select size=\"10\" name=\"" + SELECT_OPER_TYPES.NameHtml + "\">" + SELECT_OPER_TYPES.XXX + "</select>" + CrLf
                            + "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>" + CrLf
                            + "" + CrLf
                            + "\t<table>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + TXT_CODE.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"20\" name=\"" + TXT_CODE.NameHtml + "\" type=\"text\" value=\"" + TXT_CODE.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + TXT_NAME.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"30\" name=\"" + TXT_NAME.NameHtml + "\" type=\"text\" value=\"" + TXT_NAME.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_TYPES.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_TYPES.NameHtml + "\">" + SELECT_TYPES.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_ACTIVE.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_ACTIVE.NameHtml + "\" type=\"checkbox\" " + CHK_ACTIVE.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_PRICES.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_PRICES.NameHtml + "\">" + SELECT_PRICES.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_PRICE_CHOICE.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_PRICE_CHOICE.NameHtml + "\" type=\"checkbox\" " + CHK_PRICE_CHOICE.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_TYPE_CLIENT.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_TYPE_CLIENT.NameHtml + "\">" + SELECT_TYPE_CLIENT.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>\t\t" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_USE_EXNUMBER.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_USE_EXNUMBER.NameHtml + "\" type=\"checkbox\" " + CHK_USE_EXNUMBER.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_SECTION_ALL.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_SECTION_ALL.NameHtml + "\" type=\"checkbox\" " + CHK_SECTION_ALL.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_SHOW_TN.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_SHOW_TN.NameHtml + "\" type=\"checkbox\" " + CHK_SHOW_TN.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_RES_QUAN_SF.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_RES_QUAN_SF.NameHtml + "\" type=\"number\" value=\"" + NUM_RES_QUAN_SF.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_RES_QUAN_ST.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_RES_QUAN_ST.NameHtml + "\" type=\"number\" value=\"" + NUM_RES_QUAN_ST.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_ROUT_QUAN_SF.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_ROUT_QUAN_SF.NameHtml + "\" type=\"number\" value=\"" + NUM_ROUT_QUAN_SF.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_ROUT_QUAN_ST.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_ROUT_QUAN_ST.NameHtml + "\" type=\"number\" value=\"" + NUM_ROUT_QUAN_ST.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_MONEY.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_MONEY.NameHtml + "\">" + SELECT_MONEY.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_ROUT_MONEY_MY.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_ROUT_MONEY_MY.NameHtml + "\" type=\"number\" value=\"" + NUM_ROUT_MONEY_MY.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t</table>" + CrLf
                            + "" + CrLf
                            + "\t<p><input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />" + CrLf
                            + "\t<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" /></p>" + CrLf
                            + "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        SELECT_OPER_TYPES.setValue(General.parseInt(arr_par.get(SELECT_OPER_TYPES.NameHtml)));

                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null,
                                btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null,
                                btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;

                        // Every editable field is read only on save; select reloads them from the
                        // database instead.
                        if (btn_save) {
                            SELECT_TYPES.setValue(General.parseInt(arr_par.get(SELECT_TYPES.NameHtml)));
                            SELECT_PRICES.setValue(General.parseInt(arr_par.get(SELECT_PRICES.NameHtml)));
                            SELECT_TYPE_CLIENT.setValue(General.parseInt(arr_par.get(SELECT_TYPE_CLIENT.NameHtml)));
                            SELECT_MONEY.setValue(General.parseInt(arr_par.get(SELECT_MONEY.NameHtml)));
                            TXT_CODE.setValueUrlDecode(arr_par.get(TXT_CODE.NameHtml));
                            TXT_NAME.setValueUrlDecode(arr_par.get(TXT_NAME.NameHtml));
                            CHK_ACTIVE.setValue(arr_par.get(CHK_ACTIVE.NameHtml) != null);
                            CHK_PRICE_CHOICE.setValue(arr_par.get(CHK_PRICE_CHOICE.NameHtml) != null);
                            CHK_USE_EXNUMBER.setValue(arr_par.get(CHK_USE_EXNUMBER.NameHtml) != null);
                            CHK_SECTION_ALL.setValue(arr_par.get(CHK_SECTION_ALL.NameHtml) != null);
                            CHK_SHOW_TN.setValue(arr_par.get(CHK_SHOW_TN.NameHtml) != null);
                            NUM_RES_QUAN_SF.setValueStr(arr_par.get(NUM_RES_QUAN_SF.NameHtml));
                            NUM_RES_QUAN_ST.setValueStr(arr_par.get(NUM_RES_QUAN_ST.NameHtml));
                            NUM_ROUT_QUAN_SF.setValueStr(arr_par.get(NUM_ROUT_QUAN_SF.NameHtml));
                            NUM_ROUT_QUAN_ST.setValueStr(arr_par.get(NUM_ROUT_QUAN_ST.NameHtml));
                            NUM_ROUT_MONEY_MY.setValueStr(arr_par.get(NUM_ROUT_MONEY_MY.NameHtml));
                        }

                        // One action per request, in the order select, save, delete.
                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");

                            btnSelect();
                        } else if (btn_save) {
                            Logger.I(nm, "Нажата кнопка сохранения");

                            btnSave();
                        } else if (btn_delete) {
                            Logger.I(nm, "Нажата кнопка удаления");

                            btnDelete();
                        }

                        // Afterwards: without save or delete the form is cleared only when nothing
                        // is selected; save or delete always clears it, with a message when no
                        // type was chosen.
                        if ((!btn_delete) && (!btn_save)) {
                            if (SELECT_OPER_TYPES.getValue() == -1)
                                setValueClear();
                        } else {
                            if (SELECT_OPER_TYPES.getValue() == -1)
                                setResult(MyVar.Result.Msg, "Выберите тип операции");

                            setValueClear();
                        }

                        Logger.I(nm, "Подготовка данных");
                        setData();
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Output is produced after the catch, so errors stay on the same form.
                    setHtmlOut(resource);

                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                    SELECT_OPER_TYPES.setValueClear();
                    SELECT_TYPES.setValueClear();
                    SELECT_PRICES.setValueClear();
                    SELECT_TYPE_CLIENT.setValueClear();
                    SELECT_MONEY.setValueClear();
                    TXT_CODE.setValueClear();
                    TXT_NAME.setValueClear();
                    CHK_ACTIVE.setValueClear();
                    CHK_PRICE_CHOICE.setValueClear();
                    CHK_USE_EXNUMBER.setValueClear();
                    CHK_SECTION_ALL.setValueClear();
                    CHK_SHOW_TN.setValueClear();
                    NUM_RES_QUAN_SF.setValueClear();
                    NUM_RES_QUAN_ST.setValueClear();
                    NUM_ROUT_QUAN_SF.setValueClear();
                    NUM_ROUT_QUAN_ST.setValueClear();
                    NUM_ROUT_MONEY_MY.setValueClear();
                }

                @Override
                void setValueNew() {
                    SELECT_OPER_TYPES.setValueNew();
                    SELECT_TYPES.setValueNew();
                    SELECT_PRICES.setValueNew();
                    SELECT_TYPE_CLIENT.setValueNew();
                    SELECT_MONEY.setValueNew();
                    TXT_CODE.setValueNew();
                    TXT_NAME.setValueNew();
                    CHK_ACTIVE.setValueNew();
                    CHK_PRICE_CHOICE.setValueNew();
                    CHK_USE_EXNUMBER.setValueNew();
                    CHK_SECTION_ALL.setValueNew();
                    CHK_SHOW_TN.setValueNew();
                    NUM_RES_QUAN_SF.setValueNew();
                    NUM_RES_QUAN_ST.setValueNew();
                    NUM_ROUT_QUAN_SF.setValueNew();
                    NUM_ROUT_QUAN_ST.setValueNew();
                    NUM_ROUT_MONEY_MY.setValueNew();
                }

                @Override
                void setData() throws Exception {
                    // Four lists are rebuilt on each render; Prices, ClientTypes and MoneyTypes
                    // receive "-" directly as the zero-row label.
                    vals.put(SELECT_OPER_TYPES.XXX, MyHtml.Html.Select.OperTypes(
                            SELECT_OPER_TYPES.getValue(), true, SELECT_OPER_TYPES.getName0()));
                    vals.put(SELECT_TYPES.XXX, MyHtml.Html.Select.OperTypesType(
                            SELECT_TYPES.getValue(), true, SELECT_TYPES.getName0()));
                    vals.put(SELECT_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_PRICES.getValue(), "-"));
                    vals.put(SELECT_TYPE_CLIENT.XXX, MyHtml.Html.Select.ClientTypes(SELECT_TYPE_CLIENT.getValue(), true, "-"));
                    vals.put(SELECT_MONEY.XXX, MyHtml.Html.Select.MoneyTypes(SELECT_MONEY.getValue(), "-"));
                    vals.put(TXT_CODE.XXX, General.HTMLReplace(TXT_CODE.getValueXXX()));
                    vals.put(TXT_NAME.XXX, General.HTMLReplace(TXT_NAME.getValueXXX()));
                    vals.put(CHK_ACTIVE.XXX, CHK_ACTIVE.getValueXXX());
                    vals.put(CHK_PRICE_CHOICE.XXX, CHK_PRICE_CHOICE.getValueXXX());
                    vals.put(CHK_USE_EXNUMBER.XXX, CHK_USE_EXNUMBER.getValueXXX());
                    vals.put(CHK_SECTION_ALL.XXX, CHK_SECTION_ALL.getValueXXX());
                    vals.put(CHK_SHOW_TN.XXX, CHK_SHOW_TN.getValueXXX());
                    vals.put(NUM_RES_QUAN_SF.XXX, NUM_RES_QUAN_SF.getValueXXX());
                    vals.put(NUM_RES_QUAN_ST.XXX, NUM_RES_QUAN_ST.getValueXXX());
                    vals.put(NUM_ROUT_QUAN_SF.XXX, NUM_ROUT_QUAN_SF.getValueXXX());
                    vals.put(NUM_ROUT_QUAN_ST.XXX, NUM_ROUT_QUAN_ST.getValueXXX());
                    vals.put(NUM_ROUT_MONEY_MY.XXX, NUM_ROUT_MONEY_MY.getValueXXX());
                }

			    /**
			     * 0 opens a new operation type. For a loaded row a missing price or client type
			     * (-1) becomes 0, the "-" row of its select, so idprice -1 shows as "-".
			     */
			    private void btnSelect() {
			    	String nm = nmM + "btnSelect";
			    	Logger.I(nm, "Старт метода");

					try {
						int idopertype = SELECT_OPER_TYPES.getValue();
						if(idopertype == 0) {
							//Создаем новый вид перемещения
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						} else if(idopertype > 0) {
							DB.Stock.OperType.GetData row = new DB.Stock.OperType.GetData(idopertype);
							if(row.getResultCode() == MyVar.Result.Ok) {
								if(row.idprice == -1) row.idprice = 0;
								if(row.idclienttype == -1) row.idclienttype = 0;

								SELECT_TYPES.setValue(row.type);
								SELECT_PRICES.setValue(row.idprice);
								SELECT_TYPE_CLIENT.setValue(row.idclienttype);
								SELECT_MONEY.setValue(row.money_type);
								TXT_CODE.setValue(row.code);
								TXT_NAME.setValue(row.name);
								CHK_ACTIVE.setValue(row.active);
								CHK_PRICE_CHOICE.setValue(row.price_choice);
								CHK_USE_EXNUMBER.setValue(row.use_exnumber);
								CHK_SECTION_ALL.setValue(row.room_sectionto_all);
								CHK_SHOW_TN.setValue(row.show_tn);
								NUM_RES_QUAN_SF.setValue(row.reserve_quan_sectionfrom);
								NUM_RES_QUAN_ST.setValue(row.reserve_quan_sectionto);
								NUM_ROUT_QUAN_SF.setValue(row.route_quan_sectionfrom);
								NUM_ROUT_QUAN_ST.setValue(row.route_quan_sectionto);
								NUM_ROUT_MONEY_MY.setValue(row.route_money_my);
							} else {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }

			    /**
			     * Code and name are required. Otherwise seventeen values are read and passed
			     * positionally to OperType.SetData, so their order must match its parameter order.
			     */
			    private void btnSave() {
			    	String nm = nmM + "btnSave";
			    	Logger.I(nm, "Старт метода");

					try {
						if(TXT_CODE.getValue().equals("")) {
							setResult(MyVar.Result.Msg, "Поле Код не может быть пустым!");
						} else if(TXT_NAME.getValue().equals("")) {
							setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");
						} else {
							int idopertype = SELECT_OPER_TYPES.getValue();
							String code = TXT_CODE.getValue();
							String name = TXT_NAME.getValue();
							int type = SELECT_TYPES.getValue();
							boolean active = CHK_ACTIVE.getValue();
							int idprice = SELECT_PRICES.getValue();
							boolean price_choice = CHK_PRICE_CHOICE.getValue();
							int idclienttype = SELECT_TYPE_CLIENT.getValue();
							boolean use_exnumber = CHK_USE_EXNUMBER.getValue();
							boolean room_sectionto_all = CHK_SECTION_ALL.getValue();
							boolean show_tn = CHK_SHOW_TN.getValue();
							int reserve_quan_sectionfrom = NUM_RES_QUAN_SF.getValue();
							int reserve_quan_sectionto = NUM_RES_QUAN_ST.getValue();
							int route_quan_sectionfrom = NUM_ROUT_QUAN_SF.getValue();
							int route_quan_sectionto = NUM_ROUT_QUAN_ST.getValue();
							int money_type = SELECT_MONEY.getValue();
							int route_money_my = NUM_ROUT_MONEY_MY.getValue();
							
							DB.Stock.OperType.SetData row = new DB.Stock.OperType.SetData(
								idopertype, code, name, type, active, idprice, price_choice, idclienttype, use_exnumber,
								room_sectionto_all, show_tn, reserve_quan_sectionfrom, reserve_quan_sectionto, route_quan_sectionfrom, route_quan_sectionto, 
								money_type, route_money_my);
							if(row.getResultCode() != MyVar.Result.Ok) {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }

			    private void btnDelete() {
			    	String nm = nmM + "btnDelete";
			    	Logger.I(nm, "Старт метода");

					try {
						try {
							DB.Stock.OperType.Delete(SELECT_OPER_TYPES.getValue());
						} catch(Exception ee) {
							// a constraint violation means the record is still referenced elsewhere
							if(ee.getMessage().contains("SQLITE_CONSTRAINT")) {
								setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
							} else {
								// Non-constraint errors are rethrown with only their message and
								// logged by the outer catch.
								throw new Exception(ee.getMessage());
							}
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			}

			/**
			 * Price-type settings at "/settings/price": code, name and short name of each price
			 * type.
			 */
			private static class SettPrice extends InterAbstr.AbstrPage {
				private static final String nmM = nmHtml + "SettPrice.";

				@Override
				boolean getIsSettings() {
					return true;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				private final String my_resource = "/settings/price";
				@Override
				String getMyResource() {
					return my_resource;
				}

				private static final String page_name = "Цены";
				@Override
				String getName() {
					return page_name;
				}

				private static final String page_title = "Цены";
				@Override
				String getTitle() {
					return page_title;
				}

				/**
				 * Price list; 0 creates a new price type and -1 means nothing selected.
				 */
				private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", null, -1, 0, "- Создать -");

				/**
				 * The code column is NOT NULL UNIQUE, so a duplicate code violates that constraint
				 * in the database.
				 */
				private static final MyVar.HTML.VarStr CODE = new MyVar.HTML.VarStr("price_code", "Код:", 25, "", "new_price");
				private static final MyVar.HTML.VarStr NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип цены");
				/**
				 * Short name of up to ten characters, matching the VARCHAR (10) column.
				 */
				private static final MyVar.HTML.VarStr NAME_SHORT = new MyVar.HTML.VarStr("short_name", "Короткое название:", 10, "", "ТипЦены");
				
				@Override
				String getPattern(String resource) {
					return MyHtml.GetPage.getNameForm(page_name) + "<form action=\""+resource+"\" method=\"POST\">"+CrLf+"\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf
							+ "\t<select size=\"10\" name=\""+SELECT_PRICES.NameHtml+"\">"+SELECT_PRICES.XXX+"</select>"+CrLf
							+ "\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf
							+ CrLf+"\t<table>"+CrLf+"\t\t<tr>"+CrLf+"\t\t\t<td>"+CODE.NameUser+"</td>"+CrLf+"\t\t\t<td><input name=\""+CODE.NameHtml+"\" type=\"text\" value=\""+CODE.XXX+"\" /></td>"+CrLf+"\t\t</tr>"
							+ CrLf+"\t\t<tr>"+CrLf+"\t\t\t<td>"+NAME.NameUser+"</td>"+CrLf+"\t\t\t<td><input name=\""+NAME.NameHtml+"\" type=\"text\" value=\""+NAME.XXX+"\" /></td>"+CrLf+"\t\t</tr>"
							+ CrLf+"\t\t<tr>"+CrLf+"\t\t\t<td>"+NAME_SHORT.NameUser+"</td>"+CrLf+"\t\t\t<td><input name=\""+NAME_SHORT.NameHtml+"\" type=\"text\" value=\""+NAME_SHORT.XXX+"\" /></td>"+CrLf+"\t\t</tr>"+CrLf+"\t</table>"+CrLf
							+ CrLf+"\t<p><input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+CrLf+"\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" /></p>"+CrLf+"</form>";
				}

			    @Override
			    void generateHtml(String resource, HashMap<String, String> arr_par) {
			        String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();

						Logger.I(nm, "Считываем входящие параметры");
						vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
						SELECT_PRICES.setValue(General.parseInt(arr_par.get(SELECT_PRICES.NameHtml)));

						boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
						boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
						boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;

						// Form values are read only on save.
						if(btn_save) {
							CODE.setValueUrlDecode(arr_par.get(CODE.NameHtml));
							NAME.setValueUrlDecode(arr_par.get(NAME.NameHtml));
							NAME_SHORT.setValueUrlDecode(arr_par.get(NAME_SHORT.NameHtml));
						}

						if(btn_select) {
							Logger.I(nm, "Нажата кнопка выбора");
							btnSelect();
						} else if(btn_save) {
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						} else if(btn_delete) {
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}
						
						// Select with nothing chosen warns and clears. Save or delete always
						// clears afterwards, warning when no price was chosen. Otherwise the form
						// is cleared only without a selection.
						if(btn_select) {
							if(SELECT_PRICES.getValue() == -1) {
								setResult(MyVar.Result.Msg, "Выберите тип цены");
								setValueClear();
							}
						} else {
							if(btn_save || btn_delete) {
								if(SELECT_PRICES.getValue() == -1) {
									setResult(MyVar.Result.Msg, "Выберите тип цены");
								}
								setValueClear();
							} else {
								if(SELECT_PRICES.getValue() == -1) {
									setValueClear();
								}
							}
						}

						Logger.I(nm, "Подготовка данных");
						setData();
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

					// Output is produced after the catch, so errors show on the same form.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

			    @Override
			    void setValueClear() {
					SELECT_PRICES.setValueClear();
					CODE.setValueClear();
					NAME.setValueClear();
					NAME_SHORT.setValueClear();
			    }

			    @Override
			    void setValueNew() {
					CODE.setValueNew();
					NAME.setValueNew();
					NAME_SHORT.setValueNew();
		    	}

			    @Override
			    void setData() throws Exception {
					vals.put(SELECT_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_PRICES.getValue(), SELECT_PRICES.getName0()));
					vals.put(CODE.XXX, General.HTMLReplace(CODE.getValueXXX()));
					vals.put(NAME.XXX, General.HTMLReplace(NAME.getValueXXX()));
					vals.put(NAME_SHORT.XXX, General.HTMLReplace(NAME_SHORT.getValueXXX()));
				}

			    private void btnSelect() {
			    	// 0 starts a new price type; a positive id loads its code, name and short
			    	// name.
			    	String nm = nmM + "btnSelect";
			    	Logger.I(nm, "Старт метода");

					try {
						int idprice = SELECT_PRICES.getValue();
						if(idprice == 0) {
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						} else if(idprice > 0) {
							DB.Stock.Price.GetData row = new DB.Stock.Price.GetData(idprice);
							if(row.getResultCode() == MyVar.Result.Ok) {
								CODE.setValue(row.row_code);
								NAME.setValue(row.row_name);
								NAME_SHORT.setValue(row.row_shortname);
							} else {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			    
			    private void btnSave() {
					String nm = nmM + "btnSave";
			    	Logger.I(nm, "Старт метода");

					try {
						int idprice = SELECT_PRICES.getValue();
						// All three fields are required; any empty one stops the save with a
						// single message.
						if(CODE.getValue().equals("") || NAME.getValue().equals("") || NAME_SHORT.getValue().equals("")) {
							setResult(MyVar.Result.Msg, "Заполните поля!");
						} else {
							String code = CODE.getValue();
							String name = NAME.getValue();
							String shortname = NAME_SHORT.getValue();
							DB.Stock.Price.SetData row = new DB.Stock.Price.SetData(idprice, code, name, shortname);
							if(row.getResultCode() != MyVar.Result.Ok) {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			    
			    private void btnDelete() {
			    	String nm = nmM + "btnDelete";
			    	Logger.I(nm, "Старт метода");

					try {
						// Foreign-key refusals give a message; other errors are logged.
						DB.Stock.Price.Delete(SELECT_PRICES.getValue());
					} catch (Exception ex) {
						if(ex.getMessage().contains("SQLITE_CONSTRAINT")) {
							setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
						} else {
							setResult(MyVar.Result.Err, ex.getMessage());
							Logger.E(nm,  ex.getMessage());
						}
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			}
			
			
			
			/**
			 * Employee settings at "/settings/employee": pick an employee, then set the linked
			 * user, room, full name and INN.
			 */
			static private class SettEmployee extends InterAbstr.AbstrPage {
				
				private static final String nmM = nmHtml + "SettEmployee.";
				
				@Override
				boolean getIsSettings() {
					return true;
				}
				
				@Override
				boolean getIsUserMenu() {
					return false;
				}
				
				private final String my_resource = "/settings/employee";
				@Override
				String getMyResource() {
					return my_resource;
				}
				
				private static final String page_name = "Сотрудники";
				@Override
				String getName() {
					return page_name;
				}
				private static final String page_title = page_name;
				@Override
				String getTitle() {
					return page_title;
				}
				
				/**
				 * Employee list; 0 adds an employee. setValueClear leaves this select untouched,
				 * so the chosen employee stays selected after save or delete.
				 */
				private static final MyVar.HTML.VarSel SELECT_EMPLOYEES = new MyVar.HTML.VarSel("employees", "Сотрудники:", -1, 0, "- Добавить сотрудника -");
						
				/**
				 * User select; 0 is the "-" row, meaning no linked user.
				 */
				private static final MyVar.HTML.VarSel SELECT_USERS = new MyVar.HTML.VarSel("users", "Пользователь:", -1, 0, "-");
				/**
				 * Room select; 0 is the "-" row, meaning no room.
				 */
				private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещение:", -1, 0, "-");
				private static final MyVar.HTML.VarStr EMPLOYEE_FIO = new MyVar.HTML.VarStr("employee_fio", "ФИО:", 50, "", "Сотрудник");
				private static final MyVar.HTML.VarStr EMPLOYEE_INN = new MyVar.HTML.VarStr("employee_inn", "ИНН:", 12, "", "");
				
				@Override
				String getPattern(String resource) {
					return 
						MyHtml.GetPage.getNameForm(page_name) + 
						"<form action=\"" + resource + "\" method=\"POST\">" + CrLf +
							"	<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf +
							"	<select size=\"5\" name=\"" + SELECT_EMPLOYEES.NameHtml + "\">" + SELECT_EMPLOYEES.XXX + "</select>" + CrLf +
							"	<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>" + CrLf +
							"	<table>" + CrLf + 
							"		<tr>" + CrLf +
							"			<td>" + SELECT_USERS.NameUser + "</td>" + CrLf +
							"			<td><select name=\"" + SELECT_USERS.NameHtml + "\">" + SELECT_USERS.XXX + "</select></td>" + CrLf +
							"		</tr>" + CrLf +
							"		<tr>" + CrLf +
							"			<td>" + SELECT_ROOMS.NameUser + "</td>" + CrLf +
							"			<td><select name=\"" + SELECT_ROOMS.NameHtml + "\">" + SELECT_ROOMS.XXX + "</select></td>" + CrLf +
							"		</tr>" + CrLf +
							"		<tr>" + CrLf +
							"			<td>" + EMPLOYEE_FIO.NameUser + "</td>" + CrLf +
							"			<td><input name=\"" + EMPLOYEE_FIO.NameHtml + "\" type=\"text\" value=\"" + EMPLOYEE_FIO.XXX + "\" /></td>" + CrLf +
							"		</tr>" + CrLf +
							"		<tr>" + CrLf +
							"			<td>" + EMPLOYEE_INN.NameUser + "</td>" + CrLf +
							"			<td><input name=\"" + EMPLOYEE_INN.NameHtml + "\" type=\"number\" value=\"" + EMPLOYEE_INN.XXX + "\" /></td>" + CrLf +
							"		</tr>" + CrLf +
							"	</table>" + CrLf +
							"	<br>" + CrLf +
							"	<input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />" + CrLf +
							"	<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\"   type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" />" + CrLf +
						"</form>";
				}
				
				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par){
					String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
						// The fields are cleared before reading, so a request without select shows
						// an empty form.
						setValueClear();
						Logger.I(nm, "Считываем входящие параметры");
						// The auth value is escaped before use in attributes.
						vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtml(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
						SELECT_EMPLOYEES.setValue(General.parseInt(arr_par.get(SELECT_EMPLOYEES.NameHtml)));
						boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
						boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
						boolean btn_save   = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)   != null;
						if(btn_save){
							SELECT_USERS.setValue(General.parseInt(arr_par.get(SELECT_USERS.NameHtml)));
							SELECT_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_ROOMS.NameHtml)));
							EMPLOYEE_FIO.setValueUrlDecode(arr_par.get(EMPLOYEE_FIO.NameHtml));
							EMPLOYEE_INN.setValueUrlDecode(arr_par.get(EMPLOYEE_INN.NameHtml));
						}
						// Checks run in the order select, delete, save.
						if(btn_select){
							Logger.I(nm, "Нажата кнопка выбора");
							btnSelect();
						}else
						if(btn_delete){
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}else
						if(btn_save){
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						}
						if(!btn_delete && !btn_save){
							if(SELECT_EMPLOYEES.getValue() == -1){setValueClear();}
						}else{
							if(SELECT_EMPLOYEES.getValue() == -1){
								setResult(MyVar.Result.Msg, "Выберите сотрудника");
							}
							setValueClear();
						}
						Logger.I(nm, "Подготовка данных");
						setData();
					}catch(Exception ex){
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					// Output is produced after the catch, so errors show on the same form.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}
				
				@Override
				void setValueClear(){
					SELECT_USERS.setValueClear();
					SELECT_ROOMS.setValueClear();
					EMPLOYEE_FIO.setValueClear();
					EMPLOYEE_INN.setValueClear();
				}

				@Override
				void setValueNew(){
					SELECT_USERS.setValueNew();
					SELECT_ROOMS.setValueNew();
					EMPLOYEE_FIO.setValueNew();
					EMPLOYEE_INN.setValueNew();
				}

				@Override
				void setData() throws Exception{
					// Rooms are listed with 0 as the second argument, as SettGoodsType does.
					vals.put(SELECT_EMPLOYEES.XXX, MyHtml.Html.Select.Employees(SELECT_EMPLOYEES.getValue(), SELECT_EMPLOYEES.getName0()));
					vals.put(SELECT_USERS.XXX, MyHtml.Html.Select.Users(SELECT_USERS.getValue(), SELECT_USERS.getName0()));
					vals.put(SELECT_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_ROOMS.getValue(), 0, SELECT_ROOMS.getName0()));
					vals.put(EMPLOYEE_FIO.XXX, General.HTMLReplace(EMPLOYEE_FIO.getValueXXX()));
					vals.put(EMPLOYEE_INN.XXX, EMPLOYEE_INN.getValueXXX());
				}
				
				/**
				 * Escapes the five HTML-special characters so a value cannot close the attribute;
				 * for example a"b becomes a&quot;b. Null stays null.
				 */
				private static String escapeHtml(String s){
					if(s == null){return null;}
					StringBuilder sb = new StringBuilder(s.length());
					for(int i = 0; i < s.length(); i++){
						char c = s.charAt(i);
						switch(c){
							case '&': sb.append("&amp;"); break;
							case '<': sb.append("&lt;"); break;
							case '>': sb.append("&gt;"); break;
							case '"': sb.append("&quot;"); break;
							case '\'': sb.append("&#39;"); break;
							default: sb.append(c);
						}
					}
					return sb.toString();
				}
				
				private void btnSelect(){
					// 0 opens a new employee. For a loaded row a missing user or room (-1) becomes
					// 0, so its select shows "-".
					String nm = nmM + "btnSelect";
					Logger.I(nm, "Старт метода");
					try{
						int idemployee = SELECT_EMPLOYEES.getValue();
						if(idemployee == 0){
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						}else
						if(idemployee > 0){
							DB.Stock.Employee.GetData row = new DB.Stock.Employee.GetData(idemployee);
							if(row.getResultCode() == MyVar.Result.Ok){
								if(row.row_iduser == -1){row.row_iduser = 0;}
								if(row.row_idroom == -1){row.row_idroom = 0;}
								SELECT_USERS.setValue(row.row_iduser);
								SELECT_ROOMS.setValue(row.row_idroom);
								EMPLOYEE_FIO.setValue(row.row_fio);
								EMPLOYEE_INN.setValue(row.row_inn);
							}else{
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					}catch(Exception ex){
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}
				
				private void btnSave(){
					// Only the full name is required, and the message names the field by its
					// label. The fourth argument of Employee.SetData is passed as null.
					String nm = nmM + "btnSave";
					Logger.I(nm, "Старт метода");
					try{
						// Проверяем данные
						if(EMPLOYEE_FIO.getValue().equals("")){
							setResult(MyVar.Result.Msg, "Поле " + EMPLOYEE_FIO.NameUser + " не может быть пустым!");
						}else{
							// Считываем данные
							int idemployee = SELECT_EMPLOYEES.getValue();
							int iduser = SELECT_USERS.getValue();
							int idroom = SELECT_ROOMS.getValue();
							String fio = EMPLOYEE_FIO.getValue();
							String inn = EMPLOYEE_INN.getValue();
							DB.Stock.Employee.SetData row = new DB.Stock.Employee.SetData(idemployee, iduser, idroom, null, fio, inn);
							if(row.getResultCode() != MyVar.Result.Ok){
								setResult(row.getResultCode(), row.getResultText());	
							}
						}
					}catch(Exception ex){
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}
				
				private void btnDelete(){
					// Foreign-key refusals give a message; other errors are rethrown with their
					// message and logged.
					String nm = nmM + "btnDelete";
					Logger.I(nm, "Старт метода");
					try{
						try{
							DB.Stock.Employee.Delete(SELECT_EMPLOYEES.getValue());
						}catch(Exception ee){
							if(ee.getMessage().contains("SQLITE_CONSTRAINT")){
								setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
							}else{throw new Exception(ee.getMessage());}
						}
					}catch(Exception ex){
						setResult(MyVar.Result.Err, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}
				
			}
			
			
			
        } //Pages
		
    } // mHtml
	
}
