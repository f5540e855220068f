import java.util.HashMap;

public class ModuleStock 
{

	private static final String CrLf= System.lineSeparator();
	
	public static class mHtml extends InterAbstr.MyModuleHtml 
	{
		
		private static class Pages 
		{
			
			private static class GoodsGroup extends InterAbstr.AbstrPage 
			{
				
				private static final String nmM= "ModuleStock.mHtml.GoodsGroup.";
				private static final String page_name= "Группа товаров";
				private static final String page_title= "Создание, редактирование или удаление группы товаров";
				
				@Override String getName() { return page_name; }
				@Override String getTitle() { return page_title; }
				@Override boolean getIsUserMenu() { return false; }
				@Override boolean getIsSettings() { return false; }
				@Override String getMyResource() { return "/stock/goodsgroup"; }
				
				private static final MyVar.HTML.VarInt IDGOODSGROUP= new MyVar.HTML.VarInt("idgoodsgroup", "", -1, -1);
				private static final MyVar.HTML.VarInt PARENTIDGROUP= new MyVar.HTML.VarInt("parentidgroup", "", -1, -1);
				private static final MyVar.HTML.VarStr PARENT_NAME= new MyVar.HTML.VarStr("parentgroupname", "", 50, "", "");
				private static final MyVar.HTML.VarStr GG_NAME= new MyVar.HTML.VarStr("gg_name", "Название:", 50, "", "");
				private static final MyVar.HTML.VarStr GG_EXT_CODE= new MyVar.HTML.VarStr("gg_ext_code", "Внешний код:", 36, "", "");
				
				@Override
				String getPattern(String resource)
				{
					String result=MyHtml.GetPage.getNameForm(page_name)
							+"<form action=\""+resource+"\" method=\"POST\">"+CrLf
							+"\t<input name=\""+MyVar.HTML.AUTHDATA.NameHtml+"\" type=\"hidden\" value=\""+MyVar.HTML.AUTHDATA.XXX+"\" />"+CrLf
							+"\t<input name=\""+IDGOODSGROUP.NameHtml+"\" type=\"hidden\" value=\""+IDGOODSGROUP.XXX+"\" />"+CrLf
							+"\t<input name=\""+PARENTIDGROUP.NameHtml+"\" type=\"hidden\" value=\""+PARENTIDGROUP.XXX+"\" />"+CrLf
							+""+CrLf
							+"Текущая группа: <b><a href=\"/"+"stock"+"/goodsbook?"+MyVar.HTML.AUTHDATA.NameHtml+"="+MyVar.HTML.AUTHDATA.XXX+"&"+IDGOODSGROUP.NameHtml+"="+PARENTIDGROUP.XXX+"\">"+PARENT_NAME.XXX+"</a></b><br><br>"+CrLf
							+""+CrLf
							+"\t<table "+MyHtml.Pattern.GetTableStyle10()+">"+CrLf
							+"\t\t<tr>"+CrLf
							+"\t\t\t<td>"+GG_NAME.NameUser+"</td>"+CrLf
							+"\t\t\t<td><input name=\""+GG_NAME.NameHtml+"\" type=\"text\" value=\""+GG_NAME.XXX+"\" size=\""+GG_NAME.getLength()+"\"/></td>"+CrLf
							+"\t\t</tr>"+CrLf
							;
					// The external code row is shown read-only, and only when the cloud info is
					// active.
					if(MyCloud.Info.GetActive()) result+="\t\t<tr>"+CrLf
								+"\t\t\t<td>"+GG_EXT_CODE.NameUser+"</td>"+CrLf
								+"\t\t\t<td>"+GG_EXT_CODE.XXX+"</td>"+CrLf
								+"\t\t</tr>"+CrLf
								;
					result+="\t</table>"+CrLf
							+""+CrLf
							+MyHtml.Pattern.BtnDeleteSave(MyCloud.Info.GetActive())
							+"</form>"
							;
					return result;
				}

				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par)
				{
					final String nm=nmM+"<>";
					Logger.I(nm, "Старт метода");

					try {
						setClear();

						// чтение принятых параметров
						{
							Logger.I(nm, "Считываем входящие параметры");

							vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtmlAttr(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
							
							PARENTIDGROUP.setValue(General.parseInt(arr_par.get(PARENTIDGROUP.NameHtml)));
							// The parent name lookup needs the parent id, so the parent id has to
							// be read first.
							PARENT_NAME.setValue(DB.Stock.GoodsGroup.GetName(PARENTIDGROUP.getValue()));
							IDGOODSGROUP.setValue(General.parseInt(arr_par.get(IDGOODSGROUP.NameHtml)));
							// Only the presence of a button's parameter counts, not its value. If
							// both buttons are sent, save wins and delete is not run.
							boolean btn_save= (arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null);
							boolean btn_delete= (arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null);
						
							if(btn_save) 
							{								 
								// The name comes from the request only on save. Otherwise it is
								// loaded from the database when an existing group id is above 0.
								GG_NAME.setValueUrlDecode(arr_par.get(GG_NAME.NameHtml));
								Logger.I(nm, "Нажата кнопка сохранения");
								btnSave();
							}
							else if(btn_delete) 
							{
								Logger.I(nm, "Нажата кнопка удаления");
								btnDelete();
								String refresh_link=
										"/stock/goodsbook?"
											+MyVar.HTML.AUTHDATA.NameHtml+"="+arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)+"&"
											+PARENTIDGROUP.NameHtml+"="+PARENTIDGROUP.getValue();
								// The redirect goes back to the goods book after a one-second
								// delay. The whole link is escaped once here, so the raw auth
								// value from the request is used when building it.
								setRedirect("<meta http-equiv=\"refresh\" content=\"1;URL="+escapeHtmlAttr(refresh_link)+"\" />");
							}
							else if(IDGOODSGROUP.getValue()>0)
							{
								DB.Stock.GoodsGroup.GetData row= new DB.Stock.GoodsGroup.GetData(IDGOODSGROUP.getValue());
								// A result code of 1 means success. Any other code and its text
								// are passed on to the page.
								if(row.getResultCode()==1)
								{
									GG_EXT_CODE.setValue(row.row_ext_code);
									GG_NAME.setValueUrlDecode(row.row_name);
								}
								else setResult(row.getResultCode(), row.getResultText());
							}
						}

						Logger.I(nm, "Подготовка данных");
						// If anything above throws, this is skipped, but the page is still
						// rendered with the error result.
						setData();
						
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					setHtmlOut(resource);
					
					Logger.I(nm, "Завершение метода");
				}

				@Override void setValueClear() {}
				@Override void setValueNew() {}
				
				@Override
				void setData() throws Exception 
				{
					vals.put(IDGOODSGROUP.XXX,	IDGOODSGROUP.getValueXXX());
					vals.put(PARENTIDGROUP.XXX,	PARENTIDGROUP.getValueXXX());
					vals.put(PARENT_NAME.XXX,	PARENT_NAME.getValueXXX());
					vals.put(GG_NAME.XXX,		GG_NAME.getValueXXX());
					vals.put(GG_EXT_CODE.XXX,			GG_EXT_CODE.getValueXXX());
				}
				
				private void btnSave()
				{
					final String nm= nmM+"btnSave";
					Logger.I(nm, "Старт метода");
					
					try {
						// An empty name is rejected with code 2 before any database call. Code 3
						// is used for exceptions.
						if(GG_NAME.getValue().equals("")) {
							setResult(2, "Поле названия не может быть пустым!");
						}
						else
						{
							int idgoodsgroup=IDGOODSGROUP.getValue();
							int parentidgroup=PARENTIDGROUP.getValue();
							String name=GG_NAME.getValue();
							
							DB.Stock.GoodsGroup.SetData row= new DB.Stock.GoodsGroup.SetData(idgoodsgroup, parentidgroup, name);
							if(row.getResultCode()!=1) setResult(row.getResultCode(), row.getResultText());
						}
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					
					Logger.I(nm, "Завершение метода");
				}
				
				private void btnDelete()
				{
					final String nm= nmM+"btnDelete";
					Logger.I(nm, "Старт метода");
					
					try {
						DB.Stock.GoodsGroup.Delete del= new DB.Stock.GoodsGroup.Delete(IDGOODSGROUP.getValue());
						if(del.getResultCode()!=1) setResult(del.getResultCode(), del.getResultText());
					} catch (Exception ex) {
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					
					Logger.I(nm, "Завершение метода");
				}
				
				private static String escapeHtmlAttr(String s)
				{
					if(s==null) return null;
					// Ampersands must be replaced first; otherwise the ampersands inside the
					// entities added by the later replacements would be escaped a second time.
					// Null passes through as null.
					return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
							.replace("<", "&lt;").replace(">", "&gt;");
				}
															
			}

		}
	}

	
}
