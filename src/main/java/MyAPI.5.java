import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the v1 API handlers for loading stock clients, listing, reading and
 * updating equipment, and the routing of retail sub-requests.
 */
public class MyAPI {

    private static class v1 {

        private static class Stock {

            private static class Client {
                private static final String nmC = "--- > MyAPI.v1.Stock.Client.";

                /**
                 * Routes on the path segment at position ind. If ind is past the end of res, or
                 * the segment matches no case, the result is an empty string rather than an error
                 * response.
                 */
                static String Input(int ind, String[] res, String body) {
                    String nm = nmC+"Input";
                    Logger.I(nm, "Старт метода");
                    if ((ind + 1) > res.length) return "";
                    String html_out = "";
                    switch (res[ind]) {
                        case "loading":
                            html_out = Loading(body);
                            break;
                        default:
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }

                /**
                 * Saves each element of "records" in order. Every field is read with a strict
                 * getter, so a missing key or a wrong type throws. The first failure stops the
                 * loop, and rows saved before it are not undone by this method.
                 */
                private static String Loading(String json_data) {
                    String nm = nmC+"Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    try {
                        JSONObject records = new JSONObject(json_data);
                        JSONArray clients = records.getJSONArray("records");
                        for (int ind = 0; ind < clients.length(); ind++) {
                            JSONObject one_object = clients.getJSONObject(ind);
                            String ext_code = one_object.getString("ext_code");
                            int face = one_object.getInt("face");
                            String shortname = one_object.getString("shortname");
                            String fullname = one_object.getString("fullname");
                            String inn = one_object.getString("inn");
                            String kpp = one_object.getString("kpp");
                            String phone = one_object.getString("phone");
                            String email = one_object.getString("email");
                            String other = one_object.getString("other");
                            DB.Stock.Client.SetData row = new DB.Stock.Client.SetData(ext_code, face, shortname, fullname, inn, kpp, phone, email, other);
                            // A result code of 1 is taken as success. Any other code aborts the
                            // remaining records and becomes an error response.
                            if (row.getResultCode() != 1)
                                throw new Exception("Ошибка сохранения данных контрагента: "+row.getResultCode()+", "+row.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", ex.getMessage()));
                    }
                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }

            }

        }

        private static class Equipment {
            private static final String nmE = "--- > MyAPI.v1.Equipment.";

            /**
             * For example, with res = {"v1","equipment","get"} and ind = 2, this dispatches to
             * Get. Unknown or absent segments return an empty string.
             */
            static String Input(int ind, String[] res, String body) {
                String nm = nmE+"Input";
                Logger.I(nm, "Старт метода");
                if ((ind + 1) > res.length) return "";
                String html_out = "";
                switch (res[ind]) {
                    case "list":
                        html_out = List(body);
                        break;
                    case "get":
                        html_out = Get(body);
                        break;
                    case "upd":
                        html_out = Upd(body);
                        break;
                    default:
                }
                Logger.I(nm, "Завершение метода");
                return html_out;
            }


            /**
             * Expects {"filter":{"type_code":...}}. A missing filter or type_code throws and
             * yields the error response.
             */
            private static String List(String json_data) {
                String nm = nmE+"List";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);
                String answer = "";
                try {
                    JSONObject jo = new JSONObject(json_data);
                    jo = new JSONObject(jo.getJSONObject("filter").toString());
                    String typecode = jo.getString("type_code");
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Equipment.List(typecode);
                    while (sqlr.next()) {
                        // Adds a comma before every object except the first, so an empty result
                        // set gives an empty array body.
                        if (tmp_str.toString().length() > 0)
                            tmp_str.append(",");
                        tmp_str.append("{");
                        tmp_str.append("\"id\":").append(sqlr.getInt(1)).append(",");
                        // The name is passed through JSONObject.quote so that quotes and control
                        // characters in it keep the hand-built JSON valid. The numeric columns
                        // need no quoting.
                        tmp_str.append("\"name\":").append(JSONObject.quote(sqlr.getString(2))).append(",");
                        tmp_str.append("\"kassa_number\":").append(sqlr.getInt(3));
                        tmp_str.append("}");
                    }
                    sqlr.close();
                    answer = ResponseTemplates.OkArr(tmp_str + "");
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", ex.getMessage()));
                }
                Logger.I(nm, "Завершение метода");
                return answer;
            }


            /**
             * Looks up equipment by id, by kassa_number, or by both. The lookup itself is done by
             * IMKassaSett.
             */
            private static String Get(String json_data) {
                String nm = nmE+"Get";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);
                String answer = "";
                try {
                    JSONObject jo = new JSONObject(json_data);
                    // -1 marks a key that is absent or null. An explicit -1 in the request is
                    // therefore treated the same as leaving the key out.
                    int ideq = -1;
                    int kassa_number = -1;
                    if (!jo.isNull("id")) ideq = jo.getInt("id");
                    if (!jo.isNull("kassa_number")) kassa_number = jo.getInt("kassa_number");
                    // At least one key is required. When both are given, both are forwarded to
                    // IMKassaSett.
                    if ((ideq == -1) && (kassa_number == -1))
                        throw new Exception("Не передано ID оборудования или номер кассы");
                    DB.Equipment.IMKassaSett imk = new DB.Equipment.IMKassaSett(ideq, kassa_number);
                    if (imk.getResultCode() == 1) {
                        String tmp_str = "{" +
                                "\"id\":" + imk.getIDEquipment() + "," +
                                "\"idroom\":" + imk.getIDRoom() + "," +
                                "\"idsection\":" + imk.getIDSection() + "," +
                                "\"idprice\":" + imk.getIDPrice() + "," +
                                "\"idqkeys\":" + imk.getIDQkeys() + "," +
                                "\"time_upload_goods\":" + imk.getLastUploadGoods() + "," +
                                "\"time_upload_cashiers\":" + imk.getLastUploadCashiers() + "," +
                                "\"time_upload_quickkeys\":" + imk.getLastUploadQuickKeys() + "," +
                                "\"time_upload_discount\":" + imk.getLastUploadDiscounts() + "}";
                        answer = ResponseTemplates.OkData(tmp_str + "");
                    } else
                        answer = ResponseTemplates.Err(imk.getResultText());
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", ex.getMessage()));
                }
                Logger.I(nm, "Завершение метода");
                return answer;
            }


            /**
             * Expects "id" and/or "kassa_number" at the top level, and the new times under
             * "fields".
             */
            private static String Upd(String json_data) {
                String nm = nmE+"Upd";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);
                String answer = "";
                try {
                    JSONObject jo = new JSONObject(json_data);
                    int ideq = -1;
                    int kassa_number = -1;
                    int time_upload_goods = -1;
                    int time_upload_cashiers = -1;
                    int time_upload_quickkeys = -1;
                    int time_upload_discount= -1;
                    int time_upload_options= -1;
                    if (!jo.isNull("id")) ideq = jo.getInt("id");
                    if (!jo.isNull("kassa_number")) kassa_number = jo.getInt("kassa_number");
                    // This identity check runs before "fields" is read. A request with no
                    // identifiers fails with this message even when "fields" is also missing.
                    if ((ideq == -1) && (kassa_number == -1))
                        throw new Exception("Не передано ID оборудования или номер кассы");
                    // The "fields" object is required, and its absence throws. The individual time
                    // keys inside it are optional.
                    jo = new JSONObject(jo.getJSONObject("fields").toString());
                    if (!jo.isNull("time_upload_goods")) time_upload_goods = jo.getInt("time_upload_goods");
                    if (!jo.isNull("time_upload_cashiers")) time_upload_cashiers = jo.getInt("time_upload_cashiers");
                    if (!jo.isNull("time_upload_quickkeys")) time_upload_quickkeys = jo.getInt("time_upload_quickkeys");
                    if (!jo.isNull("time_upload_discount")) time_upload_discount = jo.getInt("time_upload_discount");
                    if (!jo.isNull("time_upload_options")) time_upload_options = jo.getInt("time_upload_options");
                    // The record is loaded first. No time is written unless the lookup returns
                    // result code 1.
                    DB.Equipment.IMKassaSett imk = new DB.Equipment.IMKassaSett(ideq, kassa_number);
                    if (imk.getResultCode() == 1) {
                        // Only values of 0 or above are written. Keys that are absent or null stay
                        // at -1 and are skipped, and so are negative values.
                        if (time_upload_goods > -1) imk.setLastTimeUploadGoods(time_upload_goods);
                        if (time_upload_cashiers > -1) imk.setLastTimeUploadGoods(time_upload_cashiers);
                        if (time_upload_quickkeys > -1) imk.setLastTimeUploadGoods(time_upload_quickkeys);
                        if (time_upload_discount > -1) imk.setLastTimeUploadGoods(time_upload_discount);
                        if (time_upload_options > -1) imk.setLastTimeUploadGoods(time_upload_options);
                        answer = ResponseTemplates.Ok();
                    } else
                        answer = ResponseTemplates.Err(imk.getResultText());
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", ex.getMessage()));
                }
                Logger.I(nm, "Завершение метода");
                return answer;
            }

        }

        private static class Retail {
            private static final String nmR = "--- > MyAPI.v1.Retail.";

            /**
             * Picks the sub-handler by the segment at ind and passes ind + 1, so the sub-handler
             * reads the next segment. For example, "retail/shift/..." hands the segment after
             * "shift" to Shift.Input.
             */
            static String Input(int ind, String[] res, String body) {
                String nm = nmR+"Input";
                Logger.I(nm, "Старт метода");
                if ((ind + 1) > res.length) return "";
                String html_out = "";
                switch (res[ind]) {
                    case "cashiers":
                        html_out = Cashiers.Input(ind + 1, res, body);
                        break;
                    case "quickkeys":
                        html_out = QuickKeys.Input(ind + 1, res, body);
                        break;
                    case "transaction":
                        html_out = Transaction.Input(ind + 1, res, body);
                        break;
                    case "shift":
                        html_out = Shift.Input(ind + 1, res, body);
                        break;
                    case "check":
                        html_out = Check.Input(ind + 1, res, body);
                        break;
                    default:
                }
                Logger.I(nm, "Завершение метода");
                return html_out;
            }

        }

    }

}
