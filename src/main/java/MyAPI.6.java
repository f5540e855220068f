import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAPI {

    
    private static class v1{
        
        
        /**
         * Розница
         */
        private static class Retail{
            
            /**
             * Кассиры
             */
            private static class Cashiers{
            
                private final static String nmC = "--- > MyAPI.v1.Retail.Cashiers.";


                static String Input(int _ind, String[] _res, String body){

                    String nm = nmC+"Input";

                    Logger.I(nm, "Старт метода");

                    if (_ind+1>_res.length) return "";

                    String html_out = "";

                    switch (_res[_ind]){

                        case "list": html_out = List(body); break;
                        case "loading": html_out = Loading(body); break;

                    }

                    Logger.I(nm, "Завершение метода");

                    return html_out;

                }

                
                private static String List(String json_data){

                                        String nm = nmC+"List";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        String answer = "";

                                        try {

            
                                            JSONObject jo = new JSONObject(json_data);
                                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                    
                                            int time_changed_with = -1;

                                            if (!jo.isNull("time_changed_with")) {
                                                time_changed_with = jo.getInt("time_changed_with");
                                            } 


                                            int deleted = -1;
                                            if (!jo.isNull("deleted")) {

                                                if (jo.getBoolean("deleted")) deleted = 1;
                                                else deleted = 0;
                                            }

                                            StringBuilder tmp_str = new StringBuilder();


                                            ResultSet sqlr =  DB.Retail.Cashier.List(deleted, time_changed_with);

                                            while (sqlr.next()){

                                                if (tmp_str.toString().length()>0) tmp_str.append(",");

                                                tmp_str.append("{");

                                                    boolean tmp_del = (sqlr.getInt(1)==1||sqlr.getInt(2)==1);

                                                    tmp_str.append("\"deleted\":").append(tmp_del+"").append(",");
                                                    tmp_str.append("\"id\":").append(sqlr.getInt(3)).append(",");
                                                    tmp_str.append("\"idemployee\":").append(sqlr.getInt(4)).append(",");
                                                    tmp_str.append("\"pass\":").append("\"").append(sqlr.getString(5)).append("\"").append(",");
                                                    tmp_str.append("\"authbarcode\":").append("\"").append(General.JSONReplace(sqlr.getString(6))).append("\"").append(",");
                                                    tmp_str.append("\"fio\":").append("\"").append(General.JSONReplace(sqlr.getString(7))).append("\"").append(",");
                                                    tmp_str.append("\"inn\":").append("\"").append(sqlr.getString(8)).append("\"").append(",");
                                                    
                                                    tmp_str.append("\"right_cashin\":").append(General.JsonIntToBool(sqlr.getInt(9))).append(",");
                                                    tmp_str.append("\"right_cashout\":").append(General.JsonIntToBool(sqlr.getInt(10))).append(",");
                                                    tmp_str.append("\"right_cashshow\":").append(General.JsonIntToBool(sqlr.getInt(11))).append(",");
                                                    tmp_str.append("\"right_price\":").append(General.JsonIntToBool(sqlr.getInt(12))).append(",");
                                                    tmp_str.append("\"right_cancel\":").append(General.JsonIntToBool(sqlr.getInt(13))).append(",");
                                                    tmp_str.append("\"right_delete\":").append(General.JsonIntToBool(sqlr.getInt(14))).append(",");
                                                    tmp_str.append("\"right_return\":").append(General.JsonIntToBool(sqlr.getInt(15))).append(",");
                                                    tmp_str.append("\"right_settings\":").append(General.JsonIntToBool(sqlr.getInt(16))).append(",");
                                                    tmp_str.append("\"right_xreport\":").append(General.JsonIntToBool(sqlr.getInt(17))).append(",");
                                                    tmp_str.append("\"right_zreport\":").append(General.JsonIntToBool(sqlr.getInt(18))).append(",");
                                                    tmp_str.append("\"right_oper_fill\":").append(General.JsonIntToBool(sqlr.getInt(19))).append(",");
                                                    tmp_str.append("\"right_oper_manage\":").append(General.JsonIntToBool(sqlr.getInt(20))).append("}");

                                            }

                                            sqlr.close();

                                            answer = ResponseTemplates.OkArr(tmp_str+"");


                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", ex.getMessage()));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return answer;

                                    }
                                    
                                    
                    private static String Loading(String json_data){

                                        String nm = nmC+"Loading";

                                        Logger.I(nm, "Старт метода");

                                        try {

                                            JSONObject records = new JSONObject(json_data);


                                            JSONArray cashiers = records.getJSONArray("records");

                                            Integer[] idcashiers = new Integer[cashiers.length()];

                                            for (int ind=0; ind<cashiers.length(); ind++){

                                                
                                                JSONObject one_object = cashiers.getJSONObject(ind);

                                                    String ext_code = one_object.getInt("ext_code")+"";
                                                    String fio = one_object.getString("fio");
                                                    String inn = one_object.getString("inn");

                                                DB.Stock.Employee.SetData rowse = new DB.Stock.Employee.SetData(ext_code, fio, inn);

                                                if (rowse.getResultCode()!=1) throw new Exception("Ошибка сохранения данных сотрудника: "+rowse.getResultCode()+", "+rowse.getResultText());

                                                int idemployee = -1;

                                                idemployee = rowse.getIDEmployee();
                                                
                                                
                                                if (idemployee>-1){

                                                    
                                                    String pass = one_object.getString("pass");
                                                    String authbarcode = one_object.getString("authbarcode");
                                                    
                                                    boolean right_cashin = one_object.getBoolean("right_cashin");
                                                    boolean right_cashout = one_object.getBoolean("right_cashout");
                                                    boolean right_cashshow = one_object.getBoolean("right_cashshow");
                                                    boolean right_price = one_object.getBoolean("right_price");
                                                    boolean right_cancel = one_object.getBoolean("right_cancel");
                                                    boolean right_delete = one_object.getBoolean("right_delete");
                                                    boolean right_return = one_object.getBoolean("right_return");
                                                    boolean right_settings = one_object.getBoolean("right_settings");
                                                    
                                                    boolean right_xreport = one_object.getBoolean("right_xreport");
                                                    boolean right_zreport = one_object.getBoolean("right_zreport");
                                                    
                                                    boolean right_oper_fill = one_object.getBoolean("right_oper_fill");
                                                    boolean right_oper_manage = one_object.getBoolean("right_oper_manage");

                                                    DB.Retail.Cashier.SetData rowsc = new DB.Retail.Cashier.SetData(-1, idemployee, fio, pass, authbarcode, 
                                                                                                               right_cashin, right_cashout, right_cashshow, right_price, 
                                                                                                               right_cancel, right_delete, right_return, right_settings, 
                                                                                                               right_xreport, right_zreport,
                                                                                                               right_oper_fill, right_oper_manage);


                                                    if (rowsc.getResultCode()!=1) return ResponseTemplates.Err("Ошибка сохранения данных кассира: "+rowse.getResultCode()+", "+rowse.getResultText());

                                                
                                                
                                                
                                                    idcashiers[ind] = rowsc.getResultIDCashier(); 


                                                }

                                                
                                            }

                                            DB.Retail.Cashier.SetSelDelete(idcashiers);

                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", ex.getMessage()));

                                        }


                                        return ResponseTemplates.Ok();

                                    }

                
                
                
            }
            
            
            /**
             * Быстрые клавиши
             */
            private static class QuickKeys{
            
                private final static String nmQK = "--- > MyAPI.v1.Retail.QuickKeys.";


                static String Input(int _ind, String[] _res, String body){

                    String nm = nmQK+"Input";

                    Logger.I(nm, "Старт метода");

                    if (_ind+1>_res.length) return "";

                    String html_out = "";

                    switch (_res[_ind]){

                        case "list": html_out = List(body); break;
                        
                    }

                    Logger.I(nm, "Завершение метода");

                    return html_out;

                }

                
                private static String List(String json_data){

                                        String nm = nmQK+"List";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        String answer = "";

                                        try {

            
                                            JSONObject jo = new JSONObject(json_data);
                                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                    
                                            int time_changed_with = -1;
                                            int idqkeys = jo.getInt("id");

                                            if (!jo.isNull("time_changed_with")) {
                                                time_changed_with = jo.getInt("time_changed_with");
                                            } 


                                            int deleted = -1;
                                            if (!jo.isNull("deleted")) {

                                                if (jo.getBoolean("deleted")) deleted = 1;
                                                else deleted = 0;
                                            }

                                            StringBuilder tmp_str = new StringBuilder();


                                            ResultSet sqlr =  DB.Retail.QuickKeys.List(deleted, time_changed_with, idqkeys);

                                            while (sqlr.next()){

                                                if (tmp_str.toString().length()>0) tmp_str.append(",");

                                                tmp_str.append("{");

                                                    tmp_str.append("\"deleted\":").append(General.JsonIntToBool(sqlr.getInt(1))).append(",");
                                                    tmp_str.append("\"number\":").append(sqlr.getInt(2)).append(",");
                                                    tmp_str.append("\"name\":").append("\"").append(General.JSONReplace(sqlr.getString(3))).append("\"").append(",");
                                                    tmp_str.append("\"value\":").append("\"").append(General.JSONReplace(sqlr.getString(4))).append("\"").append("}");

                                            }

                                            sqlr.close();

                                            answer = ResponseTemplates.OkArr(tmp_str+"");


                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", ex.getMessage()));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return answer;

                                    }
                
                
                
            }

            
            /**
             * Транзакции
             */
            private static class Transaction{
            
                private final static String nmTr = "--- > MyAPI.v1.Retail.Transaction.";


                static String Input(int _ind, String[] _res, String body){

                    String nm = nmTr+"Input";

                    Logger.I(nm, "Старт метода");

                    if (_ind+1>_res.length) return "";

                    String html_out = "";

                    switch (_res[_ind]){

                        case "add": html_out = Add(body); break;
                        case "get": html_out = Get(body); break;
                        
                    }

                    Logger.I(nm, "Завершение метода");

                    return html_out;

                }
                
                
                private static String Add(String json_data){

                                        String nm = nmTr+"Add";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        try {

                                            JSONObject jo = new JSONObject(json_data);

                                            JSONArray jarrtr = jo.getJSONArray("transactions");
                    
                                            int kassa_number = jo.getInt("kassa_number");
                                            
                                            int protocol = jo.getInt("protocol");
                                                    
                                            for (int ind=0; ind<jarrtr.length(); ind++){

                                                JSONObject tr = jarrtr.getJSONObject(ind);

                                                int idcashier = tr.getInt("idcashier");
                                                                                
                                                    String datetr = tr.getString("datetr");
                                                    String timetr = tr.getString("timetr");
                                                    
                                                    int kkt_num = tr.getInt("nkkt");
                                                    String kkt_sno = tr.getString("sno");
                                                    
                                                    int nsession = tr.getInt("nsession");
                                                    int ncheck = tr.getInt("ncheck");
                                                    int typecheck = tr.getInt("typecheck");
                                                    int typetr = tr.getInt("typetr");
                                                    
                                                    int value1 = tr.getInt("value1");
                                                    int value2 = tr.getInt("value2");
                                                    int value3 = tr.getInt("value3");
                                                    int value4 = tr.getInt("value4");
                                                    int value5 = tr.getInt("value5");
                                                    
                                                    
                                                    String value6 = "";
                                                    
                                                    //value6 приходит строкой или JSON-объектом
                                                    try{
                                                        
                                                        value6 = tr.getString("value6");
                                                        
                                                    } catch (Exception ex2){
                                                        
                                                        value6 = tr.getJSONObject("value6").toString();
                                                    }
                                                    
                                                
                                                
                                                int ideq = DB.Equipment.GetIdIMKassaByKassaNumKktNum(kassa_number, kkt_num);
                                                
                                                if (ideq==-1) return ResponseTemplates.Msg("Не найдена запись кассы или ККТ. Создайте запись этой кассы в настройках торгового оборудования.");
                                                
                                                
                                                
                                                
                                                if (!DB.Retail.Cashier.CheckExist(idcashier)) return ResponseTemplates.Msg("Не найдена запись кассира.");
                                                    
                                                    DB.Retail.Transaction.Add(protocol, ideq, idcashier, kkt_sno, datetr, timetr, nsession, ncheck, typecheck, typetr, value1, value2, value3, value4, value5, value6);
                                                    
                                                
                                                
                                                
                                            }



                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", ex.getMessage()));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return ResponseTemplates.Ok();

                                    }
                
                
                private static String Get(String json_data){

                                        String nm = nmTr+"Get";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        String answer = "";

                                        try {

                                            JSONObject jo = new JSONObject(json_data);
                                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                                            String check_fp = jo.getString("check_fp");
    
                                            StringBuilder tmp_str = new StringBuilder();

                
                                            ResultSet sqlr =  DB.Retail.Transaction.List(check_fp);
                
                                            while (sqlr.next()){

                                                if (tmp_str.toString().length()>0) tmp_str.append(",");

                                                tmp_str.append("{");

                                                    tmp_str.append("\"protocol\":").append(sqlr.getInt(1)).append(",");
                                                    tmp_str.append("\"typecheck\":").append(sqlr.getInt(2)).append(",");
                                                    tmp_str.append("\"typetr\":").append(sqlr.getInt(3)).append(",");
                                                    tmp_str.append("\"value1\":").append(sqlr.getInt(4)).append(",");
                                                    
                                                    tmp_str.append("\"value2\":").append(sqlr.getInt(5)).append(",");
                                                    tmp_str.append("\"value3\":").append(sqlr.getInt(6)).append(",");
                                                    tmp_str.append("\"value4\":").append(sqlr.getInt(7)).append(",");
                                                    
                                                    
                                                    tmp_str.append("\"value5\":").append(sqlr.getInt(8)).append(",");
                                                    tmp_str.append("\"value6\":").append("\"").append(sqlr.getString(9)).append("\"");
                                                    
                                                tmp_str.append("}");
                
                                            }
                
                                            sqlr.close();

                                            answer = ResponseTemplates.OkArr(tmp_str+"");


                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", ex.getMessage()));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return answer;

                                    }
                
                
                
            }


        }
        
        
    }
}
