import java.sql.ResultSet;
import org.json.JSONObject;

public class MyAPI {
    private static class v1 {
        private static class Stock {
            private static class Oper {
                private static class Position {
                    private static String Add(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Add"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);

                            int idoper = jo.getInt("idoper");
                            int idgoods = jo.getInt("idgoods");

                            double quan = -1;
                            if (!jo.isNull("quan")) { quan = jo.getDouble("quan"); }

                            double price = -1;
                            if (!jo.isNull("price")) { price = jo.getDouble("price"); }

                            double disc_pct = -1;
                            if (!jo.isNull("disc_pct")) { disc_pct = jo.getDouble("disc_pct"); }

                            double disc_sum = -1;
                            if (!jo.isNull("disc_sum")) { disc_sum = jo.getDouble("disc_sum"); }

                            DB.Stock.Oper.Det.Add ra = new DB.Stock.Oper.Det.Add(idoper, idgoods, quan, price, disc_pct, disc_sum);
                            if (ra.getResultCode() == 1) {
                                DB.Stock.Oper.Det.Get rg = new DB.Stock.Oper.Det.Get(idoper, ra.getResultID());
                                if (rg.getResultCode() == 1) {
                                    answer = "{" + "\"id\":" + rg.row_id + "," +
                                                    "\"idgoods\":" + rg.row_idgoods + "," +
                                                    "\"goods_ext_code\":\"" + rg.row_goods_ext_code + "\"," +
                                                    "\"quan\":" + rg.row_quan + "," +
                                                    "\"price\":" + rg.row_price + "," +
                                                    "\"disc_pct\":" + rg.row_disc_pct + "," +
                                                    "\"disc_sum\":" + rg.row_disc_sum + "," +
                                                    "\"marks\":" + rg.row_marks + "}";
                                    answer = ResponseTemplates.OkData(answer);
                                }
                                else if (ra.getResultCode() == 2) { answer = ResponseTemplates.Msg(ra.getResultText()); }
                                else { answer = ResponseTemplates.Err(ra.getResultText()); }
                            }
                            else if (ra.getResultCode() == 2) { answer = ResponseTemplates.Msg(ra.getResultText()); }
                            else { answer = ResponseTemplates.Err(ra.getResultText()); }
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    private static String Upd(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Upd"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);

                            int idoper = jo.getInt("idoper");
                            int iddet = jo.getInt("iddet");
                            jo = new JSONObject(jo.getJSONObject("fields").toString());

                            String quan = null;
                            boolean quan_plus_minus = !jo.isNull("quan_add");
                            if (!jo.isNull("quan_replace")) { quan = jo.getDouble("quan_replace")+""; }
                            if (!jo.isNull("quan_add")) { quan = jo.getDouble("quan_add")+""; }

                            double price = -1;
                            if (!jo.isNull("price")) { price = jo.getDouble("price"); }

                            double disc_pct = -1;
                            if (!jo.isNull("disc_pct")) { disc_pct = jo.getDouble("disc_pct"); }

                            double disc_sum = -1;
                            if (!jo.isNull("disc_sum")) { disc_sum = jo.getDouble("disc_sum"); }

                            DB.Stock.Oper.Det.Upd ru = new DB.Stock.Oper.Det.Upd(idoper, iddet, quan, quan_plus_minus, price, disc_pct, disc_sum);
                            if (ru.getResultCode() == 1) {
                                DB.Stock.Oper.Det.Get rg = new DB.Stock.Oper.Det.Get(idoper, iddet);
                                if (rg.getResultCode() == 1) {
                                    answer = "{" + "\"id\":" + rg.row_id + "," +
                                            "\"idgoods\":" + rg.row_idgoods + "," +
                                            "\"goods_ext_code\":\"" + rg.row_goods_ext_code + "\"," +
                                            "\"quan\":" + rg.row_quan + "," +
                                            "\"price\":" + rg.row_price + "," +
                                            "\"disc_pct\":" + rg.row_disc_pct + "," +
                                            "\"disc_sum\":" + rg.row_disc_sum + "," +
                                            "\"marks\":" + rg.row_marks + "}";
                                    answer = ResponseTemplates.OkData(answer);
                                }
                                else if (ru.getResultCode() == 2) { answer = ResponseTemplates.Msg(ru.getResultText()); }
                                else { answer = ResponseTemplates.Err(ru.getResultText()); }
                            }
                            else if (ru.getResultCode() == 2) { answer = ResponseTemplates.Msg(ru.getResultText()); }
                            else { answer = ResponseTemplates.Err(ru.getResultText()); }
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    private static String Del(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Del"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);

                            int idoper = jo.getInt("idoper");
                            int iddet = jo.getInt("iddet");

                            DB.Stock.Oper.Det.Del ru = new DB.Stock.Oper.Det.Del(idoper, iddet);
                            if (ru.getResultCode() == 1) { answer = ResponseTemplates.Ok(); }
                            else if (ru.getResultCode() == 2) { answer = ResponseTemplates.Msg(ru.getResultText()); }
                            else { answer = ResponseTemplates.Err(ru.getResultText()); }
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    private static String GetJsonBodyMarks(int iddet) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.GetJsonBodyMarks"; Logger.I(nm, "Старт метода");
                        String result = "";

                        try {
                            ResultSet sqlr = DB.Stock.Oper.ForJson.GetForSelectBodyMarks(iddet);
                            StringBuilder tmp_str = new StringBuilder();
                            while (sqlr.next()) {
                                if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                tmp_str.append("\"").append(sqlr.getString(1)).append("\"");
                            }
                            sqlr.close();
                            result = tmp_str + "";
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); }

                        Logger.I(nm, "Завершение метода");
                        return result;
                    }

                    private static class Mark {
                        private static final String nmM = "--- > MyAPI.v1.Stock.Oper.Position.Mark.";
                        static String Input(int ind, String[] res, String body) {
                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.Input"; Logger.I(nm, "Старт метода");
                            if (!(ind+1<=res.length)) { return ""; }
                            String html_out = "";
                            switch (res[ind]) {
                                case "list": { html_out = Mark.List(body); break; }
                                case "add": { html_out = Mark.Add(body); break; }
                                case "del": { html_out = Mark.Del(body); break; }
                            }
                            Logger.I(nm, "Завершение метода");
                            return html_out;
                        }

                        private static String List(String json_data) {

                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.List"; Logger.I(nm, "Старт метода");
                            Logger.D(nm, "json_data: " + json_data);
                            String answer = "";

                            try {
                                JSONObject jo = new JSONObject(json_data);

                                int idoper = jo.getInt("idoper");
                                int iddet = jo.getInt("iddet");

                                StringBuilder tmp_str = new StringBuilder();
                                ResultSet sqlr = DB.Stock.Oper.Det.Mark.List(idoper, iddet);
                                while (sqlr.next()) {
                                    if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                    tmp_str.append("\"").append(sqlr.getString(1)).append("\"");
                                }
                                sqlr.close();
                                answer = ResponseTemplates.OkArr(tmp_str + "");
                            }
                            catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                            Logger.I(nm, "Завершение метода");
                            return answer;
                        }

                        private static String Add(String json_data) {

                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.Add"; Logger.I(nm, "Старт метода");
                            Logger.D(nm, "json_data: " + json_data);
                            String answer = "";

                            try {
                                JSONObject jo = new JSONObject(json_data);

                                int idoper = jo.getInt("idoper");
                                int iddet = jo.getInt("iddet");
                                String mark = jo.getString("mark");

                                DB.Stock.Oper.Det.Mark.Add ra = new DB.Stock.Oper.Det.Mark.Add(idoper, iddet, mark);
                                if (ra.getResultCode() == 1) {
                                    StringBuilder tmp_str = new StringBuilder();
                                    ResultSet sqlr = DB.Stock.Oper.Det.Mark.List(idoper, iddet);
                                    while (sqlr.next()) {
                                        if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                        tmp_str.append("\"").append(sqlr.getString(1)).append("\"");
                                    }
                                    sqlr.close();
                                    answer = ResponseTemplates.OkArr(tmp_str + "");
                                }
                                else if (ra.getResultCode() == 2) { answer = ResponseTemplates.Msg(ra.getResultText()); }
                                else { answer = ResponseTemplates.Err(ra.getResultText()); }
                            }
                            catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                            Logger.I(nm, "Завершение метода");
                            return answer;
                        }

                        private static String Del(String json_data) {

                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.Del"; Logger.I(nm, "Старт метода");
                            Logger.D(nm, "json_data: " + json_data);
                            String answer = "";

                            try {
                                JSONObject jo = new JSONObject(json_data);

                                int idoper = jo.getInt("idoper");
                                int iddet = jo.getInt("iddet");
                                String mark = jo.getString("mark");

                                DB.Stock.Oper.Det.Mark.Del(idoper, iddet, mark);
                                StringBuilder tmp_str = new StringBuilder();
                                ResultSet sqlr = DB.Stock.Oper.Det.Mark.List(idoper, iddet);
                                while (sqlr.next()) {
                                    if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                    tmp_str.append("\"").append(sqlr.getString(1)).append("\"");
                                }
                                sqlr.close();
                                answer = ResponseTemplates.OkArr(tmp_str + "");

                            }
                            catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                            Logger.I(nm, "Завершение метода");
                            return answer;
                        }
                    }
                }

                private static class Status {
                    private static final String nmOS = "--- > MyAPI.v1.Stock.Oper.Status.";
                    static String Input(int ind, String[] res, String body) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Status.Input"; Logger.I(nm, "Старт метода");
                        if (!(ind+1<=res.length)) { return ""; }
                        String html_out = "";
                        switch (res[ind]) {
                            case "list": { html_out = List(body); break; }
                        }
                        Logger.I(nm, "Завершение метода");
                        return html_out;
                    }

                    private static String List(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.List"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);
                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                            String type_code = jo.getString("type_code");

                            StringBuilder tmp_str = new StringBuilder();
                            ResultSet sqlr = DB.Stock.Oper.Status.GetList(type_code);
                            while (sqlr.next()) {
                                if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                tmp_str.append("{");
                                tmp_str.append("\"code\":").append("\"").append(sqlr.getString(1)).append("\",");
                                tmp_str.append("\"name\":").append("\"").append(sqlr.getString(2)).append("\"");
                                tmp_str.append("}");
                            }
                            sqlr.close();
                            answer = ResponseTemplates.OkArr(tmp_str + "");

                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", ex.getMessage())); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }
                }
            }
        }
    }
}
