import java.util.HashMap;

public class ModuleStock {

	private static final String CrLf = System.lineSeparator();

	public static class mHtml extends InterAbstr.MyModuleHtml {

        private static class Pages {

            private static class SettClientType extends InterAbstr.AbstrPage {

            	private final static String nmM = "ModuleStock.mHtml.SettClientType.";

				@Override
				boolean getIsSettings() { return true; }
				@Override
				boolean getIsUserMenu() { return false; }

            	private final String my_resource = "/settings/clienttype";
            	private static final String page_name = "Типы контрагентов";
        		private static final String page_title = "Типы контрагентов";

    			@Override
        		String getMyResource() { return my_resource; }
    			@Override
        		String getName() { return page_name; }
        		@Override
        		String getTitle() { return page_title; }

        		private static final MyVar.HTML.VarSel SELECT_CLIENT_TYPES = new MyVar.HTML.VarSel("clienttypes", null, -1, 0, "- Создать новый тип -");
        		private static final MyVar.HTML.VarStr TYPE_NAME = new MyVar.HTML.VarStr("type_name", "Название:", 50, "", "Новая запись");

            	@Override
            	String getPattern(String resource) {
        		    StringBuilder Html = new StringBuilder();
        		    Html.append(MyHtml.GetPage.getNameForm(page_name));
        		    // The three buttons are submit inputs in one form. HTML posts only the pressed
        		    // button's name, which is how generateHtml tells them apart.
        		    Html.append("<form action=\"").append(resource).append("\" method=\"POST\">").append(CrLf);
        		    // The XXX members written into the markup are the same keys that generateHtml
        		    // and setData put into vals. A field added here needs a matching vals entry.
        		    Html.append("\t<input name=\"").append(MyVar.HTML.AUTHDATA.NameHtml).append("\" type=\"hidden\" value=\"").append(MyVar.HTML.AUTHDATA.XXX).append("\" />").append(CrLf);
        		    Html.append("\t<select size=\"10\" name=\"").append(SELECT_CLIENT_TYPES.NameHtml).append("\">").append(SELECT_CLIENT_TYPES.XXX).append("</select>").append(CrLf);
        		    Html.append("\t<p><input name=\"").append(MyVar.HTML.BTN_SELECT.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SELECT.NameUser).append("\" /></p>").append(CrLf).append(CrLf);
        		    Html.append("\t<table>").append(CrLf);
        		    Html.append("\t\t<tr>").append(CrLf);
        		    Html.append("\t\t\t<td>").append(TYPE_NAME.NameUser).append("</td>").append(CrLf);
        		    Html.append("\t\t\t<td><input name=\"").append(TYPE_NAME.NameHtml).append("\" type=\"text\" value=\"").append(TYPE_NAME.XXX).append("\" /></td>").append(CrLf);
        		    Html.append("\t\t</tr>").append(CrLf);
        		    Html.append("\t</table>").append(CrLf);
        		    Html.append("\t\t\t").append(CrLf);
        		    Html.append("\t<p><input name=\"").append(MyVar.HTML.BTN_DELETE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_DELETE.NameUser).append("\" />").append(CrLf);
        		    Html.append("\t<input name=\"").append(MyVar.HTML.BTN_SAVE.NameHtml).append("\" type=\"submit\" value=\"").append(MyVar.HTML.BTN_SAVE.NameUser).append("\" /></p>").append(CrLf);
        		    Html.append("</form>");
        		    return Html.toString();
            	}

    	    	@Override
            	void generateHtml(String resource, HashMap<String,String> arr_par) {
        			final String nm = nmM + "<>";
        			Logger.I(nm, "Старт метода");
        			try {
        				// The field objects are static and shared by every request, so values left
        				// from an earlier request persist unless cleared or set here before the
        				// parameters are read.
        				setClear();

        				Logger.I(nm, "Считываем входящие параметры");
        				// The auth value is echoed back into the hidden form field, so it goes out
        				// with the next submit.
        				vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
        				SELECT_CLIENT_TYPES.setValue(General.parseInt(arr_par.get(SELECT_CLIENT_TYPES.NameHtml)));

        				final boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
        				final boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
        				final boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;
        				// The name is read from the form only on save; on select it is reloaded
        				// from the database instead.
        				if (btn_save) {
        					TYPE_NAME.setValueUrlDecode(arr_par.get(TYPE_NAME.NameHtml));
        				}

        				// Only one handler runs per request, checked in the order select, save,
        				// delete, even if several button names were posted.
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

        				// Without a save or delete, the form is cleared only when nothing is
        				// selected (-1), so a chosen record stays on screen. After a save or
        				// delete the form is always cleared, and a -1 selection also reports code
        				// 2.
        				if (!btn_delete && !btn_save) {
    						if (SELECT_CLIENT_TYPES.getValue() == -1) { setValueClear(); }	
        				} else {
        					if (SELECT_CLIENT_TYPES.getValue() == -1) {
        						setResult(2, "Выберите тип контрагентов");
	    					}
    						setValueClear();	
        				}

        				Logger.I(nm, "Подготовка данных");
        				setData();	

        			} catch (Exception ex) {
        				setResult(3, ex.getMessage());
        				Logger.E(nm, ex.getMessage());
        			}					

        			setHtmlOut(resource);

        			Logger.I(nm, "Завершение метода");
            	}

            	@Override
        		void setValueClear() {
        			SELECT_CLIENT_TYPES.setValueClear();
        			TYPE_NAME.setValueClear();
        		}

            	@Override
        		void setValueNew() {
        			TYPE_NAME.setValueNew();
        		}

            	@Override
            	void setData() throws Exception {
            		// The select list is rebuilt on every request around the current value, so a
            		// saved or deleted type shows up at once.
            		vals.put(SELECT_CLIENT_TYPES.XXX, MyHtml.Html.Select.ClientTypes(SELECT_CLIENT_TYPES.getValue(), true, SELECT_CLIENT_TYPES.getName0()));
            		vals.put(TYPE_NAME.XXX, TYPE_NAME.getValueXXX());
            	}

            	private void btnSelect() {
            		final String nm = nmM + "btnSelect";
            		Logger.I(nm, "Старт метода");

            		try {
            			final int idclienttype = SELECT_CLIENT_TYPES.getValue();
            			// 0 is the create-new entry and fills in defaults; a positive value loads
            			// that record; -1 does nothing.
            			if (idclienttype == 0) {
            				Logger.I(nm, "Создание новой записи");
        					setValueNew();

        				} else if (idclienttype > 0) {
        					final DB.Stock.ClientType.GetData row = new DB.Stock.ClientType.GetData(idclienttype);
        					// Result code 1 is treated as success; any other code and its text are
        					// passed to the page.
        					if (row.getResultCode() == 1) {
        						TYPE_NAME.setValue(row.name);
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

            	private void btnSave() {
            		final String nm = nmM + "btnSave";
            		Logger.I(nm, "Старт метода");

            		try {
            			final int idclienttype = SELECT_CLIENT_TYPES.getValue();
            			// An empty name is rejected with code 2 before the database is touched.
            			if (TYPE_NAME.getValue().equals("")) {
            				setResult(2, "Поле названия не может быть пустым!");
            				
            			} else {
            				final String name = TYPE_NAME.getValue();
    						// The selected id is passed as it stands, including 0 for the
    						// create-new entry.
    						final DB.Stock.ClientType.SetData row = new DB.Stock.ClientType.SetData(idclienttype, name);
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

            	private void btnDelete() {
            		final String nm = nmM + "btnDelete";
            		Logger.I(nm, "Старт метода");

            		try {
            			// The selected id is passed as it stands, including -1 or 0; a
            			// nothing-selected delete is reported afterwards in generateHtml.
            			DB.Stock.ClientType.Delete(SELECT_CLIENT_TYPES.getValue());

            		} catch (Exception ex) {
            			// A SQLite constraint failure is recognised by its message text. It is
            			// reported as code 2 with a user-facing message and is not logged as an
            			// error.
            			if (ex.getMessage().contains("SQLITE_CONSTRAINT")) {
            				setResult(2, "Удаление невозможно. Эта запись используется другими записями");	
            			} else {
            				setResult(3, ex.getMessage());
                			Logger.E(nm, ex.getMessage());
            			}
            			
            		}

            		Logger.I(nm, "Завершение метода");
            	}
            }

            private static class SettOperType extends InterAbstr.AbstrPage {

            	private final static String nmM = "ModuleStock.mHtml.SettOperType.";

				@Override
				boolean getIsSettings() { return true; }
				@Override
				boolean getIsUserMenu() { return false; }

            	private final String my_resource = "/settings/opertype";
            	private static final String page_name = "Типы операций";
        		private static final String page_title = "Типы операций";

    			@Override
        		String getMyResource() { return my_resource; }
    			@Override
        		String getName() { return page_name; }
        		@Override
        		String getTitle() { return page_title; }

        		/**
        		 * Built with the same -1 and 0 arguments as SELECT_CLIENT_TYPES.
        		 */
        		private static final MyVar.HTML.VarSel SELECT_OPER_TYPES = new MyVar.HTML.VarSel("opertypes", "", -1, 0, "- Создать тип операции -");
        		private static final MyVar.HTML.VarSel SELECT_TYPES = new MyVar.HTML.VarSel("types", "Тип операции:", 1, 1, null);
        		private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", "Тип цены:", 0, 1, "-");
        		private static final MyVar.HTML.VarSel SELECT_TYPE_CLIENT = new MyVar.HTML.VarSel("typeclients", "Показывать тип клиентов:", 0, 1, "-");
        		private static final MyVar.HTML.VarSel SELECT_MONEY = new MyVar.HTML.VarSel("moneys", "Тип денежных средств:", 0, 0, "-");
        		private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "newopertype");
        		private static final MyVar.HTML.VarStr TXT_NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип операции");
        		private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);
        		private static final MyVar.HTML.VarChk CHK_PRICE_CHOICE = new MyVar.HTML.VarChk("price_choice", "Выбор тип цены пользователем:", false, false);

        		private static final MyVar.HTML.VarChk CHK_USE_EXNUMBER = new MyVar.HTML.VarChk("use_exnumber", "Показать поле \"Внешний №\":", false, false);
        		private static final MyVar.HTML.VarChk CHK_SECTION_ALL = new MyVar.HTML.VarChk("room_sectionto_all", "Показать все секции:", false, false);
        		private static final MyVar.HTML.VarChk CHK_SHOW_TN = new MyVar.HTML.VarChk("show_tn", "Показать поле \"ТН\":", false, false);

        		private static final MyVar.HTML.VarInt NUM_RES_QUAN_SF = new MyVar.HTML.VarInt("reserve_quan_sectionfrom", "Резерв товара из секции:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_RES_QUAN_ST = new MyVar.HTML.VarInt("reserve_quan_sectionto", "Резерв товара в секцию:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_ROUT_QUAN_SF = new MyVar.HTML.VarInt("route_quan_sectionfrom", "Движение товара из секции:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_ROUT_QUAN_ST = new MyVar.HTML.VarInt("route_quan_sectionto", "Движение товара в секцию:", 0, 0);
        		private static final MyVar.HTML.VarInt NUM_ROUT_MONEY_MY = new MyVar.HTML.VarInt("route_money_my", "Движение денег:", 0, 0);
            }
        }
	}
}
