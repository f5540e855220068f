/*
 * Builds the pages of a web interface from string templates with placeholder keys.
 * ProcessingRequest takes a request path and its parameters, gets the page frame from
 * GetPage.BasicPattern and checks the session through GetPage.Authorization. It then shows the
 * login form, hands the path to the first module in MyVar.MyModuleHtmlArr that claims it, or ends
 * the session through GetPage.Logout. Each step reports a result code and text; GetResultForAlert
 * turns these into JavaScript alert calls, and every key of a local map is then replaced in the
 * frame. Html.Select builds <option> lists for drop-downs from database result sets or fixed MyVar
 * arrays, GetMenu builds menus from the user's module rights, and Pattern holds the CSS and small
 * markup pieces.
 */
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyHtml {
    /**
     * Prefix for the names passed to Logger, so each log line shows which nested class wrote it;
     * GetPage builds its own prefix from it.
     */
    private static final String nmMH="MyHtml.";
    /**
     * Platform line separator put between template lines; it only affects how the HTML source
     * reads, not how the browser renders it.
     */
    private static final String CrLf=System.lineSeparator();

    /**
     * Returns the whole page for one request, or the exception message in its place if any step
     * throws. The frame comes first because its HTML is the text that all later replacements work
     * on.
     */
    static String ProcessingRequest(String resource, HashMap<String, String> arr_par) {
        final String nm="MyHtml.ProcessingRequest";
        Logger.I(nm,"Старт метода");
        String html_out;
        // Placeholder key to replacement text; filled by the branches below and applied to
        // html_out in one pass at the end.
        HashMap<String, String> vals = new HashMap<>();
        try {
            GetResultForAlert alert = new GetResultForAlert();
            // The constructor already does all the work (menus, style, result code), so only its
            // getters are read here.
            GetPage.BasicPattern basic_pattern = new GetPage.BasicPattern(resource,arr_par);
            html_out=basic_pattern.getHtmlOut();
            alert.AddMess(basic_pattern.getResultCode(),basic_pattern.getResultText());

            // A non-null getHtmlOut from Authorization means the session was not found and the
            // login form must be shown; a null one means the user is signed in and the path can be
            // served.
            GetPage.Authorization auth = new GetPage.Authorization(arr_par);
            if (auth.getHtmlOut()!=null)
                vals.put(MyVar.HTML.REDIRECT.XXX, auth.getRedirect());
            // Put unconditionally; when the user is signed in this value may be null, but each
            // branch below then overwrites FORM before the replacement loop reads it.
            vals.put(MyVar.HTML.FORM.XXX, auth.getHtmlOut());
            alert.AddMess(auth.getResultCode(),auth.getResultText());
            // Every branch inside sets FORM and REDIRECT, which keeps null values out of
            // String.replace, which would throw on them.
            if (auth.getHtmlOut()==null) {
                // Если это не завершение сессии
                if (!resource.equals("/logout")) {
                    //Ищем модуль страницы
                    boolean page_received = false;
                    // The loop stops at the first module whose ThisIsMyResource returns true, so
                    // when two modules claim the same path the one earlier in
                    // MyVar.MyModuleHtmlArr serves it.
                    for (InterAbstr.MyModuleHtml curr_module : MyVar.MyModuleHtmlArr) {
                        page_received = curr_module.ThisIsMyResource(resource);
                        if (page_received) {
                            // Страницы модуля хранят значения в общих полях, а запросы идут каждый в своём потоке:
                            // страница модуля и её результат - по одному запросу за раз
                            synchronized (curr_module) {
                                vals.put(MyVar.HTML.FORM.XXX, curr_module.getHtml(resource, arr_par));
                                vals.put(MyVar.HTML.REDIRECT.XXX, curr_module.getRedirect());
                                alert.AddMess(curr_module.getResultCode(),curr_module.getResultText());
                            }
                            break;
                        }
                    }
                    // No module claimed the path: the page body stays empty and an error alert
                    // names the path.
                    if (!page_received) {
                        vals.put(MyVar.HTML.FORM.XXX, "");
                        // The doubled backslash leaves a literal \n in the text, which becomes a
                        // line break only once the text sits inside the JavaScript alert string.
                        alert.AddMess(MyVar.Result.Err,"Неизвестный путь:\\n" + resource);
                        vals.put(MyVar.HTML.REDIRECT.XXX, "");
                    }
                }
                //Завершение сессии
                else {
                    // The "/" passed here is where the logout page redirects after clearing the
                    // session; AUTHDATA is emptied so no link on the page carries the old session
                    // key.
                    GetPage.Logout logout = new GetPage.Logout("/",arr_par);
                    vals.put(MyVar.HTML.AUTHDATA.XXX, "");
                    vals.put(MyVar.HTML.REDIRECT.XXX, logout.getRedirect());
                    vals.put(MyVar.HTML.FORM.XXX, "");
                    alert.AddMess(logout.getResultCode(),logout.getResultText());
                }
            }

            // The alert texts fill the three script blocks of the frame; the warning block is
            // always left empty.
            vals.put(MyVar.HTML.JSCRIPT_ALERT_INFO.XXX, alert.GetAlertMsg());
            vals.put(MyVar.HTML.JSCRIPT_ALERT_ERR.XXX, alert.GetAlertErr());
            vals.put(MyVar.HTML.JSCRIPT_ALERT_WARN.XXX, "");
            // HashMap iteration order is unspecified, so a replacement value that itself holds
            // another key from this map is filled only if that key happens to be processed later.
            for (Map.Entry<String, String> entry : vals.entrySet())
                html_out = html_out.replace(entry.getKey(), entry.getValue());
        }
        catch (Exception ex) {
            // Any failure above replaces the whole page with the bare exception message, so the
            // browser then shows plain text and no frame.
            Logger.E(nm,ex.getMessage());
            html_out=ex.getMessage();
        }
        Logger.I(nm,"Завершение метода");
        return html_out;
    }

    /**
     * Collects user messages and system errors across all steps of one request and renders each
     * group as a single JavaScript alert call.
     */
    static class GetResultForAlert {
        private String result_msg_text="";
        private String result_err_text="";
        /**
         * Only the codes MyVar.Result.Msg and MyVar.Result.Err are kept; empty text and other
         * codes such as Ok are ignored. A null text throws, since length() is called on it.
         */
        void AddMess(int code, String text) {
            if (text.length()>0) {
                if (code==MyVar.Result.Msg) {
                    // Items are separated by \n\t- inside the JavaScript string; e.g. adding "A"
                    // then "B" gives A\n\t- B, so the first item has no dash and each later one
                    // starts a new indented line.
                    if (result_msg_text.length() > 0) result_msg_text = result_msg_text + "\\n\\t- ";
                    result_msg_text = result_msg_text + text;
                } else if (code==MyVar.Result.Err) {
                    if (result_err_text.length() > 0) result_err_text = result_err_text + "\\n\\t- ";
                    result_err_text = result_err_text + text;
                }
            }
        }
        /**
         * Returns an empty string when nothing was collected, so the script block in the frame
         * stays empty and no alert pops up; e.g. "A" gives alert("Сообщение:\n\nA");.
         */
        String GetAlertMsg() {
            if (result_msg_text.length()>0)
                return "alert(\"Сообщение:\\n\\n"+result_msg_text+"\");";
            else
                return "";
        }
        /**
         * Same as GetAlertMsg but for error texts, under its own heading.
         */
        String GetAlertErr() {
            if (result_err_text.length()>0)
                return "alert(\"Системные ошибки:\\n\\n"+result_err_text+"\");";
            else
                return "";
        }
    }

    static class Html {
        private static final String nmHtml="MyHtml.Html.";

        /**
         * Every method here returns only <option> tags, to be placed inside a <select> written
         * elsewhere. Where name0 is not null, a first option with value 0 (empty for Points) is
         * added and selected when the given id is 0.
         */
        static class Select {
            private static final String nmSel="MyHtml.Html.Select.";

            /**
             * Lists the client's points from the JSON array returned by
             * MyCRM.Commands.GetClientPoints, using each object's guid as the value and its name
             * as the label. An empty guid_point selects the leading option.
             */
            static String Points(String guid_point, String name0) throws Exception {
                final String nm=nmSel+"Points";
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    // The leading option has an empty value because point ids are guid strings and
                    // no numeric 0 is used here.
                    if (name0!=null) {
                        result = "<option value=\"\"";
                        if (guid_point.length()==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    // On a non-Ok result only a warning is logged and the list holds just the
                    // leading option, if any, so the page still renders.
                    MyCRM.Commands.GetClientPoints gcp=new MyCRM.Commands.GetClientPoints();
                    if (gcp.GetResult()==MyVar.Result.Ok) {
                        for (int ind=0;ind<gcp.GetArrJSON().length();ind++) {
                            JSONObject one_object = gcp.GetArrJSON().getJSONObject(ind);
                            result=result+"<option value=\""+one_object.getString("guid")+"\"";
                            // guid_point must not be null, since equals and length are called on
                            // it; matching is exact string equality.
                            if (guid_point.equals(one_object.getString("guid"))) result=result+" selected";
                            result=result+">"+General.HTMLReplace(one_object.getString("name"))+"</option>";
                        }
                    }
                    else
                        Logger.W(nm,"Ошибка получения торговых точек клиента: "+gcp.GetErr());
                }
                catch (Exception ex) {
                    // The method name is put before the original message so the caller's log shows
                    // where the failure began; the original stack trace is not kept.
                    throw new Exception(nm+". "+ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Options for MyVar.KassaModeRound, where the value of each option is its array index,
             * so ind must be an index to be shown as selected.
             */
            static String KassaModeRound(int ind) throws Exception {
                // The first stack frame of a fresh Throwable is the running method, so nm holds
                // this method's own name without typing it; overloads get the same name.
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    StringBuilder tmp_str = new StringBuilder();
                    for (int i = 0; i < MyVar.KassaModeRound.length; i++) {
                        tmp_str.append("<option value=" + i);
                        if (ind == i)
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(MyVar.KassaModeRound[i]));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.D(nm,"result: "+result);
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * codes is a semicolon-separated list of SNO codes and every listed code is selected,
             * so the select can hold several choices. Entries of MyVar.SNO are "code:name"; the
             * part before the colon becomes the value and the part after it the label.
             */
            static String KktSNO(String codes, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    StringBuilder tmp_str = new StringBuilder();
                    if (name0!=null) {
                        result = "<option value=0";
                        if (codes.length()==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    for (int i = 0; i < MyVar.SNO.length; i++) {
                        // An entry without a colon makes index 1 out of range; the exception is
                        // rethrown with the method name.
                        String code=MyVar.SNO[i].split(":")[0];
                        String name=MyVar.SNO[i].split(":")[1];
                        tmp_str.append("<option value=\"");
                        tmp_str.append(code);
                        tmp_str.append("\"");
                        // The four checks match the code as a whole item: alone, first, middle or
                        // last. E.g. codes "1;4;8" selects 1, 4 and 8, while codes "10;2" does not
                        // select code 1, because neither "1;" nor ";1" nor ";1;" occurs in it.
                        if (codes.equals(code) || codes.startsWith(code+";") || codes.contains(";"+code+";") || codes.endsWith(";"+code))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(name));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.D(nm,"result: "+result);
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Values are array indexes of MyVar.FFD; only the name part after the colon is shown
             * and the code part is ignored here.
             */
            static String KktFFD(int ind) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    StringBuilder tmp_str = new StringBuilder();
                    for (int i = 0; i < MyVar.FFD.length; i++) {
                        String name=MyVar.FFD[i].split(":")[1];
                        // ind compares with the index, so a stored FFD code would not match unless
                        // it equals its own position.
                        tmp_str.append("<option value=" + i);
                        if (ind == i)
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(name));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.D(nm,"result: "+result);
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Column 1 serves as both value and label, and the selected option is found by string
             * equality with option.
             */
            static String Options(String option) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    ResultSet sqlr = DB.Osn.Option.GetForSelect();
                    while (sqlr.next()) {
                        // The value is written without quotes, so it reaches the browser unchanged
                        // only if it has no spaces or quotes.
                        result = result + "<option value=" + sqlr.getString(1);
                        if (option.equals(sqlr.getString(1)))
                            result = result + " selected";
                        result = result + ">"+General.HTMLReplace(sqlr.getString(1))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Users from DB.Osn.User.GetForSelect: column 1 is the numeric id, column 2 the shown
             * name. Authorization calls this with -1 and no leading option, so no row is selected
             * unless one has id -1.
             */
            static String Users(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    // The result set is closed only after the loop; if reading throws, control
                    // jumps to the catch without reaching close.
                    ResultSet sqlr=DB.Osn.User.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result=result+">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Price tags from DB.PriceTag.GetForSelect, id in column 1 and name in column 2; the
             * options are gathered in a StringBuilder and then appended after the leading option.
             */
            private static String PriceTag(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.PriceTag.GetForSelect();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idrec == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * The firms come from DB.Stock.Client.GetForSelect (id, name) and idclientmy picks the
             * selected one; the id is also written at debug level.
             */
            static String MyFirms(int idclientmy, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                Logger.D(nm,"idclientmy: "+idclientmy);
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idclientmy==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Stock.Client.GetForSelect();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idclientmy == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Options for MyVar.StatusLife, valued by array index, so ind_stat is a position in
             * that array.
             */
            private static String LifeStatusChecked(int ind_stat) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    StringBuilder tmp_str = new StringBuilder();
                    for (int i = 0; i < MyVar.StatusLife.length; i++) {
                        tmp_str.append("<option value=" + i);
                        if (ind_stat == i)
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(MyVar.StatusLife[i]));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Client types with id in column 1 and name in column 2. With with_mark true, rows
             * whose column 3 equals 1 are prefixed with "* ".
             */
            static String ClientTypes(int idclienttype, boolean with_mark, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idclienttype==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Stock.ClientType.GetForSelect();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idclienttype == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        // Column 3 is read only when with_mark is true, since && stops at the
                        // first false operand.
                        if (with_mark && sqlr.getInt(3)==1)
                            tmp_str.append("* ");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Multiple-select form: clienttypes holds ids joined by any non-digit separators, and
             * every row whose id appears in it is selected.
             */
            static String ClientTypes(String clienttypes) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Stock.ClientType.GetForSelect();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        // Splitting on runs of non-digits gives e.g. "3,12; 5" into "3","12","5",
                        // so id 12 is selected and id 1 is not; a leading separator gives an empty
                        // first item that matches no id. The split is redone for every row.
                        if (java.util.Arrays.asList(clienttypes.split("\\D+")).contains(String.valueOf(sqlr.getInt(1))))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Values are index+1 so that 0 stays free for the leading option; with two
             * MyVar.MoneyType entries the values are 1 and 2.
             */
            static String MoneyTypes(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    for (int i=0;i<MyVar.MoneyType.length;i++) {
                        // (i+1) is bracketed so it is added as a number; without the brackets
                        // string concatenation would give "01", "11" and so on.
                        result = result + "<option value=" + (i+1);
                        if (idrec == i+1) result = result + " selected";
                        result=result+">"+General.HTMLReplace(MyVar.MoneyType[i])+"</option>";
                    }
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Rooms of one firm when idclientmy is above 0, or of all firms when it is 0; a
             * negative idclientmy returns only the leading option.
             */
            static String Rooms(int idroom, int idclientmy, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idroom==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    // Room label for one firm: column 2 only, since the firm is already known.
                    if (idclientmy>0) {
                        ResultSet sqlr = DB.Stock.Room.GetForSelect(idclientmy);
                        while (sqlr.next()) {
                            result = result + "<option value=" + sqlr.getInt(1);
                            if (idroom == sqlr.getInt(1))
                                result = result + " selected";
                            result=result+">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                        }
                        sqlr.close();
                    }
                    else if (idclientmy==0) {
                        // Across all firms the label is column 3, a dot, then column 2, so rooms
                        // with the same name in different firms can be told apart.
                        ResultSet sqlr = DB.Stock.Room.GetForSelect();
                        while (sqlr.next()) {
                            result = result + "<option value=" + sqlr.getInt(1);
                            if (idroom == sqlr.getInt(1))
                                result = result + " selected";
                            result=result+">"+General.HTMLReplace(sqlr.getString(3))+". "+General.HTMLReplace(sqlr.getString(2))+"</option>";
                        }
                        sqlr.close();
                    }
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Short form with room -1 and no leading option; -1 also makes every label carry the
             * column 2 prefix below.
             */
            private static String Sections(int idrec) throws Exception {
                return Sections(idrec, -1, null);
            }

            /**
             * Sections from DB.Stock.Section.GetForSelect(idroom); column 1 is the id and column 3
             * the section name.
             */
            static String Sections(int idsection, int idroom, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idsection==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Stock.Section.GetForSelect(idroom);
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idsection == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">";
                        // Only for idroom -1 is column 2 written before the section name, with a
                        // dot between; for a given room the name stands alone.
                        if (idroom==-1)
                            result = result + General.HTMLReplace(sqlr.getString(2)) + ". ";
                        result = result + General.HTMLReplace(sqlr.getString(3))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Employees from DB.Stock.Employee.GetForSelect, id in column 1 and name in column 2,
             * with idrec selected.
             */
            static String Employees(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Stock.Employee.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Goods groups from DB.Stock.GoodsGroup.GetForSelect, id in column 1 and name in
             * column 2.
             */
            static String GoodsGroup(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Stock.GoodsGroup.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Cashiers from DB.Retail.Cashier.GetForSelect, id in column 1 and name in column 2.
             */
            static String Cashiers(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Retail.Cashier.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Prices from DB.Stock.Price.GetForSelect; rows with column 3 equal to 1 always get a
             * "* " before the name, as there is no flag to turn this off.
             */
            static String Prices(int idprice, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idprice==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Stock.Price.GetForSelect();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idprice == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        // Unlike ClientTypes and GoodsType, column 3 is read for every row here,
                        // so the query must always return it.
                        if (sqlr.getInt(3)==1)
                            tmp_str.append("* ");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Goods types with the same marking rule as ClientTypes: "* " before the name only
             * when with_mark is true and column 3 is 1.
             */
            static String GoodsType(int idrec, boolean with_mark, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Stock.GoodsType.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">";
                        if (with_mark && sqlr.getInt(3)==1)
                            result = result + "* ";
                        result = result+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * All equipment from DB.Equipment.GetForSelect, id in column 1 and name in column 2.
             */
            static String Equipments(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Equipment.GetForSelect();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idrec == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Equipment from DB.Equipment.GetForSelectIMKassa, in the same layout as Equipments.
             */
            static String EquipmentsIMKassa(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Equipment.GetForSelectIMKassa();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idrec == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Check types from DB.Retail.Checks.GetForSelectTypes, id in column 1 and name in
             * column 2.
             */
            static String CheckTypes(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr = DB.Retail.Checks.GetForSelectTypes();
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idrec == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Parent choices for a device of type eqtypecode; eqtypecode must not be null, since
             * equals is called on it.
             */
            static String EquipmentsParent(int idrec, String name0, String eqtypecode) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    // Only these type codes get the list from GetForSelectIMKassa; for any other
                    // code the result holds just the leading option, if name0 is given.
                    if (eqtypecode.equals("kkt_virt") ||
                            eqtypecode.equals("kkt_shtrihm") ||
                            eqtypecode.equals("kkt_atol") ||
                            eqtypecode.equals("kkt_merc") ||
                            eqtypecode.equals("scales_online_cas") ||
                            eqtypecode.equals("scales_online_shtrih") ||
                            eqtypecode.equals("scales_online_atol") ||
                            eqtypecode.equals("acq_sber") ||
                            eqtypecode.equals("acq_arcus")
                    ) {
                        ResultSet sqlr = DB.Equipment.GetForSelectIMKassa();
                        while (sqlr.next()) {
                            tmp_str.append("<option value=");
                            tmp_str.append(sqlr.getInt(1));
                            if (idrec == sqlr.getInt(1))
                                tmp_str.append(" selected");
                            tmp_str.append(">");
                            tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                            tmp_str.append("</option>");
                        }
                        sqlr.close();
                    }
                    // tmp_str is empty when the type code did not match, so appending it then adds
                    // nothing.
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Overload with the parent id first and the selected id second, the reverse of the int
             * position in the other overload; the list is DB.Equipment.GetForSelect(idparent).
             */
            static String EquipmentsParent(int idparent, int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    ResultSet sqlr=DB.Equipment.GetForSelect(idparent);
                    while (sqlr.next()) {
                        tmp_str.append("<option value=");
                        tmp_str.append(sqlr.getInt(1));
                        if (idrec == sqlr.getInt(1))
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(sqlr.getString(2)));
                        tmp_str.append("</option>");
                    }
                    sqlr.close();
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Fixed options 2 and 3 always appear; option 1 only when isim is true, so a stored 1
             * shows no selected option when isim is false.
             */
            private static String PathType(int type, boolean isim) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (isim) {
                        result = result + "<option value=1";
                        if (type == 1)
                            result = result + " selected";
                        result=result+">Авто (Внутри сети)</option>";
                    }
                    result = result + "<option value=2";
                    if (type == 2)
                        result = result + " selected";
                    result=result+">Через каталог</option>";
                    result = result + "<option value=3";
                    if (type == 3)
                        result = result + " selected";
                    result=result+">Через FTP</option>";
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Equipment values from DB.Equipment.EquipmentValue.GetForSelect, id in column 1 and
             * name in column 2.
             */
            private static String EqValues(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Equipment.EquipmentValue.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Equipment types from MyVar.EqTypes, valued by index and labelled with the part after
             * the colon; there is no leading option.
             */
            static String EqTypes(int idrec) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    for (int i=0;i<MyVar.EqTypes.length;i++) {
                        String name=MyVar.EqTypes[i].split(":")[1];
                        result = result + "<option value=" + i;
                        if (idrec == i) result = result + " selected";
                        result=result+">"+General.HTMLReplace(name)+"</option>";
                    }
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Port speeds from MyVar.EgComSpeed, valued by index, so idrec is a position in that
             * array and not a speed.
             */
            static String EqComSpeed(int idrec) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    for (int i=0;i<MyVar.EgComSpeed.length;i++) {
                        result = result + "<option value=" + i;
                        if (idrec == i) result = result + " selected";
                        result=result+">"+General.HTMLReplace(MyVar.EgComSpeed[i])+"</option>";
                    }
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Operation types with id in column 1, name in column 2 and the optional "* " mark
             * from column 3, as in GoodsType.
             */
            static String OperTypes(int idrec, boolean with_mark, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Stock.OperType.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">";
                        if (with_mark && sqlr.getInt(3)==1)
                            result = result + "* ";
                        result = result+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Options from MyVar.OperTypesType valued index+1, leaving 0 to the leading option;
             * e.g. the first entry gets value 1.
             */
            static String OperTypesType(int idrec, boolean with_mark, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    StringBuilder tmp_str = new StringBuilder();
                    for (int i = 0; i < MyVar.OperTypesType.length; i++) {
                        tmp_str.append("<option value=");
                        tmp_str.append(i+1);
                        if (idrec == i+1)
                            tmp_str.append(" selected");
                        tmp_str.append(">");
                        tmp_str.append(General.HTMLReplace(MyVar.OperTypesType[i]));
                        tmp_str.append("</option>");
                    }
                    result=result+tmp_str;
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Three fixed statuses with values 1 to 3; any other idrec except 0 with a leading
             * option leaves nothing selected.
             */
            private static String OperStatus(int idrec, String name0) throws Exception {
                final String nm=nmSel+new Throwable().getStackTrace()[0].getMethodName();
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result + ">" + name0 + "</option>";
                    }
                    result=result+"<option value=1";
                    if (idrec == 1)
                        result = result + " selected";
                    result=result+">В работе</option>";
                    result = result + "<option value=2";
                    if (idrec == 2)
                        result = result + " selected";
                    result=result+">Проведённый</option>";
                    result = result + "<option value=3";
                    if (idrec == 3)
                        result = result + " selected";
                    result=result+">Выгружено</option>";
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

            /**
             * Quick keys from DB.Retail.QuickKeys.GetForSelect, id in column 1 and name in column
             * 2; nm is typed out here, not taken from the stack.
             */
            static String QuickKeys(int idrec, String name0) throws Exception {
                final String nm=nmSel+"QuickKeys";
                Logger.I(nm,"Старт метода");
                String result="";
                try {
                    if (name0!=null) {
                        result = "<option value=0";
                        if (idrec==0) result=result+" selected";
                        result=result+">"+name0+"</option>";
                    }
                    ResultSet sqlr = DB.Retail.QuickKeys.GetForSelect();
                    while (sqlr.next()) {
                        result = result + "<option value=" + sqlr.getInt(1);
                        if (idrec == sqlr.getInt(1))
                            result = result + " selected";
                        result = result + ">"+General.HTMLReplace(sqlr.getString(2))+"</option>";
                    }
                    sqlr.close();
                }
                catch (Exception ex) {
                    throw new Exception(nm + ". " + ex.getMessage());
                }
                Logger.I(nm,"Завершение метода");
                return result;
            }

        }
    }

    /**
     * Page-building classes; each extends InterAbstr.AbstrSys, does its work in the constructor
     * and is read by ProcessingRequest through getters.
     */
    static class GetPage {
        private static final String nmGP=nmMH+"GetPage.";

        /**
         * Ends a session: removes the session key from the user record, then sets a redirect.
         */
        static class Logout extends InterAbstr.AbstrSys {
            private static final String nmLog=nmGP+"Logout.";

            /**
             * No page template, so this class only supplies a redirect and a result.
             */
            @Override
            public String getPattern(String resource) {
                return null;
            }

            /**
             * resource is the target of the redirect, not the request path; ProcessingRequest
             * passes "/".
             */
            Logout(String resource, HashMap<String, String> arr_par) {
                final String nm=nmLog+"<>";
                Logger.I(nm,"Старт метода");
                try {
                    Logger.I(nm,"Считываем входящие параметры");
                    String authdata = arr_par.get(MyVar.HTML.AUTHDATA.NameHtml);

                    // A null authdata (parameter absent) is passed on as is; what happens then is
                    // decided by ClearAuthdata.
                    DB.Osn.User.ClearAuthdata(authdata);
                } catch (Exception ex) {
                    setResult(MyVar.Result.Err,ex.getMessage());
                    Logger.E(nm, ex.getMessage());
                }

                // Set after the try block, so the browser is sent on after one second even when
                // clearing failed and an error alert is shown.
                setRedirect("<meta http-equiv=\"refresh\" content=\"1;URL=" + resource + "\" />");
                Logger.I(nm,"Завершение метода");
            }
        }

        /**
         * Checks the session key from the request and, when it is unknown, either shows the login
         * form or checks the submitted password.
         */
        static class Authorization extends InterAbstr.AbstrSys {
            private static final String nmAuth=nmGP+"Authorization.";
            private static final String PageName="Авторизация";

            /**
             * Login form that posts back to resource. It carries the session key in a hidden field
             * and leaves the SELECT_USERS.XXX and AUTHDATA.XXX placeholders to be filled from
             * vals.
             */
            @Override
            String getPattern(String resource) {
                return GetPage.getNameForm(PageName)+
                        "<form action=\""+resource+"\" method=\"POST\">" +CrLf +
                        "	<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />" +CrLf +
                        "" +CrLf +
                        "	<table>" +CrLf +
                        "		<tr>" +CrLf +
                        "			<td>"+ SELECT_USERS.NameUser+"</td>" +CrLf +
                        "			<td><select name=\""+ SELECT_USERS.NameHtml+"\">"+ SELECT_USERS.XXX +"</select></td>" +CrLf +
                        "		</tr>" +CrLf +
                        "		<tr>" +CrLf +
                        "			<td>"+ PASS.NameUser+"</td>" +CrLf +
                        "			<td><input name=\""+ PASS.NameHtml+"\" type=\"password\" value=\"\" /></td>" +CrLf +
                        "		</tr>" +CrLf +
                        "	</table>" +CrLf +
                        "" +CrLf +
                        "	<br>" +CrLf +
                        "	<p><input name=\""+MyVar.HTML.BTN_ENTER.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_ENTER.NameUser+"\" /></p>" +CrLf +
                        "</form>";
            }

            /**
             * User drop-down on the login form; its NameHtml is the request parameter holding the
             * chosen user id.
             */
            private static final MyVar.HTML.VarSel SELECT_USERS = new MyVar.HTML.VarSel("users","Пользователь:", 0,0, null);
            /**
             * Password field; its value is always written empty in the form, so a failed login
             * makes the user type it again.
             */
            private static final MyVar.HTML.VarStr PASS = new MyVar.HTML.VarStr("pass","Пароль:", -1,"", null);

            /**
             * need_auth starts false, so if SearchByAuthdata throws, the error is reported and no
             * login page is produced.
             */
            Authorization(HashMap<String, String> arr_par) {
                final String nm=nmAuth+"<>";
                Logger.I(nm,"Старт метода");
                boolean need_auth=false;
                try {
                    Logger.I(nm,"Считываем входящие параметры");
                    String authdata = arr_par.get(MyVar.HTML.AUTHDATA.NameHtml);
                    String pass = arr_par.get(PASS.NameHtml);
                    // Form parameters arrive URL-encoded, so e.g. %41 becomes A and + becomes a
                    // space; a missing password stays null and is passed to CheckPass as null.
                    if (pass!=null)
                        pass = URLDecoder.decode(pass, StandardCharsets.UTF_8.name());
                    // -1 from here is read below as "no user chosen yet".
                    int iduser = General.parseInt(arr_par.get(SELECT_USERS.NameHtml));

                    // A known session key means nothing else in this constructor runs except
                    // storing that key for the form.
                    need_auth=!DB.Osn.User.SearchByAuthdata(authdata);
                    if (need_auth) {
                        // First visit to the form: no user was posted, so the user list is filled
                        // for the drop-down, with nothing selected.
                        if (iduser == -1)
                            vals.put(SELECT_USERS.XXX, Html.Select.Users(iduser, null));
                        else {
                            // On a correct password a new session key replaces authdata and the
                            // browser is sent to "/" with that key in the query after one second.
                            if (DB.Osn.User.CheckPass(iduser, pass)) {
                                authdata = DB.Osn.User.SetNewAuthdata(iduser);
                                setRedirect("<meta http-equiv=\"refresh\" content=\"1;URL=/?" + MyVar.HTML.AUTHDATA.NameHtml+"=" + authdata + "\" />");
                            } else {
                                // A wrong password is a user message, not a system error, so it
                                // appears under the message alert heading.
                                setResult(MyVar.Result.Msg,"Некорректный пароль пользователя");
                            }
                            // After a login attempt, right or wrong, the drop-down is left empty.
                            vals.put(SELECT_USERS.XXX, "");
                        }
                    }

                    Logger.I(nm,"Подготовка данных");
                    // authdata is the new key after a good login, otherwise the key from the
                    // request, possibly null.
                    vals.put(MyVar.HTML.AUTHDATA.XXX, authdata);
                } catch (Exception ex) {
                    setResult(MyVar.Result.Err,ex.getMessage());
                    Logger.E(nm, ex.getMessage());
                }

                // Setting an output is what ProcessingRequest treats as "show the login page"; it
                // stays unset for a known session.
                if (need_auth)
                    setHtmlOut("/");
                Logger.I(nm,"Завершение метода");
            }
        }

        /**
         * Page heading used by forms; it opens a <center> tag that is not closed here.
         */
        public static String getNameForm(String PageName) {
            return "<center>" +CrLf +
                    "<h3 style=\"text-align: center;\">"+PageName+"</h3><br>" +CrLf;
        }

        /**
         * Builds the horizontal module menu and the vertical page menu for the user behind
         * authdata, marking the entries that match resource with class="active".
         */
        static class GetMenu {
            /**
             * These stay empty when the user is not found or an error occurs, so the page then
             * shows no menu.
             */
            public String menu_horz="";
            public String menu_vert="";
            public String menu_vert_curr_name="";
            GetMenu(String authdata, String resource) {
                final String nm=nmGP+"GetMenu";
                Logger.I(nm,"Старт метода");
                String act=" class=\"active\"";
                String act_module="";
                // The first path segment names the active module; e.g. "/stock/items" splits into
                // "", "stock", "items", giving "stock", while "/" leaves it empty.
                if (resource.split("/").length>1)
                    act_module=resource.split("/")[1];

                try {
                    DB.Osn.User.GetDataByAuthdata ud=new DB.Osn.User.GetDataByAuthdata(authdata);
                    if (ud.getResultCode()==MyVar.Result.Ok) {
                        boolean need_settings=false;
                        Logger.I(nm,"Данные пользователя найдены. Запускаем цикл по модулям для загрузки меню");
                        for (InterAbstr.MyModuleHtml curr_module:MyVar.MyModuleHtmlArr) {
                            boolean m_show=false;
                            boolean m_sett=false;

                            // "*" grants both showing and settings for every module.
                            if (ud.getAvailableModules().equals("*")) {
                                m_show = true;
                                m_sett = true;
                            }
                            else {
                                // Otherwise the rights look like "stock:1;retail:2": level above 0
                                // shows the module and level 2 also allows settings. A later entry
                                // for the same module overrides an earlier one, and modules not
                                // listed stay hidden.
                                String[] tmp_right=ud.getAvailableModules().split(";");
                                for (int i = 0; i < tmp_right.length; i++) {
                                    // An entry without a colon or with a non-numeric level throws;
                                    // the catch below logs it and the menus keep only what was
                                    // built so far.
                                    if (tmp_right[i].split(":")[0].equals(curr_module.getCodeModule())) {
                                        m_show = Integer.parseInt(tmp_right[i].split(":")[1]) > 0;
                                        m_sett = Integer.parseInt(tmp_right[i].split(":")[1]) == 2;
                                    }
                                }
                            }
                            Logger.D(nm,"Результ прав для текущего модуля: curr_module:"+curr_module.getCodeModule()+", m_show:"+m_show+", m_sett:"+m_sett+".");

                            // A module is listed only if the user may see it and it has a user
                            // menu.
                            if (m_show && curr_module.getHasMenuUser()) {
                                menu_horz=menu_horz+"<li";
                                if (act_module.equals(curr_module.getCodeModule())) {
                                    menu_horz=menu_horz+act;

                                    // The vertical menu lists only the pages of the active module
                                    // that are flagged for the user menu.
                                    InterAbstr.AbstrPage[] arr_pages=curr_module.getPages();
                                    if (arr_pages!=null)
                                        for (InterAbstr.AbstrPage curr_page:arr_pages) {
                                            if (curr_page.getIsUserMenu()) {
                                                menu_vert=menu_vert+"<li";
                                                // The page whose resource equals the request path is
                                                // marked active and its name becomes the heading
                                                // above the vertical menu.
                                                if (resource.equals(curr_page.getMyResource())) {
                                                    menu_vert=menu_vert+act;
                                                    menu_vert_curr_name=curr_page.getName();
                                                }
                                                menu_vert=menu_vert+">"+
                                                        "<a href=\""+curr_page.getMyResource()+"?"+ MyVar.HTML.AUTHDATA.NameHtml+"="+ MyVar.HTML.AUTHDATA.XXX+"\" title=\""+curr_page.getTitle()+"\">"+
                                                        curr_page.getName()+
                                                        "</a>"+
                                                        "</li>";
                                            }
                                        }
                                }

                                //Заголовок модуля
                                menu_horz=menu_horz+"><a href=\"/"+curr_module.getCodeModule()+"?"+ MyVar.HTML.AUTHDATA.NameHtml+"="+ MyVar.HTML.AUTHDATA.XXX+"\">"+curr_module.getNameModule()+"</a></li>";
                            }

                            // One module with settings rights is enough to show the settings
                            // entry.
                            if (m_sett)
                                need_settings=true;
                        }

                        //Страницы настроек
                        if (need_settings) { //Если разрешено настраивать
                            // The settings entry is added after all modules, so it sits after them
                            // in the horizontal menu.
                            Logger.I(nm,"Формируем меню настроек");
                            menu_horz=menu_horz+"<li";
                            if (act_module.equals(MyVar.HtmlSett)) {
                                menu_horz=menu_horz+act;

                                // When settings is the active module, the vertical menu lists the
                                // settings pages of every module in MyVar.MyModuleHtmlArr, each
                                // group under a header with the module name.
                                for (InterAbstr.MyModuleHtml curr_module : MyVar.MyModuleHtmlArr) {
                                    Logger.D(nm,"Модуль: "+curr_module.getCodeModule());
                                    menu_vert=menu_vert+"<li>--- "+curr_module.getNameModule()+" ---</li>";

                                    InterAbstr.AbstrPage[] arr_pages = curr_module.getPagesSett();
                                    if (arr_pages != null)
                                        for (InterAbstr.AbstrPage curr_page : arr_pages) {
                                            Logger.D(nm,"Страница: "+curr_page.getName());
                                            menu_vert = menu_vert + "<li";
                                            if (resource.equals(curr_page.getMyResource())) {
                                                menu_vert = menu_vert + act;
                                                menu_vert_curr_name = curr_page.getName();
                                            }
                                            menu_vert = menu_vert + ">" +
                                                    "<a href=\"" + curr_page.getMyResource() + "?" + MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "\" title=\"" + curr_page.getTitle() + "\">" +
                                                    curr_page.getName() +
                                                    "</a>" +
                                                    "</li>";
                                        }
                                }
                            }

                            // The settings link goes to /settings, while the active check above
                            // compares against MyVar.HtmlSett, so both must name the same segment
                            // for the entry to light up.
                            menu_horz = menu_horz + ">" +
                                    "<a href=\"/settings?" + MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "\">Настройки</a>" +
                                    "</li>";
                        }

                        // The last entry is the logout link, shown with the user's name.
                        menu_horz = menu_horz + "<li><a href=\"/logout?" + MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "\">" + ud.getName() + "<br>Выйти</a></li>";

                        // Links are first built with the AUTHDATA placeholder and then given the
                        // real session key, so every menu link keeps the user signed in.
                        menu_horz = menu_horz.replace(MyVar.HTML.AUTHDATA.XXX, authdata);
                        menu_vert=menu_vert.replace(MyVar.HTML.AUTHDATA.XXX, authdata);

                    }
                    else if (ud.getResultCode()==MyVar.Result.Err)
                        throw new Exception(ud.getResultText());
                }
                catch (Exception ex) {
                    // Errors are only logged, so a failed menu never stops the page from being
                    // built.
                    Logger.E(nm,ex.getMessage());
                }

                Logger.I(nm,"Завершение метода");
            }
        }

        /**
         * Page frame shared by all pages: head with redirect, style and alert scripts, then a
         * table with the logo, the horizontal menu, the vertical menu and the form area.
         */
        static class BasicPattern extends InterAbstr.AbstrSys {
            private static final String nmBP=nmGP+"BasicPattern.";

            /**
             * The frame's placeholders are filled in two stages: STYLE, JSCRIPT and the menus from
             * this class's vals, while REDIRECT, FORM and the alert keys are replaced later by
             * ProcessingRequest.
             */
            @Override
            public String getPattern(String resource) {
                // Always empty, so the <b> tag of the logo gets no extra attribute.
                String tmp_color="";
                return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">"+ CrLf +
                        "<html>"+ CrLf +
                        "	<head>"+ CrLf +
                        "		"+ MyVar.HTML.REDIRECT.XXX + CrLf +
                        "		<title>"+MyVar.MyName+"</title>" + CrLf +
                        "		<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" + CrLf +
                        "		<meta charset=\"utf-8\">" + CrLf +
                        "		<style>"+ STYLE.XXX +"</style>" + CrLf +
                        "		<script>"+ MyVar.HTML.JSCRIPT_ALERT_INFO.XXX +"</script>" + CrLf +
                        "		<script>"+ MyVar.HTML.JSCRIPT_ALERT_WARN.XXX +"</script>" + CrLf +
                        "		<script>"+ MyVar.HTML.JSCRIPT_ALERT_ERR.XXX +"</script>" + CrLf +
                        "		<script>"+ JSCRIPT.XXX +"</script>" + CrLf +
                        "	</head>"+ CrLf +
                        "	" + CrLf +
                        "	<body style=\"background-image: url(http://shop-app.example/fons/im_fon_03.png); background-size: cover;\">" + CrLf +
                        "		<table border=0>" + CrLf +
                        "			<tr>" + CrLf +
                        "				<td align=\"center\">" + CrLf +
                        "					<div class=\"logo\">" + CrLf +
                        "						<h1><a href=\"/\"><span>IM</span>-<b "+tmp_color+">Магазин</b></a><small><a href=\""+ "http://shop-app.example" +"\" target=\"_blank\">"+MyVar.MyDesc+"</a></small></h1>" + CrLf +
                        "					</div>" + CrLf +
                        "<br><small>Версия <b>"+MyVar.MyVer+"</b></small>"+
                        "				</td>" + CrLf +
                        "				<td>" + CrLf +
                        "					<div class=\""+MENU_HORZ.NameHtml+"\">" + CrLf +
                        "						<ul>"+ MENU_HORZ.XXX +"</ul>" + CrLf +
                        "					</div>" + CrLf +
                        "				</td>" + CrLf +
                        "			</tr>" + CrLf +
                        "			<tr>" + CrLf +
                        "				<td valign=\"top\">" + CrLf +
                        "					<h2 style=\"text-align: center;\">"+ MENU_VERT_CURR_NAME.XXX +"</h2>" + CrLf +
                        "					<p></p>"+ CrLf +
                        "					<ul class=\""+MENU_VERT.NameHtml+"\">"+ MENU_VERT.XXX +"</ul>" + CrLf +
                        "				</td>" + CrLf +
                        "				<td width=\"100%\" valign=\"top\">" + CrLf +
                        "					"+ MyVar.HTML.FORM.XXX +""+ CrLf +
                        "				</td>" + CrLf +
                        "			</tr>" + CrLf +
                        "		</table>" + CrLf +
                        "	</body>"+ CrLf +
                        "</html>";
            }

            /**
             * Keys for the parts of the frame that only this class fills.
             */
            private static final MyVar.HTML.VarStr STYLE=new MyVar.HTML.VarStr("style",null, -1,"","");
            private static final MyVar.HTML.VarStr JSCRIPT=new MyVar.HTML.VarStr("jscript",null, -1,"","");
            private static final MyVar.HTML.VarStr MENU_HORZ=new MyVar.HTML.VarStr("menu_horz",null, -1,null,null);
            private static final MyVar.HTML.VarStr MENU_VERT=new MyVar.HTML.VarStr("menu_vert",null, -1,null,null);
            private static final MyVar.HTML.VarStr MENU_VERT_CURR_NAME=new MyVar.HTML.VarStr("menu_vert_curr_name",null, -1,"","");

            /**
             * GetMenu runs even when with_menu is false, so its database lookups still happen;
             * only its results are then discarded for empty strings.
             */
            void setData(String authdata, String resource, boolean with_menu) throws Exception {
                vals.put(STYLE.XXX, Pattern.Style());
                vals.put(JSCRIPT.XXX,"");

                GetMenu mymenu = new GetMenu(authdata,resource);
                if (with_menu) {
                    vals.put(MENU_HORZ.XXX, mymenu.menu_horz);
                    vals.put(MENU_VERT.XXX, mymenu.menu_vert);
                    vals.put(MENU_VERT_CURR_NAME.XXX, mymenu.menu_vert_curr_name);
                }
                else {
                    vals.put(MENU_HORZ.XXX,"");
                    vals.put(MENU_VERT.XXX,"");
                    vals.put(MENU_VERT_CURR_NAME.XXX,"");
                }
            }

            /**
             * Builds the frame for resource from the request parameters; errors are reported as a
             * system error result instead of being thrown.
             */
            BasicPattern(String resource, HashMap<String, String> arr_par) {
                final String nm=nmBP+"<>";
                Logger.I(nm,"Старт метода");
                try {
                    Logger.I(nm,"Считываем входящие параметры");
                    String authdata = arr_par.get(MyVar.HTML.AUTHDATA.NameHtml);
                    // A missing session key becomes empty, so the AUTHDATA placeholder is replaced
                    // with empty text instead of null.
                    if (authdata==null)
                        authdata="";
                    vals.put(MyVar.HTML.AUTHDATA.XXX, authdata);

                    // The menus are hidden whenever the NO_MENU parameter is present, whatever its
                    // value.
                    boolean with_menu=arr_par.get(MyVar.HTML.NO_MENU.NameHtml)==null;

                    Logger.I(nm,"Подготовка данных");
                    setData(authdata, resource, with_menu);
                }
                catch (Exception ex) {
                    setResult(MyVar.Result.Err,ex.getMessage());
                    Logger.E(nm,ex.getMessage());
                }

                Logger.I(nm,"Заполняем HTML данными");
                // Runs after the try block, so the frame is produced even when setData failed; the
                // menus may then stay unfilled.
                setHtmlOut(resource);

                Logger.I(nm,"Завершение метода");
            }
        }
    }

    /**
     * Fixed markup pieces shared by pages: the stylesheet, the delete and save buttons and
     * cellpadding attributes for tables.
     */
    static class Pattern {
        /**
         * CSS for the whole page; the .menu_horz and ul.menu_vert rules take effect only while
         * those class names match what MENU_HORZ and MENU_VERT write into the frame.
         */
        static String Style () {
            return "@charset \"utf-8\";" +
                    "body { margin:0; padding:0; width:100%; color:#959595; font:normal 16px/1.8em Arial, Helvetica, sans-serif; background:#fff;}" +
                    "html, .main { padding:0; margin:0 auto; width:90%;}" +
                    ".logo { float:left; width:200px; height:51px; padding:10px; margin:0 auto;}" +
                    "h1 { margin:0; padding:0; color:#afaeae; font:bold 38px/1.2em Arial, Helvetica, sans-serif; letter-spacing:-2px;}" +
                    "h1 a, h1 a:hover { color:#afaeae; text-decoration:none;}" +
                    "h1 span { color: #32CD32;}" +
                    "h1 small { display:block; padding:0; font:normal 12px/1.2em Arial, Helvetica, sans-serif; letter-spacing:normal;}" +
                    "h2 { font:normal 24px Arial, Helvetica, sans-serif; padding:8px 0; margin:0; color:#595959;}" +
                    "h3 { font:normal 24px Arial, Helvetica, sans-serif; padding:20px 0 0; margin:0; color:#aaa;}" +
                    "p { margin:8px 0; padding:0 0 8px 0; font:normal 12px/1.8em Arial, Helvetica, sans-serif;}" +
                    "a { text-decoration:none;}" +
                    "/* menu osn */" +
                    ".menu_horz { margin:0; padding:0; height:81px; font-size:18px;}" +
                    ".menu_horz ul { list-style:none; margin:0; padding:0; float:right; }" +
                    ".menu_horz ul li { margin:0; padding:25px 5px 0 0; float:left; }" +
                    ".menu_horz ul li a { display:block; margin:5 5px 0 0; padding:10px 15px; color:#fff; line-height:16px; background:#cccccc; border-radius: 10px;}" +
                    ".menu_horz ul li.active a, .menu_horz ul li a:hover { text-decoration:none; background:#78bbe6; border-radius: 10px;}" +
                    "/* menu dop */" +
                    "ul.menu_vert { margin:0; padding:0; color:#939393; list-style:none; font-size:18px;}" +
                    "ul.menu_vert li { margin:0;}" +
                    "ul.menu_vert li { padding:2px 0;}" +
                    "ul.menu_vert li a, ul.ex_menu li a { display:block; color:#959595; padding:5px 5px 5px 15px;}" +
                    "ul.menu_vert li a:hover { text-decoration:underline;}"
                    ;
        }

        /**
         * Delete and save submit buttons in one table row; disabled adds the disabled attribute to
         * both, so neither can be pressed.
         */
        static String BtnDeleteSave(boolean disabled) {
            String str_disabled="";
            if (disabled)
                str_disabled="disabled=\"disabled\"";
            return "	<br>" +CrLf +
                    "	<table border=\"0\" style=\"border-collapse:collapse;\" cellpadding=\"25\">" +CrLf +
                    "		<tr><td><input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" "+str_disabled+"/></td>" +CrLf +
                    "		<td><input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" "+str_disabled+"/></td></tr>" +CrLf +
                    "	</table>";
        }

        /**
         * Attribute text meant to go inside a <table> tag; the 10 and 25 variants differ only in
         * cellpadding.
         */
        static String GetTableStyle5() {
            return "style=\"border-collapse:collapse;\" cellpadding=\"5\"";
        }

        static String GetTableStyle10() {
            return "style=\"border-collapse:collapse;\" cellpadding=\"10\"";
        }

        static String GetTableStyle25() {
            return "style=\"border-collapse:collapse;\" cellpadding=\"25\"";
        }
    }
}
