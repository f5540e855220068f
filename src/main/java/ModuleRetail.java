/*
 * Provides the retail module of a larger application: mDB supplies the SQLite table definitions,
 * trigger column lists and seed rows for nine retail tables, and mHtml serves four web pages built
 * on that data. A request reaches mHtml.getHtml, which finds the page whose resource path matches
 * and calls its generateHtml. Every page then follows the same order: clear page state, copy
 * request parameters into static field holders, run the action for the pressed button, fill vals
 * through setData, and render with setHtmlOut. The field holders are static, so all requests
 * handled by a page class share them.
 */
import com.sun.istack.NotNull;

import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Holds both halves of the module; the private constants below are read by both nested classes, so
 * the name and code that the database part reports always match the ones the HTML part reports.
 */
public class ModuleRetail {
    
    /**
     * System.lineSeparator() makes the generated HTML use "\n" on Unix-like systems and "\r\n" on
     * Windows; only whitespace between tags changes.
     */
    private static final String CrLf = System.lineSeparator();
    private static final String nmMRtl = "ModuleRetail.";
    /**
     * ModuleName is the display name and ModuleCode the short identifier;
     * mDB.getModuleName/getModuleCode and mHtml.getNameModule/getCodeModule return these same two
     * values.
     */
    private static final String ModuleName = "Розница";
    private static final String ModuleCode = "retail";
 
    /**
     * Schema provider for the module. getTablesCreateCommand, getTablesCreateTriggerCommand and
     * getTablesCreateInitialData each switch over exactly the nine names in Tables and throw for
     * any other name, so adding a table means editing Tables and all three switches together.
     */
    public static class mDB implements InterAbstr.MyModuleDB {
        
        private static final String nmDB = "ModuleRetail.mDB.";
        /**
         * tbl_rtl_transaction is listed before tbl_rtl_check even though it references it; SQLite
         * checks a REFERENCES target only when rows are written, not when CREATE TABLE runs, so
         * this order still creates cleanly.
         */
        private static final String[] Tables = {
            "tbl_rtl_cashier","tbl_rtl_transaction","tbl_rtl_quick_keys","tbl_rtl_quick_keys_det","tbl_rtl_check_type",
            "tbl_rtl_shift","tbl_rtl_check","tbl_rtl_check_det","tbl_rtl_check_oper_link"};
        
        @Override
        public String getModuleName() { return ModuleName; }
        public String getModuleCode() { return ModuleCode; }
        @Override
        public String[] getTables() { return Tables; }

        /**
         * Returns one CREATE TABLE statement for the given name. The name is concatenated into the
         * SQL only after it matched a case label, so only the nine literal names can appear in the
         * text. Seven tables get an AUTOINCREMENT id; tbl_rtl_quick_keys_det and
         * tbl_rtl_check_oper_link have no id and are identified by their UNIQUE column pairs
         * instead.
         */
        @Override
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // Element 0 of a fresh Throwable's stack trace is the current frame, so nm becomes
            // "ModuleRetail.mDB.getTablesCreateCommand" without typing the method name; the same
            // prefix is used by the log calls.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result;
             
            // A null table makes Java's switch on String throw NullPointerException before any
            // case is tested.
            switch(table) {
                
                case "tbl_rtl_cashier": { // кассиры
                    
                    // idemployee is UNIQUE, so each employee can back at most one cashier, and ON
                    // DELETE RESTRICT stops an employee row from being deleted while a cashier
                    // points at it. The twelve right_* columns hold 0 or 1 and map one-to-one to
                    // the checkboxes on the SettCashier page.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idemployee     INTEGER       NOT NULL UNIQUE REFERENCES tbl_wh_employee (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "name           VARCHAR  (50) NOT NULL," +
                        "pass           VARCHAR  (32) NOT NULL," +
                        "authbarcode    VARCHAR  (20) NOT NULL," +
                        "right_cashin   INT      (1)  NOT NULL," +
                        "right_cashout  INT      (1)  NOT NULL," +
                        "right_cashshow INT      (1)  NOT NULL," +
                        "right_price    INT      (1)  NOT NULL," +
                        "right_cancel   INT      (1)  NOT NULL," +
                        "right_delete   INT      (1)  NOT NULL," +
                        "right_return    INT     (1)  NOT NULL," +
                        "right_settings   INT    (1)  NOT NULL," +
                        "right_xreport     INT   (1)  NOT NULL," +
                        "right_zreport     INT   (1)  NOT NULL," +
                        "right_oper_manage INT   (1)  NOT NULL," +
                        "right_oper_fill   INT   (1)  NOT NULL" +
                        ");";
                    break;
                } 
                
                case "tbl_rtl_transaction": { // транзакции
                    
                    // The UNIQUE clause spans fifteen columns, so inserting a transaction
                    // identical in device, cashier, SNO, date, time, shift, check number, types
                    // and all six values fails with a constraint error; duplicates are rejected by
                    // the database itself. idcheck, idoper and idoperdet may be NULL, and both
                    // status flags start at 0.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "protocol     INT           NOT NULL," +
                        "idequipment  INTEGER       NOT NULL REFERENCES tbl_eq_equipment (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idcashier    INTEGER       NOT NULL REFERENCES tbl_rtl_cashier      (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "sno          VARCHAR (10)  NOT NULL," +
                        "datetr       VARCHAR (10)  NOT NULL," +
                        "timetr       VARCHAR (8)   NOT NULL," +
                        "nsession     INT           NOT NULL," +
                        "ncheck       INT           NOT NULL," +
                        "typecheck    INT           NOT NULL," +
                        "typetr       INT           NOT NULL," +
                        "value1       DOUBLE        NOT NULL," +
                        "value2       DOUBLE        NOT NULL," +
                        "value3       DOUBLE        NOT NULL," +
                        "value4       DOUBLE        NOT NULL," +
                        "value5       DOUBLE        NOT NULL," +
                        "value6       VARCHAR (200) NOT NULL," +
                        "idcheck      INTEGER                REFERENCES tbl_rtl_check   (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idoper       INTEGER                REFERENCES tbl_wh_oper     (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idoperdet    INTEGER                REFERENCES tbl_wh_oper_det (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "status       INT (1)       NOT NULL DEFAULT (0)," +
                        "status_cloud INT (1)       NOT NULL DEFAULT (0)," +
                        "UNIQUE (idequipment,idcashier,sno,datetr,timetr,nsession,ncheck,typecheck,typetr,value1,value2,value3,value4,value5,value6)" +
                        ");";
                    
                    break;
                }
                
                case "tbl_rtl_quick_keys": { // быстрые кнопки - шаблоны
                
                    // Template header only: a name plus the common id/deleted/timestamp columns;
                    // the individual buttons live in tbl_rtl_quick_keys_det.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "name     VARCHAR (50) NOT NULL" +
                        ");";
                    
                    break;
                } 
                
                case "tbl_rtl_quick_keys_det": { // описание кнопок
                    
                    // No id column: a button is addressed by the pair (idqkeys, number), which
                    // UNIQUE keeps distinct, so one template cannot hold two buttons with the same
                    // number. The trigger key list for this table uses the same pair.
                    result = "CREATE TABLE "+table+" (" +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idqkeys  INTEGER       NOT NULL REFERENCES tbl_rtl_quick_keys (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "number   INT           NOT NULL," +
                        "name     VARCHAR (50)  NOT NULL," +
                        "value    VARCHAR (100) NOT NULL," + // значение
                        "UNIQUE (idqkeys,number)" +
                        ");";
                    
                    break;
                } 
                
                case "tbl_rtl_shift": { // смены
                    
                    // Every counter and sum has DEFAULT (0), so a shift row can be inserted with
                    // only equipment, cashier, fn, number, date and time; the _n and _b sums
                    // mirror the pay_n_* and pay_b_* split used by tbl_rtl_check.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idequipment     INTEGER      NOT NULL REFERENCES tbl_eq_equipment (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idcashier       INTEGER      NOT NULL REFERENCES tbl_rtl_cashier      (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "fn              VARCHAR (16) NOT NULL," +
                        "number          INT          NOT NULL," +
                        "date            VARCHAR (10) NOT NULL," +
                        "time            VARCHAR (8)  NOT NULL," + 
                        "fd              INT          NOT NULL DEFAULT (0)," +
                        "sell            INT          NOT NULL DEFAULT (0)," +
                        "sell_sum        DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_n      DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_b      DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_n_f    DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_n_a    DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_n_pr   DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_n_ok   DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_b_f    DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_b_a    DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_b_pr   DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_b_ok   DOUBLE       NOT NULL DEFAULT (0)," +
                        "sell_sum_k      DOUBLE       NOT NULL DEFAULT (0)," +
                        "return          INT          NOT NULL DEFAULT (0)," + 
                        "return_sum      DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_n    DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_b    DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_n_f  DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_n_a  DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_n_pr DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_n_ok DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_b_f  DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_b_a  DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_b_pr DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_b_ok DOUBLE       NOT NULL DEFAULT (0)," +
                        "return_sum_k    DOUBLE       NOT NULL DEFAULT (0)," +
                        "cash_in         INT          NOT NULL DEFAULT (0)," +
                        "cash_in_sum     DOUBLE       NOT NULL DEFAULT (0)," +
                        "cash_out        INT          NOT NULL DEFAULT (0)," +
                        "cash_out_sum    DOUBLE       NOT NULL DEFAULT (0)," +
                        "delete_pos      INT          NOT NULL DEFAULT (0)," +
                        "delete_pos_sum  DOUBLE       NOT NULL DEFAULT (0)," +
                        "cancel          INT          NOT NULL DEFAULT (0)," +
                        "cancel_sum      DOUBLE       NOT NULL DEFAULT (0)," +
                        "xreport         INT          NOT NULL DEFAULT (0)" +
                        ");";
                    
                    break;
                } 

                case "tbl_rtl_check_type": { // типы чеков

                    // code is UNIQUE, which lets rows be found by a stable text code; the four
                    // standard rows are seeded by getTablesCreateInitialData with fixed ids.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idopertype INTEGER      NOT NULL REFERENCES tbl_wh_oper_type (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "code       VARCHAR (25) NOT NULL UNIQUE," +
                        "name       VARCHAR (50) NOT NULL," +
                        "typecheck  INT (2)      NOT NULL," +
                        "active     INT (1)      NOT NULL" +
                        ");";

                    break;
                } 
                
                case "tbl_rtl_check": { // чеки
                    
                    // idtype, idcashier and idshift are required, while discount, discount card
                    // and document links may be NULL. egais_ep, egais_link and acq_slip carry no
                    // NOT NULL, so they stay NULL unless written; every other column has a
                    // default, so an insert needs only the three required references plus date and
                    // time.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idtype           INTEGER        NOT NULL REFERENCES tbl_rtl_check_type (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idcashier        INTEGER        NOT NULL REFERENCES tbl_rtl_cashier    (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idshift          INTEGER        NOT NULL REFERENCES tbl_rtl_shift      (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "iddiscount       INTEGER                 REFERENCES tbl_dsc_discount (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "iddisccard       INTEGER                 REFERENCES tbl_dsc_card     (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idoper           INTEGER                 REFERENCES tbl_wh_oper        (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "date             VARCHAR (10)   NOT NULL," +
                        "time             VARCHAR (8)    NOT NULL," +
                        "fd               INT            NOT NULL DEFAULT (0)," +
                        "fp               VARCHAR (10)   NOT NULL DEFAULT (''),"+
                        "sno              VARCHAR (10)   NOT NULL DEFAULT (''),"+
                        "customer_email   VARCHAR (50)   NOT NULL DEFAULT (''),"+
                        "customer_phone   VARCHAR (20)   NOT NULL DEFAULT (''),"+
                        "sum              DOUBLE         NOT NULL DEFAULT (0)," + // сумма позиций без учета скидки
                        "sum_disc         DOUBLE         NOT NULL DEFAULT (0)," + // сумма скидки
                        "sum_round        DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_n_f          DOUBLE         NOT NULL DEFAULT (0)," + // всего наличными
                        "pay_n_a          DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_n_pr         DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_n_ok         DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_b_f          DOUBLE         NOT NULL DEFAULT (0)," + // всего картой
                        "pay_b_a          DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_b_pr         DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_b_ok         DOUBLE         NOT NULL DEFAULT (0)," +
                        "pay_k            DOUBLE         NOT NULL DEFAULT (0)," +
                        "egais_ep         VARCHAR (255)," + 
                        "egais_link       VARCHAR (255)," + 
                        "acq_slip         VARCHAR (2500)," + // слип чека
                        "status_cloud     INT            NOT NULL DEFAULT (0)" + // выгружен в облако
                        ");";
                    break;
                } 
                
                case "tbl_rtl_check_det": { // состав чека
                    
                    // sum holds the line total after the line discount, per the column comments;
                    // mark and egais_fb are the only nullable columns here.
                    result = "CREATE TABLE "+table+" (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idcheck   INTEGER       NOT NULL REFERENCES tbl_rtl_check (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idgoods   INTEGER       NOT NULL REFERENCES tbl_wh_goods  (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "price     DOUBLE        NOT NULL," + // цена
                        "quan      DOUBLE        NOT NULL," + // количество
                        "sum       DOUBLE        NOT NULL," + // сумма с учетом скидки по позиции
                        "disc_pr   DOUBLE        NOT NULL DEFAULT (0)," + // общая скидка %
                        "disc_sum  DOUBLE        NOT NULL DEFAULT (0)," + // общая скидка сумма
                        "points    DOUBLE        NOT NULL DEFAULT (0)," + // сумма потраченных бонусов
                        "mark      VARCHAR (100)," + // код маркировки
                        "egais_fb  VARCHAR (18)" +
                        ");";
                    
                    break;
                }
                
                case "tbl_rtl_check_oper_link": { // связь между чеками и документами
                    
                    // Many-to-many link between checks and warehouse documents; UNIQUE (idcheck,
                    // idoper) keeps the same pair from being stored twice.
                    result = "CREATE TABLE "+table+" (" +
                        "deleted INTEGER NOT NULL DEFAULT (0)," +
                        "timestamp INTEGER NOT NULL DEFAULT (0)," +
                        "idcheck INTEGER NOT NULL REFERENCES tbl_rtl_check (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "idoper  INTEGER NOT NULL REFERENCES tbl_wh_oper   (id) ON DELETE RESTRICT ON UPDATE CASCADE," +
                        "UNIQUE (idcheck,idoper)" +
                        ");";
                    break;
                } 

                // For an unknown name the exception propagates to the caller and the closing log
                // line is not written.
                default:  throw new Exception("Неизвестная таблица:"+table);
            }
        
            Logger.I(nm, "Завершение метода");
            // result is definitely assigned here because every case that does not throw assigns it
            // before break.
            return result;
        }

        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
        
            String result;

            //  Результат для триггера:
            //  cmd_tr_id = ключи
            //  cmd_tr_update_cols = обновляемые поля; cmd_tr_update_cols+",deleted"
            
            String cmd_tr_id = "";
            // Both strings start empty so the assembly step can tell whether a case supplied a
            // value.
            String cmd_tr_update_cols = "";
            
            switch(table) {
                    
                // Every cashier column except id, deleted and timestamp is listed; deleted is
                // appended at the end by the assembly step.
                case "tbl_rtl_cashier": {
                        
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idemployee,name,pass," +
                        "authbarcode,right_cashin,right_cashout,right_cashshow,right_price," +
                        "right_cancel,right_delete,right_return,right_settings,right_xreport," +
                        "right_zreport,right_oper_manage,right_oper_fill";
                    break;
                }

                case "tbl_rtl_transaction": {
                
                    cmd_tr_id = "id";
                    // idoper, idoperdet and status_cloud are not in this list, so they are absent
                    // from the returned column part for transactions.
                    cmd_tr_update_cols = "protocol,idequipment,idcashier,sno,datetr,timetr," +
                        "nsession,ncheck,typecheck,typetr,value1,value2,value3,value4,value5,value6," +
                        "idcheck,status";
                    break;
                }

                case "tbl_rtl_quick_keys": {
                
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "name";
                    break;
                }
            
                case "tbl_rtl_quick_keys_det": {
                
                    // The key part holds two comma-separated columns because this table has no id;
                    // it matches the UNIQUE (idqkeys,number) constraint.
                    cmd_tr_id = "idqkeys,number";
                    cmd_tr_update_cols = "name,value";
                    break;
                }

                case "tbl_rtl_shift": {
                
                    cmd_tr_id = "id";
                    // date and time of the shift are not in this list, while every counter and sum
                    // column is.
                    cmd_tr_update_cols = "idequipment,idcashier,fn,number,fd,sell," +
                        "sell_sum,sell_sum_n,sell_sum_b," +
                        "sell_sum_n_f,sell_sum_n_a,sell_sum_n_pr,sell_sum_n_ok," +
                        "sell_sum_b_f,sell_sum_b_a,sell_sum_b_pr,sell_sum_b_ok," +
                        "sell_sum_k,return,return_sum," +
                        "return_sum_n,return_sum_b,return_sum_n_f,return_sum_n_a," +
                        "return_sum_n_pr,return_sum_n_ok,return_sum_b_f,return_sum_b_a," +
                        "return_sum_b_pr,return_sum_b_ok,return_sum_k," +
                        "cash_in,cash_in_sum,cash_out,cash_out_sum," +
                        "delete_pos,delete_pos_sum,cancel,cancel_sum,xreport";
                    break;
                }

                case "tbl_rtl_check_type": {

                    cmd_tr_id = "id";
                    // code and typecheck are not listed; only idopertype, name and active are
                    // returned as updatable columns.
                    cmd_tr_update_cols = "idopertype,name,active";
                    break;
                }

                case "tbl_rtl_check": {
                
                    cmd_tr_id = "id";
                    // sum, sum_disc and sum_round are not in this list, although the other payment
                    // columns are.
                    cmd_tr_update_cols = "idtype,idcashier,idshift,iddiscount,iddisccard,idoper,date,time,fd," +
                        "fp,sno,customer_email,customer_phone,pay_n_f,pay_n_a,pay_n_pr,pay_n_ok," +
                        "pay_b_f,pay_b_a,pay_b_pr,pay_b_ok,pay_k,egais_ep,egais_link,acq_slip,status_cloud";
                    break;
                }
            
                case "tbl_rtl_check_det": {
                
                    cmd_tr_id = "id";
                    // mark is not in this list; egais_fb is.
                    cmd_tr_update_cols = "idcheck,idgoods,price,quan,sum,disc_pr,disc_sum,points,egais_fb";
                    break;
                }

                case "tbl_rtl_check_oper_link": {
                
                    cmd_tr_id = "idcheck,idoper";
                    // Key part and column part name the same two columns, so the result is
                    // "idcheck,idoper;idcheck,idoper,deleted".
                    cmd_tr_update_cols = "idcheck,idoper";
                    break;
                }
                        
                default: throw new Exception("Неизвестная таблица:"+table);
            }

            // Assembly: keys, a semicolon, the columns, then ",deleted". With cmd_tr_id = "id" and
            // cmd_tr_update_cols = "name" the result is "id;name,deleted". Every case sets both
            // strings, so the empty-string guards matter only if a case without values is added;
            // then the result would be "" or just "keys;".
            result = "";
            if (!cmd_tr_id.equals("")) {
                result = cmd_tr_id+";";
                if (!cmd_tr_update_cols.equals("")) {
                    result += cmd_tr_update_cols+","+"deleted";
                }
            }

            Logger.I(nm, "Завершение метода");
            return result;
        }
    
        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
        
            String nm = "ModuleRetail.mDB.getTablesCreateInitialData";
            Logger.I(nm, "Старт метода");
        
            switch (table) {
            
                case "tbl_rtl_cashier": {
                
                    // The string is spliced unquoted into the INSERT below, so the SQL receives
                    // either the NULL keyword or the numeric employee id read from column 1.
                    String idemployee = "NULL";
                    // SELECT * with LIMIT 1 and no ORDER BY takes whichever employee row SQLite
                    // returns first, and column 1 of that row is read as its id.
                    DB.SqlReader sql = new DB.SqlReader("SELECT * FROM tbl_wh_employee LIMIT 1;");
                    if (sql.r.next()) {idemployee = sql.r.getString(1);}
                    sql = new DB.SqlReader("SELECT * FROM "+table+";"); 
                    // Any existing row, including one with deleted set, counts as present because
                    // the query does not filter on deleted.
                    if (!sql.r.next()) {
                        // The default cashier gets all twelve rights set to 1 and an empty
                        // authbarcode; the value order follows the column list exactly, with the
                        // employee id first.
                        DB.SqlExecut(
                                "INSERT INTO "+table+" (idemployee,name,pass,authbarcode,"+
                                "right_cashin,right_cashout,right_cashshow,"+
                                "right_price,right_cancel,right_delete,right_return,"+
                                "right_settings,right_xreport,right_zreport,"+
                                "right_oper_manage,right_oper_fill) VALUES ("+            
                                idemployee+",'Кассир','c4ca4238a0b923820dcc509a6f75849b','',1,1,1,1,1,1,1,1,1,1,1,1);");
                    }
                
                    break;
                }
            
                case "tbl_rtl_check_type": {
                
                    DB.SqlReader sql = new DB.SqlReader("SELECT * FROM "+table+";"); 
                    // Same emptiness test as for cashiers, so the four standard types are written
                    // only into an empty table.
                    if (!sql.r.next()) {
                    
                        // ids are given explicitly, so in an empty table the four rows get exactly
                        // ids 1 to 4 instead of whatever AUTOINCREMENT would assign.
                        String insert = "INSERT INTO "+table+" ("+"id"+
                            ", idopertype,code,name,typecheck,active) VALUES ";
                        // idopertype 7, 8, 9 and 10 refer to tbl_wh_oper_type rows by id;
                        // typecheck values are 1, 3, 5 and 7; the sale pair is active (1) and the
                        // buy pair inactive (0).
                        DB.SqlExecut(insert + "(1,7, 'sale',       'Приход',         1,1);");
                        DB.SqlExecut(insert + "(2,8, 'return_sale','Возврат прихода',3,1);");
                        DB.SqlExecut(insert + "(3,9, 'buy',        'Расход',         5,0);");
                        DB.SqlExecut(insert + "(4,10,'return_buy', 'Возврат расхода',7,0);");
                    }    
                
                    break;
                }
                    
                // These tables are valid names that receive no seed rows; grouping them keeps them
                // from reaching the default branch, which would throw.
                case "tbl_rtl_shift":
                case "tbl_rtl_check":
                case "tbl_rtl_check_det":
                case "tbl_rtl_quick_keys": 
                case "tbl_rtl_quick_keys_det":
                case "tbl_rtl_check_oper_link":
                case "tbl_rtl_transaction": { break; }
            
                default:  throw new Exception("Неизвестная таблица:"+table);
            }
            
            Logger.I(nm, "Завершение метода");
        }

    }

    /**
     * HTML side of the module: ArrPages holds the four pages, getPages and getPagesSett split them
     * into user and settings menus, and ThisIsMyResource/getHtml route a resource path to the page
     * that owns it.
     */
    public static class mHtml extends InterAbstr.MyModuleHtml {

        private static final String nmHtml = "ModuleRetail.mHtml.";
    
        /**
         * Order here sets menu order and lookup order; the first page whose resource matches
         * handles the request. The pages keep their field values in static members, so state is
         * shared even between different mHtml objects.
         */
        private final InterAbstr.AbstrPage[] ArrPages = {
            new Pages.Transactions(),
            new Pages.Checks(),
            new Pages.SettCashier(),
            new Pages.SettQuickKeys(),
        };

        @Override
        public String getCodeModule() { return ModuleCode; }
        @Override
        public String getNameModule() { return ModuleName; }
        /**
         * Because getPages returns null when no page qualifies, these report true only when at
         * least one user page or one settings page exists; with the current ArrPages both are
         * true.
         */
        @Override
        public boolean getHasMenuUser() { return getPages() != null; }
        @Override
        public boolean getHasMenuSett() { return getPagesSett() != null; }
     
        // страницы без настроек
        @Override
        public InterAbstr.AbstrPage[] getPages() {
        
            // Two passes: the first counts non-settings pages to size the array, the second fills
            // it. With the current ArrPages the count is 2 and the result is {Transactions,
            // Checks}. When the count is 0 the array stays null and the second loop never writes,
            // so null is returned.
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : ArrPages){
                if (!curr_page.getIsSettings()) {page++;}
            }
        
            if (page > 0) {result_pages = new InterAbstr.AbstrPage[page];}
        
            // Starting at -1 and incrementing before each store makes the first match land at
            // index 0 and the last at count - 1.
            page = -1;
            for (InterAbstr.AbstrPage curr_page : ArrPages){
                if (!curr_page.getIsSettings()) {
                    page++; 
                    result_pages[page] = curr_page;
                }
            }
        
            return result_pages;
        
        }
   
        // страницы настроек
        @Override
        public InterAbstr.AbstrPage[] getPagesSett() {
        
            // Mirror of getPages with the test inverted; with the current ArrPages it returns
            // {SettCashier, SettQuickKeys}, or null if no settings page exists.
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : ArrPages){
                if (curr_page.getIsSettings()) {page++;}
            }
        
            if (page > 0) {result_pages = new InterAbstr.AbstrPage[page];}
        
            page = -1;
            for (InterAbstr.AbstrPage curr_page : ArrPages){
                if (curr_page.getIsSettings()) {
                    page++; 
                    result_pages[page] = curr_page;
                }
            }
        
            return result_pages;         
        }

        @Override
        boolean ThisIsMyResource(String resource) {

            String nm = nmHtml + "ThisIsMyResource";
            Logger.I(nm, "Старт метода");
        
            boolean result = false;
            
            // Exact, case-sensitive comparison with each page's path, so only
            // "/retail/transactions", "/retail/checks", "/settings/cashier" and
            // "/settings/quick_keys" match; a trailing slash or query string does not.
            try {
                for (InterAbstr.AbstrPage curr_page : ArrPages){
                    if (curr_page.getMyResource().equals(resource)) {
                        result = true;
                        break;
                    }
                }

            } catch (Exception ex) {
                // An exception from a page is recorded as an Err result and the method returns
                // false.
                setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            } 

            Logger.I(nm, "Завершение метода");
            return result;
        }

        @Override
        String getHtml(String resource, HashMap<String, String> arr_par) {

            String nm = nmHtml + "getHtml";
            Logger.I(nm, "Старт метода");
        
            // Result and redirect are reset first, so values left by an earlier call on the same
            // object are not reported. An unmatched resource returns "" with an Ok result.
            setResult(MyVar.Result.Ok, "");
            setRedirect("");
            String result = "";
            
            try {
                for (InterAbstr.AbstrPage curr_page : ArrPages){
                    if (curr_page.getMyResource().equals(resource)) {
                        // The page renders into its own output; its text and its result code and
                        // message are then copied to the module, so a page error reaches the
                        // caller through this object.
                        curr_page.generateHtml(resource, arr_par);
                        result = curr_page.getHtmlOut();
                        setResult(curr_page.getResultCode(), curr_page.getResultText());
                        break;
                    }
                }
                
            }  catch (Exception ex) {
                setResult(MyVar.Result.Err, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            
            Logger.I(nm, "Завершение метода");
            return result;
        }
    
        /**
         * Container for the four page classes and their shared escHtml helper.
         */
        private static class Pages {

            /**
             * Replaces the five characters that are special in HTML text and attributes; for
             * example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. null returns null, which
             * string concatenation then prints as "null". '&' is handled in the same single pass
             * as the others, so entities produced here are never escaped twice.
             */
            private static String escHtml(String s) {
                if (s == null) {return null;}
                StringBuilder sb = new StringBuilder(s.length());
                for (char ch : s.toCharArray()) {
                    switch (ch) {
                        case '&': sb.append("&amp;"); break;
                        case '<': sb.append("&lt;"); break;
                        case '>': sb.append("&gt;"); break;
                        case '"': sb.append("&quot;"); break;
                        case '\'': sb.append("&#39;"); break;
                        default: sb.append(ch);
                    }
                }
                return sb.toString();
            }
         
            /**
             * Read-only page listing the rows of tbl_rtl_transaction. getIsSettings is false, so
             * it appears in getPages; getIsUserMenu returns false for it.
             */
            private static class Transactions extends InterAbstr.AbstrPage {
                
                @Override boolean getIsSettings() { return false; }
                @Override boolean getIsUserMenu() { return false; }

                private static final String nmM = nmHtml + "Transactions.";
            
                private final String my_resource = "/retail/transactions";
                private static final String page_name = "Транзакции";
                private static final String page_title = "Транзакции, загруженные с IM-Касс";

                @Override String getMyResource() { return my_resource; }
                @Override String getName() { return page_name; }
                @Override String getTitle() { return page_title; }

                // переменные интерфейса
                private static final MyVar.HTML.VarSel SELECT_EQS = 
                    new MyVar.HTML.VarSel("eqs", "IM-Касса:",-1,-1,null);
                /**
                 * Holds the generated table rows; its XXX marker sits inside the table in
                 * getPattern and is paired with the row text in vals by setData.
                 */
                private static final MyVar.HTML.VarStr TXT_TR = 
                    new MyVar.HTML.VarStr(null,null,0,null,null);
            
                /**
                 * Builds the page skeleton: a hidden auth field, one select button, a header row
                 * of sixteen columns, and the TXT_TR marker where btnSelect's rows go. The row
                 * pattern in btnSelect has the same sixteen cells in the same order.
                 */
                @Override
                String getPattern(String resource) {

                    // One inline style string reused for every centred cell.
                    String c = "style=\"text-align: center;\"";
                    return MyHtml.GetPage.getNameForm(page_name) + 
                        "<form action=\""+resource+"\" method=\"POST\">" + CrLf +

                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+
                        MyVar.HTML.AUTHDATA.XXX+"\" />" + CrLf +

                        "\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value="+
                        "\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>" + CrLf +

                        "<br>" + CrLf +
                        "\t<table border=0 cellspacing=0 cellpadding=10>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td "+c+"><b>Кассир</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>СНО</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Дата</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Время</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Смена</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Чек</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Тип</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Тип тр.</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Знач.1</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Знач.2</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Знач.3</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Знач.4</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Знач.5</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Знач.6</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Статус</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Статус обмена</b></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        TXT_TR.XXX + 
                        "\t</table>" + CrLf +
                    
                        "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {

                    // Every page uses "<>" as the method part of its log name.
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                
                    try {
                    
                        // setClear runs before anything else so state left by the previous request
                        // does not reach this one.
                        setClear();
                        // TXT_TR is static, so without this clear the rows from an earlier request
                        // would be shown again on a request where the select button was not
                        // pressed.
                        TXT_TR.setValueClear(); // таблица прошлого запроса не показывается
                    
                        Logger.I(nm, "Считываем входящие параметры");
                        // The incoming auth value is echoed back into the hidden field through the
                        // AUTHDATA marker, so the next form post carries it again.
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        SELECT_EQS.setValue(General.parseInt(arr_par.get(SELECT_EQS.NameHtml)));
                      
                        // A submit input is present in the parameters only for the button that was
                        // pressed, so a non-null value means this button was clicked.
                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
                       
                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");
                            btnSelect();
                        }
                        
                        Logger.I(nm, "Подготовка данных");
                        // setData runs whether or not a button was pressed, so vals always holds a
                        // value for TXT_TR's marker, empty if no rows were loaded.
                        setData();
               
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Called after the catch, so the page is still rendered when an error occurred
                    // and the error result set in the catch is shown with it.
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");    
                }

                @Override
                void setValueClear() { }
                @Override
                void setValueNew() { }              

                @Override
                void setData() throws Exception {

                    vals.put(SELECT_EQS.XXX, 
                        MyHtml.Html.Select.EquipmentsParent(-1,"","kkt_virt"));
                
                    // Pairs the TXT_TR marker with the rows built by btnSelect, or with the
                    // cleared value when no button was pressed.
                    vals.put(TXT_TR.XXX, TXT_TR.getValueXXX());
                
                }
                
                /**
                 * Loads all transactions and turns each row into one HTML table row stored in
                 * TXT_TR; any exception is recorded as an Err result and TXT_TR keeps its cleared
                 * value.
                 */
                private void btnSelect() {

                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");
                 
                    try {

                        int idimkassa = 0;
                        if (idimkassa == 0) {
                            String c = "style=\"text-align: center;\"";
                            // The cell texts are placeholders named after the columns;
                            // String.replace swaps every occurrence of each one for the row's
                            // value.
                            String pattern = 
                                "\t\t<tr>" + CrLf +
                                "\t\t\t<td "+c+">idcashier</td>" + CrLf +
                                "\t\t\t<td "+c+">sno</td>" + CrLf +
                                "\t\t\t<td "+c+">datetr</td>" + CrLf +
                                "\t\t\t<td "+c+">timetr</td>" + CrLf +
                                "\t\t\t<td "+c+">nsession</td>" + CrLf +
                                "\t\t\t<td "+c+">ncheck</td>" + CrLf +
                                "\t\t\t<td "+c+">typecheck</td>" + CrLf +
                                "\t\t\t<td "+c+">typetr</td>" + CrLf +
                                "\t\t\t<td "+c+">value1</td>" + CrLf +
                                "\t\t\t<td "+c+">value2</td>" + CrLf +
                                "\t\t\t<td "+c+">value3</td>" + CrLf +
                                "\t\t\t<td "+c+">value4</td>" + CrLf +
                                "\t\t\t<td "+c+">value5</td>" + CrLf +
                                "\t\t\t<td "+c+">value6</td>" + CrLf +
                                "\t\t\t<td "+c+">status</td>" + CrLf +
                                "\t\t\t<td "+c+">status_cloud</td>" + CrLf +
                                "\t\t</tr>" + CrLf;
                            StringBuilder tmp_str = new StringBuilder();
                        
                            // Column positions used below: 1 cashier id, 2 SNO, 3 date, 4 time, 5
                            // shift, 6 check number, 7 check type, 8 transaction type, 9 to 13
                            // numeric values, 14 text value, 15 status, 16 cloud status.
                            ResultSet sqlr = DB.Retail.Transaction.GetTransactions();
                            while (sqlr.next()) {

                                String tmp = pattern;      
                                tmp = tmp.replace("idcashier", sqlr.getInt(1)+"");
                                // Text columns pass through escHtml before insertion; numeric
                                // columns are converted with +"" and need no escaping.
                                tmp = tmp.replace("sno", escHtml(sqlr.getString(2)));
                                tmp = tmp.replace("datetr", escHtml(sqlr.getString(3)));
                                tmp = tmp.replace("timetr", escHtml(sqlr.getString(4)));
                                tmp = tmp.replace("nsession", sqlr.getInt(5)+"");
                                tmp = tmp.replace("ncheck", sqlr.getInt(6)+"");
                                tmp = tmp.replace("typecheck", sqlr.getInt(7)+"");
                                tmp = tmp.replace("typetr", sqlr.getInt(8)+"");
                                tmp = tmp.replace("value1", sqlr.getDouble(9)+"");
                                tmp = tmp.replace("value2", sqlr.getDouble(10)+"");
                                tmp = tmp.replace("value3", sqlr.getDouble(11)+"");
                                tmp = tmp.replace("value4", sqlr.getDouble(12)+"");
                                tmp = tmp.replace("value5", sqlr.getDouble(13)+"");
                                tmp = tmp.replace("value6", escHtml(sqlr.getString(14)));
                                // status_cloud is replaced before status because "status" is a
                                // prefix of "status_cloud". Replacing status first with, say, 2
                                // would turn the placeholder into "2_cloud" and the cloud status
                                // would never be inserted.
                                tmp = tmp.replace("status_cloud", sqlr.getInt(16)+"");
                                tmp = tmp.replace("status", sqlr.getInt(15)+"");

                                tmp_str.append(tmp);
                            }
                            sqlr.close();
                            // The finished rows become TXT_TR's value, which setData then pairs
                            // with the table marker.
                            TXT_TR.setValue(tmp_str.toString());              
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    
                    Logger.I(nm, "Завершение метода");

                }

                private void btnSave() { }
                private void btnDelete() { }

            }
        
            /**
             * Check list page with filters for cash register, KKT, cashier, check type, SNO, date
             * range, time, shift, number and sum, plus a button that marks the listed checks for
             * sending. It appears in getPages because getIsSettings is false.
             */
            private static class Checks extends InterAbstr.AbstrPage {
                
                @Override boolean getIsSettings() { return false; }
                @Override boolean getIsUserMenu() { return true; }

                private static final String nmM = nmHtml + "Checks.";
            
                private final String my_resource = "/retail/checks";
                private static final String page_name = "Чеки ККТ";
                private static final String page_title = "Чеки ККТ, загруженные с IM-Касс";

                @Override String getMyResource() { return my_resource; }
                @Override String getName() { return page_name; }
                @Override String getTitle() { return page_title; }

                // переменные интерфейса
                private static final MyVar.HTML.VarSel SELECT_F_KASSA = 
                    new MyVar.HTML.VarSel("eqs", "Касса",-1,-1,null);
                private static final MyVar.HTML.VarSel SELECT_F_KKT = 
                    new MyVar.HTML.VarSel("eq_kkt", "ККТ",-1,-1,null);
                private static final MyVar.HTML.VarSel SELECT_F_CASHIER = 
                    new MyVar.HTML.VarSel("cashiers", "Кассир",-1,-1,null);
                private static final MyVar.HTML.VarSel SELECT_F_CHECK_TYPE = 
                    new MyVar.HTML.VarSel("check_types", "Чек",-1,-1,null);
                private static final MyVar.HTML.VarSel SELECT_F_SNO = 
                    new MyVar.HTML.VarSel("snos", "СНО",-1,-1,null);
                
                private static final MyVar.HTML.VarStr TXT_F_DATE1 = 
                    new MyVar.HTML.VarStr("date1", "Дата с",0,null,null);
                private static final MyVar.HTML.VarStr TXT_F_DATE2 = 
                    new MyVar.HTML.VarStr("date2", "Дата до",0,null,null);
                private static final MyVar.HTML.VarStr TXT_F_TIME = 
                    new MyVar.HTML.VarStr("times", "Время",0,null,null);
                private static final MyVar.HTML.VarStr TXT_F_SHIFT = 
                    new MyVar.HTML.VarStr("shifts", "Смена",0,null,null);
                private static final MyVar.HTML.VarStr TXT_F_NUM = 
                    new MyVar.HTML.VarStr("nums", "Номер",0,null,null);
                private static final MyVar.HTML.VarStr TXT_F_SUM = 
                    new MyVar.HTML.VarStr("sums", "Сумма",0,null,null);
           
                /**
                 * BTN_SHOW only lists checks; BTN_TO_SEND lists them and marks every listed check
                 * through SetToSend.
                 */
                private static final MyVar.HTML.VarBtn BTN_SHOW = 
                    new MyVar.HTML.VarBtn("btn_show","Показать");
                private static final MyVar.HTML.VarBtn BTN_TO_SEND = 
                    new MyVar.HTML.VarBtn("btn_to_send","Пометить на отправку");
                
                /**
                 * Holds the generated check rows; cleared at the start of every request.
                 */
                private static final MyVar.HTML.VarStr TXT_TR = 
                    new MyVar.HTML.VarStr(null,null,0,null,null);
            
                /**
                 * The table has eleven columns: a first row of filter inputs ending with the
                 * mark-for-sending button, a second row of headers, then the TXT_TR rows. Each
                 * filter's XXX marker is filled by setData, so selected filters survive the round
                 * trip.
                 */
                @Override
                String getPattern(String resource) {

                    String c = "style=\"text-align: center;\"";
                    return MyHtml.GetPage.getNameForm(page_name) + 
                        "<form action=\""+resource+"\" method=\"POST\">" + CrLf +

                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+
                        MyVar.HTML.AUTHDATA.XXX+"\" />" + CrLf +

                        "\t<p><input name=\""+BTN_SHOW.NameHtml+"\" type=\"submit\" value=\""+
                        BTN_SHOW.NameUser+"\" /></p>" + CrLf +

                        "<br>" + CrLf +
                        "\t<table border=0 cellspacing=0 cellpadding=5>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td><select name=\""+SELECT_F_KASSA.NameHtml+"\">"+SELECT_F_KASSA.XXX+"</select></td>" + CrLf +
                        "\t\t\t<td><select name=\""+SELECT_F_KKT.NameHtml+"\">"+SELECT_F_KKT.XXX+"</select></td>" + CrLf +
                        "\t\t\t<td><select name=\""+SELECT_F_CASHIER.NameHtml+"\">"+SELECT_F_CASHIER.XXX+"</select></td>" + CrLf +
                        "\t\t\t<td><input name=\""+TXT_F_SHIFT.NameHtml+"\" type=\"text\" value=\""+TXT_F_SHIFT.XXX+"\" /></td>" + CrLf +
                        "\t\t\t<td><select name=\""+SELECT_F_CHECK_TYPE.NameHtml+"\">"+SELECT_F_CHECK_TYPE.XXX+"</select></td>" + CrLf +
                        "\t\t\t<td><select name=\""+SELECT_F_SNO.NameHtml+"\">"+SELECT_F_SNO.XXX+"</select></td>" + CrLf +
                        "\t\t\t<td><input name=\""+TXT_F_DATE1.NameHtml+"\" type=\"date\" min=\"2023-01-01\" max=\"2050-12-31\" value=\""+TXT_F_DATE1.XXX+"\" /><br>" + CrLf +
                        "\t\t\t<input name=\""+TXT_F_DATE2.NameHtml+"\" type=\"date\" min=\"2023-01-01\" max=\"2050-12-31\" value=\""+TXT_F_DATE2.XXX+"\" /></td>" + CrLf +
                        "\t\t\t<td><input name=\""+TXT_F_TIME.NameHtml+"\" type=\"text\" value=\""+TXT_F_TIME.XXX+"\" /></td>" + CrLf +
                        "\t\t\t<td><input name=\""+TXT_F_NUM.NameHtml+"\" type=\"text\" value=\""+TXT_F_NUM.XXX+"\" /></td>" + CrLf +
                        "\t\t\t<td><input name=\""+TXT_F_SUM.NameHtml+"\" type=\"text\" value=\""+TXT_F_SUM.XXX+"\" /></td>" + CrLf +
                        "\t\t\t<td "+c+"><input name=\""+BTN_TO_SEND.NameHtml+"\" type=\"submit\" value=\""+BTN_TO_SEND.NameUser+"\" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
        
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+SELECT_F_KASSA.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+SELECT_F_KKT.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+SELECT_F_CASHIER.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+TXT_F_SHIFT.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+SELECT_F_CHECK_TYPE.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+SELECT_F_SNO.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>Дата</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+TXT_F_TIME.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+TXT_F_NUM.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+"><b>"+TXT_F_SUM.NameUser+"</b></td>" + CrLf +
                        "\t\t\t<td "+c+">Выгружено</td>" + CrLf +
                        "\t\t</tr>" + CrLf +
            
                        TXT_TR.XXX + 
                        "\t</table>" + CrLf +
                    
                        "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {

                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                
                    try {
                    
                        // Both clears run before reading parameters, so the table is empty unless
                        // a button was pressed in this request.
                        setClear();
                        TXT_TR.setValueClear(); // таблица прошлого запроса не показывается
                    
                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        // The four id filters are parsed from the request; General.parseInt
                        // decides what a missing or non-numeric value becomes.
                        SELECT_F_KASSA.setValue(General.parseInt(arr_par.get(SELECT_F_KASSA.NameHtml)));
                        SELECT_F_KKT.setValue(General.parseInt(arr_par.get(SELECT_F_KKT.NameHtml)));
                        SELECT_F_CASHIER.setValue(General.parseInt(arr_par.get(SELECT_F_CASHIER.NameHtml)));
                        SELECT_F_CHECK_TYPE.setValue(General.parseInt(arr_par.get(SELECT_F_CHECK_TYPE.NameHtml)));
                        // Список СНО передаёт код, на странице хранится его номер в MyVar.SNO + 1 (0 - "-")
                        SELECT_F_SNO.setValue(0);
                        // The request carries an SNO code, but the holder stores its position in
                        // MyVar.SNO plus one. If the sent code equals the part before ":" in
                        // MyVar.SNO[2], the value becomes 3; no match leaves 0, meaning no SNO
                        // filter. If several entries share a code, the last one wins.
                        for (int a = 0; a < MyVar.SNO.length; a++) {
                            if (MyVar.SNO[a].split(":")[0].equals(arr_par.get(SELECT_F_SNO.NameHtml))) SELECT_F_SNO.setValue(a + 1);
                        }
                        // The text filters are stored URL-decoded; setData escapes the free-text
                        // ones again before putting them into value attributes.
                        TXT_F_DATE1.setValueUrlDecode(arr_par.get(TXT_F_DATE1.NameHtml));
                        TXT_F_DATE2.setValueUrlDecode(arr_par.get(TXT_F_DATE2.NameHtml));
                        TXT_F_TIME.setValueUrlDecode(arr_par.get(TXT_F_TIME.NameHtml));
                        TXT_F_SHIFT.setValueUrlDecode(arr_par.get(TXT_F_SHIFT.NameHtml));
                        TXT_F_NUM.setValueUrlDecode(arr_par.get(TXT_F_NUM.NameHtml));
                        TXT_F_SUM.setValueUrlDecode(arr_par.get(TXT_F_SUM.NameHtml));
                        
                        boolean btn_show = arr_par.get(BTN_SHOW.NameHtml) != null;
                        boolean btn_to_send = arr_par.get(BTN_TO_SEND.NameHtml) != null;
                       
                        // Either button runs the same query; only the flag differs, so the
                        // mark-for-sending button also lists what it marked.
                        if (btn_show || btn_to_send) {
                            Logger.I(nm, "Нажата кнопка");
                            btnSelect(btn_to_send);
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
                void setValueClear() { }
                @Override
                void setValueNew() { }

                @Override
                void setData() throws Exception {

                    // The KKT list is built from the selected cash register, so changing the
                    // register and resubmitting narrows the KKT choices. The register list gets
                    // null where the others get "-" as their blank label.
                    vals.put(SELECT_F_KASSA.XXX, 
                        MyHtml.Html.Select.EquipmentsIMKassa(SELECT_F_KASSA.getValue(),null));
                            
                    vals.put(SELECT_F_CASHIER.XXX, 
                        MyHtml.Html.Select.Cashiers(SELECT_F_CASHIER.getValue(),"-"));
                    
                    vals.put(SELECT_F_KKT.XXX, 
                        MyHtml.Html.Select.EquipmentsParent(SELECT_F_KASSA.getValue(),SELECT_F_KKT.getValue(),"-"));
                        
                    vals.put(SELECT_F_CHECK_TYPE.XXX, 
                        MyHtml.Html.Select.CheckTypes(SELECT_F_CHECK_TYPE.getValue(),"-"));
                    
                    String sno_code = "";
                    // Turns the stored position back into a code: value 3 reads MyVar.SNO[2] and
                    // keeps the part before ":"; value 0 passes "" so the list shows no selection.
                    if (SELECT_F_SNO.getValue() > 0) {sno_code = MyVar.SNO[SELECT_F_SNO.getValue()-1].split(":")[0];}
                    vals.put(SELECT_F_SNO.XXX, MyHtml.Html.Select.KktSNO(sno_code,"-"));
                    
                    vals.put(TXT_F_DATE1.XXX, TXT_F_DATE1.getValueXXX());
                    vals.put(TXT_F_DATE2.XXX, TXT_F_DATE2.getValueXXX());
                    // Free-text filters are escaped with General.HTMLReplace because they are
                    // written back inside value="..." attributes. The two dates are put in
                    // unescaped.
                    vals.put(TXT_F_TIME.XXX, General.HTMLReplace(TXT_F_TIME.getValueXXX()));
                    vals.put(TXT_F_SHIFT.XXX, General.HTMLReplace(TXT_F_SHIFT.getValueXXX()));
                    vals.put(TXT_F_NUM.XXX, General.HTMLReplace(TXT_F_NUM.getValueXXX()));
                    vals.put(TXT_F_SUM.XXX, General.HTMLReplace(TXT_F_SUM.getValueXXX()));
                    
                    vals.put(TXT_TR.XXX, TXT_TR.getValueXXX());
                }
                
                /**
                 * Reads all filters, queries the checks and builds one table row per check; when
                 * to_send is true it also marks each listed check for sending. Nothing is queried
                 * unless a cash register is selected.
                 */
                private void btnSelect(boolean to_send) {

                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");
                    
                    try {

                        int idkassa = SELECT_F_KASSA.getValue();
                        int idkkt = SELECT_F_KKT.getValue();
                        int idcashier = SELECT_F_CASHIER.getValue();
                        int idtype = SELECT_F_CHECK_TYPE.getValue();
                        // The stored SNO value is position plus one, so subtracting one gives the
                        // MyVar.SNO index, or -1 when no SNO filter is set.
                        int sno_ind = SELECT_F_SNO.getValue()-1;
                        String f_date1 = TXT_F_DATE1.getValue();
                        String f_date2 = TXT_F_DATE2.getValue();
                        String f_time = TXT_F_TIME.getValue();
                        String f_shift = TXT_F_SHIFT.getValue();
                        String f_num = TXT_F_NUM.getValue();
                        String f_sum = TXT_F_SUM.getValue();
                        
                        // With no register chosen (0 or -1) TXT_TR stays as cleared and the page
                        // shows only the filter and header rows.
                        if (idkassa > 0) {
                            
                            String c = "style=\"text-align: center;\"";
                            String sno_code = "";
                            String sno_name = "";
                            StringBuilder tmp_str = new StringBuilder();
                        
                            // All eleven filters are passed to GetChecks; the columns read below
                            // are 1 to 12, with 11 as the check id and 12 as its send flag.
                            ResultSet sqlr = DB.Retail.Checks.GetChecks(
                                    idkassa,idkkt,idcashier,idtype,sno_ind,f_date1,f_date2,
                                    f_time,f_shift,f_num,f_sum);
                            
                            while (sqlr.next()) {

                                // The SNO name is looked up only when a row's code differs from
                                // the previous row's, so consecutive rows with the same code reuse
                                // the cached name instead of scanning MyVar.SNO again.
                                if (!sno_code.equals(sqlr.getString(8))) {
                                    for (int a = 0; a < MyVar.SNO.length; a++) {
                                        if (MyVar.SNO[a].split(":")[0].equals(sqlr.getString(8))) {
                                            sno_code = MyVar.SNO[a].split(":")[0];
                                            sno_name = MyVar.SNO[a].split(":")[1];
                                        }
                                    }
                                }

                                String checked = "";
                                // The box is pre-ticked only when column 12 equals 1 and this is a
                                // plain show request; rows rendered during a mark request are all
                                // shown unticked.
                                if (sqlr.getInt(12) == 1 && to_send == false) {checked = "checked";}
                                
                                // Cell order follows the header row: column 2, column 3, then
                                // column 1 under the cashier header, shift, column 5 under check
                                // type, the looked-up SNO name, date, time, number and sum. The
                                // checkbox name "check_" plus the check id makes each box unique
                                // in the posted form.
                                String tmp = 
                                    "\t\t<tr>" + CrLf +
                                    "\t\t\t<td "+c+">"+escHtml(sqlr.getString(2))+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+escHtml(sqlr.getString(3))+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+escHtml(sqlr.getString(1))+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+sqlr.getInt(4)+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+escHtml(sqlr.getString(5))+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+sno_name+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+escHtml(sqlr.getString(6))+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+escHtml(sqlr.getString(7))+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+sqlr.getInt(9)+"</td>" + CrLf +
                                    "\t\t\t<td "+c+">"+sqlr.getDouble(10)+"</td>" + CrLf +
                                    "\t\t\t<td "+c+"><input name=\"check_"+sqlr.getInt(11)+"\" type=\"checkbox\" "+checked+" /></td>" + CrLf +
                                    "\t\t</tr>" + CrLf;
                                
                                tmp_str.append(tmp);
                                // Each check is marked while the ResultSet is still open, one
                                // SetToSend call per row, so an error part-way leaves earlier rows
                                // marked and later ones not.
                                if (to_send) {DB.Retail.Checks.SetToSend(sqlr.getInt(11));}
                            }
                            sqlr.close();
                            TXT_TR.setValue(tmp_str.toString());              
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                private void btnSave() { }
                private void btnDelete() { }

            }
           
            /**
             * Settings page that creates, edits and deletes cashiers. The list value -1 means
             * nothing chosen, 0 means create a new cashier and a positive value is a cashier id;
             * btnSelect and btnSave branch on exactly these ranges.
             */
            private static class SettCashier extends InterAbstr.AbstrPage {
                
                @Override boolean getIsSettings() { return true; }
                @Override boolean getIsUserMenu() { return true; }

                private static final String nmM = nmHtml + "SettCashier.";
            
                private final String my_resource = "/settings/cashier";
                private static final String page_name = "Кассиры";
                private static final String page_title = "Кассиры";

                @Override String getMyResource() { return my_resource; }
                @Override String getName() { return page_name; }
                @Override String getTitle() { return page_title; }

                // переменные интерфейса
                private static final MyVar.HTML.VarSel SELECT_CASHIERS = 
                    new MyVar.HTML.VarSel("cashiers", "Кассиры:",-1,0,"- Создать кассира -");
                private static final MyVar.HTML.VarSel SELECT_EMPLOYEE = 
                    new MyVar.HTML.VarSel("cashier_employee", "Сотрудник:",-1,0,"-");
                private static final MyVar.HTML.VarStr CASHIER_NAME = 
                    new MyVar.HTML.VarStr("cashier_name", "Название:",50,"","Кассир");
                private static final MyVar.HTML.VarStr CASHIER_PASS = 
                    new MyVar.HTML.VarStr("pass", "Новый пароль:",50,"","");
                private static final MyVar.HTML.VarStr CASHIER_AUTHBARCODE = 
                    new MyVar.HTML.VarStr("authbarcode", "Штрих-код авторизации:",20,"","");
                /**
                 * One checkbox holder per right_* column of tbl_rtl_cashier; the page form,
                 * setValueClear, setValueNew, setData, btnSelect and btnSave all list the same
                 * twelve holders, so a new right must be added in each place.
                 */
                private static final MyVar.HTML.VarChk CASHIER_CASH_IN = 
                    new MyVar.HTML.VarChk("right_cashin", "Внесение наличности:",false,true);
                private static final MyVar.HTML.VarChk CASHIER_CASH_OUT = 
                    new MyVar.HTML.VarChk("right_cashout", "Изъятие наличности:",false,true);    
                private static final MyVar.HTML.VarChk CASHIER_CASH_SHOW = 
                    new MyVar.HTML.VarChk("right_cashshow", "Просмотр наличности в кассе:",false,true);    
                private static final MyVar.HTML.VarChk CASHIER_PRICE = 
                    new MyVar.HTML.VarChk("right_price", "Изменение цены:",false,true);   
                private static final MyVar.HTML.VarChk CASHIER_CANCEL = 
                    new MyVar.HTML.VarChk("right_cancel", "Отмена чека:",false,true);   
                private static final MyVar.HTML.VarChk CASHIER_DELETE = 
                    new MyVar.HTML.VarChk("right_delete", "Удаление товара:",false,true);   
                private static final MyVar.HTML.VarChk CASHIER_RETURN = 
                    new MyVar.HTML.VarChk("right_return", "Чек возврата:",false,true);   
                private static final MyVar.HTML.VarChk CASHIER_SETTING = 
                    new MyVar.HTML.VarChk("right_settings", "Настройка кассы:",false,true);   
                private static final MyVar.HTML.VarChk CASHIER_XREPORT = 
                    new MyVar.HTML.VarChk("right_xreport", "X-отчёт:",false,true);   
                private static final MyVar.HTML.VarChk CASHIER_ZREPORT = 
                    new MyVar.HTML.VarChk("right_zreport", "Z-отчёт:",false,true);
                private static final MyVar.HTML.VarChk CASHIER_OPER_FILL = 
                    new MyVar.HTML.VarChk("right_oper_fill", "Документ. Наполнение:",false,false);
                private static final MyVar.HTML.VarChk CASHIER_OPER_MANAGE = 
                    new MyVar.HTML.VarChk("right_oper_manage", "Документ. Управление:",false,false);
    
                /**
                 * The password input is always rendered with an empty value, so a stored password
                 * is never sent back to the browser; the checkbox markers are placed inside the
                 * input tag, where the holders' values are inserted.
                 */
                @Override
                String getPattern(String resource) {
                    return MyHtml.GetPage.getNameForm(page_name) + 
                        "<form action=\""+resource+"\" method=\"POST\">" + CrLf +

                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+
                        MyVar.HTML.AUTHDATA.XXX+"\" />" + CrLf +

                        "\t<select size=\"5\" name=\""+SELECT_CASHIERS.NameHtml+"\">"+SELECT_CASHIERS.XXX+"</select>" + CrLf +
                        "\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value="+
                        "\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>" + CrLf +

                        CrLf +

                        "\t<table>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+SELECT_EMPLOYEE.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><select name=\""+SELECT_EMPLOYEE.NameHtml+"\">"+SELECT_EMPLOYEE.XXX+"</select></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_NAME.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_NAME.NameHtml+"\" type=\"text\" value=\""+CASHIER_NAME.XXX+"\" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_PASS.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_PASS.NameHtml+"\" type=\"password\" value=\"\" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_AUTHBARCODE.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_AUTHBARCODE.NameHtml+"\" type=\"text\" value=\""+CASHIER_AUTHBARCODE.XXX+"\" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t</table>" + CrLf +
                    
                        CrLf +
                        "\t<br><b>Настройка прав кассира</b><br>" + CrLf +
                        CrLf +
                        "\t<table>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_CASH_IN.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_CASH_IN.NameHtml+"\" type=\"checkbox\" "+CASHIER_CASH_IN.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_CASH_OUT.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_CASH_OUT.NameHtml+"\" type=\"checkbox\" "+CASHIER_CASH_OUT.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_CASH_SHOW.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_CASH_SHOW.NameHtml+"\" type=\"checkbox\" "+CASHIER_CASH_SHOW.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_PRICE.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_PRICE.NameHtml+"\" type=\"checkbox\" "+CASHIER_PRICE.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_CANCEL.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_CANCEL.NameHtml+"\" type=\"checkbox\" "+CASHIER_CANCEL.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_DELETE.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_DELETE.NameHtml+"\" type=\"checkbox\" "+CASHIER_DELETE.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_RETURN.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_RETURN.NameHtml+"\" type=\"checkbox\" "+CASHIER_RETURN.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_SETTING.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_SETTING.NameHtml+"\" type=\"checkbox\" "+CASHIER_SETTING.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_XREPORT.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_XREPORT.NameHtml+"\" type=\"checkbox\" "+CASHIER_XREPORT.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_ZREPORT.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_ZREPORT.NameHtml+"\" type=\"checkbox\" "+CASHIER_ZREPORT.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_OPER_FILL.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_OPER_FILL.NameHtml+"\" type=\"checkbox\" "+CASHIER_OPER_FILL.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td>"+CASHIER_OPER_MANAGE.NameUser+"</td>" + CrLf +
                        "\t\t\t<td><input name=\""+CASHIER_OPER_MANAGE.NameHtml+"\" type=\"checkbox\" "+CASHIER_OPER_MANAGE.XXX+" /></td>" + CrLf +
                        "\t\t</tr>" + CrLf +
                        "\t</table>" + CrLf +
                    
                        CrLf +
                        "\t<br>" + CrLf +
                        "\t<input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\"   />" + CrLf +
                        "\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\"   type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" />" + CrLf +

                        "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {

                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                
                    try {                   

                        setClear();
                    
                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                    
                        // The list choice is read on every request; the edit fields below are read
                        // from the request only when saving.
                        SELECT_CASHIERS.setValue(General.parseInt(arr_par.get(SELECT_CASHIERS.NameHtml)));
                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
                        boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
                        boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;
                        // Browsers send a checkbox only when it is ticked, so a present parameter
                        // means true and an absent one means false.
                        if (btn_save) {
                            SELECT_EMPLOYEE.setValue(General.parseInt(arr_par.get(SELECT_EMPLOYEE.NameHtml)));
                            CASHIER_NAME.setValueUrlDecode(arr_par.get(CASHIER_NAME.NameHtml));
                            CASHIER_PASS.setValueUrlDecode(arr_par.get(CASHIER_PASS.NameHtml));
                            CASHIER_AUTHBARCODE.setValueUrlDecode(arr_par.get(CASHIER_AUTHBARCODE.NameHtml));
                            CASHIER_CASH_IN.setValue(arr_par.get(CASHIER_CASH_IN.NameHtml) != null);   
                            CASHIER_CASH_OUT.setValue(arr_par.get(CASHIER_CASH_OUT.NameHtml) != null);   
                            CASHIER_CASH_SHOW.setValue(arr_par.get(CASHIER_CASH_SHOW.NameHtml) != null); 
                            CASHIER_PRICE.setValue(arr_par.get(CASHIER_PRICE.NameHtml) != null); 
                            CASHIER_CANCEL.setValue(arr_par.get(CASHIER_CANCEL.NameHtml) != null); 
                            CASHIER_DELETE.setValue(arr_par.get(CASHIER_DELETE.NameHtml) != null); 
                            CASHIER_RETURN.setValue(arr_par.get(CASHIER_RETURN.NameHtml) != null); 
                            CASHIER_SETTING.setValue(arr_par.get(CASHIER_SETTING.NameHtml) != null); 
                            CASHIER_XREPORT.setValue(arr_par.get(CASHIER_XREPORT.NameHtml) != null); 
                            CASHIER_ZREPORT.setValue(arr_par.get(CASHIER_ZREPORT.NameHtml) != null); 
                            CASHIER_OPER_FILL.setValue(arr_par.get(CASHIER_OPER_FILL.NameHtml) != null); 
                            CASHIER_OPER_MANAGE.setValue(arr_par.get(CASHIER_OPER_MANAGE.NameHtml) != null); 
                        }
                        
                        // Exactly one action runs, in the order select, delete, save, even if
                        // several button names arrive together.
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
                    
                        // After delete or save the edit fields are always blanked, while the list
                        // keeps its choice; the user presses select again to reload a cashier.
                        // With no cashier chosen a message asks to pick one.
                        if (btn_delete || btn_save) {
                            if (SELECT_CASHIERS.getValue() == -1) {setResult(MyVar.Result.Msg, "Выберите кассира");}
                            setValueClear();
                        } else {
                            // On other requests the fields are blanked only when nothing is
                            // chosen; otherwise the static holders keep the values shown last.
                            if (SELECT_CASHIERS.getValue() == -1) {setValueClear();}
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

                /**
                 * Resets every edit holder to its empty state; SELECT_CASHIERS itself is not
                 * touched, so the list choice survives.
                 */
                @Override
                void setValueClear() { 
                    SELECT_EMPLOYEE.setValueClear();
                    CASHIER_NAME.setValueClear(); 
                    CASHIER_PASS.setValueClear(); 
                    CASHIER_AUTHBARCODE.setValueClear(); 
                    CASHIER_CASH_IN.setValueClear(); 
                    CASHIER_CASH_OUT.setValueClear(); 
                    CASHIER_CASH_SHOW.setValueClear(); 
                    CASHIER_PRICE.setValueClear(); 
                    CASHIER_CANCEL.setValueClear(); 
                    CASHIER_DELETE.setValueClear(); 
                    CASHIER_RETURN.setValueClear(); 
                    CASHIER_SETTING.setValueClear(); 
                    CASHIER_XREPORT.setValueClear(); 
                    CASHIER_ZREPORT.setValueClear(); 
                    CASHIER_OPER_FILL.setValueClear(); 
                    CASHIER_OPER_MANAGE.setValueClear(); 
                }
                /**
                 * Puts every edit holder into its new-record state; called when the create entry
                 * (0) is selected.
                 */
                @Override
                void setValueNew() { 
                    SELECT_EMPLOYEE.setValueNew();
                    CASHIER_NAME.setValueNew(); 
                    CASHIER_PASS.setValueNew(); 
                    CASHIER_AUTHBARCODE.setValueNew(); 
                    CASHIER_CASH_IN.setValueNew(); 
                    CASHIER_CASH_OUT.setValueNew(); 
                    CASHIER_CASH_SHOW.setValueNew(); 
                    CASHIER_PRICE.setValueNew(); 
                    CASHIER_CANCEL.setValueNew(); 
                    CASHIER_DELETE.setValueNew(); 
                    CASHIER_RETURN.setValueNew(); 
                    CASHIER_SETTING.setValueNew(); 
                    CASHIER_XREPORT.setValueNew(); 
                    CASHIER_ZREPORT.setValueNew(); 
                    CASHIER_OPER_FILL.setValueNew(); 
                    CASHIER_OPER_MANAGE.setValueNew(); 
                }

                @Override
                void setData() throws Exception {
                    
                    // The cashier list and the employee list are rebuilt from the database on
                    // every request with the current choices marked.
                    vals.put(SELECT_CASHIERS.XXX, 
                        MyHtml.Html.Select.Cashiers(SELECT_CASHIERS.getValue(),SELECT_CASHIERS.getName0()));
                  
                    vals.put(SELECT_EMPLOYEE.XXX, 
                        MyHtml.Html.Select.Employees(SELECT_EMPLOYEE.getValue(),SELECT_EMPLOYEE.getName0()));
                 
                    // Name and authorization barcode are escaped because they are written into
                    // value attributes.
                    vals.put(CASHIER_NAME.XXX, General.HTMLReplace(CASHIER_NAME.getValueXXX()));
                    
                    vals.put(CASHIER_PASS.XXX, CASHIER_PASS.getValueXXX());
                    
                    vals.put(CASHIER_AUTHBARCODE.XXX, General.HTMLReplace(CASHIER_AUTHBARCODE.getValueXXX()));
                
                    vals.put(CASHIER_CASH_IN.XXX, CASHIER_CASH_IN.getValueXXX());  
                    vals.put(CASHIER_CASH_OUT.XXX, CASHIER_CASH_OUT.getValueXXX());  
                    vals.put(CASHIER_CASH_SHOW.XXX, CASHIER_CASH_SHOW.getValueXXX());  
                    vals.put(CASHIER_PRICE.XXX, CASHIER_PRICE.getValueXXX());  
                    vals.put(CASHIER_CANCEL.XXX, CASHIER_CANCEL.getValueXXX());  
                    vals.put(CASHIER_DELETE.XXX, CASHIER_DELETE.getValueXXX());  
                    vals.put(CASHIER_RETURN.XXX, CASHIER_RETURN.getValueXXX());  
                    vals.put(CASHIER_SETTING.XXX, CASHIER_SETTING.getValueXXX());  
                    vals.put(CASHIER_XREPORT.XXX, CASHIER_XREPORT.getValueXXX());  
                    vals.put(CASHIER_ZREPORT.XXX, CASHIER_ZREPORT.getValueXXX());
                    vals.put(CASHIER_OPER_FILL.XXX, CASHIER_OPER_FILL.getValueXXX());  
                    vals.put(CASHIER_OPER_MANAGE.XXX, CASHIER_OPER_MANAGE.getValueXXX());
                }
 
                /**
                 * For 0 it prepares an empty new record; for a positive id it loads the cashier
                 * from the database; for -1 it does nothing.
                 */
                private void btnSelect() {

                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");

                    try {

                        int idcashier = SELECT_CASHIERS.getValue();
                    
                        if (idcashier == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (idcashier > 0) {
                        
                            // Result codes are checked instead of exceptions: a code other than Ok
                            // is copied to the page and the form keeps its previous values.
                            DB.Retail.Cashier.GetData row = new DB.Retail.Cashier.GetData(idcashier);
                            if (row.getResultCode() == MyVar.Result.Ok) {
                                SELECT_EMPLOYEE.setValue(row.row_idemployee);
                                CASHIER_NAME.setValue(row.row_name);
                                // The password field is always emptied on load so an edit does not
                                // resend a stored value.
                                CASHIER_PASS.setValueUrlDecode("");
                                CASHIER_AUTHBARCODE.setValue(row.row_authbarcode);
                                CASHIER_CASH_IN.setValue(row.row_right_cashin);
                                CASHIER_CASH_OUT.setValue(row.row_right_cashout);
                                CASHIER_CASH_SHOW.setValue(row.row_right_cashshow);
                                CASHIER_PRICE.setValue(row.row_right_price);
                                CASHIER_CANCEL.setValue(row.row_right_cancel);
                                CASHIER_DELETE.setValue(row.row_right_delete);
                                CASHIER_RETURN.setValue(row.row_right_return);
                                CASHIER_SETTING.setValue(row.row_right_settings);
                                CASHIER_XREPORT.setValue(row.row_right_xreport);
                                CASHIER_ZREPORT.setValue(row.row_right_zreport);
                                CASHIER_OPER_FILL.setValue(row.row_right_oper_fill);
                                CASHIER_OPER_MANAGE.setValue(row.row_right_oper_manage);
                            } else  {
                                setResult(row.getResultCode(),row.getResultText());
                            }  
                        }
                    
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Saves the edited cashier, creating one when the list value is 0 and updating
                 * otherwise; an empty name stops the save with a message.
                 */
                private void btnSave() {

                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");

                    try {

                        // The name is checked first, so an empty name is reported even when no
                        // cashier is chosen.
                        if (CASHIER_NAME.getValue().equals("")) {
                            setResult(MyVar.Result.Msg,"Поле названия не может быть пустым!");
                        
                        } else if (SELECT_CASHIERS.getValue() >= 0) { // -1 (ничего не выбрано) в DB - загрузка из API
                        
                            int idcashier = SELECT_CASHIERS.getValue();
                            int idemployee = SELECT_EMPLOYEE.getValue();
                            String name = CASHIER_NAME.getValue();
                            String pass = CASHIER_PASS.getValue();
                            String authbarcode = CASHIER_AUTHBARCODE.getValue();
                            boolean right_cashin = CASHIER_CASH_IN.getValue();
                            boolean right_cashout = CASHIER_CASH_OUT.getValue();
                            boolean right_cashshow = CASHIER_CASH_SHOW.getValue();
                            boolean right_price = CASHIER_PRICE.getValue();
                            boolean right_cancel = CASHIER_CANCEL.getValue();
                            boolean right_delete = CASHIER_DELETE.getValue();
                            boolean right_return = CASHIER_RETURN.getValue();
                            boolean right_settings = CASHIER_SETTING.getValue();
                            boolean right_xreport = CASHIER_XREPORT.getValue();
                            boolean right_zreport = CASHIER_ZREPORT.getValue();
                            boolean right_oper_fill = CASHIER_OPER_FILL.getValue();
                            boolean right_oper_manage = CASHIER_OPER_MANAGE.getValue();
                        
                            // All fields go to SetData in one call; the boolean order here must
                            // match its parameter order, and right_oper_fill comes before
                            // right_oper_manage.
                            DB.Retail.Cashier.SetData row = new DB.Retail.Cashier.SetData(
                                idcashier,idemployee,name,pass,authbarcode,
                                right_cashin,right_cashout,right_cashshow,
                                right_price,right_cancel,right_delete,right_return,
                                right_settings,right_xreport,right_zreport,right_oper_fill,right_oper_manage);
                         
                            if (row.getResultCode() != MyVar.Result.Ok) {setResult(row.getResultCode(),row.getResultText());}
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Deletes the chosen cashier. A foreign-key refusal becomes a readable message;
                 * any other failure is rethrown with the same text and ends as an Err result.
                 */
                private void btnDelete() {

                    String nm = nmM + "btnDelete";
                    Logger.I(nm, "Старт метода");

                    try {

                        try {

                            DB.Retail.Cashier.Delete(SELECT_CASHIERS.getValue());
                        
                        } catch (Exception ee) {
                            // The ON DELETE RESTRICT references from shifts, checks and
                            // transactions make SQLite refuse the delete with a SQLITE_CONSTRAINT
                            // error while such rows exist.
                            if (ee.getMessage().contains("SQLITE_CONSTRAINT")) {
                                setResult(MyVar.Result.Msg,"Удаление невозможно. Эта запись используется другими записями");
                            } else {throw new Exception(ee.getMessage());}
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }
            
            }

            /**
             * Settings page for quick-key templates and their numbered buttons. The template list
             * uses -1 for nothing chosen, 0 for a new template and a positive id for an existing
             * one; the button fields are shown only for an existing template.
             */
            private static class SettQuickKeys extends InterAbstr.AbstrPage {
            
                @Override boolean getIsSettings() { return true; }
                @Override boolean getIsUserMenu() { return true; }

                private static final String nmM = nmHtml + "SettQuickKeys.";
            
                private final String my_resource = "/settings/quick_keys";
                private static final String page_name = "Быстрые кнопки";
                private static final String page_title = "Кнопки быстрого доступа в интерфейсе кассира";

                @Override String getMyResource() { return my_resource; }
                @Override String getName() { return page_name; }
                @Override String getTitle() { return page_title; }

                // переменные интерфейса
                private static final MyVar.HTML.VarSel SELECT_QUICK_KEYS = 
                    new MyVar.HTML.VarSel("quick_keys", "Шаблон:",-1,0,"- Создать -");
                
                /**
                 * KEYS_NAME is the template name; SELECT_QUICK_KEY_NUMBER, KEY_NAME and KEY_VALUE
                 * describe the one button currently being edited, identified by template id and
                 * number.
                 */
                private static final MyVar.HTML.VarStr    KEYS_NAME                 = new MyVar.HTML.VarStr("keys_name","Название шаблона:",50,"","");
                private static final MyVar.HTML.VarInt    SELECT_QUICK_KEY_NUMBER   = new MyVar.HTML.VarInt("key_number","Номер быстрой кнопки:",1,1);
                private static final MyVar.HTML.VarStr    KEY_NAME                  = new MyVar.HTML.VarStr("key_name","Название:",50,"","");
                private static final MyVar.HTML.VarStr    KEY_VALUE                 = new MyVar.HTML.VarStr("key_value","Значение:",100,"","");

                /**
                 * Returns "", so the "possible values" row of the form is empty.
                 */
                String getPrimerValues() { return ""; }
                /**
                 * Builds the button table for the chosen template by querying the database each
                 * time the pattern is built. Each row gets a delete link that posts back template
                 * id, button number and btn_delete_key, which generateHtml recognises. On error
                 * the header row alone is returned and an Err result is set.
                 */
                String getExistingKeys() {

                    String result = 
                        "\t\t<tr>" + CrLf +
                        "\t\t\t<td><b>Номер</b></td>" + CrLf +
                        "\t\t\t<td><b>Название</b></td>" + CrLf +
                        "\t\t\t<td><b>Значение</b></td>" + CrLf +
                        "\t\t\t<td></td>" + CrLf +
                        "\t\t</tr>" + CrLf;

                    try {
                    
                        int idqkeys = SELECT_QUICK_KEYS.getValue();
                        ResultSet sqlr = DB.Retail.QuickKeys.GetKeys(idqkeys);
                        while (sqlr.next()) {
                    
                            // The link carries the AUTHDATA marker text, which is expected to be
                            // replaced with the auth value when the page is rendered, so a delete
                            // link keeps the session like a form post.
                            result += 
                                "\t\t<tr>" + CrLf +
                                "\t\t\t<td>" + sqlr.getInt(1) + "</td>" + CrLf +
                                "\t\t\t<td>" + escHtml(sqlr.getString(2)) + "</td>" + CrLf +
                                "\t\t\t<td>" + escHtml(sqlr.getString(3)) + "</td>" + CrLf +
                                "\t\t\t<td><a href=\""+my_resource+"?"+MyVar.HTML.AUTHDATA.NameHtml+"="+MyVar.HTML.AUTHDATA.XXX+"&"+
                                    SELECT_QUICK_KEYS.NameHtml+"="+idqkeys+"&"+SELECT_QUICK_KEY_NUMBER.NameHtml+"="+sqlr.getInt(1)+"&btn_delete_key=-\">Удалить</a></td>" + CrLf +
                                "\t\t</tr>" + CrLf;
                        }
                        sqlr.close();
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nmM + "getExistingKeys", ex.getMessage());
                    }

                    return result;
                }
    
                /**
                 * The middle of the form depends on the template choice: 0 shows only the template
                 * name, a positive id adds button number, name and value, and -1 shows neither.
                 * The button table is appended after the form.
                 */
                @Override
                String getPattern(String resource) {

                    String result = MyHtml.GetPage.getNameForm(page_name) + 
                        "<form action=\""+resource+"\" method=\"POST\">" + CrLf +

                        "\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+
                        MyVar.HTML.AUTHDATA.XXX+"\" />" + CrLf +

                        "\t<select size=\"5\" name=\""+SELECT_QUICK_KEYS.NameHtml+"\">"+SELECT_QUICK_KEYS.XXX+"</select>" + CrLf +
                        "\t<p><input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />" + CrLf +
                        "\t<input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>" + CrLf;
                
                    // A new template is saved first with only its name; buttons can be added once
                    // it has an id.
                    if (SELECT_QUICK_KEYS.getValue() == 0) { // новый шаблон

                        result += 
                            "\t<table "+MyHtml.Pattern.GetTableStyle10()+">" + CrLf +
                            "\t\t</tr>" + CrLf +
                            "\t\t<tr>" + CrLf +
                            "\t\t\t<td>"+KEYS_NAME.NameUser+"</td>" + CrLf +
                            "\t\t\t<td><input name=\""+KEYS_NAME.NameHtml+"\" type=\"text\" value=\""+KEYS_NAME.XXX+"\" /></td>" + CrLf +
                            "\t\t</tr>" + CrLf +
                            "\t</table>" + CrLf +
                        
                            CrLf;

                    } else if (SELECT_QUICK_KEYS.getValue() > 0) { // выбрали шаблон

                        // The number input allows 1 to 99 in the browser; the second select button
                        // loads the button with the typed number.
                        result += 
                            "\t<table "+MyHtml.Pattern.GetTableStyle10()+">" + CrLf +
                            "\t\t</tr>" + CrLf +
                            "\t\t<tr>" + CrLf +
                            "\t\t\t<td>"+KEYS_NAME.NameUser+"</td>" + CrLf +
                            "\t\t\t<td><input name=\""+KEYS_NAME.NameHtml+"\" type=\"text\" value=\""+KEYS_NAME.XXX+"\" /></td>" + CrLf +
                            "\t\t</tr>" + CrLf +            
                            "\t\t<tr>" + CrLf +
                            "\t\t\t<td>"+SELECT_QUICK_KEY_NUMBER.NameUser+"</td>" + CrLf +
                            "\t\t\t<td><input size=\"1\" min=\"1\" max=\"99\" name=\""+SELECT_QUICK_KEY_NUMBER.NameHtml+"\" type=\"number\" value=\""+SELECT_QUICK_KEY_NUMBER.XXX+"\" /> - <input name=\""+MyVar.HTML.BTN_SELECT2.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT2.NameUser+"\" /></td>" + CrLf +
                            "\t\t</tr>" + CrLf +           
                            "\t\t<tr>" + CrLf +
                            "\t\t\t<td>"+KEY_NAME.NameUser+"</td>" + CrLf +
                            "\t\t\t<td><input name=\""+KEY_NAME.NameHtml+"\" type=\"text\" value=\""+KEY_NAME.XXX+"\" /></td>" + CrLf +
                            "\t\t</tr>" + CrLf +                
                            "\t\t<tr>" + CrLf +
                            "\t\t\t<td>"+KEY_VALUE.NameUser+"</td>" + CrLf +
                            "\t\t\t<td><input name=\""+KEY_VALUE.NameHtml+"\" type=\"text\" value=\""+KEY_VALUE.XXX+"\" /></td>" + CrLf +
                            "\t\t</tr>" + CrLf +
                            "\t\t<tr>" + CrLf +
                            "\t\t\t<td>Возможные значения:</td>" + CrLf +
                            "\t\t\t<td>" + getPrimerValues() + "</td>" + CrLf +
                            "\t\t</tr>" + CrLf +
                            "\t</table>" + CrLf +
                        
                            CrLf;
                    }
                
                    // getExistingKeys is called here, so the button list reflects the database
                    // after the current action has run.
                    result += 
                        "\t<br>" + CrLf +
                        "\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" /></p>" + CrLf +
                        "</form>"+
                        "<h3 style=\"text-align: center;\">Кнопки шаблона</h3><br>" + CrLf +
                        "\t<table border=1 "+MyHtml.Pattern.GetTableStyle5()+">" + CrLf +
                        getExistingKeys() + CrLf +
                        "\t</table>" + CrLf;
                    return result;
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {

                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                
                    try {                  

                        setClear();
                    
                        Logger.I(nm, "Считываем входящие параметры");
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                    
                        // The template choice is read on every request; which other fields are
                        // read depends on the button pressed.
                        SELECT_QUICK_KEYS.setValue(General.parseInt(arr_par.get(SELECT_QUICK_KEYS.NameHtml)));
                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
                        boolean btn_select2 = arr_par.get(MyVar.HTML.BTN_SELECT2.NameHtml) != null;
                        boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;
                        boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
                        boolean btn_delete_key = arr_par.get("btn_delete_key") != null;
                        // Selecting a template resets the button editor to number 1 with empty
                        // name and value, so fields from another template are not carried over.
                        if (btn_select) {
                            SELECT_QUICK_KEY_NUMBER.setValue(1);
                            KEY_NAME.setValueUrlDecode("");
                            KEY_VALUE.setValueUrlDecode("");
                        } else if (btn_select2) {
                            SELECT_QUICK_KEY_NUMBER.setValue(General.parseInt(arr_par.get(SELECT_QUICK_KEY_NUMBER.NameHtml)));
                        } else if (btn_save) {
                            KEYS_NAME.setValueUrlDecode(arr_par.get(KEYS_NAME.NameHtml));
                            SELECT_QUICK_KEY_NUMBER.setValue(General.parseInt(arr_par.get(SELECT_QUICK_KEY_NUMBER.NameHtml)));
                            // A number below 1, such as 0 or -5, is raised to 1 before saving, so
                            // a stored button number is never below 1.
                            if (SELECT_QUICK_KEY_NUMBER.getValue() < 1) {SELECT_QUICK_KEY_NUMBER.setValue(1);}
                            KEY_NAME.setValueUrlDecode(arr_par.get(KEY_NAME.NameHtml));
                            KEY_VALUE.setValueUrlDecode(arr_par.get(KEY_VALUE.NameHtml));
                        } else if (btn_delete_key) {
                            SELECT_QUICK_KEY_NUMBER.setValue(General.parseInt(arr_par.get(SELECT_QUICK_KEY_NUMBER.NameHtml)));
                        }
                        
                        // Exactly one action runs, in the order select, select2, save, delete
                        // template, delete button.
                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");
                            btnSelect();
                        } else if (btn_select2) {
                            Logger.I(nm, "Нажата кнопка выбора 2");
                            btnSelect2();
                        } else if (btn_save) {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            btnSave(); 
                        } else if (btn_delete) {
                            Logger.I(nm, "Нажата кнопка удаления шаблона");
                            btnDelete();
                        } else if (btn_delete_key) {
                            Logger.I(nm, "Нажата кнопка удаления кнопки");
                            btnDeleteKey();
                        }
                        // Deleting a template clears every holder, including the template choice,
                        // so the form returns to the nothing-chosen state.
                        if (btn_delete) {setValueClear();}
                    
                        Logger.I(nm, "Подготовка данных");
                        setData();
                    
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");    
                }

                /**
                 * Unlike the cashier page, this clear also resets the template choice itself.
                 */
                @Override
                void setValueClear() { 
                    SELECT_QUICK_KEYS.setValueClear();
                    KEYS_NAME.setValueClear();
                    SELECT_QUICK_KEY_NUMBER.setValueClear();
                    KEY_NAME.setValueClear();
                    KEY_VALUE.setValueClear();
                }
                @Override
                void setValueNew() { 
                    SELECT_QUICK_KEYS.setValueNew();
                    KEYS_NAME.setValueNew();
                    SELECT_QUICK_KEY_NUMBER.setValueNew();
                    KEY_NAME.setValueNew();
                    KEY_VALUE.setValueNew();
                }                

                /**
                 * Template list is rebuilt on each request with the current choice marked; the
                 * free-text values are escaped for the value attributes.
                 */
                @Override
                void setData() throws Exception {

                    vals.put(SELECT_QUICK_KEYS.XXX, 
                        MyHtml.Html.Select.QuickKeys(SELECT_QUICK_KEYS.getValue(),SELECT_QUICK_KEYS.getName0()));

                    vals.put(KEYS_NAME.XXX, General.HTMLReplace(KEYS_NAME.getValueXXX()));
                
                    vals.put(SELECT_QUICK_KEY_NUMBER.XXX, SELECT_QUICK_KEY_NUMBER.getValueXXX());
                    vals.put(KEY_NAME.XXX, General.HTMLReplace(KEY_NAME.getValueXXX()));
                    vals.put(KEY_VALUE.XXX, General.HTMLReplace(KEY_VALUE.getValueXXX()));
                }

                /**
                 * For 0 prepares a new template; for a positive id loads the template name; -1
                 * does nothing.
                 */
                private void btnSelect() {

                    String nm = nmM + "btnSelect";
                    Logger.I(nm, "Старт метода");

                    try {

                        int idqkeys = SELECT_QUICK_KEYS.getValue();
                    
                        if (idqkeys == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (idqkeys > 0) {
                        
                            DB.Retail.QuickKeys.GetDataKeys row = new DB.Retail.QuickKeys.GetDataKeys(idqkeys);
                            if (row.getResultCode() == MyVar.Result.Ok) {
                                KEYS_NAME.setValue(row.row_name);
                            } else {
                                setResult(row.getResultCode(),row.getResultText());
                            }
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");

                }
                /**
                 * Loads one button of the chosen template by number. A number of 0 resets all five
                 * holders to the new-record state.
                 */
                private void btnSelect2() {

                    String nm = nmM + "btnSelect2";
                    Logger.I(nm, "Старт метода");

                    try {

                        int idqkeys = SELECT_QUICK_KEYS.getValue();
                        int numqkey = SELECT_QUICK_KEY_NUMBER.getValue();
                    
                        if (numqkey == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (numqkey > 0) {
                        
                            DB.Retail.QuickKeys.GetDataKey row = new DB.Retail.QuickKeys.GetDataKey(idqkeys,numqkey);
                            if (row.getResultCode() == MyVar.Result.Ok) {
                                KEY_NAME.setValue(row.row_name);
                                KEY_VALUE.setValue(row.row_value);
                            } else {
                                // When no button with that number exists yet, name and value are
                                // emptied so the user can fill in a new button under that number.
                                KEY_NAME.setValueUrlDecode("");
                                KEY_VALUE.setValueUrlDecode("");
                            }
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");

                }

                /**
                 * Saves the template name and, for an existing template, the button being edited;
                 * an empty template name stops the save with a message.
                 */
                private void btnSave() {

                    String nm = nmM + "btnSave";
                    Logger.I(nm, "Старт метода");

                    try {

                        if (KEYS_NAME.getValue().equals("")) {
                            setResult(MyVar.Result.Msg,"Поле названия шаблона быстрых кнопок не может быть пустым!");
                        
                        } else {
                        
                            int idqkeys = SELECT_QUICK_KEYS.getValue();
                            String namekeys = KEYS_NAME.getValue();
                        
                            // SetDataKeys creates or updates the template and reports the
                            // resulting id.
                            DB.Retail.QuickKeys.SetDataKeys row1 = new DB.Retail.QuickKeys.SetDataKeys(idqkeys,namekeys);
                            if (row1.getResultCode() == MyVar.Result.Ok) {
                                idqkeys = row1.getResultIDqkeys();
                            
                                int numqkey = SELECT_QUICK_KEY_NUMBER.getValue();
                                String namekey = KEY_NAME.getValue();
                                String valuekey = KEY_VALUE.getValue();
                            
                                // The button is saved only when the returned id equals the chosen
                                // one. For a new template the choice is 0 and the new id, say 5,
                                // differs, so only the name is saved; the choice is then set to 5
                                // and the next page shows the button fields.
                                if (SELECT_QUICK_KEYS.getValue() == idqkeys) { // не новый
                                    DB.Retail.QuickKeys.SetDataKey row2 = new DB.Retail.QuickKeys.SetDataKey(idqkeys,numqkey,namekey,valuekey);
                                    if (row2.getResultCode() != MyVar.Result.Ok) {setResult(row2.getResultCode(),row2.getResultText());}
                                }
                            } else {setResult(row1.getResultCode(),row1.getResultText());}
                        
                            // When SetDataKeys fails, idqkeys still holds the original choice, so
                            // the selection stays where it was.
                            SELECT_QUICK_KEYS.setValue(idqkeys);
                        }

                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }
            
                /**
                 * Deletes the whole chosen template; a result other than Ok is copied to the page,
                 * and generateHtml clears all fields afterwards.
                 */
                private void btnDelete() {

                    String nm = nmM + "btnDelete";
                    Logger.I(nm, "Старт метода");

                    try {

                        DB.Retail.QuickKeys.DeleteKeys del = new DB.Retail.QuickKeys.DeleteKeys(SELECT_QUICK_KEYS.getValue());
                        if (del.getResultCode() != MyVar.Result.Ok) {setResult(del.getResultCode(),del.getResultText());}
                    
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Deletes one button by template id and number using the two-argument DeleteKeys;
                 * the template and its other buttons stay.
                 */
                private void btnDeleteKey() {

                    String nm = nmM + "btnDeleteKey";
                    Logger.I(nm, "Старт метода");

                    try {

                        DB.Retail.QuickKeys.DeleteKeys del = new DB.Retail.QuickKeys.DeleteKeys(
                            SELECT_QUICK_KEYS.getValue(),SELECT_QUICK_KEY_NUMBER.getValue());
                    
                        if (del.getResultCode() != MyVar.Result.Ok) {setResult(del.getResultCode(),del.getResultText());}
                    
                    } catch (Exception ex) {
                        setResult(MyVar.Result.Err, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

            }
        
        }

    }

}
