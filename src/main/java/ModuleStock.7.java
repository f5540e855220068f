import java.util.HashMap;

public class ModuleStock {

	private static final String CrLf = System.lineSeparator();

	public static class mHtml extends InterAbstr.MyModuleHtml {

		private static class Pages {

			/**
			 * Page for creating, editing or deleting one goods item. The field descriptors are
			 * static, so their values are shared by every instance of this page.
			 */
			private static class Goods extends InterAbstr.AbstrPage {
				private static final String nmM = "ModuleStock.mHtml.Goods.";

				private static final String page_name = "Товар";
				private static final String page_title = "Создание, редактирование или удаление товара";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				@Override
				String getMyResource() {
					return "/stock/goods";
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				private static final MyVar.HTML.VarInt IDGOODS = new MyVar.HTML.VarInt("idgoods", "Код:", -1, -1);
				private static final MyVar.HTML.VarStr EXTCODE = new MyVar.HTML.VarStr("ext\u0441ode", "Внешний код:", 36, "", "");
				private static final MyVar.HTML.VarSel IDGOODSTYPE = new MyVar.HTML.VarSel("idgoodstype", "Тип:", -1, -1, null);
				private static final MyVar.HTML.VarSel IDGOODSGROUP = new MyVar.HTML.VarSel("idgoodsgroup", "Группа:", -1, -1, "-");
				private static final MyVar.HTML.VarStr PARENT_NAME = new MyVar.HTML.VarStr("parentgroupname", "", 50, "", "");
				private static final MyVar.HTML.VarStr OKEI = new MyVar.HTML.VarStr("okei", "Код ОКЕИ:", 5, "", "");
				private static final MyVar.HTML.VarStr ARTICLE = new MyVar.HTML.VarStr("article", "Артикул:", 50, "", "");
				private static final MyVar.HTML.VarStr GNAME = new MyVar.HTML.VarStr("gname", "Название:", 500, "", "");
				private static final MyVar.HTML.VarStr BARCODE = new MyVar.HTML.VarStr("barcode", "Добать штрих-код:", 50, "", "");
				private static final MyVar.HTML.VarStr BARCODES = new MyVar.HTML.VarStr("barcodes", "", 0, "", "");

				@Override
				String getPattern(String resource) {
					// Builds a template with XXX placeholders that setData fills through vals. The
					// group id in the link is read now, not through a placeholder, so the pattern
					// reflects the group set for the current request.
					String result = MyHtml.GetPage.getNameForm(page_name)
							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
							+ "	<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf
							+ "	<input name=\"" + IDGOODS.NameHtml + "\" type=\"hidden\" value=\"" + IDGOODS.XXX + "\" />" + CrLf
							+ "" + CrLf
							+ "Текущая группа: <b><a href=\"/stock/goodsbook?"
							+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&"
							+ IDGOODSGROUP.NameHtml + "=" + IDGOODSGROUP.getValue() + "\">" + PARENT_NAME.XXX
							+ "</a></b><br><br>" + CrLf
							+ "" + CrLf
							+ "	<table " + MyHtml.Pattern.GetTableStyle10() + ">" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + IDGOODS.NameUser + "</td>" + CrLf
							+ "			<td>" + IDGOODS.getValueXXX() + "</td>" + CrLf
							+ "		</tr>" + CrLf;
					// The external code row is shown only when MyCloud is active, and only as
					// read-only text.
					if (MyCloud.Info.GetActive())
						result += "		<tr>" + CrLf
								+ "			<td>" + EXTCODE.NameUser + "</td>" + CrLf
								+ "			<td>" + EXTCODE.XXX + "</td>" + CrLf
								+ "		</tr>" + CrLf;
					result += "		<tr>" + CrLf
							+ "			<td>" + IDGOODSTYPE.NameUser + "</td>" + CrLf
							+ "			<td><select name=\"" + IDGOODSTYPE.NameHtml + "\">" + IDGOODSTYPE.XXX + "</select></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		<tr>" + CrLf
							+ "			<td>" + IDGOODSGROUP.NameUser + "</td>" + CrLf
							+ "			<td><select name=\"" + IDGOODSGROUP.NameHtml + "\">" + IDGOODSGROUP.XXX + "</select></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "			<td>" + OKEI.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + OKEI.NameHtml + "\" type=\"text\" value=\"" + OKEI.XXX + "\" size=\"" + OKEI.getLength() + "\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		</tr>" + CrLf
							+ "			<td>" + ARTICLE.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + ARTICLE.NameHtml + "\" type=\"text\" value=\"" + ARTICLE.XXX + "\" size=\"20\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		</tr>" + CrLf
							+ "			<td>" + GNAME.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + GNAME.NameHtml + "\" type=\"text\" value=\"" + GNAME.XXX + "\" size=\"50\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ "		</tr>" + CrLf
							+ "			<td>" + BARCODE.NameUser + "</td>" + CrLf
							+ "			<td><input name=\"" + BARCODE.NameHtml + "\" type=\"text\" value=\"\" size=\"20\" /></td>" + CrLf
							+ "		</tr>" + CrLf
							+ BARCODES.XXX
							+ "	</table>" + CrLf
							+ "" + CrLf;
					result += MyHtml.Pattern.BtnDeleteSave(MyCloud.Info.GetActive()) + "</form>";
					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					// "<>" tags log lines from the entry method.
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
						Logger.I(nm, "Считываем входящие параметры");
						// The auth value is escaped before storage because the pattern puts it
						// inside a quoted attribute and a link.
						vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtml(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
						IDGOODS.setValue(General.parseInt(arr_par.get(IDGOODS.NameHtml)));
						IDGOODSGROUP.setValue(General.parseInt(arr_par.get(IDGOODSGROUP.NameHtml)));
						// The group name is looked up before branching, so the "current group"
						// link is filled on every path, including delete.
						PARENT_NAME.setValue(DB.Stock.GoodsGroup.GetName(IDGOODSGROUP.getValue()));
						// If both buttons arrive, save takes precedence over delete.
						boolean btn_save = (arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml) != null);
						boolean btn_delete = (arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null);
						if (btn_save) {
							// Editable fields are taken from the request only on save. Otherwise
							// they come from the database or from setValueNew. EXTCODE is never
							// read from the request and is not passed to SetData.
							IDGOODSTYPE.setValue(General.parseInt(arr_par.get(IDGOODSTYPE.NameHtml)));
							OKEI.setValueUrlDecode(arr_par.get(OKEI.NameHtml));
							ARTICLE.setValueUrlDecode(arr_par.get(ARTICLE.NameHtml));
							GNAME.setValueUrlDecode(arr_par.get(GNAME.NameHtml));
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						} else if (btn_delete) {
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
							String refresh_link = "/stock/goodsbook?"
									+ MyVar.HTML.AUTHDATA.NameHtml + "=" + escapeHtml(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)) + "&"
									+ IDGOODSGROUP.NameHtml + "=" + IDGOODSGROUP.getValue();
							// The redirect is set whatever btnDelete reports. After one second it
							// returns to the goods book of the same group.
							setRedirect("<meta http-equiv=\"refresh\" content=\"1;URL=" + refresh_link + "\" />");
						} else if (IDGOODS.getValue() > 0) {
							DB.Stock.Goods.GetData row = new DB.Stock.Goods.GetData(IDGOODS.getValue());
							// Result code 1 is success. This class uses 2 for a validation error
							// and 3 for a caught exception.
							if (row.getResultCode() == 1) {
								EXTCODE.setValue(row.row_ext_code);
								IDGOODSTYPE.setValue(row.row_idgoodstype);
								OKEI.setValue(row.row_unit_okei);
								ARTICLE.setValue(row.row_article);
								GNAME.setValue(row.row_name);
							} else
								setResult(row.getResultCode(), row.getResultText());
						} else
							setValueNew();
						Logger.I(nm, "Подготовка данных");
						// setData runs after every branch so the placeholders are always filled.
						setData();
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					// This runs outside the try, so the page is rendered even after an exception.
					// The result set in the catch appears on the page.
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}

				@Override
				void setValueClear() {
				}

				@Override
				void setValueNew() {
					EXTCODE.setValueNew();
					IDGOODSTYPE.setValueNew();
					OKEI.setValueNew();
					ARTICLE.setValueNew();
					GNAME.setValueNew();
				}

				@Override
				void setData() throws Exception {
					vals.put(IDGOODS.XXX, IDGOODS.getValueXXX());
					vals.put(EXTCODE.XXX, EXTCODE.getValueXXX());
					vals.put(IDGOODSTYPE.XXX, MyHtml.Html.Select.GoodsType(IDGOODSTYPE.getValue(), false, IDGOODSTYPE.getName0()));
					vals.put(IDGOODSGROUP.XXX, MyHtml.Html.Select.GoodsGroup(IDGOODSGROUP.getValue(), IDGOODSGROUP.getName0()));
					vals.put(OKEI.XXX, OKEI.getValueXXX());
					vals.put(ARTICLE.XXX, ARTICLE.getValueXXX());
					vals.put(GNAME.XXX, GNAME.getValueXXX());
					vals.put(PARENT_NAME.XXX, PARENT_NAME.getValueXXX());
				}

				/**
				 * Replaces the five HTML-special characters one char at a time, so an existing
				 * "&amp;" becomes "&amp;amp;". For example, a"<b becomes a&quot;&lt;b. Null is
				 * returned as null.
				 */
				private static String escapeHtml(String s) {
					if (s == null)
						return null;
					StringBuilder sb = new StringBuilder(s.length());
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						switch (c) {
						case '&':
							sb.append("&amp;");
							break;
						case '<':
							sb.append("&lt;");
							break;
						case '>':
							sb.append("&gt;");
							break;
						case '"':
							sb.append("&quot;");
							break;
						case '\'':
							sb.append("&#39;");
							break;
						default:
							sb.append(c);
						}
					}
					return sb.toString();
				}

				private void btnSave() {
					final String nm = nmM + "btnSave";
					Logger.I(nm, "Старт метода");
					try {
						// Only an exactly empty name is rejected. A name of spaces passes.
						if (GNAME.getValue().equals(""))
							setResult(2, "Поле названия не может быть пустым!");
						else {
							int idgoods = IDGOODS.getValue();
							int idgoodstype = IDGOODSTYPE.getValue();
							int idgoodsgroup = IDGOODSGROUP.getValue();
							String unit_okei = OKEI.getValue();
							String article = ARTICLE.getValue();
							String name = GNAME.getValue();
							DB.Stock.Goods.SetData row = new DB.Stock.Goods.SetData(idgoods, idgoodstype, idgoodsgroup, unit_okei, article, name);
							if (row.getResultCode() == 1) {
								// The id returned by SetData replaces the posted one. A newly
								// created item then carries its real id in the hidden field, and
								// the next save edits it instead of creating another.
								IDGOODS.setValue(row.getIDGoods());
							} else
								setResult(row.getResultCode(), row.getResultText());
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
						// The posted id is used as is, even if it is zero or below.
						DB.Stock.Goods.Delete del = new DB.Stock.Goods.Delete(IDGOODS.getValue());
						if (del.getResultCode() != 1) {
							setResult(del.getResultCode(), del.getResultText());
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}

			}

			/**
			 * Stock documents page. It renders only an empty form.
			 */
			private static class DocBook extends InterAbstr.AbstrPage {
				private static final String nmM = "ModuleStock.mHtml.DocBook.";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				@SuppressWarnings("unused")
				private final String my_resource = "/stock/docbook";

				private static final String page_name = "Документы";
				private static final String page_title = "Складские документы";

				@Override
				String getMyResource() {
					return "/stock/docbook";
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				@Override
				String getPattern(String resource) {
					String result = MyHtml.GetPage.getNameForm(page_name)
							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
							+ "</form>";
					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					setHtmlOut(resource);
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
			}

			/**
			 * Shelf-life page. It renders only an empty form.
			 */
			private static class Life extends InterAbstr.AbstrPage {
				private static final String nmM = "ModuleStock.mHtml.Life.";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				@SuppressWarnings("unused")
				private final String my_resource = "/stock/life";

				private static final String page_name = "Сроки годности";
				private static final String page_title = "Сроки годности";

				@Override
				String getMyResource() {
					return "/stock/life";
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				@Override
				String getPattern(String resource) {
					String result = MyHtml.GetPage.getNameForm(page_name)
							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf
							+ "</form>";
					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					setHtmlOut(resource);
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
			}

			private static class SettMyCompany extends InterAbstr.AbstrPage {
				private static final String nmM = "ModuleStock.mHtml.SettMyCompany.";

				/**
				 * True marks this as a settings page, unlike the stock pages above.
				 */
				@Override
				boolean getIsSettings() {
					return true;
				}

				@Override
				boolean getIsUserMenu() {
					return false;
				}

				@SuppressWarnings("unused")
				private final String my_resource = "/settings/mycompany";

				private static final String page_name = "Наши фирмы";
				private static final String page_title = "Наши фирмы";

				@Override
				String getMyResource() {
					return "/settings/mycompany";
				}

				@Override
				String getName() {
					return page_name;
				}

				@Override
				String getTitle() {
					return page_title;
				}

				@SuppressWarnings("unused")
				private static final MyVar.HTML.VarSel SELECT_COMPANYS = new MyVar.HTML.VarSel("companys", null, -1, 0, "- Создать фирму -");
				private static final MyVar.HTML.VarStr SHORTNAME = new MyVar.HTML.VarStr("company_shortname", "Название краткое:", 100, "", "Своя фирма");
				private static final MyVar.HTML.VarStr FULLNAME = new MyVar.HTML.VarStr("company_fullname", "Название полное:", 200, "", "Своя фирма");

			}
		}

	}
}
