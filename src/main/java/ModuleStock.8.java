import java.util.HashMap;

public class ModuleStock
{
	/**
	 * The platform line separator, so the generated HTML has different line endings on different
	 * operating systems.
	 */
	private static final String CrLf = System.lineSeparator();

	public static class mHtml extends InterAbstr.MyModuleHtml
	{
		private static class Pages
		{
			private static class SettMyCompany extends InterAbstr.AbstrPage
			{
				private static final MyVar.HTML.VarSel	SELECT_COMPANYS	= new MyVar.HTML.VarSel(
					"companys", null, -1, 0, "- Создать фирму -");
				private static final MyVar.HTML.VarStr	INN				= new MyVar.HTML.VarStr("company_inn", "ИНН:",
					12, "", "");
				private static final MyVar.HTML.VarStr	KPP				= new MyVar.HTML.VarStr("company_kpp", "КПП:", 9,
					"", "");
				private static final MyVar.HTML.VarStr	PHONE			= new MyVar.HTML.VarStr("company_phone", "Телефон:",
					9, "", "");
				private static final MyVar.HTML.VarStr	EMAIL			= new MyVar.HTML.VarStr("company_email", "Email:",
					50, "", "");
				private static final MyVar.HTML.VarStr	OTHER			= new MyVar.HTML.VarStr("company_other", "Доп.информация:",
					200, "", "");
				private static final MyVar.HTML.VarSel	SELECT_PRICES	= new MyVar.HTML.VarSel(
					"prices", "Цена", -1, 0, "-");
				private static final MyVar.HTML.VarStr	COUNTRY			= new MyVar.HTML.VarStr("company_country",
					"Код страны:", 3, "", "");
				private static final MyVar.HTML.VarStr	REGIONCODE		= new MyVar.HTML.VarStr("company_regioncode",
					"Код региона:", 3, "", "");
				private static final MyVar.HTML.VarStr	RAJON			= new MyVar.HTML.VarStr("company_rajon", "Район:",
					50, "", "");
				private static final MyVar.HTML.VarStr	CITY			= new MyVar.HTML.VarStr("company_city", "Город:",
					50, "", "");
				private static final MyVar.HTML.VarStr	NASPUNKT		= new MyVar.HTML.VarStr("company_naspunkt",
					"Населённый пункт:", 50, "", "");
				private static final MyVar.HTML.VarStr	STREET			= new MyVar.HTML.VarStr("company_street",
					"Улица:", 50, "", "");
				private static final MyVar.HTML.VarStr	INDEX			= new MyVar.HTML.VarStr("company_index",
					"Индекс:", 10, "", "");
				private static final MyVar.HTML.VarStr	LITERA			= new MyVar.HTML.VarStr("company_litera",
					"Литера:", 10, "", "");
				private static final MyVar.HTML.VarStr	HOUSE			= new MyVar.HTML.VarStr("company_house",
					"Дом:", 20, "", "");
				private static final MyVar.HTML.VarStr	KORPUS			= new MyVar.HTML.VarStr("company_korpus",
					"Корпус:", 20, "", "");
				private static final MyVar.HTML.VarStr	ROOM			= new MyVar.HTML.VarStr("company_room",
					"Квартира:", 20, "", "");

				@Override
				String getPattern(String resource)
				{
					String res = MyHtml.GetPage.getNameForm("Наши фирмы");
					res += "<form action=\""+resource+"\" method=\"POST\">"+CrLf
							+"\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf
							+""+CrLf
							+"\t<select size=\"3\" name=\""+SELECT_COMPANYS.NameHtml+"\">"+SELECT_COMPANYS.XXX+"</select>"+CrLf
							+"\t<p><input name=\""+MyVar.HTML.BTN_SELECT.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_SELECT.NameUser+"\" /></p>"+CrLf
							+""+CrLf
							+"\t<table>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+SHORTNAME.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+SHORTNAME.NameHtml+"\" type=\"text\" value=\""+SHORTNAME.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+FULLNAME.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+FULLNAME.NameHtml+"\" type=\"text\" value=\""+FULLNAME.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+INN.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+INN.NameHtml+"\" type=\"number\" value=\""+INN.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+KPP.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+KPP.NameHtml+"\" type=\"number\" value=\""+KPP.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+PHONE.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+PHONE.NameHtml+"\" type=\"number\" value=\""+PHONE.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+EMAIL.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+EMAIL.NameHtml+"\" type=\"text\" value=\""+EMAIL.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+OTHER.NameUser+"</td>"+CrLf
							+"\t\t\t<td><textarea name=\""+OTHER.NameHtml+"\" rows=\"5\" cols=\"35\">"+OTHER.XXX+"</textarea></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+SELECT_PRICES.NameUser+"</td>"+CrLf
							+"\t\t\t<td><select name=\""+SELECT_PRICES.NameHtml+"\">"+SELECT_PRICES.XXX+"</select></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+COUNTRY.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+COUNTRY.NameHtml+"\" type=\"number\" value=\""+COUNTRY.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+REGIONCODE.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+REGIONCODE.NameHtml+"\" type=\"number\" value=\""+REGIONCODE.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+RAJON.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+RAJON.NameHtml+"\" type=\"text\" value=\""+RAJON.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+CITY.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+CITY.NameHtml+"\" type=\"text\" value=\""+CITY.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+NASPUNKT.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+NASPUNKT.NameHtml+"\" type=\"text\" value=\""+NASPUNKT.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+STREET.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+STREET.NameHtml+"\" type=\"text\" value=\""+STREET.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+INDEX.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+INDEX.NameHtml+"\" type=\"number\" value=\""+INDEX.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+LITERA.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+LITERA.NameHtml+"\" type=\"number\" value=\""+LITERA.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+HOUSE.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+HOUSE.NameHtml+"\" type=\"number\" value=\""+HOUSE.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+KORPUS.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+KORPUS.NameHtml+"\" type=\"number\" value=\""+KORPUS.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+ROOM.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+ROOM.NameHtml+"\" type=\"number\" value=\""+ROOM.XXX+"\" /></td>"+CrLf
							+"\t\t</tr>"+CrLf
							+"\t</table>"+CrLf
							+""+CrLf
							+"\t<br>"+CrLf
							+"\t<input name=\""+MyVar.HTML.BTN_DELETE.NameHtml+"\" type=\"submit\" value=\""+MyVar.HTML.BTN_DELETE.NameUser+"\" />"+CrLf
							+"\t<input name=\""+MyVar.HTML.BTN_SAVE.NameHtml+"\"   type=\"submit\" value=\""+MyVar.HTML.BTN_SAVE.NameUser+"\" />"+CrLf
							+"</form>";
					return res;
				}

				@Override
				void generateHtml(String resource, HashMap<String,String> params)
				{
					// Used only as the source tag for the log messages in this method.
					String className = "ModuleStock.mHtml.SettMyCompany.<>";
					Logger.I(className, "Старт метода");

					try
					{
						setClear();

						Logger.I(className, "Считываем входящие данные");
						// The auth token is copied straight into vals because setData does not set
						// it. Without this line the hidden field would lose its value on the next
						// post.
						vals.put(MyVar.HTML.AUTHDATA.XXX, params.get(MyVar.HTML.AUTHDATA.NameHtml));
						// The company id is read for every action because select, delete and save
						// all act on it.
						SELECT_COMPANYS.setValue(General.parseInt(params.get(SELECT_COMPANYS.NameHtml)));

						boolean select = (params.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null);
						boolean delete = (params.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null);
						boolean save   = (params.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null);

						// Field values are read from the request only for save. Select and delete
						// work from the chosen company id alone, so any edits typed into the
						// fields are dropped for those actions.
						if (save)
						{
							SHORTNAME.setValueUrlDecode(params.get(SHORTNAME.NameHtml));
							FULLNAME.setValueUrlDecode(params.get(FULLNAME.NameHtml));
							INN.setValueUrlDecode(params.get(INN.NameHtml));
							KPP.setValueUrlDecode(params.get(KPP.NameHtml));
							PHONE.setValueUrlDecode(params.get(PHONE.NameHtml));
							EMAIL.setValueUrlDecode(params.get(EMAIL.NameHtml));
							OTHER.setValueUrlDecode(params.get(OTHER.NameHtml));
							SELECT_PRICES.setValue(General.parseInt(params.get(SELECT_PRICES.NameHtml)));

							COUNTRY.setValueUrlDecode(params.get(COUNTRY.NameHtml));
							REGIONCODE.setValueUrlDecode(params.get(REGIONCODE.NameHtml));
							RAJON.setValueUrlDecode(params.get(RAJON.NameHtml));
							CITY.setValueUrlDecode(params.get(CITY.NameHtml));
							NASPUNKT.setValueUrlDecode(params.get(NASPUNKT.NameHtml));
							STREET.setValueUrlDecode(params.get(STREET.NameHtml));
							INDEX.setValueUrlDecode(params.get(INDEX.NameHtml));
							LITERA.setValueUrlDecode(params.get(LITERA.NameHtml));
							HOUSE.setValueUrlDecode(params.get(HOUSE.NameHtml));
							KORPUS.setValueUrlDecode(params.get(KORPUS.NameHtml));
							ROOM.setValueUrlDecode(params.get(ROOM.NameHtml));
						}

						// Only one action runs per request. If several button names arrive, select
						// wins over delete, and delete wins over save.
						if (select)
						{
							Logger.I(className, "Нажата кнопка выбора");
							btnSelect();
						}
						else if (delete)
						{
							Logger.I(className, "Нажата кнопка удаления");
							btnDelete();
						}
						else if (save)
						{
							Logger.I(className, "Нажата кнопка сохранения");
							btnSave();
						}

						// After delete or save the form is always emptied, so the next page never
						// shows the record just acted on. A company id of -1 at this point means
						// none is selected, and result code 2 asks the user to choose one.
						if (delete || save)
						{
							if (SELECT_COMPANYS.getValue() == -1)
								setResult(2, "Выберите фирму");
							setValueClear();
						}
						else
						{
							// For a plain load or a select, fields are emptied only when no
							// company is selected (-1). Otherwise the values loaded by btnSelect
							// stay on the page.
							if (SELECT_COMPANYS.getValue() == -1)
								setValueClear();
						}

						Logger.I(className, "Подготовка данных");
						setData();
					}
					catch (Exception ex)
					{
						setResult(3, ex.getMessage());
						Logger.E(className, ex.getMessage());
					}

					// Runs outside the try so that every request gets a page back, including
					// failed ones.
					setHtmlOut(resource);
					Logger.I(className, "Завершение метода");
				}

				@Override
				void setValueClear()
				{
					SELECT_COMPANYS.setValueClear();
					SHORTNAME.setValueClear();
					FULLNAME.setValueClear();
					INN.setValueClear();
					KPP.setValueClear();
					PHONE.setValueClear();
					EMAIL.setValueClear();
					OTHER.setValueClear();
					SELECT_PRICES.setValueClear();
					COUNTRY.setValueClear();
					REGIONCODE.setValueClear();
					RAJON.setValueClear();
					CITY.setValueClear();
					NASPUNKT.setValueClear();
					STREET.setValueClear();
					INDEX.setValueClear();
					LITERA.setValueClear();
					HOUSE.setValueClear();
					KORPUS.setValueClear();
					ROOM.setValueClear();
				}

				@Override
				void setValueNew()
				{
					SELECT_COMPANYS.setValueNew();
					SHORTNAME.setValueNew();
					FULLNAME.setValueNew();
					INN.setValueNew();
					KPP.setValueNew();
					PHONE.setValueNew();
					EMAIL.setValueNew();
					OTHER.setValueNew();
					SELECT_PRICES.setValueNew();
					COUNTRY.setValueNew();
					REGIONCODE.setValueNew();
					RAJON.setValueNew();
					CITY.setValueNew();
					NASPUNKT.setValueNew();
					STREET.setValueNew();
					INDEX.setValueNew();
					LITERA.setValueNew();
					HOUSE.setValueNew();
					KORPUS.setValueNew();
					ROOM.setValueNew();
				}

				@Override
				void setData() throws Exception
				{
					// The option list is rebuilt on every request, which keeps it current after a
					// save or delete. The current id is passed so that entry stays selected.
					vals.put(SELECT_COMPANYS.XXX, MyHtml.Html.Select.MyFirms(SELECT_COMPANYS.getValue(), SELECT_COMPANYS.getName0()));
					vals.put(SHORTNAME.XXX, SHORTNAME.getValueXXX());
					vals.put(FULLNAME.XXX, FULLNAME.getValueXXX());
					vals.put(INN.XXX, INN.getValueXXX());
					vals.put(KPP.XXX, KPP.getValueXXX());
					vals.put(PHONE.XXX, PHONE.getValueXXX());
					vals.put(EMAIL.XXX, EMAIL.getValueXXX());
					vals.put(OTHER.XXX, OTHER.getValueXXX());
					// Same as the company list: options are rebuilt each time, with the saved
					// price id kept selected.
					vals.put(SELECT_PRICES.XXX, MyHtml.Html.Select.Prices(SELECT_PRICES.getValue(), SELECT_PRICES.getName0()));
					vals.put(COUNTRY.XXX, COUNTRY.getValueXXX());
					vals.put(REGIONCODE.XXX, REGIONCODE.getValueXXX());
					vals.put(RAJON.XXX, RAJON.getValueXXX());
					vals.put(CITY.XXX, CITY.getValueXXX());
					vals.put(NASPUNKT.XXX, NASPUNKT.getValueXXX());
					vals.put(STREET.XXX, STREET.getValueXXX());
					vals.put(INDEX.XXX, INDEX.getValueXXX());
					vals.put(LITERA.XXX, LITERA.getValueXXX());
					vals.put(HOUSE.XXX, HOUSE.getValueXXX());
					vals.put(KORPUS.XXX, KORPUS.getValueXXX());
					vals.put(ROOM.XXX, ROOM.getValueXXX());
				}
			}
		}
	}
}
