import java.sql.ResultSet;
import org.json.JSONObject;

public class MyAPI {
    private static class v1 {
        private static class Stock {
            private static class Oper {
                private static String List(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «filter» : {
                «type_code» : «CODE»,                   -- необязательный параметр - тип документа
                «status» : «CODE»,                      -- необязательный параметр - статус документа
                «idemployee» : IDEMP                    -- необязательный параметр - ID пользователя
            }                           
        }
                         */
                    String answer = "";
                    try {

                        String str_key;
                        JSONObject joTmp;

                        // Parse JSON to get filter param
                        JSONObject jo = new JSONObject(json_data);
                        str_key = "filter";
                        joTmp = new JSONObject(jo.getJSONObject(str_key).toString());

                        // type code
                        String type_code = null;
                        if (!joTmp.isNull("type_code")) {
                            type_code = joTmp.getString("type_code");
                        }
                        // status code
                        String status_code = null;
                        if (!joTmp.isNull("status")) {
                            status_code = joTmp.getString("status");
                        }
                        // idemployee
                        int idemployee = -1;
                        if (!joTmp.isNull("idemployee")) {
                            idemployee = joTmp.getInt("idemployee");
                        }
                        // Prepare answer for API
                        StringBuilder tmp_str = new StringBuilder();
                        ResultSet sqlr = DB.Stock.Oper.GetList(type_code, status_code, idemployee);
                        while (sqlr.next()) {
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            tmp_str.append("\"id\":").append(sqlr.getInt(1)).append(",");
                            tmp_str.append("\"date\":").append("\"").append(sqlr.getString(2)).append("\",");
                            tmp_str.append("\"exnumber\":").append("\"").append(sqlr.getString(3)).append("\",");
                            tmp_str.append("\"comment\":").append("\"").append(sqlr.getString(4)).append("\",");
                            tmp_str.append("\"sum\":").append(sqlr.getInt(5));
                            tmp_str.append("}");
                        }
                        sqlr.close();

                        answer = ResponseTemplates.OkArr(tmp_str + "");
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", ex.getMessage()));
                    }

                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                private static String Get(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.Get";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «id» : IDOP                             -- ID документа
        }
                         */
                    String answer = "";
                    try {
                        int idoper, idprice, idemployee, total_positions;
                        String date, time, exnumber, status, comment;
                        double total_quantity, total_sum;

                        // Parse JSON
                        JSONObject jo = new JSONObject(json_data);
                        idoper = jo.getInt("id");
                        idprice = -1;
                        date = "";
                        time = "";
                        idemployee = -1;
                        exnumber = "";
                        status = "";
                        comment = "";
                        total_positions = 0;
                        total_quantity = 0;
                        total_sum = 0;
                        // Get main doc
                        DB.Stock.Oper.Get row_op = new DB.Stock.Oper.Get(idoper);
                        if (row_op.getResultCode() != 1) {
                            throw new Exception(row_op.getResultText());
                        } else {
                            idprice = row_op.row_idprice;
                            date = row_op.row_date;
                            time = row_op.row_time;
                            idemployee = row_op.row_idemployee;
                            exnumber = row_op.row_exnumber;
                            status = row_op.row_status_code;
                            comment = row_op.row_comment;
                        }
                        // Get doc info
                        DB.Stock.Oper.Det.InfoTotalQuanSum row_det = new DB.Stock.Oper.Det.InfoTotalQuanSum(idoper);
                        if (row_op.getResultCode() != 1) {
                            throw new Exception(row_op.getResultText());
                        } else {
                            total_positions = row_det.row_count;
                            total_quantity = row_det.row_quan;
                            total_sum = row_det.row_sum;
                        }
                        // Prepare answer for API
                        answer = "{\"idprice\":" + idprice + ",\"date\":\"" + date + "\",\"time\":\"" + time + "\",\"idemployee\":" + idemployee + ",\"exnumber\":\"" + exnumber + "\",\"status\":\"" + status + "\",\"comment\":\"" + comment + "\",\"total_positions\":" + total_positions + ",\"total_quantity\":" + total_quantity + ",\"total_sum\":" + total_sum + "}";
                        answer = ResponseTemplates.OkData(answer);
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", ex.getMessage()));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                private static String Add(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.Add";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);

        /*
        {
            «type_code» : «CODE»,           -- тип документа
            «idemployee» : IDEMP,           -- ID пользователя (от кого)
            «idclientmy» : IDCLMY,          -- необязательный параметр - ID пользователя (кому)
            «idclient» : IDCL,              -- необязательный параметр - ID клиента/оператора
            «idsectionfrom» : IDSF,         -- необязательный параметр - ID отдела отправител
            «idsectionto» : IDST,           -- необязательный параметр - ID отдела получателя
            «idsection» : IDS,              -- необязательный параметр - ID отдела. Заменяет IDST
            «idprice» : IDPR,               -- необязательный параметр - ID прайс-листа
            «exnumber» : «NUM»,             -- необязательный параметр - внешний номер
            «comment» : «TEXT»              -- необязательный параметр - комментарий
        }
                         */
                    String answer = "";
                    try {

                        // Parse JSON
                        JSONObject jo = new JSONObject(json_data);
                        // Type code
                        String typecode = jo.getString("type_code");
                        // idemployee
                        int idemployee = jo.getInt("idemployee");
                        // idclientmy
                        int idclientmy = -1;
                        if (!jo.isNull("idclientmy")) {
                            idclientmy = jo.getInt("idclientmy");
                        }
                        // idclient
                        int idclient = -1;
                        if (!jo.isNull("idclient")) {
                            idclient = jo.getInt("idclient");
                        }
                        // idsectionfrom
                        int idsectionfrom = -1;
                        if (!jo.isNull("idsectionfrom")) {
                            idsectionfrom = jo.getInt("idsectionfrom");
                        }
                        // idsectionto
                        int idsection = -1;
                        if (!jo.isNull("idsectionto")) {
                            idsection = jo.getInt("idsectionto");
                        }
                        // idsection
                        if (!jo.isNull("idsection")) {
                            idsection = jo.getInt("idsection");
                        }
                        // idprice
                        int idprice = -1;
                        if (!jo.isNull("idprice")) {
                            idprice = jo.getInt("idprice");
                        }
                        // exnumber
                        String exnumber = null;
                        if (!jo.isNull("exnumber")) {
                            exnumber = jo.getString("exnumber");
                        }
                        // comment
                        String comment = null;
                        if (!jo.isNull("comment")) {
                            comment = jo.getString("comment");
                        }
                        // Create doc
                        DB.Stock.Oper.Create rowsc = new DB.Stock.Oper.Create(typecode, idprice, idemployee, idclientmy, idclient, idsectionfrom, idsection, exnumber, comment);
                        if (rowsc.getResultCode() == 1) {
                            // Prepare answer for success
                            answer = ResponseTemplates.OkData("{\"result_id\":" + rowsc.getResultID() + "}");
                        } else if (rowsc.getResultCode() == 2) {
                            // Prepare answer for message
                            answer = ResponseTemplates.MsgData(rowsc.getResultText(), "{\"result_id\":" + rowsc.getResultID() + "}");
                        } else {
                            // Prepare answer for error
                            answer = ResponseTemplates.Err(rowsc.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", ex.getMessage()));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                private static String Upd(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.Upd";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «id» : IDOP,                            -- ID документа, необх.
            «idemployee» : IDEMP,                   -- ID пользователя
            «fields» : {                            -- поля для обновления
                «exnumber» : «NUM»,                 -- необязательный параметр - внешний номер документа
                «comment» : «TXT»,                  -- необязательный параметр - комментарий
                «status» : «CODE»                   -- необязательный параметр - статус
            }
        }
                         */
                    String answer = "";
                    try {

                        JSONObject joTmp;

                        // Parse JSON
                        JSONObject jo = new JSONObject(json_data);
                        // id
                        int idoper = jo.getInt("id");
                        // idemployee
                        int idemployee = jo.getInt("idemployee");
                        // fields
                        joTmp = new JSONObject(jo.getJSONObject("fields").toString());
                        // exnumber
                        String exnumber = null;
                        if (!joTmp.isNull("exnumber")) {
                            exnumber = joTmp.getString("exnumber");
                        }
                        // comment
                        String comment = null;
                        if (!joTmp.isNull("comment")) {
                            comment = joTmp.getString("comment");
                        }
                        // status
                        String status_code = null;
                        if (!joTmp.isNull("status")) {
                            status_code = joTmp.getString("status");
                        }
                        // Update doc
                        DB.Stock.Oper.Update rowsc = new DB.Stock.Oper.Update(idoper, idemployee, exnumber, comment, status_code);
                        if (rowsc.getResultCode() == 1) {
                            // Prepare answer for success
                            answer = ResponseTemplates.Ok();
                        } else if (rowsc.getResultCode() == 2) {
                            // Prepare answer for message
                            answer = ResponseTemplates.Msg(rowsc.getResultText());
                        } else {
                            // Prepare answer for error
                            throw new Exception(rowsc.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", ex.getMessage()));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                private static class Position {
                    private static final String nmP = "--- > MyAPI.v1.Stock.Oper.Position.";

                    static String Input(int ind, String[] res, String body) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Input";
                        Logger.I(nm, "Старт метода");
                        if (ind + 1 > res.length) {
                            return "";
                        }
                        String html_out = "";
                        switch (res[ind]) {
                            case "list":
                                html_out = List(body);
                                break;
                            case "get":
                                html_out = Get(body);
                                break;
                            case "add":
                                html_out = Add(body);
                                break;
                            case "upd":
                                html_out = Upd(body);
                                break;
                            case "del":
                                html_out = Del(body);
                                break;
                            case "mark":
                                html_out = Mark.Input(ind + 1, res, body);
                                break;
                            default:
                                break; // Default html_out = "" already
                        }
                        Logger.I(nm, "Завершение метода");
                        return html_out;
                    }

                    private static String List(String json_data) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.List";
                        Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «idoper» : IDOP,                                        -- ID документа, необх.
            «filter» : {
                «idgoods» : IDGOODS,                                -- необязательный параметр - ID товара
                «limit» : LIMIT,                                    -- необязательный параметр - лимит
                «sorting» : «SORT»,                                 -- необязательный параметр - направление сортировки
                «sorting_field» : «NAME»                            -- необязательный параметр - поле сортировки
            }
        }
                         */
                        String answer = "";
                        try {
                            // Params
                            int idoper = 0, idgoods, limit;
                            String sorting, sorting_field;
                            // Parse JSON to get main param
                            JSONObject jo = new JSONObject(json_data);
                            idoper = jo.getInt("idoper");
                            // Parse JSON to get filter param
                            jo = new JSONObject(jo.getJSONObject("filter").toString());
                            // idgoods
                            idgoods = -1;
                            if (!jo.isNull("idgoods")) {
                                idgoods = jo.getInt("idgoods");
                            }
                            // limit
                            limit = -1;
                            if (!jo.isNull("limit")) {
                                limit = jo.getInt("limit");
                            }
                            // sorting
                            sorting = null;
                            if (!jo.isNull("sorting")) {
                                sorting = jo.getString("sorting");
                            }
                            // sorting field
                            sorting_field = null;
                            if (!jo.isNull("sorting_field")) {
                                sorting_field = jo.getString("sorting_field");
                            }

                            // Prepare answer for API
                            StringBuilder tmp_str_sb = new StringBuilder();
                            ResultSet sqlr = DB.Stock.Oper.Det.List(idoper, idgoods, limit, sorting, sorting_field);
                            while (sqlr.next()) {
                                if (tmp_str_sb.toString().length() > 0) {
                                    tmp_str_sb.append(",");
                                }
                                tmp_str_sb.append("{");
                                tmp_str_sb.append("\"id\":").append(sqlr.getInt(1)).append(",");
                                tmp_str_sb.append("\"idgoods\":").append(sqlr.getInt(2)).append(",");
                                tmp_str_sb.append("\"goods_ext_code\":\"").append(sqlr.getInt(3)).append("\",");
                                tmp_str_sb.append("\"quan\":").append(sqlr.getDouble(4)).append(",");
                                tmp_str_sb.append("\"price\":").append(sqlr.getDouble(5)).append(",");
                                tmp_str_sb.append("\"disc_pct\":").append(sqlr.getDouble(6)).append(",");
                                tmp_str_sb.append("\"disc_sum\":").append(sqlr.getDouble(7));
                                tmp_str_sb.append("}");
                            }
                            sqlr.close();

                            answer = ResponseTemplates.OkArr(tmp_str_sb + "");
                        } catch (Exception ex) {
                            Logger.W(nm, ex.getMessage());
                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                    .replace("XXX", ex.getMessage()));
                        }
                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    private static String Get(String json_data) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Get";
                        Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «idoper» : IDOP,                                    -- ID документа, необх.
            «iddet» : IDDET                                     -- ID позиции, необх.
        }
                         */
                        String answer = "";
                        try {
                            // Params
                            int idoper = 0, iddet = 0;
                            // Parse JSON to get main param
                            JSONObject jo = new JSONObject(json_data);
                            // idoper
                            idoper = jo.getInt("idoper");
                            // iddet
                            iddet = jo.getInt("iddet");
                            // Get position
                            DB.Stock.Oper.Det.Get row = new DB.Stock.Oper.Det.Get(idoper, iddet);
                            if (row.getResultCode() != 1) {
                                // Prepare answer for error
                                throw new Exception(row.getResultText());
                            }
                            // Prepare answer for API
                            answer = "{\"id\":" + row.row_id + ",\"idgoods\":" + row.row_idgoods + ",\"goods_ext_code\":\"" + row.row_goods_ext_code + "\",\"quan\":" + row.row_quan + ",\"price\":" + row.row_price + ",\"disc_pct\":" + row.row_disc_pct + ",\"disc_sum\":" + row.row_disc_sum + ",\"marks\":" + row.row_marks + "}";
                            answer = ResponseTemplates.OkData(answer);
                        } catch (Exception ex) {
                            Logger.W(nm, ex.getMessage());
                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                    .replace("XXX", ex.getMessage()));
                        }
                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                }
            }
        }
    }
}
