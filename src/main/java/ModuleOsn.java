/*
 * Sets up the module with code osn as two nested parts: mDB supplies the SQL table definitions,
 * the key and column lists and the seed rows for four tbl_osn_ tables, and mHtml serves seven
 * pages by matching a request resource against each page's getMyResource. Each of mDB's three
 * methods takes one name from getTables and throws on any other name. For pages, getHtml passes
 * the request parameters to the matching page's generateHtml. That method reads the posted fields,
 * runs the button handler, puts display values into vals through setData and ends with setHtmlOut,
 * after which getHtml reads the page's HTML and result. The form field objects are static, so all
 * page instances share their values and those values carry over between requests.
 */
import com.sun.istack.NotNull;

import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Has only static members and nested classes; mDB and mHtml both return the name and code below,
 * so the two parts always report the same module.
 */
public class ModuleOsn
{
    /**
     * Line separator of the running platform, such as \r\n on Windows and \n on Linux; every HTML
     * template below joins its lines with it, so the markup's line endings depend on the host.
     */
    private static String CrLf = System.lineSeparator();
    /**
     * Prefix for the method names passed to Logger; the nested classes extend it, giving names
     * such as ModuleOsn.mDB.getTablesCreateCommand or ModuleOsn.mHtml.PageSettUser.btnSave.
     */
    private static final String nmMOsn = "ModuleOsn.";
    /**
     * Display name, returned by both getModuleName and getNameModule.
     */
    private static final String ModuleName = "Главная";
    /**
     * Besides being returned by getModuleCode and getCodeModule, this code forms the start page's
     * resource, so PageStart answers to /osn; changing it moves that page's address.
     */
    private static final String ModuleCode = "osn";
    /**
     * Implements InterAbstr.MyModuleDB. Each of its three per-table methods switches over the same
     * four names held in Tables and throws an Exception naming the table for anything else, so
     * adding a table to Tables also needs a case in all three switches.
     */
    public static class mDB implements InterAbstr.MyModuleDB
    {
        private static final String nmDB = nmMOsn + "mDB.";
        /**
         * Gives the tables in the order getTables returns them; getTables hands out this array
         * itself, not a copy.
         */
        private static final String[] Tables=new String[]
        {
                "tbl_osn_option",
                "tbl_osn_user",
                "tbl_osn_status",
                "tbl_osn_api_history"
        };
        public String getModuleName () {return ModuleName;}
        public String getModuleCode () {return ModuleCode;}
        public String[] getTables()    {return Tables;}
        /**
         * Returns the CREATE TABLE text for one of the four names. Every table gets integer
         * deleted and timestamp columns defaulting to 0, and deleted is the column
         * getTablesCreateTriggerCommand appends to every list. A null name makes the string switch
         * throw NullPointerException before any case is tried. An unknown name throws with
         * Неизвестная таблица: followed by the name. In both cases the closing log call is
         * skipped.
         */
        public String getTablesCreateCommand (@NotNull String table) throws Exception
        {
            // Reads the current method's name from a fresh stack trace, so nm becomes
            // ModuleOsn.mDB.getTablesCreateCommand without repeating the name as a literal;
            // renaming the method renames the log entries as well.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result;
            switch(table)
            {
                // Settings are keyed by name, which is UNIQUE and has no separate id, so a second
                // row with the same name fails to insert; values are kept as text of up to 250
                // characters even when numeric, such as '50'.
                case "tbl_osn_option": //тбл.настроек
                    result="CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "name   VARCHAR(50)  NOT NULL UNIQUE," +
                            "value  VARCHAR(250) NOT NULL" +
                            ");";
                    break;
                case "tbl_osn_user": //тбл.пользователей
                    // login is UNIQUE, pass holds up to 32 characters, and authdata is TEXT NOT
                    // NULL with no default, so every INSERT has to supply it, as the seed row does
                    // with ''.
                    result="CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "login             VARCHAR (50)  NOT NULL UNIQUE," +
                            "pass              VARCHAR (32)  NOT NULL," +
                            "available_modules VARCHAR (100) NOT NULL," +
                            "authdata          TEXT          NOT NULL" +
                            ");";
                    break;
                case "tbl_osn_status": //тбл.статусов
                    // UNIQUE (entity,code) allows the same code under different entities but only
                    // once per entity. The INT (1) flags default to 0, except api_available and
                    // show_list, which default to 1. color defaults to 'FFFFFF'.
                    result="CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "sys            INT (1)       NOT NULL DEFAULT (0)," +
                            "entity         VARCHAR (25)  NOT NULL," +
                            "code           VARCHAR (25)  NOT NULL," +
                            "name           VARCHAR (100) NOT NULL," +
                            "api_available  INT (1)       NOT NULL DEFAULT (1)," +
                            "close_edit     INT (1)       NOT NULL DEFAULT (0)," +
                            "show_list      INT (1)       NOT NULL DEFAULT (1)," +
                            "rest_reserve   INT (1)       NOT NULL DEFAULT (0)," +
                            "rest           INT (1)       NOT NULL DEFAULT (0)," +
                            "color          VARCHAR (6)   NOT NULL DEFAULT ('FFFFFF')," +
                            "is_default     INT (1)       NOT NULL DEFAULT (0)," +
                            "UNIQUE (entity,code)" +
                            ");";
                    break;
                case "tbl_osn_api_history": //тбл.история обращений к API облака
                    // date and time are stored as text of 10 and 8 characters; data_out and
                    // error_desc default to '', so an INSERT may leave them out, while data_in has
                    // no default and must be given.
                    result="CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "date              VARCHAR (10)  NOT NULL," +
                            "time              VARCHAR (8)   NOT NULL," +
                            "status            INT           NOT NULL DEFAULT (1)," +
                            "status_desc       VARCHAR (50)  NOT NULL," +
                            "status_color      INT           NOT NULL DEFAULT (0)," +
                            "guid_task         VARCHAR (36)  NOT NULL," +
                            "api_resource      VARCHAR (100) NOT NULL," +
                            "data_in           TEXT          NOT NULL," +
                            "data_out          TEXT          NOT NULL DEFAULT ('')," +
                            "error_desc        VARCHAR (100) NOT NULL DEFAULT ('')" +
                            ");";
                    break;
                // Reached for any name outside Tables; the Exception text has the name right after
                // the colon, for example Неизвестная таблица:tbl_x.
                default: throw new Exception("Неизвестная таблица:"+table);
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }
        /**
         * Returns the key column and the watched columns as one string: the key, a semicolon, then
         * the comma-separated list with deleted appended. For tbl_osn_option this gives
         * name;name,value,deleted, and for tbl_osn_api_history it gives id;date,time,deleted.
         * Unknown or null names fail as in getTablesCreateCommand.
         */
        public String getTablesCreateTriggerCommand (@NotNull String table) throws Exception
        {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            // Every case sets both cmd_tr_id and cmd_tr_update_cols to non-empty text, so for the
            // four known tables the result is never left as this initial ''.
            String result = "";
            String cmd_tr_id = "";
            String cmd_tr_update_cols = "";
            switch(table)
            {
                case "tbl_osn_option": //тбл.настроек
                    cmd_tr_id = "name";
                    cmd_tr_update_cols = "name,value";
                    break;
                case "tbl_osn_user": //тбл.пользователей
                    cmd_tr_id = "id";
                    // authdata is not in the users' list, and for the API history only date and
                    // time are listed, so changes to the other columns are outside the returned
                    // list.
                    cmd_tr_update_cols = "login,pass,available_modules";
                    break;
                case "tbl_osn_status": //тбл.статусов
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "sys,entity,code,name,api_available,close_edit,show_list,rest_reserve,rest,color,is_default";
                    break;
                case "tbl_osn_api_history": //тбл.история обращений к API облака
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "date,time";
                    break;
                default: throw new Exception("Неизвестная таблица:"+table);
            }
            // With an empty cmd_tr_id the method would return ''. A key with an empty column list
            // would give the key and a semicolon with nothing after it.
            if (!cmd_tr_id.equals(""))
            {
                result = cmd_tr_id + ";";
                // deleted is appended to every non-empty list, for example
                // id;login,pass,available_modules,deleted for tbl_osn_user.
                if (!cmd_tr_update_cols.equals("")) result = result + cmd_tr_update_cols + "," + "deleted";
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }
        /**
         * Seeds default rows for one table. Every insert here is guarded by a lookup, so a
         * database that already holds data keeps it, but the user case also resets authdata on
         * every call. tbl_osn_api_history gets no rows, and unknown names throw.
         */
        public void getTablesCreateInitialData (@NotNull String table) throws Exception
        {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            switch(table)
            {
                case "tbl_osn_option": //тбл.настроек
                    //начальные значения настроек
                    DB.SqlReader sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='HprintBarcode';");
                    // Each of the nine options follows this pattern: look the name up and run the
                    // INSERT only when sql.r.next() is false. Existing values, edited ones
                    // included, are therefore kept, and the UNIQUE name is not inserted a second
                    // time.
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('HprintBarcode','50');");
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='WprintBarcode';");
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('WprintBarcode','130');");
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='LabelprintBarcode';");
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('LabelprintBarcode','barcode');");
                    //под кем последний раз логинились
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='Login.LastUser';");
                    // Login.LastUser and PrinterBarcode start as '', while numeric options are
                    // stored as strings such as '130' or '30'.
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('Login.LastUser','');");
                    //версия структуры БД
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='verdb';");
                    // verdb is only inserted when missing and is not raised here, so an existing
                    // value stays as it is.
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('verdb','1');");
                    //фильтры выгрузки товаров
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='ProdUnloadFltrOn';");
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('ProdUnloadFltrOn','0');");
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='ProdUnloadFltrAmount';");
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('ProdUnloadFltrAmount','0');");
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='ProdUnloadFltrDoc';");
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('ProdUnloadFltrDoc','30');");
                    sql=new DB.SqlReader("SELECT name FROM tbl_osn_option WHERE name='PrinterBarcode';");
                    if (!sql.r.next()) DB.SqlExecut("INSERT INTO tbl_osn_option (name,value) VALUES ('PrinterBarcode','');");
                    break;
                case "tbl_osn_user": //тбл.пользователей
                    //первый пользователь - Админ, пароль пустой
                    sql=new DB.SqlReader("SELECT * FROM tbl_osn_user;");
                    if (!sql.r.next())
                    {
                        // Seeds one login with a fixed 32-character value in pass, '*' in
                        // available_modules and an empty authdata.
                        DB.SqlExecut("INSERT INTO tbl_osn_user (login,pass,available_modules,authdata) VALUES " +
                                "('Админ','d41d8cd98f00b204e9800998ecf8427e','*','');");
                    }
                    //Сбрасываем авторизацию пользователей
                    DB.SqlExecut("UPDATE tbl_osn_user SET authdata='' WHERE id>0;");
                    break;
                case "tbl_osn_status": //тбл.статусов
                    //создаём встроенные статусы
                    sql=new DB.SqlReader("SELECT * FROM "+table+";");
                    if (!sql.r.next()) {
                        // The column list fixes the order of the values in every row below: sys,
                        // entity, code, name, api_available, close_edit, show_list, rest_reserve,
                        // rest, color, is_default. For example, 'reserve' reads as sys 1,
                        // api_available 1, close_edit 1, show_list 1, rest_reserve 1, rest 0,
                        // color 008000, is_default 0.
                        String prefix = "INSERT INTO " + table +
                                " (sys,entity,code,name,api_available,close_edit,show_list,rest_reserve,rest,color,is_default) VALUES ";
                        // Twelve oper statuses. draft is the only one with api_available 0. draft,
                        // new and in_work are the only ones with close_edit 0, and new is the one
                        // with is_default 1. reserve alone has rest_reserve 1 and applied alone
                        // has rest 1. applied and close have show_list 0.
                        DB.SqlExecut(prefix + "(1,'oper','draft',     'Черновик',        0,0,1, 0,0,'DCDCDC',0);");
                        DB.SqlExecut(prefix + "(1,'oper','new',       'Новый',           1,0,1, 0,0,'FFFFFF',1);");
                        DB.SqlExecut(prefix + "(1,'oper','in_work',   'В работе',        1,0,1, 0,0,'FFD700',0);");
                        DB.SqlExecut(prefix + "(1,'oper','processing','На согласовании', 1,1,1, 0,0,'FFD700',0);");
                        DB.SqlExecut(prefix + "(1,'oper','sent',      'Отправлен',       1,1,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'oper','not_paid',  'Не оплачен',      1,1,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'oper','paid',      'Оплачен',         1,1,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'oper','processed', 'Обработан',       1,1,1, 0,0,'008000',0);");
                        DB.SqlExecut(prefix + "(1,'oper','filled',    'Заполненный',     1,1,1, 0,0,'008000',0);");
                        DB.SqlExecut(prefix + "(1,'oper','reserve',   'Резерв',          1,1,1, 1,0,'008000',0);");
                        DB.SqlExecut(prefix + "(1,'oper','applied',   'Проведённый',     1,1,0, 0,1,'C0C0C0',0);");
                        DB.SqlExecut(prefix + "(1,'oper','close',     'Закрытый',        1,1,0, 0,0,'C0C0C0',0);");

                        // Nine client_type rows, all with close_edit 0 and show_list 1; other is
                        // the single default.
                        DB.SqlExecut(prefix + "(1,'client_type','client',    'Клиент',    1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','buyer',     'Покупатель',1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','supplier',  'Поставщик', 1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','salesman',  'Продавец',  1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','payer',     'Плательщик',1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','recipient', 'Получатель',1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','other',     'Другое',    1,0,1, 0,0,'FFFFFF',1);");
                        DB.SqlExecut(prefix + "(1,'client_type','competitor','Конкурент', 1,0,1, 0,0,'FFFFFF',0);");
                        DB.SqlExecut(prefix + "(1,'client_type','partner',   'Партнер',   1,0,1, 0,0,'FFFFFF',0);");

                        // Three client statuses: active is the default, duty uses color FF0000,
                        // and not_active has show_list 0.
                        DB.SqlExecut(prefix + "(1,'client','active',    'Активный',      1,0,1, 0,0,'FFFFFF',1);");
                        DB.SqlExecut(prefix + "(1,'client','duty',      'Долг',          1,0,1, 0,0,'FF0000',0);");
                        DB.SqlExecut(prefix + "(1,'client','not_active','Не активный',   1,0,0, 0,0,'C0C0C0',0);");

                        // Two employee statuses: work is the default, and fired has show_list 0.
                        DB.SqlExecut(prefix + "(1,'employee','work', 'Работает',         1,0,1, 0,0,'FFFFFF',1);");
                        DB.SqlExecut(prefix + "(1,'employee','fired','Уволен',           1,0,0, 0,0,'FF0000',0);");
                    }
                    break;
                case "tbl_osn_api_history": //тбл.история обращений к API облака
                    // No seed rows; the case exists so that this table is accepted rather than
                    // reaching default and throwing.
                    break;
                default: throw new Exception("Неизвестная таблица:"+table);
            }
            Logger.I(nm, "Завершение метода");
        }

    }
    /**
     * Serves this module's pages. It keeps one object for each page class in ArrPages. getPages
     * and getPagesSett split them by getIsSettings, and ThisIsMyResource and getHtml both pick a
     * page by exact resource match.
     */
    public static class mHtml extends InterAbstr.MyModuleHtml
    {
        private static final String nmHtml = nmMOsn + "mHtml.";
        public String getCodeModule() {return ModuleCode;}
        public String getNameModule() {return ModuleName;}
        /**
         * Both flags rebuild a page array just to test it for null. With the pages below, getPages
         * holds PageStart and getPagesSett holds the other six, so both flags are true.
         */
        public boolean getHasMenuUser() {return getPages()!=null;}
        public boolean getHasMenuSett() {return getPagesSett()!=null;}
        /**
         * The array order sets the order of the arrays returned by getPages and getPagesSett, and
         * if two pages claimed one resource only the first would be used. Each mHtml gets its own
         * page objects, but the form fields declared in the page classes are static and so are
         * shared by all of them.
         */
        private final InterAbstr.AbstrPage[] ArrPages = new InterAbstr.AbstrPage[]
        {
                new Pages.PageStart(),
                new Pages.PageSettStart(),
                new Pages.PageSettIdentifier(),
                new Pages.PageSettUser(),
                new Pages.PageSettOptions(),
                new Pages.PageSettInfoDB(),
                new Pages.PageSettRequests()
        };
        /**
         * Works in two passes: the first counts pages whose getIsSettings is false and sizes the
         * array, and the second fills it in ArrPages order. With PageStart as the only such page,
         * the result has length 1. When no page qualifies it stays null, and the second loop then
         * writes nothing.
         */
        public InterAbstr.AbstrPage[] getPages()
        {
            InterAbstr.AbstrPage[] result_pages=null;
            int page=0;

            for (InterAbstr.AbstrPage curr_page : ArrPages) if (!curr_page.getIsSettings() )page++;
            if (page>0) result_pages = new InterAbstr.AbstrPage[page];

            // Restarts at -1 so that the increment inside the loop puts the first match at index
            // 0.
            page=-1;
            for (InterAbstr.AbstrPage curr_page : ArrPages)
            {
                if (!curr_page.getIsSettings())
                {
                    page++;
                    result_pages[page] = curr_page;
                }
            }
                return result_pages;
        }
        /**
         * Mirror of getPages for settings pages. Here it returns six pages in the order
         * PageSettStart, PageSettIdentifier, PageSettUser, PageSettOptions, PageSettInfoDB,
         * PageSettRequests, or null when no page is a settings page.
         */
        public InterAbstr.AbstrPage[] getPagesSett()
        {
            InterAbstr.AbstrPage[] result_pages=null;
            int page=0;

            for (InterAbstr.AbstrPage curr_page : ArrPages) if ( curr_page.getIsSettings() )page++;
            if (page>0) result_pages = new InterAbstr.AbstrPage[page];

            page=-1;
            for (InterAbstr.AbstrPage curr_page : ArrPages)
            {
                if ( curr_page.getIsSettings() )
                {
                    page++;
                    result_pages[page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Reports whether any page owns the resource by comparing with equals, so /settings/user
         * matches but /settings/user/ or a different letter case does not. An exception from a
         * page sets an Err result, and the method then returns whatever was found before it.
         */
        @Override
        boolean ThisIsMyResource (String resource)
        {
            String nm = nmHtml + "ThisIsMyResource";
            Logger.I(nm, "Старт метода");
            boolean result=false;
            try
            {
                for (InterAbstr.AbstrPage curr_page : ArrPages)
                {
                    if ( curr_page.getMyResource().equals(resource) )
                    {result=true;break;}
                }
            }
            catch(Exception ex){setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
            Logger.I(nm, "Завершение метода");
            return result;
        }
        /**
         * Resets the result to Ok and the redirect to '' before searching, so an error or redirect
         * from an earlier request does not carry over. When no page matches, the result stays Ok
         * and '' is returned. An exception records Err and also returns ''.
         */
        String getHtml(String resource, HashMap<String, String> arr_par)
        {
            String nm = nmHtml + "getHtml";
            Logger.I(nm, "Старт метода");
            setResult(MyVar.Result.Ok, "");
            setRedirect("");
            String result="";
            try
            {
                for (InterAbstr.AbstrPage curr_page : ArrPages)
                {
                    if (curr_page.getMyResource().equals(resource))
                    {
                        // Every page's generateHtml calls setHtmlOut after its catch block, so
                        // getHtmlOut has output even when the page recorded an error.
                        curr_page.generateHtml(resource,arr_par);
                        result = curr_page.getHtmlOut();
                        // Copying the page's code and text makes them this module's result,
                        // replacing the Ok set at the start.
                        setResult(curr_page.getResultCode(), curr_page.getResultText());
                        break;
                    }
                }
            }
            catch(Exception ex){setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Holds the page classes. Each one supplies its resource, menu name and title, an HTML
         * template from getPattern, and generateHtml. In every page, generateHtml calls setClear
         * first inside the try and setHtmlOut last, outside it.
         */
        private static class Pages
        {
            //START
            private static class PageStart extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageStart.";
                /**
                 * The only page whose getIsSettings is false, so getPages returns just this page.
                 */
                boolean getIsSettings(){return false;}
                boolean getIsUserMenu(){return false;}
                /**
                 * Built from ModuleCode, giving /osn; the settings pages use fixed paths under
                 * /settings instead.
                 */
                private final String my_resource="/"+ModuleCode;
                private static final String page_name="Рабочий стол";
                private static final String page_title="";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}
                /**
                 * An empty POST form that posts back to the same resource, under the page heading
                 * from getNameForm.
                 */
                String getPattern(String resource)
                {   return MyHtml.GetPage.getNameForm(page_name) +
                        "<form action=\"" + resource + "\" method=\"POST\">"+CrLf+
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    // generateHtml logs under the class prefix plus <> rather than its own name,
                    // giving ModuleOsn.mHtml.PageStart.<>; the other pages follow the same scheme.
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    // Runs after the catch, so the page is still rendered when setClear fails; the
                    // error is then reported only through setResult.
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                /**
                 * The page has no fields, so clearing, new-record setup and data loading have
                 * nothing to do.
                 */
                void setValueClear()  {}
                void setValueNew()    {}
                void setData() throws Exception {}
            }

            //SettStart
            private static class PageSettStart extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageSettStart.";
                /**
                 * Counted by getPagesSett like the other settings pages, but unlike them its
                 * getIsUserMenu is false.
                 */
                boolean getIsSettings(){return true;}
                boolean getIsUserMenu(){return false;}
                /**
                 * Matching is exact, so this entry page does not also answer for /settings/user or
                 * the other sub-paths.
                 */
                private final String my_resource="/settings";
                private static final String page_name="Настройки";
                private static final String page_title="";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}
                public String getPattern(String resource)
                {   return MyHtml.GetPage.getNameForm(page_name)+
                        "<form action=\""+ resource +"\" method=\"POST\">"+CrLf+
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                void setValueClear()  {}
                void setValueNew()    {}
                void setData() throws Exception {}
            }

            //Настройки-ПОЛЬЗОВАТЕЛИ
            private static class PageSettUser extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageSettUser.";
                boolean getIsSettings(){return true;}
                boolean getIsUserMenu(){return true;}
                private final String my_resource="/settings/user";
                private static final String page_name="Пользователи";
                private static final String page_title="";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}

                /**
                 * Static, so the selected user id stays in this object between requests until the
                 * next request sets it. btnSelect treats 0 as a request for a new record, and
                 * generateHtml treats -1 as no selection.
                 */
                private static final MyVar.HTML.VarSel SELECT_USERS             = new MyVar.HTML.VarSel("users","Пользователи:",-1,0,"- Создать пользователя -");
                private static final MyVar.HTML.VarStr USER_LOGIN               = new MyVar.HTML.VarStr("user_login","Логин:",50,"","Новый пользователь");
                private static final MyVar.HTML.VarStr USER_PASS                = new MyVar.HTML.VarStr("user_pass","Новый пароль:",50,"","");
                private static final MyVar.HTML.VarStr USER_MODULES             = new MyVar.HTML.VarStr("user_available_modules","Используемые модули:",50,"","*");

                /**
                 * The hidden AUTHDATA input repeats the value copied into vals at the start of
                 * generateHtml, so it travels with every post of this form. The password input is
                 * always rendered empty, since USER_PASS.XXX is not placed in the template. The
                 * three submit buttons share one form, and generateHtml tells them apart by which
                 * button name is present.
                 */
                public String getPattern(String resource)
                {   return MyHtml.GetPage.getNameForm(page_name) +
                        "<form action=\"" + resource + "\" method=\"POST\">"+CrLf+
                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
                        "\t<select size=\"5\" name=\""+SELECT_USERS.NameHtml+"\">" + SELECT_USERS.XXX + "</select>"+CrLf+
                        "\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf+
                        ""+CrLf+
                        "\t<table>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+USER_LOGIN.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input name=\""+USER_LOGIN.NameHtml+"\" type=\"text\" value=\""+USER_LOGIN.XXX+"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+USER_PASS.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input name=\""+USER_PASS.NameHtml+"\" type=\"password\" value=\"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+USER_MODULES.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input name=\""+USER_MODULES.NameHtml+"\" type=\"text\" value=\""+USER_MODULES.XXX+"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t</table>"+CrLf+
                        "\t"+CrLf+
                        "\t<br>"+CrLf+
                        "\t<input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+CrLf+
                        "\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\"   type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" />"+CrLf+
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        // Copies the posted AUTHDATA value into vals under the key the template
                        // uses, so the next form posts it back.
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        // Read on every request, before any button is handled, because btnSelect,
                        // btnDelete and btnSave all work from the selected id.
                        SELECT_USERS.setValue(General.parseInt( arr_par.get(SELECT_USERS.NameHtml) ));
                        // A button counts as pressed when its name is present at all, whatever its
                        // value; the if-else chain below handles at most one, in the order select,
                        // delete, save.
                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null;
                        boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null;
                        boolean btn_save   = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null;

                        //Обработка кнопок
                        if (btn_select) //кнопка "Выбрать"
                        {
                            Logger.I(nm, "Нажата кнопка выбора");
                            btnSelect();
                        }
                        else if (btn_delete) //кнопка "Удалить"
                        {
                            Logger.I(nm, "Нажата кнопка удаления");
                            btnDelete();
                        }
                        else if (btn_save) //кнопка "Сохранить"
                        {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            // The three fields are decoded from the request only for Save; after
                            // Select or Delete they keep what the static objects held or what
                            // btnSelect loaded.
                            USER_LOGIN.setValueUrlDecode(arr_par.get(USER_LOGIN.NameHtml));
                            USER_PASS.setValueUrlDecode(arr_par.get(USER_PASS.NameHtml));
                            USER_MODULES.setValueUrlDecode(arr_par.get(USER_MODULES.NameHtml));
                            btnSave();
                        }
                        //дополнительная обработка
                        if (btn_delete || btn_save) //кнопка "Удалить" or "Сохранить"
                        {
                            if (SELECT_USERS.getValue()==-1) setResult(MyVar.Result.Msg,"Выберите пользователя");
                            //после нажатия кнопок, очищаем поля (кроме выбора пользователей)
                            setValueClear();
                        }

                        //Готовим данные
                        Logger.I(nm, "Подготовка данных");
                        // Runs whether or not a button was pressed, so the list and fields are
                        // rebuilt on every request; an exception in any earlier step skips it.
                        setData();

                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                /**
                 * Clears the three edit fields but not SELECT_USERS.
                 */
                void setValueClear()
                {
                    USER_LOGIN.setValueClear();
                    USER_PASS.setValueClear();
                    USER_MODULES.setValueClear();
                }
                /**
                 * Puts each field into its new-record state; btnSelect calls it when the selection
                 * is 0.
                 */
                void setValueNew()
                {
                    USER_LOGIN.setValueNew();
                    USER_PASS.setValueNew();
                    USER_MODULES.setValueNew();
                }
                void setData() throws Exception
                {
                    //Наполняем данные
                    vals.put(SELECT_USERS.XXX,MyHtml.Html.Select.Users(SELECT_USERS.getValue(),SELECT_USERS.getName0()));
                    vals.put(USER_LOGIN.XXX,General.HTMLReplace(USER_LOGIN.getValueXXX()));
                    vals.put(USER_PASS.XXX,USER_PASS.getValueXXX());
                    vals.put(USER_MODULES.XXX,USER_MODULES.getValueXXX());
                }

                //методы
                private void btnSelect()
                {
                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        int iduser=SELECT_USERS.getValue();
                        if (iduser==0)
                        {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        }
                        else if (iduser>0)
                        {
                            DB.Osn.User.GetData row = new DB.Osn.User.GetData(iduser);
                            if (row.getResultCode()==MyVar.Result.Ok)
                            {
                                USER_LOGIN.setValue(row.rowLogin);
                                USER_PASS.setValue("");
                                USER_MODULES.setValue(row.rowAvailableModules);
                            }
                            else setResult(row.getResultCode(),row.getResultText());
                        }
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    Logger.I(nm, "Завершение метода");
                }
                /**
                 * An empty login stops here with a message and no write. Otherwise the selected id
                 * and the three field values go to DB.Osn.User.SetData, and only a result other
                 * than Ok is copied to the page.
                 */
                private void btnSave()
                {
                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        //переданы верные параметры
                        if (USER_LOGIN.getValue().equals("")) setResult(MyVar.Result.Msg,"Поле логин не может быть пустым!");
                        else
                        {
                            int iduser=SELECT_USERS.getValue();
                            String login=USER_LOGIN.getValue();
                            String pass=USER_PASS.getValue();
                            String available_modules=USER_MODULES.getValue();
                            DB.Osn.User.SetData row = new DB.Osn.User.SetData(iduser,login,pass,available_modules);
                            if (row.getResultCode()!=MyVar.Result.Ok) setResult(row.getResultCode(),row.getResultText());
                        }
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    Logger.I(nm, "Завершение метода");
                }
                /**
                 * Deletes the selected user by id. A failure whose message contains
                 * SQLITE_CONSTRAINT becomes the Msg telling the user that other records use this
                 * one. Any other failure is rethrown as a new Exception with the same message, and
                 * the outer catch records Err and logs it.
                 */
                private void btnDelete()
                {
                    String nm = nmM + "btnDelete";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        try
                        {
                            DB.Osn.User.Delete(SELECT_USERS.getValue());
                        }
                        catch (Exception ee)
                        {
                            //нарушение целостности данных: запись используется другими записями
                            if (ee.getMessage().contains("SQLITE_CONSTRAINT"))
                                    setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
                            else throw new Exception(ee.getMessage());
                        }
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    Logger.I(nm, "Завершение метода");
                }
            }

            //Настройки-ПАРАМЕТРЫ ПОДКЛЮЧЕНИЯ ИД
            private static class PageSettIdentifier extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageSettIdentifier.";
                boolean getIsSettings(){return true;}
                boolean getIsUserMenu(){return true;}
                private final String my_resource="/settings/identifier";
                private static final String page_name="Идентификаторы";
                private static final String page_title="Идентификатор программы. Используется для подключения к внешним товароучётным системам.";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}

                /**
                 * The template fills the password input's value attribute from this field, so the
                 * saved key stays in the form and is posted again with Select or Save.
                 */
                private static final MyVar.HTML.VarStr OPT_APIKEY_CLIENT        = new MyVar.HTML.VarStr("apikey_client","Ключ клиента:",256,"","");
                private static final MyVar.HTML.VarSelStr SELECT_POINTS         = new MyVar.HTML.VarSelStr("points","Торговая точка:",null,null,null);
                /**
                 * Read-only in the form: it changes only when the select button copies
                 * SELECT_POINTS' value into it, when the posted value is read back, or when the
                 * stored identifier is loaded.
                 */
                private static final MyVar.HTML.VarStr OPT_IDENTIFIER_POINT     = new MyVar.HTML.VarStr("identifier_point","Идентификатор торговой точки:",36,"","");
                private static final MyVar.HTML.VarSel SELECT_EQ_SECTIONS = new MyVar.HTML.VarSel("eq_sections","Помещение(цены) и секция(остатки):",-1,0,null);

                /**
                 * The point list sits next to the select button, and pressing that button posts
                 * every field of the form; this is why generateHtml reads all four fields for
                 * Select as well as for Save.
                 */
                String getPattern(String resource)
                {   return
                        MyHtml.GetPage.getNameForm(page_name)+
                        "<form action=\""+resource+"\" method=\"POST\">"+CrLf+
                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
                        ""+CrLf+
                        "\t<br>"+CrLf+
                        "\t<table>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td align=\"center\" colspan=2><b>Для активации возможности использования расширенного<br>функционала программы и/или включения обмена с внешней"+
                        "<br>товароучётной программой необходимо указать идентификатор клиента<br>(его можно скопировать в <a href=\""+"http://clients.vendor.example/client.php?type=main"+"\" target=\"_blank\">личном кабинете клиента Бета-Торга</a>)</b></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td colspan=2><br></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+OPT_APIKEY_CLIENT.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input size=\"36\" name=\""+OPT_APIKEY_CLIENT.NameHtml+"\" type=\"password\" value=\""+OPT_APIKEY_CLIENT.XXX+"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td colspan=2><br></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td align=\"center\" colspan=2><b>Для активации обмена с внешней товароучётной программой нужно<br>указать идентификатор торговой точки, к которой нужно привязать эту программу</b></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td colspan=2><br></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+SELECT_POINTS.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><select size=\"1\" name=\""+SELECT_POINTS.NameHtml+"\">" + SELECT_POINTS.XXX + "</select><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+OPT_IDENTIFIER_POINT.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input size=\"36\" name=\""+OPT_IDENTIFIER_POINT.NameHtml+"\" type=\"text\" value=\""+OPT_IDENTIFIER_POINT.XXX+"\" readonly /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td colspan=2><br></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td align=\"center\" colspan=2><b>Для работы с внешней товароучётной системой необходимо указать<br>помещение и секцию для загрузки цен и остатков</b></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td colspan=2><br></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+SELECT_EQ_SECTIONS.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><select size=\"1\" name=\""+SELECT_EQ_SECTIONS.NameHtml+"\">" + SELECT_EQ_SECTIONS.XXX + "</select></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t</table>"+CrLf+
                        ""+CrLf+
                        "\t<br>"+CrLf+
                        "\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\"   type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" />\t"+CrLf+
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        boolean btn_select_point = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null;
                        boolean btn_save         = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null;
                        // Both buttons post the whole form, so all four fields are taken from the
                        // request for either one. SELECT_POINTS is set raw, the key and identifier
                        // are URL-decoded, and the section is parsed as an int.
                        if (btn_save || btn_select_point)
                        {
                            OPT_APIKEY_CLIENT.setValueUrlDecode(arr_par.get(OPT_APIKEY_CLIENT.NameHtml));
                            SELECT_POINTS.setValue(arr_par.get(SELECT_POINTS.NameHtml));
                            OPT_IDENTIFIER_POINT.setValueUrlDecode(arr_par.get(OPT_IDENTIFIER_POINT.NameHtml));
                            SELECT_EQ_SECTIONS.setValue(General.parseInt(arr_par.get(SELECT_EQ_SECTIONS.NameHtml)));
                        }

                        //Обработка кнопок
                        if (btn_select_point) //кнопка "Выбрать"
                        {
                            Logger.I(nm, "Нажата кнопка выбора торг.точки");
                            // Select only copies the chosen point into the identifier field;
                            // nothing is stored until Save, so leaving the page drops the choice.
                            OPT_IDENTIFIER_POINT.setValue(SELECT_POINTS.getValue());
                        }
                        else if (btn_save) //кнопка "Сохранить"
                        {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            btnSave();
                        }
                        else
                        {
                            // A plain visit, with neither button, loads the three stored values
                            // from MyCloud.Info, so the form starts from what was last saved.
                            OPT_APIKEY_CLIENT.setValue(MyCloud.Info.GetApiKeyClient());
                            OPT_IDENTIFIER_POINT.setValue(MyCloud.Info.GetIdentifierPoint());
                            SELECT_EQ_SECTIONS.setValue(MyCloud.Info.GetIdSection());
                        }

                        //Готовим данные
                        Logger.I(nm, "Подготовка данных");
                        setData();

                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                /**
                 * The point list is built from the identifier field's value, not from
                 * SELECT_POINTS, so after Select or a plain load the list is rendered against the
                 * identifier now shown. Sections receives the chosen section id together with -1
                 * and '-'.
                 */
                void setData() throws Exception
                {
                    vals.put(OPT_APIKEY_CLIENT.XXX,General.HTMLReplace(OPT_APIKEY_CLIENT.getValueXXX()));
                    vals.put(SELECT_POINTS.XXX,MyHtml.Html.Select.Points(OPT_IDENTIFIER_POINT.getValueXXX(),""));
                    vals.put(OPT_IDENTIFIER_POINT.XXX,General.HTMLReplace(OPT_IDENTIFIER_POINT.getValueXXX()));
                    vals.put(SELECT_EQ_SECTIONS.XXX,MyHtml.Html.Select.Sections(SELECT_EQ_SECTIONS.getValue(),-1,"-"));
                }
                void setValueClear()  {}
                void setValueNew()    {}

                //методы
                private void btnSave()
                {
                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");
                    String apikey_client = OPT_APIKEY_CLIENT.getValue();
                    String identifier_point = OPT_IDENTIFIER_POINT.getValue();
                    int idsection = SELECT_EQ_SECTIONS.getValue();

                    //сохраняем OPT_APIKEY_CLIENT
                    MyCloud.Info.SetApiKeyClient(apikey_client);
                    //сохраняем OPT_IDENTIFIER_POINT
                    MyCloud.Info.SetIdentifierPoint(identifier_point);
                    //сохраняем SELECT_EQ_SECTIONS
                    MyCloud.Info.SetIdSection(idsection);

                    //применяем новые параметры подключения
                    (new MyCloud.Start()).start();

                    Logger.I(nm, "Завершение метода");
                }

            }

            //Настройки-СИСТЕМНЫЕ
            private static class PageSettOptions extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageSettOptions.";
                boolean getIsSettings(){return true;}
                boolean getIsUserMenu(){return true;}
                private final String my_resource="/settings/option";
                private static final String page_name="Системные";
                private static final String page_title="";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}

                /**
                 * Holds the option name picked in the list and is read on every request; '' means
                 * nothing was picked, which generateHtml reports after Save.
                 */
                private static final MyVar.HTML.VarSelStr SELECT_OPTIONS        = new MyVar.HTML.VarSelStr("options","Опции:","","",null);
                /**
                 * Readonly in the template, so its value comes from btnSelect copying the picked
                 * name and is then posted back with Save; btnSave writes under whatever name this
                 * field carries.
                 */
                private static final MyVar.HTML.VarStr OPT_NAME                 = new MyVar.HTML.VarStr("option","Опция:",50,"",null);
                private static final MyVar.HTML.VarStr OPT_VALUE                = new MyVar.HTML.VarStr("value","Значение:",250,"",null);

                public String getPattern(String resource)
                {   return
                        MyHtml.GetPage.getNameForm(page_name)+
                        "<form action=\""+resource+"\" method=\"POST\">"+CrLf+
                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
                        "\t<select size=\"10\" name=\""+SELECT_OPTIONS.NameHtml+"\">" + SELECT_OPTIONS.XXX + "</select>"+CrLf+
                        "\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf+
                        ""+CrLf+
                        "\t<table>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+OPT_NAME.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input name=\""+OPT_NAME.NameHtml+"\" type=\"text\" readonly value=\""+OPT_NAME.XXX+"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t\t<tr>"+CrLf+
                        "\t\t\t<td>"+OPT_VALUE.NameUser+"</td>"+CrLf+
                        "\t\t\t<td><input name=\""+OPT_VALUE.NameHtml+"\" type=\"text\" value=\""+OPT_VALUE.XXX+"\" /></td>"+CrLf+
                        "\t\t</tr>"+CrLf+
                        "\t</table>"+CrLf+
                        ""+CrLf+
                        "\t<br>"+CrLf+
                        "\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\"   type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" />\t"+CrLf+
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        // The list selection is read on every request, but the name and value
                        // fields only for Save, so Select works from the list alone.
                        SELECT_OPTIONS.setValue(arr_par.get(SELECT_OPTIONS.NameHtml));
                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null;
                        boolean btn_save   = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null;
                        if (btn_save)
                        {
                            OPT_NAME.setValueUrlDecode(arr_par.get(OPT_NAME.NameHtml));
                            OPT_VALUE.setValueUrlDecode(arr_par.get(OPT_VALUE.NameHtml));
                        }

                        //Обработка кнопок
                        if (btn_select) //кнопка "Выбрать"
                        {
                            Logger.I(nm, "Нажата кнопка выбора");
                            btnSelect();
                        }
                        else if (btn_save) //кнопка "Сохранить"
                        {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            btnSave();
                        }
                        //дополнительная обработка
                        if (btn_save) //кнопка "Сохранить"
                        {
                            if (SELECT_OPTIONS.getValue().equals("")) setResult(MyVar.Result.Msg,"Выберите опцию");
                            //после нажатия кнопок, очищаем поля (кроме выбора опции)
                            setValueClear();
                        }

                        //Готовим данные
                        Logger.I(nm, "Подготовка данных");
                        setData();

                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                void setValueClear()
                {
                    OPT_NAME.setValueClear();
                    OPT_VALUE.setValueClear();
                }
                void setValueNew()
                {
                    OPT_NAME.setValueNew();
                    OPT_VALUE.setValueNew();
                }
                /**
                 * The options list is built with the current selection passed in; name and value
                 * both go through General.HTMLReplace before being put into vals.
                 */
                void setData() throws Exception
                {
                    //Наполняем данные
                    vals.put(SELECT_OPTIONS.XXX,MyHtml.Html.Select.Options(SELECT_OPTIONS.getValue()));
                    vals.put(OPT_NAME.XXX,General.HTMLReplace(OPT_NAME.getValueXXX()));
                    vals.put(OPT_VALUE.XXX,General.HTMLReplace(OPT_VALUE.getValueXXX()));
                }

                //методы
                private void btnSelect()
                {
                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        String option=SELECT_OPTIONS.getValue();
                        DB.Osn.Option.GetData row = new DB.Osn.Option.GetData(option,"");
                        if (row.getResultCode()==MyVar.Result.Ok)
                        {
                            OPT_NAME.setValue(option);
                            OPT_VALUE.setValue(row.rowValue);
                        }
                        else setResult(row.getResultCode(),row.getResultText());
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    Logger.I(nm, "Завершение метода");
                }
                /**
                 * Takes the name from the readonly field rather than from the list, so Save
                 * without an earlier Select leaves the name empty; a non-Ok result from SetData is
                 * copied to the page.
                 */
                private void btnSave()
                {
                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                            String option=OPT_NAME.getValue();
                            String value=OPT_VALUE.getValue();
                            //без выбранной опции не сохраняем: SetData добавил бы опцию без имени
                            if (!option.equals(""))
                            {
                                DB.Osn.Option.SetData row = new DB.Osn.Option.SetData(option,value);
                                if (row.getResultCode()!=MyVar.Result.Ok) setResult(row.getResultCode(),row.getResultText());
                            }
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    Logger.I(nm, "Завершение метода");
                }
            }

            //информация по БД
            private static class PageSettInfoDB extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageSettInfoDB.";
                boolean getIsSettings(){return true;}
                boolean getIsUserMenu(){return true;}
                private final String my_resource="/settings/dbinfo";
                private static final String page_name="База данных";
                private static final String page_title="Информация о записях базы данных";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}

                /**
                 * A field with empty names, used only to carry the generated table rows from
                 * generateHtml to setData; the form has no input for it.
                 */
                private static final MyVar.HTML.VarStr INFO_VALUE         = new MyVar.HTML.VarStr("","",0,"","");

                /**
                 * Rows built in generateHtml are placed after a header row of three cells: table,
                 * records, deleted.
                 */
                public String getPattern(String resource)
                {   return
                        MyHtml.GetPage.getNameForm(page_name)+
                        "<form action=\""+resource+"\" method=\"POST\">"+CrLf+
                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
                        ""+CrLf+
                        "\t<table cellpadding=5>"+CrLf +
                        "\t\t<tr><td>Таблица</td><td>Записей</td><td>Удалённых</td></tr>"+CrLf +
                        "\t\t"+INFO_VALUE.XXX+CrLf +
                        "\t</table>"+CrLf +
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();

                        // Builds seven rows, one per table, each needing two DB.Osn.Info.CountRecs
                        // calls: false for the records column and true for the deleted column, so
                        // every page load makes fourteen counting calls. The tables counted are
                        // not created by this module, and the second argument names a column for
                        // each one, for example clientregid for tbl_eg_client.
                        String tmp="";
                        //контрагенты
                        tmp=tmp+"<tr><td><b>Контрагенты</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_client","id",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_client","id",true)+"</td></tr>";
                        //ЕГАИС-контрагенты
                        tmp=tmp+"<tr><td><b>ЕГАИС-Контрагенты</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_eg_client","clientregid",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_eg_client","clientregid",true)+"</td></tr>";
                        //номенклатура
                        tmp=tmp+"<tr><td><b>Товары</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_goods","id",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_goods","id",true)+"</td></tr>";
                        //штрих-коды
                        tmp=tmp+"<tr><td><b>Штрих-коды</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_goods_barcode","idgoods",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_goods_barcode","idgoods",true)+"</td></tr>";
                        //егаис продукция
                        tmp=tmp+"<tr><td><b>ЕГАИС-Товары</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_eg_product","alccode",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_eg_product","alccode",true)+"</td></tr>";
                        //сотрудники
                        tmp=tmp+"<tr><td><b>Сотрудники</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_employee","id",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_wh_employee","id",true)+"</td></tr>";
                        //кассиры
                        tmp=tmp+"<tr><td><b>Кассиры</b></td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_rtl_cashier","id",false)+"</td><td style=\"text-align:center;\">"+DB.Osn.Info.CountRecs("tbl_rtl_cashier","id",true)+"</td></tr>";

                        // Stored in the static field first and copied into vals by setData; if any
                        // count throws, neither step runs for this request.
                        INFO_VALUE.setValue(tmp);

                        //Готовим данные
                        Logger.I(nm, "Подготовка данных");
                        setData();
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                void setValueClear()  {}
                void setValueNew()    {}
                void setData() throws Exception
                {
                    //Наполняем данные
                    vals.put(INFO_VALUE.XXX, INFO_VALUE.getValueXXX() );
                }
            }

            //Настройки-ИСТОРИЯ ЗАПРОСОВ
            private static class PageSettRequests extends InterAbstr.AbstrPage
            {
                private static final String nmM = nmHtml + "PageSettRequests.";
                boolean getIsSettings(){return true;}
                boolean getIsUserMenu(){return true;}
                private final String my_resource="/settings/requests";
                private static final String page_name="История запросов";
                private static final String page_title="История запросов с Бета-облаком";
                String getMyResource(){return my_resource;}
                String getName(){return page_name;}
                String getTitle(){return page_title;}

                /**
                 * Carries the rendered history rows from getData to setData, in the same way
                 * INFO_VALUE does for the database page.
                 */
                private static final MyVar.HTML.VarStr REQUESTS         = new MyVar.HTML.VarStr("","",0,"","");

                /**
                 * Eight header cells. getData has to produce cells in the same order: date, time,
                 * type, status, data type, record count, error, external id.
                 */
                public String getPattern(String resource)
                {
                    String c="style=\"text-align: center;\"";
                    return
                        MyHtml.GetPage.getNameForm(page_name)+
                        "<form action=\""+resource+"\" method=\"POST\">"+CrLf+
                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
                        ""+CrLf+
                        "\t<table cellpadding=5>"+CrLf +
                        "\t\t<tr>"+CrLf +
                        "\t\t\t<td "+c+"><b>Дата</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Время</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Тип</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Статус</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Тип данных</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Кол-во записей</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Ошибка</b></td>"+CrLf +
                        "\t\t\t<td "+c+"><b>Внешн.Ид</b></td>"+CrLf +
                        "\t\t</tr>"+CrLf +
                        "\t\t"+REQUESTS.XXX+CrLf +
                        "\t</table>"+CrLf +
                        "</form>";
                }

                //обработка
                void generateHtml(String resource, HashMap<String, String> arr_par)
                {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        // getData has to run before setData, since setData copies REQUESTS' value.
                        // If getData fails it records Err itself, and setData still runs.
                        getData();

                        //Готовим данные
                        Logger.I(nm, "Подготовка данных");
                        setData();
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }
                void setValueClear()  {}
                void setValueNew()    {}
                void setData() throws Exception
                {
                    //Наполняем данные
                    vals.put(REQUESTS.XXX, REQUESTS.getValueXXX());
                }

                //методы
                private void getData()
                {
                    String nm = nmM + "getData";
                    Logger.I(nm, "Старт метода");
                    try
                    {
                        String c="style=\"text-align: center;color: black;\"";
                        // Placeholders are plain words replaced with String.replace, which
                        // replaces every occurrence. None of the nine tokens contains another, and
                        // none appears in the style text, so the order of the replacements does
                        // not matter. A renamed token that did occur elsewhere in the template
                        // would be replaced there too.
                        String pattern =
                                "\t\t<tr style=\"background-color: colorXXX;\">"+CrLf +
                                    "\t\t\t<td "+c+">date</td>"+CrLf +
                                    "\t\t\t<td "+c+">time</td>"+CrLf +
                                    "\t\t\t<td "+c+">type_desc</td>"+CrLf +
                                    "\t\t\t<td "+c+">status_desc</td>"+CrLf +
                                    "\t\t\t<td "+c+">type_data_request</td>"+CrLf +
                                    "\t\t\t<td "+c+">records_amount</td>"+CrLf +
                                    "\t\t\t<td "+c+">error_desc</td>"+CrLf +
                                    "\t\t\t<td "+c+">cloud_query_id</td>"+CrLf +
                                "\t\t</tr>"+CrLf;
                        StringBuilder tmp_str= new StringBuilder();
                        String tmp;
                        ResultSet sqlr = DB.Osn.ApiHistory.GetRecs();
                        while (sqlr.next())
                        {
                            tmp=pattern;
                            // Column 1 has "" appended, so a NULL there shows as the text null.
                            // Column 8 is read with getInt, which gives 0 for a NULL, and is then
                            // turned into text.
                            tmp=tmp.replace("date",          sqlr.getString(1)+"");
                            tmp=tmp.replace("time",          sqlr.getString(2));
                            tmp=tmp.replace("type_desc",     sqlr.getString(3));
                            tmp=tmp.replace("status_desc",   sqlr.getString(4));
                            tmp=tmp.replace("type_data_request",  sqlr.getString(5));
                            tmp=tmp.replace("records_amount", sqlr.getString(6));
                            tmp=tmp.replace("error_desc",    sqlr.getString(7));
                            tmp=tmp.replace("cloud_query_id",  sqlr.getInt(8)+"");
                            // Column 9 picks the row background: 1 gives gold, 2 red, 3 lime, and
                            // any other value, 0 included, white. getInt is read again for each
                            // test.
                            if (sqlr.getInt(9)==1) tmp=tmp.replace("colorXXX","gold");
                            else if (sqlr.getInt(9)==2) tmp=tmp.replace("colorXXX","red");
                            else if (sqlr.getInt(9)==3) tmp=tmp.replace("colorXXX","lime");
                            else tmp=tmp.replace("colorXXX","white");
                            tmp_str.append(tmp);
                        }
                        // The result set is closed after the loop; the rows are joined into one
                        // string and stored in REQUESTS for setData.
                        sqlr.close();
                        REQUESTS.setValue(tmp_str.toString());
                    } catch (Exception ex) {setResult(MyVar.Result.Err, ex.getMessage());Logger.E(nm, ex.getMessage());}
                    Logger.I(nm, "Завершение метода");
                }

            }

        }

    }
}
