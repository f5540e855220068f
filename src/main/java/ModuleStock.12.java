import java.util.HashMap;

public class ModuleStock {

    /**
     * Despite the name, this is the platform line separator, so the generated HTML ends its lines
     * with CR LF only on Windows.
     */
    private static final String CrLf = System.lineSeparator();

    public static class mHtml extends InterAbstr.MyModuleHtml {

        private static class Pages {

            /**
             * Settings page for goods types. Result codes used here: 1 from a database call means
             * success, 2 carries a message for the user, and 3 carries an exception message. The
             * field holders are static, so their values are shared by every call handled through
             * this class.
             */
            private static class SettGoodsType extends InterAbstr.AbstrPage {

                // SELECT
                private static final MyVar.HTML.VarSel SELECT_GOODS_TYPES = new MyVar.HTML.VarSel("goodstypes", "", -1, 0, "- Создать тип товара -");
                private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещение:", -1, -1, "-");
                // CHECKBOX
                private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);
                // TXT
                private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "new_code");
                private static final MyVar.HTML.VarStr TXT_NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип");
                // CHECKBOX
                private static final MyVar.HTML.VarChk CHK_WEIGHT = new MyVar.HTML.VarChk("weight", "Весовой:", false, false);
                private static final MyVar.HTML.VarChk CHK_EGAIS = new MyVar.HTML.VarChk("egais", "ЕГАИС:", false, false);
                private static final MyVar.HTML.VarChk CHK_CHZ = new MyVar.HTML.VarChk("chz", "Честный Знак:", false, false);
                private static final MyVar.HTML.VarChk CHK_MARK = new MyVar.HTML.VarChk("mark", "Маркированный:", false, false);
                private static final MyVar.HTML.VarChk CHK_EXCISE = new MyVar.HTML.VarChk("excise", "Подакцизный:", false, false);
                private static final MyVar.HTML.VarChk CHK_SERVICE = new MyVar.HTML.VarChk("service", "Услуга:", false, false);
                // NUM
                private static final MyVar.HTML.VarStr NUM_PREFIX = new MyVar.HTML.VarStr("bar_prefix", "Префикс штрих-кодов:", 2, "", "20");

                @Override
                String getPattern(String resource) {
                    // Each field's XXX token is embedded in the markup, and setData stores the
                    // matching value in vals under the same token, so a field added here needs a
                    // matching vals entry in setData. For checkboxes, getValueXXX is placed inside
                    // the tag as attribute text rather than as a value. The hidden authorization
                    // input echoes back what generateHtml read from the request, so every POST
                    // carries it again.
                    return new StringBuilder()
                            .append(MyHtml.GetPage.getNameForm("Типы товаров"))
                            // ... Форма
                            .append("<form action=\"").append(resource).append("\" method=\"POST\">").append(CrLf)
                            // ... Переменная авторизации
                            .append("\t").append("<input name=\"").append(MyVar.HTML.AUTHDATA.NameHtml).append("\" type=\"hidden\" value=\"").append(MyVar.HTML.AUTHDATA.XXX).append("\" />").append(CrLf)
                            // ... Select и кнопка
                            .append("\t").append("<select size=\"10\" name=\"").append(SELECT_GOODS_TYPES.NameHtml).append("\">").append(SELECT_GOODS_TYPES.XXX).append("</select>").append(CrLf)
                            .append("\t").append("<p><input name=\"").append(MyVar.HTML.BTN_SELECT.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SELECT.NameUser).append("\" /></p>").append(CrLf)
                            .append("").append(CrLf)
                            // ... Таблица
                            .append("\t").append("<table>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_ACTIVE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_ACTIVE.NameHtml).append("\" type=\"checkbox\" ").append(CHK_ACTIVE.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(TXT_CODE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(TXT_CODE.NameHtml).append("\" type=\"text\" value=\"").append(TXT_CODE.XXX).append("\" /></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(TXT_NAME.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(TXT_NAME.NameHtml).append("\" type=\"text\" value=\"").append(TXT_NAME.XXX).append("\" /></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(SELECT_ROOMS.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><select name=\"").append(SELECT_ROOMS.NameHtml).append("\">").append(SELECT_ROOMS.XXX).append("</select></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_WEIGHT.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_WEIGHT.NameHtml).append("\" type=\"checkbox\" ").append(CHK_WEIGHT.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_EGAIS.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_EGAIS.NameHtml).append("\" type=\"checkbox\" ").append(CHK_EGAIS.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_CHZ.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_CHZ.NameHtml).append("\" type=\"checkbox\" ").append(CHK_CHZ.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_MARK.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_MARK.NameHtml).append("\" type=\"checkbox\" ").append(CHK_MARK.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_EXCISE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_EXCISE.NameHtml).append("\" type=\"checkbox\" ").append(CHK_EXCISE.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(CHK_SERVICE.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input name=\"").append(CHK_SERVICE.NameHtml).append("\" type=\"checkbox\" ").append(CHK_SERVICE.XXX).append("></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t\t").append("<tr>").append(CrLf)
                            .append("\t\t\t").append("<td>").append(NUM_PREFIX.NameUser).append("</td>").append(CrLf)
                            .append("\t\t\t").append("<td><input size=\"3\" min=\"0\" max=\"29\" name=\"").append(NUM_PREFIX.NameHtml).append("\" type=\"number\" value=\"").append(NUM_PREFIX.XXX).append("\" /></td>").append(CrLf)
                            .append("\t\t").append("</tr>").append(CrLf)
                            .append("\t").append("</table>").append(CrLf)
                            // ... Кнопки
                            .append("\t\t\t").append(CrLf)
                            .append("\t").append("<p><input name=\"").append(MyVar.HTML.BTN_DELETE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_DELETE.NameUser).append("\" />").append(CrLf)
                            .append("\t").append("<input name=\"").append(MyVar.HTML.BTN_SAVE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SAVE.NameUser).append("\" /></p>").append(CrLf)
                            .append("</form>").toString();
                }

                @Override
                void generateHtml(String resource, HashMap<String, String> params) {
                    String nm = "ModuleStock.mHtml.SettGoodsType.<>";
                    Logger.I(nm, "Старт метода");
                    // setHtmlOut is called outside this try, so the page is still rendered when
                    // reading, an action or setData throws, and the exception message becomes
                    // result code 3. If setData throws, the select option lists are not filled for
                    // that render.
                    try {
                        // ... Обнуляем переменные класса
                        setClear();
                        Logger.I(nm, "Считываем входящие параметры");
                        // ... Значение HTML
                        vals.put(MyVar.HTML.AUTHDATA.XXX, params.get(MyVar.HTML.AUTHDATA.NameHtml));
                        SELECT_GOODS_TYPES.setValue(General.parseInt(params.get(SELECT_GOODS_TYPES.NameHtml)));
                        SELECT_ROOMS.setValue(General.parseInt(params.get(SELECT_ROOMS.NameHtml)));
                        // Every button is a submit input in the same form, so normally only the
                        // name of the pressed one arrives. If several are present, select wins
                        // over delete, and delete over save.
                        boolean btn_select = (params.get(MyVar.HTML.BTN_SELECT.NameHtml) != null);
                        boolean btn_delete = (params.get(MyVar.HTML.BTN_DELETE.NameHtml) != null);
                        boolean btn_save = (params.get(MyVar.HTML.BTN_SAVE.NameHtml) != null);
                        // Field values are read from the request only on save. On select they come
                        // from the database, and on delete they are cleared afterwards. A checkbox
                        // counts as checked only when its name is present, because an unchecked
                        // HTML checkbox is not sent in a POST.
                        if (btn_save) {
                            CHK_ACTIVE.setValue(params.get(CHK_ACTIVE.NameHtml) != null);
                            TXT_CODE.setValueUrlDecode(params.get(TXT_CODE.NameHtml));
                            TXT_NAME.setValueUrlDecode(params.get(TXT_NAME.NameHtml));
                            CHK_WEIGHT.setValue(params.get(CHK_WEIGHT.NameHtml) != null);
                            CHK_EGAIS.setValue(params.get(CHK_EGAIS.NameHtml) != null);
                            CHK_CHZ.setValue(params.get(CHK_CHZ.NameHtml) != null);
                            CHK_MARK.setValue(params.get(CHK_MARK.NameHtml) != null);
                            CHK_EXCISE.setValue(params.get(CHK_EXCISE.NameHtml) != null);
                            CHK_SERVICE.setValue(params.get(CHK_SERVICE.NameHtml) != null);
                            NUM_PREFIX.setValueUrlDecode(params.get(NUM_PREFIX.NameHtml));
                        }
                        // ... Нажата кнопка действия
                        if (btn_select) {
                            Logger.I(nm, "Нажата кнопка выбора");
                            btnSelect();
                        } else if (btn_delete) {
                            Logger.I(nm, "Нажата кнопка удаления");
                            btnDelete();
                        } else if (btn_save) {
                            Logger.I(nm, "Нажата кнопка сохранения");
                            btnSave();
                        }
                        // ... Значения переменным по умолчанию
                        if (!btn_delete && !btn_save) {
                            // With no action or after select, fields are reset only when no goods
                            // type is chosen (-1); otherwise whatever btnSelect loaded is kept for
                            // display.
                            if (SELECT_GOODS_TYPES.getValue() == -1) {
                                setValueClear();
                            }
                        } else {
                            // After a delete or save the form is always cleared, including the
                            // goods type selection, so the page comes back with no record chosen.
                            // The "choose a goods type" message is set only after the action has
                            // already run, so it does not stop btnSave or btnDelete from being
                            // called with -1.
                            if (SELECT_GOODS_TYPES.getValue() == -1) {
                                setResult(2, "Выберите тип товара");
                            }
                            setValueClear();
                        }
                        Logger.I(nm, "Подготовка данных");
                        // ... Заполняем переменные для отображения
                        setData();
                    } catch (Exception ex) {
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    // ... Отображаем
                    setHtmlOut(resource);
                    Logger.I(nm, "Завершение метода");
                }

                @Override
                void setValueClear() {
                    // Called after every delete and save, and when no goods type is selected.
                    SELECT_GOODS_TYPES.setValueClear();
                    SELECT_ROOMS.setValueClear();
                    CHK_ACTIVE.setValueClear();
                    TXT_CODE.setValueClear();
                    TXT_NAME.setValueClear();
                    CHK_WEIGHT.setValueClear();
                    CHK_EGAIS.setValueClear();
                    CHK_CHZ.setValueClear();
                    CHK_MARK.setValueClear();
                    CHK_EXCISE.setValueClear();
                    CHK_SERVICE.setValueClear();
                    NUM_PREFIX.setValueClear();
                }

                @Override
                void setValueNew() {
                    // Called only from btnSelect, when the selection value is 0.
                    SELECT_GOODS_TYPES.setValueNew();
                    SELECT_ROOMS.setValueNew();
                    CHK_ACTIVE.setValueNew();
                    TXT_CODE.setValueNew();
                    TXT_NAME.setValueNew();
                    CHK_WEIGHT.setValueNew();
                    CHK_EGAIS.setValueNew();
                    CHK_CHZ.setValueNew();
                    CHK_MARK.setValueNew();
                    CHK_EXCISE.setValueNew();
                    CHK_SERVICE.setValueNew();
                    NUM_PREFIX.setValueNew();
                }

                @Override
                void setData() throws Exception {
                    // This runs after the action, so the goods type list reflects a save or delete
                    // made in the same request.
                    vals.put(SELECT_GOODS_TYPES.XXX, MyHtml.Html.Select.GoodsType(SELECT_GOODS_TYPES.getValue(), true, SELECT_GOODS_TYPES.getName0()));
                    vals.put(SELECT_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_ROOMS.getValue(), 0, SELECT_ROOMS.getName0()));
                    vals.put(CHK_ACTIVE.XXX, CHK_ACTIVE.getValueXXX());
                    vals.put(TXT_CODE.XXX, TXT_CODE.getValueXXX());
                    vals.put(TXT_NAME.XXX, TXT_NAME.getValueXXX());
                    vals.put(CHK_WEIGHT.XXX, CHK_WEIGHT.getValueXXX());
                    vals.put(CHK_EGAIS.XXX, CHK_EGAIS.getValueXXX());
                    vals.put(CHK_CHZ.XXX, CHK_CHZ.getValueXXX());
                    vals.put(CHK_MARK.XXX, CHK_MARK.getValueXXX());
                    vals.put(CHK_EXCISE.XXX, CHK_EXCISE.getValueXXX());
                    vals.put(CHK_SERVICE.XXX, CHK_SERVICE.getValueXXX());
                    vals.put(NUM_PREFIX.XXX, NUM_PREFIX.getValueXXX());
                }

                // ... Нажата кнопка выбора
                private void btnSelect() {
                    String nm = "ModuleStock.mHtml.SettGoodsType.btnSelect";
                    Logger.I(nm, "Старт метода");
                    try {
                        int idgoodstype = SELECT_GOODS_TYPES.getValue();
                        // Value 0 starts a new record through setValueNew, and a positive value
                        // loads that goods type. -1 leaves the fields untouched here. When a load
                        // returns a result code other than 1, the row's own code and text are
                        // shown.
                        if (idgoodstype == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (idgoodstype > 0) {
                            DB.Stock.GoodsType.GetData row = new DB.Stock.GoodsType.GetData(idgoodstype);
                            if (row.getResultCode() == 1) {
                                // A room id of -1 in the loaded row is turned into 0 before it
                                // reaches the rooms select, so the select is never given -1 from a
                                // stored record.
                                if (row.idroom == -1) {
                                    row.idroom = 0;
                                }
                                SELECT_ROOMS.setValue(row.idroom);
                                CHK_ACTIVE.setValue(row.active);
                                TXT_CODE.setValue(row.code);
                                TXT_NAME.setValue(row.name);
                                CHK_WEIGHT.setValue(row.weight);
                                CHK_EGAIS.setValue(row.egais);
                                CHK_CHZ.setValue(row.chz);
                                CHK_MARK.setValue(row.mark);
                                CHK_EXCISE.setValue(row.excise);
                                CHK_SERVICE.setValue(row.service);
                                NUM_PREFIX.setValue(Integer.toString(row.bar_prefix));
                            } else {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                // ... Нажата кнопка сохранения
                private void btnSave() {
                    String nm = "ModuleStock.mHtml.SettGoodsType.btnSave";
                    Logger.I(nm, "Старт метода");
                    try {
                        // Code and name are checked in that order, and only the first empty one is
                        // reported. Nothing is written to the database while either is empty. A
                        // SetData result code other than 1 becomes the page result.
                        if (TXT_CODE.getValue().equals("")) {
                            setResult(2, "Поле Код не может быть пустым!");
                        } else if (TXT_NAME.getValue().equals("")) {
                            setResult(2, "Поле названия не может быть пустым!");
                        } else {
                            int idgoodstype = SELECT_GOODS_TYPES.getValue();
                            int idroom = SELECT_ROOMS.getValue();
                            boolean active = CHK_ACTIVE.getValue();
                            String code = TXT_CODE.getValue();
                            String name = TXT_NAME.getValue();
                            boolean weight = CHK_WEIGHT.getValue();
                            boolean egais = CHK_EGAIS.getValue();
                            boolean chz = CHK_CHZ.getValue();
                            boolean mark = CHK_MARK.getValue();
                            boolean excise = CHK_EXCISE.getValue();
                            boolean service = CHK_SERVICE.getValue();
                            // The prefix must parse as a plain integer. An empty or non-numeric
                            // value throws, and the catch reports it as code 3 instead of a
                            // validation message. The 0 to 29 limit exists only in the form's min
                            // and max attributes.
                            int prefix = Integer.parseInt(NUM_PREFIX.getValue());
                            DB.Stock.GoodsType.SetData row = new DB.Stock.GoodsType.SetData(idgoodstype, idroom, active, code, name, weight, egais, chz, mark, excise, service, prefix);
                            if (row.getResultCode() != 1) {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

                // ... Нажата кнопка удаления
                private void btnDelete() {
                    String nm = "ModuleStock.mHtml.SettGoodsType.btnDelete";
                    Logger.I(nm, "Старт метода");
                    try {
                        try {
                            DB.Stock.GoodsType.Delete(SELECT_GOODS_TYPES.getValue());
                        } catch (Exception ee) {
                            // Only a failure whose message contains SQLITE_CONSTRAINT, which
                            // SQLite raises when a constraint such as a reference from other rows
                            // blocks the delete, becomes the user-facing code 2. Anything else is
                            // rethrown with only its message, so the outer catch reports it as
                            // code 3 and the original exception type and stack trace are not kept.
                            if (ee.getMessage().contains("SQLITE_CONSTRAINT")) {
                                setResult(2, "Удаление невозможно. Эта запись используется другими записями");
                            } else {
                                throw new Exception(ee.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }
                    Logger.I(nm, "Завершение метода");
                }

            }

        }

    }

}
