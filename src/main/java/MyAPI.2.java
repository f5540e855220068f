import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAPI {
    
    private static class v1 {
        
        private static class Stock {

            private static class Goods {
                
                private static final String nmG = "--- > MyAPI.v1.Stock.Goods.";

                /**
                 * Dispatches on res[ind], the path segment at position ind. An unknown segment
                 * matches no case and returns an empty string, not an error response.
                 */
                static String Input(int ind, String[] res, String body) {
                    String nm = nmG + "Input";
                    Logger.I(nm, "Старт метода");
                    // Guard so res[ind] cannot throw: with res of length 3, ind 3 returns "" while
                    // ind 2 is read.
                    if (ind + 1 > res.length) return "";
                    String html_out = "";
                    switch(res[ind]) {
                        case "list": html_out = List(body); break;
                        case "loading": html_out = Loading(body); break;
                        case "delete": html_out = Delete(body); break;
                        case "group": html_out = Group.Input(ind+1, res, body); break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }
                
                /**
                 * Builds a JSON array of goods from the "filter" object and wraps it with
                 * ResponseTemplates.OkArr. Any exception, including a missing "filter" key,
                 * becomes the shared error response with the exception message inserted.
                 */
                private static String List(String json_data) {
                    final String nm = nmG + "List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    String answer = "";
                    try {
                        JSONObject jo = new JSONObject(json_data);
                        // From here on jo is the filter object itself; the outer request object is
                        // no longer used.
                        jo = new JSONObject(jo.getJSONObject("filter").toString());
                        // Each filter field that is absent or JSON null stays -1 and is passed to
                        // GetList as-is.
                        int start_with_idgoods = -1;
                        if (!jo.isNull("start_with_idgoods"))
                            start_with_idgoods = jo.getInt("start_with_idgoods");
                        int time_changed_with = -1;
                        if (!jo.isNull("time_changed_with"))
                            time_changed_with = jo.getInt("time_changed_with");
                        int idroom = -1;
                        if (!jo.isNull("idroom"))
                            idroom = jo.getInt("idroom");
                        int idsection = -1;
                        if (!jo.isNull("idsection"))
                            idsection = jo.getInt("idsection");
                        // Three-state flag for GetList: -1 when not given, 1 for true, 0 for
                        // false.
                        int deleted = -1;
                        if (!jo.isNull("deleted")) {
                            if (jo.getBoolean("deleted")) deleted = 1;
                            else deleted = 0;
                        }
                        StringBuilder tmp_str = new StringBuilder();
                        ResultSet sqlr = DB.Stock.Goods.GetList(deleted, idroom, idsection, time_changed_with, start_with_idgoods);
                        while (sqlr.next()) {
                            // A comma goes before every object except the first, so an empty
                            // result gives OkArr an empty string.
                            if (tmp_str.toString().length() > 0) tmp_str.append(",");
                            tmp_str.append("{");
                            
                            tmp_str.append("\"deleted\":").append(General.JsonIntToBool(sqlr.getInt(1))).append(",");
                            tmp_str.append("\"id\":").append(sqlr.getInt(2)).append(",");
                            tmp_str.append("\"ext_code\":").append("\"").append(sqlr.getString(7)).append("\"").append(",");
                            tmp_str.append("\"type\":");
                            // Column 3 is mapped to a numeric type code from 1 to 12. Any other
                            // value, including an unlisted one, becomes 0. The order of the checks
                            // does not matter because the strings are distinct.
                            if (sqlr.getString(3).equals("weight")) tmp_str.append("1");
                            else if (sqlr.getString(3).equals("service")) tmp_str.append("2");
                            else if (sqlr.getString(3).equals("alco")) tmp_str.append("3");
                            else if (sqlr.getString(3).equals("alcomark")) tmp_str.append("4");
                            else if (sqlr.getString(3).equals("tax")) tmp_str.append("5");
                            else if (sqlr.getString(3).equals("tobacco")) tmp_str.append("6");
                            else if (sqlr.getString(3).equals("otp")) tmp_str.append("7");
                            else if (sqlr.getString(3).equals("milk")) tmp_str.append("8");
                            else if (sqlr.getString(3).equals("shoes")) tmp_str.append("9");
                            else if (sqlr.getString(3).equals("lp")) tmp_str.append("10");
                            else if (sqlr.getString(3).equals("perfumery")) tmp_str.append("11");
                            else if (sqlr.getString(3).equals("water")) tmp_str.append("12");
                            else tmp_str.append("0");
                            tmp_str.append(",");
                            tmp_str.append("\"unit_okei\":").append("\"").append(sqlr.getString(4)).append("\"").append(",");
                            tmp_str.append("\"article\":").append("\"").append(sqlr.getString(6)).append("\"").append(",");
                            //barcodes
                            tmp_str.append("\"barcodes\":[");
                            int bars = 0;
                            // One barcode query runs per goods row, and its result set is closed
                            // before the next list is read. Barcodes pass through
                            // General.JSONReplace before being quoted.
                            ResultSet sql_bars = DB.Stock.Goods.Barcode.GetList(sqlr.getInt(2));
                            while (sql_bars.next()) {
                                if (bars > 0) tmp_str.append(",");
                                bars++;
                                tmp_str.append("\"").append(General.JSONReplace(sql_bars.getString(1))).append("\"");
                            }
                            sql_bars.close();
                            tmp_str.append("],");
                            //marks
                            tmp_str.append("\"marks\":[");
                            int mrk = 0;
                            // Marks are read the same way as barcodes, keyed by the same goods id,
                            // column 2.
                            ResultSet sql_mrk = DB.Egais.Product.GetMarksByIDGoods(sqlr.getInt(2));
                            while (sql_mrk.next()) {
                                if (mrk > 0) tmp_str.append(",");
                                mrk++;
                                tmp_str.append("\"").append(General.JSONReplace(sql_mrk.getString(1))).append("\"");
                            }
                            sql_mrk.close();
                            tmp_str.append("],");
                            //other
                            tmp_str.append("\"name\":").append("\"").append(General.JSONReplace(sqlr.getString(5))).append("\"").append(",");
                            tmp_str.append("\"price\":");
                            // A price lookup below or equal to -1 is written as the literal 0.00.
                            // Otherwise the double is appended as Java prints it, so 150.5 gives
                            // 150.5 and 150 gives 150.0.
                            double price = DB.Stock.Price.GetGoodsPriceByRoom("rozn", idroom, sqlr.getInt(2));
                            if (price > -1) tmp_str.append(price);
                            else tmp_str.append("0.00");
                            tmp_str.append(",");
                            tmp_str.append("\"pricemin\":");
                            double pricemin = DB.Stock.Price.GetGoodsPriceByRoom("rozn_min", idroom, sqlr.getInt(2));
                            if (pricemin > -1) tmp_str.append(pricemin);
                            else tmp_str.append("0.00");
                            tmp_str.append(",");
                            tmp_str.append("\"quan\":");
                            double quan = DB.Stock.Goods.GetRest(idsection, sqlr.getInt(2));
                            tmp_str.append(quan);
                            tmp_str.append(",");
                            tmp_str.append("\"alcocapacity\":");
                            double capacity = DB.Egais.Product.GetCapacity(sqlr.getInt(2));
                            tmp_str.append(capacity);
                            tmp_str.append(",");
                            // kkt_num and sno_num are always 0 in this output.
                            tmp_str.append("\"kkt_num\":0,");
                            tmp_str.append("\"sno_num\":0}");
                        }
                        sqlr.close();
                        answer = ResponseTemplates.OkArr(tmp_str+"");
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                .replace("XXX", ex.getMessage())
                        );
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }
                
                /**
                 * Saves every element of "records" in order. The first failing element stops the
                 * loop, so later elements are not processed, and the error response is returned.
                 */
                private static String Loading(String json_data) {
                    final String nm = nmG + "Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    try {
                        JSONObject records = new JSONObject(json_data);
                        JSONArray goods = records.getJSONArray("records");
                        for (int ind = 0; ind < goods.length(); ind++) {
                            JSONObject one_object = goods.getJSONObject(ind);
                            // All of these keys are required. getString and getDouble throw on a
                            // missing key, which ends the whole request with an error.
                            String ext_code = one_object.getString("ext_code");
                            String ext_code_group = one_object.getString("group_ext_code");
                            String type = one_object.getString("type");
                            String okei = one_object.getString("okei");
                            String article = one_object.getString("article");
                            String name = one_object.getString("name");
                            double price_zakup = one_object.getDouble("price_zakup");
                            double price_rozn_min = one_object.getDouble("price_rozn_min");
                            double price_rozn = one_object.getDouble("price_rozn");
                            double quan = one_object.getDouble("quan");
                            Logger.I(nm, "Сохранение информации товара");
                            DB.Stock.Goods.SetDataFromApi row = new DB.Stock.Goods.SetDataFromApi(
                                ext_code, ext_code_group, type, okei, name, article
                            );
                            // -1 is kept only when the save fails, and that case throws. The
                            // checks below rely on getIDGoods returning a non-negative id.
                            int idgoods = -1;
                            if (row.getResultCode() == 1)
                                idgoods = row.getIDGoods();
                            else throw new Exception("Ошибка сохранения данных товара: " + row.getResultCode() + ", " + row.getResultText());
                            if (idgoods > -1) {
                                Logger.I(nm, "Сохранение цен и остатков");
                                // Room and section are fetched again for every record. The room
                                // receives the prices and the section receives the stock quantity.
                                MyCloud.Info.GetDataRoomSection row_idroom_idsection = new MyCloud.Info.GetDataRoomSection();
                                if (row_idroom_idsection.getResultCode() != 1) 
                                    throw new Exception(row_idroom_idsection.getResultCode() + ", " + row_idroom_idsection.getResultText());
                                Logger.I(nm, "Сохранение цен");
                                int idroom = row_idroom_idsection.row_idroom;
                                DB.Stock.Goods.Price.SetDataFromApi rowpr = new DB.Stock.Goods.Price.SetDataFromApi(
                                    idroom, idgoods, price_zakup, price_rozn_min, price_rozn
                                );
                                if (rowpr.getResultCode() != 1) 
                                    throw new Exception("Ошибка сохранения цен товаров: " + rowpr.getResultCode() + ", " + rowpr.getResultText());
                                Logger.I(nm, "Сохранение остатков");
                                int idsection = row_idroom_idsection.row_idsection;
                                DB.Stock.Goods.Quan.SetDataFromApi rowq = new DB.Stock.Goods.Quan.SetDataFromApi(
                                    idsection, idgoods, quan
                                );
                                if (rowq.getResultCode() != 1) 
                                    throw new Exception("Ошибка сохранения остатки товаров: " + rowq.getResultCode() + ", " + rowq.getResultText());
                            }
                            Logger.I(nm, "Сохранение штрих-кодов");
                            if (idgoods > -1) {
                                // "barcodes" is required for every record. An empty array still
                                // calls Barcode.SetDataFromApi, with a zero-length array.
                                JSONArray jarr_bars = one_object.getJSONArray("barcodes");
                                String[] barcodes = new String[jarr_bars.length()];
                                if (!jarr_bars.isEmpty()) {
                                    for (int indg = 0; indg < jarr_bars.length(); indg++) {
                                        barcodes[indg] = jarr_bars.getString(indg);
                                    }
                                }
                                DB.Stock.Goods.Barcode.SetDataFromApi row_bars = new DB.Stock.Goods.Barcode.SetDataFromApi(
                                    idgoods, barcodes
                                );
                                if (row_bars.getResultCode() != 1) 
                                    throw new Exception("Ошибка сохранения штрих-кодов товаров: " + row_bars.getResultCode() + ", " + row_bars.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                .replace("XXX", ex.getMessage())
                        );
                    }
                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }
                
                /**
                 * Deletes goods listed as strings in "records". An empty array skips the database
                 * call and still returns Ok.
                 */
                private static String Delete(String json_data) {
                    final String nm = nmG + "Delete";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    try {
                        JSONObject records = new JSONObject(json_data);
                        JSONArray jarr_codes = records.getJSONArray("records");
                        if (!jarr_codes.isEmpty()) {
                            String[] codes = new String[jarr_codes.length()];
                            for (int indg = 0; indg < jarr_codes.length(); indg++) {
                                // Each element must be a JSON string; a non-string element throws,
                                // and the request fails before anything is deleted.
                                codes[indg] = jarr_codes.getString(indg);
                            }
                            DB.Stock.Goods.Delete row_del = new DB.Stock.Goods.Delete(codes);
                            if (row_del.getResultCode() != 1) 
                                throw new Exception("Ошибка удаления товаров: " + row_del.getResultCode() + ", " + row_del.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                .replace("XXX", ex.getMessage())
                        );
                    }
                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }

                private static class Group {
                
                    private static final String nmGr = nmG + "Group.";

                    /**
                     * Only the "loading" segment is handled here; any other segment returns an
                     * empty string.
                     */
                    static String Input(int ind, String[] res, String body) {
                        String nm = nmGr + "Input";
                        Logger.I(nm, "Старт метода");
                        // Same bounds guard as in Goods.Input, applied to the segment after
                        // "group".
                        if (ind + 1 > res.length) return "";
                        String html_out = "";
                        switch(res[ind]) {
                            case "loading": html_out = Loading(body); break;
                        }
                        Logger.I(nm, "Завершение метода");
                        return html_out;
                    }

                    /**
                     * Saves goods groups from "records" in order. The first failed save throws, so
                     * later records are skipped and the error response is returned.
                     */
                    private static String Loading(String json_data) {
                        final String nm = nmGr + "Loading";
                        Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        try {
                            JSONObject records = new JSONObject(json_data);
                            JSONArray group_goods = records.getJSONArray("records");
                            for (int ind = 0; ind < group_goods.length(); ind++) {
                                JSONObject one_object = group_goods.getJSONObject(ind);
                                // ext_code, parent_ext_code and name are all required for every
                                // record; a missing key fails the request.
                                String ext_code = one_object.getString("ext_code");
                                String parent_ext_code = one_object.getString("parent_ext_code");
                                String name = one_object.getString("name");
                                DB.Stock.GoodsGroup.SetDataFromApi row = new DB.Stock.GoodsGroup.SetDataFromApi(
                                    ext_code, parent_ext_code, name
                                );
                                if (row.getResultCode() != 1)
                                    throw new Exception("Ошибка сохранения данных групп товаров: " + row.getResultCode() + ", " + row.getResultText());
                            }
                        } catch (Exception ex) {
                            Logger.W(nm, ex.getMessage());
                            return ResponseTemplates.Err(
                                    ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                    .replace("XXX", ex.getMessage())
                            );
                        }
                        Logger.I(nm, "Завершение метода");
                        return ResponseTemplates.Ok();
                    }
                    
                }
                
            }
                
            private static class Oper {
                
                private static final String nmO = "--- > MyAPI.v1.Stock.Oper.";
                
                /**
                 * Dispatches Oper requests on res[ind]. For "position" and "status", the next path
                 * segment (ind + 1) is handed on to the nested handler.
                 */
                static String Input(int ind, String[] res, String body) {
                    String nm = nmO + "Input";
                    Logger.I(nm, "Старт метода");
                    // Same bounds guard as in Goods.Input, so res[ind] is never read past the end
                    // of the array.
                    if (ind + 1 > res.length) return "";
                    String html_out = "";
                    switch(res[ind]) {
                        case "list": html_out = List(body); break;
                        case "get": html_out = Get(body); break;
                        case "add": html_out = Add(body); break;
                        case "upd": html_out = Upd(body); break;
                        case "position": html_out = Position.Input(ind + 1, res, body); break;
                        case "status": html_out = Status.Input(ind + 1, res, body); break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }
                
            }
            
        }
        
    }
        
}
