import java.sql.ResultSet;
import java.util.HashMap;

public class ModuleStock {
    private static final String CrLf = System.lineSeparator();

    public static class mHtml extends InterAbstr.MyModuleHtml {
        private static final String nmHtml = "ModuleStock.mHtml.";
        private final InterAbstr.AbstrPage[] ArrPages
                = new InterAbstr.AbstrPage[] {
                    new Pages.Start(),
                    new Pages.ClientBook(),
                    new Pages.GoodsBook(),
                    new Pages.GoodsGroup(),
                    new Pages.Goods(),
                    new Pages.DocBook(),
                    new Pages.Life(),
                    new Pages.SettMyCompany(),
                    new Pages.SettRoom(),
                    new Pages.SettSection(),
                    new Pages.SettGoodsType(),
                    new Pages.SettClientType(),
                    new Pages.SettOperType(),
                    new Pages.SettPrice(),
                    new Pages.SettEmployee()
                };

        @Override
        String getCodeModule() {
            return "stock";
        }

        @Override
        String getNameModule() {
            return "Склад";
        }

        @Override
        boolean getHasMenuUser() {
            // Relies on getPages returning null, not an empty array, when no non-settings page
            // exists.
            return this.getPages() != null;
        }

        @Override
        boolean getHasMenuSett() {
            return this.getPagesSett() != null;
        }

        @Override
        InterAbstr.AbstrPage[] getPages() {
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            // Two passes over ArrPages: the first counts the non-settings pages to size the array,
            // the second fills it in ArrPages order. With no such pages the result stays null and
            // the second loop never writes to it.
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (!curr_page.getIsSettings()) {
                    page++;
                }
            }
            if (page > 0) {
                result_pages = new InterAbstr.AbstrPage[page];
            }
            page = -1;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (!curr_page.getIsSettings()) {
                    page++;
                    result_pages[page] = curr_page;
                }
            }
            return result_pages;
        }

        @Override
        InterAbstr.AbstrPage[] getPagesSett() {
            // Same two-pass scheme as getPages, but keeping only settings pages. Null, not an
            // empty array, means there are none, which getHasMenuSett depends on.
            InterAbstr.AbstrPage[] result_pages = null;
            int page = 0;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (curr_page.getIsSettings()) {
                    page++;
                }
            }
            if (page > 0) {
                result_pages = new InterAbstr.AbstrPage[page];
            }
            page = -1;
            for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                if (curr_page.getIsSettings()) {
                    page++;
                    result_pages[page] = curr_page;
                }
            }
            return result_pages;
        }

        @Override
        boolean ThisIsMyResource(String resource) {
            String nm = "ModuleStock.mHtml.ThisIsMyResource";
            Logger.I(nm, "Старт метода");
            boolean result = false;
            try {
                for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        result = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                // Code 3 marks a failure; the method then answers false, as for an unknown
                // resource.
                this.setResult(3, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        @Override
        String getHtml(String resource, HashMap<String, String> arr_par) {
            String nm = "ModuleStock.mHtml.getHtml";
            Logger.I(nm, "Старт метода");
            // Reset before the lookup so an unmatched resource returns "" with code 1 and no
            // redirect, not the values left over from the previous call.
            this.setResult(1,""); // restart result
            this.setRedirect("");
            String result = "";

            try {
                // Only the first page whose resource equals the request exactly is rendered. Its
                // result code, text and redirect are copied only after generateHtml has run.
                for (InterAbstr.AbstrPage curr_page : this.ArrPages) {
                    if (curr_page.getMyResource().equals(resource)) {
                        curr_page.generateHtml(resource, arr_par);
                        result = curr_page.getHtmlOut();
                        this.setResult(curr_page.getResultCode(), curr_page.getResultText());
                        this.setRedirect(curr_page.getRedirect());
                        break;
                    }
                }
            } catch (Exception ex) {
                this.setResult(3, ex.getMessage());
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        private static class Pages {
            private static class Start extends InterAbstr.AbstrPage {
                private static final String nmM = nmHtml + "Start.";

                @Override
                boolean getIsSettings() {
                    return false;
                }

                @Override
                boolean getIsUserMenu() {
                    return false;
                }

                private final String my_resource = "/stock";

                @Override
                String getMyResource() {
                    return my_resource;
                }

                private static final String page_name = "Рабочий стол";

                @Override
                String getName() {
                    return page_name;
                }

                private static final String page_title = "";

                @Override
                String getTitle() {
                    return page_title;
                }

                @Override
                String getPattern(String resource) {
                    return MyHtml.GetPage.getNameForm(page_name)
                            + "<form action=\"" + resource + "\" method=\"POST\">"
                            + CrLf
                            + "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        this.setClear();
                    } catch (Exception ex) {
                        this.setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // Outside the try so the page is still rendered when setClear throws; the
                    // result code is then 3.
                    this.setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                }

                @Override
                void setValueNew() {
                }

                @Override
                void setData() throws Exception {
                }
            } // Start

            private static class ClientBook extends InterAbstr.AbstrPage {
                private static final String nmM = nmHtml + "ClientBook.";

                @Override
                boolean getIsSettings() {
                    return false;
                }

                @Override
                boolean getIsUserMenu() {
                    return true;
                }

                private final String my_resource = "/stock/clientbook";

                @Override
                String getMyResource() {
                    return my_resource;
                }

                private static final String page_name = "Контрагенты";

                @Override
                String getName() {
                    return page_name;
                }

                private static final String page_title = "Справочник контрагентов";

                @Override
                String getTitle() {
                    return page_title;
                }

                private static final MyVar.HTML.VarStr TXT_SEARCH
                        = new MyVar.HTML.VarStr("txt_search", "Поиск", 100, "", "");
                private static final MyVar.HTML.VarBtn BTN_SEARCH
                        = new MyVar.HTML.VarBtn("btn_search", "Найти");
                private static final MyVar.HTML.VarStr LST_CLIENTS
                        = new MyVar.HTML.VarStr("lst_clients", "", 0, "", "");

                @Override
                String getPattern(String resource) {
                    return MyHtml.GetPage.getNameForm(page_name)
                            + "<form action=\"" + resource + "\" method=\"POST\">"
                            + CrLf
                            + "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />"
                            + CrLf
                            + CrLf
                            + "\t<p>" + TXT_SEARCH.NameUser + "&nbsp;&nbsp;"
                            + CrLf
                            + "\t\t<input autofocus name=\"" + TXT_SEARCH.NameHtml + "\" type=\"text\" value=\"" + TXT_SEARCH.XXX + "\" />&nbsp;&nbsp;"
                            + CrLf
                            + "\t\t<input name=\"" + BTN_SEARCH.NameHtml + "\" type=\"submit\" value=\"" + BTN_SEARCH.NameUser + "\" />"
                            + CrLf
                            + "\t</p>"
                            + CrLf
                            + CrLf
                            + "\t<table border=\"1\" style=\"border-collapse:collapse;\" cellpadding=\"5\">"
                            + CrLf
                            + "\t\t<tr>"
                            + CrLf
                            + "\t\t\t<td>Вн.Код</td>"
                            + CrLf
                            + "\t\t\t<td>Название</td>"
                            + CrLf
                            + "\t\t\t<td>ИНН</td>"
                            + CrLf
                            + "\t\t\t<td>КПП</td>"
                            + CrLf
                            + "\t\t\t<td>Тип</td>"
                            + CrLf
                            + "\t\t\t<td>Адрес</td>"
                            + CrLf
                            + "\t\t</tr>"
                            + CrLf
                            + "\t\t" + LST_CLIENTS.XXX
                            + CrLf
                            + "\t</table>"
                            + CrLf
                            + "</form>";
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = nmM + "<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        this.setClear();
                        // переход на детальную карту
                        String link_client
                                = "/stock/client?"
                                + MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX
                                + "&idclient=idclientXXX";
                        // шаблон строки
                        String tr_pattern = "<tr>"
                                + "<td><a href=\"linkXXX\">ext_codeXXX</a></td>"
                                + "<td><a href=\"linkXXX\">nameXXX</a></td>"
                                + "<td><a href=\"linkXXX\">innXXX</a></td>"
                                + "<td><a href=\"linkXXX\">kppXXX</a></td>"
                                + "<td><a href=\"linkXXX\">faceXXX</a></td>"
                                + "<td><a href=\"linkXXX\">adrXXX</a></td></tr>";
                        // параметры
                        int modeselect_idoper = -1;
                        int modeselect_idclienttype = -1;
                        // входящие параметры
                        Logger.I(nm, "Считываем входящие параметры");
                        // The request's auth value is stored under the AUTHDATA placeholder, which
                        // the hidden field and the client links both carry.
                        this.vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        TXT_SEARCH.setValueUrlDecode(arr_par.get(TXT_SEARCH.NameHtml));
                        // The search text is applied only when the button's parameter is present.
                        // Submitting the form any other way sends an empty search even if the
                        // field holds text.
                        boolean btn_search = arr_par.get(BTN_SEARCH.NameHtml) != null;
                        String search = "";
                        if (btn_search) {
                            Logger.I(nm, "Нажата кнопка поиска контрагента");
                            search = TXT_SEARCH.getValue();
                        }

                        String clientsXXX = "";
                        ResultSet sqlr = DB.Stock.Client.GetListForShow(
                                modeselect_idclienttype,
                                search);
                        while (sqlr.next()) {
                            // String.replace swaps every occurrence, so all six linkXXX cells of
                            // one row get the same link.
                            String tmp = tr_pattern;
                            // modeselect_idoper is set to -1 above, so only the else branch runs
                            // here.
                            if (modeselect_idoper > 0) {
                                // на форму операции
                                tmp = tmp.replace("idoperXXX", String.valueOf(modeselect_idoper));
                            } else {
                                // на форму контрагента
                                tmp = tmp.replace("linkXXX", link_client);
                            }
                            // idclient
                            tmp = tmp.replace("idclientXXX", escapeHtml(sqlr.getString(1)));
                            // ext_code
                            if (sqlr.getObject(2) == null) {
                                // SQL NULL in column 2 is shown as "-". escapeHtml would return
                                // null, and String.replace rejects a null replacement.
                                tmp = tmp.replace("ext_codeXXX", "-");
                            } else {
                                tmp = tmp.replace("ext_codeXXX", escapeHtml(sqlr.getString(2)));
                            }
                            // face
                            if (sqlr.getInt(3) == 1) {
                                tmp = tmp.replace("faceXXX", "Физ.Лицо");
                            } else if (sqlr.getInt(3) == 2) {
                                tmp = tmp.replace("faceXXX", "Юр.Лицо");
                            }
                            // name
                            tmp = tmp.replace("nameXXX", escapeHtml(sqlr.getString(4)));
                            // inn
                            tmp = tmp.replace("innXXX", escapeHtml(sqlr.getString(5)));
                            // kpp
                            tmp = tmp.replace("kppXXX", escapeHtml(sqlr.getString(6)));
                            // adr
                            if (sqlr.getString(7).equals("")
                                    && sqlr.getString(8).equals("")
                                    && sqlr.getString(9).equals("")) {
                                tmp = tmp.replace("adrXXX", "");
                            } else {
                                tmp = tmp.replace("adrXXX", escapeHtml(sqlr.getString(7)) + ", " + escapeHtml(sqlr.getString(8)) + ", " + escapeHtml(sqlr.getString(9)));
                            }
                            // Rows are separated by "\n", not CrLf. The whole block is inserted
                            // into the table at the LST_CLIENTS placeholder.
                            clientsXXX += tmp + "\n";
                        }

                        // Has to come before setData, which copies this value into vals.
                        LST_CLIENTS.setValue(clientsXXX);

                        Logger.I(nm, "Подготовка данных");
                        this.setData();
                    } catch (Exception ex) {
                        // Any failure, including one in the middle of the result set, ends the row
                        // loop. setData is then skipped, but the page is still rendered below with
                        // code 3.
                        this.setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    this.setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                }

                @Override
                void setValueNew() {
                }

                @Override
                void setData() throws Exception {
                    // Maps each placeholder in getPattern to its current value. The search field
                    // is filled back so the entered text survives the post.
                    this.vals.put(TXT_SEARCH.XXX, TXT_SEARCH.getValueXXX());
                    this.vals.put(LST_CLIENTS.XXX, LST_CLIENTS.getValueXXX());
                }

                /**
                 * Escapes the five characters that are special in HTML text and attribute values,
                 * e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;". The single quote becomes the numeric
                 * form &#39;. Null input returns null, not "".
                 */
                private static String escapeHtml(String s) {
                    if (s == null) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder(s.length());
                    for (char c : s.toCharArray()) {
                        switch (c) {
                            case '&': sb.append("&amp;"); break;
                            case '<': sb.append("&lt;"); break;
                            case '>': sb.append("&gt;"); break;
                            case '"': sb.append("&quot;"); break;
                            case '\'': sb.append("&#39;"); break;
                            default: sb.append(c);
                        }
                    }
                    return sb.toString();
                }
            } // ClientBook

        } //Pages

    } // mHtml

}
