/*
 * Exchanges data between a cloud API and a local HTTP API, keeping the client and point
 * identifiers, the API key and a section id in option rows of the local database, cached in static
 * fields of Info. Start runs once, asks the cloud for the identifiers when both are empty, and
 * starts the general and cleaner threads once both are 36 characters long. Each tmrGeneral cycle
 * pulls tasks from the cloud into the history table, sends each unprocessed one to the local API,
 * and then returns the stored answers to the cloud, with StatusQuery reporting each stage. Every
 * HTTP call here goes through Sys.APIRequest, and the pause between cycles comes from the shared
 * quickShareMode counter.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class MyCloud
{
    /**
     * Prefix for log tags; each method joins it with its own name into nm, so every log line names
     * its source.
     */
    private static final String nmMC = "--- > MyCloud.";


    static class Info
    {
        private static final String nmInf = "--- > MyCloud.Info.";

        /**
         * Returns true only when both identifiers are exactly 36 characters long, the same check
         * Start and the timer threads make; each call may read the database if a cache is still
         * null.
         */
        static boolean GetActive()
        {
            return GetIdentifierClient().length() == 36 && GetIdentifierPoint().length() == 36;
        }

        /**
         * Stays null until the first successful database read; after that the value is served from
         * memory.
         */
        private static String apikeyClient = null;

        /**
         * Loads lazily: the option row is read only while the cache is null. A failed read is
         * logged, null is returned, and the next call tries again. An empty string read from the
         * database is cached and is not read again.
         */
        static String GetApiKeyClient()
        {
            String nm = nmInf + "GetApiKeyClient";
            Logger.I(nm, "Старт метода");

            if (apikeyClient == null)
            {
                DB.Osn.Option.GetData row = new DB.Osn.Option.GetData("ApiKeyClient", "");
                if (row.getResultCode() == MyVar.Result.Ok)
                {
                    apikeyClient = row.rowValue;
                }
                else Logger.W(nm, row.getResultCode() + ", " + row.getResultText());
            }

            // Значение ключа в лог не пишем
            Logger.D(nm, "apikeyClient: " + (apikeyClient == null ? "null" : "***"));
            Logger.I(nm, "Завершение метода");
            return apikeyClient;
        }

        /**
         * The cache is assigned before the database write, so if the write fails the new key is
         * still used in memory, but the stored row keeps the old value. Failures are logged and
         * never thrown to the caller.
         */
        static void SetApiKeyClient(String apikey)
        {
            String nm = nmInf + "SetApiKeyClient";
            Logger.I(nm, "Старт метода");

            try
            {
                apikeyClient = apikey;
                DB.Osn.Option.SetData row = new DB.Osn.Option.SetData("ApiKeyClient", apikeyClient);
                if (row.getResultCode() != MyVar.Result.Ok) throw new Exception(row.getResultCode() + ", " + row.getResultText());
            }
            catch (Exception ex)
            {
                Logger.W(nm, ex.getMessage());
            }

            Logger.I(nm, "Завершение метода");
        }



        /**
         * Caches filled by the getters below and replaced by the setters; GetGuidFromCloud writes
         * them through the setters.
         */
        private static String identifierClient = null;
        private static String identifierPoint = null;

        /**
         * Uses the same lazy scheme as GetApiKeyClient. Callers compare the length of the result
         * with 36 to decide whether the cloud exchange may run.
         */
        static String GetIdentifierClient()
        {
            String nm = nmInf + "GetIdentifierClient";
            Logger.I(nm, "Старт метода");

            // Only a null cache triggers a read, so a value read once (even an empty one) is kept
            // until a setter replaces it.
            if (identifierClient == null)
            {
                DB.Osn.Option.GetData row = new DB.Osn.Option.GetData("IdentifierClient", "");
                if (row.getResultCode() == MyVar.Result.Ok)
                {
                    identifierClient = row.rowValue;
                }
                else Logger.W(nm, row.getResultCode() + ", " + row.getResultText());
            }

            Logger.D(nm, "identifierClient: " + identifierClient);
            Logger.I(nm, "Завершение метода");
            return identifierClient;
        }

        /**
         * Same lazy, retry-on-failure lookup as GetIdentifierClient, for the point identifier.
         */
        static String GetIdentifierPoint()
        {
            String nm = nmInf + "GetIdentifierPoint";
            Logger.I(nm, "Старт метода");

            if (identifierPoint == null)
            {
                DB.Osn.Option.GetData row = new DB.Osn.Option.GetData("IdentifierPoint", "");
                if (row.getResultCode() == MyVar.Result.Ok)
                {
                    identifierPoint = row.rowValue;
                }
                else Logger.W(nm, row.getResultCode() + ", " + row.getResultText());
            }

            Logger.D(nm, "identifierPoint: " + identifierPoint);
            Logger.I(nm, "Завершение метода");
            return identifierPoint;
        }

        /**
         * Updates the cache first and then persists it; a failed write is only logged, so memory
         * and database can differ until restart.
         */
        static void SetIdentifierClient(String identifier)
        {
            String nm = nmInf + "SetIdentifierClient";
            Logger.I(nm, "Старт метода");

            try
            {
                identifierClient = identifier;
                DB.Osn.Option.SetData row = new DB.Osn.Option.SetData("IdentifierClient", identifierClient);
                if (row.getResultCode() != MyVar.Result.Ok) throw new Exception(row.getResultCode() + ", " + row.getResultText());
            }
            catch (Exception ex)
            {
                Logger.W(nm, ex.getMessage());
            }

            Logger.I(nm, "Завершение метода");
        }

        /**
         * Mirrors SetIdentifierClient for the point identifier, with the same cache-then-write
         * order.
         */
        static void SetIdentifierPoint(String identifier)
        {
            String nm = nmInf + "SetIdentifierPoint";
            Logger.I(nm, "Старт метода");

            try
            {
                identifierPoint = identifier;
                DB.Osn.Option.SetData row = new DB.Osn.Option.SetData("IdentifierPoint", identifierPoint);
                if (row.getResultCode() != MyVar.Result.Ok) throw new Exception(row.getResultCode() + ", " + row.getResultText());
            }
            catch (Exception ex)
            {
                Logger.W(nm, ex.getMessage());
            }

            Logger.I(nm, "Завершение метода");
        }


        /**
         * Not cached: every call reads the option row again. Returns -1 when the read fails,
         * otherwise whatever General.parseInt makes of the stored text.
         */
        static int GetIdSection()
        {
            String nm = nmInf + "GetIdSection";
            Logger.I(nm, "Старт метода");

            int result = -1;

            // Passes "1" as the second argument, where the other lookups pass an empty string.
            DB.Osn.Option.GetData row = new DB.Osn.Option.GetData("ExtIdSection", "1");
            if (row.getResultCode() == MyVar.Result.Ok)
            {
                result = General.parseInt(row.rowValue);
            }
            else Logger.W(nm, row.getResultCode() + ", " + row.getResultText());

            Logger.D(nm, "result: " + result);
            Logger.I(nm, "Завершение метода");
            return result;
        }

        /**
         * Stores the number as decimal text, for example 5 becomes "5". Errors are logged, not
         * thrown.
         */
        static void SetIdSection(int idsection)
        {
            String nm = nmInf + "SetIdSection";
            Logger.I(nm, "Старт метода");

            try
            {
                DB.Osn.Option.SetData row = new DB.Osn.Option.SetData("ExtIdSection", idsection + "");
                if (row.getResultCode() != MyVar.Result.Ok) throw new Exception(row.getResultCode() + ", " + row.getResultText());
            }
            catch (Exception ex)
            {
                Logger.W(nm, ex.getMessage());
            }

            Logger.I(nm, "Завершение метода");
        }




        /**
         * Constructor-driven lookup: building an instance reads the section id and fills the room
         * id of that section from tbl_wh_section.
         */
        static class GetDataRoomSection
        {
            /**
             * Static, so these hold the outcome of the most recently constructed instance, not of
             * this one alone.
             */
            private static int result_code;
            private static String result_text;

            public int getResultCode()
            {
                return result_code;
            }

            public String getResultText()
            {
                return result_text;
            }

            /**
             * Stay -1 when no section row matches.
             */
            public int row_idroom = -1;
            public int row_idsection = -1;


            GetDataRoomSection()
            {
                String nm = nmInf + "GetDataRoomSection";

                Logger.I(nm, "Старт метода");

                // Reset to Ok at the start, so a previous error does not carry over.
                result_code = MyVar.Result.Ok;
                result_text = "";

                try
                {
                    // If GetIdSection fails, this is -1 and the query runs with id=-1.
                    int idsection = GetIdSection();

                    // The id is an int, so the concatenated SQL holds only digits and an optional
                    // minus sign.
                    DB.SqlReader sql = new DB.SqlReader("SELECT idroom FROM tbl_wh_section WHERE id="+idsection+";");
                    try
                    {
                        // Only the first row is used. With no row both fields stay -1 while the
                        // result stays Ok, so callers must check row_idroom as well as the code.
                        if (sql.r.next())
                        {
                            row_idroom = sql.r.getInt(1);
                            row_idsection = idsection;
                        }
                    }
                    finally
                    {
                        // Closes the result set even when getInt throws; the exception still
                        // reaches the catch below.
                        sql.r.close();
                    }
                }
                catch (Exception ex)
                {
                    result_code = MyVar.Result.Err;
                    result_text = ex.getMessage();
                    Logger.W(nm, ex.getMessage());
                }

                Logger.I(nm, "Завершение метода");
            }
        }



    }


    /**
     * One-shot start-up thread: it resolves the identifiers and starts the long-running worker
     * threads.
     */
    static class Start extends Thread
    {
        public void run()
        {
            String nm = nmMC + "Start";
            Logger.I(nm, "Старт метода");
            try
            {
                // This return skips the closing log line at the end, because that line is after
                // the try block and not in a finally.
                if (!MyVar.CloudQueryOn) return; // Если в настройках синхронизация с облаком выключена, то выходим из метода

                String identifierClient = Info.GetIdentifierClient();
                String identifierPoint = Info.GetIdentifierPoint();

                // The cloud is asked only when both identifiers are empty. If just one is empty,
                // nothing is requested and, failing the 36-character check below, no threads
                // start.
                if (identifierClient.length() == 0 && identifierPoint.length() == 0)
                {
                    Logger.I(nm, "GUID-ы не указаны, запрашиваем данные у облака");
                    GetGuidFromCloud();
                }

                // Re-read after GetGuidFromCloud, whose setters replaced the cached values.
                identifierClient = Info.GetIdentifierClient();
                identifierPoint = Info.GetIdentifierPoint();

                // После получения данных у облака или из базы, заново проверяем
                // если GUID-ы корректны, то запускаем фоновые потоки
                if (identifierClient.length() == 36 && identifierPoint.length() == 36)
                {
                    Logger.I(nm, "Запускаем потоки-таймеры обмена и обработки данных");

                    // Поток обмена данными с облаком и локальным API
                    if (!Sys.thrTmrGeneral.isAlive()) Sys.thrTmrGeneral.start();

                    // Раз в сутки удаляем старые записи из таблицы
                    if (!Sys.thrTmrCleaner.isAlive()) Sys.thrTmrCleaner.start();
                }

            }
            catch (Exception ex)
            {
                Logger.W(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
        }
    }

    /**
     * Reports the stage of a cloud task back to the cloud; each public method maps a success flag
     * to one of two status words.
     */
    static class StatusQuery
    {
        private static final String nmSQ = "--- > MyCloud.StatusQuery.";

        /**
         * For example, SetReceived(task, false) sends the status "received_error".
         */
        static void SetReceived(String guid_task, boolean success)
        {
            if (success)
            {
                SetStatus(guid_task, "received");
            }
            else SetStatus(guid_task, "received_error");
        }

        static void SetProcessed(String guid_task, boolean success)
        {
            if (success)
            {
                SetStatus(guid_task, "processed");
            }
            else SetStatus(guid_task, "processed_error");
        }

        static void SetAnswered(String guid_task, boolean success)
        {
            if (success)
            {
                SetStatus(guid_task, "answered");
            }
            else SetStatus(guid_task, "answered_error");
        }

        /**
         * Sends a PUT with the status in headers and no body. Every failure (HTTP, JSON, missing
         * key) is only logged, so callers never see an error.
         */
        private static void SetStatus(String guid_task, String result)
        {
            String nm = nmSQ + "SetStatus";
            Logger.I(nm, "Старт метода");
            Logger.D(nm, "guid_task: " + guid_task);
            Logger.D(nm, "result: " + result);

            try
            {
                String identifierClient = Info.GetIdentifierClient();
                String identifierPoint = Info.GetIdentifierPoint();

                Logger.I(nm, "Подготавливаем заголовки");
                // Sender and receiver are the client and point identifiers. An empty guid_task
                // turns "GUID_TASK:" into a header that APIRequest drops (see its split check).
                String[] hl = {"COMMAND:set_status", "GUID_FROM:" + identifierClient, "GUID_TO:" + identifierPoint, "GUID_TASK:" + guid_task, "RESULT:" + result};
                General.QueryData qd = new General.QueryData(nm, "PUT", Sys.CloudApiLink, hl, null);

                Logger.I(nm, "Отправляем запрос");
                Sys.APIRequest rq = new Sys.APIRequest(qd);

                if (rq.result_exec)
                {
                    // The response must be JSON with result_code; result_text is read only when
                    // the code is not "ok", and a missing key throws a JSONException, which is
                    // caught below.
                    JSONObject jo = new JSONObject(rq.result_content);
                    String result_code = jo.getString("result_code");
                    if (result_code.equals("ok"))
                    {
                        Logger.I(nm, "Отправка уведомления о получении данных отправлена успешно");
                    }
                    else
                    {
                        String result_text = jo.getString("result_text");
                        Logger.W(nm, "Ошибка отправки статуса обработки запроса: " + result_text);
                    }
                }
                else Logger.W(nm, "Ошибка запроса: " + rq.result_code + ", " + rq.result_error);
            }
            catch (Exception ex)
            {
                Logger.W(nm, "Ошибка отправки статуса на сервер: " + ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
        }


    }

    /**
     * Polls the cloud for identifiers: up to 60 attempts, 5 s apart, so roughly five minutes plus
     * request time. On success it saves both identifiers and reports the task as processed.
     */
    static void GetGuidFromCloud()
    {
        String nm = nmMC + "GetGuidFromCloud";
        Logger.I(nm, "Старт метода");

        try
        {
            for (int aaa = 1; aaa <= 60; aaa++)
            {
                Logger.I(nm, "Подготавливает заголовки");
                String[] hl = {"COMMAND:get_guids"};
                General.QueryData qd = new General.QueryData(nm, "GET", Sys.CloudApiLink, hl, null);

                Logger.I(nm, "Отправляем запрос");
                Sys.APIRequest rq = new Sys.APIRequest(qd);

                if (rq.result_exec)
                {
                    Logger.I(nm, "Обрабатываем полученный ответ от облака");
                    JSONObject jo = new JSONObject(rq.result_content);
                    String result_code = jo.getString("result_code");
                    // "ok" ends the loop; "msg" and any other code are only logged at different
                    // levels and lead to another attempt.
                    if (result_code.equals("ok"))
                    {
                        Logger.I(nm, "Получены данные");
                        String guid_from = jo.getString("guid_from");
                        String guid_to = jo.getString("guid_to");
                        String guid_task = jo.getString("guid_task");

                        Logger.I(nm, "Сохраняем полученные ГУИД-ы и выходим из цикла");
                        // guid_from becomes the client identifier and guid_to the point
                        // identifier.
                        Info.SetIdentifierClient(guid_from);  // сохраняем полученные гуиды
                        Info.SetIdentifierPoint(guid_to);
                        StatusQuery.SetProcessed(guid_task, true);
                        // Leaves the loop at once, skipping the sleep.
                        break;
                    }
                    else if (result_code.equals("msg"))
                    {
                        String result_text = jo.getString("result_text");
                        Logger.I(nm, "Результат получения данных: " + result_text);
                    }
                    else
                    {
                        String result_text = jo.getString("result_text");
                        Logger.W(nm, "Ошибка получения данных: " + result_text);
                    }
                }
                else Logger.W(nm, "Ошибка запроса: " + rq.result_code + ", " + rq.result_error);
                // Runs after every attempt that did not return "ok", including HTTP failures.
                Thread.sleep(5000);
            }
        }
        catch (Exception ex)
        {
            // The catch is outside the loop, so one unparsable response or a missing JSON key ends
            // all remaining attempts.
            Logger.W(nm, "Некорректный ответ от сервера: " + ex.getMessage());
        }
        Logger.I(nm, "Завершение метода");
    }

    // получает запрос из облака и сохраняет его в таблицу запросов
    static boolean GetQueryFromCloudSaveToDB(String guid_to, String guid_from)
    {
        // Returns true only when the cloud handed over a task ("ok"), even if saving it failed.
        // tmrGeneral loops on this, so the cloud queue is drained one task per call until a call
        // returns false.
        String nm = nmMC + "GetQueryFromCloudSaveToDB";
        Logger.I(nm, "Старт метода");
        Logger.D(nm, "guid_to:" + guid_to);
        Logger.D(nm, "guid_from:" + guid_from);

        boolean result = false;
        try
        {
            Logger.I(nm, "Подготавливаем заголовки");
            // Called as (identifierPoint, identifierClient), so GUID_FROM carries the client
            // identifier and GUID_TO the point identifier, as in SetStatus.
            String[] hl = {"COMMAND:get_data", "GUID_FROM:" + guid_from, "GUID_TO:" + guid_to};
            General.QueryData qd = new General.QueryData(nm, "GET", Sys.CloudApiLink, hl, null);

            Logger.I(nm, "Отправляем запрос");
            Sys.APIRequest rq = new Sys.APIRequest(qd);

            if (rq.result_exec)
            {
                Logger.I(nm, "Обрабатываем полученный ответ от облака");
                JSONObject jo = new JSONObject(rq.result_content);
                String result_code = jo.getString("result_code");
                if (result_code.equals("ok"))
                {
                    Logger.I(nm, "Получены данные");
                    String guid_task = jo.getString("guid_task");
                    String api_resource = jo.getString("api_resource");
                    String result_data = jo.getString("result_data");
                    // result_data arrives Base64-encoded and is decoded as UTF-8 text. Invalid
                    // Base64 throws IllegalArgumentException, caught below, and the method returns
                    // false.
                    byte[] decoded = Base64.getDecoder().decode(result_data);
                    result_data = new String(decoded, StandardCharsets.UTF_8);

                    // Включаем режим быстрого обмена: после получения данных очередь проверяется чаще
                    Sys.QuickShareModeEnable();


                    // Сохраняем полученный запрос в базу и сообщаем облаку статус получения
                    if (DB.Osn.ApiHistory.QuerySave(guid_task, api_resource, result_data))
                    {
                        StatusQuery.SetReceived(guid_task, true);    // сохранили успешно запрос в базу

                    }
                    else
                    {
                        StatusQuery.SetReceived(guid_task, false);   // ошибка сохранения запроса в базу
                    }
                    // Set for any "ok" response, so a failed save does not stop the draining loop.
                    result = true;
                }
                else if (result_code.equals("msg"))
                {
                    String result_text = jo.getString("result_text");
                    Logger.I(nm, "Результат получения данных: " + result_text);
                }
                else
                {
                    String result_text = jo.getString("result_text");
                    Logger.W(nm, "Ошибка получения данных: " + result_text);
                }
            }
            else Logger.W(nm, "Ошибка запроса: " + rq.result_code + ", " + rq.result_error);

        }
        catch (Exception ex)
        {
            Logger.W(nm, ex.getMessage());
        }
        Logger.I(nm, "Завершение метода");
        return result;
    }

    /**
     * Takes one unprocessed request from the history table, POSTs it to the local API and records
     * the answer. Returns true whenever a record was found, whatever the outcome, so the caller
     * keeps looping until none is left.
     */
    static boolean SendQueryFromDBToApi()
    {
        String nm = nmMC + "SendQueryFromDBToApi";
        Logger.I(nm, "Старт метода");
        boolean result = false;
        try
        {
            Logger.I(nm, "Считываем из БД запись с необработанными данными для отправки в API");
            DB.Osn.ApiHistory.GetRawQuery dat = new DB.Osn.ApiHistory.GetRawQuery();
            if (dat.getDataFound())
            {
                // Marked as processing before the request is sent; the record then ends as
                // processed or as error below.
                dat.SetStatus2Processing(); // пометим запись в базе как "в обработке"
                String api_resource = dat.getApiResource();
                String data_in = dat.getDataIn();
                String guid_task = dat.getGuidTask();

                Logger.I(nm, "Подготавливаем заголовки");
                // No extra headers: only the Content-Type set by APIRequest is sent.
                String[] hl = null;
                // The resource name is appended to the local base path, for example "orders" gives
                // LocalApiLink + "orders"; data_in is the decoded body received from the cloud.
                General.QueryData qd = new General.QueryData(nm, "POST", Sys.LocalApiLink + api_resource, hl, data_in); // отправляем в API на локальном сервере

                Logger.I(nm, "Отправляем запрос на локальный API");
                Sys.APIRequest rq = new Sys.APIRequest(qd);

                // Only HTTP 200 counts as success; the response text becomes the answer that
                // SendDataToCloud later returns to the cloud.
                if (rq.result_exec)
                {
                    Logger.I(nm, "Сохраняем полученный ответ локального сервера в БД");
                    dat.SetDataOut(rq.result_content);
                    dat.SetStatus3Processed();
                    StatusQuery.SetProcessed(guid_task, true);
                }
                else
                {
                    // The same error text is stored on the record and logged, and the cloud is
                    // told processing failed.
                    dat.SetStatus1Error("Ошибка запроса: " + rq.result_code + ", " + rq.result_error);
                    StatusQuery.SetProcessed(guid_task, false);
                    Logger.W(nm, "Ошибка запроса: " + rq.result_code + ", " + rq.result_error);
                }
                result = true;
            }
            else Logger.I(nm, "Необработанные данные для обработки в БД не найдены");
        }
        catch (Exception ex)
        {
            Logger.W(nm, ex.getMessage());
        }
        Logger.I(nm, "Завершение метода");
        return result;
    }


    /**
     * Sends one stored answer to the cloud. Returns true only when the cloud replies "ok", so the
     * caller's loop stops at the first failure or when no record is left. tmrGeneral passes
     * (identifierPoint, identifierClient), so here GUID_FROM names the point and GUID_TO the
     * client.
     */
    static boolean SendDataToCloud(String guid_from, String guid_to)
    {
        String nm = nmMC + "SendDataToCloud";
        Logger.I(nm, "Старт метода");
        boolean result = false;
        try
        {
            Logger.I(nm, "Считываем из БД запись с неотправленными данными");
            DB.Osn.ApiHistory.GetQueryForSend dat = new DB.Osn.ApiHistory.GetQueryForSend();
            if (dat.getDataFound())
            {
                String body = dat.getDataOut();
                Logger.I(nm, "Данные для отправки переданы. Формируем запрос.");

                Logger.I(nm, "Подготавливаем заголовки");
                String guid_task = "";
                // The task id is sent only if it is exactly 36 characters long; otherwise the
                // header value is empty and APIRequest drops the header.
                if (dat.getGuidTask() != null)
                {
                    if (dat.getGuidTask().length() == 36)
                    {
                        guid_task = dat.getGuidTask();
                    }
                }
                String[] hl = {"COMMAND:set_data", "GUID_FROM:" + guid_from, "GUID_TO:" + guid_to, "GUID_TASK:" + guid_task};
                General.QueryData qd = new General.QueryData(nm, "POST", Sys.CloudApiLink, hl, body);

                Logger.I(nm, "Отправляем запрос");
                Sys.APIRequest rq = new Sys.APIRequest(qd);

                if (rq.result_exec)
                {
                    JSONObject jo = new JSONObject(rq.result_content);
                    String result_code = jo.getString("result_code");
                    if (result_code.equals("ok"))
                    {
                        // Marked as sent only after the cloud confirms with "ok".
                        dat.SetStatus4Sended();
                        StatusQuery.SetAnswered(guid_task, true);
                        result = true;
                    }
                    else
                    {
                        String result_text = jo.getString("result_text");
                        dat.SetStatus2ErrorSend(result_text);
                        StatusQuery.SetAnswered(guid_task, false);
                    }
                }
                else
                {
                    // An HTTP failure is recorded on the record with the request's error text, in
                    // the same way as a cloud-side error.
                    dat.SetStatus2ErrorSend(rq.result_error);
                    StatusQuery.SetAnswered(guid_task, false);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.W(nm, ex.getMessage());
        }
        Logger.I(nm, "Завершение метода");
        return result;
    }


    /**
     * Holds the request helper, the endpoints, the cycle timing and the worker threads.
     */
    static class Sys
    {
        private static final String nmS = "--- > MyCloud.Sys.";

        // Количество оставшихся циклов ожидания с коротким интервалом (режим быстрого обмена)
        private static int quickShareMode = 0;

        /**
         * Sets 600 short cycles. At 1 s per sleep that is about ten minutes plus the time each
         * cycle spends working.
         */
        static void QuickShareModeEnable()
        {
            int minut = 10;
            quickShareMode = 60 * minut;
        }

        // Получаем время засыпания.
        // Если режим быстрого обмена данными включен, то очередь проверяется чаще
        private static int getSleepMilliseconds()
        {
            // Default pause of 30 s between cycles.
            int ms = 30000;

            // The counter is shared by every timer thread that calls this method, and each call
            // uses up one short cycle.
            if (quickShareMode > 0)
            {
                quickShareMode--;
                ms = 1000;
            }

            return ms;
        }



        /**
         * One endpoint serves every cloud command; the COMMAND header selects the operation.
         */
        private static final String CloudApiLink = "http://api.exchange-cloud.example/v1/exchange.php";
        static final String LocalApiLink = "http://127.0.0.1:4891/api/"; // для связи с локальным api сервером


        // Общий поток: последовательно выполняет
        // 1. получение данных
        // 2. обработку запросов
        // 3. отправку ответов
        private static final tmrGeneral thrTmrGeneral = new tmrGeneral();
        /**
         * Each cycle runs the three stages in a fixed order, so a task fetched in a cycle can be
         * processed locally and answered in that same cycle.
         */
        static class tmrGeneral extends Thread
        {
            public void run()
            {
                String nm = nmS + "tmrGeneral";
                // Counts this worker as running under the MyVar class lock; the matching decrement
                // follows the loop.
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads++; }
                // The stop status is checked only between cycles, so a stop request can wait out a
                // sleep of up to 30 s plus any running request.
                while(!MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping))
                {
                    try
                    {
                        String identifierClient = Info.GetIdentifierClient();
                        String identifierPoint = Info.GetIdentifierPoint();

                        Logger.I(nm, "Проверяем корректность ГУИД-ов");
                        // Without two valid identifiers the cycle only sleeps and checks again.
                        if (identifierClient.length() == 36 && identifierPoint.length() == 36)
                        {
                            Logger.I(nm, "Запрашиваем данные у XC-Облака");
                            // Repeats while the cloud returns tasks; the empty body just logs.
                            while (GetQueryFromCloudSaveToDB(identifierPoint, identifierClient)) // пока есть данные для получения в очереди, считываем
                            {
                                Logger.I(nm, "Повторный запрос данных у XC-Облака");
                            }
                            Logger.I(nm, "Запуск отправки необработанного запроса из БД на локальный API");
                            while (SendQueryFromDBToApi()) // пока есть данные для обработки запроса в очереди
                            {
                                Logger.I(nm, "Повторный отправки необработанного запроса из БД на локальный API");
                            }
                            Logger.I(nm, "Запуск отправки данных на API-сервер");
                            while (SendDataToCloud(identifierPoint, identifierClient)) // пока есть данные для отправки
                            {
                                Logger.I(nm, "Повторный запрос отправки данных на API-сервер");
                            }
                        }
                        else
                        {
                            Logger.I(nm, "Не заполнены ГУИДы");
                        }

                        // Exceptions inside the loop are caught per cycle, so only the Stopping
                        // status ends the thread.
                        Thread.sleep(getSleepMilliseconds()); // в миллисекундах
                    }
                    catch (Exception e){ Logger.W(nm, e.getMessage()); }
                }
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads--; }
            }
        }

        // Таймер для получения данных от облака
        static class tmrLoading extends Thread
        {
            /**
             * Only fetches: one cloud request per cycle, without the draining loop used by
             * tmrGeneral.
             */
            public void run()
            {
                String nm = nmS + "tmrLoading";
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads++; }
                while(!MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping))
                {
                    try
                    {
                        String identifierClient = Info.GetIdentifierClient();
                        String identifierPoint = Info.GetIdentifierPoint();
                        Logger.I( nm, "Запуск запроса данных у XC-Облака");

                        if (identifierClient.length() == 36 && identifierPoint.length() == 36)
                        {
                            Logger.I(nm, "Запускаем запрос и сохранение входящих данных из облака в таблицу запросов");
                            GetQueryFromCloudSaveToDB(identifierPoint, identifierClient);
                        }

                        Thread.sleep(getSleepMilliseconds()); // в миллисекундах
                    }
                    catch (Exception e){ Logger.W(nm, e.getMessage()); }
                }
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads--; }
            }
        }


        // таймер для отправки данных после их обработки
        static class tmrUploading extends Thread
        {
            /**
             * Only uploads: drains all stored answers each cycle, like the third stage of
             * tmrGeneral.
             */
            public void run()
            {
                String nm = nmS + "tmrUploading";
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads++; }
                while(!MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping))
                {
                    try
                    {
                        String identifierClient = Info.GetIdentifierClient();
                        String identifierPoint = Info.GetIdentifierPoint();
                        Logger.I( nm, "Запуск отправки данных на API-сервер");

                        if (identifierClient.length() == 36 && identifierPoint.length() == 36)
                        {
                            Logger.I(nm, "Запускаем отправку подготовленных данных в облако");
                            while (SendDataToCloud(identifierPoint, identifierClient)) // пока есть данные для отправки в очереди
                            {
                                Logger.I(nm, "Запускаем повторный запрос на отправку данных");
                            }
                        }

                        Thread.sleep(getSleepMilliseconds()); // в миллисекундах
                    }
                    catch (Exception e){ Logger.W(nm, e.getMessage()); }
                }
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads--; }
            }
        }

        // Таймер для отправки запроса к локальному серверу
        // если из облака пришли данные
        static class tmrProcessing extends Thread
        {
            /**
             * Handles at most one stored request per cycle, unlike the draining loop in
             * tmrGeneral.
             */
            public void run()
            {
                String nm = nmS + "tmrProcessing";
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads++; }
                while(!MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping))
                {
                    try
                    {
                        String identifierClient = Info.GetIdentifierClient();
                        String identifierPoint = Info.GetIdentifierPoint();
                        Logger.I( nm, "Запуск отправки необработанного запроса в БД на локальный API");

                        if (identifierClient.length() == 36 && identifierPoint.length() == 36)
                        {
                            SendQueryFromDBToApi(); // обрабатываем один запрос из очереди
                        }
                        else Logger.I(nm, "Не заполнены ГУИДы");

                        Thread.sleep(getSleepMilliseconds()); // в миллисекундах
                    }
                    catch (Exception e){ Logger.W(nm, e.getMessage()); }
                }
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads--; }
            }
        }

        // таймер очистки таблицы запросов от старых данных
        static class tmrCleaner extends Thread
        {
            /**
             * Sleeps in 1 s steps between purges: 24 * 60 * 60 = 86400 steps, checking for
             * Stopping each time, so stopping waits about a second rather than a day.
             */
            public void run()
            {
                String nm = nmS + "tmrCleaner";
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads++; }
                while(!MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping))
                {
                    try
                    {
                        Logger.I(nm, "Запуск чистки от старых запросов");
                        // The purge runs as soon as the thread starts and then once per elapsed
                        // day.
                        DB.Osn.ApiHistory.DeleteOldRec();

                        // ждём сутки по секунде, пока программа не останавливается
                        for (int sec = 0; sec < 24 * 60 * 60 && !MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping); sec++) Thread.sleep(1000);
                    }
                    catch (Exception e){ Logger.W(nm, e.getMessage()); }
                }
                synchronized (MyVar.class) { MyVar.ServerWorkerThreads--; }
            }
        }



        /**
         * Each worker is one static Thread instance, and a Java Thread can be started only once.
         */
        private static final tmrLoading thrTmrLoading = new tmrLoading();
        private static final tmrUploading thrTmrUploading = new tmrUploading();
        private static final tmrProcessing thrTmrProcessing = new tmrProcessing();
        private static final tmrCleaner thrTmrCleaner = new tmrCleaner();

        /**
         * Performs one HTTP call in its constructor and keeps the outcome in fields; callers in
         * this class read the fields directly rather than through the getters.
         */
        static class APIRequest
        {
            /**
             * True only when the server answered 200; any other code, including other 2xx codes,
             * leaves it false.
             */
            private boolean result_exec; // успешность выполнения запроса
            private int result_code; // код результата, который вернул сервер
            private String result_content; // текст ответа от сервера
            private String result_error; // есть ли ошибка выполнения и какая

            boolean GetResult() { return result_exec; }
            int GetResultCode() { return result_code; }
            String GetBody() { return result_content; }
            String GetErr() { return result_error; }

            APIRequest(General.QueryData qd)
            {
                String nm = nmS + "APIRequest";
                Logger.I(nm, "Старт метода");

                result_exec = false;
                result_code = 0;
                result_content = null;
                result_error = null;

                HttpURLConnection conn = null;

                // Length of the caller's name, prefixed to each log line. For example "--- >
                // MyCloud.GetGuidFromCloud" gives 30.
                int called_len = 0;

                try
                {
                    called_len = qd.GetCalled().length();
                    Logger.D(nm, "Called("+called_len+"): " + qd.GetCalled());

                    Logger.D(nm, called_len + ". url: " + qd.GetUrl());
                    Logger.D(nm, called_len + ". method: " + qd.GetMethod());
                    Logger.I(nm, called_len + ". Создаём URL объект");
                    URL obj = new URL(qd.GetUrl());

                    // openConnection does not connect yet; the request goes out when the body is
                    // written or the response code is read.
                    conn = (HttpURLConnection) obj.openConnection();

                    conn.setRequestMethod(qd.GetMethod());
                    // Reads may wait up to 180 s and connecting up to 10 s; a timeout throws and
                    // lands in the catch with result_exec false.
                    conn.setReadTimeout(180000);  // время ожидания считывания данных
                    conn.setConnectTimeout(10000);  // время ожидания соединения

                    conn.setDoInput(true);
                    // Output is enabled for every method, but a body is written only when it is
                    // non-null, and every GET and PUT in this class passes null.
                    conn.setDoOutput(true);
                    Logger.I(nm, called_len + ". Формируем заголовки");
                    conn.setRequestProperty("Content-Type", "application/json");

                    if (qd.GetHeadlines() != null)
                    {
                        Logger.I(nm, called_len + ". Заголовки найдены");
                        for (int ind = 0; ind < qd.GetHeadlines().length; ind++)
                        {
                            Logger.D(nm, called_len + ". Заголовок " + ind + ": " + qd.GetHeadlines()[ind]);
                            // Only entries that split into exactly two parts are sent.
                            // "COMMAND:get_data" passes; "GUID_TASK:" splits into one part,
                            // because split drops trailing empty strings, and is skipped; a value
                            // containing another colon gives three or more parts and is skipped
                            // too.
                            if (qd.GetHeadlines()[ind].split(":").length == 2) // пишем заголовки, проверяя их сначала на правильность.
                            {
                                conn.setRequestProperty(qd.GetHeadlines()[ind].split(":")[0], qd.GetHeadlines()[ind].split(":")[1]);
                            }
                        }
                    }

                    Logger.I(nm, called_len + ". Если есть тело, тогда записываем его в коннект");
                    if (qd.GetBody() != null)
                    {
                        Logger.D(nm, called_len + ". Длина строки. Кол-во символов: " + qd.GetBody().length());
                        Logger.I(nm, called_len + ". Запись данных. Начало...");
                        // Writing to the output stream opens the connection and sends the headers.
                        conn.getOutputStream().write(qd.GetBody().getBytes(StandardCharsets.UTF_8));
                        Logger.I(nm, called_len + ". Запись данных. Завершено.");
                    }

                    Logger.I(nm, called_len + ". Отправляем запрос");
                    // Reading the response code completes the request if no body was written.
                    result_code = conn.getResponseCode();
                    Logger.D(nm, called_len + ". Код ответа запроса: " + result_code);

                    // The body is read only on 200; for any other code, result_content stays null
                    // and result_error holds the code.
                    result_exec = (result_code == HttpURLConnection.HTTP_OK); // проверяем что все нормально
                    if (result_exec)
                    {
                        Logger.I(nm, called_len + ". Считываем ответ на запрос");
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));

                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        // readLine drops line breaks, so a multi-line response is joined into one
                        // line; this is harmless for the JSON replies parsed by callers.
                        while ((inputLine = in.readLine()) != null)
                        {
                            content.append(inputLine);
                        }
                        in.close();
                        result_content = content.toString();

                        Logger.D(nm, called_len + ". Ответ: " + result_content);
                    }
                    else
                    {
                        result_error = "Сервер вернул код ответа HTTP: " + result_code;
                    }
                }
                catch (Exception ex)
                {
                    // getMessage can be null for some exceptions, so result_error may be null on
                    // failure.
                    result_error = ex.getMessage();
                    Logger.W(nm, called_len + ". " + ex.getMessage());
                }
                finally
                {
                    if (conn != null)
                    {
                        // Runs on every path, including after an exception, releasing the
                        // connection.
                        conn.disconnect();
                    }
                }
                Logger.I(nm, "Завершение метода");
            }
        }
    }

}
