import java.util.HashMap;

public class ModuleStock {
    /**
     * Platform line separator, so the generated HTML's line breaks differ by OS. This only affects
     * whitespace between tags.
     */
    private static final String CrLf = System.lineSeparator();

    public static class mHtml extends InterAbstr.MyModuleHtml {
        private static class Pages {
            /**
             * Settings page for operation types. Every field appears in five places: the template,
             * the save branch of generateHtml, setValueClear, setValueNew and setData. A new field
             * must be added to all five.
             */
            private static class SettOperType extends InterAbstr.AbstrPage {
                /**
                 * The value -1 is what generateHtml treats as "no operation type selected". This
                 * list is read on every request, not only on save.
                 */
                private static final MyVar.HTML.VarSel SELECT_OPER_TYPES = new MyVar.HTML.VarSel("opertypes", "", -1, 0, "- Создать тип операции -");
                private static final MyVar.HTML.VarSel SELECT_TYPES = new MyVar.HTML.VarSel("types", "Тип операции:", 1, 1, null);
                private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", "Тип цены:", 0, 1, "-");
                private static final MyVar.HTML.VarSel SELECT_MONEY = new MyVar.HTML.VarSel("moneys", "Тип денежных средств:", 0, 0, "-");
                private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "newopertype");
                private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);
                /**
                 * Checkbox fields are read as checked when their key is present in the POST.
                 */
                private static final MyVar.HTML.VarChk CHK_SECTION_ALL = new MyVar.HTML.VarChk("room_sectionto_all", "Показать все секции:", false, false);
                private static final MyVar.HTML.VarChk CHK_SHOW_TN = new MyVar.HTML.VarChk("show_tn", "Показать поле \"ТН\":", false, false);
                /**
                 * Bounded to -1..1 only by the browser's number input in the template.
                 */
                private static final MyVar.HTML.VarInt NUM_ROUT_MONEY_MY = new MyVar.HTML.VarInt("route_money_my", "Движение денег:", 0, 0);

                @Override
                String getPattern(String resource) {
                    // Page template. Each .XXX is a placeholder key whose text comes from vals,
                    // filled by setData and, for the auth field, by generateHtml. A placeholder
                    // added here needs a matching vals entry.
                    return MyHtml.GetPage.getNameForm("Типы операций")
                            + "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
                            + "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf
                            + "\t<select size=\"10\" name=\"" + SELECT_OPER_TYPES.NameHtml + "\">" + SELECT_OPER_TYPES.XXX + "</select>" + CrLf
                            + "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>" + CrLf
                            + "" + CrLf
                            + "\t<table>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + TXT_CODE.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"20\" name=\"" + TXT_CODE.NameHtml + "\" type=\"text\" value=\"" + TXT_CODE.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + TXT_NAME.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"30\" name=\"" + TXT_NAME.NameHtml + "\" type=\"text\" value=\"" + TXT_NAME.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_TYPES.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_TYPES.NameHtml + "\">" + SELECT_TYPES.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_ACTIVE.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_ACTIVE.NameHtml + "\" type=\"checkbox\" " + CHK_ACTIVE.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_PRICES.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_PRICES.NameHtml + "\">" + SELECT_PRICES.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_PRICE_CHOICE.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_PRICE_CHOICE.NameHtml + "\" type=\"checkbox\" " + CHK_PRICE_CHOICE.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_TYPE_CLIENT.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_TYPE_CLIENT.NameHtml + "\">" + SELECT_TYPE_CLIENT.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>\t\t" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_USE_EXNUMBER.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_USE_EXNUMBER.NameHtml + "\" type=\"checkbox\" " + CHK_USE_EXNUMBER.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_SECTION_ALL.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_SECTION_ALL.NameHtml + "\" type=\"checkbox\" " + CHK_SECTION_ALL.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + CHK_SHOW_TN.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input name=\"" + CHK_SHOW_TN.NameHtml + "\" type=\"checkbox\" " + CHK_SHOW_TN.XXX + "></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_RES_QUAN_SF.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_RES_QUAN_SF.NameHtml + "\" type=\"number\" value=\"" + NUM_RES_QUAN_SF.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_RES_QUAN_ST.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_RES_QUAN_ST.NameHtml + "\" type=\"number\" value=\"" + NUM_RES_QUAN_ST.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_ROUT_QUAN_SF.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_ROUT_QUAN_SF.NameHtml + "\" type=\"number\" value=\"" + NUM_ROUT_QUAN_SF.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_ROUT_QUAN_ST.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_ROUT_QUAN_ST.NameHtml + "\" type=\"number\" value=\"" + NUM_ROUT_QUAN_ST.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + SELECT_MONEY.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><select name=\"" + SELECT_MONEY.NameHtml + "\">" + SELECT_MONEY.XXX + "</select></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t\t<tr>" + CrLf
                            + "\t\t\t<td>" + NUM_ROUT_MONEY_MY.NameUser + "</td>" + CrLf
                            + "\t\t\t<td><input size=\"1\" min=\"-1\" max=\"1\" name=\"" + NUM_ROUT_MONEY_MY.NameHtml + "\" type=\"number\" value=\"" + NUM_ROUT_MONEY_MY.XXX + "\" /></td>" + CrLf
                            + "\t\t</tr>" + CrLf
                            + "\t</table>" + CrLf
                            + "" + CrLf
                            + "\t<p><input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />" + CrLf
                            + "\t<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" /></p>" + CrLf
                            + "</form>";
                }

                /**
                 * Handles one POST. It reads the input, runs the action for the pressed button,
                 * resets the form as needed and rebuilds the list data. The page is rendered even
                 * when a step throws.
                 */
                @Override
                void generateHtml(String resource, HashMap<String, String> arr_par) {
                    String nm = "ModuleStock.mHtml.SettOperType.<>";
                    Logger.I(nm, "Старт метода");
                    try {
                        // Starts each request from a cleared state before any input is read.
                        setClear();

                        Logger.I(nm, "Считываем входящие параметры");
                        // Copied as received, so the hidden field round-trips unchanged.
                        vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
                        // Read for every button, because select and delete also act on the chosen
                        // operation type.
                        SELECT_OPER_TYPES.setValue(General.parseInt(arr_par.get(SELECT_OPER_TYPES.NameHtml)));

                        // Only the clicked submit button's name is posted, so normally one flag is
                        // true. If several are, the if-chain below gives select priority over
                        // save, and save over delete.
                        boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null,
                                btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null,
                                btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;

                        // Edit fields are taken from the request only on save. Select and delete
                        // leave them to btnSelect or the later clear, so stale form contents are
                        // never applied.
                        if (btn_save) {
                            SELECT_TYPES.setValue(General.parseInt(arr_par.get(SELECT_TYPES.NameHtml)));
                            SELECT_PRICES.setValue(General.parseInt(arr_par.get(SELECT_PRICES.NameHtml)));
                            SELECT_TYPE_CLIENT.setValue(General.parseInt(arr_par.get(SELECT_TYPE_CLIENT.NameHtml)));
                            SELECT_MONEY.setValue(General.parseInt(arr_par.get(SELECT_MONEY.NameHtml)));
                            // Text fields pass through setValueUrlDecode; the select and number
                            // fields do not.
                            TXT_CODE.setValueUrlDecode(arr_par.get(TXT_CODE.NameHtml));
                            TXT_NAME.setValueUrlDecode(arr_par.get(TXT_NAME.NameHtml));
                            // Browsers omit unchecked checkboxes from a POST, so a missing key
                            // means unchecked.
                            CHK_ACTIVE.setValue(arr_par.get(CHK_ACTIVE.NameHtml) != null);
                            CHK_PRICE_CHOICE.setValue(arr_par.get(CHK_PRICE_CHOICE.NameHtml) != null);
                            CHK_USE_EXNUMBER.setValue(arr_par.get(CHK_USE_EXNUMBER.NameHtml) != null);
                            CHK_SECTION_ALL.setValue(arr_par.get(CHK_SECTION_ALL.NameHtml) != null);
                            CHK_SHOW_TN.setValue(arr_par.get(CHK_SHOW_TN.NameHtml) != null);
                            NUM_RES_QUAN_SF.setValueStr(arr_par.get(NUM_RES_QUAN_SF.NameHtml));
                            NUM_RES_QUAN_ST.setValueStr(arr_par.get(NUM_RES_QUAN_ST.NameHtml));
                            NUM_ROUT_QUAN_SF.setValueStr(arr_par.get(NUM_ROUT_QUAN_SF.NameHtml));
                            NUM_ROUT_QUAN_ST.setValueStr(arr_par.get(NUM_ROUT_QUAN_ST.NameHtml));
                            NUM_ROUT_MONEY_MY.setValueStr(arr_par.get(NUM_ROUT_MONEY_MY.NameHtml));
                        }

                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");

                            btnSelect();
                        } else if (btn_save) {
                            Logger.I(nm, "Нажата кнопка сохранения");

                            btnSave();
                        } else if (btn_delete) {
                            Logger.I(nm, "Нажата кнопка удаления");

                            btnDelete();
                        }

                        // After select or a first load, fields are cleared only when -1 is
                        // selected, so values shown by btnSelect stay on screen. After save or
                        // delete, the form is always cleared. With -1 selected, result code 2 and
                        // a prompt are also set.
                        if ((!btn_delete) && (!btn_save)) {
                            if (SELECT_OPER_TYPES.getValue() == -1)
                                setValueClear();
                        } else {
                            if (SELECT_OPER_TYPES.getValue() == -1)
                                setResult(2, "Выберите тип операции");

                            // Runs even after a successful save, so the saved entry is not left
                            // displayed in the edit fields.
                            setValueClear();
                        }

                        Logger.I(nm, "Подготовка данных");
                        // Must come after the clear above, so the lists are built from the final
                        // selected values.
                        setData();
                    } catch (Exception ex) {
                        // Any exception becomes result code 3 with its message. setHtmlOut sits
                        // outside the try, so a page is still produced.
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    setHtmlOut(resource);

                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Resets every field of this page. Keep it in step with the field list used by
                 * setValueNew and setData.
                 */
                @Override
                void setValueClear() {
                    SELECT_OPER_TYPES.setValueClear();
                    SELECT_TYPES.setValueClear();
                    SELECT_PRICES.setValueClear();
                    SELECT_TYPE_CLIENT.setValueClear();
                    SELECT_MONEY.setValueClear();
                    TXT_CODE.setValueClear();
                    TXT_NAME.setValueClear();
                    CHK_ACTIVE.setValueClear();
                    CHK_PRICE_CHOICE.setValueClear();
                    CHK_USE_EXNUMBER.setValueClear();
                    CHK_SECTION_ALL.setValueClear();
                    CHK_SHOW_TN.setValueClear();
                    NUM_RES_QUAN_SF.setValueClear();
                    NUM_RES_QUAN_ST.setValueClear();
                    NUM_ROUT_QUAN_SF.setValueClear();
                    NUM_ROUT_QUAN_ST.setValueClear();
                    NUM_ROUT_MONEY_MY.setValueClear();
                }

                /**
                 * Same field list as setValueClear, but calls setValueNew on each field.
                 */
                @Override
                void setValueNew() {
                    SELECT_OPER_TYPES.setValueNew();
                    SELECT_TYPES.setValueNew();
                    SELECT_PRICES.setValueNew();
                    SELECT_TYPE_CLIENT.setValueNew();
                    SELECT_MONEY.setValueNew();
                    TXT_CODE.setValueNew();
                    TXT_NAME.setValueNew();
                    CHK_ACTIVE.setValueNew();
                    CHK_PRICE_CHOICE.setValueNew();
                    CHK_USE_EXNUMBER.setValueNew();
                    CHK_SECTION_ALL.setValueNew();
                    CHK_SHOW_TN.setValueNew();
                    NUM_RES_QUAN_SF.setValueNew();
                    NUM_RES_QUAN_ST.setValueNew();
                    NUM_ROUT_QUAN_SF.setValueNew();
                    NUM_ROUT_QUAN_ST.setValueNew();
                    NUM_ROUT_MONEY_MY.setValueNew();
                }

                /**
                 * Fills every template placeholder. Option lists are rebuilt on each call with the
                 * current value passed in, so the shown selection follows the field values after
                 * the clear or load steps.
                 */
                @Override
                void setData() throws Exception {
                    vals.put(SELECT_OPER_TYPES.XXX, MyHtml.Html.Select.OperTypes(
                            SELECT_OPER_TYPES.getValue(), true, SELECT_OPER_TYPES.getName0()));
                    vals.put(SELECT_TYPES.XXX, MyHtml.Html.Select.OperTypesType(
                            SELECT_TYPES.getValue(), true, SELECT_TYPES.getName0()));
                    // The optional lists (prices, client types, money) get "-" as their empty
                    // entry.
                    vals.put(SELECT_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_PRICES.getValue(), "-"));
                    vals.put(SELECT_TYPE_CLIENT.XXX, MyHtml.Html.Select.ClientTypes(SELECT_TYPE_CLIENT.getValue(), true, "-"));
                    vals.put(SELECT_MONEY.XXX, MyHtml.Html.Select.MoneyTypes(SELECT_MONEY.getValue(), "-"));
                    // Plain fields contribute the text from getValueXXX. For checkboxes this text
                    // is inserted inside the input tag itself.
                    vals.put(TXT_CODE.XXX, TXT_CODE.getValueXXX());
                    vals.put(TXT_NAME.XXX, TXT_NAME.getValueXXX());
                    vals.put(CHK_ACTIVE.XXX, CHK_ACTIVE.getValueXXX());
                    vals.put(CHK_PRICE_CHOICE.XXX, CHK_PRICE_CHOICE.getValueXXX());
                    vals.put(CHK_USE_EXNUMBER.XXX, CHK_USE_EXNUMBER.getValueXXX());
                    vals.put(CHK_SECTION_ALL.XXX, CHK_SECTION_ALL.getValueXXX());
                    vals.put(CHK_SHOW_TN.XXX, CHK_SHOW_TN.getValueXXX());
                    vals.put(NUM_RES_QUAN_SF.XXX, NUM_RES_QUAN_SF.getValueXXX());
                    vals.put(NUM_RES_QUAN_ST.XXX, NUM_RES_QUAN_ST.getValueXXX());
                    vals.put(NUM_ROUT_QUAN_SF.XXX, NUM_ROUT_QUAN_SF.getValueXXX());
                    vals.put(NUM_ROUT_QUAN_ST.XXX, NUM_ROUT_QUAN_ST.getValueXXX());
                    vals.put(NUM_ROUT_MONEY_MY.XXX, NUM_ROUT_MONEY_MY.getValueXXX());
                }

            }

        }
    }
}
