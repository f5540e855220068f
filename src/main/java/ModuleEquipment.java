/*
 * Provides the equipment module: mDB supplies the DDL, the change-tracking column lists and the
 * seed rows for the two equipment tables, and mHtml serves the page that edits rows of
 * tbl_eq_equipment. A request whose resource matches the page reaches generateHtml through
 * getHtml. generateHtml copies the posted parameters into the page's static form widgets, runs the
 * handler for the pressed button against DB.Equipment, and then renders the widgets into vals with
 * setData before setHtmlOut. The equipment type is held in the form as an index into MyVar.EqTypes
 * and in the database as the code before the colon of that entry. The two private helpers at the
 * end convert between the index and the code.
 */
import com.sun.istack.NotNull;

import java.util.HashMap;
import java.util.UUID;

/**
 * Holds the database half (mDB) and the web half (mHtml) of one module together with the name
 * constants and type-code helpers they share. Nested code can call the private static helpers
 * directly.
 */
public class ModuleEquipment {

    /**
     * Platform line separator appended after each generated HTML line, so the page markup uses the
     * host's line endings.
     */
    private static String CrLf = System.lineSeparator();

    /**
     * Root of every logger name in this file; for example mDB methods log as
     * "ModuleEquipment.mDB." followed by their own method name.
     */
    private final static String nmMEq = "ModuleEquipment.";
    /**
     * The display name and the code below are returned by both mDB and mHtml, so both halves
     * always report the same module identity.
     */
    private final static String ModuleName = "Оборудование";
    private final static String ModuleCode = "equipment";

    //-----------------------------------------------------------------------------------------
    static class mDB implements InterAbstr.MyModuleDB {
        /**
         * mDB answers the schema queries for this module; nmDB extends the shared log prefix for
         * its methods.
         */
        private final static String nmDB = nmMEq + "mDB.";
        /**
         * Every name listed here needs a case in each of the three switch-based methods below,
         * because each of them throws for any table it does not recognise.
         */
        private static final String[] Tables = new String[]{
                "tbl_eq_equipment"
                ,"tbl_eq_value"
        };

        @Override
        public String getModuleName() {
            return ModuleName;
        }

        public String getModuleCode() {
            return ModuleCode;
        }

        @Override
        public String[] getTables() {
            return Tables;
        }

        @Override
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // Element 0 of a fresh Throwable's stack trace is the current frame, so nm ends with
            // this method's own name without hard-coding it.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");

            String result;

            // A Java switch on a String throws NullPointerException when table is null, before any
            // case is tested.
            switch (table) {
                case "tbl_eq_equipment": {
                    // parentideq points back into this same table, so a device such as a virtual
                    // KKT can hang under a cash register row; ON DELETE RESTRICT then blocks
                    // deleting a parent that still has children, which is the constraint error
                    // btnDelete turns into a user message. idroom is NOT NULL, so every row,
                    // including the seeded ones, must resolve a room id.
                    result = "CREATE TABLE " + table + " ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "deleted INTEGER NOT NULL DEFAULT (0),"
                            + "timestamp INTEGER NOT NULL DEFAULT (0),"
                            + "parentideq      INTEGER                REFERENCES tbl_eq_equipment (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE,"       //Родительское оборудование
                            + "typecode        VARCHAR (25)  NOT NULL,"
                            + "name            VARCHAR (50)  NOT NULL UNIQUE,"
                            + "active          INT     (1)   NOT NULL DEFAULT (0),"
                            + "idroom          INTEGER       NOT NULL REFERENCES tbl_wh_room          (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE,"
                            + "idsection       INTEGER                REFERENCES tbl_wh_section       (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE,"
                            + "idprice         INTEGER                REFERENCES tbl_wh_price         (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE,"
                            + "kassa_number           INT (1)   NOT NULL DEFAULT (0)," //Максимум 10 касс.
                            + "kassa_mode_round       INT (1)   NOT NULL DEFAULT (1)," //Режим округления на кассе
                            + "kassa_delete_my_prices INT (1)   NOT NULL DEFAULT (1)," //Удалять файл своих цен 1-да/0-нет
                            + "kassa_control_quan     INT (1)   NOT NULL DEFAULT (0)," //Контроль отрицательных остатков
                            + "kassa_control_mark     INT (1)   NOT NULL DEFAULT (1)," //Контроль марок на повторную продажу
                            + "kkt_number      INT     (2)   NOT NULL DEFAULT (0)," //Номер ККТ
                            + "kkt_sno         VARCHAR (100) NOT NULL DEFAULT (''),"
                            + "kkt_identifier  VARCHAR (36)  NOT NULL DEFAULT (''),"
                            + "kkt_ffd         INT     (1)   NOT NULL DEFAULT (0)," //Версия ФФД
                            + "kkt_lu          INT     (2)   NOT NULL DEFAULT (0)," //Номер отдела для драйверов Штрих-М
                            + "kkt_send_code   INT     (1)   NOT NULL DEFAULT (1),"
                            + "com_port        INT     (1)   NOT NULL DEFAULT (0)," //Используется в сканере и весах
                            + "com_speed       INT     (1)   NOT NULL DEFAULT (0)," //Используется в сканере
                            + "pathtype        INT     (1)   NOT NULL DEFAULT (0),"
                            + "ftpserver       VARCHAR (45)  NOT NULL DEFAULT (''),"
                            + "ftplogin        VARCHAR (20)  NOT NULL DEFAULT (''),"
                            + "ftppass         VARCHAR (20)  NOT NULL DEFAULT (''),"
                            + "path            VARCHAR (100) NOT NULL DEFAULT (''),"
                            + "fileoutflag     VARCHAR (20)  NOT NULL DEFAULT (''),"
                            + "fileout         VARCHAR (20)  NOT NULL DEFAULT (''),"
                            + "fileinflag      VARCHAR (20)  NOT NULL DEFAULT (''),"
                            + "filein          VARCHAR (20)  NOT NULL DEFAULT (''),"
                            + "autounload      INT     (1)   NOT NULL DEFAULT (0)," //Флаг автоматической выгрузки
                            + "idvalue         INTEGER       REFERENCES tbl_eq_value   (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE,"    //Список значений для отправки счетчиков
                            + "idgoodstype     INTEGER       REFERENCES tbl_wh_goods_type  (id) ON DELETE RESTRICT ON UPDATE CASCADE,"                   //Тип анализа отправляемых остатков
                            + "idgoodsgroup    INTEGER       REFERENCES tbl_wh_goods_group (id) ON DELETE RESTRICT ON UPDATE CASCADE,"                   //Группа анализа отправляемых остатков
                            + "idqkeys         INTEGER       REFERENCES tbl_rtl_quick_keys (id) ON DELETE RESTRICT ON UPDATE CASCADE,"                   //Шаблон быстрых кнопок
                            + "unloadallgoods  INT     (1)   NOT NULL DEFAULT (0)," //Флаг выгрузки всех остатков
                            + "settings        TEXT          NOT NULL DEFAULT ('')"
                            + ");";

                    break;
                }
                case "tbl_eq_value": {
                    // The columns numbered 1 to 5 describe how one text is assembled: values
                    // joined by delimiter, with the prefix and postfix around them. The tracked
                    // list in getTablesCreateTriggerCommand must follow any change here.
                    result = "CREATE TABLE " + table + " ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "deleted INTEGER NOT NULL DEFAULT (0),"
                            + "timestamp INTEGER NOT NULL DEFAULT (0),"
                            + "name            VARCHAR (50)  NOT NULL UNIQUE,"
                            + "delimiter       VARCHAR (1)   NOT NULL," //1 - разделитель
                            + "delimiterdec    INT     (1)   NOT NULL," //2 - разделитель дробной части
                            + "prefixtext      VARCHAR (200) NOT NULL," //3 - префикс
                            + "postfixtext     VARCHAR (200) NOT NULL," //4 - посфикс
                            + "value           VARCHAR (200) NOT NULL"  //5 - список значений через разделитель
                            + ");";
                    break;
                }
                // Every known case assigns result before break, and this branch throws, so result
                // is definitely assigned at the return and the end-of-method log is written only
                // for known tables.
                default: {
                    throw new Exception("Неизвестная таблица:" + table);
                }
            }

            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Returns the tracked-column spec for a table in the form "key;col,col,...,deleted". For
         * tbl_eq_value the result is
         * "id;name,delimiter,delimiterdec,prefixtext,postfixtext,value,deleted". Unknown tables
         * throw, as in getTablesCreateCommand.
         */
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");

            // Stays empty only when no key column is set; both shown cases set one, so for them
            // the result is never empty.
            String result = "";

            String cmd_tr_id = "";
            String cmd_tr_update_cols = "";

            switch (table) {
                case "tbl_eq_equipment": {
                    cmd_tr_id = "id";
                    // Lists every column from the CREATE statement except id, deleted and
                    // timestamp. id is the key before the semicolon and deleted is appended below,
                    // so only timestamp is left out of the tracked set. A column added to the
                    // schema must also be added here.
                    cmd_tr_update_cols = "parentideq,typecode,name,active,idroom,idsection,idprice,kassa_number,kassa_mode_round,"
                            + "kassa_delete_my_prices,kassa_control_quan,kassa_control_mark,kkt_number,kkt_sno,kkt_identifier,kkt_ffd,kkt_lu,kkt_send_code,"
                            + "com_port,com_speed,pathtype,ftpserver,ftplogin,ftppass,path,fileoutflag,fileout,fileinflag,filein,autounload,"
                            + "idvalue,idgoodstype,idgoodsgroup,idqkeys,unloadallgoods,settings";
                    break;
                }
                case "tbl_eq_value": {
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "name,delimiter,delimiterdec,prefixtext,postfixtext,value";
                    break;
                }
                default: {
                    throw new Exception("Неизвестная таблица:" + table);
                }
            }

            // The key is written first, then the columns, then deleted: a key "id" with columns
            // "a,b" gives "id;a,b,deleted", and a key with no columns gives just "id;".
            if(!cmd_tr_id.equals("")) {
                result = cmd_tr_id + ";";
                if(!cmd_tr_update_cols.equals("")) {
                    result = result + cmd_tr_update_cols + ",deleted";
                }
            }

            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Seeds default rows after the tables exist. For tbl_eq_equipment it creates one cash
         * register and a virtual KKT under it, but only if no row with type code imkassa exists;
         * tbl_eq_value gets no seed rows. Unknown tables throw.
         */
        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");

            switch (table) {
                case "tbl_eq_equipment": {
                    //----------------------------------------
                    // Проверяем наличие первой кассы
                    //----------------------------------------
                    DB.SqlReader sql = new DB.SqlReader("SELECT id FROM " + table + " WHERE typecode='imkassa';");
                    // The query does not filter on the deleted column, so any imkassa row, even
                    // one flagged deleted, suppresses the seeding. This keeps repeated calls from
                    // creating a second register.
                    if (!sql.r.next()) {

                        //Отсутствует касса в оборудовании - создаем первую кассу
                        DB.SqlExecut("INSERT INTO " + table + " (typecode,name,active,idroom,idsection,idprice,kassa_number) "
                                + "VALUES ('imkassa','Касса 1',1"
                                + ",(SELECT " + "id" + " FROM " + "tbl_wh_" + "room LIMIT 1)"
                                + ",(SELECT " + "id" + " FROM " + "tbl_wh_" + "section LIMIT 1)"
                                + ",(SELECT " + "id" + " FROM " + "tbl_wh_" + "price WHERE code='rozn')"
                                + ",1" + ");"
                        );

                        // Takes the id of the register just inserted so that the virtual KKT below
                        // can reference it as its parent.
                        int parentideq = DB.getLastID(table);

                        //----------------------------------------
                        // Создаем для этой кассы виртуальную ККТ
                        //----------------------------------------
                        String kkt_identifier = UUID.randomUUID().toString();
                        // The child KKT gets the same first room as its parent and KKT number 1.
                        // It is given no section or price, so those nullable links stay NULL.
                        DB.SqlExecut("INSERT INTO " + table + " (parentideq,typecode,name,active,idroom,kkt_number,kkt_identifier) "
                                + "VALUES (" + parentideq + ",'kkt_virt','Виртуальная ККТ',1"
                                + ",(SELECT " + "id" + " FROM " + "tbl_wh_" + "room LIMIT 1),1"  //1 номер ККТ
                                + ",'" + kkt_identifier + "');"
                        );
                    }
                    break;
                }
                case "tbl_eq_value": {
                    break;
                }
                default: {
                    throw new Exception("Неизвестная таблица:" + table);
                }
            }

            Logger.I(nm, "Завершение метода");
        }
    }

    //-----------------------------------------------------------------------------------------
    static class mHtml extends InterAbstr.MyModuleHtml {
        /**
         * Log prefix for mHtml's own methods; the page class below uses its own prefix.
         */
        private final static String nmHtml = nmMEq + "mHtml.";

        @Override
        public String getCodeModule() {
            return ModuleCode;
        }

        @Override
        public String getNameModule() {
            return ModuleName;
        }

        /**
         * A user menu exists only when getPages finds at least one non-settings page. With the
         * single settings page in ArrPages this returns false.
         */
        @Override
        public boolean getHasMenuUser() {
            return getPages() != null;
        }

        /**
         * With the current ArrPages this is true, because its only page reports getIsSettings() as
         * true.
         */
        @Override
        public boolean getHasMenuSett() {
            return getPagesSett() != null;
        }

        /**
         * Two passes over ArrPages: the first counts the pages that are not settings pages to size
         * the array, and the second fills it in the original order. For example, with pages
         * [settings, user, user] it returns a two-element array holding the two user pages.
         */
        @Override
        public InterAbstr.AbstrPage[] getPages() {
            InterAbstr.AbstrPage[] result_pages = null;
            //Подсчитываем нужное количество страниц для пользовательского меню
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if (!curr_page.getIsSettings()) ++page;
            }
            // With no matching pages the result stays null instead of an empty array, and
            // getHasMenuUser relies on that null.
            if (page > 0) result_pages = new InterAbstr.AbstrPage[page];
            //Назначаем ссылки на пользовательские страницы
            page = -1;
            // When the count was zero this loop never enters its body, so the null array is never
            // indexed.
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if (!curr_page.getIsSettings()) {
                    result_pages[++page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Mirror of getPages for pages whose getIsSettings() is true. With the current ArrPages it
         * returns a one-element array holding the Equipment page.
         */
        @Override
        public InterAbstr.AbstrPage[] getPagesSett() {
            InterAbstr.AbstrPage[] result_pages = null;
            //Подсчитываем нужное количество страниц для настроечного меню
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if (curr_page.getIsSettings()) ++page;
            }
            if (page > 0) result_pages = new InterAbstr.AbstrPage[page];
            //Назначаем ссылки на настроечные страницы
            page = -1;
            for (InterAbstr.AbstrPage curr_page : ArrPages) {
                if (curr_page.getIsSettings()) {
                    result_pages[++page] = curr_page;
                }
            }
            return result_pages;
        }

        /**
         * Instance field, so each mHtml gets its own Equipment object; the page's form widgets are
         * static, however, so their values are shared between those objects.
         */
        private final InterAbstr.AbstrPage[] ArrPages = {
                new Pages.Equipment()
        };

        //-----------------------------------------------------------------------------------------
        @Override
        boolean ThisIsMyResource(String resource) {
            // Reports whether any page here owns the resource, using exact string equality; for
            // the current page only "/settings/equipment" matches.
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
                // A failure while scanning is recorded as an Err result and the method returns
                // false.
                setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }

            Logger.I(nm, "Завершение метода");
            return result;
        }

        //-----------------------------------------------------------------------------------------
        @Override
        String getHtml(String resource, HashMap<String, String> arr_par) {
            // Dispatches the request to the first page whose resource equals the argument, lets it
            // build its HTML, and copies the page's output and result back into this module.
            String nm = nmHtml + "getHtml";
            Logger.I(nm, "Старт метода");

            String result;
            // Reset first, so that a resource that matches no page returns an empty string with an
            // Ok result and no redirect.
            setResult(MyVar.Result.Ok, "");
            setRedirect("");

            result = "";

            try {
                for (InterAbstr.AbstrPage curr_page : ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        // generateHtml must run before getHtmlOut and the result getters, because
                        // it is what fills them for this request.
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

        //Классы страниц для формирования веб-страниц
        private static class Pages {

            //Торговое оборудование: кассы, ККТ, весы, эквайринг, сканеры
            private static class Equipment extends InterAbstr.AbstrPage {

                /**
                 * Log prefix for the page's methods; generateHtml appends a literal "<>" to it
                 * rather than its own method name.
                 */
                private static final String nmM = nmMEq + "mHtml.Start.";
                /**
                 * Marked as a settings page and not a user-menu page, so it is listed by
                 * getPagesSett and not by getPages.
                 */
                @Override
                boolean getIsSettings() {return true;}
                @Override
                boolean getIsUserMenu() {return false;}
                /**
                 * Exact path that ThisIsMyResource and getHtml compare against, and the form's
                 * POST target after getPattern receives it as resource.
                 */
                private final String my_resource = "/settings/equipment";
                private static final String page_name = "Торговое оборудование";
                private static final String page_title = "Кассы, онлайн-кассы, весы, эквайринг и прочее оборудование";
                @Override
                String getMyResource() {return this.my_resource;}
                @Override
                String getName() {return page_name;}
                @Override
                String getTitle() {return page_title;}

                /**
                 * The widgets below are static, so their values are shared by every Equipment
                 * instance and outlive a single request. SELECT_EQ holds the chosen record: -1
                 * means nothing chosen, 0 means the add entry, and a positive value is an existing
                 * equipment id (see getPattern and btnSelect).
                 */
                private static final MyVar.HTML.VarSel SELECT_EQ = new MyVar.HTML.VarSel("equipments", "Оборудование:", -1, 0, "- Добавить -");
                private static final MyVar.HTML.VarStr EQ_NAME = new MyVar.HTML.VarStr("eq_name", "Название:", 50, "", "");
                private static final MyVar.HTML.VarChk EQ_ACTIVE = new MyVar.HTML.VarChk("eq_active", "Активный:", false, false);
                /**
                 * Its value is a position in MyVar.EqTypes, not a type code; EqTypeGetCodeFromInd
                 * and EqTypeGetIndFromCode translate at the boundaries.
                 */
                private static final MyVar.HTML.VarSel SELECT_EQ_TYPES = new MyVar.HTML.VarSel("eq_types", "Тип:", -1, -1, null);

                /**
                 * Length 36 matches both the kkt_identifier column and the UUID strings that
                 * btnSave and the seeding code generate.
                 */
                private static final MyVar.HTML.VarStr EQ_KKT_IDENTIFIER = new MyVar.HTML.VarStr("eq_kkt_identifier", "Идентификатор ККТ в ТУ ПО:", 36, "", "");
                /**
                 * Picks the parent row for dependent devices; its options come from
                 * EquipmentsParent, filtered by the currently chosen type.
                 */
                private static final MyVar.HTML.VarSel SELECT_EQ_PARENT = new MyVar.HTML.VarSel("eq_kassas", "Касса:", -1, 0, "-");
                private static final MyVar.HTML.VarSel SELECT_EQ_ROOMS = new MyVar.HTML.VarSel("eq_rooms", "Помещение:", -1, -1, null);
                private static final MyVar.HTML.VarSel SELECT_EQ_SECTIONS = new MyVar.HTML.VarSel("eq_sections", "Секция(остатки):", -1, 0, "-");
                private static final MyVar.HTML.VarSel SELECT_EQ_PRICES = new MyVar.HTML.VarSel("eq_prices", "Цены:", -1, 0, "-");
                private static final MyVar.HTML.VarSel SELECT_EQ_MODE_ROUND = new MyVar.HTML.VarSel("eq_mode_rounds", "Режим округления:", -1, -1, null);
                private static final MyVar.HTML.VarInt EQ_KKT_NUMBER = new MyVar.HTML.VarInt("eq_kkt_number", "Номер ККТ:", 0, 0);
                /**
                 * String-valued select, unlike the integer VarSel widgets, because it is saved as
                 * text in the kkt_sno column.
                 */
                private static final MyVar.HTML.VarSelStr SELECT_EQ_KKT_SNO = new MyVar.HTML.VarSelStr("eq_kkt_sno", "СНО:", "", "", null);
                private static final MyVar.HTML.VarSel SELECT_EQ_KKT_FFD = new MyVar.HTML.VarSel("eq_kkt_ffd", "ФФД:", -1, -1, null);

                /**
                 * Saved to kassa_number; the form limits it to 0..9, matching the schema's note of
                 * at most ten registers.
                 */
                private static final MyVar.HTML.VarInt EQ_KASSA_NUMBER = new MyVar.HTML.VarInt("eq_kassa_number", "Номер кассы:", 0, 0);
                private static final MyVar.HTML.VarChk EQ_KASSA_DELETEMYPRICES = new MyVar.HTML.VarChk("eq_kassa_delete_my_prices", "Удалять файл своих цен при загрузке из ТУ:", false, true);
                private static final MyVar.HTML.VarChk EQ_KASSA_CONTROL_QUAN = new MyVar.HTML.VarChk("eq_kassa_control_quan", "Контроль отрицательных остатков:", false, false);
                private static final MyVar.HTML.VarChk EQ_KASSA_CONTROL_MARK = new MyVar.HTML.VarChk("eq_kassa_control_mark", "Контроль марок на повторную продажу:", false, false);

                private static final MyVar.HTML.VarInt EQ_KKT_LU = new MyVar.HTML.VarInt("eq_kkt_lu", "Номер ЛУ:", 0, 0);
                private static final MyVar.HTML.VarChk EQ_KKT_SEND_CODE = new MyVar.HTML.VarChk("eq_kkt_send_code", "Передавать код товара в ККТ:", false, true);
                private static final MyVar.HTML.VarInt EQ_COM_PORT = new MyVar.HTML.VarInt("eq_com_port", "COM-порт:", 0, 0);
                /**
                 * Saved to com_speed; the form shows this select only for the COM scanner type.
                 */
                private static final MyVar.HTML.VarSel SELECT_EQ_COM_SPEED = new MyVar.HTML.VarSel("eq_com_speeds", "COM-скорость:", 0, 0, null);

                /**
                 * Saved as idqkeys, the quick-key template link; the form shows it only for
                 * registers.
                 */
                private static final MyVar.HTML.VarSel SELECT_QUICK_KEYS = new MyVar.HTML.VarSel("quick_keys", "Шаблон кнопок:", -1, 0, "-");

                /**
                 * Builds the form template. Each widget's XXX member is embedded where its value
                 * belongs, and it is the same key under which setData stores that value in vals.
                 * The selector and Select button are always emitted, while the field rows appear
                 * only once a record or the add entry is chosen. Which rows appear depends on the
                 * type code of the selected type.
                 */
                @Override
                String getPattern(String resource) {
                    String result = MyHtml.GetPage.getNameForm(page_name)
                            + "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
                            + "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf
                            + "\t<p>" + SELECT_EQ.NameUser + "</p>" + CrLf
                            + "\t<select name=\"" + SELECT_EQ.NameHtml + "\">" + SELECT_EQ.XXX + "</select>" + CrLf
                            + "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>" + CrLf + CrLf
                            + "\t<table>" + CrLf;

                    // With SELECT_EQ at -1 only the record selector is shown; at 0 (add) or at an
                    // existing id the editing rows and the Delete and Save buttons follow.
                    if (SELECT_EQ.getValue() > -1) {
                        result += "\t\t<tr>" + CrLf
                                + "\t\t\t<td>" + EQ_NAME.NameUser + "</td>" + CrLf
                                + "\t\t\t<td><input name=\"" + EQ_NAME.NameHtml + "\" type=\"text\" size=\"25\" value=\"" + EQ_NAME.XXX + "\"/></td>" + CrLf
                                + "\t\t</tr>" + CrLf
                                + "\t\t<tr>" + CrLf
                                + "\t\t\t<td>" + EQ_ACTIVE.NameUser + "</td>" + CrLf
                                + "\t\t\t<td><input name=\"" + EQ_ACTIVE.NameHtml + "\" type=\"checkbox\" " + EQ_ACTIVE.XXX + "></td>" + CrLf
                                + "\t\t</tr>" + CrLf
                                + "\t\t<tr>" + CrLf
                                + "\t\t\t<td>" + SELECT_EQ_TYPES.NameUser + "</td>" + CrLf
                                + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_TYPES.NameHtml + "\">" + SELECT_EQ_TYPES.XXX + "</select></td>" + CrLf
                                + "\t\t</tr>" + CrLf
                                + "\t\t<tr>" + CrLf
                                + "\t\t\t<td>" + SELECT_EQ_ROOMS.NameUser + "</td>" + CrLf
                                + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_ROOMS.NameHtml + "\">" + SELECT_EQ_ROOMS.XXX + "</select></td>" + CrLf
                                + "\t\t</tr>" + CrLf;

                        // An unset type index gives "", which matches none of the branches below,
                        // so only the name, active, type and room rows are shown.
                        String eqtypecode = EqTypeGetCodeFromInd(SELECT_EQ_TYPES.getValue());

                        // Registers get section, price and quick-key rows here; their remaining
                        // register-only rows come later, after the shared device rows.
                        if (eqtypecode.equals("imkassa")) {
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_SECTIONS.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_SECTIONS.NameHtml + "\">" + SELECT_EQ_SECTIONS.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_PRICES.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_PRICES.NameHtml + "\">" + SELECT_EQ_PRICES.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_QUICK_KEYS.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_QUICK_KEYS.NameHtml + "\">" + SELECT_QUICK_KEYS.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;
                        }

                        //ККТ, торговый принтер, онлайн-весы и эквайринг
                        if (
                                eqtypecode.equals("kkt_virt") ||
                                        eqtypecode.equals("kkt_shtrihm") ||
                                        eqtypecode.equals("kkt_atol") ||
                                        eqtypecode.equals("kkt_merc") ||
                                        eqtypecode.equals("tp_shtrihm") ||      //Торговый принтер Штрих-М
                                        eqtypecode.equals("scales_online_cas") ||
                                        eqtypecode.equals("scales_online_shtrih") ||
                                        eqtypecode.equals("scales_online_atol") ||
                                        eqtypecode.equals("acq_sber") ||        //эквайринг Сбер
                                        eqtypecode.equals("acq_arcus")          //эквайринг Аркус
                        ) {
                            // Every type code in this list can hang under a parent register, so
                            // the parent and KKT-number rows are shown for all of them. For
                            // example, "kkt_virt" shows these rows and possibly the identifier
                            // row, but not the SNO and FFD rows, which only the three other kkt_
                            // codes get.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_PARENT.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_PARENT.NameHtml + "\">" + SELECT_EQ_PARENT.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;

                            // The browser limits the KKT number to 0..2, which fits the INT (2)
                            // kkt_number column.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KKT_NUMBER.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input size=\"1\" min=\"0\" max=\"2\" name=\"" + EQ_KKT_NUMBER.NameHtml + "\" type=\"number\" value=\"" + EQ_KKT_NUMBER.XXX + "\" /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;

                            //Поле идентификатора ККТ показывается только при заданном идентификаторе точки
                            if(!MyCloud.Info.GetIdentifierPoint().equals("")) {
                                result += "\t\t<tr>" + CrLf
                                        + "\t\t\t<td>" + EQ_KKT_IDENTIFIER.NameUser + "</td>" + CrLf
                                        + "\t\t\t<td><input name=\"" + EQ_KKT_IDENTIFIER.NameHtml + "\" type=\"text\" size=\"36\" value=\"" + EQ_KKT_IDENTIFIER.XXX + "\"/></td>" + CrLf
                                        + "\t\t</tr>" + CrLf;
                            }
                        }

                        //IMKASSA
                        if (eqtypecode.equals("imkassa")) {
                            // Register-only settings: rounding mode, register number limited to
                            // 0..9, and the three checkboxes for price-file deletion,
                            // negative-stock control and mark re-sale control.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_MODE_ROUND.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_MODE_ROUND.NameHtml + "\">" + SELECT_EQ_MODE_ROUND.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KASSA_NUMBER.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input size=\"1\" min=\"0\" max=\"9\" name=\"" + EQ_KASSA_NUMBER.NameHtml + "\" type=\"number\" value=\"" + EQ_KASSA_NUMBER.XXX + "\" /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KASSA_DELETEMYPRICES.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input name=\"" + EQ_KASSA_DELETEMYPRICES.NameHtml + "\" type=\"checkbox\" " + EQ_KASSA_DELETEMYPRICES.XXX + " /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KASSA_CONTROL_QUAN.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input name=\"" + EQ_KASSA_CONTROL_QUAN.NameHtml + "\" type=\"checkbox\" " + EQ_KASSA_CONTROL_QUAN.XXX + " /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KASSA_CONTROL_MARK.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input name=\"" + EQ_KASSA_CONTROL_MARK.NameHtml + "\" type=\"checkbox\" " + EQ_KASSA_CONTROL_MARK.XXX + " /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;
                        }

                        //KKT
                        if (
                                eqtypecode.equals("kkt_shtrihm") ||
                                        eqtypecode.equals("kkt_atol") ||
                                        eqtypecode.equals("kkt_merc")
                        ) {
                            // A multiple select whose visible height equals MyVar.SNO.length, so
                            // all tax-system options are visible at once and several can be
                            // chosen.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_KKT_SNO.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"" + MyVar.SNO.length + "\" name=\"" + SELECT_EQ_KKT_SNO.NameHtml + "\" multiple>" + SELECT_EQ_KKT_SNO.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_KKT_FFD.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_KKT_FFD.NameHtml + "\">" + SELECT_EQ_KKT_FFD.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf
                                    + "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KKT_SEND_CODE.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input name=\"" + EQ_KKT_SEND_CODE.NameHtml + "\" type=\"checkbox\" " + EQ_KKT_SEND_CODE.XXX + " /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;
                        }

                        //ККТ Штрих-М
                        if (
                                eqtypecode.equals("kkt_shtrihm")
                        ) {
                            // Only one KKT type code gets the LU number row, limited to 0..9 and
                            // saved to kkt_lu.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_KKT_LU.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input size=\"1\" min=\"0\" max=\"9\" name=\"" + EQ_KKT_LU.NameHtml + "\" type=\"number\" value=\"" + EQ_KKT_LU.XXX + "\" /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;
                        }

                        //Сканер штрихкодов, онлайн-весы Cas
                        if (
                                eqtypecode.equals("scanner_com") ||
                                        eqtypecode.equals("scales_online_cas")
                        ) {
                            // The COM scanner and one online-scale code share the port row; the
                            // schema notes that com_port serves both scanner and scales.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + EQ_COM_PORT.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><input size=\"1\" min=\"0\" max=\"9\" name=\"" + EQ_COM_PORT.NameHtml + "\" type=\"number\" value=\"" + EQ_COM_PORT.XXX + "\" /></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;
                        }

                        //Сканер штрихкодов
                        if (
                                eqtypecode.equals("scanner_com")
                        ) {
                            // Only the COM scanner gets the speed row.
                            result += "\t\t<tr>" + CrLf
                                    + "\t\t\t<td>" + SELECT_EQ_COM_SPEED.NameUser + "</td>" + CrLf
                                    + "\t\t\t<td><select size=\"1\" name=\"" + SELECT_EQ_COM_SPEED.NameHtml + "\">" + SELECT_EQ_COM_SPEED.XXX + "</select></td>" + CrLf
                                    + "\t\t</tr>" + CrLf;
                        }

                        // The closing table tag, the Delete and Save buttons and the closing form
                        // tag are emitted only inside this branch.
                        result += "\t</table>" + CrLf
                                + "\t<br>" + CrLf
                                + "\t<p><input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />" + CrLf
                                + "\t<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" /></p>" + CrLf
                                + "</form>";
                    }

                    return result;
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");

                    try {
                        // Resets the page state before reading the new request.
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        // The incoming auth value is stored under the hidden input's XXX key, so
                        // the rendered form posts it back on the next submit.
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));

                        SELECT_EQ.setValue(General.parseInt(arr_par.get(SELECT_EQ.NameHtml)));

                        // A submit button's name is present in the parameters only when that
                        // button was pressed, so a non-null lookup means pressed.
                        boolean btn_select = !(arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) == null);
                        boolean btn_delete = !(arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) == null);
                        boolean btn_save = !(arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) == null);

                        // The edit fields are read only on Save, and before btnSave runs, because
                        // btnSave reads its values from these widgets. On Select or Delete the
                        // posted field values are ignored.
                        if (btn_save) {
                            SELECT_QUICK_KEYS.setValue(General.parseInt(arr_par.get(SELECT_QUICK_KEYS.NameHtml)));

                            SELECT_EQ_TYPES.setValue(General.parseInt(arr_par.get(SELECT_EQ_TYPES.NameHtml)));
                            SELECT_EQ_PARENT.setValue(General.parseInt(arr_par.get(SELECT_EQ_PARENT.NameHtml)));
                            SELECT_EQ_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_EQ_ROOMS.NameHtml)));
                            SELECT_EQ_SECTIONS.setValue(General.parseInt(arr_par.get(SELECT_EQ_SECTIONS.NameHtml)));
                            SELECT_EQ_PRICES.setValue(General.parseInt(arr_par.get(SELECT_EQ_PRICES.NameHtml)));
                            SELECT_EQ_MODE_ROUND.setValue(General.parseInt(arr_par.get(SELECT_EQ_MODE_ROUND.NameHtml)));
                            SELECT_EQ_KKT_SNO.setValue(arr_par.get(SELECT_EQ_KKT_SNO.NameHtml));
                            SELECT_EQ_KKT_FFD.setValue(General.parseInt(arr_par.get(SELECT_EQ_KKT_FFD.NameHtml)));

                            // The two free-text fields are URL-decoded; the numeric and select
                            // fields go through General.parseInt or setValueStr instead.
                            EQ_NAME.setValueUrlDecode(arr_par.get(EQ_NAME.NameHtml));
                            // Browsers omit unchecked checkboxes from a form submission, so
                            // absence of the key means false and any value means true.
                            EQ_ACTIVE.setValue(arr_par.get(EQ_ACTIVE.NameHtml) != null);

                            EQ_KASSA_NUMBER.setValueStr(arr_par.get(EQ_KASSA_NUMBER.NameHtml));
                            EQ_KASSA_DELETEMYPRICES.setValue(arr_par.get(EQ_KASSA_DELETEMYPRICES.NameHtml) != null);
                            EQ_KASSA_CONTROL_QUAN.setValue(arr_par.get(EQ_KASSA_CONTROL_QUAN.NameHtml) != null);
                            EQ_KASSA_CONTROL_MARK.setValue(arr_par.get(EQ_KASSA_CONTROL_MARK.NameHtml) != null);
                            EQ_KKT_LU.setValueStr(arr_par.get(EQ_KKT_LU.NameHtml));
                            EQ_KKT_SEND_CODE.setValue(arr_par.get(EQ_KKT_SEND_CODE.NameHtml) != null);
                            EQ_COM_PORT.setValueStr(arr_par.get(EQ_COM_PORT.NameHtml));
                            SELECT_EQ_COM_SPEED.setValue(General.parseInt(arr_par.get(SELECT_EQ_COM_SPEED.NameHtml)));

                            EQ_KKT_IDENTIFIER.setValueUrlDecode(arr_par.get(EQ_KKT_IDENTIFIER.NameHtml));
                            EQ_KKT_NUMBER.setValueStr(arr_par.get(EQ_KKT_NUMBER.NameHtml));
                        }

                        // Only one handler runs. If several button names arrive, Select wins over
                        // Delete, and Delete wins over Save.
                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");
                            this.btnSelect();
                        } else if (btn_delete) {
                            Logger.I(nm, "Нажата кнопка удаления");
                            this.btnDelete();
                        } else if (btn_save) {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            this.btnSave();
                        }

                        // After Select the loaded values are kept. After Delete everything is
                        // cleared whether or not the delete succeeded. Otherwise values are
                        // cleared only when SELECT_EQ is -1; for example, a Save that left
                        // SELECT_EQ at 7 keeps the saved values on screen.
                        if (!btn_select) {
                            if (btn_delete) {
                                setValueClear();
                            } else {
                                if (SELECT_EQ.getValue() == -1) {
                                    setValueClear();
                                }
                            }
                        }

                        Logger.I(nm, "Подготовка данных");
                        // Runs after the handlers so the option lists and field values reflect any
                        // load, save or clear that just happened.
                        setData();
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    // Outside the try block, so the page output is produced even after an error;
                    // the error then appears only through the Err result.
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Covers the same widgets as setValueNew, setData and the Save branch of
                 * generateHtml; a new form field must be added to all of these, and to btnSelect
                 * and btnSave, or it will keep stale static values.
                 */
                @Override
                void setValueClear() {
                    SELECT_EQ.setValueClear();
                    EQ_NAME.setValueClear();
                    EQ_ACTIVE.setValueClear();
                    SELECT_EQ_TYPES.setValueClear();
                    SELECT_EQ_PARENT.setValueClear();
                    SELECT_EQ_ROOMS.setValueClear();
                    SELECT_EQ_SECTIONS.setValueClear();
                    SELECT_EQ_PRICES.setValueClear();
                    SELECT_EQ_MODE_ROUND.setValueClear();
                    SELECT_EQ_KKT_SNO.setValueClear();
                    SELECT_EQ_KKT_FFD.setValueClear();

                    EQ_KASSA_NUMBER.setValueClear();
                    EQ_KASSA_DELETEMYPRICES.setValueClear();

                    EQ_KASSA_CONTROL_QUAN.setValueClear();
                    EQ_KASSA_CONTROL_MARK.setValueClear();

                    EQ_KKT_LU.setValueClear();
                    EQ_KKT_SEND_CODE.setValueClear();
                    EQ_COM_PORT.setValueClear();
                    SELECT_EQ_COM_SPEED.setValueClear();

                    EQ_KKT_IDENTIFIER.setValueClear();
                    EQ_KKT_NUMBER.setValueClear();

                    SELECT_QUICK_KEYS.setValueClear();
                }

                /**
                 * Called by btnSelect for the add entry (id 0) to give each widget its new-record
                 * default.
                 */
                @Override
                void setValueNew() {
                    SELECT_EQ.setValueNew();
                    EQ_NAME.setValueNew();
                    EQ_ACTIVE.setValueNew();
                    SELECT_EQ_TYPES.setValueNew();
                    SELECT_EQ_PARENT.setValueNew();
                    SELECT_EQ_ROOMS.setValueNew();
                    SELECT_EQ_SECTIONS.setValueNew();
                    SELECT_EQ_PRICES.setValueNew();
                    SELECT_EQ_MODE_ROUND.setValueNew();
                    SELECT_EQ_KKT_SNO.setValueNew();
                    SELECT_EQ_KKT_FFD.setValueNew();

                    EQ_KASSA_NUMBER.setValueNew();
                    EQ_KASSA_DELETEMYPRICES.setValueNew();

                    EQ_KASSA_CONTROL_QUAN.setValueNew();
                    EQ_KASSA_CONTROL_MARK.setValueNew();

                    EQ_KKT_LU.setValueNew();
                    EQ_KKT_SEND_CODE.setValueNew();
                    EQ_COM_PORT.setValueNew();
                    SELECT_EQ_COM_SPEED.setValueNew();

                    EQ_KKT_IDENTIFIER.setValueNew();
                    EQ_KKT_NUMBER.setValueNew();

                    SELECT_QUICK_KEYS.setValueNew();
                }

                /**
                 * Renders every widget into vals under its XXX key: select widgets become option
                 * lists built by MyHtml.Html.Select from the current value, and plain fields
                 * become their display values.
                 */
                @Override
                void setData() throws Exception {
                    // getName0 supplies the label of the extra first entry, "- Добавить -" for the
                    // record list, which is how the add entry appears.
                    vals.put(SELECT_EQ.XXX, MyHtml.Html.Select.Equipments(SELECT_EQ.getValue(), SELECT_EQ.getName0()));
                    vals.put(SELECT_EQ_TYPES.XXX, MyHtml.Html.Select.EqTypes(SELECT_EQ_TYPES.getValue()));
                    // Parent options depend on the currently chosen type code, so changing the
                    // type changes which parents are offered.
                    vals.put(SELECT_EQ_PARENT.XXX, MyHtml.Html.Select.EquipmentsParent(SELECT_EQ_PARENT.getValue(), "-", ModuleEquipment.EqTypeGetCodeFromInd(SELECT_EQ_TYPES.getValue())));
                    vals.put(SELECT_EQ_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_EQ_ROOMS.getValue(), 0, null));
                    // Section options are built for the currently selected room, so the section
                    // list follows the room choice.
                    vals.put(SELECT_EQ_SECTIONS.XXX, MyHtml.Html.Select.Sections(SELECT_EQ_SECTIONS.getValue(), SELECT_EQ_ROOMS.getValue(), "-"));
                    vals.put(SELECT_EQ_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_EQ_PRICES.getValue(), "-"));
                    vals.put(SELECT_EQ_MODE_ROUND.XXX, MyHtml.Html.Select.KassaModeRound(SELECT_EQ_MODE_ROUND.getValue()));
                    vals.put(SELECT_EQ_KKT_SNO.XXX, MyHtml.Html.Select.KktSNO(SELECT_EQ_KKT_SNO.getValue(), null));
                    vals.put(SELECT_EQ_KKT_FFD.XXX, MyHtml.Html.Select.KktFFD(SELECT_EQ_KKT_FFD.getValue()));

                    // Only the two free-text fields, name here and the KKT identifier below, go
                    // through General.HTMLReplace before being placed in the markup; the other
                    // values are stored as the widgets return them.
                    vals.put(EQ_NAME.XXX, General.HTMLReplace(EQ_NAME.getValueXXX()));
                    vals.put(EQ_ACTIVE.XXX, EQ_ACTIVE.getValueXXX());

                    vals.put(EQ_KASSA_NUMBER.XXX, EQ_KASSA_NUMBER.getValueXXX());
                    vals.put(EQ_KASSA_DELETEMYPRICES.XXX, EQ_KASSA_DELETEMYPRICES.getValueXXX());

                    vals.put(EQ_KASSA_CONTROL_QUAN.XXX, EQ_KASSA_CONTROL_QUAN.getValueXXX());
                    vals.put(EQ_KASSA_CONTROL_MARK.XXX, EQ_KASSA_CONTROL_MARK.getValueXXX());

                    vals.put(EQ_KKT_LU.XXX, EQ_KKT_LU.getValueXXX());
                    vals.put(EQ_KKT_SEND_CODE.XXX, EQ_KKT_SEND_CODE.getValueXXX());
                    vals.put(EQ_COM_PORT.XXX, EQ_COM_PORT.getValueXXX());
                    vals.put(SELECT_EQ_COM_SPEED.XXX, MyHtml.Html.Select.EqComSpeed(SELECT_EQ_COM_SPEED.getValue()));

                    vals.put(EQ_KKT_IDENTIFIER.XXX, General.HTMLReplace(EQ_KKT_IDENTIFIER.getValueXXX()));
                    vals.put(EQ_KKT_NUMBER.XXX, EQ_KKT_NUMBER.getValueXXX());

                    vals.put(SELECT_QUICK_KEYS.XXX, MyHtml.Html.Select.QuickKeys(SELECT_QUICK_KEYS.getValue(), SELECT_QUICK_KEYS.getName0()));
                }

                /**
                 * Loads the chosen record into the widgets: id 0 fills the new-record defaults, a
                 * positive id reads the row through DB.Equipment.Get, and -1 leaves the widgets
                 * unchanged.
                 */
                private void btnSelect() {
                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");

                    try {
                        int idequipment = SELECT_EQ.getValue();
                        if (idequipment == 0) {
                            Logger.I(nm, "Создание новой записи");
                            this.setValueNew();

                        } else if (idequipment > 0) {
                            DB.Equipment.Get row = new DB.Equipment.Get(idequipment);
                            if(row.getResultCode() == MyVar.Result.Ok) {
                                // Missing links come back as -1 and are mapped to 0, which btnSave
                                // treats as no parent through its parentideq > 0 test, so the
                                // selects show no link rather than an unset value.
                                if(row.row_parentideq == -1) row.row_parentideq = 0;
                                if(row.row_idroom == -1) row.row_idroom = 0;
                                if(row.row_idsection == -1) row.row_idsection = 0;
                                if(row.row_idprice == -1) row.row_idprice = 0;

                                EQ_NAME.setValue(row.row_name);
                                EQ_ACTIVE.setValue(row.row_active);
                                // The row stores a type code; the select needs its position in
                                // MyVar.EqTypes, and an unknown code becomes -1.
                                SELECT_EQ_TYPES.setValue(ModuleEquipment.EqTypeGetIndFromCode(row.row_typecode));
                                SELECT_EQ_PARENT.setValue(row.row_parentideq);
                                SELECT_EQ_ROOMS.setValue(row.row_idroom);
                                SELECT_EQ_SECTIONS.setValue(row.row_idsection);
                                SELECT_EQ_PRICES.setValue(row.row_idprice);
                                SELECT_EQ_MODE_ROUND.setValue(row.row_kassa_mode_round);
                                SELECT_EQ_KKT_SNO.setValue(row.row_kkt_sno);
                                SELECT_EQ_KKT_FFD.setValue(row.row_kkt_ffd);

                                EQ_KASSA_NUMBER.setValue(row.row_kassa_number);
                                EQ_KASSA_DELETEMYPRICES.setValue(row.row_kassa_delete_my_prices);
                                EQ_KASSA_CONTROL_QUAN.setValue(row.row_kassa_control_quan);
                                EQ_KASSA_CONTROL_MARK.setValue(row.row_kassa_control_mark);

                                EQ_KKT_LU.setValue(row.row_kkt_lu);
                                EQ_KKT_SEND_CODE.setValue(row.row_kkt_send_code);

                                EQ_COM_PORT.setValue(row.row_com_port);
                                SELECT_EQ_COM_SPEED.setValue(row.row_com_speed);

                                EQ_KKT_IDENTIFIER.setValue(row.row_kkt_identifier);
                                EQ_KKT_NUMBER.setValue(row.row_kkt_number);
                                SELECT_QUICK_KEYS.setValue(row.row_idqkeys);
                            } else {
                                // On a failed read the widgets keep their previous values and only
                                // the result code and text are passed on.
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
                 * Validates and writes the form through DB.Equipment.SetData, passing the current
                 * SELECT_EQ value as the record id; the widgets must already hold the posted
                 * values from generateHtml.
                 */
                private void btnSave() {
                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");

                    try {
                        // An empty name stops the save with a message and nothing is written; the
                        // schema also makes name NOT NULL and UNIQUE.
                        if (EQ_NAME.getValue().equals("")) {
                            setResult(MyVar.Result.Msg, "Поле названия не может быть пустым!");

                        } else {
                            int idequipment = SELECT_EQ.getValue();
                            int parentideq = SELECT_EQ_PARENT.getValue();
                            String typecode = EqTypeGetCodeFromInd(SELECT_EQ_TYPES.getValue());
                            String name = EQ_NAME.getValue();
                            boolean active = EQ_ACTIVE.getValue();

                            int idroom = SELECT_EQ_ROOMS.getValue();
                            // A device with a parent takes its room from that parent, so the room
                            // chosen on the form is ignored whenever parentideq is positive.
                            if(parentideq > 0) {
                                idroom = DB.Equipment.GetIDRoomFromParentIDeq(parentideq);
                            }

                            int idsection = SELECT_EQ_SECTIONS.getValue();
                            int idprice = SELECT_EQ_PRICES.getValue();

                            int kassa_number = EQ_KASSA_NUMBER.getValue();
                            int kassa_mode_round = SELECT_EQ_MODE_ROUND.getValue();
                            boolean kassa_delete_my_prices = EQ_KASSA_DELETEMYPRICES.getValue();

                            boolean kassa_control_quan = EQ_KASSA_CONTROL_QUAN.getValue();
                            boolean kassa_control_mark = EQ_KASSA_CONTROL_MARK.getValue();

                            int kkt_number = EQ_KKT_NUMBER.getValue();
                            String kkt_sno = SELECT_EQ_KKT_SNO.getValue();
                            String kkt_identifier = EQ_KKT_IDENTIFIER.getValue();
                            int kkt_ffd = SELECT_EQ_KKT_FFD.getValue();

                            int kkt_lu = EQ_KKT_LU.getValue();
                            boolean kkt_send_code = EQ_KKT_SEND_CODE.getValue();
                            int com_port = EQ_COM_PORT.getValue();
                            int com_speed = SELECT_EQ_COM_SPEED.getValue();

                            // The page has no inputs for the path, FTP, unload, value-list and
                            // goods settings, so it passes these fixed -1, null and false values
                            // to SetData.
                            int pathtype = -1;
                            String ftpserver = null, ftplogin = null, ftppass = null, path = null, fileoutflag = null, fileout = null, fileinflag = null, filein = null;
                            boolean autounload = false;
                            int idvalue = -1;
                            int idgoodstype = -1;
                            int idgoodsgroup = -1;

                            boolean unloadallgoods = false;
                            String settings = null;
                            int idqkeys = SELECT_QUICK_KEYS.getValue();

                            //------------------------------------------------------------------------------
                            //Если идентификатор ККТ не задан, генерируем его
                            if(kkt_identifier.length() == 0 && typecode.startsWith("kkt_")) {
                                kkt_identifier = UUID.randomUUID().toString();
                                // The generated identifier is written back into the widget so the
                                // redisplayed form shows it. Because the test uses
                                // startsWith("kkt_"), the virtual KKT is covered, but other device
                                // types keep an empty identifier.
                                EQ_KKT_IDENTIFIER.setValue(kkt_identifier);
                            }
                            //------------------------------------------------------------------------------

                            DB.Equipment.SetData row = new DB.Equipment.SetData(idequipment,
                                    parentideq, typecode, name, active, idroom, idsection,
                                    idprice, kassa_number, kassa_mode_round, kassa_delete_my_prices,
                                    kassa_control_quan, kassa_control_mark, kkt_sno, kkt_ffd, kkt_lu, kkt_send_code,
                                    com_port, com_speed, pathtype, ftpserver, ftplogin, ftppass, path, fileoutflag,
                                    fileout, fileinflag, filein, autounload, idvalue, idgoodstype, idgoodsgroup,
                                    unloadallgoods, settings, kkt_identifier, kkt_number, idqkeys
                                    );

                            // A failed write is shown as a Msg, not an Err, and execution still
                            // continues to the next line.
                            if(row.getResultCode() != MyVar.Result.Ok) {
                                setResult(MyVar.Result.Msg, row.getResultText());
                            }
                            // SELECT_EQ takes whatever id SetData reports, even after a failure,
                            // so the next render selects that id instead of the add entry.
                            SELECT_EQ.setValue(row.getIDEquipment());
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Deletes the selected record, converting a foreign-key refusal into a readable
                 * message and turning any other failure into an Err result.
                 */
                private void btnDelete() {
                    String nm = nmM + "btnDelete";
                    Logger.I(nm, "Старт метода");

                    try {
                        try {
                            DB.Equipment.Delete(SELECT_EQ.getValue());
                        } catch (Exception ee) {
                            // Only messages containing SQLITE_CONSTRAINT are treated as "still
                            // referenced", for example a register with child devices under the
                            // RESTRICT rule on parentideq; any other error is rethrown to the
                            // outer catch.
                            if (!(ee.getMessage().contains("SQLITE_CONSTRAINT"))) {
                                throw new Exception(ee.getMessage());
                            }
                            // The delete did not happen, yet generateHtml still clears the form
                            // afterwards because Delete was pressed.
                            setResult(MyVar.Result.Msg, "Удаление невозможно. Эта запись используется другими записями");
                        }
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    Logger.I(nm, "Завершение метода");
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    private static int EqTypeGetIndFromCode(String typecode) throws Exception {
        // Finds the position in MyVar.EqTypes of the entry whose part before the first colon
        // equals typecode, scanning from the start and stopping at the first match. An entry such
        // as "imkassa:<label>" at position 0 yields 0, and a code with no match yields -1.
        String nm = nmMEq + new Throwable().getStackTrace()[0].getMethodName();
        Logger.I(nm, "Старт метода");

        int result = -1;
        try {
            for (int i = 0; i < MyVar.EqTypes.length; i++) {
                // split(":") takes the text before the first colon; an entry with no colon is
                // compared whole.
                String code = MyVar.EqTypes[i].split(":")[0];
                if (typecode.equals(code)) {
                    result = i;
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a null typecode, is rethrown with this method's name prepended,
            // so btnSelect's catch reports where it happened.
            throw new Exception(nm + ". " + ex.getMessage());
        }

        Logger.I(nm, "Завершение метода");
        return result;
    }

    //-----------------------------------------------------------------------------------------
    private static String EqTypeGetCodeFromInd(int ind) {
        // Reverse of EqTypeGetIndFromCode: returns the code part of entry ind, or "" when ind is
        // negative. Callers compare the result with literal codes, and "" matches none of them.
        String nm = nmMEq + new Throwable().getStackTrace()[0].getMethodName();
        Logger.I(nm, "Старт метода");

        String result = "";
        try {
            // -1 is the unset type index, so it maps to "" without touching the array.
            if (ind > -1) {
                result = MyVar.EqTypes[ind].split(":")[0];
            }
        } catch (Exception ex) {
            // An index past the end of MyVar.EqTypes is only logged; the method still returns "",
            // so callers never see an exception from here.
            Logger.E(nm, ex.getMessage());
        }

        Logger.I(nm, "Завершение метода");
        return result;
    }

}
