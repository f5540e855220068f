import java.sql.ResultSet;
import org.json.JSONObject;

public class MyAPI {

    private static class v1 {

        private static class Retail {

            private static class Shift {

                private static final String nmS = "--- > MyAPI.v1.Retail.Shift.";

                static String Input(int ind, String[] res, String body) {
                    String nm = "--- > MyAPI.v1.Retail.Shift.Input";
                    Logger.I(nm, "Старт метода");
                    // A path with no segment at ind gets an empty string, not an error response.
                    // Any segment other than "list" also falls through the switch and returns "".
                    if (ind + 1 > res.length) {
                        return "";
                    }
                    String html_out = "";
                    switch (res[ind]) {
                        case "list":
                            html_out = List(body);
                            break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }

                private static String List(String json_data) {
                    String nm = "--- > MyAPI.v1.Retail.Shift.List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    String answer = "";
                    try {
                        JSONObject jo;
                        jo = new JSONObject(json_data);
                        // The body must hold a "filter" object. getJSONObject throws if it is
                        // missing or is not an object, and the catch below turns that into an
                        // error response.
                        jo = new JSONObject(jo.getJSONObject("filter").toString());
                        // A missing date_from also throws. The value goes on as a string, and no
                        // format check is done here.
                        String date_from = jo.getString("date_from");
                        ResultSet sqlr = DB.Retail.Shifts.GetForSelectDateFrom(date_from);
                        String records = GetJsonShifts(sqlr);
                        answer = ResponseTemplates.OkArr(records + "");
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        // The exception message is put in place of the XXX placeholder, so the
                        // client sees the parser or database error text.
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Витрины можно найти по адресу http://help.vitrina.example/".replace("XXX", ex.getMessage()));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Builds the inner part of a JSON array from the cursor, without the brackets.
                 * Columns are read by position 1..44, so the query behind GetForSelectDateFrom
                 * must keep that order. For NULL columns JDBC getInt and getDouble return 0, so
                 * such values come out as 0 or 0.0, never null.
                 */
                private static String GetJsonShifts(ResultSet sqlr) {
                    String nm = "--- > MyAPI.v1.Retail.Shift.GetJsonShifts";
                    Logger.I(nm, "Старт метода");
                    String result = "";
                    try {
                        StringBuilder tmp_str = new StringBuilder();
                        while (sqlr.next()) {
                            // A comma goes before every object except the first, and an empty
                            // builder marks the first row. No rows gives an empty string.
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            tmp_str.append("\"id\":").append(sqlr.getInt(1)).append(",");
                            tmp_str.append("\"kkt_name\":\"").append(sqlr.getString(2)).append("\",");
                            tmp_str.append("\"kkt_identifier\":\"").append(sqlr.getString(3)).append("\",");
                            tmp_str.append("\"cashier_ext_code\":\"").append(sqlr.getInt(4)).append("\",");
                            tmp_str.append("\"fn\":").append(sqlr.getInt(5)).append(",");
                            tmp_str.append("\"number\":").append(sqlr.getInt(6)).append(",");
                            tmp_str.append("\"date\":\"").append(sqlr.getString(7)).append("\",");
                            tmp_str.append("\"time\":\"").append(sqlr.getString(8)).append("\",");
                            tmp_str.append("\"fd\":").append(sqlr.getInt(9)).append(",");
                            tmp_str.append("\"sell\":").append(sqlr.getInt(10)).append(",");
                            tmp_str.append("\"sell_sum\":").append(sqlr.getDouble(11)).append(",");
                            tmp_str.append("\"sell_sum_n\":").append(sqlr.getDouble(12)).append(",");
                            tmp_str.append("\"sell_sum_b\":").append(sqlr.getDouble(13)).append(",");
                            tmp_str.append("\"sell_sum_n_f\":").append(sqlr.getDouble(14)).append(",");
                            tmp_str.append("\"sell_sum_n_a\":").append(sqlr.getDouble(15)).append(",");
                            tmp_str.append("\"sell_sum_n_pr\":").append(sqlr.getDouble(16)).append(",");
                            tmp_str.append("\"sell_sum_n_ok\":").append(sqlr.getDouble(17)).append(",");
                            tmp_str.append("\"sell_sum_b_f\":").append(sqlr.getDouble(18)).append(",");
                            tmp_str.append("\"sell_sum_b_a\":").append(sqlr.getDouble(19)).append(",");
                            tmp_str.append("\"sell_sum_b_pr\":").append(sqlr.getDouble(20)).append(",");
                            tmp_str.append("\"sell_sum_b_ok\":").append(sqlr.getDouble(21)).append(",");
                            tmp_str.append("\"sell_sum_k\":").append(sqlr.getDouble(22)).append(",");
                            tmp_str.append("\"return\":").append(sqlr.getInt(23)).append(",");
                            tmp_str.append("\"return_sum\":").append(sqlr.getDouble(24)).append(",");
                            tmp_str.append("\"return_sum_n\":").append(sqlr.getDouble(25)).append(",");
                            tmp_str.append("\"return_sum_b\":").append(sqlr.getDouble(26)).append(",");
                            tmp_str.append("\"return_sum_n_f\":").append(sqlr.getDouble(27)).append(",");
                            tmp_str.append("\"return_sum_n_a\":").append(sqlr.getDouble(28)).append(",");
                            tmp_str.append("\"return_sum_n_pr\":").append(sqlr.getDouble(29)).append(",");
                            tmp_str.append("\"return_sum_n_ok\":").append(sqlr.getDouble(30)).append(",");
                            tmp_str.append("\"return_sum_b_f\":").append(sqlr.getDouble(31)).append(",");
                            tmp_str.append("\"return_sum_b_a\":").append(sqlr.getDouble(32)).append(",");
                            tmp_str.append("\"return_sum_b_pr\":").append(sqlr.getDouble(33)).append(",");
                            tmp_str.append("\"return_sum_b_ok\":").append(sqlr.getDouble(34)).append(",");
                            tmp_str.append("\"return_sum_k\":").append(sqlr.getDouble(35)).append(",");
                            tmp_str.append("\"cash_in\":").append(sqlr.getInt(36)).append(",");
                            tmp_str.append("\"cash_in_sum\":").append(sqlr.getDouble(37)).append(",");
                            tmp_str.append("\"cash_out\":").append(sqlr.getInt(38)).append(",");
                            tmp_str.append("\"cash_out_sum\":").append(sqlr.getDouble(39)).append(",");
                            tmp_str.append("\"delete_pos\":").append(sqlr.getInt(40)).append(",");
                            tmp_str.append("\"delete_pos_sum\":").append(sqlr.getDouble(41)).append(",");
                            tmp_str.append("\"cancel\":").append(sqlr.getInt(42)).append(",");
                            tmp_str.append("\"cancel_sum\":").append(sqlr.getDouble(43)).append(",");
                            // The last field has no trailing comma because the object closes next.
                            tmp_str.append("\"xreport\":").append(sqlr.getInt(44));
                            tmp_str.append("}");
                        }
                        sqlr.close();
                        // The result is assigned only after the whole cursor is read. A failure
                        // partway through drops every row and returns an empty string, not a
                        // partial list.
                        result = tmp_str + "";
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                    return result;
                }

            }

            private static class Check {

                private static final String nmC = "--- > MyAPI.v1.Retail.Check.";

                static String Input(int ind, String[] res, String body) {
                    String nm = "--- > MyAPI.v1.Retail.Check.Input";
                    Logger.I(nm, "Старт метода");
                    // Same rule as Shift.Input: a missing or unknown segment returns "".
                    if (ind + 1 > res.length) {
                        return "";
                    }
                    String html_out = "";
                    switch (res[ind]) {
                        case "list":
                            html_out = List(body);
                            break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }

                private static String List(String json_data) {
                    String nm = "--- > MyAPI.v1.Retail.Check.List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    String answer = "";
                    try {
                        JSONObject jo;
                        jo = new JSONObject(json_data);
                        jo = new JSONObject(jo.getJSONObject("filter").toString());
                        // getInt throws unless idshift is numeric, and that ends in the error
                        // response below.
                        int idshift = jo.getInt("idshift");
                        ResultSet sqlr = DB.Retail.Checks.ForJson.GetForSelectByIdSession(idshift);
                        String records = GetJsonChecks(sqlr);
                        answer = ResponseTemplates.OkArr(records + "");
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Витрины можно найти по адресу http://help.vitrina.example/".replace("XXX", ex.getMessage()));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Same layout as the shift serializer: one object per row, with columns read by
                 * fixed position 1..27. The SELECT column order must not change without this
                 * method changing too. Rows keep the order in which the query returns them.
                 */
                private static String GetJsonChecks(ResultSet sqlr) {
                    String nm = "--- > MyAPI.v1.Retail.Check.GetJsonChecks";
                    Logger.I(nm, "Старт метода");
                    String result = "";
                    try {
                        StringBuilder tmp_str = new StringBuilder();
                        while (sqlr.next()) {
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            tmp_str.append("\"kkt_identifier\":\"").append(sqlr.getString(1)).append("\",");
                            tmp_str.append("\"type\":\"").append(sqlr.getString(2)).append("\",");
                            tmp_str.append("\"cashier_code\":\"").append(sqlr.getString(3)).append("\",");
                            tmp_str.append("\"discount_code\":");
                            // Nullable columns are checked with getObject first, so SQL NULL
                            // becomes the JSON literal null and not the quoted text "null".
                            if (sqlr.getObject(4) == null) {
                                tmp_str.append("null").append(",");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(4)).append("\",");
                            }
                            tmp_str.append("\"discount_card_code\":");
                            if (sqlr.getObject(5) == null) {
                                tmp_str.append("null").append(",");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(5)).append("\",");
                            }
                            tmp_str.append("\"discount_card_number\":").append(sqlr.getString(6)).append(",");
                            tmp_str.append("\"date\":\"").append(sqlr.getString(7)).append("\",");
                            tmp_str.append("\"time\":\"").append(sqlr.getString(8)).append("\",");
                            tmp_str.append("\"shift_number\":").append(sqlr.getInt(9)).append(",");
                            tmp_str.append("\"fd\":").append(sqlr.getInt(10)).append(",");
                            tmp_str.append("\"fp\":").append(sqlr.getInt(11)).append(",");
                            tmp_str.append("\"sno\":\"").append(sqlr.getString(12)).append("\",");
                            tmp_str.append("\"customer_email\":\"").append(sqlr.getString(13)).append("\",");
                            tmp_str.append("\"customer_phone\":\"").append(sqlr.getString(14)).append("\",");
                            tmp_str.append("\"sum\":").append(sqlr.getDouble(15)).append(",");
                            tmp_str.append("\"sum_disc\":").append(sqlr.getDouble(16)).append(",");
                            tmp_str.append("\"sum_round\":").append(sqlr.getDouble(17)).append(",");
                            tmp_str.append("\"pay_n_f\":").append(sqlr.getDouble(18)).append(",");
                            tmp_str.append("\"pay_n_a\":").append(sqlr.getDouble(19)).append(",");
                            tmp_str.append("\"pay_n_pr\":").append(sqlr.getDouble(20)).append(",");
                            tmp_str.append("\"pay_n_ok\":").append(sqlr.getDouble(21)).append(",");
                            tmp_str.append("\"pay_b_f\":").append(sqlr.getDouble(22)).append(",");
                            tmp_str.append("\"pay_b_a\":").append(sqlr.getDouble(23)).append(",");
                            tmp_str.append("\"pay_b_pr\":").append(sqlr.getDouble(24)).append(",");
                            tmp_str.append("\"pay_b_ok\":").append(sqlr.getDouble(25)).append(",");
                            tmp_str.append("\"pay_k\":").append(sqlr.getDouble(26)).append(",");
                            // Each check row runs its own positions query keyed by column 27, so a
                            // shift with N checks costs N+1 queries. The brackets are added here,
                            // so an empty or failed positions lookup still yields "positions":[].
                            tmp_str.append("\"positions\":[").append(GetJsonChecksPositions(sqlr.getInt(27))).append("]");
                            tmp_str.append("}");
                        }
                        sqlr.close();
                        result = tmp_str + "";
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                    return result;
                }

                /**
                 * Returns the inner part of the positions array for one check. On any error it
                 * logs and returns "", which the caller still wraps as an empty array.
                 */
                private static String GetJsonChecksPositions(int idcheck) {
                    String nm = "--- > MyAPI.v1.Retail.Check.GetJsonChecksPositions";
                    Logger.I(nm, "Старт метода");
                    String result = "";
                    try {
                        ResultSet sqlr = DB.Retail.Checks.ForJson.GetForSelectPositions(idcheck);
                        StringBuilder tmp_str = new StringBuilder();
                        while (sqlr.next()) {
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            tmp_str.append("\"ext_code\":\"").append(sqlr.getString(1)).append("\",");
                            tmp_str.append("\"price\":").append(sqlr.getDouble(2)).append(",");
                            tmp_str.append("\"quan\":").append(sqlr.getDouble(3)).append(",");
                            tmp_str.append("\"sum\":").append(sqlr.getDouble(4)).append(",");
                            tmp_str.append("\"disc_pr\":").append(sqlr.getDouble(5)).append(",");
                            tmp_str.append("\"disc_sum\":").append(sqlr.getDouble(6)).append(",");
                            tmp_str.append("\"points\":").append(sqlr.getDouble(7)).append(",");
                            tmp_str.append("\"mark\":");
                            if (sqlr.getObject(8) == null) {
                                tmp_str.append("null").append(",");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(8)).append("\",");
                            }
                            tmp_str.append("\"egais_fb\":");
                            if (sqlr.getObject(9) == null) {
                                // egais_fb is the last field, so neither branch appends a comma.
                                tmp_str.append("null");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(9)).append("\"");
                            }
                            tmp_str.append("}");
                        }
                        sqlr.close();
                        result = tmp_str + "";
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                    return result;
                }

            }

        }

    }

}
