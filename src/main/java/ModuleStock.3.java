import com.sun.istack.internal.NotNull;

/**
 * Склад
 */
public class ModuleStock {
    /**
     * Работа со структурой и данными БД данного модуля
     */
    public static class mDB implements InterAbstr.MyModuleDB {

        /**
         * Запись начальных данных в таблицах
         *
         * @param table имя таблицы для обработки
         * @throws Exception генерирует исключения при ошибках работы с БД или при неизвестной таблице
         */
        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
            // getStackTrace()[0] is the frame of this method, so nm becomes
            // "ModuleStock.mDB.getTablesCreateInitialData" and tags both log entries.
            String nm = "ModuleStock.mDB." + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String str;
            DB.SqlReader sql;
            switch (table) {

                // Links the retail buyer to the 'client' client type. Both ids come from
                // subqueries, so real ids are stored only when tbl_wh_client and tbl_osn_status
                // already hold those rows; otherwise NULL is inserted.
                case "tbl_wh_client_status":
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    // Seeding happens only when sql.r.next() is false, that is, when the table
                    // holds no row yet. A table that already has rows is left as it is, even if
                    // some seed rows are absent, so running this again does not duplicate data.
                    if (!sql.r.next()) {
                        str = "INSERT INTO " + table + " (idclient,idstatus) VALUES ((SELECT " + "id" + " FROM " + "tbl_wh_"
                                + "client WHERE shortname='Розничный покупатель'),(SELECT " + "id" + " FROM " + "tbl_osn_"
                                + "status WHERE entity='client_type' AND code='client'));";
                        DB.SqlExecut(str);
                    }
                    break;
                // Unlike the other tables, this one is checked row by row. The own firm (my=1) and
                // the retail buyer are each added when missing, even if the table already holds
                // other clients.
                case "tbl_wh_client":
                    // проверяем существование себя
                    sql = new DB.SqlReader("SELECT * FROM " + table + " WHERE my=1;");
                    if (!sql.r.next()) {
                        // The own firm is inserted with my=1, no price and the 'active' client
                        // status taken by subquery.
                        str = "INSERT INTO " + table + " (" + "ext_code" + ",my,face,shortname,fullname,inn,kpp,phone,email,other,idprice,idstatus,adrcountry,adrregioncode,adrrajon,adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera) VALUES (NULL,1,2,'Наша фирма','Наша фирма','','','','','',NULL,(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='client' AND code='active'),'','','','','','','','','','','');";
                        DB.SqlExecut(str);
                    }
                    // проверяем существование розничного покупателя
                    sql = new DB.SqlReader("SELECT * FROM " + table + " WHERE shortname='Розничный покупатель';");
                    if (!sql.r.next()) {
                        // The retail buyer takes the price with code 'rozn' and the 'active'
                        // client status by subquery. If tbl_wh_price is not seeded yet, idprice is
                        // stored as NULL.
                        str = "INSERT INTO " + table + " (" + "ext_code" + ",my,face,shortname,fullname,inn,kpp,phone,email,other,idprice,idstatus,adrcountry,adrregioncode,adrrajon,adrcity,adrnaspunkt,adrstreet,adrindex,adrhouse,adrkorpus,adrroom,adrlitera) VALUES (NULL,0,1,'Розничный покупатель','Розничный покупатель','','','','','',(SELECT " + "id" + " FROM " + "tbl_wh_" + "price WHERE code='rozn'),(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='client' AND code='active'),'','','','','','','','','','','');";
                        DB.SqlExecut(str);
                    }
                    break;
                case "tbl_wh_price":
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        // The 'rozn' code is what the retail buyer in tbl_wh_client is matched
                        // against when its price is set.
                        DB.SqlExecut("INSERT INTO " + table + " (code,inner,name,shortname) VALUES ('zakup','1','Закупочная','Зак');");
                        DB.SqlExecut("INSERT INTO " + table + " (code,inner,name,shortname) VALUES ('rozn_min','1','Розничная минимал.','РознМин');");
                        DB.SqlExecut("INSERT INTO " + table + " (code,inner,name,shortname) VALUES ('rozn','1','Розничная','Розн');");
                    }
                    break;
                case "tbl_wh_employee":
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        // The single employee row has no user, room or external code, and gets the
                        // 'work' employee status by subquery.
                        str = "INSERT INTO " + table + " (" + "iduser" + ",idroom,idstatus," + "ext_code" + ",fio,inn) VALUES (NULL,NULL,(SELECT " + "id" + " FROM " + "tbl_osn_" + "status WHERE entity='employee' AND code='work'),NULL,'Сотрудник','');";
                        DB.SqlExecut(str);
                    }
                    break;
                case "tbl_wh_room":
                    // idclient holds SQL text, not a number. It is either the id of the own-firm
                    // row (my=1) or the literal NULL when there is none, and it is spliced
                    // straight into the inserts below. Seed tbl_wh_client before this table, or
                    // both rooms get a NULL idclientmy.
                    String idclient = "NULL";
                    sql = new DB.SqlReader("SELECT id FROM " + "tbl_wh_" + "client WHERE my=1 LIMIT 1;");
                    if (sql.r.next())
                        idclient = sql.r.getString(1);

                    // LIMIT 1 is enough here, since only whether any row exists matters.
                    sql = new DB.SqlReader("SELECT * FROM " + table + " LIMIT 1;");
                    if (!sql.r.next()) {
                        DB.SqlExecut("INSERT INTO " + table + " (idclientmy,name) VALUES (" + idclient + ",'Магазин');");
                        DB.SqlExecut("INSERT INTO " + table + " (idclientmy,name) VALUES (" + idclient + ",'Склад');");
                    }
                    break;
                case "tbl_wh_section":
                    // Both sections go into the room this LIMIT 1 query returns, or get NULL when
                    // tbl_wh_room is empty. The query has no ORDER BY, so which room is returned
                    // is left to the database.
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
                // Known tables with no seed data still need a case here, since any name not listed
                // falls to default and throws.
                case "tbl_wh_oper_link":
                    break;
                case "tbl_wh_oper":
                    break;
                case "tbl_wh_oper_type":
                    // Each client-type status id defaults to -1 when tbl_osn_status has no
                    // matching row, and that -1 is written as idstatus as it stands. With no
                    // 'supplier' row, for example, rows 1 and 2 below get idstatus -1 rather than
                    // NULL.
                    int cl_post = -1;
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

                    // The status lookups above run whether or not this table is empty; only the
                    // inserts depend on it.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        //                                                 id ,    code,      type,inner,name,active,idprice,price_choice,idstatus,use_exnumber,room_sectionto_all,show_tn,reserve_quan_sectionfrom,reserve_quan_sectionto,route_quan_sectionfrom,route_quan_sectionto,money_type,route_money_my
                        str = "INSERT INTO " + table + " (" + "id" + ",code,type,inner,name,active,idprice,price_choice,idstatus,use_exnumber,room_sectionto_all,show_tn,reserve_quan_sectionfrom,reserve_quan_sectionto,route_quan_sectionfrom,route_quan_sectionto,money_type,route_money_my) VALUES ";
                        DB.SqlExecut(str + "(1,        'accept',                  3,    1,'Приёмка',                     1,      1,           0," + cl_post + ",           1,                 0,      0,                       0,                     0,                     0,                   1,         0,            -1);");
                        DB.SqlExecut(str + "(2,        'return',                  3,    1,'Возврат поставщику',          1,      1,           0," + cl_post + ",           1,                 0,      0,                       0,                     0,                    -1,                   0,         0,             1);");
                        DB.SqlExecut(str + "(3,        'revaluation',             3,    1,'Переоценка',                  1,      3,           1,           null,           0,                 0,      1,                       0,                     0,                     0,                   0,         0,             0);");
                        DB.SqlExecut(str + "(4,        'writeoff',                3,    1,'Списание',                    1,   null,           0,           null,           0,                 0,      0,                       0,                     0,                    -1,                   0,         0,             0);");
                        // moving is the only type inserted with room_sectionto_all 1. active is 1
                        // only for rows 1 to 4, 6 and 7.
                        DB.SqlExecut(str + "(5,        'moving',                  3,    1,'Перемещение',                 0,   null,           0,           null,           0,                 1,      0,                       0,                     0,                    -1,                   1,         0,             0);");
                        DB.SqlExecut(str + "(6,        'inventory',               3,    1,'Инвентаризация',              1,   null,           0,           null,           0,                 0,      0,                       0,                     0,                    -1,                   1,         0,             0);");
                        DB.SqlExecut(str + "(7,        'goods_list',              3,    1,'Сбор данных',                 1,      3,           0,           null,           0,                 0,      0,                       0,                     0,                     0,                   0,         0,             0);");
                        DB.SqlExecut(str + "(8,        'real',                    3,    1,'Реализация',                  0,      3,           1," + cl_poku + ",           0,                 0,      0,                       0,                     0,                    -1,                   0,         0,             1);");
                        DB.SqlExecut(str + "(9,        'realreturn',              3,    1,'Возврат от покупателя',       0,      3,           1," + cl_poku + ",           0,                 0,      0,                       0,                     0,                     0,                   1,         0,            -1);");
                        DB.SqlExecut(str + "(10,       'buy',                     3,    1,'Покупка',                     0,      3,           1," + cl_prod + ",           0,                 0,      0,                       0,                     0,                     0,                   1,         0,            -1);");
                        DB.SqlExecut(str + "(11,       'buyreturn',               3,    1,'Возврат покупки',             0,      3,           1," + cl_prod + ",           0,                 0,      0,                       0,                     0,                    -1,                   0,         0,             1);");
                        DB.SqlExecut(str + "(12,       'order_provider',          1,    1,'Заказ поставщику',            0,      3,           1," + cl_poku + ",           0,                 0,      0,                       0,                     1,                     0,                   0,         0,             0);");
                        DB.SqlExecut(str + "(13,       'order_buyer',             1,    1,'Заказ покупателя',            0,      3,           1," + cl_poku + ",           0,                 0,      0,                      -1,                     0,                     0,                   0,         0,             0);");
                        // money_type 1, 2 and 3 go with the cash, acquiring and bank payments.
                        // route_money_my is 1 for the three incoming payments and -1 for the three
                        // outgoing ones.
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
                    // Each operation type gets its list of allowed statuses, and the first status
                    // listed for a type is the only one inserted with is_default=1. Inventory, for
                    // example, gets new (default), filled, applied and close, goods_list gets
                    // in_work (default), filled and close, and each payment type gets only paid,
                    // as its default. Operation types are looked up by code, so tbl_wh_oper_type
                    // must be seeded first, or idopertype comes out NULL from the subquery.
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        // The two code variables are reassigned before each statement, and str is
                        // rebuilt from them every time. Set both codes before building str,
                        // because executing an old str would insert the previous pair again.
                        String oper_type_code = "accept";
                        String status_code = "new";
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
                // These goods tables fall through to one break. They are accepted as known names,
                // but nothing is inserted.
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
                    sql = new DB.SqlReader("SELECT * FROM " + table + ";");
                    if (!sql.r.next()) {
                        // Only 'plain' is inserted active. bar_prefix is 20, 21 and 22 for plain,
                        // weight and service, and 0 on every other row. mark is 1 on alcomark and
                        // on every row with a non-zero chz. egais is 1 only for the two alcohol
                        // rows, and weight is 1 only for weight and milk_weight.
                        str = "INSERT INTO " + table + " (inner,active,code,name,idroom,weight,egais,chz,mark,excise,service,bar_prefix) VALUES ";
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
                    // Throwing here leaves before the closing log call, so an unknown table leaves
                    // only the start entry in the log.
                    throw new Exception("Неизвестная таблица:" + table);

            }
            // Reached only when nothing above has thrown.
            Logger.I(nm, "Завершение метода");
        }
    }


}
