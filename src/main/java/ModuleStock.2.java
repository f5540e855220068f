import com.sun.istack.internal.NotNull;

/**
 * Maps each stock table to the key and tracked columns its change trigger is built from.
 */
public class ModuleStock {

    /**
     * Every table must be listed in the switch below, or the call throws.
     */
    static public class mDB implements InterAbstr.MyModuleDB {
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {
            // Takes the running method's name from the stack so the log lines name it.
            String nm = "ModuleStock.mDB." + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            //Определяем вид команды и возвращаем
            String result = "";
            //Если требуется создать триггер, то получим его на основании update команды
            String cmd_tr_id = "";
            String cmd_tr_update_cols = "";
            // A null table throws NullPointerException here, since switch on a String dereferences
            // it.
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
                // These two tables keep both strings empty, so they get no trigger and the method
                // returns "".
                case "tbl_wh_client_status":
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
                    // This table has no single id, so the composite key columns are also the
                    // tracked columns.
                    cmd_tr_id = "idgoods,barcode";
                    cmd_tr_update_cols = "idgoods,barcode";
                    break;
                }
                case "tbl_wh_goods_price": {
                    // The composite key identifies the row, and only price is tracked for changes.
                    cmd_tr_id = "idroom,idgoods,idprice";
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
                    cmd_tr_id = "iddet,mark";
                    cmd_tr_update_cols = "iddet,mark";
                    break;
                }
                case "tbl_wh_oper_link": {
                    cmd_tr_id = "idoperparent,idoper";
                    cmd_tr_update_cols = "idoperparent,idoper";
                    break;
                }
                // Failing fast keeps a new table from silently getting no trigger.
                default:
                    throw new Exception("Неизвестная таблица:" + table);
            }
            // Result format is "<key columns>;<tracked columns>,deleted", e.g. tbl_wh_room gives
            // "id;idclientmy,name,deleted".
            if (!cmd_tr_id.equals("")) { //Значит требуется создать триггер
                result = cmd_tr_id + ";";
                // "deleted" is always appended so the trigger also fires on soft deletes. With an
                // empty column list only "<key>;" would be returned, though every keyed case here
                // sets columns.
                if (!cmd_tr_update_cols.equals("")) { //значит создаем триггер на изменение записи
                    result +=  cmd_tr_update_cols + "," + "deleted";
                }
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }
    }
}
