import java.util.HashMap;

public class ModuleStock {
	/**
	 * Line separator placed between the lines of the generated HTML.
	 */
	private static final String CrLf = System.lineSeparator();

	public static class mHtml extends InterAbstr.MyModuleHtml {
		private static class Pages {
			/**
			 * Settings page for operation types. Select loads a record into the form, save writes
			 * the form, and delete removes the selected record.
			 */
			private static class SettOperType extends InterAbstr.AbstrPage {

				private static final MyVar.HTML.VarSel SELECT_OPER_TYPES = new MyVar.HTML.VarSel("opertypes", "", -1, 0,
						"- Создать тип операции -");

				private static final MyVar.HTML.VarSel SELECT_TYPES = new MyVar.HTML.VarSel("types", "Тип операции:", 1, 1, null);

				private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", "Тип цены:", 0, 1, "-");

				private static final MyVar.HTML.VarSel SELECT_MONEY = new MyVar.HTML.VarSel("moneys", "Тип денежных средств:", 0, 0, "-");

				private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "newopertype");
				private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);

				private static final MyVar.HTML.VarChk CHK_SECTION_ALL = new MyVar.HTML.VarChk("room_sectionto_all",
						"Показать все секции:", false, false);

				private static final MyVar.HTML.VarChk CHK_SHOW_TN = new MyVar.HTML.VarChk("show_tn",
						"Показать поле \"ТН\":", false, false);

				private static final MyVar.HTML.VarInt NUM_ROUT_MONEY_MY = new MyVar.HTML.VarInt("route_money_my",
						"Движение денег:", 0, 0);

			    private void btnSelect() {
			    	String nm = "ModuleStock.mHtml.SettOperType.btnSelect";
			    	Logger.I(nm, "Старт метода");

					try {
						int idopertype = SELECT_OPER_TYPES.getValue();
						// 0 is the "create" entry and starts a blank new record. A positive value
						// loads that record. A negative value means nothing is chosen and leaves
						// the form as it is.
						if(idopertype == 0) {
							//Создаем новый вид перемещения
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						} else if(idopertype > 0) {
							DB.Stock.OperType.GetData row = new DB.Stock.OperType.GetData(idopertype);
							if(row.getResultCode() == 1) {
								// A stored -1 means no price or client type is set. It is loaded
								// into the selects as 0 instead.
								if(row.idprice == -1) row.idprice = 0;
								if(row.idclienttype == -1) row.idclienttype = 0;

								SELECT_TYPES.setValue(row.type);
								SELECT_PRICES.setValue(row.idprice);
								SELECT_TYPE_CLIENT.setValue(row.idclienttype);
								SELECT_MONEY.setValue(row.money_type);
								TXT_CODE.setValue(row.code);
								TXT_NAME.setValue(row.name);
								CHK_ACTIVE.setValue(row.active);
								CHK_PRICE_CHOICE.setValue(row.price_choice);
								CHK_USE_EXNUMBER.setValue(row.use_exnumber);
								CHK_SECTION_ALL.setValue(row.room_sectionto_all);
								CHK_SHOW_TN.setValue(row.show_tn);
								NUM_RES_QUAN_SF.setValue(row.reserve_quan_sectionfrom);
								NUM_RES_QUAN_ST.setValue(row.reserve_quan_sectionto);
								NUM_ROUT_QUAN_SF.setValue(row.route_quan_sectionfrom);
								NUM_ROUT_QUAN_ST.setValue(row.route_quan_sectionto);
								NUM_ROUT_MONEY_MY.setValue(row.route_money_my);
							} else {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }

			    private void btnSave() {
			    	String nm = "ModuleStock.mHtml.SettOperType.btnSave";
			    	Logger.I(nm, "Старт метода");

					try {
						// Code and name are required. Any failure returns code 2 with a message,
						// and nothing is written.
						if(TXT_CODE.getValue().equals("")) {
							setResult(2, "Поле Код не может быть пустым!");
						} else if(TXT_NAME.getValue().equals("")) {
							setResult(2, "Поле названия не может быть пустым!");
						} else {
							int idopertype = SELECT_OPER_TYPES.getValue();
							String code = TXT_CODE.getValue();
							String name = TXT_NAME.getValue();
							int type = SELECT_TYPES.getValue();
							boolean active = CHK_ACTIVE.getValue();
							int idprice = SELECT_PRICES.getValue();
							boolean price_choice = CHK_PRICE_CHOICE.getValue();
							int idclienttype = SELECT_TYPE_CLIENT.getValue();
							boolean use_exnumber = CHK_USE_EXNUMBER.getValue();
							boolean room_sectionto_all = CHK_SECTION_ALL.getValue();
							boolean show_tn = CHK_SHOW_TN.getValue();
							int reserve_quan_sectionfrom = NUM_RES_QUAN_SF.getValue();
							int reserve_quan_sectionto = NUM_RES_QUAN_ST.getValue();
							int route_quan_sectionfrom = NUM_ROUT_QUAN_SF.getValue();
							int route_quan_sectionto = NUM_ROUT_QUAN_ST.getValue();
							int money_type = SELECT_MONEY.getValue();
							int route_money_my = NUM_ROUT_MONEY_MY.getValue();
							
							// The current selection id is passed through unchanged. The data layer
							// decides whether the call creates or updates a record.
							DB.Stock.OperType.SetData row = new DB.Stock.OperType.SetData(
								idopertype, code, name, type, active, idprice, price_choice, idclienttype, use_exnumber,
								room_sectionto_all, show_tn, reserve_quan_sectionfrom, reserve_quan_sectionto, route_quan_sectionfrom, route_quan_sectionto, 
								money_type, route_money_my);
							if(row.getResultCode() != 1) {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }

			    private void btnDelete() {
			    	String nm = "ModuleStock.mHtml.SettOperType.btnDelete";
			    	Logger.I(nm, "Старт метода");

					try {
						try {
							DB.Stock.OperType.Delete(SELECT_OPER_TYPES.getValue());
						} catch(Exception ee) {
							// a constraint violation means the record is still referenced elsewhere
							if(ee.getMessage().contains("SQLITE_CONSTRAINT")) {
								setResult(2, "Удаление невозможно. Эта запись используется другими записями");
							} else {
								// Errors other than constraint errors are rethrown with only their
								// message. The outer catch reports them as code 3 and logs them.
								// Constraint errors stay code 2 and are not logged.
								throw new Exception(ee.getMessage());
							}
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			}

			/**
			 * Settings page for price types, at /settings/price. It is a settings page and is not
			 * listed in the user menu.
			 */
			private static class SettPrice extends InterAbstr.AbstrPage {
				private static final String nmM = "ModuleStock.mHtml.SettPrice.";

				@Override
				boolean getIsSettings() {
					return true;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				private final String my_resource = "/settings/price";
				@Override
				String getMyResource() {
					return my_resource;
				}

				private static final String page_name = "Цены";
				@Override
				String getName() {
					return page_name;
				}

				private static final String page_title = "Цены";
				@Override
				String getTitle() {
					return page_title;
				}

				private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", null, -1, 0, "- Создать -");

				private static final MyVar.HTML.VarStr CODE = new MyVar.HTML.VarStr("price_code", "Код:", 25, "", "new_price");
				private static final MyVar.HTML.VarStr NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип цены");
				private static final MyVar.HTML.VarStr NAME_SHORT = new MyVar.HTML.VarStr("short_name", "Короткое название:", 10, "", "ТипЦены");
				
				@Override
				String getPattern(String resource) {
					// Each XXX field is a placeholder that setData fills in. The hidden auth field
					// sends back the value read from the request, so the next POST carries the
					// same auth data.
					return MyHtml.GetPage.getNameForm(page_name) + "<form action=\""+resource+"\" method=\"POST\">"+CrLf+"\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf
							+ "\t<select size=\"10\" name=\""+SELECT_PRICES.NameHtml+"\">"+SELECT_PRICES.XXX+"</select>"+CrLf
							+ "\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf
							+ CrLf+"\t<table>"+CrLf+"\t\t<tr>"+CrLf+"\t\t\t<td>"+CODE.NameUser+"</td>"+CrLf+"\t\t\t<td><input name=\""+CODE.NameHtml+"\" type=\"text\" value=\""+CODE.XXX+"\" /></td>"+CrLf+"\t\t</tr>"
							+ CrLf+"\t\t<tr>"+CrLf+"\t\t\t<td>"+NAME.NameUser+"</td>"+CrLf+"\t\t\t<td><input name=\""+NAME.NameHtml+"\" type=\"text\" value=\""+NAME.XXX+"\" /></td>"+CrLf+"\t\t</tr>"
							+ CrLf+"\t\t<tr>"+CrLf+"\t\t\t<td>"+NAME_SHORT.NameUser+"</td>"+CrLf+"\t\t\t<td><input name=\""+NAME_SHORT.NameHtml+"\" type=\"text\" value=\""+NAME_SHORT.XXX+"\" /></td>"+CrLf+"\t\t</tr>"+CrLf+"\t</table>"+CrLf
							+ CrLf+"\t<p><input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+CrLf+"\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" /></p>"+CrLf+"</form>";
				}

			    @Override
			    void generateHtml(String resource, HashMap<String, String> arr_par) {
			        String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();

						Logger.I(nm, "Считываем входящие параметры");
						vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
						SELECT_PRICES.setValue(General.parseInt(arr_par.get(SELECT_PRICES.NameHtml)));

						boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
						boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
						boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;

						// Text fields are read from the request only on save. On select or delete
						// they are refilled from the database or cleared, never from the posted
						// form.
						if(btn_save) {
							CODE.setValueUrlDecode(arr_par.get(CODE.NameHtml));
							NAME.setValueUrlDecode(arr_par.get(NAME.NameHtml));
							NAME_SHORT.setValueUrlDecode(arr_par.get(NAME_SHORT.NameHtml));
						}

						// Only one action runs per request, with priority select, then save, then
						// delete.
						if(btn_select) {
							Logger.I(nm, "Нажата кнопка выбора");
							btnSelect();
						} else if(btn_save) {
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						} else if(btn_delete) {
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}
						
						// Status codes are used this way: 1 is success, 2 is a message for the
						// user, 3 is an exception. After select with nothing chosen (-1), the user
						// is warned and the form is cleared. After save or delete the form is
						// always cleared, including the list selection. A plain load clears only
						// when nothing is selected.
						if(btn_select) {
							if(SELECT_PRICES.getValue() == -1) {
								setResult(2, "Выберите тип цены");
								setValueClear();
							}
						} else {
							if(btn_save || btn_delete) {
								if(SELECT_PRICES.getValue() == -1) {
									setResult(2, "Выберите тип цены");
								}
								setValueClear();
							} else {
								if(SELECT_PRICES.getValue() == -1) {
									setValueClear();
								}
							}
						}

						Logger.I(nm, "Подготовка данных");
						// This runs after the action so the list shows the saved or deleted
						// record.
						setData();
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

					// Runs even after an exception, so the page is still rendered with the error
					// result.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

			    @Override
			    void setValueClear() {
					SELECT_PRICES.setValueClear();
					CODE.setValueClear();
					NAME.setValueClear();
					NAME_SHORT.setValueClear();
			    }

			    @Override
			    void setValueNew() {
					CODE.setValueNew();
					NAME.setValueNew();
					NAME_SHORT.setValueNew();
		    	}

			    @Override
			    void setData() throws Exception {
					vals.put(SELECT_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_PRICES.getValue(), SELECT_PRICES.getName0()));
					vals.put(CODE.XXX, CODE.getValueXXX());
					vals.put(NAME.XXX, NAME.getValueXXX());
					vals.put(NAME_SHORT.XXX, NAME_SHORT.getValueXXX());
				}

			    private void btnSelect() {
			    	String nm = nmM + "btnSelect";
			    	Logger.I(nm, "Старт метода");

					try {
						int idprice = SELECT_PRICES.getValue();
						// 0 is the "- Создать -" entry and fills the fields with defaults for a
						// new price type. Negative values do nothing here. generateHtml reports
						// them.
						if(idprice == 0) {
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						} else if(idprice > 0) {
							DB.Stock.Price.GetData row = new DB.Stock.Price.GetData(idprice);
							if(row.getResultCode() == 1) {
								CODE.setValue(row.row_code);
								NAME.setValue(row.row_name);
								NAME_SHORT.setValue(row.row_shortname);
							} else {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			    
			    private void btnSave() {
					String nm = nmM + "btnSave";
			    	Logger.I(nm, "Старт метода");

					try {
						int idprice = SELECT_PRICES.getValue();
						// All three text fields are required. If any is empty, nothing is saved.
						if(CODE.getValue().equals("") || NAME.getValue().equals("") || NAME_SHORT.getValue().equals("")) {
							setResult(2, "Заполните поля!");
						} else {
							String code = CODE.getValue();
							String name = NAME.getValue();
							String shortname = NAME_SHORT.getValue();
							DB.Stock.Price.SetData row = new DB.Stock.Price.SetData(idprice, code, name, shortname);
							if(row.getResultCode() != 1) {
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm,  ex.getMessage());
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			    
			    private void btnDelete() {
			    	String nm = nmM + "btnDelete";
			    	Logger.I(nm, "Старт метода");

					try {
						DB.Stock.Price.Delete(SELECT_PRICES.getValue());
					} catch (Exception ex) {
						// A constraint error means other records still use this price type. The
						// user gets code 2 and nothing is logged. Any other error is code 3 and is
						// logged.
						if(ex.getMessage().contains("SQLITE_CONSTRAINT")) {
							setResult(2, "Удаление невозможно. Эта запись используется другими записями");
						} else {
							setResult(3, ex.getMessage());
							Logger.E(nm,  ex.getMessage());
						}
					}

			    	Logger.I(nm, "Завершение метода");
			    }
			}
		}
	}
}
