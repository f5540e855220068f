/*
 * Turns a request method, path and JSON body into a JSON answer string. Start splits the path on
 * slashes and hands the segments to v1.Input. Each nested class reads the segment at its index and
 * either calls a leaf handler or passes index plus one to the next class down. Leaf handlers parse
 * the body with org.json, call the DB classes, and build the answer text by hand inside a
 * ResponseTemplates envelope whose result_code is ok, msg or err. Paths that match nothing come
 * back as the empty string. The only shared state changed directly here is MyVar.ServerStatus,
 * written by the stop and status requests.
 */
import java.sql.ResultSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON API over POST: Start routes /api/v1/... to the v1 handlers for stock, equipment,
 * retail, discount and EGAIS requests, whose answers ResponseTemplates builds.
 */
public class MyAPI {
	/**
	 * Prefix for the name each method passes to Logger as its first argument. v1 and some nested
	 * classes build on it, while others repeat the same text as a literal, so changing it only
	 * changes the names built from it.
	 */
	private final static String nmA = "--- > MyAPI.";

	/**
	 * Error text with an XXX placeholder. Callers replace XXX with
	 * String.valueOf(ex.getMessage()). String.replace throws on a null replacement, so the valueOf
	 * turns a null message into the text null instead.
	 */
	private final static String helpMessLink = "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Образец-Сервиса можно найти по адресу http://help.shop-vendor.example/";
	
	// Стартовый метод
	static String Start(String method, String resource, String body){
		String nm = nmA+"Start";
		
		Logger.I(nm, "Старт метода");
		
		// Stays empty unless a POST request reaches a v1 handler. Start returns the empty string
		// for every path it cannot route, and for every exception thrown below.
		String html_out = "";
		
		try{
			
			// A null method makes equals throw. The catch then ends the call with html_out still
			// empty.
			if(method.equals("POST")){
				
				// Caps the path at 200 characters before it is logged and split. Anything past
				// that is dropped, so a segment cut in half matches no case further down and the
				// request returns the empty string.
				if(resource.length() > 200){
					resource = resource.substring(0, 200);
				}
				
				Logger.D(nm, "Входящий запрос. Ресурс: "+resource);

				// The leading slash makes res[0] the empty string, so "/api/v1/stock/goods/list"
				// gives {"", "api", "v1", "stock", "goods", "list"}. String.split drops trailing
				// empty strings, so "/api/v1/" leaves three elements and v1.Input returns empty.
				String[] res = resource.split("/");

				// A path with fewer than three elements throws ArrayIndexOutOfBoundsException on
				// res[1] or res[2]. The catch handles it, and the invalid-request warning below is
				// skipped. A path whose first two segments are not api and v1 leaves html_out
				// empty without any exception.
				if(res[1].equals("api") && res[2].equals("v1")){
					// v1.Input starts reading at index 3, right after the version segment.
					html_out = v1.Input(res, body);
				}
			}
			else{
				// Any method other than POST gets an err envelope rather than the empty string, so
				// it is the only rejection here that the client sees as JSON.
				html_out = ResponseTemplates.Err("Для запроса нужно использовать POST-метод");
			}
			
			// Reached only when nothing threw. An unknown path and a handler that returned the
			// empty string both end up here.
			if(html_out.equals("")){
				Logger.W(nm, "Некорректный запрос: "+resource);
			}
		}
		catch(Exception ex){
			// An exception that leaves v1.Input is not turned into a response. html_out is
			// assigned only after v1.Input returns, so it is still the empty string when the
			// method returns.
			Logger.W(nm, ex.getMessage());
		}

		
		Logger.I(nm, "Завершение метода");
		
		return html_out;
	}



	// Шаблоны для ответа
	private static class ResponseTemplates {

		/**
		 * Builds the response envelope by appending strings in a fixed order: result_time,
		 * result_code, then result_text, result_data and result_records when they apply. For
		 * example, OkArr("{\"id\":1}") gives
		 * {"result_time":T,"result_code":"ok","result_records":[{"id":1}]}, where T is the value
		 * from General.GetUnixTime.
		 */
		private static String Main(int type, String result_text, String result_data, String result_records){
			StringBuilder tmp_str = new StringBuilder();

			tmp_str.append("{");
			// The time value is appended unquoted, so it must be numeric text for the envelope to
			// stay valid JSON.
			tmp_str.append("\"result_time\":").append(General.GetUnixTime()).append(",");
			tmp_str.append("\"result_code\":");
			// type 1 gives ok, type 2 gives msg, and any other value, including 3, gives err.
			if(type == 1){
				tmp_str.append("\"ok\"");
			}
			else if(type == 2){
				tmp_str.append("\"msg\"");
			}
			else{
				tmp_str.append("\"err\"");
			}
			// Only msg and err envelopes carry result_text. An ok envelope never has it, even if a
			// text is passed in.
			if(type == 2){
				tmp_str.append(",\"result_text\":\"").append(General.JSONReplace(result_text)).append("\"");
			}
			else if(type == 3){
				// A null text on an err envelope is replaced by a fixed system-error sentence, so
				// Err(null) still gives the client a message. A non-null text goes through
				// General.JSONReplace because it is placed between quotes by hand.
				if(result_text == null){
					tmp_str.append(",\"result_text\":\"").append("При формировании ответа возникла системная ошибка.").append("\"");
				}
				else{
					tmp_str.append(",\"result_text\":\"").append(General.JSONReplace(result_text)).append("\"");
				}
				
			}
			// result_data is inserted verbatim, with no quoting or checks. Callers must pass one
			// complete JSON value, normally an object such as {"status":"..."}.
			if(result_data != null){
				tmp_str.append(",\"result_data\":").append(result_data);
			}
			// The brackets are added here, so callers pass comma-joined elements. An empty string
			// gives result_records as [], and "{...},{...}" gives a two-element array.
			if(result_records != null){
				tmp_str.append(",\"result_records\":[").append(result_records).append("]");
			}
			tmp_str.append("}");

			// Concatenating with the empty string turns the builder into a String.
			return tmp_str+"";
		}

		/**
		 * Envelopes with result_code ok and nothing else. Used by write requests that return no
		 * data.
		 */
		private static String Ok(){
			return Main(1, null, null, null);
		}

		/**
		 * OkData puts one JSON value under result_data, and OkArr below puts comma-joined elements
		 * inside result_records. Handlers choose by whether they answer with a single object or a
		 * list.
		 */
		private static String OkData(String data){
			return Main(1, null, data, null);
		}

		private static String OkArr(String data){
			return Main(1, null, null, data);
		}

		/**
		 * Msg variants set result_code to msg and always include result_text. MsgData and MsgArr
		 * also attach data or records, in the same way as the Ok variants.
		 */
		private static String Msg(String result_text){
			return Main(2, result_text, null, null);
		}

		private static String MsgData(String result_text, String data){
			return Main(2, result_text, data, null);
		}

		private static String MsgArr(String result_text, String data){
			return Main(2, result_text, null, data);
		}

		/**
		 * Err always includes result_text, which is either the given text or the fixed
		 * system-error sentence when the text is null.
		 */
		private static String Err(String result_text){
			return Main(3, result_text, null, null);
		}
	}

	
	// API: version 1
	private static class v1 {
		/**
		 * Prefix for the Logger names in v1. Nested classes that build on it extend it one class
		 * name at a time.
		 */
		private final static String nmV1 = nmA+"v1.";
		
		static String Input(String[] res, String body){
			String nm = nmV1+"Input";
			
			Logger.I(nm, "Старт метода");
			
			// Index 3 is the first segment after the empty element, "api" and "v1" in the array
			// Start builds, for example "stock" in /api/v1/stock/goods/list.
			int ind = 3;
			
			// With exactly three elements there is nothing after v1, so the method returns the
			// empty string before indexing. With four or more elements, res[3] is read.
			if(ind + 1 > res.length){ return ""; }
			
			String html_out = "";
			
			// check, stop, status and get_files_versions are answered here. The other five cases
			// pass ind + 1, so the nested class reads the next segment itself.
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
					// An unmatched segment leaves the empty string, which Start reports with its
					// invalid-request warning.
					html_out = "";
			}
			
			Logger.I(nm, "Завершение метода");
			
			return html_out;
		}

		private static String Check(){
			// MyVar.MyVer is placed between quotes inside result_data as the version field. It
			// does not pass through General.JSONReplace.
			return ResponseTemplates.OkData("{\"version\":\""+MyVar.MyVer+"\"}");
		}

		private static String Stop(){
			// Only marks the server as Stopping and answers ok. The shutdown itself happens over
			// later status requests.
			MyVar.ServerStatus = MyVar.ServerStatuses.Stopping;

			return ResponseTemplates.Ok();
		}

		private static String Status(){
			// A status request made after the state reached Stopped ends the process with exit
			// code 0, before any response is built. Shutdown therefore takes three calls: stop
			// sets Stopping, a status call seen with ServerWorkerThreads at 0 moves the state to
			// Stopped and reports it, and the next status call exits.
			if(MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopped)){
				System.exit(0);
			}

			// While MyVar.ServerWorkerThreads is above 0, Stopping is reported again, and the move
			// to Stopped waits for a later status call.
			if(MyVar.ServerStatus.equals(MyVar.ServerStatuses.Stopping) && MyVar.ServerWorkerThreads == 0){
				MyVar.ServerStatus = MyVar.ServerStatuses.Stopped;
			}

			// The status value goes into the JSON through its toString text, between quotes.
			return ResponseTemplates.OkData("{\"status\":\""+MyVar.ServerStatus+"\"}");
		}

		/**
		 * Hands the body to MyCRM.Commands.GetFilesVersions, whose constructor does the work, and
		 * maps its result. Ok returns GetBodyJSON as result_records, Msg gives a msg envelope, and
		 * any other result gives an err envelope. Both failure branches carry the same prefixed
		 * text from GetErr.
		 */
		private static String GetFilesVersions(String json_data){
			String nm = nmV1+"GetFilesVersions";
			
			Logger.I(nm, "Старт метода");
			Logger.D(nm, "json_data:"+json_data);
			
			String answer = "";
			
			try{
				// An exception from the constructor, such as a JSON parse failure, skips the
				// result mapping and goes to the catch, which uses the help template.
				MyCRM.Commands.GetFilesVersions gfv = new MyCRM.Commands.GetFilesVersions(json_data);
			
				if(gfv.GetResult() == MyVar.Result.Ok){
					// OkArr adds the brackets itself, so the records text from GetBodyJSON is
					// placed between them exactly as returned.
					answer = ResponseTemplates.OkArr(gfv.GetBodyJSON());
				}
				else if(gfv.GetResult() == MyVar.Result.Msg){
					Logger.W(nm, "Ошибка получения версий файлов: "+gfv.GetErr());

					// Msg and the final branch build the same text. Only the result_code differs,
					// msg here and err below.
					answer = ResponseTemplates.Msg("Ошибка получения версий файлов: "+gfv.GetErr());
				}
				else{
					Logger.W(nm, "Ошибка получения версий файлов: "+gfv.GetErr());

					answer = ResponseTemplates.Err("Ошибка получения версий файлов: "+gfv.GetErr());
				}
			}
			catch(Exception ex){
				Logger.W(nm, ex.getMessage());
				
				// A null exception message becomes the text null through String.valueOf, so
				// replace never receives null.
				answer = ResponseTemplates.Err(helpMessLink.replace("XXX", String.valueOf(ex.getMessage())));
			}
			

			Logger.I(nm, "Завершение метода");
			
			return answer;
		}



		/**
		 * Routes stock requests one level deeper. room, goods, oper and client each get ind + 1
		 * and read their own segment.
		 */
		private static class Stock {
			private final static String nmS = nmV1+"Stock.";
			
			static String Input(int ind, String[] res, String body){
				String nm = nmS+"Input";
				
				Logger.I(nm, "Старт метода");
				
				// ind equal to res.length means no segment is left, so the method returns empty
				// before res[ind] could throw.
				if(ind + 1 > res.length){ return ""; }
				
				String html_out = "";
				
				// There is no default case, so an unknown segment leaves html_out empty and Start
				// logs the request as invalid.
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


			/**
			 * Room requests. The only one handled is get, which reads a single room by id.
			 */
			private static class Room {
				private final static String nmR = nmS+"Room.";
				
				static String Input(int ind, String[] res, String body){
					String nm = nmR+"Input";
					
					Logger.I(nm, "Старт метода");
					
					if(ind + 1 > res.length){ return ""; }
					
					String html_out = "";
					
					// get is the only case. Any other segment returns the empty string.
					switch(res[ind]) {

						case "get":
							html_out = Get(body);
						break;

					}
					
					Logger.I(nm, "Завершение метода");
					
					return html_out;
				}
				
				/**
				 * Reads the integer "id" from the body, loads the room through
				 * DB.Stock.Room.GetData, and answers with idclientmy and name. A missing or
				 * non-numeric id makes getInt throw, which ends in the help-template error.
				 */
				private static String Get(String json_data){
					String nm = nmR+"Get";
					
					Logger.I(nm, "Старт метода");
					Logger.D(nm, "json_data: "+json_data);
					
					String answer = "";
					
					try {
						JSONObject jo = new JSONObject(json_data);
						
						// Only the top-level "id" is read. No "filter" object is expected here,
						// unlike the list handlers.
						int idroom = jo.getInt("id");

						DB.Stock.Room.GetData row = new DB.Stock.Room.GetData(idroom);
						// Only an Ok result sends the data object. Msg and Err results both answer
						// with an err envelope holding getResultText.
						if(row.getResultCode() == MyVar.Result.Ok || row.getResultCode() == MyVar.Result.Msg){
							// name is placed between quotes by hand, so it passes through
							// General.JSONReplace. idclientmy is appended as it is.
							answer = "{\"idclientmy\":"+row.idclientmy+",\"name\":\""+General.JSONReplace(row.name)+"\"}";
							if(row.getResultCode() == MyVar.Result.Ok){
								answer = ResponseTemplates.OkData(answer);
							}
							else{
								answer = ResponseTemplates.Err(row.getResultText());
							}
						}
						else if(row.getResultCode() == MyVar.Result.Err){
							answer = ResponseTemplates.Err(row.getResultText());
						}
					}
					catch(Exception ex){
						Logger.W(nm, ex.getMessage());
						
						// Returns from inside the catch, so the closing Logger.I call at the end
						// of the method is skipped on failure. The same pattern is used by the
						// handlers below.
						return ResponseTemplates.Err(helpMessLink.replace("XXX", String.valueOf(ex.getMessage())));
					}
					
					Logger.I(nm, "Завершение метода");
					
					return answer;
				}
			}

            private static class Goods {
                
                /**
                 * Literal copy of nmA + "v1.Stock.Goods.". It produces the same text as building
                 * it from the prefixes.
                 */
                private static final String nmG = "--- > MyAPI.v1.Stock.Goods.";

                /**
                 * Dispatches on res[ind], the path segment at position ind. An unknown segment
                 * matches no case and returns an empty string, not an error response.
                 */
                static String Input(int ind, String[] res, String body) {
                    String nm = nmG + "Input";
                    Logger.I(nm, "Старт метода");
                    // Guard so res[ind] cannot throw: with res of length 3, ind 3 returns "" while
                    // ind 2 is read.
                    if (ind + 1 > res.length) return "";
                    String html_out = "";
                    switch(res[ind]) {
                        case "list": html_out = List(body); break;
                        case "loading": html_out = Loading(body); break;
                        case "delete": html_out = Delete(body); break;
                        // group goes one level deeper with ind + 1. The other three cases are
                        // leaves that use only the body.
                        case "group": html_out = Group.Input(ind+1, res, body); break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }
                
                /**
                 * Builds a JSON array of goods from the "filter" object and wraps it with
                 * ResponseTemplates.OkArr. Any exception, including a missing "filter" key,
                 * becomes the shared error response with the exception message inserted.
                 */
                private static String List(String json_data) {
                    final String nm = nmG + "List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    String answer = "";
                    try {
                        // A body without "filter", or whose "filter" is not an object, throws in
                        // getJSONObject and ends in the error response.
                        JSONObject jo = new JSONObject(json_data);
                        // From here on jo is the filter object itself; the outer request object is
                        // no longer used.
                        jo = new JSONObject(jo.getJSONObject("filter").toString());
                        // Each filter field that is absent or JSON null stays -1 and is passed to
                        // GetList as-is.
                        int start_with_idgoods = -1;
                        // isNull is true both for a missing key and for JSON null. A present value
                        // that is not a number makes getInt throw.
                        if (!jo.isNull("start_with_idgoods"))
                            start_with_idgoods = jo.getInt("start_with_idgoods");
                        int time_changed_with = -1;
                        if (!jo.isNull("time_changed_with"))
                            time_changed_with = jo.getInt("time_changed_with");
                        int idroom = -1;
                        if (!jo.isNull("idroom"))
                            idroom = jo.getInt("idroom");
                        int idsection = -1;
                        if (!jo.isNull("idsection"))
                            idsection = jo.getInt("idsection");
                        // Three-state flag for GetList: -1 when not given, 1 for true, 0 for
                        // false.
                        int deleted = -1;
                        if (!jo.isNull("deleted")) {
                            if (jo.getBoolean("deleted")) deleted = 1;
                            else deleted = 0;
                        }
                        // The goods objects are joined here, and OkArr adds the surrounding
                        // brackets.
                        StringBuilder tmp_str = new StringBuilder();
                        // GetList takes the filters in this order: deleted, idroom, idsection,
                        // time_changed_with, start_with_idgoods. This differs from the order in
                        // which they were read above, so a new filter must be placed by position
                        // in the call.
                        ResultSet sqlr = DB.Stock.Goods.GetList(deleted, idroom, idsection, time_changed_with, start_with_idgoods);
                        while (sqlr.next()) {
                            // A comma goes before every object except the first, so an empty
                            // result gives OkArr an empty string.
                            if (tmp_str.toString().length() > 0) tmp_str.append(",");
                            tmp_str.append("{");
                            
                            // Columns read by position from each goods row: 1 deleted flag, 2 id,
                            // 3 type text, 4 unit, 5 name, 6 article, 7 ext_code. Column 1 is
                            // converted by General.JsonIntToBool.
                            tmp_str.append("\"deleted\":").append(General.JsonIntToBool(sqlr.getInt(1))).append(",");
                            // The id from column 2 also keys the barcode, mark, two price, rest
                            // and capacity lookups below. Each goods row therefore costs six more
                            // DB calls.
                            tmp_str.append("\"id\":").append(sqlr.getInt(2)).append(",");
                            tmp_str.append("\"ext_code\":").append("\"").append(General.JSONReplace(sqlr.getString(7))).append("\"").append(",");
                            tmp_str.append("\"type\":");
                            // Column 3 is mapped to a numeric type code from 1 to 12. Any other
                            // value, including an unlisted one, becomes 0. The order of the checks
                            // does not matter because the strings are distinct.
                            if (sqlr.getString(3).equals("weight")) tmp_str.append("1");
                            else if (sqlr.getString(3).equals("service")) tmp_str.append("2");
                            else if (sqlr.getString(3).equals("alco")) tmp_str.append("3");
                            else if (sqlr.getString(3).equals("alcomark")) tmp_str.append("4");
                            else if (sqlr.getString(3).equals("tax")) tmp_str.append("5");
                            else if (sqlr.getString(3).equals("tobacco")) tmp_str.append("6");
                            else if (sqlr.getString(3).equals("otp")) tmp_str.append("7");
                            else if (sqlr.getString(3).equals("milk")) tmp_str.append("8");
                            else if (sqlr.getString(3).equals("shoes")) tmp_str.append("9");
                            else if (sqlr.getString(3).equals("lp")) tmp_str.append("10");
                            else if (sqlr.getString(3).equals("perfumery")) tmp_str.append("11");
                            else if (sqlr.getString(3).equals("water")) tmp_str.append("12");
                            else tmp_str.append("0");
                            tmp_str.append(",");
                            // unit_okei comes from column 4 and article from column 6. Both are
                            // text placed between quotes after General.JSONReplace.
                            tmp_str.append("\"unit_okei\":").append("\"").append(General.JSONReplace(sqlr.getString(4))).append("\"").append(",");
                            tmp_str.append("\"article\":").append("\"").append(General.JSONReplace(sqlr.getString(6))).append("\"").append(",");
                            //barcodes
                            tmp_str.append("\"barcodes\":[");
                            // bars counts the barcodes already written, so a comma goes before
                            // every barcode except the first. Goods with no barcodes get
                            // "barcodes":[].
                            int bars = 0;
                            // One barcode query runs per goods row, and its result set is closed
                            // before the next list is read. Barcodes pass through
                            // General.JSONReplace before being quoted.
                            ResultSet sql_bars = DB.Stock.Goods.Barcode.GetList(sqlr.getInt(2));
                            while (sql_bars.next()) {
                                if (bars > 0) tmp_str.append(",");
                                bars++;
                                tmp_str.append("\"").append(General.JSONReplace(sql_bars.getString(1))).append("\"");
                            }
                            // Each goods row opens its own barcode cursor, and closing it here
                            // keeps only one barcode cursor open at a time.
                            sql_bars.close();
                            tmp_str.append("],");
                            //marks
                            tmp_str.append("\"marks\":[");
                            // Same counter pattern as bars, with its own count so the marks array
                            // separates its elements independently of the barcodes.
                            int mrk = 0;
                            // Marks are read the same way as barcodes, keyed by the same goods id,
                            // column 2.
                            ResultSet sql_mrk = DB.Egais.Product.GetMarksByIDGoods(sqlr.getInt(2));
                            while (sql_mrk.next()) {
                                if (mrk > 0) tmp_str.append(",");
                                mrk++;
                                tmp_str.append("\"").append(General.JSONReplace(sql_mrk.getString(1))).append("\"");
                            }
                            sql_mrk.close();
                            tmp_str.append("],");
                            //other
                            tmp_str.append("\"name\":").append("\"").append(General.JSONReplace(sqlr.getString(5))).append("\"").append(",");
                            // name, written just above, comes from column 5. Both price lookups
                            // below use idroom from the filter, which is -1 when the filter has no
                            // idroom.
                            tmp_str.append("\"price\":");
                            // A price lookup below or equal to -1 is written as the literal 0.00.
                            // Otherwise the double is appended as Java prints it, so 150.5 gives
                            // 150.5 and 150 gives 150.0.
                            double price = DB.Stock.Price.GetGoodsPriceByRoom("rozn", idroom, sqlr.getInt(2));
                            if (price > -1) tmp_str.append(price);
                            else tmp_str.append("0.00");
                            tmp_str.append(",");
                            tmp_str.append("\"pricemin\":");
                            // The minimum price uses the "rozn_min" price type with the same room
                            // and goods id, and the same -1 rule as price, so a missing price
                            // shows as 0.00.
                            double pricemin = DB.Stock.Price.GetGoodsPriceByRoom("rozn_min", idroom, sqlr.getInt(2));
                            if (pricemin > -1) tmp_str.append(pricemin);
                            else tmp_str.append("0.00");
                            tmp_str.append(",");
                            tmp_str.append("\"quan\":");
                            // The rest is looked up with idsection from the filter (-1 when
                            // absent) and is written with no -1 check, so whatever GetRest returns
                            // appears as quan, as a Java double such as 4.0.
                            double quan = DB.Stock.Goods.GetRest(idsection, sqlr.getInt(2));
                            tmp_str.append(quan);
                            tmp_str.append(",");
                            tmp_str.append("\"alcocapacity\":");
                            // Capacity is keyed only by goods id, with no room or section, and is
                            // appended unchanged as a double.
                            double capacity = DB.Egais.Product.GetCapacity(sqlr.getInt(2));
                            tmp_str.append(capacity);
                            tmp_str.append(",");
                            // kkt_num and sno_num are always 0 in this output.
                            tmp_str.append("\"kkt_num\":0,");
                            tmp_str.append("\"sno_num\":0}");
                        }
                        // The outer cursor is closed after the last row, once every nested cursor
                        // for that row has already been closed.
                        sqlr.close();
                        // With two rows the records become [{...},{...}]. With no rows tmp_str is
                        // empty and the answer carries result_records:[].
                        answer = ResponseTemplates.OkArr(tmp_str+"");
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        // This handler carries its own copy of the error template instead of using
                        // helpMessLink, with the same XXX substitution.
                        return ResponseTemplates.Err(
                                ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                .replace("XXX", String.valueOf(ex.getMessage()))
                        );
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }
                
                /**
                 * Saves every element of "records" in order. The first failing element stops the
                 * loop, so later elements are not processed, and the error response is returned.
                 */
                private static String Loading(String json_data) {
                    final String nm = nmG + "Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    try {
                        // The whole body is one object holding a "records" array. A missing key or
                        // a non-array value throws before any record is saved.
                        JSONObject records = new JSONObject(json_data);
                        JSONArray goods = records.getJSONArray("records");
                        for (int ind = 0; ind < goods.length(); ind++) {
                            // getJSONObject throws if an element is not an object. That stops the
                            // loop at that element, and earlier elements stay saved.
                            JSONObject one_object = goods.getJSONObject(ind);
                            // All of these keys are required. getString and getDouble throw on a
                            // missing key, which ends the whole request with an error.
                            String ext_code = one_object.getString("ext_code");
                            String ext_code_group = one_object.getString("group_ext_code");
                            String type = one_object.getString("type");
                            String okei = one_object.getString("okei");
                            String article = one_object.getString("article");
                            String name = one_object.getString("name");
                            double price_zakup = one_object.getDouble("price_zakup");
                            double price_rozn_min = one_object.getDouble("price_rozn_min");
                            double price_rozn = one_object.getDouble("price_rozn");
                            double quan = one_object.getDouble("quan");
                            Logger.I(nm, "Сохранение информации товара");
                            // The goods row is saved first with six text fields. The numeric
                            // fields read above wait for the price and stock saves, which need the
                            // id it returns.
                            DB.Stock.Goods.SetDataFromApi row = new DB.Stock.Goods.SetDataFromApi(
                                ext_code, ext_code_group, type, okei, name, article
                            );
                            // -1 is kept only when the save fails, and that case throws. The
                            // checks below rely on getIDGoods returning a non-negative id.
                            int idgoods = -1;
                            if (row.getResultCode() == MyVar.Result.Ok)
                                idgoods = row.getIDGoods();
                            else throw new Exception("Ошибка сохранения данных товара: " + row.getResultCode() + ", " + row.getResultText());
                            if (idgoods > -1) {
                                Logger.I(nm, "Сохранение цен и остатков");
                                // Room and section are fetched again for every record. The room
                                // receives the prices and the section receives the stock quantity.
                                MyCloud.Info.GetDataRoomSection row_idroom_idsection = new MyCloud.Info.GetDataRoomSection();
                                // A non-Ok lookup throws with its code and text. The goods row
                                // saved just before for this record stays saved, because this
                                // method does not undo it.
                                if (row_idroom_idsection.getResultCode() != MyVar.Result.Ok) 
                                    throw new Exception(row_idroom_idsection.getResultCode() + ", " + row_idroom_idsection.getResultText());
                                Logger.I(nm, "Сохранение цен");
                                int idroom = row_idroom_idsection.row_idroom;
                                // price_zakup, price_rozn_min and price_rozn from the record are
                                // saved together in one call, for the room id and the new goods
                                // id.
                                DB.Stock.Goods.Price.SetDataFromApi rowpr = new DB.Stock.Goods.Price.SetDataFromApi(
                                    idroom, idgoods, price_zakup, price_rozn_min, price_rozn
                                );
                                if (rowpr.getResultCode() != MyVar.Result.Ok) 
                                    throw new Exception("Ошибка сохранения цен товаров: " + rowpr.getResultCode() + ", " + rowpr.getResultText());
                                Logger.I(nm, "Сохранение остатков");
                                int idsection = row_idroom_idsection.row_idsection;
                                // quan from the record is stored against the section id from the
                                // same lookup, with the same goods id.
                                DB.Stock.Goods.Quan.SetDataFromApi rowq = new DB.Stock.Goods.Quan.SetDataFromApi(
                                    idsection, idgoods, quan
                                );
                                if (rowq.getResultCode() != MyVar.Result.Ok) 
                                    throw new Exception("Ошибка сохранения остатки товаров: " + rowq.getResultCode() + ", " + rowq.getResultText());
                            }
                            Logger.I(nm, "Сохранение штрих-кодов");
                            if (idgoods > -1) {
                                // "barcodes" is required for every record. An empty array still
                                // calls Barcode.SetDataFromApi, with a zero-length array.
                                JSONArray jarr_bars = one_object.getJSONArray("barcodes");
                                String[] barcodes = new String[jarr_bars.length()];
                                if (!jarr_bars.isEmpty()) {
                                    for (int indg = 0; indg < jarr_bars.length(); indg++) {
                                        // getString throws for an element that is not a string,
                                        // such as a bare number, and that ends the whole request.
                                        barcodes[indg] = jarr_bars.getString(indg);
                                    }
                                }
                                // The full barcode array for the goods id goes in one call after
                                // it is filled, in request order.
                                DB.Stock.Goods.Barcode.SetDataFromApi row_bars = new DB.Stock.Goods.Barcode.SetDataFromApi(
                                    idgoods, barcodes
                                );
                                if (row_bars.getResultCode() != MyVar.Result.Ok) 
                                    throw new Exception("Ошибка сохранения штрих-кодов товаров: " + row_bars.getResultCode() + ", " + row_bars.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                .replace("XXX", String.valueOf(ex.getMessage()))
                        );
                    }
                    Logger.I(nm, "Завершение метода");
                    // ok is returned only when every record passed all of its saves.
                    return ResponseTemplates.Ok();
                }
                
                /**
                 * Deletes goods listed as strings in "records". An empty array skips the database
                 * call and still returns Ok.
                 */
                private static String Delete(String json_data) {
                    final String nm = nmG + "Delete";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    try {
                        // Expected body shape: {"records":[...]} with one string per goods entry.
                        // A missing "records" key throws before anything is deleted.
                        JSONObject records = new JSONObject(json_data);
                        JSONArray jarr_codes = records.getJSONArray("records");
                        if (!jarr_codes.isEmpty()) {
                            String[] codes = new String[jarr_codes.length()];
                            for (int indg = 0; indg < jarr_codes.length(); indg++) {
                                // Each element must be a JSON string; a non-string element throws,
                                // and the request fails before anything is deleted.
                                codes[indg] = jarr_codes.getString(indg);
                            }
                            // All codes go to DB.Stock.Goods.Delete in one call, in request order.
                            // A non-Ok result throws, and the message goes into the error
                            // template.
                            DB.Stock.Goods.Delete row_del = new DB.Stock.Goods.Delete(codes);
                            if (row_del.getResultCode() != MyVar.Result.Ok) 
                                throw new Exception("Ошибка удаления товаров: " + row_del.getResultCode() + ", " + row_del.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                .replace("XXX", String.valueOf(ex.getMessage()))
                        );
                    }
                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }

                private static class Group {
                
                    /**
                     * Equals nmG + "Group.", so Logger names nest one level below Goods.
                     */
                    private static final String nmGr = nmG + "Group.";

                    /**
                     * Only the "loading" segment is handled here; any other segment returns an
                     * empty string.
                     */
                    static String Input(int ind, String[] res, String body) {
                        String nm = nmGr + "Input";
                        Logger.I(nm, "Старт метода");
                        // Same bounds guard as in Goods.Input, applied to the segment after
                        // "group".
                        if (ind + 1 > res.length) return "";
                        String html_out = "";
                        // loading is the only case. Any other segment returns the empty string.
                        switch(res[ind]) {
                            case "loading": html_out = Loading(body); break;
                        }
                        Logger.I(nm, "Завершение метода");
                        return html_out;
                    }

                    /**
                     * Saves goods groups from "records" in order. The first failed save throws, so
                     * later records are skipped and the error response is returned.
                     */
                    private static String Loading(String json_data) {
                        final String nm = nmGr + "Loading";
                        Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        try {
                            // Same records-array shape as goods loading. Group records have only
                            // text fields.
                            JSONObject records = new JSONObject(json_data);
                            JSONArray group_goods = records.getJSONArray("records");
                            for (int ind = 0; ind < group_goods.length(); ind++) {
                                JSONObject one_object = group_goods.getJSONObject(ind);
                                // ext_code, parent_ext_code and name are all required for every
                                // record; a missing key fails the request.
                                String ext_code = one_object.getString("ext_code");
                                String parent_ext_code = one_object.getString("parent_ext_code");
                                String name = one_object.getString("name");
                                // Groups are saved one at a time in array order. Each is saved
                                // with its own ext_code, the ext_code of its parent as given in
                                // the record, and its name.
                                DB.Stock.GoodsGroup.SetDataFromApi row = new DB.Stock.GoodsGroup.SetDataFromApi(
                                    ext_code, parent_ext_code, name
                                );
                                if (row.getResultCode() != MyVar.Result.Ok)
                                    throw new Exception("Ошибка сохранения данных групп товаров: " + row.getResultCode() + ", " + row.getResultText());
                            }
                        } catch (Exception ex) {
                            Logger.W(nm, ex.getMessage());
                            return ResponseTemplates.Err(
                                    ("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API приложения можно найти по адресу http://help.shop.example/")
                                    .replace("XXX", String.valueOf(ex.getMessage()))
                            );
                        }
                        Logger.I(nm, "Завершение метода");
                        return ResponseTemplates.Ok();
                    }
                    
                }
                
            }
                
            private static class Oper {
                
                /**
                 * Literal copy of the Stock prefix followed by "Oper.", in the same style as the
                 * Goods prefix.
                 */
                private static final String nmO = "--- > MyAPI.v1.Stock.Oper.";
                
                /**
                 * Dispatches Oper requests on res[ind]. For "position" and "status", the next path
                 * segment (ind + 1) is handed on to the nested handler.
                 */
                static String Input(int ind, String[] res, String body) {
                    String nm = nmO + "Input";
                    Logger.I(nm, "Старт метода");
                    // Same bounds guard as in Goods.Input, so res[ind] is never read past the end
                    // of the array.
                    if (ind + 1 > res.length) return "";
                    String html_out = "";
                    switch(res[ind]) {
                        case "list": html_out = List(body); break;
                        case "get": html_out = Get(body); break;
                        case "add": html_out = Add(body); break;
                        case "upd": html_out = Upd(body); break;
                        case "position": html_out = Position.Input(ind + 1, res, body); break;
                        case "status": html_out = Status.Input(ind + 1, res, body); break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }
                /**
                 * Reads the optional type_code, status and idemployee from "filter", runs
                 * DB.Stock.Oper.GetList with them, and answers with one object per row holding id,
                 * date, exnumber, comment and sum. Absent string filters go on as null, and an
                 * absent idemployee as -1.
                 */
                private static String List(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «filter» : {
                «type_code» : «CODE»,                   -- необязательный параметр - тип документа
                «status» : «CODE»,                      -- необязательный параметр - статус документа
                «idemployee» : IDEMP                    -- необязательный параметр - ID пользователя
            }                           
        }
                         */
                    String answer = "";
                    try {

                        String str_key;
                        JSONObject joTmp;

                        // Parse JSON to get filter param
                        JSONObject jo = new JSONObject(json_data);
                        str_key = "filter";
                        // The filter is copied into a new JSONObject through its text form, and
                        // joTmp is read from then on. A missing "filter" throws here.
                        joTmp = new JSONObject(jo.getJSONObject(str_key).toString());

                        // type code
                        String type_code = null;
                        if (!joTmp.isNull("type_code")) {
                            type_code = joTmp.getString("type_code");
                        }
                        // status code
                        String status_code = null;
                        if (!joTmp.isNull("status")) {
                            status_code = joTmp.getString("status");
                        }
                        // idemployee
                        int idemployee = -1;
                        if (!joTmp.isNull("idemployee")) {
                            idemployee = joTmp.getInt("idemployee");
                        }
                        // Prepare answer for API
                        StringBuilder tmp_str = new StringBuilder();
                        // Arguments go in the order type_code, status_code, idemployee.
                        ResultSet sqlr = DB.Stock.Oper.GetList(type_code, status_code, idemployee);
                        while (sqlr.next()) {
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            // Columns by position: 1 id, 2 date, 3 exnumber, 4 comment, 5 sum.
                            // Only exnumber and comment pass through General.JSONReplace.
                            tmp_str.append("\"id\":").append(sqlr.getInt(1)).append(",");
                            tmp_str.append("\"date\":").append("\"").append(sqlr.getString(2)).append("\",");
                            tmp_str.append("\"exnumber\":").append("\"").append(General.JSONReplace(sqlr.getString(3))).append("\",");
                            tmp_str.append("\"comment\":").append("\"").append(General.JSONReplace(sqlr.getString(4))).append("\",");
                            // sum is a double printed by Java, so 100 appears as 100.0 and 99.5 as
                            // 99.5.
                            tmp_str.append("\"sum\":").append(sqlr.getDouble(5));
                            tmp_str.append("}");
                        }
                        sqlr.close();

                        answer = ResponseTemplates.OkArr(tmp_str + "");
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        // Same XXX substitution as helpMessLink, but with this handler's own
                        // literal text.
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", String.valueOf(ex.getMessage())));
                    }

                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Loads a document header through DB.Stock.Oper.Get and its totals through
                 * DB.Stock.Oper.Det.InfoTotalQuanSum, both keyed by the required "id", and merges
                 * them into one result_data object.
                 */
                private static String Get(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.Get";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «id» : IDOP                             -- ID документа
        }
                         */
                    String answer = "";
                    try {
                        int idoper, idprice, idemployee, total_positions;
                        String date, time, exnumber, status, comment;
                        double total_quantity, total_sum;

                        // Parse JSON
                        JSONObject jo = new JSONObject(json_data);
                        idoper = jo.getInt("id");
                        // These defaults only initialize the locals. Both lookups either overwrite
                        // them or throw, so the defaults never reach the answer.
                        idprice = -1;
                        date = "";
                        time = "";
                        idemployee = -1;
                        exnumber = "";
                        status = "";
                        comment = "";
                        total_positions = 0;
                        total_quantity = 0;
                        total_sum = 0;
                        // Get main doc
                        DB.Stock.Oper.Get row_op = new DB.Stock.Oper.Get(idoper);
                        // Any non-Ok result, Msg included, throws. getResultText therefore ends up
                        // inside the help template, not in a msg envelope.
                        if (row_op.getResultCode() != MyVar.Result.Ok) {
                            throw new Exception(row_op.getResultText());
                        } else {
                            idprice = row_op.row_idprice;
                            date = row_op.row_date;
                            time = row_op.row_time;
                            idemployee = row_op.row_idemployee;
                            exnumber = row_op.row_exnumber;
                            status = row_op.row_status_code;
                            comment = row_op.row_comment;
                        }
                        // Get doc info
                        DB.Stock.Oper.Det.InfoTotalQuanSum row_det = new DB.Stock.Oper.Det.InfoTotalQuanSum(idoper);
                        if (row_det.getResultCode() != MyVar.Result.Ok) {
                            throw new Exception(row_det.getResultText());
                        } else {
                            total_positions = row_det.row_count;
                            total_quantity = row_det.row_quan;
                            total_sum = row_det.row_sum;
                        }
                        // Prepare answer for API
                        answer = "{\"idprice\":" + idprice + ",\"date\":\"" + date + "\",\"time\":\"" + time + "\",\"idemployee\":" + idemployee + ",\"exnumber\":\"" + General.JSONReplace(exnumber) + "\",\"status\":\"" + status + "\",\"comment\":\"" + General.JSONReplace(comment) + "\",\"total_positions\":" + total_positions + ",\"total_quantity\":" + total_quantity + ",\"total_sum\":" + total_sum + "}";
                        // total_positions is an int, while total_quantity and total_sum are
                        // doubles. A document with 3 positions, 2.5 units and a total of 150 is
                        // written as 3, 2.5 and 150.0, all unquoted.
                        answer = ResponseTemplates.OkData(answer);
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", String.valueOf(ex.getMessage())));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Creates a document from the required type_code and idemployee plus optional
                 * fields that default to -1 or null, and answers with result_id. Both Ok and Msg
                 * return the new id, and Msg adds the result text.
                 */
                private static String Add(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.Add";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);

        /*
        {
            «type_code» : «CODE»,           -- тип документа
            «idemployee» : IDEMP,           -- ID пользователя (от кого)
            «idclientmy» : IDCLMY,          -- необязательный параметр - ID пользователя (кому)
            «idclient» : IDCL,              -- необязательный параметр - ID клиента/оператора
            «idsectionfrom» : IDSF,         -- необязательный параметр - ID отдела отправител
            «idsectionto» : IDST,           -- необязательный параметр - ID отдела получателя
            «idsection» : IDS,              -- необязательный параметр - ID отдела. Заменяет IDST
            «idprice» : IDPR,               -- необязательный параметр - ID прайс-листа
            «exnumber» : «NUM»,             -- необязательный параметр - внешний номер
            «comment» : «TEXT»              -- необязательный параметр - комментарий
        }
                         */
                    String answer = "";
                    try {

                        // Parse JSON
                        JSONObject jo = new JSONObject(json_data);
                        // Type code
                        String typecode = jo.getString("type_code");
                        // idemployee
                        int idemployee = jo.getInt("idemployee");
                        // idclientmy
                        int idclientmy = -1;
                        if (!jo.isNull("idclientmy")) {
                            idclientmy = jo.getInt("idclientmy");
                        }
                        // idclient
                        int idclient = -1;
                        if (!jo.isNull("idclient")) {
                            idclient = jo.getInt("idclient");
                        }
                        // idsectionfrom
                        int idsectionfrom = -1;
                        if (!jo.isNull("idsectionfrom")) {
                            idsectionfrom = jo.getInt("idsectionfrom");
                        }
                        // idsectionto
                        int idsection = -1;
                        if (!jo.isNull("idsectionto")) {
                            idsection = jo.getInt("idsectionto");
                        }
                        // idsection
                        if (!jo.isNull("idsection")) {
                            // idsectionto and idsection share one variable, and idsection is read
                            // second, so it wins. For example, {"idsectionto":5,"idsection":7}
                            // passes 7.
                            idsection = jo.getInt("idsection");
                        }
                        // idprice
                        int idprice = -1;
                        if (!jo.isNull("idprice")) {
                            idprice = jo.getInt("idprice");
                        }
                        // exnumber
                        String exnumber = null;
                        if (!jo.isNull("exnumber")) {
                            exnumber = jo.getString("exnumber");
                        }
                        // comment
                        String comment = null;
                        if (!jo.isNull("comment")) {
                            comment = jo.getString("comment");
                        }
                        // Create doc
                        DB.Stock.Oper.Create rowsc = new DB.Stock.Oper.Create(typecode, idprice, idemployee, idclientmy, idclient, idsectionfrom, idsection, exnumber, comment);
                        // Create receives its arguments in its own order: typecode, idprice,
                        // idemployee, idclientmy, idclient, idsectionfrom, idsection, exnumber,
                        // comment.
                        if (rowsc.getResultCode() == MyVar.Result.Ok) {
                            // Prepare answer for success
                            answer = ResponseTemplates.OkData("{\"result_id\":" + rowsc.getResultID() + "}");
                        } else if (rowsc.getResultCode() == MyVar.Result.Msg) {
                            // Prepare answer for message
                            answer = ResponseTemplates.MsgData(rowsc.getResultText(), "{\"result_id\":" + rowsc.getResultID() + "}");
                        } else {
                            // Prepare answer for error
                            answer = ResponseTemplates.Err(rowsc.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", String.valueOf(ex.getMessage())));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Updates exnumber, comment and status of document "id" on behalf of "idemployee".
                 * Keys left out of "fields" reach DB.Stock.Oper.Update as null.
                 */
                private static String Upd(String json_data) {
                    String nm = "--- > MyAPI.v1.Stock.Oper.Upd";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «id» : IDOP,                            -- ID документа, необх.
            «idemployee» : IDEMP,                   -- ID пользователя
            «fields» : {                            -- поля для обновления
                «exnumber» : «NUM»,                 -- необязательный параметр - внешний номер документа
                «comment» : «TXT»,                  -- необязательный параметр - комментарий
                «status» : «CODE»                   -- необязательный параметр - статус
            }
        }
                         */
                    String answer = "";
                    try {

                        JSONObject joTmp;

                        // Parse JSON
                        JSONObject jo = new JSONObject(json_data);
                        // id
                        int idoper = jo.getInt("id");
                        // idemployee
                        int idemployee = jo.getInt("idemployee");
                        // fields
                        joTmp = new JSONObject(jo.getJSONObject("fields").toString());
                        // exnumber
                        String exnumber = null;
                        if (!joTmp.isNull("exnumber")) {
                            exnumber = joTmp.getString("exnumber");
                        }
                        // comment
                        String comment = null;
                        if (!joTmp.isNull("comment")) {
                            comment = joTmp.getString("comment");
                        }
                        // status
                        String status_code = null;
                        if (!joTmp.isNull("status")) {
                            status_code = joTmp.getString("status");
                        }
                        // Update doc
                        DB.Stock.Oper.Update rowsc = new DB.Stock.Oper.Update(idoper, idemployee, exnumber, comment, status_code);
                        // Unlike Add, an Err result throws below, so the client sees the result
                        // text wrapped in the help template rather than on its own.
                        if (rowsc.getResultCode() == MyVar.Result.Ok) {
                            // Prepare answer for success
                            answer = ResponseTemplates.Ok();
                        } else if (rowsc.getResultCode() == MyVar.Result.Msg) {
                            // Prepare answer for message
                            answer = ResponseTemplates.Msg(rowsc.getResultText());
                        } else {
                            // Prepare answer for error
                            throw new Exception(rowsc.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                .replace("XXX", String.valueOf(ex.getMessage())));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                private static class Position {
                    private static final String nmP = "--- > MyAPI.v1.Stock.Oper.Position.";

                    /**
                     * Dispatches position requests: five leaves that act on one position of a
                     * document, and mark, which passes ind + 1 on to Mark.Input.
                     */
                    static String Input(int ind, String[] res, String body) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Input";
                        Logger.I(nm, "Старт метода");
                        if (ind + 1 > res.length) {
                            return "";
                        }
                        String html_out = "";
                        // Unknown segments fall to the default and return the empty string.
                        switch (res[ind]) {
                            case "list":
                                html_out = List(body);
                                break;
                            case "get":
                                html_out = Get(body);
                                break;
                            case "add":
                                html_out = Add(body);
                                break;
                            case "upd":
                                html_out = Upd(body);
                                break;
                            case "del":
                                html_out = Del(body);
                                break;
                            case "mark":
                                html_out = Mark.Input(ind + 1, res, body);
                                break;
                            default:
                                break; // Default html_out = "" already
                        }
                        Logger.I(nm, "Завершение метода");
                        return html_out;
                    }

                    /**
                     * Lists the positions of document "idoper", optionally narrowed by idgoods,
                     * limit and a sorting direction and field taken from "filter", and answers
                     * with one object per position.
                     */
                    private static String List(String json_data) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.List";
                        Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «idoper» : IDOP,                                        -- ID документа, необх.
            «filter» : {
                «idgoods» : IDGOODS,                                -- необязательный параметр - ID товара
                «limit» : LIMIT,                                    -- необязательный параметр - лимит
                «sorting» : «SORT»,                                 -- необязательный параметр - направление сортировки
                «sorting_field» : «NAME»                            -- необязательный параметр - поле сортировки
            }
        }
                         */
                        String answer = "";
                        try {
                            // Params
                            int idoper = 0, idgoods, limit;
                            String sorting, sorting_field;
                            // Parse JSON to get main param
                            JSONObject jo = new JSONObject(json_data);
                            // idoper is required. "filter" must exist too, but all of its keys are
                            // optional.
                            idoper = jo.getInt("idoper");
                            // Parse JSON to get filter param
                            jo = new JSONObject(jo.getJSONObject("filter").toString());
                            // idgoods
                            idgoods = -1;
                            if (!jo.isNull("idgoods")) {
                                idgoods = jo.getInt("idgoods");
                            }
                            // limit
                            limit = -1;
                            // An absent limit goes on as -1, the same marker used for idgoods.
                            if (!jo.isNull("limit")) {
                                limit = jo.getInt("limit");
                            }
                            // sorting
                            sorting = null;
                            if (!jo.isNull("sorting")) {
                                sorting = jo.getString("sorting");
                            }
                            // sorting field
                            sorting_field = null;
                            if (!jo.isNull("sorting_field")) {
                                sorting_field = jo.getString("sorting_field");
                            }

                            // Prepare answer for API
                            StringBuilder tmp_str_sb = new StringBuilder();
                            // Arguments go as idoper, idgoods, limit, sorting, sorting_field.
                            // Absent text filters are null and absent numbers are -1.
                            ResultSet sqlr = DB.Stock.Oper.Det.List(idoper, idgoods, limit, sorting, sorting_field);
                            while (sqlr.next()) {
                                if (tmp_str_sb.toString().length() > 0) {
                                    tmp_str_sb.append(",");
                                }
                                tmp_str_sb.append("{");
                                // Columns by position: 1 id, 2 idgoods, 3 goods ext_code, 4 quan,
                                // 5 price, 6 disc_pct, 7 disc_sum. The number columns are written
                                // unquoted.
                                tmp_str_sb.append("\"id\":").append(sqlr.getInt(1)).append(",");
                                tmp_str_sb.append("\"idgoods\":").append(sqlr.getInt(2)).append(",");
                                tmp_str_sb.append("\"goods_ext_code\":\"").append(General.JSONReplace(sqlr.getString(3))).append("\",");
                                tmp_str_sb.append("\"quan\":").append(sqlr.getDouble(4)).append(",");
                                tmp_str_sb.append("\"price\":").append(sqlr.getDouble(5)).append(",");
                                tmp_str_sb.append("\"disc_pct\":").append(sqlr.getDouble(6)).append(",");
                                tmp_str_sb.append("\"disc_sum\":").append(sqlr.getDouble(7));
                                tmp_str_sb.append("}");
                            }
                            sqlr.close();

                            answer = ResponseTemplates.OkArr(tmp_str_sb + "");
                        } catch (Exception ex) {
                            Logger.W(nm, ex.getMessage());
                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                    .replace("XXX", String.valueOf(ex.getMessage())));
                        }
                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    /**
                     * Returns one position of a document, keyed by the required idoper and iddet,
                     * including the marks value from the lookup.
                     */
                    private static String Get(String json_data) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Get";
                        Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
        /*
        JSON input:
        {
            «idoper» : IDOP,                                    -- ID документа, необх.
            «iddet» : IDDET                                     -- ID позиции, необх.
        }
                         */
                        String answer = "";
                        try {
                            // Params
                            int idoper = 0, iddet = 0;
                            // Parse JSON to get main param
                            JSONObject jo = new JSONObject(json_data);
                            // idoper
                            idoper = jo.getInt("idoper");
                            // iddet
                            iddet = jo.getInt("iddet");
                            // Get position
                            DB.Stock.Oper.Det.Get row = new DB.Stock.Oper.Det.Get(idoper, iddet);
                            // Any non-Ok result, Msg included, is thrown and reported through the
                            // help template.
                            if (row.getResultCode() != MyVar.Result.Ok) {
                                // Prepare answer for error
                                throw new Exception(row.getResultText());
                            }
                            // Prepare answer for API
                            answer = "{\"id\":" + row.row_id + ",\"idgoods\":" + row.row_idgoods + ",\"goods_ext_code\":\"" + General.JSONReplace(row.row_goods_ext_code) + "\",\"quan\":" + row.row_quan + ",\"price\":" + row.row_price + ",\"disc_pct\":" + row.row_disc_pct + ",\"disc_sum\":" + row.row_disc_sum + ",\"marks\":" + row.row_marks + "}";
                            // row_marks is inserted without quotes or General.JSONReplace, so its
                            // text becomes the JSON value of marks exactly as the lookup holds it.
                            answer = ResponseTemplates.OkData(answer);
                        } catch (Exception ex) {
                            Logger.W(nm, ex.getMessage());
                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Сервиса-Пример можно найти по адресу http://help.service.example/"
                                    .replace("XXX", String.valueOf(ex.getMessage())));
                        }
                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }
                    /**
                     * Adds a position, then reads it back with DB.Stock.Oper.Det.Get using the new
                     * id, so the answer shows the stored values rather than the request's.
                     */
                    private static String Add(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Add"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);

                            int idoper = jo.getInt("idoper");
                            int idgoods = jo.getInt("idgoods");

                            // -1 stands for a value that was not given. DB.Stock.Oper.Det.Add
                            // receives -1 as it is for quan, price, disc_pct and disc_sum.
                            double quan = -1;
                            if (!jo.isNull("quan")) { quan = jo.getDouble("quan"); }

                            double price = -1;
                            if (!jo.isNull("price")) { price = jo.getDouble("price"); }

                            double disc_pct = -1;
                            if (!jo.isNull("disc_pct")) { disc_pct = jo.getDouble("disc_pct"); }

                            double disc_sum = -1;
                            if (!jo.isNull("disc_sum")) { disc_sum = jo.getDouble("disc_sum"); }

                            DB.Stock.Oper.Det.Add ra = new DB.Stock.Oper.Det.Add(idoper, idgoods, quan, price, disc_pct, disc_sum);
                            if (ra.getResultCode() == MyVar.Result.Ok) {
                                // getResultID of the add is used as the position id. The read-back
                                // can itself return Msg or Err, and that becomes the answer even
                                // though the add succeeded.
                                DB.Stock.Oper.Det.Get rg = new DB.Stock.Oper.Det.Get(idoper, ra.getResultID());
                                if (rg.getResultCode() == MyVar.Result.Ok) {
                                    // Same fields and order as Position.Get builds, so add, update
                                    // and get give clients one shape.
                                    answer = "{" + "\"id\":" + rg.row_id + "," +
                                                    "\"idgoods\":" + rg.row_idgoods + "," +
                                                    "\"goods_ext_code\":\"" + General.JSONReplace(rg.row_goods_ext_code) + "\"," +
                                                    "\"quan\":" + rg.row_quan + "," +
                                                    "\"price\":" + rg.row_price + "," +
                                                    "\"disc_pct\":" + rg.row_disc_pct + "," +
                                                    "\"disc_sum\":" + rg.row_disc_sum + "," +
                                                    "\"marks\":" + rg.row_marks + "}";
                                    answer = ResponseTemplates.OkData(answer);
                                }
                                else if (rg.getResultCode() == MyVar.Result.Msg) { answer = ResponseTemplates.Msg(rg.getResultText()); }
                                else { answer = ResponseTemplates.Err(rg.getResultText()); }
                            }
                            else if (ra.getResultCode() == MyVar.Result.Msg) { answer = ResponseTemplates.Msg(ra.getResultText()); }
                            else { answer = ResponseTemplates.Err(ra.getResultText()); }
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    /**
                     * Changes a position's quantity, price or discounts from "fields", then reads
                     * the position back and answers with its stored values.
                     */
                    private static String Upd(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Upd"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);

                            int idoper = jo.getInt("idoper");
                            int iddet = jo.getInt("iddet");
                            jo = new JSONObject(jo.getJSONObject("fields").toString());

                            // quan is passed as text, so null can stand for no quantity given. A
                            // double gives text such as 3.0.
                            String quan = null;
                            // The flag is true whenever quan_add is present. quan_add is read
                            // after quan_replace, so {"quan_replace":3,"quan_add":2} gives quan
                            // "2.0" with the flag true.
                            boolean quan_plus_minus = !jo.isNull("quan_add");
                            if (!jo.isNull("quan_replace")) { quan = jo.getDouble("quan_replace")+""; }
                            if (!jo.isNull("quan_add")) { quan = jo.getDouble("quan_add")+""; }

                            // price and the discounts use -1 when not given, as in Add.
                            double price = -1;
                            if (!jo.isNull("price")) { price = jo.getDouble("price"); }

                            double disc_pct = -1;
                            if (!jo.isNull("disc_pct")) { disc_pct = jo.getDouble("disc_pct"); }

                            double disc_sum = -1;
                            if (!jo.isNull("disc_sum")) { disc_sum = jo.getDouble("disc_sum"); }

                            // Arguments: idoper, iddet, the quantity text, the add flag, price,
                            // disc_pct, disc_sum.
                            DB.Stock.Oper.Det.Upd ru = new DB.Stock.Oper.Det.Upd(idoper, iddet, quan, quan_plus_minus, price, disc_pct, disc_sum);
                            if (ru.getResultCode() == MyVar.Result.Ok) {
                                // Read back by the iddet from the request, since an update keeps
                                // the same position id.
                                DB.Stock.Oper.Det.Get rg = new DB.Stock.Oper.Det.Get(idoper, iddet);
                                if (rg.getResultCode() == MyVar.Result.Ok) {
                                    answer = "{" + "\"id\":" + rg.row_id + "," +
                                            "\"idgoods\":" + rg.row_idgoods + "," +
                                            "\"goods_ext_code\":\"" + General.JSONReplace(rg.row_goods_ext_code) + "\"," +
                                            "\"quan\":" + rg.row_quan + "," +
                                            "\"price\":" + rg.row_price + "," +
                                            "\"disc_pct\":" + rg.row_disc_pct + "," +
                                            "\"disc_sum\":" + rg.row_disc_sum + "," +
                                            "\"marks\":" + rg.row_marks + "}";
                                    answer = ResponseTemplates.OkData(answer);
                                }
                                else if (rg.getResultCode() == MyVar.Result.Msg) { answer = ResponseTemplates.Msg(rg.getResultText()); }
                                else { answer = ResponseTemplates.Err(rg.getResultText()); }
                            }
                            else if (ru.getResultCode() == MyVar.Result.Msg) { answer = ResponseTemplates.Msg(ru.getResultText()); }
                            else { answer = ResponseTemplates.Err(ru.getResultText()); }
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    /**
                     * Deletes position iddet from document idoper, both required, and maps the
                     * result code to an ok, msg or err envelope.
                     */
                    private static String Del(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.Del"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);

                            int idoper = jo.getInt("idoper");
                            int iddet = jo.getInt("iddet");

                            DB.Stock.Oper.Det.Del ru = new DB.Stock.Oper.Det.Del(idoper, iddet);
                            if (ru.getResultCode() == MyVar.Result.Ok) { answer = ResponseTemplates.Ok(); }
                            else if (ru.getResultCode() == MyVar.Result.Msg) { answer = ResponseTemplates.Msg(ru.getResultText()); }
                            else { answer = ResponseTemplates.Err(ru.getResultText()); }
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }

                    /**
                     * Joins column 1 of the mark rows for one position into quoted,
                     * comma-separated strings without brackets. Exceptions are caught and passed
                     * to Logger.W. result is assigned only after the cursor is read to the end, so
                     * a failure returns the empty string, not a partial list.
                     */
                    private static String GetJsonBodyMarks(int iddet) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.Position.GetJsonBodyMarks"; Logger.I(nm, "Старт метода");
                        String result = "";

                        try {
                            ResultSet sqlr = DB.Stock.Oper.ForJson.GetForSelectBodyMarks(iddet);
                            StringBuilder tmp_str = new StringBuilder();
                            while (sqlr.next()) {
                                if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                tmp_str.append("\"").append(sqlr.getString(1)).append("\"");
                            }
                            sqlr.close();
                            result = tmp_str + "";
                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); }

                        Logger.I(nm, "Завершение метода");
                        return result;
                    }

                    /**
                     * Marks attached to one position. list, add and del all answer with the
                     * position's mark list as it stands after the request.
                     */
                    private static class Mark {
                        private static final String nmM = "--- > MyAPI.v1.Stock.Oper.Position.Mark.";
                        static String Input(int ind, String[] res, String body) {
                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.Input"; Logger.I(nm, "Старт метода");
                            // Written as a negation, but it is the same bounds guard: ind must be
                            // below res.length.
                            if (!(ind+1<=res.length)) { return ""; }
                            String html_out = "";
                            switch (res[ind]) {
                                // The Mark. prefix picks this class's own List, Add and Del, which
                                // share their names with the Position methods.
                                case "list": { html_out = Mark.List(body); break; }
                                case "add": { html_out = Mark.Add(body); break; }
                                case "del": { html_out = Mark.Del(body); break; }
                            }
                            Logger.I(nm, "Завершение метода");
                            return html_out;
                        }

                        /**
                         * Answers with the marks of position iddet in document idoper as a JSON
                         * array of strings, each passed through General.JSONReplace.
                         */
                        private static String List(String json_data) {

                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.List"; Logger.I(nm, "Старт метода");
                            Logger.D(nm, "json_data: " + json_data);
                            String answer = "";

                            try {
                                JSONObject jo = new JSONObject(json_data);

                                int idoper = jo.getInt("idoper");
                                int iddet = jo.getInt("iddet");

                                StringBuilder tmp_str = new StringBuilder();
                                ResultSet sqlr = DB.Stock.Oper.Det.Mark.List(idoper, iddet);
                                while (sqlr.next()) {
                                    if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                    tmp_str.append("\"").append(General.JSONReplace(sqlr.getString(1))).append("\"");
                                }
                                sqlr.close();
                                answer = ResponseTemplates.OkArr(tmp_str + "");
                            }
                            catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                            Logger.I(nm, "Завершение метода");
                            return answer;
                        }

                        /**
                         * Adds one mark, then reads the full mark list again, so a successful
                         * answer holds every mark of the position, including the new one.
                         */
                        private static String Add(String json_data) {

                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.Add"; Logger.I(nm, "Старт метода");
                            Logger.D(nm, "json_data: " + json_data);
                            String answer = "";

                            try {
                                JSONObject jo = new JSONObject(json_data);

                                int idoper = jo.getInt("idoper");
                                int iddet = jo.getInt("iddet");
                                String mark = jo.getString("mark");

                                DB.Stock.Oper.Det.Mark.Add ra = new DB.Stock.Oper.Det.Mark.Add(idoper, iddet, mark);
                                if (ra.getResultCode() == MyVar.Result.Ok) {
                                    StringBuilder tmp_str = new StringBuilder();
                                    // Same listing as Mark.List, repeated inline.
                                    ResultSet sqlr = DB.Stock.Oper.Det.Mark.List(idoper, iddet);
                                    while (sqlr.next()) {
                                        if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                        tmp_str.append("\"").append(General.JSONReplace(sqlr.getString(1))).append("\"");
                                    }
                                    sqlr.close();
                                    answer = ResponseTemplates.OkArr(tmp_str + "");
                                }
                                else if (ra.getResultCode() == MyVar.Result.Msg) { answer = ResponseTemplates.Msg(ra.getResultText()); }
                                else { answer = ResponseTemplates.Err(ra.getResultText()); }
                            }
                            catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                            Logger.I(nm, "Завершение метода");
                            return answer;
                        }

                        /**
                         * Removes one mark, then answers with the marks read after the delete by a
                         * new Mark.List query.
                         */
                        private static String Del(String json_data) {

                            String nm = "--- > MyAPI.v1.Stock.Oper.Position.Mark.Del"; Logger.I(nm, "Старт метода");
                            Logger.D(nm, "json_data: " + json_data);
                            String answer = "";

                            try {
                                JSONObject jo = new JSONObject(json_data);

                                int idoper = jo.getInt("idoper");
                                int iddet = jo.getInt("iddet");
                                String mark = jo.getString("mark");

                                // The answer comes from the list read next, so it shows the marks
                                // as they stand after this call, whatever this call did.
                                DB.Stock.Oper.Det.Mark.Del(idoper, iddet, mark);
                                StringBuilder tmp_str = new StringBuilder();
                                ResultSet sqlr = DB.Stock.Oper.Det.Mark.List(idoper, iddet);
                                while (sqlr.next()) {
                                    if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                    tmp_str.append("\"").append(General.JSONReplace(sqlr.getString(1))).append("\"");
                                }
                                sqlr.close();
                                answer = ResponseTemplates.OkArr(tmp_str + "");

                            }
                            catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                            Logger.I(nm, "Завершение метода");
                            return answer;
                        }
                    }
                }

                /**
                 * Lists the status codes available for a document type. list is the only request.
                 */
                private static class Status {
                    private static final String nmOS = "--- > MyAPI.v1.Stock.Oper.Status.";
                    static String Input(int ind, String[] res, String body) {
                        String nm = "--- > MyAPI.v1.Stock.Oper.Status.Input"; Logger.I(nm, "Старт метода");
                        if (!(ind+1<=res.length)) { return ""; }
                        String html_out = "";
                        switch (res[ind]) {
                            case "list": { html_out = List(body); break; }
                        }
                        Logger.I(nm, "Завершение метода");
                        return html_out;
                    }

                    /**
                     * Requires filter.type_code and answers with code and name pairs from
                     * DB.Stock.Oper.Status.GetList.
                     */
                    private static String List(String json_data) {

                        String nm = "--- > MyAPI.v1.Stock.Oper.List"; Logger.I(nm, "Старт метода");
                        Logger.D(nm, "json_data: " + json_data);
                        String answer = "";

                        try {
                            JSONObject jo = new JSONObject(json_data);
                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                            // type_code is mandatory here, unlike in the document list filter, and
                            // getString throws when it is missing.
                            String type_code = jo.getString("type_code");

                            StringBuilder tmp_str = new StringBuilder();
                            ResultSet sqlr = DB.Stock.Oper.Status.GetList(type_code);
                            while (sqlr.next()) {
                                if (tmp_str.toString().length() > 0) { tmp_str.append(","); }
                                tmp_str.append("{");
                                // Columns by position: 1 code, 2 name.
                                tmp_str.append("\"code\":").append("\"").append(sqlr.getString(1)).append("\",");
                                tmp_str.append("\"name\":").append("\"").append(sqlr.getString(2)).append("\"");
                                tmp_str.append("}");
                            }
                            sqlr.close();
                            answer = ResponseTemplates.OkArr(tmp_str + "");

                        }
                        catch (Exception ex) { Logger.W(nm, ex.getMessage()); return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Пример-Маркета можно найти по адресу http://docs.primer-market.example/".replace("XXX", String.valueOf(ex.getMessage()))); }

                        Logger.I(nm, "Завершение метода");
                        return answer;
                    }
                }
            }

            private static class Client {
                private static final String nmC = "--- > MyAPI.v1.Stock.Client.";

                /**
                 * Routes on the path segment at position ind. If ind is past the end of res, or
                 * the segment matches no case, the result is an empty string rather than an error
                 * response.
                 */
                static String Input(int ind, String[] res, String body) {
                    String nm = nmC+"Input";
                    Logger.I(nm, "Старт метода");
                    if ((ind + 1) > res.length) return "";
                    String html_out = "";
                    switch (res[ind]) {
                        case "loading":
                            html_out = Loading(body);
                            break;
                        default:
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }

                /**
                 * Saves each element of "records" in order. Every field is read with a strict
                 * getter, so a missing key or a wrong type throws. The first failure stops the
                 * loop, and rows saved before it are not undone by this method.
                 */
                private static String Loading(String json_data) {
                    String nm = nmC+"Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    try {
                        JSONObject records = new JSONObject(json_data);
                        JSONArray clients = records.getJSONArray("records");
                        for (int ind = 0; ind < clients.length(); ind++) {
                            JSONObject one_object = clients.getJSONObject(ind);
                            // Nine fields are read per record. face must be an integer, and the
                            // other eight must be JSON strings, so a numeric inn or kpp makes
                            // getString throw.
                            String ext_code = one_object.getString("ext_code");
                            int face = one_object.getInt("face");
                            String shortname = one_object.getString("shortname");
                            String fullname = one_object.getString("fullname");
                            String inn = one_object.getString("inn");
                            String kpp = one_object.getString("kpp");
                            String phone = one_object.getString("phone");
                            String email = one_object.getString("email");
                            String other = one_object.getString("other");
                            // Each record is saved on its own before the next one is read, so the
                            // records saved before a failure stay saved.
                            DB.Stock.Client.SetData row = new DB.Stock.Client.SetData(ext_code, face, shortname, fullname, inn, kpp, phone, email, other);
                            // A result code of 1 is taken as success. Any other code aborts the
                            // remaining records and becomes an error response.
                            if (row.getResultCode() != MyVar.Result.Ok)
                                throw new Exception("Ошибка сохранения данных контрагента: "+row.getResultCode()+", "+row.getResultText());
                        }
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", String.valueOf(ex.getMessage())));
                    }
                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }

            }

        }

        private static class Equipment {
            private static final String nmE = "--- > MyAPI.v1.Equipment.";

            /**
             * For example, with res = {"v1","equipment","get"} and ind = 2, this dispatches to
             * Get. Unknown or absent segments return an empty string.
             */
            static String Input(int ind, String[] res, String body) {
                String nm = nmE+"Input";
                Logger.I(nm, "Старт метода");
                if ((ind + 1) > res.length) return "";
                String html_out = "";
                switch (res[ind]) {
                    case "list":
                        html_out = List(body);
                        break;
                    case "get":
                        html_out = Get(body);
                        break;
                    case "upd":
                        html_out = Upd(body);
                        break;
                    default:
                }
                Logger.I(nm, "Завершение метода");
                return html_out;
            }


            /**
             * Expects {"filter":{"type_code":...}}. A missing filter or type_code throws and
             * yields the error response.
             */
            private static String List(String json_data) {
                String nm = nmE+"List";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);
                String answer = "";
                try {
                    JSONObject jo = new JSONObject(json_data);
                    jo = new JSONObject(jo.getJSONObject("filter").toString());
                    String typecode = jo.getString("type_code");
                    StringBuilder tmp_str = new StringBuilder();
                    // Arguments are only the type code. Columns by position: 1 id, 2 name, 3
                    // kassa_number.
                    ResultSet sqlr = DB.Equipment.List(typecode);
                    while (sqlr.next()) {
                        // Adds a comma before every object except the first, so an empty result
                        // set gives an empty array body.
                        if (tmp_str.toString().length() > 0)
                            tmp_str.append(",");
                        tmp_str.append("{");
                        tmp_str.append("\"id\":").append(sqlr.getInt(1)).append(",");
                        // The name is passed through JSONObject.quote so that quotes and control
                        // characters in it keep the hand-built JSON valid. The numeric columns
                        // need no quoting.
                        tmp_str.append("\"name\":").append(JSONObject.quote(sqlr.getString(2))).append(",");
                        tmp_str.append("\"kassa_number\":").append(sqlr.getInt(3));
                        tmp_str.append("}");
                    }
                    sqlr.close();
                    answer = ResponseTemplates.OkArr(tmp_str + "");
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", String.valueOf(ex.getMessage())));
                }
                Logger.I(nm, "Завершение метода");
                return answer;
            }


            /**
             * Looks up equipment by id, by kassa_number, or by both. The lookup itself is done by
             * IMKassaSett.
             */
            private static String Get(String json_data) {
                String nm = nmE+"Get";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);
                String answer = "";
                try {
                    JSONObject jo = new JSONObject(json_data);
                    // -1 marks a key that is absent or null. An explicit -1 in the request is
                    // therefore treated the same as leaving the key out.
                    int ideq = -1;
                    int kassa_number = -1;
                    if (!jo.isNull("id")) ideq = jo.getInt("id");
                    if (!jo.isNull("kassa_number")) kassa_number = jo.getInt("kassa_number");
                    // At least one key is required. When both are given, both are forwarded to
                    // IMKassaSett.
                    if ((ideq == -1) && (kassa_number == -1))
                        throw new Exception("Не передано ID оборудования или номер кассы");
                    // The getters below are read only when the lookup result is Ok. Otherwise the
                    // answer is an err envelope with getResultText.
                    DB.Equipment.IMKassaSett imk = new DB.Equipment.IMKassaSett(ideq, kassa_number);
                    if (imk.getResultCode() == MyVar.Result.Ok) {
                        // All nine values are written unquoted, just as the getters return them,
                        // so the upload times reach the client as numbers.
                        String tmp_str = "{" +
                                "\"id\":" + imk.getIDEquipment() + "," +
                                "\"idroom\":" + imk.getIDRoom() + "," +
                                "\"idsection\":" + imk.getIDSection() + "," +
                                "\"idprice\":" + imk.getIDPrice() + "," +
                                "\"idqkeys\":" + imk.getIDQkeys() + "," +
                                "\"time_upload_goods\":" + imk.getLastUploadGoods() + "," +
                                "\"time_upload_cashiers\":" + imk.getLastUploadCashiers() + "," +
                                "\"time_upload_quickkeys\":" + imk.getLastUploadQuickKeys() + "," +
                                "\"time_upload_discount\":" + imk.getLastUploadDiscounts() + "}";
                        answer = ResponseTemplates.OkData(tmp_str);
                    } else
                        answer = ResponseTemplates.Err(imk.getResultText());
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", String.valueOf(ex.getMessage())));
                }
                Logger.I(nm, "Завершение метода");
                return answer;
            }


            /**
             * Expects "id" and/or "kassa_number" at the top level, and the new times under
             * "fields".
             */
            private static String Upd(String json_data) {
                String nm = nmE+"Upd";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);
                String answer = "";
                try {
                    JSONObject jo = new JSONObject(json_data);
                    int ideq = -1;
                    int kassa_number = -1;
                    // Five upload times, each -1 until read from "fields". time_upload_options is
                    // accepted here, although Get does not report it.
                    int time_upload_goods = -1;
                    int time_upload_cashiers = -1;
                    int time_upload_quickkeys = -1;
                    int time_upload_discount= -1;
                    int time_upload_options= -1;
                    if (!jo.isNull("id")) ideq = jo.getInt("id");
                    if (!jo.isNull("kassa_number")) kassa_number = jo.getInt("kassa_number");
                    // This identity check runs before "fields" is read. A request with no
                    // identifiers fails with this message even when "fields" is also missing.
                    if ((ideq == -1) && (kassa_number == -1))
                        throw new Exception("Не передано ID оборудования или номер кассы");
                    // The "fields" object is required, and its absence throws. The individual time
                    // keys inside it are optional.
                    jo = new JSONObject(jo.getJSONObject("fields").toString());
                    if (!jo.isNull("time_upload_goods")) time_upload_goods = jo.getInt("time_upload_goods");
                    if (!jo.isNull("time_upload_cashiers")) time_upload_cashiers = jo.getInt("time_upload_cashiers");
                    if (!jo.isNull("time_upload_quickkeys")) time_upload_quickkeys = jo.getInt("time_upload_quickkeys");
                    if (!jo.isNull("time_upload_discount")) time_upload_discount = jo.getInt("time_upload_discount");
                    if (!jo.isNull("time_upload_options")) time_upload_options = jo.getInt("time_upload_options");
                    // The record is loaded first. No time is written unless the lookup returns
                    // result code 1.
                    DB.Equipment.IMKassaSett imk = new DB.Equipment.IMKassaSett(ideq, kassa_number);
                    if (imk.getResultCode() == MyVar.Result.Ok) {
                        // Only values of 0 or above are written. Keys that are absent or null stay
                        // at -1 and are skipped, and so are negative values.
                        if (time_upload_goods > -1) imk.setLastTimeUploadGoods(time_upload_goods);
                        if (time_upload_cashiers > -1) imk.setLastTimeUploadCashiers(time_upload_cashiers);
                        if (time_upload_quickkeys > -1) imk.setLastTimeUploadQuickKeys(time_upload_quickkeys);
                        if (time_upload_discount > -1) imk.setLastTimeUploadDiscounts(time_upload_discount);
                        if (time_upload_options > -1) imk.setLastTimeUploadOptions(time_upload_options);
                        answer = ResponseTemplates.Ok();
                    } else
                        answer = ResponseTemplates.Err(imk.getResultText());
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-docs.example/".replace("XXX", String.valueOf(ex.getMessage())));
                }
                Logger.I(nm, "Завершение метода");
                return answer;
            }

        }

        /**
         * Розница
         */
        private static class Retail {
            /**
             * Literal prefix for the retail classes, written out in full like the other nested
             * prefixes.
             */
            private static final String nmR = "--- > MyAPI.v1.Retail.";

            /**
             * Picks the sub-handler by the segment at ind and passes ind + 1, so the sub-handler
             * reads the next segment. For example, "retail/shift/..." hands the segment after
             * "shift" to Shift.Input.
             */
            static String Input(int ind, String[] res, String body) {
                String nm = nmR+"Input";
                Logger.I(nm, "Старт метода");
                if ((ind + 1) > res.length) return "";
                String html_out = "";
                switch (res[ind]) {
                    case "cashiers":
                        html_out = Cashiers.Input(ind + 1, res, body);
                        break;
                    case "quickkeys":
                        html_out = QuickKeys.Input(ind + 1, res, body);
                        break;
                    case "transaction":
                        html_out = Transaction.Input(ind + 1, res, body);
                        break;
                    case "shift":
                        html_out = Shift.Input(ind + 1, res, body);
                        break;
                    case "check":
                        html_out = Check.Input(ind + 1, res, body);
                        break;
                    default:
                }
                Logger.I(nm, "Завершение метода");
                return html_out;
            }
            
            /**
             * Кассиры
             */
            private static class Cashiers{
            
                private final static String nmC = "--- > MyAPI.v1.Retail.Cashiers.";


                static String Input(int _ind, String[] _res, String body){

                    String nm = nmC+"Input";

                    Logger.I(nm, "Старт метода");

                    // Same bounds guard as the other Input methods. list and loading are the only
                    // cases below.
                    if (_ind+1>_res.length) return "";

                    String html_out = "";

                    switch (_res[_ind]){

                        case "list": html_out = List(body); break;
                        case "loading": html_out = Loading(body); break;

                    }

                    Logger.I(nm, "Завершение метода");

                    return html_out;

                }

                
                /**
                 * Lists cashiers, optionally filtered by change time and deleted state, and
                 * answers with one object per cashier: identity, pass, authbarcode, and twelve
                 * right flags.
                 */
                private static String List(String json_data){

                                        String nm = nmC+"List";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        String answer = "";

                                        try {

            
                                            JSONObject jo = new JSONObject(json_data);
                                            // "filter" is required, but every key inside it is
                                            // optional.
                                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                    
                                            int time_changed_with = -1;

                                            if (!jo.isNull("time_changed_with")) {
                                                time_changed_with = jo.getInt("time_changed_with");
                                            } 


                                            // -1 means no filter on deletion, 1 deleted only, and
                                            // 0 not deleted only.
                                            int deleted = -1;
                                            if (!jo.isNull("deleted")) {

                                                if (jo.getBoolean("deleted")) deleted = 1;
                                                else deleted = 0;
                                            }

                                            StringBuilder tmp_str = new StringBuilder();


                                            // Arguments go as deleted, then time_changed_with.
                                            ResultSet sqlr =  DB.Retail.Cashier.List(deleted, time_changed_with);

                                            while (sqlr.next()){

                                                if (tmp_str.toString().length()>0) tmp_str.append(",");

                                                tmp_str.append("{");

                                                    // A row counts as deleted when column 1 or column 2
                                                    // equals 1. For example, 0 and 1 give true, and 0
                                                    // and 0 give false.
                                                    boolean tmp_del = (sqlr.getInt(1)==1||sqlr.getInt(2)==1);

                                                    // tmp_del + "" gives the text true or false, which
                                                    // is a JSON boolean.
                                                    tmp_str.append("\"deleted\":").append(tmp_del+"").append(",");
                                                    // Columns 3 to 8 are id, idemployee, pass,
                                                    // authbarcode, fio and inn. The four text columns
                                                    // pass through General.JSONReplace before quoting.
                                                    tmp_str.append("\"id\":").append(sqlr.getInt(3)).append(",");
                                                    tmp_str.append("\"idemployee\":").append(sqlr.getInt(4)).append(",");
                                                    tmp_str.append("\"pass\":").append("\"").append(General.JSONReplace(sqlr.getString(5))).append("\"").append(",");
                                                    tmp_str.append("\"authbarcode\":").append("\"").append(General.JSONReplace(sqlr.getString(6))).append("\"").append(",");
                                                    tmp_str.append("\"fio\":").append("\"").append(General.JSONReplace(sqlr.getString(7))).append("\"").append(",");
                                                    tmp_str.append("\"inn\":").append("\"").append(General.JSONReplace(sqlr.getString(8))).append("\"").append(",");
                                                    
                                                    // Columns 9 to 20 are the right flags, in the same
                                                    // order Loading reads them, each converted by
                                                    // General.JsonIntToBool.
                                                    tmp_str.append("\"right_cashin\":").append(General.JsonIntToBool(sqlr.getInt(9))).append(",");
                                                    tmp_str.append("\"right_cashout\":").append(General.JsonIntToBool(sqlr.getInt(10))).append(",");
                                                    tmp_str.append("\"right_cashshow\":").append(General.JsonIntToBool(sqlr.getInt(11))).append(",");
                                                    tmp_str.append("\"right_price\":").append(General.JsonIntToBool(sqlr.getInt(12))).append(",");
                                                    tmp_str.append("\"right_cancel\":").append(General.JsonIntToBool(sqlr.getInt(13))).append(",");
                                                    tmp_str.append("\"right_delete\":").append(General.JsonIntToBool(sqlr.getInt(14))).append(",");
                                                    tmp_str.append("\"right_return\":").append(General.JsonIntToBool(sqlr.getInt(15))).append(",");
                                                    tmp_str.append("\"right_settings\":").append(General.JsonIntToBool(sqlr.getInt(16))).append(",");
                                                    tmp_str.append("\"right_xreport\":").append(General.JsonIntToBool(sqlr.getInt(17))).append(",");
                                                    tmp_str.append("\"right_zreport\":").append(General.JsonIntToBool(sqlr.getInt(18))).append(",");
                                                    tmp_str.append("\"right_oper_fill\":").append(General.JsonIntToBool(sqlr.getInt(19))).append(",");
                                                    tmp_str.append("\"right_oper_manage\":").append(General.JsonIntToBool(sqlr.getInt(20))).append("}");

                                            }

                                            sqlr.close();

                                            answer = ResponseTemplates.OkArr(tmp_str+"");


                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", String.valueOf(ex.getMessage())));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return answer;

                                    }
                                    
                                    
                    /**
                     * Saves each cashier in two steps, an employee record and then a cashier
                     * record with twelve rights, and collects the cashier ids. After the loop, the
                     * collected ids go to DB.Retail.Cashier.SetSelDelete.
                     */
                    private static String Loading(String json_data){

                                        String nm = nmC+"Loading";

                                        Logger.I(nm, "Старт метода");

                                        try {

                                            JSONObject records = new JSONObject(json_data);


                                            JSONArray cashiers = records.getJSONArray("records");

                                            // One slot per record. A slot stays null when no
                                            // cashier is saved for that record.
                                            Integer[] idcashiers = new Integer[cashiers.length()];

                                            for (int ind=0; ind<cashiers.length(); ind++){

                                                
                                                JSONObject one_object = cashiers.getJSONObject(ind);

                                                    // ext_code must be a JSON number and becomes its
                                                    // decimal text, so 42 turns into "42". A string
                                                    // value makes getInt throw unless it parses as a
                                                    // number.
                                                    String ext_code = one_object.getInt("ext_code")+"";
                                                    String fio = one_object.getString("fio");
                                                    String inn = one_object.getString("inn");

                                                // The employee is saved first because the cashier
                                                // save needs the id it returns.
                                                DB.Stock.Employee.SetData rowse = new DB.Stock.Employee.SetData(ext_code, fio, inn);

                                                if (rowse.getResultCode()!=MyVar.Result.Ok) throw new Exception("Ошибка сохранения данных сотрудника: "+rowse.getResultCode()+", "+rowse.getResultText());

                                                int idemployee = -1;

                                                idemployee = rowse.getIDEmployee();
                                                
                                                
                                                // pass, authbarcode and the rights are read only
                                                // inside this branch. A missing one throws after the
                                                // employee of that record has already been saved.
                                                if (idemployee>-1){

                                                    
                                                    String pass = one_object.getString("pass");
                                                    String authbarcode = one_object.getString("authbarcode");
                                                    
                                                    boolean right_cashin = one_object.getBoolean("right_cashin");
                                                    boolean right_cashout = one_object.getBoolean("right_cashout");
                                                    boolean right_cashshow = one_object.getBoolean("right_cashshow");
                                                    boolean right_price = one_object.getBoolean("right_price");
                                                    boolean right_cancel = one_object.getBoolean("right_cancel");
                                                    boolean right_delete = one_object.getBoolean("right_delete");
                                                    boolean right_return = one_object.getBoolean("right_return");
                                                    boolean right_settings = one_object.getBoolean("right_settings");
                                                    
                                                    boolean right_xreport = one_object.getBoolean("right_xreport");
                                                    boolean right_zreport = one_object.getBoolean("right_zreport");
                                                    
                                                    boolean right_oper_fill = one_object.getBoolean("right_oper_fill");
                                                    boolean right_oper_manage = one_object.getBoolean("right_oper_manage");

                                                    // The first argument, -1, is passed unchanged to
                                                    // SetData. fio is sent again alongside the employee
                                                    // id.
                                                    DB.Retail.Cashier.SetData rowsc = new DB.Retail.Cashier.SetData(-1, idemployee, fio, pass, authbarcode, 
                                                                                                               right_cashin, right_cashout, right_cashshow, right_price, 
                                                                                                               right_cancel, right_delete, right_return, right_settings, 
                                                                                                               right_xreport, right_zreport,
                                                                                                               right_oper_fill, right_oper_manage);


                                                    // A failed cashier save returns an err envelope
                                                    // directly from inside the try, before SetSelDelete
                                                    // runs, so the ids collected for earlier records
                                                    // never reach it.
                                                    if (rowsc.getResultCode()!=MyVar.Result.Ok) return ResponseTemplates.Err("Ошибка сохранения данных кассира: "+rowsc.getResultCode()+", "+rowsc.getResultText());

                                                
                                                
                                                
                                                    // The cashier id is boxed into the Integer array at
                                                    // the record's own index.
                                                    idcashiers[ind] = rowsc.getResultIDCashier(); 


                                                }

                                                
                                            }

                                            // Runs only after every record was handled, and
                                            // receives the whole array, null slots included.
                                            DB.Retail.Cashier.SetSelDelete(idcashiers);

                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", String.valueOf(ex.getMessage())));

                                        }


                                        return ResponseTemplates.Ok();

                                    }

                
                
                
            }
            
            
            /**
             * Быстрые клавиши
             */
            private static class QuickKeys{
            
                private final static String nmQK = "--- > MyAPI.v1.Retail.QuickKeys.";


                static String Input(int _ind, String[] _res, String body){

                    String nm = nmQK+"Input";

                    Logger.I(nm, "Старт метода");

                    if (_ind+1>_res.length) return "";

                    String html_out = "";

                    switch (_res[_ind]){

                        case "list": html_out = List(body); break;
                        
                    }

                    Logger.I(nm, "Завершение метода");

                    return html_out;

                }

                
                /**
                 * Answers with the quick keys of the set chosen by the required filter.id,
                 * optionally narrowed by change time and deleted state.
                 */
                private static String List(String json_data){

                                        String nm = nmQK+"List";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        String answer = "";

                                        try {

            
                                            JSONObject jo = new JSONObject(json_data);
                                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                    
                                            int time_changed_with = -1;
                                            // id is required, and getInt throws when it is
                                            // missing, unlike the two optional filters below.
                                            int idqkeys = jo.getInt("id");

                                            if (!jo.isNull("time_changed_with")) {
                                                time_changed_with = jo.getInt("time_changed_with");
                                            } 


                                            int deleted = -1;
                                            if (!jo.isNull("deleted")) {

                                                if (jo.getBoolean("deleted")) deleted = 1;
                                                else deleted = 0;
                                            }

                                            StringBuilder tmp_str = new StringBuilder();


                                            // Arguments: deleted, time_changed_with, then idqkeys.
                                            ResultSet sqlr =  DB.Retail.QuickKeys.List(deleted, time_changed_with, idqkeys);

                                            while (sqlr.next()){

                                                if (tmp_str.toString().length()>0) tmp_str.append(",");

                                                tmp_str.append("{");

                                                    // Columns by position: 1 deleted flag, 2 number, 3
                                                    // name, 4 value. name and value pass through
                                                    // General.JSONReplace before quoting.
                                                    tmp_str.append("\"deleted\":").append(General.JsonIntToBool(sqlr.getInt(1))).append(",");
                                                    tmp_str.append("\"number\":").append(sqlr.getInt(2)).append(",");
                                                    tmp_str.append("\"name\":").append("\"").append(General.JSONReplace(sqlr.getString(3))).append("\"").append(",");
                                                    tmp_str.append("\"value\":").append("\"").append(General.JSONReplace(sqlr.getString(4))).append("\"").append("}");

                                            }

                                            sqlr.close();

                                            answer = ResponseTemplates.OkArr(tmp_str+"");


                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", String.valueOf(ex.getMessage())));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return answer;

                                    }
                
                
                
            }

            
            /**
             * Транзакции
             */
            private static class Transaction{
            
                private final static String nmTr = "--- > MyAPI.v1.Retail.Transaction.";


                static String Input(int _ind, String[] _res, String body){

                    String nm = nmTr+"Input";

                    Logger.I(nm, "Старт метода");

                    if (_ind+1>_res.length) return "";

                    String html_out = "";

                    switch (_res[_ind]){

                        case "add": html_out = Add(body); break;
                        case "get": html_out = Get(body); break;
                        
                    }

                    Logger.I(nm, "Завершение метода");

                    return html_out;

                }
                
                
                /**
                 * Stores a batch of transactions. The body holds a "transactions" array, plus
                 * kassa_number and protocol shared by every element. Each element is matched to an
                 * equipment id and its cashier is checked before DB.Retail.Transaction.Add is
                 * called.
                 */
                private static String Add(String json_data){

                                        String nm = nmTr+"Add";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        try {

                                            JSONObject jo = new JSONObject(json_data);

                                            // transactions, kassa_number and protocol are all
                                            // required top-level keys, read before the loop.
                                            JSONArray jarrtr = jo.getJSONArray("transactions");
                    
                                            int kassa_number = jo.getInt("kassa_number");
                                            
                                            int protocol = jo.getInt("protocol");
                                                    
                                            for (int ind=0; ind<jarrtr.length(); ind++){

                                                JSONObject tr = jarrtr.getJSONObject(ind);

                                                // Every key read here is required for each
                                                // transaction. nkkt is read into kkt_num and sno
                                                // into kkt_sno.
                                                int idcashier = tr.getInt("idcashier");
                                                                                
                                                    String datetr = tr.getString("datetr");
                                                    String timetr = tr.getString("timetr");
                                                    
                                                    int kkt_num = tr.getInt("nkkt");
                                                    String kkt_sno = tr.getString("sno");
                                                    
                                                    int nsession = tr.getInt("nsession");
                                                    int ncheck = tr.getInt("ncheck");
                                                    int typecheck = tr.getInt("typecheck");
                                                    int typetr = tr.getInt("typetr");
                                                    
                                                    // value1 to value5 must be numbers. value6 is
                                                    // handled below.
                                                    double value1 = tr.getDouble("value1");
                                                    double value2 = tr.getDouble("value2");
                                                    double value3 = tr.getDouble("value3");
                                                    double value4 = tr.getDouble("value4");
                                                    double value5 = tr.getDouble("value5");
                                                    
                                                    
                                                    String value6 = "";
                                                    
                                                    //value6 приходит строкой или JSON-объектом
                                                    try{
                                                        
                                                        // When value6 is not a string, getString throws and
                                                        // the catch reads it as an object and keeps its JSON
                                                        // text. If value6 is missing, the second read throws
                                                        // as well, and the outer catch answers with an
                                                        // error.
                                                        value6 = tr.getString("value6");
                                                        
                                                    } catch (Exception ex2){
                                                        
                                                        value6 = tr.getJSONObject("value6").toString();
                                                    }
                                                    
                                                
                                                
                                                // The equipment id comes from kassa_number and this
                                                // transaction's nkkt, so transactions in one batch
                                                // can match different equipment records.
                                                int ideq = DB.Equipment.GetIdIMKassaByKassaNumKktNum(kassa_number, kkt_num);
                                                
                                                // No equipment record for this kassa_number and nkkt
                                                // ends the request with a msg envelope. Transactions
                                                // earlier in the array have already been passed to
                                                // DB.Retail.Transaction.Add.
                                                if (ideq==-1) return ResponseTemplates.Msg("Не найдена запись кассы или ККТ. Создайте запись этой кассы в настройках торгового оборудования.");
                                                
                                                
                                                
                                                
                                                // An idcashier for which
                                                // DB.Retail.Cashier.CheckExist returns false stops
                                                // the batch in the same way, with a msg envelope.
                                                if (!DB.Retail.Cashier.CheckExist(idcashier)) return ResponseTemplates.Msg("Не найдена запись кассира.");
                                                    
                                                    // Arguments: protocol, ideq, idcashier, kkt_sno,
                                                    // datetr, timetr, nsession, ncheck, typecheck,
                                                    // typetr, then value1 to value6.
                                                    DB.Retail.Transaction.Add(protocol, ideq, idcashier, kkt_sno, datetr, timetr, nsession, ncheck, typecheck, typetr, value1, value2, value3, value4, value5, value6);
                                                    
                                                
                                                
                                                
                                            }



                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", String.valueOf(ex.getMessage())));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        // ok is returned only when the loop ran to the end without
                                        // a msg return or an exception.
                                        return ResponseTemplates.Ok();

                                    }
                
                
                /**
                 * Answers with the transactions matching filter.check_fp, one object per row with
                 * protocol, typecheck, typetr and the six values.
                 */
                private static String Get(String json_data){

                                        String nm = nmTr+"Get";

                                        Logger.I(nm, "Старт метода");
                                        Logger.D(nm, "json_data: "+json_data);

                                        String answer = "";

                                        try {

                                            JSONObject jo = new JSONObject(json_data);
                                            jo = new JSONObject(jo.getJSONObject("filter").toString());

                                            // check_fp must be a JSON string and is passed on
                                            // unchanged.
                                            String check_fp = jo.getString("check_fp");
    
                                            StringBuilder tmp_str = new StringBuilder();

                
                                            ResultSet sqlr =  DB.Retail.Transaction.List(check_fp);
                
                                            while (sqlr.next()){

                                                if (tmp_str.toString().length()>0) tmp_str.append(",");

                                                tmp_str.append("{");

                                                    // Columns by position: 1 protocol, 2 typecheck, 3
                                                    // typetr, 4 to 8 value1 to value5, 9 value6.
                                                    tmp_str.append("\"protocol\":").append(sqlr.getInt(1)).append(",");
                                                    tmp_str.append("\"typecheck\":").append(sqlr.getInt(2)).append(",");
                                                    tmp_str.append("\"typetr\":").append(sqlr.getInt(3)).append(",");
                                                    tmp_str.append("\"value1\":").append(sqlr.getDouble(4)).append(",");
                                                    
                                                    tmp_str.append("\"value2\":").append(sqlr.getDouble(5)).append(",");
                                                    tmp_str.append("\"value3\":").append(sqlr.getDouble(6)).append(",");
                                                    tmp_str.append("\"value4\":").append(sqlr.getDouble(7)).append(",");
                                                    
                                                    
                                                    tmp_str.append("\"value5\":").append(sqlr.getDouble(8)).append(",");
                                                    // value6 always goes back as a quoted string, even
                                                    // when it was stored from a JSON object, so the
                                                    // client receives that object's JSON text inside
                                                    // quotes.
                                                    tmp_str.append("\"value6\":").append("\"").append(General.JSONReplace(sqlr.getString(9))).append("\"");
                                                    
                                                tmp_str.append("}");
                
                                            }
                
                                            sqlr.close();

                                            answer = ResponseTemplates.OkArr(tmp_str+"");


                                        } catch (Exception ex){
                                            Logger.W(nm, ex.getMessage());

                                            return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API IM-Магазина можно найти по адресу http://help.retail-api.example/".replace("XXX", String.valueOf(ex.getMessage())));

                                        }



                                        Logger.I(nm, "Завершение метода");

                                        return answer;

                                    }
                
                
                
            }

            private static class Shift {

                /**
                 * Prefix for the shift handlers, spelled out literally.
                 */
                private static final String nmS = "--- > MyAPI.v1.Retail.Shift.";

                static String Input(int ind, String[] res, String body) {
                    String nm = "--- > MyAPI.v1.Retail.Shift.Input";
                    Logger.I(nm, "Старт метода");
                    // A path with no segment at ind gets an empty string, not an error response.
                    // Any segment other than "list" also falls through the switch and returns "".
                    if (ind + 1 > res.length) {
                        return "";
                    }
                    String html_out = "";
                    switch (res[ind]) {
                        case "list":
                            html_out = List(body);
                            break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }

                /**
                 * Lists the shifts that DB.Retail.Shifts.GetForSelectDateFrom returns for
                 * filter.date_from, serialized by GetJsonShifts into result_records.
                 */
                private static String List(String json_data) {
                    String nm = "--- > MyAPI.v1.Retail.Shift.List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    String answer = "";
                    try {
                        JSONObject jo;
                        jo = new JSONObject(json_data);
                        // The body must hold a "filter" object. getJSONObject throws if it is
                        // missing or is not an object, and the catch below turns that into an
                        // error response.
                        jo = new JSONObject(jo.getJSONObject("filter").toString());
                        // A missing date_from also throws. The value goes on as a string, and no
                        // format check is done here.
                        String date_from = jo.getString("date_from");
                        ResultSet sqlr = DB.Retail.Shifts.GetForSelectDateFrom(date_from);
                        // GetJsonShifts closes the cursor itself, on success and on failure, so
                        // this method does not close it.
                        answer = ResponseTemplates.OkArr(GetJsonShifts(sqlr));
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        // The exception message is put in place of the XXX placeholder, so the
                        // client sees the parser or database error text.
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Витрины можно найти по адресу http://help.vitrina.example/".replace("XXX", String.valueOf(ex.getMessage())));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Builds the inner part of a JSON array from the cursor, without the brackets.
                 * Columns are read by position 1..44, so the query behind GetForSelectDateFrom
                 * must keep that order. For NULL columns JDBC getInt and getDouble return 0, so
                 * such values come out as 0 or 0.0, never null.
                 */
                private static String GetJsonShifts(ResultSet sqlr) throws Exception {
                    String nm = "--- > MyAPI.v1.Retail.Shift.GetJsonShifts";
                    Logger.I(nm, "Старт метода");
                    String result = "";
                    try {
                        StringBuilder tmp_str = new StringBuilder();
                        while (sqlr.next()) {
                            // A comma goes before every object except the first, and an empty
                            // builder marks the first row. No rows gives an empty string.
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            tmp_str.append("\"id\":").append(sqlr.getInt(1)).append(",");
                            tmp_str.append("\"kkt_name\":\"").append(General.JSONReplace(sqlr.getString(2))).append("\",");
                            // Prefixing "" turns a NULL column into the text null, which then
                            // passes through General.JSONReplace and is quoted.
                            tmp_str.append("\"kkt_identifier\":\"").append(General.JSONReplace("" + sqlr.getString(3))).append("\",");
                            // An integer column is sent as a quoted string, so 15 goes out as
                            // "15".
                            tmp_str.append("\"cashier_ext_code\":\"").append(sqlr.getInt(4)).append("\",");
                            // Read with getLong, so values beyond the int range are kept.
                            tmp_str.append("\"fn\":").append(sqlr.getLong(5)).append(",");
                            tmp_str.append("\"number\":").append(sqlr.getInt(6)).append(",");
                            // date and time are copied as text. A NULL column gives the quoted
                            // text "null", because appending a null String adds the word null.
                            tmp_str.append("\"date\":\"").append(sqlr.getString(7)).append("\",");
                            tmp_str.append("\"time\":\"").append(sqlr.getString(8)).append("\",");
                            tmp_str.append("\"fd\":").append(sqlr.getInt(9)).append(",");
                            // Sell block: column 10 is the count, and columns 11 to 22 are sums
                            // read with getDouble, so 1500 prints as 1500.0.
                            tmp_str.append("\"sell\":").append(sqlr.getInt(10)).append(",");
                            tmp_str.append("\"sell_sum\":").append(sqlr.getDouble(11)).append(",");
                            tmp_str.append("\"sell_sum_n\":").append(sqlr.getDouble(12)).append(",");
                            tmp_str.append("\"sell_sum_b\":").append(sqlr.getDouble(13)).append(",");
                            tmp_str.append("\"sell_sum_n_f\":").append(sqlr.getDouble(14)).append(",");
                            tmp_str.append("\"sell_sum_n_a\":").append(sqlr.getDouble(15)).append(",");
                            tmp_str.append("\"sell_sum_n_pr\":").append(sqlr.getDouble(16)).append(",");
                            tmp_str.append("\"sell_sum_n_ok\":").append(sqlr.getDouble(17)).append(",");
                            tmp_str.append("\"sell_sum_b_f\":").append(sqlr.getDouble(18)).append(",");
                            tmp_str.append("\"sell_sum_b_a\":").append(sqlr.getDouble(19)).append(",");
                            tmp_str.append("\"sell_sum_b_pr\":").append(sqlr.getDouble(20)).append(",");
                            tmp_str.append("\"sell_sum_b_ok\":").append(sqlr.getDouble(21)).append(",");
                            tmp_str.append("\"sell_sum_k\":").append(sqlr.getDouble(22)).append(",");
                            // The return block mirrors the sell block: column 23 is the count, and
                            // 24 to 35 are the sums with the same suffixes in the same order.
                            tmp_str.append("\"return\":").append(sqlr.getInt(23)).append(",");
                            tmp_str.append("\"return_sum\":").append(sqlr.getDouble(24)).append(",");
                            tmp_str.append("\"return_sum_n\":").append(sqlr.getDouble(25)).append(",");
                            tmp_str.append("\"return_sum_b\":").append(sqlr.getDouble(26)).append(",");
                            tmp_str.append("\"return_sum_n_f\":").append(sqlr.getDouble(27)).append(",");
                            tmp_str.append("\"return_sum_n_a\":").append(sqlr.getDouble(28)).append(",");
                            tmp_str.append("\"return_sum_n_pr\":").append(sqlr.getDouble(29)).append(",");
                            tmp_str.append("\"return_sum_n_ok\":").append(sqlr.getDouble(30)).append(",");
                            tmp_str.append("\"return_sum_b_f\":").append(sqlr.getDouble(31)).append(",");
                            tmp_str.append("\"return_sum_b_a\":").append(sqlr.getDouble(32)).append(",");
                            tmp_str.append("\"return_sum_b_pr\":").append(sqlr.getDouble(33)).append(",");
                            tmp_str.append("\"return_sum_b_ok\":").append(sqlr.getDouble(34)).append(",");
                            tmp_str.append("\"return_sum_k\":").append(sqlr.getDouble(35)).append(",");
                            // Columns 36 to 43 alternate a count and its sum for cash_in,
                            // cash_out, delete_pos and cancel.
                            tmp_str.append("\"cash_in\":").append(sqlr.getInt(36)).append(",");
                            tmp_str.append("\"cash_in_sum\":").append(sqlr.getDouble(37)).append(",");
                            tmp_str.append("\"cash_out\":").append(sqlr.getInt(38)).append(",");
                            tmp_str.append("\"cash_out_sum\":").append(sqlr.getDouble(39)).append(",");
                            tmp_str.append("\"delete_pos\":").append(sqlr.getInt(40)).append(",");
                            tmp_str.append("\"delete_pos_sum\":").append(sqlr.getDouble(41)).append(",");
                            tmp_str.append("\"cancel\":").append(sqlr.getInt(42)).append(",");
                            tmp_str.append("\"cancel_sum\":").append(sqlr.getDouble(43)).append(",");
                            // The last field has no trailing comma because the object closes next.
                            tmp_str.append("\"xreport\":").append(sqlr.getInt(44));
                            tmp_str.append("}");
                        }
                        sqlr.close();
                        // The result is assigned only after the whole cursor is read. A failure
                        // partway through is passed on, and the caller answers with an error.
                        result = tmp_str + "";
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        // The cursor is also closed here, before the exception is rethrown to
                        // List.
                        sqlr.close();
                        throw ex;
                    }
                    Logger.I(nm, "Завершение метода");
                    return result;
                }

            }

            private static class Check {

                private static final String nmC = "--- > MyAPI.v1.Retail.Check.";

                static String Input(int ind, String[] res, String body) {
                    String nm = "--- > MyAPI.v1.Retail.Check.Input";
                    Logger.I(nm, "Старт метода");
                    // Same rule as Shift.Input: a missing or unknown segment returns "".
                    if (ind + 1 > res.length) {
                        return "";
                    }
                    String html_out = "";
                    switch (res[ind]) {
                        case "list":
                            html_out = List(body);
                            break;
                    }
                    Logger.I(nm, "Завершение метода");
                    return html_out;
                }

                /**
                 * Lists the checks of the shift given by filter.idshift, each with its positions
                 * nested inside.
                 */
                private static String List(String json_data) {
                    String nm = "--- > MyAPI.v1.Retail.Check.List";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);
                    String answer = "";
                    try {
                        JSONObject jo;
                        jo = new JSONObject(json_data);
                        jo = new JSONObject(jo.getJSONObject("filter").toString());
                        // getInt throws unless idshift is numeric, and that ends in the error
                        // response below.
                        int idshift = jo.getInt("idshift");
                        // The cursor goes straight to GetJsonChecks, which closes it on success
                        // and on failure.
                        ResultSet sqlr = DB.Retail.Checks.ForJson.GetForSelectByIdSession(idshift);
                        answer = ResponseTemplates.OkArr(GetJsonChecks(sqlr));
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err("Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API Витрины можно найти по адресу http://help.vitrina.example/".replace("XXX", String.valueOf(ex.getMessage())));
                    }
                    Logger.I(nm, "Завершение метода");
                    return answer;
                }

                /**
                 * Same layout as the shift serializer: one object per row, with columns read by
                 * fixed position 1..27. The SELECT column order must not change without this
                 * method changing too. Rows keep the order in which the query returns them.
                 */
                private static String GetJsonChecks(ResultSet sqlr) throws Exception {
                    String nm = "--- > MyAPI.v1.Retail.Check.GetJsonChecks";
                    Logger.I(nm, "Старт метода");
                    String result = "";
                    try {
                        StringBuilder tmp_str = new StringBuilder();
                        while (sqlr.next()) {
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            // Columns 1 to 3 are kkt_identifier, type and cashier_code. Only the
                            // first passes through General.JSONReplace, and it uses the same "" +
                            // prefix as the shift list.
                            tmp_str.append("\"kkt_identifier\":\"").append(General.JSONReplace("" + sqlr.getString(1))).append("\",");
                            tmp_str.append("\"type\":\"").append(sqlr.getString(2)).append("\",");
                            tmp_str.append("\"cashier_code\":\"").append(sqlr.getString(3)).append("\",");
                            tmp_str.append("\"discount_code\":");
                            // Nullable columns are checked with getObject first, so SQL NULL
                            // becomes the JSON literal null and not the quoted text "null".
                            if (sqlr.getObject(4) == null) {
                                tmp_str.append("null").append(",");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(4)).append("\",");
                            }
                            tmp_str.append("\"discount_card_code\":");
                            if (sqlr.getObject(5) == null) {
                                tmp_str.append("null").append(",");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(5)).append("\",");
                            }
                            // Appended without quotes, so a NULL column becomes the JSON literal
                            // null and a number stays numeric.
                            tmp_str.append("\"discount_card_number\":").append(sqlr.getString(6)).append(",");
                            tmp_str.append("\"date\":\"").append(sqlr.getString(7)).append("\",");
                            tmp_str.append("\"time\":\"").append(sqlr.getString(8)).append("\",");
                            // Columns 9 to 14: shift_number, fd, fp read as a long, sno,
                            // customer_email and customer_phone.
                            tmp_str.append("\"shift_number\":").append(sqlr.getInt(9)).append(",");
                            tmp_str.append("\"fd\":").append(sqlr.getInt(10)).append(",");
                            tmp_str.append("\"fp\":").append(sqlr.getLong(11)).append(",");
                            tmp_str.append("\"sno\":\"").append(sqlr.getString(12)).append("\",");
                            tmp_str.append("\"customer_email\":\"").append(sqlr.getString(13)).append("\",");
                            tmp_str.append("\"customer_phone\":\"").append(sqlr.getString(14)).append("\",");
                            // Columns 15 to 26 are sums read with getDouble: sum, sum_disc and
                            // sum_round, then the nine payment fields.
                            tmp_str.append("\"sum\":").append(sqlr.getDouble(15)).append(",");
                            tmp_str.append("\"sum_disc\":").append(sqlr.getDouble(16)).append(",");
                            tmp_str.append("\"sum_round\":").append(sqlr.getDouble(17)).append(",");
                            tmp_str.append("\"pay_n_f\":").append(sqlr.getDouble(18)).append(",");
                            tmp_str.append("\"pay_n_a\":").append(sqlr.getDouble(19)).append(",");
                            tmp_str.append("\"pay_n_pr\":").append(sqlr.getDouble(20)).append(",");
                            tmp_str.append("\"pay_n_ok\":").append(sqlr.getDouble(21)).append(",");
                            tmp_str.append("\"pay_b_f\":").append(sqlr.getDouble(22)).append(",");
                            tmp_str.append("\"pay_b_a\":").append(sqlr.getDouble(23)).append(",");
                            tmp_str.append("\"pay_b_pr\":").append(sqlr.getDouble(24)).append(",");
                            tmp_str.append("\"pay_b_ok\":").append(sqlr.getDouble(25)).append(",");
                            tmp_str.append("\"pay_k\":").append(sqlr.getDouble(26)).append(",");
                            // Each check row runs its own positions query keyed by column 27, so a
                            // shift with N checks costs N+1 queries. The brackets are added here,
                            // so an empty positions lookup still yields "positions":[].
                            tmp_str.append("\"positions\":[").append(GetJsonChecksPositions(sqlr.getInt(27))).append("]");
                            tmp_str.append("}");
                        }
                        sqlr.close();
                        result = tmp_str + "";
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        sqlr.close();
                        throw ex;
                    }
                    Logger.I(nm, "Завершение метода");
                    return result;
                }

                /**
                 * Returns the inner part of the positions array for one check. On any error it
                 * logs and passes the error on to the caller.
                 */
                private static String GetJsonChecksPositions(int idcheck) throws Exception {
                    String nm = "--- > MyAPI.v1.Retail.Check.GetJsonChecksPositions";
                    Logger.I(nm, "Старт метода");
                    String result = "";
                    try {
                        ResultSet sqlr = DB.Retail.Checks.ForJson.GetForSelectPositions(idcheck);
                        StringBuilder tmp_str = new StringBuilder();
                        while (sqlr.next()) {
                            if (tmp_str.toString().length() > 0) {
                                tmp_str.append(",");
                            }
                            tmp_str.append("{");
                            // Columns by position: 1 ext_code, 2 price, 3 quan, 4 sum, 5 disc_pr,
                            // 6 disc_sum, 7 points, 8 mark, 9 egais_fb.
                            tmp_str.append("\"ext_code\":\"").append(General.JSONReplace(sqlr.getString(1))).append("\",");
                            tmp_str.append("\"price\":").append(sqlr.getDouble(2)).append(",");
                            tmp_str.append("\"quan\":").append(sqlr.getDouble(3)).append(",");
                            tmp_str.append("\"sum\":").append(sqlr.getDouble(4)).append(",");
                            tmp_str.append("\"disc_pr\":").append(sqlr.getDouble(5)).append(",");
                            tmp_str.append("\"disc_sum\":").append(sqlr.getDouble(6)).append(",");
                            tmp_str.append("\"points\":").append(sqlr.getDouble(7)).append(",");
                            tmp_str.append("\"mark\":");
                            // mark and egais_fb follow the null rule of the check serializer: SQL
                            // NULL gives JSON null, and anything else gives a quoted string.
                            if (sqlr.getObject(8) == null) {
                                tmp_str.append("null").append(",");
                            } else {
                                tmp_str.append("\"").append(General.JSONReplace(sqlr.getString(8))).append("\",");
                            }
                            tmp_str.append("\"egais_fb\":");
                            if (sqlr.getObject(9) == null) {
                                // egais_fb is the last field, so neither branch appends a comma.
                                tmp_str.append("null");
                            } else {
                                tmp_str.append("\"").append(sqlr.getString(9)).append("\"");
                            }
                            tmp_str.append("}");
                        }
                        sqlr.close();
                        // result is set only after the cursor closes, so a failure never returns
                        // half an array.
                        result = tmp_str + "";
                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        throw ex;
                    }
                    Logger.I(nm, "Завершение метода");
                    return result;
                }

            }

        }
        
        private static class Discount {
            
            /**
             * Prefix for the discount handlers, spelled out literally.
             */
            private final static String nmD = "--- > MyAPI.v1.Discount.";

            /**
             * Routes on the path segment at ind: "list" or "loading". The body is passed on
             * unchanged.
             */
            static String Input(int ind, String[] res, String body) {

                String nm = nmD + "Input";
                Logger.I(nm, "Старт метода");

                // No path segment is left at ind, so nothing is dispatched. An unknown segment
                // also ends with the empty string below.
                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "list":
                        html_out = List(body);
                        break;
                    case "loading":
                        html_out = Loading(body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }

            /**
             * Builds the answer JSON by hand from the discount rows, filtered by the request body.
             */
            private static String List(String json_data){
                String nm = nmD + "List";
                Logger.I(nm, "Старт метода");
                
                String answer = "";
                
                try {
                    
                    JSONObject jo = new JSONObject(json_data);
                    
                                        
                    // Only the "filter" object is used. A body without it makes getJSONObject
                    // throw, and the caller gets the error response.
                    jo = new JSONObject(jo.getJSONObject("filter").toString());
                    
                    // -1 means the key was absent or JSON null, since isNull is true for both.
                    int time_changed_with = -1;
                    if(!jo.isNull("time_changed_with"))
                       time_changed_with = jo.getInt("time_changed_with");
                    
                    // Three states: -1 no filter on deletion, 1 deleted only, 0 not deleted only.
                    int deleted = -1;
                    if(!jo.isNull("deleted"))
                       if(jo.getBoolean("deleted")) deleted = 1; else deleted = 0;
                    
                    StringBuilder tmp_str = new StringBuilder();
                    // Arguments: deleted, then time_changed_with, the same order as the cashier
                    // list uses.
                    ResultSet sqlr = DB.Discount.List(deleted, time_changed_with);
                    
                    while(sqlr.next()){
                        
                         // The first record needs no leading comma. The builder's length works as
                         // the test only at this level, because the nested arrays below already
                         // make the builder non-empty, so they keep their own flag.
                         if(tmp_str.toString().length() > 0)
                            tmp_str.append(",");
                         
                         tmp_str.append("{");
                         // Columns are read by position: 1 deleted flag, 2 id, 3 name, 4 start
                         // date, 5 percent, 6 and 7 the card number range. This order must match
                         // what DB.Discount.List returns.
                         tmp_str.append("\"deleted\":").append(General.JsonIntToBool(sqlr.getInt(1))).append(",");
                         tmp_str.append("\"id\":").append(sqlr.getInt(2)).append(",");
                         tmp_str.append("\"name\":").append("\"").append(General.JSONReplace(sqlr.getString(3))).append("\"").append(",");
                         // date_from is copied as text between quotes. The percent is an integer
                         // written unquoted.
                         tmp_str.append("\"date_from\":").append("\"").append(sqlr.getString(4)).append("\"").append(",");
                         tmp_str.append("\"discount_value_percent\":").append(sqlr.getInt(5)).append(",");
                         tmp_str.append("\"goods_discount\":["); //Начало массива скидок
                         
                         // gds turns true once an element has been written. It is reset before the
                         // cards array for the same reason.
                         boolean gds = false;
                         // The discount id from column 2 keys both child queries, so goods and
                         // cards are nested inside the record that owns them.
                         ResultSet sqlrg = DB.Discount.ListGoods(sqlr.getInt(2));
                         while(sqlrg.next()){
                             
                             if(gds)
                                 tmp_str.append(",");
                                 
                             gds = true;
                             
                             tmp_str.append("{");
                             // Goods columns by position: 1 deleted flag, 2 goods id, 3 percent.
                             tmp_str.append("\"recdeleted\":").append(General.JsonIntToBool(sqlrg.getInt(1))).append(",");
                             tmp_str.append("\"idgoods\":").append(sqlrg.getInt(2)).append(",");
                             tmp_str.append("\"discount_value_percent\":").append(sqlrg.getInt(3));
                             tmp_str.append("}");                       
                             
                         }   
                         sqlrg.close();
                         
                         tmp_str.append("],"); //Конец массива скидок
                         // The card number range is written after the goods array, read with
                         // getLong from columns 6 and 7 of the outer row.
                         tmp_str.append("\"card_number_start\":").append(sqlr.getLong(6)).append(",");
                         tmp_str.append("\"card_number_end\":").append(sqlr.getLong(7)).append(",");
                         tmp_str.append("\"cards\":["); //Начало массива карт
                         
                         gds = false;
                         ResultSet sqlrc = DB.Discount.ListCard(sqlr.getInt(2));
                         while(sqlrc.next()){
                             
                             if(gds)
                                 tmp_str.append(",");
                                 
                             gds = true;
                             
                             tmp_str.append("{");
                             // Card columns by position: 1 deleted flag, 2 id, 3 number, 4 active
                             // flag, 5 phone, 6 email, 7 floor, 8 birth.
                             tmp_str.append("\"recdeleted\":").append(General.JsonIntToBool(sqlrc.getInt(1))).append(",");
                             tmp_str.append("\"id\":").append(sqlrc.getInt(2)).append(",");
                             tmp_str.append("\"number\":").append("\"").append(sqlrc.getString(3)).append("\"").append(",");
                             tmp_str.append("\"active\":").append(General.JsonIntToBool(sqlrc.getInt(4))).append(",");
                             tmp_str.append("\"phone\":").append("\"").append(General.JSONReplace(sqlrc.getString(5))).append("\"").append(",");
                             tmp_str.append("\"email\":").append("\"").append(General.JSONReplace(sqlrc.getString(6))).append("\"").append(",");
                             tmp_str.append("\"floor\":").append(sqlrc.getInt(7)).append(",");
                             tmp_str.append("\"birth\":").append("\"").append(sqlrc.getString(8)).append("\"");
                             tmp_str.append("}");                           
                             
                         }
                         sqlrc.close();
                         
                         // Closes both the cards array and the discount object it belongs to.
                         tmp_str.append("]}"); //Конец массива карт
                                                           

                    }
                    sqlr.close();
                    
                    // The objects are joined without brackets here. With no rows, an empty string
                    // is passed on.
                    answer = ResponseTemplates.OkArr(tmp_str + "");

                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    // The exception message is put where XXX stands in the text.
                    return ResponseTemplates.Err(
                            "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                    .replace("XXX", String.valueOf(ex.getMessage())));
                }

                Logger.I(nm, "Завершение метода");
                return answer;
            }
            
           /**
            * Saves each discount, then its goods and cards, from the "records" array of the body.
            */
           private static String Loading(String json_data) {
                String nm = nmD + "Loading";
                Logger.I(nm, "Старт метода");
                Logger.D(nm, "json_data: " + json_data);

                try {

                    // The body must hold a "records" array. Each element is one discount with its
                    // goods and cards.
                    JSONObject records = new JSONObject(json_data);

                    JSONArray discounts = records.getJSONArray("records");
                    
                    for (int ind = 0; ind < discounts.length(); ind++) {
                        JSONObject one_object = discounts.getJSONObject(ind);
                        
                        // ext_code is read as a number and kept as its decimal text, so 15 becomes
                        // "15".
                        String ext_code = one_object.getInt("ext_code") + ""; 
                        String name = one_object.getString("name"); 
                        String date_from = one_object.getString("date_from"); 
                        int disc_value = one_object.getInt("discount_value_percent");
                        
                        // Range bounds that are absent or null are saved as 0.
                        long card_num_start = 0;
                        if(!one_object.isNull("card_number_start"))
                        card_num_start = one_object.getLong("card_number_start");
                        
                        long card_num_end = 0;
                        if(!one_object.isNull("card_number_end"))
                        card_num_end = one_object.getLong("card_number_end");
                        
                        // Arguments: ext_code, name, percent, range start, range end, date_from.
                        // This order differs from the order of the JSON keys.
                        DB.Discount.SetDataFromApi rowse = new DB.Discount.SetDataFromApi(ext_code, name, disc_value, card_num_start, card_num_end, date_from);
                        
                        int iddiscount = -1;
                        // Result code 1 is the only success. Anything else throws, ends the loop,
                        // and the whole request answers with an error, though records before this
                        // one have already been passed to SetDataFromApi.
                        if (rowse.getResultCode() == MyVar.Result.Ok) {                          
                            iddiscount = rowse.getIDDiscount();
                        }
                        else {
                            throw new Exception("Ошибка сохранения данных дисконта: " + rowse.getResultCode() + ", "+rowse.getResultText());
                        }                        
                        
                        // A success without an id skips this record's goods and cards, and the
                        // loop goes on with the next record.
                        if(iddiscount <= -1) continue;
                            
                        // "goods_discount" and "cards" must be present, because getJSONArray
                        // throws when a key is missing. An empty array just saves nothing.
                        JSONArray jarr_g = one_object.getJSONArray("goods_discount");
                         
                        if(!jarr_g.isEmpty())
                        for (int indg = 0; indg < jarr_g.length(); indg++) {
                            
                            JSONObject one_goods = jarr_g.getJSONObject(indg);
                            
                            // goods_ext_code links each entry to goods by code, and each entry has
                            // its own percent.
                            String goods_code = one_goods.getString("goods_ext_code"); 
                            int disc_value_goods = one_goods.getInt("discount_value_percent");                       
                        
                            // iddiscount links each goods row to the discount saved above, so the
                            // discount has to be saved first.
                            DB.Discount.DiscountGoods.SetDataFromApi rowsc = new DB.Discount.DiscountGoods.SetDataFromApi(iddiscount, goods_code, disc_value_goods);                            
                            
                            if (rowsc.getResultCode() != MyVar.Result.Ok) {
                                throw new Exception("Ошибка сохранения данных дисконт-товаров: " + rowsc.getResultCode() + ", "+rowsc.getResultText());
                            }
                            
                        }
                        
                        JSONArray jarr_c = one_object.getJSONArray("cards");
                        
                        if(!jarr_c.isEmpty())
                        for (int indc = 0; indc < jarr_c.length(); indc++) {
                            
                            JSONObject one_card = jarr_c.getJSONObject(indc);
                            
                            // Same number-to-text conversion as the discount ext_code.
                            String ext_code_card = one_card.getInt("card_ext_code") + ""; 
                            // card_number must be a JSON number in long range, and active must be
                            // a JSON boolean. Otherwise the getter throws and the request fails.
                            long card_number = one_card.getLong("card_number");
                            boolean active = one_card.getBoolean("active");
                            String phone = one_card.getString("phone"); 
                            String email = one_card.getString("email"); 
                            int floor = one_card.getInt("floor");
                            String birth = one_card.getString("birth");                          
                        
                            // Arguments: card ext_code, iddiscount, card_number, active, phone,
                            // email, floor, birth.
                            DB.Discount.DiscountCard.SetDataFromApi rowsc = new DB.Discount.DiscountCard.SetDataFromApi(ext_code_card, iddiscount, card_number, active, phone, email, floor, birth);
                            
                            if (rowsc.getResultCode() != MyVar.Result.Ok) {
                                throw new Exception("Ошибка сохранения данных дисконт-карт: " + rowsc.getResultCode() + ", "+rowsc.getResultText());
                            }
                            
                        }
                        
                    }
                    
                    
                    
                } catch (Exception ex) {
                    Logger.W(nm, ex.getMessage());
                    return ResponseTemplates.Err(
                            "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                    .replace("XXX", String.valueOf(ex.getMessage())));
                }

                Logger.I(nm, "Завершение метода");
                return ResponseTemplates.Ok();
            }
            
        }
        
        private static class Egais {

            private final static String nmE = "--- > MyAPI.v1.Egais.";

            /**
             * Routes on the segment at ind to Client or Product, which read the segment after it.
             */
            static String Input(int ind, String[] res, String body) {

                String nm = nmE + "Input";
                Logger.I(nm, "Старт метода");

                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "client":
                        // ind + 1 hands the next path segment to the nested handler.
                        html_out = Client.Input(ind + 1, res, body);
                        break;
                    case "product":
                        html_out = Product.Input(ind + 1, res, body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }
            
            private static class Client {
                
                private final static String nmC = "--- > MyAPI.v1.Egais.Client.";

                /**
                 * Only "loading" is routed. Any other segment gives an empty string.
                 */
                static String Input(int ind, String[] res, String body) {

                String nm = nmE + "Input";
                Logger.I(nm, "Старт метода");

                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "loading":
                        html_out = Loading(body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }
                            
                /**
                 * Saves each element of "records" through DB.Egais.Client.SetDataFromApi. The
                 * first failure stops the loop and returns an error.
                 */
                private static String Loading(String json_data) {
                    String nm = nmC + "Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);

                    try {

                        JSONObject records = new JSONObject(json_data);

                        JSONArray egclients = records.getJSONArray("records");
                        for (int ind = 0; ind < egclients.length(); ind++) {
                            
                            JSONObject one_object = egclients.getJSONObject(ind);
                         
                            // Unlike the discount loader, ext_code here is read as a string.
                            String ext_code = one_object.getString("ext_code"); 
                            String clientregid = one_object.getString("clientregid");
                            String ul = one_object.getString("ul");
                           
                            // Arguments follow the JSON order: ext_code, clientregid, ul. All
                            // three must be JSON strings.
                            DB.Egais.Client.SetDataFromApi row = new DB.Egais.Client.SetDataFromApi(ext_code, clientregid, ul);
                            if (row.getResultCode() != MyVar.Result.Ok) {
                                throw new Exception("Ошибка сохранения данных егаис-контрагента: " + row.getResultCode() + ", "+row.getResultText());
                            }

                        }

                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                        .replace("XXX", String.valueOf(ex.getMessage())));
                    }

                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }
            }
            
            private static class Product {
                
                private final static String nmP = "--- > MyAPI.v1.Egais.Product.";
                
                /**
                 * Only "loading" is routed. Any other segment gives an empty string.
                 */
                static String Input(int ind, String[] res, String body) {

                String nm = nmE + "Input";
                Logger.I(nm, "Старт метода");

                if (ind + 1 > res.length) {
                    return "";
                }

                String html_out = "";
                switch (res[ind]) {
                    case "loading":
                        html_out = Loading(body);
                        break;
                }

                Logger.I(nm, "Завершение метода");
                return html_out;
            }
                
                /**
                 * Saves each element of "records" with its marks through
                 * DB.Egais.Product.SetDataFromApi. The first failure stops the loop and returns an
                 * error.
                 */
                private static String Loading(String json_data) {
                    String nm = nmP + "Loading";
                    Logger.I(nm, "Старт метода");
                    Logger.D(nm, "json_data: " + json_data);

                    try {

                        JSONObject records = new JSONObject(json_data);

                        JSONArray eggoods = records.getJSONArray("records");
                        for (int ind = 0; ind < eggoods.length(); ind++) {
                            
                            JSONObject one_object = eggoods.getJSONObject(ind);
                         
                            // Nine scalar fields and the marks array are read before anything is
                            // saved, so a bad field fails its record without a DB call for it.
                            String alccode = one_object.getString("alccode"); 
                            String fullname = one_object.getString("fullname");
                            // capacity and alcvolume are read as doubles, and productvcode must be
                            // an integer.
                            double capacity = one_object.getDouble("capacity");
                            double alcvolume = one_object.getDouble("alcvolume");
                            int productvcode = one_object.getInt("productvcode");
                            String unittype = one_object.getString("unittype");
                            String clientregid_producer = one_object.getString("clientregid_producer"); 
                            String clientregid_import = one_object.getString("clientregid_import");
                            String goods_ext_code = one_object.getString("goods_ext_code");
                            
                            JSONArray jarr_marks = one_object.getJSONArray("marks");
                            
                            // fb and mark are parallel arrays: element i of both comes from the
                            // i-th object of "marks". An empty "marks" gives two zero-length
                            // arrays.
                            String [] fb = new String[jarr_marks.length()];
                            String [] mark = new String[jarr_marks.length()];
                            
                            if(!jarr_marks.isEmpty())
                                for (int indmrk = 0; indmrk < jarr_marks.length(); indmrk++) {
                                    // Each marks element must be an object with string values for
                                    // fb and mark.
                                    JSONObject one_mark = jarr_marks.getJSONObject(indmrk);
                                    
                                    fb[indmrk] = one_mark.getString("fb"); 
                                    mark[indmrk] = one_mark.getString("mark"); 
                                    
                                }
                            
                            // The product and all of its marks are passed to SetDataFromApi in one
                            // call.
                            DB.Egais.Product.SetDataFromApi row = new DB.Egais.Product.SetDataFromApi(alccode, fullname, capacity, alcvolume, productvcode, unittype, clientregid_producer, clientregid_import, goods_ext_code, fb, mark);
                            if (row.getResultCode() != MyVar.Result.Ok) {
                                throw new Exception("Ошибка сохранения данных егаис-товаров: " + row.getResultCode() + ", "+row.getResultText());
                            }

                        }

                    } catch (Exception ex) {
                        Logger.W(nm, ex.getMessage());
                        return ResponseTemplates.Err(
                                "Некорректные параметры запроса (Ошибка: XXX). Информацию по работе с API DemoShop можно найти по адресу http://help.demoshop.example/"
                                        .replace("XXX", String.valueOf(ex.getMessage())));
                    }

                    Logger.I(nm, "Завершение метода");
                    return ResponseTemplates.Ok();
                }
            }

        }
    }
}
