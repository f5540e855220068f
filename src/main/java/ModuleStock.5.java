import java.sql.ResultSet;
import java.util.HashMap;

public class ModuleStock {

	private static final String CrLf = System.lineSeparator();

	public static class mHtml extends InterAbstr.MyModuleHtml {

		private static class Pages {

			private static class GoodsBook extends InterAbstr.AbstrPage {
				private static final String nmM = "ModuleStock.mHtml.GoodsBook.";

				@Override
				boolean getIsSettings() {
					return false;
				}

				@Override
				boolean getIsUserMenu() {
					return true;
				}

				private final String my_resource = "/stock/goodsbook";

				@Override
				String getMyResource() {
					return my_resource;
				}

				private static final String page_name = "Товары";

				@Override
				String getName() {
					return page_name;
				}

				private static final String page_title = "Справочник товаров";

				@Override
				String getTitle() {
					return page_title;
				}

				private static final MyVar.HTML.VarInt IDGOODSGROUP = new MyVar.HTML.VarInt("idgoodsgroup", "", -1, -1);
				private static final MyVar.HTML.VarInt CURR_IDOPER = new MyVar.HTML.VarInt("curridoper", "", -1, -1);
				private static final MyVar.HTML.VarStr TXT_SEARCH = new MyVar.HTML.VarStr("txt_search", "Поиск", 100,
						"","");
				private static final MyVar.HTML.VarBtn BTN_SEARCH = new MyVar.HTML.VarBtn("btn_search", "Найти");

				private static final MyVar.HTML.VarBtn BTN_GOODSGROUPNEW = new MyVar.HTML.VarBtn("btn_goodsgroupnew",
						"+ Группа");
				private static final MyVar.HTML.VarBtn BTN_GOODSNEW = new MyVar.HTML.VarBtn("btn_goodsnew", "+ Товар");

				private static final MyVar.HTML.VarStr LST_GOODS = new MyVar.HTML.VarStr("lst_goods", "", 0, "", "");

				private static final String td_mode_select_oper = "<td><a href=\""
						+ "/stock/doc/det/goods?authdata=authdataXXX&idoper=idoperXXX&idgoods=idgoodsXXX\">"
						+ "Выбрать" + "</a></td>";

				String tdPatternName() {
					String result = "<td>Код</td>";
					if (MyCloud.Info.GetActive()) {
						result += "<td>Вн.Код</td>";
					}
					result += "<td>Артикул</td><td>Название</td><td>Тип</td><td>Штрих-код</td><td>Остаток</td>";
					return result;
				}

				String tdPatternVal() {
					String result = "<td>" + "idgoodsXXX" + "</td>";
					if (MyCloud.Info.GetActive()) {
						result += "<td>" + "ext_codeXXX" + "</td>";
					}
					result += "<td>" + "articleXXX" + "</td>" + "<td><a href=\"" + "/stock/goods?"
							+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml
							+ "=" + IDGOODSGROUP.getValue() + "&idgoods=" + "idgoodsXXX" + "\">"
							+ "nameXXX" + "</a></td>" + "<td>" + "typeXXX" + "</td>"
							+ "<td><b>" + "barcodeXXX" + "</b></td>" + "<td>"
							+ "amountXXX" + "</td>";
					return result;
				}

				@Override
				String getPattern(String resource) {
					String result = MyHtml.GetPage.getNameForm(page_name)

							+ "<form action=\"" + resource + "\" method=\"POST\">" + CrLf + "\t<input name=\""
							+ MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX
							+ "\" />" + CrLf + "\t<input name=\"" + IDGOODSGROUP.NameHtml
							+ "\" type=\"hidden\" value=\"" + IDGOODSGROUP.XXX + "\" />" + CrLf + "\t<input name=\""
							+ CURR_IDOPER.NameHtml + "\" type=\"hidden\" value=\"" + CURR_IDOPER.XXX + "\" />" + CrLf
							+ CrLf
							+ "\t<table border=\"0\" " + MyHtml.Pattern.GetTableStyle25() + ">" + CrLf
							+ "\t\t<tr>" + CrLf + "\t\t\t<td>";

					if (MyCloud.Info.GetActive()) {
						result += "<b>" + BTN_GOODSGROUPNEW.NameUser + "</b>";
					} else {
						result += "<b><a href=\"/stock/goodsgroup?" + MyVar.HTML.AUTHDATA.NameHtml + "="
								+ MyVar.HTML.AUTHDATA.XXX + "&parentidgroup=" + IDGOODSGROUP.XXX
								+ "&idgoodsgroup=0\">" + BTN_GOODSGROUPNEW.NameUser + "</a></b>";
					}

					result += "\t\t\t</td>" + "\t\t\t<td>"

							+ TXT_SEARCH.NameUser + "&nbsp;&nbsp;" + "<input autofocus name=\"" + TXT_SEARCH.NameHtml
							+ "\" type=\"text\" value=\"" + TXT_SEARCH.XXX + "\" />" + "&nbsp;&nbsp;"
							+ "<input name=\"" + BTN_SEARCH.NameHtml + "\" type=\"submit\" value=\""
							+ BTN_SEARCH.NameUser + "\" />" +
							"\t\t\t</td>" + CrLf + "\t\t\t<td>";

					if (MyCloud.Info.GetActive()) {
						result += "<b>" + BTN_GOODSNEW.NameUser + "</b>";
					} else {
						result += "<b><a href=\"/stock/goods?" + MyVar.HTML.AUTHDATA.NameHtml + "="
								+ MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml + "=" + IDGOODSGROUP.XXX
								+ "&idgoods=0\">" + BTN_GOODSNEW.NameUser + "</a></b>";
					}
							result += "\t\t\t</td>"
							+ "\t\t</tr>" + CrLf
							+ "\t</table>" + CrLf
							+ "\t<table border=\"1\" " + MyHtml.Pattern.GetTableStyle5() + ">" + CrLf + "\t\t"
							+ LST_GOODS.XXX + CrLf + "\t</table>" + CrLf + "</form>";

					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par) {
					final String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						// Удаляем значения полей
						setClear();

						String folder_close_base64 = "R0lGODlhEAAQAKIAAPf39///zpycAP/OnM7OYwAAAP//nP///yH5BAAAAAAALAAAAAAQABAAAANGeLrcLBAWtwQIwRgxnSBgSESRImBoihnEdGpwbAzt8cpzXt/4MO+ZmG/IcgWFOZoRRhwqbYFmcvD8iK6hTmHL7XYp4DA4AQA7";
						String folder_open_base64 = "R0lGODlhEAAQAKIAAM7OY//OnJycAP//nAAAAP///wAAAAAAACH5BAAAAAAALAAAAAAQABAAAANEWLrcLBC618QsdmiNo8TFJjIAAYqoVnpsBAxriAZDUAKxSNcwgZsZXS0gIBRPPFpguTKBlENm0dlqEZyFq3a7vXi/jQQAOw==";

						Logger.I(nm, "Считываем входящие параметры");
						vals.put(MyVar.HTML.AUTHDATA.XXX, arr_par.get(MyVar.HTML.AUTHDATA.NameHtml));
						IDGOODSGROUP.setValue(General.parseInt(arr_par.get(IDGOODSGROUP.NameHtml)));
						TXT_SEARCH.setValueUrlDecode(arr_par.get(TXT_SEARCH.NameHtml));

						boolean btn_search = (arr_par.get(BTN_SEARCH.NameHtml) != null ? true : false);
						// Формируем список справочника
						String goodsXXX = "<tr>" + tdPatternName();

						goodsXXX += "</tr>";

						// Добавляем дополнительное условие в зависимости от нажатой кнопки
						String where = "";
						// Если нажата кнопка Поиск
						if (btn_search && !TXT_SEARCH.getValue().equals("")) {
							Logger.I(nm, "Нажата кнопка поиска");
							where = " AND (";
							boolean isbarcode = false;
							try {
								Long.parseLong(TXT_SEARCH.getValue());
								isbarcode = (TXT_SEARCH.getValue().length() == 8 || TXT_SEARCH.getValue().length() == 13
										? true
										: false);
							} catch (Exception ex) {
							}

							int idgoods = -1;
							// Если это штрих-код, то находим IDGOODS
							if (isbarcode) {
								idgoods = DB.Stock.Goods.GetIDGoodsByBarcode(TXT_SEARCH.getValue());
							}

							where += "g.idgoods=" + idgoods;
							where += " OR g.idgoods LIKE '%"
									+ DB.SQLReplace(TXT_SEARCH.getValue()) + "%'";
							where += " OR g." + "ext_code" + " LIKE '%"
									+ DB.SQLReplace(TXT_SEARCH.getValue()) + "%'";
							where += " OR g.name LIKE '%" + DB.SQLReplace(TXT_SEARCH.getValue()) + "%'";

							where += ")";

							// Иначе (поиск не нажат или текст поиска пуст) выводим группы товаров
						} else {
							ResultSet sqlr = DB.Stock.Goods.GetGoodsGroupForShow(IDGOODSGROUP.getValue());
							String tmp;
							while (sqlr.next()) {
								tmp = "<tr>";
								if (sqlr.getInt(1) == IDGOODSGROUP.getValue()) {
									tmp += "<td><img src=\"data:image/png;base64, " + folder_open_base64 + "\"></td>";
									if (MyCloud.Info.GetActive()) {
										tmp += "<td>" + sqlr.getString(2) + "</td>";
									}
									tmp += "<td></td>" + "<td><b><a href=\"/stock/goodsbook?"
											+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml
											+ "=" + sqlr.getInt(4) + "\">"
											+ General.HTMLReplace(sqlr.getString(3)) + "</a></b></td>" + "<td></td>"
											+ "<td></td>" + "<td></td>";
								} else {
									tmp += "<td><img src=\"data:image/png;base64, " + folder_close_base64 + "\"></td>";
									if (MyCloud.Info.GetActive()) {
										tmp += "<td>" + sqlr.getString(2) + "</td>";
									}
									tmp += "<td></td>" + "<td><a href=\"/stock/goodsbook?"
											+ MyVar.HTML.AUTHDATA.NameHtml + "=" + MyVar.HTML.AUTHDATA.XXX + "&" + IDGOODSGROUP.NameHtml
											+ "=" + sqlr.getInt(1) + "\">"
											+ General.HTMLReplace(sqlr.getString(3)) + "</a></td>"
											+ "<td><b><a href=\"/stock/goodsgroup?" + MyVar.HTML.AUTHDATA.NameHtml + "="
											+ MyVar.HTML.AUTHDATA.XXX + "&parentidgroup=" + sqlr.getInt(4) + "&idgoodsgroup="
											+ sqlr.getInt(1) + "\">" + "..." + "</a></b></td>" + "<td></td>"
											+ "<td></td>";
								}
								goodsXXX += tmp + "</tr>" + CrLf;
							}
							sqlr.close();
						}

						ResultSet sqlr = DB.Stock.Goods.GetListForShow(IDGOODSGROUP.getValue(), where);
						String tmp;
						while (sqlr.next()) {
							tmp = tdPatternVal();
							tmp = tmp.replace("idgoodsXXX", "" + sqlr.getInt(1));
							tmp = tmp.replace("ext_codeXXX", "" + sqlr.getString(2));
							tmp = tmp.replace("articleXXX", "" + sqlr.getString(7));
							tmp = tmp.replace("nameXXX", General.HTMLReplace(sqlr.getString(3)));
							tmp = tmp.replace("typeXXX", sqlr.getString(4));
							// Если штрих кода нет, то выводим - (тире)
							if (sqlr.getObject(5) == null) {
								tmp = tmp.replace("barcodeXXX", "-");
							} else {
								tmp = tmp.replace("barcodeXXX", sqlr.getString(5));
							}
							// Если остаток = 0.0, то выводим - (тире)
							if (General.DoubleIsEqual(sqlr.getDouble(6), 0.)) {
								tmp = tmp.replace("amountXXX", "-");
							} else {
								tmp = tmp.replace("amountXXX", "" + sqlr.getDouble(6));
							}

							goodsXXX += "<tr>" + tmp + "</tr>\n";
						}

						sqlr.close();

						LST_GOODS.setValue(goodsXXX);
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
				}

				@Override
				void setValueNew() {
				}

				@Override
				void setData() throws Exception {
					vals.put(IDGOODSGROUP.XXX, IDGOODSGROUP.getValueXXX());
					vals.put(TXT_SEARCH.XXX, TXT_SEARCH.getValueXXX());
					vals.put(LST_GOODS.XXX, LST_GOODS.getValueXXX());
				}
			}
		}
	}

}
