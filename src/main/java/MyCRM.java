/*
 * Calls a CRM HTTP API. Each command class does all its work in its constructor and leaves a
 * status, a payload and an error text for the caller to read through getters afterwards.
 * GetFilesVersions sends the client API key and a body of file:version pairs, then rebuilds the
 * returned records into a JSON object list, dropping im-magazin.jar when the client lacks it.
 * GetClientPoints sends an empty body and keeps the returned array as it is. Both map a
 * result_code of "ok" to Ok and "msg" to Msg with its text. Any other code, a failed request or
 * any exception gives Err.
 */
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCRM {

    /**
     * Prefix for log tags; the command classes build their tags from a prefix of the same form.
     */
    private static final String nmMC = "--- > "+"MyCRM.";

/*                  Константы по работе с CRM                  */

    // URL для обращения к серверу
    private static final String CRM_URLApp = "https://api.crm-service.example/vXXX/crm.php";



    static class Commands  {

        private static final String nmC = "--- > "+"MyCRM.Commands.";

/*                  Константы по командам CRM                  */

        // Получить версии обновляемых файлов
        private static final String CRM_PARAM_command_value_GetFilesVersions = "get_files_versions";

        // Получить точки клиента
        private static final String CRM_PARAM_command_value_GetClientPoints = "get_client_points";


/*                  Прочие константы                 */

        private static final String file_im_magazin = "im-magazin.jar";              // файл обновления



        /**
         * Create with the caller's JSON, then check GetResult before reading GetBodyJSON or
         * GetErr.
         */
        static class GetFilesVersions {

            /**
             * Holds one of MyVar.Result.Ok, Msg or Err as set by the constructor.
             */
            private int result;
            int GetResult()  { return result; }

            /**
             * Stays null unless the server answered "ok".
             */
            private String result_json = null;
            String GetBodyJSON() { return result_json; }

            private String result_error = null;
            String GetErr() { return result_error; }

            /*  Получение JSON для файлов обновлений
            * */
            GetFilesVersions(String json_data)  {
                String nm = nmC+"GetFilesVersions";

                Logger.I(nm, "Старт метода");

                // Set before the try, so it remains Ok unless a failure branch or the catch
                // overwrites it.
                result = MyVar.Result.Ok;     // нет ошибок

                try {

                    // An empty key stops before any request is sent. A null key makes length()
                    // throw, and the catch turns that into Err.
                    String api_key = MyCloud.Info.GetApiKeyClient();

                    if ((api_key).length() > 0) {

                        // The input must contain file, current_version and exists_immagazin; a
                        // missing key makes getString or getBoolean throw, which ends as Err.
                        JSONObject jo = new JSONObject(json_data);
                        String cash_file = jo.getString("file");
                        String cash_file_ver = jo.getString("current_version");
                        boolean exists_immagazin = jo.getBoolean("exists_immagazin");

                        // Тело запроса
                        String body = cash_file + ":" + cash_file_ver + ";" + file_im_magazin + ":" + MyVar.MyVer;

                        // The body pairs the requested file with its version and im-magazin.jar
                        // with this program's version, so file "a.jar" at "3" gives
                        // "a.jar:3;im-magazin.jar:" followed by MyVar.MyVer. The key and command
                        // name are sent as Name:value header lines.
                        String[] headerlines = new String[]{"API_KEY:" + api_key, "COMMAND:" + CRM_PARAM_command_value_GetFilesVersions};

                        // The XXX placeholder in the URL constant is replaced with "1" before
                        // sending.
                        General.QueryData qd = new General.QueryData(nm, "POST", CRM_URLApp.replace("XXX", "1"), headerlines, body);

                        Logger.I(nm, "Отправляем запрос");
                        MyCloud.Sys.APIRequest rq = new MyCloud.Sys.APIRequest(qd);

                        if (rq.GetResult()) {
                            jo = new JSONObject(rq.GetBody());

                            // A response without result_code throws here and is reported as Err.
                            String result_code = jo.getString("result_code");

                            if (result_code.equals("ok")) {       // всё в порядке
                                Logger.I(nm, "Ответ от CRM получен");
                                JSONArray jrecords = jo.getJSONArray("result_records");

                                StringBuilder tmp_str = new StringBuilder();

                                for (int ind = 0; ind < jrecords.length(); ind++) {
                                    JSONObject one_object = jrecords.getJSONObject(ind);

                                    String file = one_object.getString("file");

                                    // Файл im-magazin.jar учитывается, только если он есть у клиента
                                    if ((file.equals(file_im_magazin) && (!exists_immagazin))) {
                                        continue;
                                    }

                                    String current_version = "-";

                                    // The current version depends on the file. The requested file
                                    // gets the caller's version and im-magazin.jar gets
                                    // MyVar.MyVer. Any other file gets "-", for example a record
                                    // for "b.jar" yields "current_version":"-".
                                    if (file.equals(cash_file))  {          // тот файл который запрашивается
                                        current_version = cash_file_ver;
                                    } else if (file.equals(file_im_magazin))  {          // файл im-magazin.jar
                                        current_version = MyVar.MyVer;
                                    } else  {                // все остальные - без версии
                                        current_version = "-";
                                    }

                                    String file_ver = one_object.getString("available_version");
                                    String hash = one_object.getString("hash");
                                    String link = one_object.getString("link");
                                    String path = one_object.getString("path");


                                    // Adds a comma before every kept record except the first,
                                    // judged by whether the builder already holds text.
                                    if (tmp_str.toString().length() > 0) {
                                        tmp_str.append(",");
                                    }

                                    tmp_str.append("{");
                                    tmp_str.append("\"file\":\"").append(file).append("\"").append(",");
                                    tmp_str.append("\"current_version\":\"").append(current_version).append("\"").append(",");
                                    tmp_str.append("\"available_version\":\"").append(file_ver).append("\"").append(",");
                                    tmp_str.append("\"hash\":\"").append(hash).append("\"").append(",");
                                    // Only link and path pass through General.JSONReplace; the
                                    // other values are inserted as received.
                                    tmp_str.append("\"link\":\"").append(General.JSONReplace(link)).append("\"").append(",");
                                    tmp_str.append("\"path\":\"").append(General.JSONReplace(path)).append("\"");
                                    tmp_str.append("}");

                                }

                                // The result is objects joined by commas with no enclosing
                                // brackets, such as "{...},{...}"; if no records are kept, the
                                // result is an empty string.
                                result_json = tmp_str + "";
                            } else if (result_code.equals("msg")) { // служебное сообщение для пользователя
                                result = MyVar.Result.Msg;
                                result_error = jo.getString("result_text");
                                Logger.W(nm, result_error);
                            } else { // прочие ответы - ошибка
                                result = MyVar.Result.Err;
                                result_error = jo.getString("result_text");
                                Logger.W(nm, result_error);
                            }
                        } else { // ошибка выполнения запроса
                            result = MyVar.Result.Err;
                            result_error = rq.GetErr();
                            Logger.W(nm, result_error);
                        }
                    } else {
                        // A missing key is reported as a user message, not an error, and no
                        // request is made.
                        result = MyVar.Result.Msg;
                        result_error = "Для запроса версий файлов программы необходимо указать ключ клиента в \"IM-Магазине\".";
                        Logger.W(nm, result_error);
                    }
                } catch (Exception ex) {
                    // Covers JSON parsing failures as well as request errors; the stored text is
                    // whatever getMessage returns.
                    result = MyVar.Result.Err;
                    result_error = ex.getMessage();
                    Logger.W(nm, result_error);
                }

                Logger.I(nm, "Завершение метода");
            }
        }


        /**
         * Same usage as GetFilesVersions, but it takes no input and yields a JSONArray.
         */
        static class GetClientPoints {

            private int result;
            int GetResult()  { return result; }

            private JSONArray result_json = null;
            JSONArray GetArrJSON() { return result_json; }

            private String result_error = null;
            String GetErr() { return result_error; }

            /*  Получение точек клиента
            * */
            GetClientPoints()   {
                String nm = nmC+"GetClientPoints";

                Logger.I(nm, "Старт метода");

                result = MyVar.Result.Ok;

                try {
                    // Unlike GetFilesVersions, there is no empty-key check here: the key is sent
                    // as it is and the server decides.
                    String api_key = MyCloud.Info.GetApiKeyClient();

                    String[] headerlines = new String[]{"API_KEY:" + api_key, "COMMAND:" + CRM_PARAM_command_value_GetClientPoints};

                    // The command needs only the headers, so the body is empty.
                    General.QueryData qd = new General.QueryData(nm, "POST", CRM_URLApp.replace("XXX", "1"), headerlines, "");

                    Logger.I(nm, "Отправляем запрос");
                    MyCloud.Sys.APIRequest rq = new MyCloud.Sys.APIRequest(qd);

                    if (rq.GetResult()) {
                        JSONObject jo = new JSONObject(rq.GetBody());

                        String result_code = jo.getString("result_code");

                        if (result_code.equals("ok")) {       // всё в порядке
                            Logger.I(nm, "Ответ от CRM получен");
                            // Keeps the server's array object directly, without filtering or
                            // rebuilding it.
                            result_json = jo.getJSONArray("result_records");

                        } else if (result_code.equals("msg")) { // служебное сообщение для пользователя
                            result = MyVar.Result.Msg;
                            result_error = jo.getString("result_text");
                            Logger.W(nm, result_error);
                        } else { // прочие ответы - ошибка
                            result = MyVar.Result.Err;
                            result_error = jo.getString("result_text");
                            Logger.W(nm, result_error);
                        }
                    } else { // ошибка выполнения запроса
                        result = MyVar.Result.Err;
                        result_error = rq.GetErr();
                        Logger.W(nm, result_error);
                    }
                } catch (Exception ex) {
                    result = MyVar.Result.Err;
                    result_error = ex.getMessage();
                    Logger.W(nm, result_error);
                }

                Logger.I(nm, "Завершение метода");
            }
        }


    }

}
