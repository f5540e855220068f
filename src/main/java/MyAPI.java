import org.json.JSONObject;

public class MyAPI {
	private final static String nmA = "--- > MyAPI.";

	private final static String helpMessLink = "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Образец-Сервиса можно найти по адресу http://help.shop-vendor.example/";
	
	// Стартовый метод
	static String Start(String method, String resource, String body){
		String nm = nmA+"Start";
		
		Logger.I(nm, "Старт метода");
		
		String html_out = "";
		
		try{
			
			if(method.equals("POST")){
				
				if(resource.length() > 200){
					resource = resource.substring(1, 200);
				}
				
				Logger.D(nm, "Входящий запрос. Ресурс: "+resource);

				String[] res = resource.split("/");

				if(res[1].equals("api") && res[2].equals("v1")){
					html_out = v1.Input(res, body);
				}
			}
			else{
				html_out = ResponseTemplates.Err("Для запроса нужно использовать POST-метод");
			}
			
			if(html_out.equals("")){
				Logger.W(nm, "Некорректный запрос: "+resource);
			}
		}
		catch(Exception ex){
			Logger.W(nm, ex.getMessage());
		}

		
		Logger.I(nm, "Завершение метода");
		
		return html_out;
	}



	// Шаблоны для ответа
	private static class ResponseTemplates {

		private static String Main(int type, String result_text, String result_data, String result_records){
			StringBuilder tmp_str = new StringBuilder();

			tmp_str.append("{");
			tmp_str.append("\"result_time\":").append(General.GetUnixTime()).append(",");
			tmp_str.append("\"result_code\":");
			if(type == 1){
				tmp_str.append("\"ok\"");
			}
			else if(type == 2){
				tmp_str.append("\"msg\"");
			}
			else{
				tmp_str.append("\"err\"");
			}
			if(type == 2){
				tmp_str.append(",\"result_text\":\"").append(General.JSONReplace(result_text)).append("\"");
			}
			else if(type == 3){
				if(result_text == null){
					tmp_str.append(",\"result_text\":\"").append("При формировании ответа возникла системная ошибка.").append("\"");
				}
				else{
					tmp_str.append(",\"result_text\":\"").append(General.JSONReplace(result_text)).append("\"");
				}
				
			}
			if(result_data != null){
				tmp_str.append(",\"result_data\":").append(result_data);
			}
			if(result_records != null){
				tmp_str.append(",\"result_records\":[").append(result_records).append("]");
			}
			tmp_str.append("}");

			return tmp_str+"";
		}

		private static String Ok(){
			return Main(1, null, null, null);
		}

		private static String OkData(String data){
			return Main(1, null, data, null);
		}

		private static String OkArr(String data){
			return Main(1, null, null, data);
		}

		private static String Msg(String result_text){
			return Main(2, result_text, null, null);
		}

		private static String MsgData(String result_text, String data){
			return Main(2, result_text, data, null);
		}

		private static String MsgArr(String result_text, String data){
			return Main(2, result_text, null, data);
		}

		private static String Err(String result_text){
			return Main(3, result_text, null, null);
		}
	}

	
	// API: version 1
	private static class v1 {
		private final static String nmV1 = nmA+"v1.";
		
		static String Input(String[] res, String body){
			String nm = nmV1+"Input";
			
			Logger.I(nm, "Старт метода");
			
			int ind = 3;
			
			if(ind + 1 > res.length){ return ""; }
			
			String html_out = "";
			
			switch(res[ind]){
				case "check":
					html_out = Check();
				break;

				case "stop":
					html_out = Stop();
				break;

				case "status":
					html_out = Status();
				break;

				case "get_files_versions":
					html_out = GetFilesVersions(body);
				break;

				case "stock":
					html_out = Stock.Input(ind + 1, res, body);
				break;

				case "equipment":
					html_out = Equipment.Input(ind + 1, res, body);
				break;

				case "retail":
					html_out = Retail.Input(ind + 1, res, body);
				break;

				case "discount":
					html_out = Discount.Input(ind + 1, res, body);
				break;

				case "egais":
					html_out = Egais.Input(ind + 1, res, body);
				break;

				default:
					html_out = "";
			}
			
			Logger.I(nm, "Завершение метода");
			
			return html_out;
		}

		private static String Check(){
			return ResponseTemplates.OkData("{\"version\":\"1.000\"}");
		}

		private static String Stop(){
			MyVar.ServerStatus = "stopping";

			return ResponseTemplates.Ok();
		}

		private static String Status(){
			if(MyVar.ServerStatus.equals("stopped")){
				System.exit(0);
			}

			if(MyVar.ServerStatus.equals("stopping") && MyVar.ServerWorkerThreads == 0){
				MyVar.ServerStatus = "stopped";
			}

			return ResponseTemplates.OkData("{\"status\":\""+MyVar.ServerStatus+"\"}");
		}

		private static String GetFilesVersions(String json_data){
			String nm = nmV1+"GetFilesVersions";
			
			Logger.I(nm, "Старт метода");
			Logger.D(nm, "json_data:"+json_data);
			
			String answer = "";
			
			try{
				MyCRM.Commands.GetFilesVersions gfv = new MyCRM.Commands.GetFilesVersions(json_data);
			
				if(gfv.GetResult() == 1){
					answer = ResponseTemplates.OkArr(gfv.GetBodyJSON());
				}
				else if(gfv.GetResult() == 2){
					Logger.W(nm, "Ошибка получения версий файлов: "+gfv.GetErr());

					answer = ResponseTemplates.Msg("Ошибка получения версий файлов: "+gfv.GetErr());
				}
				else{
					Logger.W(nm, "Ошибка получения версий файлов: "+gfv.GetErr());

					answer = ResponseTemplates.Err("Ошибка получения версий файлов: "+gfv.GetErr());
				}
			}
			catch(Exception ex){
				Logger.W(nm, ex.getMessage());
				
				answer = ResponseTemplates.Err(helpMessLink.replace("XXX", ex.getMessage()));
			}
			

			Logger.I(nm, "Завершение метода");
			
			return answer;
		}



		private static class Stock {
			private final static String nmS = nmV1+"Stock.";
			
			static String Input(int ind, String[] res, String body){
				String nm = nmS+"Input";
				
				Logger.I(nm, "Старт метода");
				
				if(ind + 1 > res.length){ return ""; }
				
				String html_out = "";
				
				switch(res[ind]) {

					case "room":
						html_out = Room.Input(ind + 1, res, body);
					break;

					case "goods":
						html_out = Goods.Input(ind + 1, res, body);
					break;

					case "oper":
						html_out = Oper.Input(ind + 1, res, body);
					break;

					case "client":
						html_out = Client.Input(ind + 1, res, body);
					break;

				}
				
				Logger.I(nm, "Завершение метода");
				
				return html_out;
			}


			private static class Room {
				private final static String nmR = nmS+"Room.";
				
				static String Input(int ind, String[] res, String body){
					String nm = nmR+"Input";
					
					Logger.I(nm, "Старт метода");
					
					if(ind + 1 > res.length){ return ""; }
					
					String html_out = "";
					
					switch(res[ind]) {

						case "get":
							html_out = Get(body);
						break;

					}
					
					Logger.I(nm, "Завершение метода");
					
					return html_out;
				}
				
				private static String Get(String json_data){
					String nm = nmR+"Get";
					
					Logger.I(nm, "Старт метода");
					Logger.D(nm, "json_data: "+json_data);
					
					String answer = "";
					
					try {
						JSONObject jo = new JSONObject(json_data);
						
						int idroom = jo.getInt("id");

						DB.Stock.Room.GetData row = new DB.Stock.Room.GetData(idroom);
						if(row.getResultCode() == 1 || row.getResultCode() == 2){
							answer = "{\"idclientmy\":"+row.idclientmy+",\"name\":\""+General.JSONReplace(row.name)+"\"}";
							if(row.getResultCode() == 1){
								answer = ResponseTemplates.OkData(answer);
							}
							else{
								answer = ResponseTemplates.Err(row.getResultText());
							}
						}
						else if(row.getResultCode() == 3){
							answer = ResponseTemplates.Err(row.getResultText());
						}
					}
					catch(Exception ex){
						Logger.W(nm, ex.getMessage());
						
						return ResponseTemplates.Err(helpMessLink.replace("XXX", ex.getMessage()));
					}
					
					Logger.I(nm, "Завершение метода");
					
					return answer;
				}
			}

		}

	}

}
