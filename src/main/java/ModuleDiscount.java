/*
 * Describes the discount module through the InterAbstr module interfaces, with one nested class
 * for the database and one for HTML pages. The nested mDB class lists the module's tables. For
 * each table it builds a CREATE TABLE statement and a key/tracked-column string, and it has an
 * initial-data hook; all three methods switch on the same six table names and throw on any other
 * name. The nested mHtml class holds a single Start page and splits its pages into user and
 * settings menus. It routes a requested resource to the page with that resource and copies the
 * page's HTML and result code into its own result. Both classes share the static module code and
 * name.
 */
import com.sun.istack.NotNull;

import java.util.HashMap;

public class ModuleDiscount {
    /**
     * Platform line separator, used when the Start page builds its form template.
     */
    private static String CrLf = System.lineSeparator();
    /**
     * Prefix for log tags; nested classes extend it, for example to "ModuleDiscount.mDB.".
     */
    private static final String nmMDisc = "ModuleDiscount.";
    private static final String ModuleName = "Дисконт";
    /**
     * Module code shared by both nested classes; the Start page also builds its resource path from
     * it.
     */
    private static final String ModuleCode = "discount";

    public static class mDB implements InterAbstr.MyModuleDB {
        private static final String nmDB = nmMDisc+"mDB.";
        /**
         * The discount table comes first and every other table references its id. Each name here
         * must also have a case in the three switch methods below, or those methods throw for it.
         */
        private static final String[] Tables = {
                "tbl_dsc_discount", "tbl_dsc_rule", "tbl_dsc_card", "tbl_dsc_goods",
                "tbl_dsc_equipment", "tbl_dsc_oper"
            };

        /**
         * Наименование модуля.
         *
         * @return Наименование модуля
         */
        @Override
        public String getModuleName() {
            return ModuleName;
        }

        /**
         * Короткий код модуля.
         *
         * @return Короткий код модуля
         */
        public String getModuleCode() {
            return ModuleCode;
        }

        /**
         * Таблицы модуля.
         *
         * @return Массив таблиц модуля
         */
        @Override
        public String[] getTables() {
            return Tables;
        }

        /**
         * Команда SQL для создания таблицы модуля БД.
         *
         * @return Команда создания таблицы базы данных
         */
        @Override
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // Log tag made from this class prefix plus the method name read from a fresh stack
            // trace, so it yields "ModuleDiscount.mDB.getTablesCreateCommand".
            final String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result;
            // Switching on a String throws NullPointerException if table is null. An unknown name
            // throws before the closing log line, so no "finished" entry is written for it.
            switch (table) {
                case "tbl_dsc_discount": {
                    // Main discount record: it links to a price from tbl_wh_price, holds the
                    // discount value and a card number range, and stores its start date as text of
                    // up to 10 characters. deleted and timestamp default to 0 in every table of
                    // the module.
                    result = "CREATE TABLE " + table +
                            " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "idprice        INTEGER      REFERENCES tbl_wh_price (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "name           VARCHAR (50) NOT NULL UNIQUE," +
                            "active         INT     (1)  NOT NULL," +
                            "disc_value     INT     (3)  NOT NULL," +
                            "card_num_start INT     (11) NOT NULL," +
                            "card_num_end   INT     (11) NOT NULL," +
                            "date_from      VARCHAR (10) NOT NULL," +
                            "typediscount   INT     (1)  NOT NULL" +
                            ");";
                    break;
                }
                case "tbl_dsc_rule": {
                    // Rules belong to a discount through iddiscount, and ON DELETE RESTRICT keeps
                    // a discount from being deleted while rules still point to it.
                    result = "CREATE TABLE " + table +
                            " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "iddiscount    INTEGER      NOT NULL REFERENCES tbl_dsc_discount (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "rulefor       INT     (1)  NOT NULL," +
                            "action_rule   INT     (1)  NOT NULL," +
                            "ruletype      VARCHAR (20) NOT NULL," +
                            "rulevalue     VARCHAR (20) NOT NULL," +
                            "disc_value    INT     (3)  NOT NULL" +
                            ");";
                    break;
                }
                case "tbl_dsc_card": {
                    // Cards carry a unique card_number and belong to one discount, and contact
                    // fields are required (NOT NULL).
                    result = "CREATE TABLE " + table +
                            " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "ext_code VARCHAR (36) UNIQUE DEFAULT NULL," +
                            "iddiscount  INTEGER      NOT NULL REFERENCES tbl_dsc_discount (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "card_number INT     (30) NOT NULL UNIQUE," +
                            "active      INT     (1)  NOT NULL," +
                            "phone       VARCHAR (50) NOT NULL," +
                            "email       VARCHAR (50) NOT NULL," +
                            "floor       INT     (1)  NOT NULL," +
                            "birth       VARCHAR (10) NOT NULL" +
                            ");";
                    break;
                }
                case "tbl_dsc_goods": {
                    // Link table with no id column: a goods row from tbl_wh_goods gets its own
                    // discount value within a discount, and the composite UNIQUE allows only one
                    // row per pair.
                    result = "CREATE TABLE " + table +
                            " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "iddiscount  INTEGER NOT NULL REFERENCES tbl_dsc_discount (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idgoods     INTEGER NOT NULL REFERENCES tbl_wh_goods       (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "disc_value  INT(3)  NOT NULL," +
                            "UNIQUE (iddiscount,idgoods)" +
                            ");";
                    break;
                }
                case "tbl_dsc_equipment": {
                    // Link table between discounts and equipment rows from tbl_eq_equipment; the
                    // pair is unique and the table has no other data columns.
                    result = "CREATE TABLE " + table +
                            " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "iddiscount  INTEGER NOT NULL REFERENCES tbl_dsc_discount   (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idequipment INTEGER NOT NULL REFERENCES tbl_eq_equipment (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "UNIQUE (iddiscount,idequipment)" +
                            ");";
                    break;
                }
                case "tbl_dsc_oper": {
                    // Records which discount and card number applied to an operation from
                    // tbl_wh_oper, with at most one row per operation and discount pair.
                    result = "CREATE TABLE " + table +
                            " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idoper       INTEGER      NOT NULL REFERENCES tbl_wh_oper        (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "iddiscount   INTEGER      NOT NULL REFERENCES tbl_dsc_discount (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "card_number  VARCHAR (20) NOT NULL," +
                            "UNIQUE (idoper,iddiscount)" +
                            ");";
                    break;
                }
                default: {
                    throw new Exception("Неизвестная таблица:" + table);
                }
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Обработчики взаимосвязи таблиц модуля БД.
         *
         * @return Ключевые поля и отслеживаемые поля таблицы в виде "ключи;поля"
         */
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {
            // Returns a string of the form "keys;columns" that names each table's identifying
            // columns and the columns whose changes are tracked.
            final String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result = "";
            String cmd_tr_id = "",
                    cmd_tr_update_cols = "";
            // Key columns match each table's primary key or its composite UNIQUE constraint, so
            // link tables without an id are still identified by their pair.
            switch (table) {
                case "tbl_dsc_discount": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "ext_code,idprice,name,active,disc_value,card_num_start,card_num_end,date_from,typediscount";
                    break;
                }
                case "tbl_dsc_rule": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "iddiscount,rulefor,action_rule,ruletype,rulevalue,disc_value";
                    break;
                }
                case "tbl_dsc_card": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "ext_code,iddiscount,card_number,active,phone,email,floor,birth";
                    break;
                }
                case "tbl_dsc_goods": {
                    cmd_tr_id = "iddiscount,idgoods";
                    cmd_tr_update_cols = "disc_value";
                    break;
                }
                case "tbl_dsc_equipment": {
                    cmd_tr_id = "iddiscount,idequipment";
                    // In this table the tracked columns are the same as the key columns, because
                    // the table has no other data columns.
                    cmd_tr_update_cols = "iddiscount,idequipment";
                    break;
                }
                case "tbl_dsc_oper": {
                    cmd_tr_id = "idoper,iddiscount";
                    cmd_tr_update_cols = "card_number";
                    break;
                }
                default: {
                    throw new Exception("Неизвестная таблица:" + table);
                }
            }
            // The string is built only when key columns are set. If the tracked list is empty, the
            // result ends at the semicolon; otherwise "deleted" is always added. Example:
            // tbl_dsc_goods gives "iddiscount,idgoods;disc_value,deleted".
            if (!cmd_tr_id.equals("")) {
                result = cmd_tr_id + ";";
                if(!cmd_tr_update_cols.equals("")) {
                    result = result + cmd_tr_update_cols + "," + "deleted";
                }
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Заполнение данными по умолчанию таблицы модуля БД.
         */
        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
            final String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            // Only checks the table name: every known table falls through to an empty case, so no
            // rows are inserted, and any other name throws.
            switch (table) {
                case "tbl_dsc_discount":
                case "tbl_dsc_rule":
                case "tbl_dsc_card":
                case "tbl_dsc_goods":
                case "tbl_dsc_equipment":
                case "tbl_dsc_oper": {
                    break;
                }
                default: {
                    throw new Exception("Неизвестная таблица:" + table);
                }
            }
            Logger.I(nm, "Завершение метода");
        }
    }

    public static class mHtml extends InterAbstr.MyModuleHtml {
        private static final String nmHtml = nmMDisc+"mHtml.";

        // Массив страниц модуля
        private final InterAbstr.AbstrPage[] ArrPages = {
                new Pages.Start()
        };

        /**
         * Короткий код модуля.
         *
         * @return Короткий код модуля
         */
        @Override
        public String getCodeModule() {
            return ModuleCode;
        }

        /**
         * Наименование модуля.
         *
         * @return Наименование модуля
         */
        @Override
        public String getNameModule() {
            return ModuleName;
        }

        /**
         * Наличие меню для основного режима.
         *
         * @return Возвращает наличие меню для основного режима
         */
        @Override
        public boolean getHasMenuUser() {
            // True when at least one page is not a settings page; with only the Start page here,
            // this is true.
            return getPages() != null;
        }

        /**
         * Наличие меню для режима настроек.
         *
         * @return Возвращает наличие меню для режима настроек
         */
        @Override
        public boolean getHasMenuSett() {
            // Start reports getIsSettings() as false, so getPagesSett returns null and this is
            // false.
            return getPagesSett() != null;
        }


        /**
         * Страницы модуля для основного режима.
         *
         * @return Массив страниц или null, если их нет
         */
        @Override
        public InterAbstr.AbstrPage[] getPages() {
            // Builds the array in two passes: first count the non-settings pages to size it, then
            // fill it in array order. It returns null when the count is zero.
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if(!curr_page.getIsSettings()) {
                    page++;
                }
            }
            if (page > 0) {
                result_pages = new InterAbstr.AbstrPage[page];
            }
            // Counter restarts at -1 so the pre-increment writes the first match at index 0. When
            // no page matches, result_pages stays null, but the loop body never runs, so null is
            // never indexed.
            page = -1;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if(!curr_page.getIsSettings()) {
                    result_pages[++page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Страницы для модуля для меню настроек.
         *
         * @return Массив страниц или null, если их нет
         */
        @Override
        public InterAbstr.AbstrPage[] getPagesSett() {
            // Same two-pass count and fill as getPages, with the opposite filter: only pages that
            // report getIsSettings() as true.
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if(curr_page.getIsSettings()) {
                    page++;
                }
            }
            if (page > 0) {
                result_pages = new InterAbstr.AbstrPage[page];
            }
            page = -1;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if(curr_page.getIsSettings()) {
                    result_pages[++page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Принадлежность ресурса данному модулю.
         *
         * @param resource наименование ресурса
         * @return Принадлежит/Не принадлежит
         */
        @Override
        boolean ThisIsMyResource(String resource) {
            final String nm = nmHtml+"ThisIsMyResource";
            Logger.I(nm, "Старт метода");
            boolean result = false;
            try {
                // Exact string match against each page's resource, so only "/discount" belongs to
                // this module; a null resource never matches. A failure during the scan records an
                // Err result and returns false.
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
         * Получить HTML страницы модуля.
         *
         * @param resource Наименование ресурса
         * @param arr_par  Список аргументов ключ/значение
         * @return Строка HTML
         */
        @Override
        String getHtml(final String resource, final HashMap<String, String> arr_par) {
            final String nm = nmHtml+"getHtml";
            Logger.I(nm, "Старт метода");
            // Result and redirect are reset on every call, so state from the previous request does
            // not leak. An unknown resource returns "" with an Ok result.
            setResult(MyVar.Result.Ok,"");
            setRedirect("");
            String result = "";
            try {
                for (InterAbstr.AbstrPage curr_page : ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        // The page first generates its HTML, then its output and result code are
                        // read; the result is copied into this module's result so the caller sees
                        // the page's status.
                        curr_page.generateHtml(resource, arr_par);
                        result = curr_page.getHtmlOut();
                        setResult(curr_page.getResultCode(), curr_page.getResultText());
                        break;
                    }
                }
            } catch (Exception ex) {
                // Any exception from the page turns into an Err result with the exception message,
                // and the method returns whatever HTML was set before the failure, normally "".
                setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        private static class Pages {

        /**
         * Home page of the module, shown in the normal (non-settings) mode; its resource is the
         * module code with a leading slash.
         */
        private static class Start extends InterAbstr.AbstrPage {
            private static final String nmM = "ModuleDiscount.mHtml.Start.";
            /**
             * В настройках?.
             *
             * @return Признак страницы настроек
             */
            @Override
            boolean getIsSettings() {
                return false;
            }

            /**
             * В менюшке показывать всегда?.
             *
             * @return Признак показа в пользовательском меню
             */
            @Override
            boolean getIsUserMenu() {
                return false;
            }

            /**
             * Evaluates to "/discount"; getHtml and ThisIsMyResource compare requested resources
             * against this value.
             */
            private final String my_resource = "/"+ModuleDiscount.ModuleCode;
            private static final String page_name = "Рабочий стол";
            private static final String page_title = "";

            /**
             * Установить изначальные значения.
             */
            @Override
            void setValueClear() {
            }

            /**
             * Установить изначальные значения.
             */
            @Override
            void setValueNew() {
            }
            /**
             * Свойство "Ресурс".
             *
             * @return Возвращает значение
             */
            @Override
            String getMyResource() {
                return my_resource;
            }

            /**
             * Свойство "Наименование".
             *
             * @return Возвращает значение
             */
            @Override
            String getName() {
                return page_name;
            }

            /**
             * Свойство "Наименование (H1)".
             *
             * @return Возвращает значение
             */
            @Override
            String getTitle() {
                return page_title;
            }

            /**
             * Свойство "Шаблон страницы".
             *
             * @return Возвращает значение
             */
            @Override
            String getPattern(String resource) {
                // Template is the form heading built from page_name, followed by an empty form
                // that posts back to the given resource. For "/discount" it contains <form
                // action="/discount" method="POST">.
                return MyHtml.GetPage.getNameForm(page_name)
                        + "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
                        + "</form>";
            }

            /**
             * Установить данные для заполнения формы.
             */
            @Override
            void setData() throws Exception {
            }

            /**
             * Запуск генерации страницы.
             *
             * @param resource Наименование ресурса
             * @param arr_par  Список аргументов ключ/значение
             */
            @Override
            void generateHtml(String resource, HashMap<String, String> arr_par) {
                // Log tag uses "<>" in place of a method name.
                final String nm = nmM + "<>";
                Logger.I(nm, "Старт метода");
                try {
                    // If setClear throws, the error is stored as an Err result, but output is
                    // still produced on the next step.
                    setClear();
                } catch (Exception ex) {
                    setResult(MyVar.Result.Err, ex.getMessage());
                    Logger.E(nm, ex.getMessage());
                }
                // Sets this page's output for the given resource; mHtml.getHtml reads it back
                // through getHtmlOut right after this method returns.
                setHtmlOut(resource);
                Logger.I(nm, "Завершение метода");
            }
        }
    }
    }
}
