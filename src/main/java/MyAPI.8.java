import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAPI {

    private static class v1 {
        
        private static class Discount {
            
            private final static String nmD = "--- > MyAPI.v1.Discount.";

            /**
             * Routes on the path segment at ind: "list" or "loading". The body is passed on
             * unchanged.
             */
            static String Input(int ind, String[] res, String body) {

                String nm = nmD + "Input";
                Logger.I(nm, "Старт метода");

                // No path segment is left at ind, so nothing is dispatched. An unknown segment
                // also ends with the empty string below.
                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "list":
                        html_out = List(body);
                        break;
                    case "loading":
                        html_out = Loading(body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }

            /**
             * Builds the answer JSON by hand from the discount rows, filtered by the request body.
             */
            private static String List(String json_data){
                String nm = nmD + "List";
                Logger.I(nm, "Старт метода");
                
                String answer = "";
                
                try {
                    
                    JSONObject jo = new JSONObject(json_data);
                    
                                        
                    // Only the "filter" object is used. A body without it makes getJSONObject
                    // throw, and the caller gets the error response.
                    jo = new JSONObject(jo.getJSONObject("filter").toString());
                    
                    // -1 means the key was absent or JSON null, since isNull is true for both.
                    int time_changed_with = -1;
                    if(!jo.isNull("time_changed_with"))
                       time_changed_with = jo.getInt("time_changed_with");
                    
                    // Three states: -1 no filter on deletion, 1 deleted only, 0 not deleted only.
                    int deleted = -1;
                    if(!jo.isNull("deleted"))
                       if(jo.getBoolean("deleted")) deleted = 1; else deleted = 0;
                    
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Discount.List(deleted, time_changed_with);
                    
                    while(sqlr.next()){
                        
                         // The first record needs no leading comma. The builder's length works as
                         // the test only at this level, because the nested arrays below already
                         // make the builder non-empty, so they keep their own flag.
                         if(tmp_str.toString().length() > 0)
                            tmp_str.append(",");
                         
                         tmp_str.append("{");
                         // Columns are read by position: 1 deleted flag, 2 id, 3 name, 4 start
                         // date, 5 percent, 6 and 7 the card number range. This order must match
                         // what DB.Discount.List returns.
                         tmp_str.append("\"deleted\":").append(General.JsonIntToBool(sqlr.getInt(1))).append(",");
                         tmp_str.append("\"id\":").append(sqlr.getInt(2)).append(",");
                         tmp_str.append("\"name\":").append("\"").append(General.JSONReplace(sqlr.getString(3))).append("\"").append(",");
                         tmp_str.append("\"date_from\":").append("\"").append(sqlr.getString(4)).append("\"").append(",");
                         tmp_str.append("\"discount_value_percent\":").append(sqlr.getInt(5)).append(",");
                         tmp_str.append("\"goods_discount\":["); //Начало массива скидок
                         
                         // gds turns true once an element has been written. It is reset before the
                         // cards array for the same reason.
                         boolean gds = false;
                         // The discount id from column 2 keys both child queries, so goods and
                         // cards are nested inside the record that owns them.
                         ResultSet sqlrg = DB.Discount.ListGoods(sqlr.getInt(2));
                         while(sqlrg.next()){
                             
                             if(gds)
                                 tmp_str.append(",");
                                 
                             gds = true;
                             
                             tmp_str.append("{");
                             // Goods columns by position: 1 deleted flag, 2 goods id, 3 percent.
                             tmp_str.append("\"recdeleted\":").append(General.JsonIntToBool(sqlrg.getInt(1))).append(",");
                             tmp_str.append("\"idgoods\":").append(sqlrg.getInt(2)).append(",");
                             tmp_str.append("\"discount_value_percent\":").append(sqlrg.getInt(3));
                             tmp_str.append("}");                       
                             
                         }   
                         sqlrg.close();
                         
                         tmp_str.append("],"); //Конец массива скидок
                         tmp_str.append("\"card_number_start\":").append(sqlr.getInt(6)).append(",");
                         tmp_str.append("\"card_number_end\":").append(sqlr.getInt(7)).append(",");
                         tmp_str.append("\"cards\":["); //Начало массива карт
                         
                         gds = false;
                         ResultSet sqlrc = DB.Discount.ListCard(sqlr.getInt(2));
                         while(sqlrc.next()){
                             
                             if(gds)
                                 tmp_str.append(",");
                                 
                             gds = true;
                             
                             tmp_str.append("{");
                             // Card columns by position: 1 deleted flag, 2 id, 3 number, 4 active
                             // flag, 5 phone, 6 email, 7 floor, 8 birth.
                             tmp_str.append("\"recdeleted\":").append(General.JsonIntToBool(sqlrc.getInt(1))).append(",");
                             tmp_str.append("\"id\":").append(sqlrc.getInt(2)).append(",");
                             tmp_str.append("\"number\":").append("\"").append(sqlrc.getString(3)).append("\"").append(",");
                             tmp_str.append("\"active\":").append(General.JsonIntToBool(sqlrc.getInt(4))).append(",");
                             tmp_str.append("\"phone\":").append("\"").append(General.JSONReplace(sqlrc.getString(5))).append("\"").append(",");
                             tmp_str.append("\"email\":").append("\"").append(General.JSONReplace(sqlrc.getString(6))).append("\"").append(",");
                             tmp_str.append("\"floor\":").append(sqlrc.getInt(7)).append(",");
                             tmp_str.append("\"birth\":").append("\"").append(sqlrc.getString(8)).append("\"");
                             tmp_str.append("}");                           
                             
                         }
                         sqlrc.close();
                         
                         tmp_str.append("]}"); //Конец массива карт
                                                           

                    }
                    sqlr.close();
                    
                    // The objects are joined without brackets here. With no rows, an empty string
                    // is passed on.
                    answer = ResponseTemplates.OkArr(tmp_str + "");

                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    // The exception message is put where XXX stands in the text.
                    return ResponseTemplates.Err(
                            "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                    .replace("XXX", ex.getMessage()));
                }

                Logger.I(nm, "Завершение метода");
                return answer;
            }
            
           /**
            * Saves each discount, then its goods and cards, from the "records" array of the body.
            */
           private static String Loading(String json_data) {
                String nm = nmD + "Loading";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);

                try {

                    // The body must hold a "records" array. Each element is one discount with its
                    // goods and cards.
                    JSONObject records = new JSONObject(json_data);

                    JSONArray discounts = records.getJSONArray("records");
                    
                    for (int ind = 0; ind < discounts.length(); ind++) {
                        JSONObject one_object = discounts.getJSONObject(ind);
                        
                        // ext_code is read as a number and kept as its decimal text, so 15 becomes
                        // "15".
                        String ext_code = one_object.getInt("ext_code") + ""; 
                        String name = one_object.getString("name"); 
                        String date_from = one_object.getString("date_from"); 
                        int disc_value = one_object.getInt("discount_value_percent");
                        
                        // Range bounds that are absent or null are saved as 0.
                        int card_num_start = 0;
                        if(!one_object.isNull("card_number_start"))
                        card_num_start = one_object.getInt("card_number_start");
                        
                        int card_num_end = 0;
                        if(!one_object.isNull("card_number_end"))
                        card_num_end = one_object.getInt("card_number_end");
                        
                        DB.Discount.SetDataFromApi rowse = new DB.Discount.SetDataFromApi(ext_code, name, disc_value, card_num_start, card_num_end, date_from);
                        
                        int iddiscount = -1;
                        // Result code 1 is the only success. Anything else throws, ends the loop,
                        // and the whole request answers with an error, though records before this
                        // one have already been passed to SetDataFromApi.
                        if (rowse.getResultCode() == 1) {                          
                            iddiscount = rowse.getIDDiscount();
                        }
                        else {
                            throw new Exception("Ошибка сохранения данных дисконта: " + rowse.getResultCode() + ", "+rowse.getResultText());
                        }                        
                        
                        // A success without an id skips this record's goods and cards, and the
                        // loop goes on with the next record.
                        if(iddiscount <= -1) continue;
                            
                        // "goods_discount" and "cards" must be present, because getJSONArray
                        // throws when a key is missing. An empty array just saves nothing.
                        JSONArray jarr_g = one_object.getJSONArray("goods_discount");
                         
                        if(!jarr_g.isEmpty())
                        for (int indg = 0; indg < jarr_g.length(); indg++) {
                            
                            JSONObject one_goods = jarr_g.getJSONObject(indg);
                            
                            String goods_code = one_goods.getString("goods_ext_code"); 
                            int disc_value_goods = one_goods.getInt("discount_value_percent");                       
                        
                            // iddiscount links each goods row to the discount saved above, so the
                            // discount has to be saved first.
                            DB.Discount.DiscountGoods.SetDataFromApi rowsc = new DB.Discount.DiscountGoods.SetDataFromApi(iddiscount, goods_code, disc_value_goods);                            
                            
                            if (rowsc.getResultCode() != 1) {
                                throw new Exception("Ошибка сохранения данных дисконт-товаров: " + rowsc.getResultCode() + ", "+rowsc.getResultText());
                            }
                            
                        }
                        
                        JSONArray jarr_с = one_object.getJSONArray("cards");
                        
                        if(!jarr_с.isEmpty())
                        for (int indс = 0; indс < jarr_с.length(); indс++) {
                            
                            JSONObject one_card = jarr_с.getJSONObject(indс);
                            
                            // Same number-to-text conversion as the discount ext_code.
                            String ext_code_card = one_card.getInt("card_ext_code") + ""; 
                            int card_number = one_card.getInt("card_number");
                            boolean active = one_card.getBoolean("active");
                            String phone = one_card.getString("phone"); 
                            String email = one_card.getString("email"); 
                            int floor = one_card.getInt("floor");
                            String birth = one_card.getString("birth");                          
                        
                            DB.Discount.DiscountCard.SetDataFromApi rowsc = new DB.Discount.DiscountCard.SetDataFromApi(ext_code_card, iddiscount, card_number, active, phone, email, floor, birth);
                            
                            if (rowsc.getResultCode() != 1) {
                                throw new Exception("Ошибка сохранения данных дисконт-карт: " + rowsc.getResultCode() + ", "+rowsc.getResultText());
                            }
                            
                        }
                        
                    }
                    
                    
                    
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err(
                            "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                    .replace("XXX", ex.getMessage()));
                }

                Logger.I(nm, "Завершение метода");
                return ResponseTemplates.Ok();
            }
            
        }
        
        private static class Egais {

            private final static String nmE = "--- > MyAPI.v1.Egais.";

            /**
             * Routes on the segment at ind to Client or Product, which read the segment after it.
             */
            static String Input(int ind, String[] res, String body) {

                String nm = nmE + "Input";
                Logger.I(nm, "Старт метода");

                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "client":
                        // ind + 1 hands the next path segment to the nested handler.
                        html_out = Client.Input(ind + 1, res, body);
                        break;
                    case "product":
                        html_out = Product.Input(ind + 1, res, body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }
            
            private static class Client {
                
                private final static String nmC = "--- > MyAPI.v1.Egais.Client.";

                /**
                 * Only "loading" is routed. Any other segment gives an empty string.
                 */
                static String Input(int ind, String[] res, String body) {

                String nm = nmE + "Input";
                Logger.I(nm, "Старт метода");

                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "loading":
                        html_out = Loading(body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }
                            
                /**
                 * Saves each element of "records" through DB.Egais.Client.SetDataFromApi. The
                 * first failure stops the loop and returns an error.
                 */
                private static String Loading(String json_data) {
                    String nm = nmC + "Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);

                    try {

                        JSONObject records = new JSONObject(json_data);

                        JSONArray egclients = records.getJSONArray("records");
                        for (int ind = 0; ind < egclients.length(); ind++) {
                            
                            JSONObject one_object = egclients.getJSONObject(ind);
                         
                            // Unlike the discount loader, ext_code here is read as a string.
                            String ext_code = one_object.getString("ext_code"); 
                            String clientregid = one_object.getString("clientregid");
                            String ul = one_object.getString("ul");
                           
                            DB.Egais.Client.SetDataFromApi row = new DB.Egais.Client.SetDataFromApi(ext_code, clientregid, ul);
                            if (row.getResultCode() != 1) {
                                throw new Exception("Ошибка сохранения данных егаис-контрагента: " + row.getResultCode() + ", "+row.getResultText());
                            }

                        }

                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                        .replace("XXX", ex.getMessage()));
                    }

                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }
            }
            
            private static class Product {
                
                private final static String nmP = "--- > MyAPI.v1.Egais.Product.";
                
                /**
                 * Only "loading" is routed. Any other segment gives an empty string.
                 */
                static String Input(int ind, String[] res, String body) {

                String nm = nmE + "Input";
                Logger.I(nm, "Старт метода");

                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "loading":
                        html_out = Loading(body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }
                
                /**
                 * Saves each element of "records" with its marks through
                 * DB.Egais.Product.SetDataFromApi. The first failure stops the loop and returns an
                 * error.
                 */
                private static String Loading(String json_data) {
                    String nm = nmP + "Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);

                    try {

                        JSONObject records = new JSONObject(json_data);

                        JSONArray eggoods = records.getJSONArray("records");
                        for (int ind = 0; ind < eggoods.length(); ind++) {
                            
                            JSONObject one_object = eggoods.getJSONObject(ind);
                         
                            String alccode = one_object.getString("alccode"); 
                            String fullname = one_object.getString("fullname");
                            // capacity and alcvolume are read as doubles, and productvcode must be
                            // an integer.
                            double capacity = one_object.getDouble("capacity");
                            double alcvolume = one_object.getDouble("alcvolume");
                            int productvcode = one_object.getInt("productvcode");
                            String unittype = one_object.getString("unittype");
                            String clientregid_producer = one_object.getString("clientregid_producer"); 
                            String clientregid_import = one_object.getString("clientregid_import");
                            String goods_ext_code = one_object.getString("goods_ext_code");
                            
                            JSONArray jarr_marks = one_object.getJSONArray("marks");
                            
                            // fb and mark are parallel arrays: element i of both comes from the
                            // i-th object of "marks". An empty "marks" gives two zero-length
                            // arrays.
                            String [] fb = new String[jarr_marks.length()];
                            String [] mark = new String[jarr_marks.length()];
                            
                            if(!jarr_marks.isEmpty())
                                for (int indmrk = 0; indmrk < jarr_marks.length(); indmrk++) {
                                    JSONObject one_mark = jarr_marks.getJSONObject(indmrk);
                                    
                                    fb[indmrk] = one_mark.getString("fb"); 
                                    mark[indmrk] = one_mark.getString("mark"); 
                                    
                                }
                            
                            DB.Egais.Product.SetDataFromApi row = new DB.Egais.Product.SetDataFromApi(alccode, fullname, capacity, alcvolume, productvcode, unittype, clientregid_producer, clientregid_import, goods_ext_code, fb, mark);
                            if (row.getResultCode() != 1) {
                                throw new Exception("Ошибка сохранения данных егаис-товаров: " + row.getResultCode() + ", "+row.getResultText());
                            }

                        }

                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                        .replace("XXX", ex.getMessage()));
                    }

                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }
            }

        }
    }
}
