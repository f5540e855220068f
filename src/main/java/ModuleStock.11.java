import java.util.HashMap;

public class ModuleStock
{
	private static final String CrLf = System.lineSeparator();

	public static class mHtml extends InterAbstr.MyModuleHtml
	{
		private static class Pages
		{
			private static class SettSection extends InterAbstr.AbstrPage
			{
				private static final String nmM = "ModuleStock.mHtml.SettSection.";

				@Override boolean getIsSettings(){ return true; }

				@Override boolean getIsUserMenu(){ return false; }

			//--- Страница
				private final String my_resource = "/settings/section";
				private static final String page_name = "Секции";
				private static final String page_title = "Секции";

				@Override String getMyResource(){ return my_resource; }
				@Override String getName(){ return page_name; }
				@Override String getTitle(){ return page_title; }

			//--- Поля ввода
				private static final MyVar.HTML.VarSel SELECT_CLIENTS_MY = new MyVar.HTML.VarSel("clientsmy", "Наши фирмы:", -1, -1, null);
				private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещения текущей фирмы:", -1, -1, null);
				private static final MyVar.HTML.VarSel SELECT_SECTIONS = new MyVar.HTML.VarSel("sections", "Секции текущего помещения:", -1, 0, "- Создать секцию -");
				private static final MyVar.HTML.VarStr SECTION_NAME = new MyVar.HTML.VarStr("section_name", "Название секции:", 50, "", "Новая секция");

			//--- Подстановка
				@Override
				String getPattern(String resource)
				{
					// Each XXX token is the key under which setData or generateHtml stores a
					// fragment in vals before setHtmlOut fills the pattern.
					return
						MyHtml.GetPage.getNameForm(page_name)+
						"<form action=\""+resource+"\" method=\"POST\">"+CrLf+
						"	<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf+
						"	<p>"+SELECT_CLIENTS_MY.NameUser+"</p>"+CrLf+
						"	<select name=\""+SELECT_CLIENTS_MY.NameHtml+"\">"+SELECT_CLIENTS_MY.XXX+"</select>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf+
						""+CrLf+
						"	<p>"+SELECT_ROOMS.NameUser+"</p>"+CrLf+
						"	<select name=\""+SELECT_ROOMS.NameHtml+"\">"+SELECT_ROOMS.XXX+"</select>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_SELECT2.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT2.NameUser+"\" /></p>"+CrLf+
						""+CrLf+
						"	<p>"+SELECT_SECTIONS.NameUser+"</p>"+CrLf+
						"	<select size=\"5\" name=\""+SELECT_SECTIONS.NameHtml+"\">"+SELECT_SECTIONS.XXX+"</select>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_SELECT3.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT3.NameUser+"\" /></p>"+CrLf+
						""+CrLf+
						"	<p>"+SECTION_NAME.NameUser+"</p>"+CrLf+
						"	<input name=\""+SECTION_NAME.NameHtml+"\" type=\"text\" size=\"25\" value=\""+SECTION_NAME.XXX+"\" />"+CrLf+
						""+CrLf+
						"	<br>"+CrLf+
						"	<p><input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+
						CrLf+"	<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" /></p>"+CrLf+
						"</form>";
				}

			//--- Метод генерации
				@Override
				void generateHtml(String resource, HashMap<String,String> arr_par)
				{
					final String nm = nmM+"<>";
					Logger.I(nm, "Старт метода");

					try
					{
						setClear();

						Logger.I(nm, "Считываем входящие параметры");
						vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
						SELECT_CLIENTS_MY.setValue(General.parseInt(arr_par.get(SELECT_CLIENTS_MY.NameHtml)));
						SELECT_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_ROOMS.NameHtml)));
						SELECT_SECTIONS.setValue(General.parseInt(arr_par.get(SELECT_SECTIONS.NameHtml)));

						boolean btn_select_comp = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
						boolean btn_select_room = arr_par.get(MyVar.HTML.BTN_SELECT2.NameHtml) != null;
						boolean btn_select_sect = arr_par.get(MyVar.HTML.BTN_SELECT3.NameHtml) != null;
						boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
						boolean btn_save = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null;

						// The typed name is read only on save. Selecting a section loads the
						// stored name from the database, and other buttons don't need the typed
						// one.
						if (btn_save) SECTION_NAME.setValueUrlDecode(arr_par.get(SECTION_NAME.NameHtml));

						if (btn_select_comp) Logger.I(nm, "Нажата кнопка выбора фирмы");
						else if (btn_select_room) Logger.I(nm, "Нажата кнопка помещения");
						else if (btn_select_sect)
						{
							Logger.I(nm, "Нажата кнопка выбора секции");
							btnSelectSection();
						}
						else if (btn_delete)
						{
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}
						else if (btn_save)
						{
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						}

						// The second pass checks the selection chain after the action. Any missing
						// link leads to setValueClear, which empties every selection and the name,
						// so the page returns to its blank state.
						if (btn_select_comp)
						{
							if (SELECT_CLIENTS_MY.getValue() == -1)
							{
								// Code 2 carries a user-facing validation message; code 3 carries
								// an exception message.
								setResult(2, "Выберите фирму");
								setValueClear();
							}
						}
						else if (btn_select_room)
						{
							if (SELECT_CLIENTS_MY.getValue() == -1)
							{
								setResult(2, "Выберите фирму");
								setValueClear();
							}
							if (SELECT_ROOMS.getValue() == -1)
							{
								setResult(2, "Выберите помещение");
								setValueClear();
							}
						}
						else if (btn_select_sect)
						{
							if (SELECT_CLIENTS_MY.getValue() == -1)
							{
								setResult(2, "Выберите фирму");
								setValueClear();
							}
							if (SELECT_ROOMS.getValue() == -1)
							{
								setResult(2, "Выберите помещение");
								setValueClear();
							}
							if (SELECT_SECTIONS.getValue() == -1)
							{
								setResult(2, "Выберите секцию");
								setValueClear();
							}
						}
						else if (btn_save || btn_delete) setValueClear();
						else if (SELECT_CLIENTS_MY.getValue() == -1) setValueClear();

						Logger.I(nm, "Подготовка данных");
						setData();
					}
					catch (Exception ex)
					{
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					// This runs outside the try block, so a page is rendered even after an
					// exception; the error text goes out through setResult code 3.
					setHtmlOut(resource);

					Logger.I(nm, "Завершение метода");
				}

			//--- Присвоить значения всем переменным значения по умолчанию
				@Override
				void setValueClear()
				{
					SELECT_CLIENTS_MY.setValueClear();
					SELECT_ROOMS.setValueClear();
					SELECT_SECTIONS.setValueClear();

					SECTION_NAME.setValueClear();
				}

			//--- Присвоить значения всем переменным значения для новой записи
				@Override
				void setValueNew()
				{
					SECTION_NAME.setValueNew();
				}

			//--- Выгрузка данных
				@Override
				void setData() throws Exception
				{
					vals.put(SELECT_CLIENTS_MY.XXX, MyHtml.Html.Select.MyFirms(SELECT_CLIENTS_MY.getValue(), SELECT_CLIENTS_MY.getName0()));
					// Each list is built only when its parent has a positive id. A firm of -1
					// leaves the room options empty, and a room of -1 leaves the section options
					// empty.
					if (SELECT_CLIENTS_MY.getValue() > 0)
					{
						vals.put(SELECT_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_ROOMS.getValue(), SELECT_CLIENTS_MY.getValue(), SELECT_ROOMS.getName0()));
					}
					else vals.put(SELECT_ROOMS.XXX, "");
					if (SELECT_ROOMS.getValue() > 0)
					{
						vals.put(SELECT_SECTIONS.XXX, MyHtml.Html.Select.Sections(SELECT_SECTIONS.getValue(), SELECT_ROOMS.getValue(), SELECT_SECTIONS.getName0()));
					}
					else vals.put(SELECT_SECTIONS.XXX, "");
					// The name is written back every time, so the text box keeps whatever the
					// action left in it.
					vals.put(SECTION_NAME.XXX, SECTION_NAME.getValueXXX());
				}

			//--- Нажатие на кнопку выбора секции
				private void btnSelectSection()
				{
					final String nm = nmM+"btnSelect";
					Logger.I(nm, "Старт метода");

					try
					{
						int idsection = SELECT_SECTIONS.getValue();
						// Id 0 is the create entry of the section list, so it loads defaults for a
						// new record instead of reading the database. Negative ids leave the name
						// unchanged.
						if (idsection == 0)
						{
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						}
						else if (idsection > 0)
						{
							DB.Stock.Section.GetData row = new DB.Stock.Section.GetData(idsection);
							// Result code 1 means the row was read; any other code and its text
							// are passed straight to the page.
							if (row.getResultCode() == 1)
							{
								SECTION_NAME.setValueUrlDecode(row.rowName);
							}
							else setResult(row.getResultCode(), row.getResultText());
						}
					}
					catch (Exception ex)
					{
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					Logger.I(nm, "Завершение метода");
				}

			//--- Нажатие на кнопку "Сохранить"
				private void btnSave()
				{
					final String nm = nmM+"btnSave";
					Logger.I(nm, "Старт метода");

					try
					{
						int idroom = SELECT_ROOMS.getValue();
						int idsection = SELECT_SECTIONS.getValue();
						// An empty name is rejected before any database call.
						if (SECTION_NAME.getValue().equals("")) setResult(2, "Поле названия не может быть пустым!");
						else
						{
							// The room and section ids go through unchecked. Which row is written
							// depends on SetData.
							DB.Stock.Section.SetData row = new DB.Stock.Section.SetData(idroom,idsection,SECTION_NAME.getValue());
							if (row.getResultCode() != 1) setResult(row.getResultCode(), row.getResultText());
						}
					}
					catch (Exception ex)
					{
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					Logger.I(nm, "Завершение метода");
				}

			//--- Нажатие на кнопку "Удалить"
				private void btnDelete()
				{
					final String nm = nmM+"btnDelete";
					Logger.I(nm, "Старт метода");

					try
					{
						try {DB.Stock.Section.Delete(SELECT_SECTIONS.getValue());}
						catch(Exception ee)
						{
							// A SQLite constraint failure means other records still refer to this
							// section. It becomes a code 2 message, while any other failure is
							// rethrown and ends as code 3 in the outer catch.
							if (ee.getMessage().contains("SQLITE_CONSTRAINT")) setResult(2,"Удаление невозможно. Эта запись используется другими записями");
							else throw new Exception(ee.getMessage());
						}
					}
					catch (Exception ex)
					{
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}

					Logger.I(nm, "Завершение метода");
				}
			}
			/**
			 * This page shows the same pattern of page constants and input fields as SettSection.
			 * Here every field is declared, but no methods for the page are defined.
			 */
			private static class SettGoodsType extends InterAbstr.AbstrPage
			{
				private static final String nmM = "ModuleStock.mHtml.SettGoodsType.";

				@Override boolean getIsSettings(){ return true; }

				@Override boolean getIsUserMenu(){ return false; }

			//--- Страница
				private final String my_resource = "/settings/goodstype";
				private static final String page_name = "Типы товаров";
				private static final String page_title = "Типы товаров";

				@Override String getMyResource(){ return my_resource; }
				@Override String getName(){ return page_name; }
				@Override String getTitle(){ return page_title; }

			//--- Поля ввода
				private static final MyVar.HTML.VarSel SELECT_GOODS_TYPES = new MyVar.HTML.VarSel("goodstypes", "", -1, 0, "- Создать тип товара -");

				private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещение:", -1, -1, "-");

				private static final MyVar.HTML.VarChk CHK_ACTIVE = new MyVar.HTML.VarChk("active", "Активный:", false, true);
				private static final MyVar.HTML.VarStr TXT_CODE = new MyVar.HTML.VarStr("code", "Код:", 25, "", "new_code");
				private static final MyVar.HTML.VarStr TXT_NAME = new MyVar.HTML.VarStr("name", "Название:", 50, "", "Новый тип");
				private static final MyVar.HTML.VarChk CHK_WEIGHT = new MyVar.HTML.VarChk("weight", "Весовой:", false, false);
				private static final MyVar.HTML.VarChk CHK_EGAIS = new MyVar.HTML.VarChk("egais", "ЕГАИС:", false, false);
				private static final MyVar.HTML.VarChk CHK_CHZ = new MyVar.HTML.VarChk("chz", "Честный Знак:", false, false);
				private static final MyVar.HTML.VarChk CHK_MARK = new MyVar.HTML.VarChk("mark", "Маркированный:", false, false);
				private static final MyVar.HTML.VarChk CHK_EXCISE = new MyVar.HTML.VarChk("excise", "Подакцизный:", false, false);
				private static final MyVar.HTML.VarChk CHK_SERVICE = new MyVar.HTML.VarChk("service", "Услуга:", false, false);
				/**
				 * The barcode prefix is limited to 2 characters, and new records start with "20".
				 */
				private static final MyVar.HTML.VarStr NUM_PREFIX = new MyVar.HTML.VarStr("bar_prefix", "Префикс штрих-кодов:", 2, "", "20");
			}
		}
	}
}
