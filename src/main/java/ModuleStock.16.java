import java.util.HashMap;

public class ModuleStock {

	/**
	 * Line breaks in the generated HTML follow the host platform, so the output differs between
	 * Windows and other systems.
	 */
	private static final String CrLf = System.lineSeparator();
	
	public static class mHtml extends InterAbstr.MyModuleHtml {
		
		static private class Pages {
			
			
			
			/**
			 * Employee editing page at /settings/employee. It is listed among the settings and not
			 * in the user menu.
			 */
			static private class SettEmployee extends InterAbstr.AbstrPage {
				
				private static final String nmM = "ModuleStock.mHtml.SettEmployee.";
				
				@Override
				boolean getIsSettings() {
					return true;
				}
				
				@Override
				boolean getIsUserMenu() {
					return false;
				}
				
				private final String my_resource = "/settings/employee";
				@Override
				String getMyResource() {
					return my_resource;
				}
				
				private static final String page_name = "Сотрудники";
				@Override
				String getName() {
					return page_name;
				}
				private static final String page_title = page_name;
				@Override
				String getTitle() {
					return page_title;
				}
				
				/**
				 * These field objects are static, so every use of this page shares them. A value
				 * stays until setValue or setValueClear replaces it.
				 */
				private static final MyVar.HTML.VarSel SELECT_EMPLOYEES = new MyVar.HTML.VarSel("employees", "Сотрудники:", -1, 0, "- Добавить сотрудника -");
						
				private static final MyVar.HTML.VarSel SELECT_USERS = new MyVar.HTML.VarSel("users", "Пользователь:", -1, 0, "-");
				private static final MyVar.HTML.VarSel SELECT_ROOMS = new MyVar.HTML.VarSel("rooms", "Помещение:", -1, 0, "-");
				private static final MyVar.HTML.VarStr EMPLOYEE_FIO = new MyVar.HTML.VarStr("employee_fio", "ФИО:", 50, "", "Сотрудник");
				private static final MyVar.HTML.VarStr EMPLOYEE_INN = new MyVar.HTML.VarStr("employee_inn", "ИНН:", 12, "", "");
				
				/**
				 * Each XXX marker is the key under which generateHtml and setData store the text
				 * to insert.
				 */
				@Override
				String getPattern(String resource) {
					return 
						MyHtml.GetPage.getNameForm(page_name) + 
						"<form action=\"" + resource + "\" method=\"POST\">" + CrLf +
							"	<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />" + CrLf +
							"	<select size=\"5\" name=\"" + SELECT_EMPLOYEES.NameHtml + "\">" + SELECT_EMPLOYEES.XXX + "</select>" + CrLf +
							"	<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>" + CrLf +
							"	<table>" + CrLf + 
							"		<tr>" + CrLf +
							"			<td>" + SELECT_USERS.NameUser + "</td>" + CrLf +
							"			<td><select name=\"" + SELECT_USERS.NameHtml + "\">" + SELECT_USERS.XXX + "</select></td>" + CrLf +
							"		</tr>" + CrLf +
							"		<tr>" + CrLf +
							"			<td>" + SELECT_ROOMS.NameUser + "</td>" + CrLf +
							"			<td><select name=\"" + SELECT_ROOMS.NameHtml + "\">" + SELECT_ROOMS.XXX + "</select></td>" + CrLf +
							"		</tr>" + CrLf +
							"		<tr>" + CrLf +
							"			<td>" + EMPLOYEE_FIO.NameUser + "</td>" + CrLf +
							"			<td><input name=\"" + EMPLOYEE_FIO.NameHtml + "\" type=\"text\" value=\"" + EMPLOYEE_FIO.XXX + "\" /></td>" + CrLf +
							"		</tr>" + CrLf +
							"		<tr>" + CrLf +
							"			<td>" + EMPLOYEE_INN.NameUser + "</td>" + CrLf +
							"			<td><input name=\"" + EMPLOYEE_INN.NameHtml + "\" type=\"number\" value=\"" + EMPLOYEE_INN.XXX + "\" /></td>" + CrLf +
							"		</tr>" + CrLf +
							"	</table>" + CrLf +
							"	<br>" + CrLf +
							"	<input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />" + CrLf +
							"	<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\"   type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" />" + CrLf +
						"</form>";
				}
				
				@Override
				void generateHtml(String resource, HashMap<String, String> arr_par){
					String nm = nmM + "<>";
					Logger.I(nm, "Старт метода");
					try {
						setClear();
						Logger.I(nm, "Считываем входящие параметры");
						// Auth data is echoed back into a hidden attribute, so it is escaped
						// first.
						vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtml(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
						SELECT_EMPLOYEES.setValue(General.parseInt(arr_par.get(SELECT_EMPLOYEES.NameHtml)));
						boolean btn_select = arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml) != null;
						boolean btn_delete = arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml) != null;
						boolean btn_save   = arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)   != null;
						// The edit fields are read only on save. Select and delete work from the
						// employee list alone.
						if(btn_save){
							SELECT_USERS.setValue(General.parseInt(arr_par.get(SELECT_USERS.NameHtml)));
							SELECT_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_ROOMS.NameHtml)));
							EMPLOYEE_FIO.setValueUrlDecode(arr_par.get(EMPLOYEE_FIO.NameHtml));
							EMPLOYEE_INN.setValueUrlDecode(arr_par.get(EMPLOYEE_INN.NameHtml));
						}
						// Only one action runs per request. Select takes precedence over delete,
						// and delete over save.
						if(btn_select){
							Logger.I(nm, "Нажата кнопка выбора");
							btnSelect();
						}else
						if(btn_delete){
							Logger.I(nm, "Нажата кнопка удаления");
							btnDelete();
						}else
						if(btn_save){
							Logger.I(nm, "Нажата кнопка сохранения");
							btnSave();
						}
						// After delete or save the edit fields are always cleared. A plain request
						// clears them only when the list holds -1.
						if(!btn_delete && !btn_save){
							if(SELECT_EMPLOYEES.getValue() == -1){setValueClear();}
						}else{
							// Delete or save with the list at -1 reports code 2, and this is set
							// after the action has already run.
							if(SELECT_EMPLOYEES.getValue() == -1){
								setResult(2, "Выберите сотрудника");
							}
							setValueClear();
						}
						Logger.I(nm, "Подготовка данных");
						setData();
					}catch(Exception ex){
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					setHtmlOut(resource);
					Logger.I(nm, "Завершение метода");
				}
				
				@Override
				void setValueClear(){
					SELECT_USERS.setValueClear();
					SELECT_ROOMS.setValueClear();
					EMPLOYEE_FIO.setValueClear();
					EMPLOYEE_INN.setValueClear();
				}

				@Override
				void setValueNew(){
					SELECT_USERS.setValueNew();
					SELECT_ROOMS.setValueNew();
					EMPLOYEE_FIO.setValueNew();
					EMPLOYEE_INN.setValueNew();
				}

				@Override
				void setData() throws Exception{
					vals.put(SELECT_EMPLOYEES.XXX, MyHtml.Html.Select.Employees(SELECT_EMPLOYEES.getValue(), SELECT_EMPLOYEES.getName0()));
					vals.put(SELECT_USERS.XXX, MyHtml.Html.Select.Users(SELECT_USERS.getValue(), SELECT_USERS.getName0()));
					vals.put(SELECT_ROOMS.XXX, MyHtml.Html.Select.Rooms(SELECT_ROOMS.getValue(), 0, SELECT_ROOMS.getName0()));
					vals.put(EMPLOYEE_FIO.XXX, EMPLOYEE_FIO.getValueXXX());
					vals.put(EMPLOYEE_INN.XXX, EMPLOYEE_INN.getValueXXX());
				}
				
				/**
				 * Escapes the five HTML-special characters so a value cannot close the attribute;
				 * for example a"b becomes a&quot;b. Null stays null.
				 */
				private static String escapeHtml(String s){
					if(s == null){return null;}
					StringBuilder sb = new StringBuilder(s.length());
					for(int i = 0; i < s.length(); i++){
						char c = s.charAt(i);
						switch(c){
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
				
				private void btnSelect(){
					String nm = nmM + "btnSelect";
					Logger.I(nm, "Старт метода");
					try{
						int idemployee = SELECT_EMPLOYEES.getValue();
						// 0 starts a new record, a positive id loads an existing one, and negative
						// values do nothing.
						if(idemployee == 0){
							Logger.I(nm, "Создание новой записи");
							setValueNew();
						}else
						if(idemployee > 0){
							DB.Stock.Employee.GetData row = new DB.Stock.Employee.GetData(idemployee);
							// Result code 1 means the row was read. Any other code and its text
							// are passed on to the page.
							if(row.getResultCode() == 1){
								// A stored -1 for user or room is given to the selects as 0.
								if(row.row_iduser == -1){row.row_iduser = 0;}
								if(row.row_idroom == -1){row.row_idroom = 0;}
								SELECT_USERS.setValue(row.row_iduser);
								SELECT_ROOMS.setValue(row.row_idroom);
								EMPLOYEE_FIO.setValue(row.row_fio);
								EMPLOYEE_INN.setValue(row.row_inn);
							}else{
								setResult(row.getResultCode(), row.getResultText());
							}
						}
					}catch(Exception ex){
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}
				
				private void btnSave(){
					String nm = nmM + "btnSave";
					Logger.I(nm, "Старт метода");
					try{
						// Проверяем данные
						if(EMPLOYEE_FIO.getValue().equals("")){
							setResult(2, "Поле " + EMPLOYEE_FIO.NameUser + " не может быть пустым!");
						}else{
							// Считываем данные
							int idemployee = SELECT_EMPLOYEES.getValue();
							int iduser = SELECT_USERS.getValue();
							int idroom = SELECT_ROOMS.getValue();
							String fio = EMPLOYEE_FIO.getValue();
							String inn = EMPLOYEE_INN.getValue();
							DB.Stock.Employee.SetData row = new DB.Stock.Employee.SetData(idemployee, iduser, idroom, null, fio, inn);
							// Any code other than 1 from the save is passed on to the page.
							if(row.getResultCode() != 1){
								setResult(row.getResultCode(), row.getResultText());	
							}
						}
					}catch(Exception ex){
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}
				
				private void btnDelete(){
					String nm = nmM + "btnDelete";
					Logger.I(nm, "Старт метода");
					try{
						try{
							DB.Stock.Employee.Delete(SELECT_EMPLOYEES.getValue());
						}catch(Exception ee){
							// A SQLite constraint error is reported as code 2, meaning other
							// records still use this one. Any other error is rethrown and ends as
							// code 3.
							if(ee.getMessage().contains("SQLITE_CONSTRAINT")){
								setResult(2, "Удаление невозможно. Эта запись используется другими записями");
							}else{throw new Exception(ee.getMessage());}
						}
					}catch(Exception ex){
						setResult(3, ex.getMessage());
						Logger.E(nm, ex.getMessage());
					}
					Logger.I(nm, "Завершение метода");
				}
				
			}
			
			
			
		}
		
	}
	
}
