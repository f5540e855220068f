import com.sun.istack.internal.NotNull;

/**
 * Describes the stock module by its name and code. mDB supplies the module's table list and the
 * CREATE TABLE statement for each table.
 */
public class ModuleStock {

    //region Константы
    private static final String CrLf = System.lineSeparator();
    private static final String nmMSt = "ModuleStock.";
    private final static String ModuleName = "Склад";
    private final static String ModuleCode = "stock";
    //endregion

    public String getModuleName() {
        return ModuleName;
    }
    public String getModuleCode() {
        return ModuleCode;
    }

    /**
     * This is a static nested class, so it needs no ModuleStock instance. getModuleName returns
     * the same constant as the outer class.
     */
    public static class mDB implements InterAbstr.MyModuleDB {
        private static final String nmDB = "ModuleStock.mDB.";

        /**
         * Every name listed here needs a matching case in getTablesCreateCommand, or that call
         * throws. The order does not follow dependencies. tbl_wh_employee references tbl_wh_room,
         * which comes later, and tbl_wh_room references tbl_wh_client, which also comes later.
         * SQLite allows this because REFERENCES targets are not checked at CREATE TABLE time, only
         * when rows are written.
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

        @Override
        public String[] getTables() {
            // This returns the array itself, not a copy, so a caller that writes into it changes
            // the list for every later caller.
            return Tables;
        }

        @Override
        public String getModuleName() {
            return ModuleName;
        }

        @Override
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // getStackTrace()[0] is the frame where the Throwable was built, which is this method,
            // so nm becomes "ModuleStock.mDB.getTablesCreateCommand". Renaming the method changes
            // the log tag as well.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            // This value is never returned as is, because every known name assigns it and the
            // default branch throws.
            String result = "";

            // Matching is exact and case sensitive. A null table throws NullPointerException here,
            // because the @NotNull annotation does not stop null from being passed.
            switch (table) {
                case "tbl_wh_price":
                    // Most tables share a layout that starts with id, deleted and timestamp, and
                    // both flags default to 0. ext_code is UNIQUE but nullable. SQLite lets any
                    // number of rows hold NULL in a UNIQUE column, so only codes that are filled
                    // in must differ. SQLite does not enforce sizes like VARCHAR (25) or INT (1);
                    // they only set the column's affinity. Every foreign key uses ON DELETE
                    // RESTRICT, so a referenced row cannot be deleted while rows point at it. ON
                    // UPDATE CASCADE carries id changes to those rows. SQLite applies both only
                    // when foreign key enforcement is on for the connection.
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
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idclientmy INTEGER     NOT NULL REFERENCES " + "tbl_wh_" + "client (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name       VARCHAR(50) NOT NULL);";
                    break;
                case "tbl_wh_section":
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idroom     INTEGER      NOT NULL REFERENCES " + "tbl_wh_" + "room (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name       VARCHAR (50) NOT NULL);";
                    break;
                case "tbl_wh_employee":
                    // tbl_osn_user and tbl_osn_status are not created by this module, and they
                    // must exist before rows are inserted here. iduser is UNIQUE yet nullable, so
                    // each user has at most one employee, and any number of employees can have no
                    // user.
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
                    // This table has no id column, so no other table can reference its rows. Rows
                    // are found by idclient and idstatus.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idclient     INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "client (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus     INTEGER NOT NULL REFERENCES " + "tbl_osn_" + "status (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE);";
                    break;
                case "tbl_wh_client":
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
                    // parentidgroup points back at this same table, and NULL marks a top-level
                    // group. Because of RESTRICT, a group that still has child groups cannot be
                    // deleted.
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "parentidgroup INTEGER      REFERENCES " + "tbl_wh_" + "goods_group (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name          VARCHAR (50) NOT NULL);";
                    break;
                case "tbl_wh_goods_type":
                    // code and name must each be unique on their own. bar_next is 1 when an insert
                    // does not give it.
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
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idgoods   INTEGER      NOT NULL REFERENCES " + "tbl_wh_" + "goods (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "barcode   VARCHAR (50) NOT NULL);";
                    break;
                case "tbl_wh_goods_price":
                    // The UNIQUE triple allows one price row per idroom, idgoods and idprice. A
                    // second insert for the same combination is rejected, so a changed price has
                    // to update the existing row.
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
                    // idoper and idsection may be NULL, but idgoods is required. checked has no
                    // default, so every insert must supply it.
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
                    // quan is kept once per goods per section. The UNIQUE pair allows only one row
                    // per combination, so a changed quantity has to update that row rather than
                    // add a new one.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idgoods   INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "goods   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idsection INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "section (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "quan      DOUBLE  NOT NULL," +
                            "UNIQUE (" + "idgoods" + "," + "idsection" + "));";
                    break;
                case "tbl_wh_oper_type":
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
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idopertype   INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "oper_type (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idstatus     INTEGER NOT NULL REFERENCES " + "tbl_osn_" + "status    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "is_default   INT (1) NOT NULL DEFAULT (0));";
                    break;
                case "tbl_wh_oper":
                    // idopertype, idemployee, idclientmy and idstatus are required. idprice,
                    // idclient and both sections may be NULL. exnumber, comment and sum can be
                    // left out of an insert and then take their defaults.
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
                    // UNIQUE (idoper, idgoods) lets each goods appear only once per operation. A
                    // repeated goods has to be added to the existing row's quan. nrow and tn
                    // default to 0 when not given.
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
                    // UNIQUE (idoper, mark) makes a mark unique across the whole operation, not
                    // just within one iddet line. Each row also repeats idoper and idgoods next to
                    // iddet.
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
                    // Both columns reference tbl_wh_oper. The UNIQUE pair allows each parent and
                    // child pair to be linked only once.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idoperparent INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "oper (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idoper       INTEGER NOT NULL REFERENCES " + "tbl_wh_" + "oper (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "UNIQUE (" + "idoperparent" + "," + "idoper" + "));";
                    break;
                default:
                    // The exception is thrown before the closing log line, so a failed call logs
                    // only the start message.
                    throw new Exception("Неизвестная таблица:" + table);
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }
    }
}
