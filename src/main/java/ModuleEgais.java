/*
 * Declares one module's database schema and web pages: the SQL for creating its tables, the key
 * and column lists used to build update triggers, and a small page set served under its own
 * resource path. mDB maps a table name to text through string switches and throws for any name it
 * does not know. mHtml keeps a fixed array of page objects, splits it into user pages and settings
 * pages, and sends each request to the page whose resource string matches exactly. Both nested
 * classes log a start and an end line through Logger, tagged with a name built from the nmMEg
 * prefix.
 */
import com.sun.istack.NotNull;

import java.util.HashMap;

/**
 * Holds only static state. The two nested classes share the module name, the module code and the
 * log prefix declared here.
 */
public class ModuleEgais {

    /**
     * Line separator used inside the generated HTML form markup, so the output follows the host
     * platform's line ending.
     */
    private static String CrLf = System.lineSeparator();

    /**
     * Prefix for every log tag in this class, so a tag reads like
     * "ModuleEgais.mDB.getTablesCreateCommand".
     */
    private static final String nmMEg = "ModuleEgais.";
    private static final String ModuleName = "ЕГАИС";
    /**
     * Serves as the module code reported by both nested classes and as the resource path of the
     * start page, which becomes "/" + ModuleCode.
     */
    private static final String ModuleCode = "egais";

    /**
     * Answers schema questions for this module: which tables it lists, how to create each one,
     * which columns a trigger tracks, and what initial data it loads.
     */
    public static class mDB implements InterAbstr.MyModuleDB {

        private static final String nmDB = nmMEg + "mDB.";

        /**
         * Index order carries meaning: Tables[0] is used as the client table and Tables[1] as the
         * product table in the foreign keys built below. Reordering this array would silently
         * point those references at other tables. Only three of the nine tables that
         * getTablesCreateCommand knows appear here.
         */
        private static final String[] Tables = new String[] { "tbl_eg_client",
                                                              "tbl_eg_product",
                                                              "tbl_eg_restmark"
                                                                    };
        @Override
        public String getModuleName() { return ModuleName; }
        /**
         * Returns the same code as mHtml.getCodeModule, so both halves of the module report one
         * identifier.
         */
        public String getModuleCode() { return ModuleCode; }

        @Override
        public String[] getTables() { return Tables; }

        /**
         * Builds a CREATE TABLE statement in SQLite syntax (INTEGER PRIMARY KEY AUTOINCREMENT) for
         * one of nine known table names. Every statement starts with deleted and timestamp
         * columns, both INTEGER with a default of 0. Foreign keys use ON DELETE RESTRICT, so a
         * referenced row cannot be removed while rows still point at it, and ON UPDATE CASCADE, so
         * a changed key spreads to the rows that reference it. Any other name throws, and the
         * end-of-method log line is then skipped.
         */
        @Override
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // Element 0 of a fresh stack trace is the current method, so nm becomes the log tag
            // "ModuleEgais.mDB.getTablesCreateCommand" without hard-coding the method name.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result;
            switch (table) {
                // Table keyed by fsrarid. Its idroom column must point at an existing tbl_wh_room
                // row, while idsection may be null.
                case "tbl_eg_utm": result  =  "CREATE TABLE " + table + " (" +
                                                    "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                    "timestamp INTEGER NOT NULL DEFAULT (0)," +
                                                    "fsrarid                 INT (12)      NOT NULL PRIMARY KEY," +
                            "utm_ip                  VARCHAR (50)  NOT NULL," +                 //ip-адрес УТМ на данном рабочем месте
                            "active                  INT (1)       NOT NULL," +                 //признак активных УТМ
                            "idroom                  INTEGER       NOT NULL REFERENCES " + "tbl_wh_" + "room    (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +       //для какого помещения использовать УТМ
                            "idsection               INTEGER                REFERENCES " + "tbl_wh_" + "section (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +       //для какого участка помещения использовать УТМ. Позволяет подключить два УТМ с разными фиксрегидами для одного помещения
                            "useintervalminute       INT (5)       NOT NULL," +                 //интервал опроса УТМ в минутах
                            "sendotherpc             INT (1)       NOT NULL," +                 //разрешена ли отправка других накладных на данном ПК
                            "resenddocsftpon         INT (1)       NOT NULL," +                 //отправка других накладных на другой ПК через FTP
                            "resenddocsftpserver     VARCHAR (50)  NOT NULL," +                 //сервер для отправки других накладных на ПК
                            "resenddocsftplogin      VARCHAR (50)  NOT NULL," +                 //логин для отправки другой накладной
                            "resenddocsftppass       VARCHAR (50)  NOT NULL," +                 //пароль для отправки другой накладной
                            "resenddocsftpfiles      VARCHAR (100) NOT NULL," +                 //имя файлов отправки, через | несколько файлов
                            "movetoreg2              INT (1)       NOT NULL," +                 //перемещение документов в папку reg2
                            "movetoreg2intervalhour  INT (3)       NOT NULL," +                 //через сколько часов перемещать документы в папку reg2
                            "queryresenddoc          INT (1)       NOT NULL," +                 //запрос приходных накладных (для основного УТМ)
                            "queryresenddocyearstart INT (4)       NOT NULL," +                 //запрашивать приходные накладные после этого года
                            "restbcode               INT (1)       NOT NULL," +                 //Учёт остатков по ШК (для основного УТМ)
                            "restbcodeintervalminute INT (5)       NOT NULL," +                 //интервал запроса остатков
                            "writeoffsales           INT (1)       NOT NULL," +                 //Списывать с остатков продажи кассы
                            "UNIQUE (" + "fsrarid,active,idroom" + "));";
                        break;
                // Clients are keyed by clientregid, and each one must link to an existing
                // tbl_wh_client row through idclient.
                case "tbl_eg_client": result  =  "CREATE TABLE " + table + " (" +
                                                      "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                      "timestamp INTEGER NOT NULL DEFAULT (0)," +
                                                      "clientregid   VARCHAR (12)   NOT NULL PRIMARY KEY," + //уникальный номер для каждого контрагента. Представляет собой строку, состоящую из букв и цифр. Заглавные и строчные буквы не различаются.
                            "idclient      INTEGER        NOT NULL REFERENCES " + "tbl_wh_" + "client (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +        //связь с контрагентом в остатках
                            "ul            VARCHAR (2)    NOT NULL," +
                            "description   VARCHAR (2000) NOT NULL);";
                break;
                // Producer and importer references point at Tables[0], the client table, and both
                // may be null. So may idgoods, which means a product can exist before it is
                // matched to a tbl_wh_goods row.
                case "tbl_eg_product": result  =  "CREATE TABLE " + table + " (" +
                                                       "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                       "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "alccode              VARCHAR (19)  NOT NULL PRIMARY KEY," +        //код алкогольной продукции (Федеральный регистр алкогольной продукции). Используется как идентификатор продукции для декларирования оборота продукции
                            "fullname             VARCHAR (300) NOT NULL," +                    //полное наименование продукции
                            "capacity             DOUBLE        NOT NULL," +                    //емкость в дал (если тары нет, то это учитывается DecimalCapacity, который 0). Цена всегда за единицу с учетом этой емкости
                            "alcvolume            DOUBLE        NOT NULL," +                    //объемная доля спирта, %
                            "productvcode         INT     (5)   NOT NULL," +                    //код вида продукции (таблица кодов видов продукции)
                            "unittype             VARCHAR (10)  NOT NULL," +                    //единица хранения (literal). Список значений задается внешним классификатором pt:bsInformationRegisters.ЕГАИСНоменклатураУпаковкиАлкогольнойПродукции
                            "clientregid_producer VARCHAR (12)  REFERENCES " + ModuleEgais.mDB.Tables[0] + " (" + "clientregid" + ")               ON DELETE RESTRICT ON UPDATE CASCADE," +        //связь с контрагентом таблицы "tbl_eg_client" - клиентский уникальный идентификатор клиента
                            "clientregid_import   VARCHAR (12)  REFERENCES " + ModuleEgais.mDB.Tables[0] + " (" + "clientregid" + ")               ON DELETE RESTRICT ON UPDATE CASCADE," +        //связь с контрагентом таблицы "tbl_eg_client" - клиентский уникальный идентификатор клиента
                            "idgoods              INTEGER       REFERENCES " + "tbl_wh_" + "goods  (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE);"; //связь с остатками tbl_wh_goods
                break;
                // Has no primary key. The pair (alccode, fb) must be unique, and alccode must
                // exist in Tables[1], the product table.
                case "tbl_eg_rest": result  =  "CREATE TABLE " + table + " (" +
                                                    "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                    "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "alccode      VARCHAR (19) NOT NULL REFERENCES " + mDB.Tables[1] + " (alccode) ON DELETE RESTRICT ON UPDATE CASCADE," +    //связь с таблицей продукции
                            "fa           VARCHAR (18) NOT NULL," +                   //идентификатор сделки
                            "fb           VARCHAR (18) NOT NULL," +                   //идентификатор документа
                            "quantity1doc DOUBLE       NOT NULL," +                   //для фондов unitType!=3
                            "quantity1    DOUBLE       NOT NULL," +
                            "quantity2    DOUBLE       NOT NULL," +
                            "UNIQUE (" + "alccode,fb" + "));";
                        break;
                // Each mark may appear once in the whole table, because of the UNIQUE constraint
                // on mark, and its alccode must exist in the product table.
                case "tbl_eg_restmark": result  =  "CREATE TABLE " + table + " (" +
                                                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "mark          VARCHAR (200) NOT NULL UNIQUE," +
                            "alccode       VARCHAR (19)  NOT NULL REFERENCES " + mDB.Tables[1] + " (alccode) ON DELETE RESTRICT ON UPDATE CASCADE," +    //связь с таблицей продукции
                            "fb            VARCHAR (18)  NOT NULL," +                   //идентификатор документа - приходная накладная
                            "lastquerydate VARCHAR (10)  NOT NULL," +                   //взято из справки Mark AlcoItemTypeList исходя из этой даты определяется, нужно ли повторять проверку статуса марки
                            "status        INT     (1)   NOT NULL);";
                        break;
                // The id column is assigned by AUTOINCREMENT. The UNIQUE constraint on idoper
                // links each tbl_wh_oper row to at most one document here; idoper and idclient may
                // both be null.
                case "tbl_eg_doc": result  =  "CREATE TABLE " + table + " (" +
                                                   "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                   "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                   "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "typedoc          INT     (1)   NOT NULL," +
                            "date             VARCHAR (10)  NOT NULL," +            //оприходование
                            "datesell         VARCHAR (10)  NOT NULL," +            //продажа
                            "number           VARCHAR (25)  NOT NULL," +
                            "idclient         INT           REFERENCES " + "tbl_wh_" + "client (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "register         INT     (1)   NOT NULL," +            //0- не зарегистрирован в ЕГАИС, 1-постановка: 2- снятие
                            "comment          VARCHAR (200) NOT NULL," +
                            "idoper           INTEGER       REFERENCES " + "tbl_wh_" + "oper   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE UNIQUE," +
                            "wbregid          VARCHAR (14)  NOT NULL," +
                            "idwriteoffreason INT     (1)   NOT NULL," +            //причина списания
                            "idtypechargeon   INT     (1)   NOT NULL," +            //счёт списания
                            "status           INT     (2)   NOT NULL);";
                        break;
                // Document lines reference tbl_eg_doc through idegdoc. The pair (idegdoc,
                // identity) is unique, so one identity appears once per document.
                case "tbl_eg_docgoods": result = "CREATE TABLE " + table + " (" +
                                                    "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                    "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idegdoc     INTEGER      NOT NULL REFERENCES " + "tbl_eg_" + "doc     (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "identity    VARCHAR (36) NOT NULL," +
                            "alccode     VARCHAR (19) NOT NULL REFERENCES " + "tbl_eg_" + "product (alccode)                   ON DELETE RESTRICT ON UPDATE CASCADE," +    //связь с таблицей продукции
                            "fa          VARCHAR (18) NOT NULL," +
                            "fb          VARCHAR (18) NOT NULL," +
                            "price       DOUBLE       NOT NULL," +
                            "quantitydoc DOUBLE       NOT NULL," +
                            "quantity    DOUBLE       NOT NULL," +
                            "bottling    VARCHAR (10) NOT NULL," +
                            "UNIQUE (" + "idegdoc,identity" + "));";
                        break;
                // Marks per document line. The triple (idegdoc, identity, mark) is unique, so the
                // same mark can appear again under another document or line, but not twice under
                // the same line.
                case "tbl_eg_docgoodsmark": result = "CREATE TABLE " + table + " (" +
                                                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idegdoc   INTEGER       NOT NULL REFERENCES " + "tbl_eg_" + "doc     (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "identity  VARCHAR (36)  NOT NULL," +
                            "alccode   VARCHAR (19)  NOT NULL REFERENCES " + "tbl_eg_" + "product (alccode)                   ON DELETE RESTRICT ON UPDATE CASCADE," +    //связь с таблицей продукции
                            "fb        VARCHAR (18)  NOT NULL," +    //уникальный номер сделки, для которого указаны марки
                            "boxnumber VARCHAR (26)  NOT NULL," +    //номер короба, в который упакована марка (Если пусто - не было упаковки)
                            "mark      VARCHAR (200) NOT NULL," +    //код марки
                            "status    INT     (1)   NOT NULL," +    //статус проверки марки
                            "UNIQUE (" + "idegdoc,identity,mark" + "));";
                        break;
                // Rows are keyed by an AUTOINCREMENT id and reference no other table.
                case "tbl_eg_history": result  =  "CREATE TABLE " + table + " (" +
                                                       "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                       "deleted INTEGER NOT NULL DEFAULT (0)," +
                                                       "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "querytype   VARCHAR (25)  NOT NULL," +
                            "transportid VARCHAR (36)  NOT NULL," +
                            "move        INT     (1)   NOT NULL," +    //0- исходящий, 1-входящий
                            "datetime    VARCHAR (19)  NOT NULL," +
                            "file        VARCHAR (100) NOT NULL," +
                            "result      INT     (1)   NOT NULL," +
                            "comment     VARCHAR (300) NOT NULL," +
                            "objectvalue VARCHAR (30)  NOT NULL);";
                        break;

                // Names that are null-free but unknown end up here. Because the switch compares
                // strings, a null table would throw a NullPointerException before this point.
                default: throw new Exception("Неизвестная таблица:" + table);
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Returns trigger metadata as "key columns;update columns,deleted". For example,
         * tbl_eg_client gives "clientregid;idclient,ul,description,deleted". The key list may hold
         * several comma-separated columns, as with "idegdoc,identity,mark". The timestamp column
         * is never included in either part.
         */
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {

            final String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result = "";
            String cmd_tr_id = "";
            String cmd_tr_update_cols = "";

            // Each case sets the key columns, matching the primary or unique key in
            // getTablesCreateCommand, and the columns a trigger should watch for changes.
            switch (table) {
                case "tbl_eg_utm":         //подключение УТМ
                    cmd_tr_id = "fsrarid";
                    cmd_tr_update_cols =
                            "utm_ip," +
                            "active," +
                            "idroom," +
                            "idsection," +
                            "useintervalminute," +
                            "sendotherpc," +
                            "resenddocsftpon," +
                            "resenddocsftpserver," +
                            "resenddocsftplogin," +
                            "resenddocsftppass," +
                            "resenddocsftpfiles," +
                            "movetoreg2," +
                            "movetoreg2intervalhour," +
                            "queryresenddoc," +
                            "queryresenddocyearstart," +
                            "restbcode," +
                            "restbcodeintervalminute," +
                            "writeoffsales";
                break;
                case "tbl_eg_client":  //контрагенты ЕГАИС
                    cmd_tr_id = "clientregid";
                    cmd_tr_update_cols = "idclient," +
                            "ul," +
                            "description";
                    break;
                case "tbl_eg_product":  //продукция
                    cmd_tr_id = "alccode";
                    cmd_tr_update_cols = "fullname," +
                                        "capacity," +
                                        "alcvolume," +
                                        "productvcode," +
                                        "unittype," +
                                        "clientregid_producer," +
                                        "clientregid_import," +
                                        "idgoods";
                    break;
                case "tbl_eg_rest":   //регистрация остатков ЕГАИС
                    // Composite key that matches the UNIQUE (alccode, fb) constraint of the CREATE
                    // statement, since this table has no primary key.
                    cmd_tr_id = "alccode,fb";
                    cmd_tr_update_cols = "fa," +
                            "fb," +
                            "quantity1doc," +
                            "quantity1," +
                            "quantity2";
                    break;
                case "tbl_eg_restmark":   //марки для остатков ЕГАИС
                    cmd_tr_id = "mark";
                    cmd_tr_update_cols = "alccode," +
                            "fb," +
                            "lastquerydate," +
                            "status";
                    break;
                case "tbl_eg_doc":  //приходные накладные
                    // Key for tables whose rows are identified only by the AUTOINCREMENT id.
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "typedoc," +
                                                "date," +
                                                "datesell," +
                                                "number," +
                                                "idclient," +
                                                "register," +
                                                "comment," +
                                                "idoper," +
                                                "wbregid," +
                                                "idwriteoffreason," +
                                                "idtypechargeon," +
                                                "status";
                    break;
                case "tbl_eg_docgoods":  //продукция приходных накладных
                    cmd_tr_id = "idegdoc,identity";
                    cmd_tr_update_cols = "alccode," +
                                                "fa," +
                                                "fb," +
                                                "price," +
                                                "quantitydoc," +
                                                "quantity," +
                                                "bottling";
                    break;
                case "tbl_eg_docgoodsmark":   //марки продукции приходных накладных
                    cmd_tr_id = "idegdoc,identity,mark";
                    cmd_tr_update_cols = "alccode," +
                                                "fb," +
                                                "boxnumber," +
                                                "status";
                    break;
                case "tbl_eg_history":   //запросы в УТМ
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "querytype," +
                                                "transportid," +
                                                "move," +
                                                "datetime," +
                                                "file," +
                                                "result," +
                                                "comment," +
                                                "objectvalue";
                    break;

                // Unknown tables throw instead of returning "", so a caller never receives an
                // empty trigger specification for a name it misspelled.
                default: throw new Exception("Неизвестная таблица:" + table);
            }

            //формат: ключевые колонки;обновляемые колонки
            if (!cmd_tr_id.equals("")) {
                // Every known case sets both lists, so the result always has the form
                // "keys;cols,deleted". The "deleted" entry is appended here, not written into each
                // case.
                result = cmd_tr_id + ";";
                if (!cmd_tr_update_cols.equals("")) {
                    result += cmd_tr_update_cols + "," + "deleted";
                }
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Loads no rows for any table. It accepts only the three names in Tables and throws for
         * every other name, including tables that getTablesCreateCommand can create, such as
         * tbl_eg_doc.
         */
        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {

            final String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");

            switch (table) {
                case "tbl_eg_client": break;
                case "tbl_eg_product": break;
                case "tbl_eg_restmark": break;

                default: throw new Exception("Неизвестная таблица:" + table);
            }

            Logger.I(nm, "Завершение метода");
        }
    }  //--------------------------------------------------------- mDB ---------------------------------------------------------------------------

    /**
     * Serves this module's web pages. Settings pages and user pages come from one array, ArrPages,
     * and a request goes to the first page whose resource equals the requested path exactly. The
     * outcome of the last request is kept through setResult and setRedirect.
     */
    public static class mHtml extends InterAbstr.MyModuleHtml {

        private static final String nmHtml = nmMEg + "mHtml.";

        @Override
        public String getCodeModule() { return ModuleCode; }

        @Override
        public String getNameModule() { return ModuleName; }

        /**
         * True only when at least one page reports getIsSettings() as false, because getPages
         * returns null, not an empty array, when none does.
         */
        @Override
        public boolean getHasMenuUser() {
            return getPages() != null;
        }

        /**
         * With the single Start page, which is not a settings page, getPagesSett returns null and
         * this yields false.
         */
        @Override
        public boolean getHasMenuSett() {
            return getPagesSett() != null;
        }

        //возвращает пользовательские страницы (getIsSettings=false)
        @Override
        public InterAbstr.AbstrPage[] getPages() {

            // Works in two passes, first counting the matching pages and then filling an array of
            // exactly that size. The order of ArrPages is kept. With ArrPages holding only Start,
            // the result is a one-element array [Start].
            InterAbstr.AbstrPage[] result;
            result = null;
            int page = 0;
            for(InterAbstr.AbstrPage curr_page : ArrPages)
                if(!curr_page.getIsSettings()) page ++;

            // When the count is 0 no array is allocated and null is returned. The fill loop below
            // uses the same filter, so it never writes into the null array.
            if(page>0) result = new InterAbstr.AbstrPage[page];

            // Starts at -1 because the index is incremented before each store, so the first match
            // lands at index 0.
            page = -1;
            for(InterAbstr.AbstrPage curr_page : ArrPages) {
                if (!curr_page.getIsSettings()) {
                    page++;
                    result[page] = curr_page;
                }
            }
            return result;
        }

        //возвращает страницы настроек (getIsSettings=true)
        @Override
        public InterAbstr.AbstrPage[] getPagesSett() {

            // Same two-pass scheme as getPages with the filter inverted. It returns null when no
            // page reports getIsSettings() as true, which is the case for the current ArrPages.
            InterAbstr.AbstrPage[] result;
            result = null;
            int page = 0;
            for(InterAbstr.AbstrPage curr_page : ArrPages)
                if(curr_page.getIsSettings()) page ++;
            if(page>0) result = new InterAbstr.AbstrPage[page];
            page = -1;
            for(InterAbstr.AbstrPage curr_page : ArrPages) {
                if (curr_page.getIsSettings()) {
                    page++;
                    result[page] = curr_page;
                }
            }
            return result;
        }

        //-----------   pages -------------------------------------------------------------------------------------------------
        private static class Pages {

            /**
             * Module landing page served at "/egais". It is neither a settings page nor a
             * user-menu entry, so it is reached through ThisIsMyResource and getHtml rather than
             * through the menu flags.
             */
            private static class Start extends InterAbstr.AbstrPage {

                private static final String nmM = nmHtml + "Start.";

                @Override
                boolean getIsSettings() { return false; }
                @Override
                boolean getIsUserMenu() { return false; }

                /**
                 * An instance field built from ModuleCode, so it reads "/" + "egais". Matching is
                 * exact, so a path with a trailing slash would not reach this page.
                 */
                private final String my_resource = "/" + ModuleCode;
                private static final String page_name = "Рабочий стол"; //название для меню
                private static final String page_title = "";

                @Override
                String getMyResource() { return my_resource; }

                @Override
                String getName() { return page_name; }

                @Override
                String getTitle() { return page_title; }

                /**
                 * Builds the page body: a form header from MyHtml.GetPage using the menu name,
                 * then an empty POST form whose action is the requested resource. The form
                 * therefore posts back to the same path.
                 */
                @Override
                String getPattern(String resource) {
                    return
                            MyHtml.GetPage.getNameForm(getName())  +
                            "<form action=\"" + resource +"\" method=\"POST\">" + CrLf +

                            "</form>";
                }

                /**
                 * Clears the page state and then renders it. A failure in setClear is recorded as
                 * an Err result with the exception text and logged, but setHtmlOut still runs, so
                 * the caller gets HTML plus an error code instead of an exception.
                 */
                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        setClear();
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Runs outside the try block, so output is produced even after a clearing
                    // error.
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setData() throws Exception {

                }

                @Override
                void setValueClear() {

                }

                @Override
                void setValueNew() {

                }
            }

        }
        //---------------- pages -------------------------------------------------------------------------------

        private final InterAbstr.AbstrPage[] ArrPages = new InterAbstr.AbstrPage[] {
                new Pages.Start()
        };

        /**
         * Exact string match of the resource against each page's getMyResource, stopping at the
         * first hit. If a page throws, the error is stored through setResult and false is
         * returned.
         */
        @Override
        boolean ThisIsMyResource(String resource) {

            String nm = nmHtml + "ThisIsMyResource";
            Logger.I(nm, "Старт метода");

            boolean result = false;

            try {

                for (InterAbstr.AbstrPage curr_page : ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        result = true;
                        break;
                    }
                }

            } catch (Exception ex) {
                setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Dispatches a request to the matching page and copies that page's HTML, result code and
         * result text into this object. When no page matches, it returns an empty string while the
         * result stays Ok.
         */
        @Override
        String getHtml(String resource, HashMap<String, String> arr_par) {
            String nm = nmHtml + "getHtml";
            Logger.I(nm, "Старт метода");
            // Resets the result and redirect before dispatching, so the status of an earlier
            // request cannot stay attached to this one when no page matches or a page sets
            // nothing.
            setResult(MyVar.Result.Ok, "");
            setRedirect("");

            String result = "";

            try {

                // Only the first matching page is used. The page's own result, which may be Err
                // from generateHtml, replaces the Ok set above.
                for (InterAbstr.AbstrPage curr_page : ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        curr_page.generateHtml(resource, arr_par);
                        result = curr_page.getHtmlOut();
                        setResult(curr_page.getResultCode(), curr_page.getResultText());
                        break;
                    }
                }
            } catch (Exception ex) {
                setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

    }
}
