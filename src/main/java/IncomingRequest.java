import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IncomingRequest implements Closeable {

    private final int num_request;
    private Socket socket;
    private BufferedReader in;
    private BufferedWriter out;

    IncomingRequest(ServerSocket server_socket, int num_req) {

        String nm = "<" + num_req + "-> IncomingRequest" + num_req;
        Logger.I(nm, "Старт метода");

        this.num_request = num_req;

        try {
            Logger.I(nm, "Ожидаем входящий запрос от клиента ...");

            this.socket = server_socket.accept();
            this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8));
            this.out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), StandardCharsets.UTF_8));

        } catch (Exception ex) {
            Logger.E(nm, ex.getMessage());
        }

    }

    private String method;
    private String resource;
    private final HashMap<String, String> arr_params = new HashMap<>();
    private String body;


    private boolean ParsingData() {

        String nm = "<" + this.num_request + "---> IncomingRequest.ParsingData" + this.num_request;
        Logger.I(nm, "Старт метода");

        Logger.I(nm, "Запуск разбора входящих данный запроса");

        this.method = "";
        this.resource = "";
        this.arr_params.clear();
        this.body = "";

        int tmp_num_line = 0;
        int content_length = 0;
        boolean content_type_application_json = false;

        try {

            Logger.I(nm, "Обработка строк запроса.");
            String line = this.in.readLine();
            tmp_num_line++;
            Logger.D(nm, "Значение строки запроса №" + tmp_num_line + ":" + line);


            // Если пустышка то завершаем разбор данный запроса
            if (line == null) {
                Logger.I(nm, "Пустышка. Останавливаем получение данных запроса");
                return false;
            }

            // Если запрос значка, то завершаем разбор данный запроса
            if ( line.contains("favicon.ico") || line.contains("apple-touch-icon") ){
                Logger.I(nm, "Это запрос значка. Останавливаем получение данных запроса");
                return false;
            }

            //выдергиваем метод
            this.method = line.split(" ")[0];
            Logger.D(nm, "Метод: " + this.method);

            //выдергиваем ресурс запрашиваемый
            Logger.I(nm, "Получаем ресурс.");
            this.resource = line.split(" ")[1];

            Logger.I(nm, "Получаем GET-параметры");
            if ( this.resource.contains("?") ) {

                String params_str = this.resource.split("\\?") [1];
                Logger.D(nm, "params_str: " + params_str);

                String[] params = params_str.split("&");
                for (String param : params) {
                    arr_params.put(GetParName(param), GetParValue(param));
                }
                this.resource = this.resource.split("\\?") [0];
            }
            Logger.D(nm, "Ресурс: " + this.resource);


            Logger.I(nm, "Обрабатываем заголовки запроса");
            //следующие строки заголовков, идем пока не обнаружим переход каретки на новую строку
            // А еще выдергиваем размер тела запроса для последующего использования
            while (true) {
                line = this.in.readLine();
                tmp_num_line++;
                Logger.D(nm, "Значение строки запроса №" + tmp_num_line + ": " + line);

                if ( line.equals("") ) {
                    break;
                }

                if ( line.contains("Content-Length:") ) {
                    line = line.replace(" ", "");
                    content_length = Integer.parseInt(line.split(":") [1]);
                }

                if ( line.contains("Content-Type:") ) {
                    content_type_application_json = line.contains("application/json");
                }
            }

            Logger.I(nm, "Получаем тело запроса");
            // Читаем тело запроса
            StringBuilder body_chars = new StringBuilder();
            char[] arrchars = new char[Math.min(Math.max(content_length, 0), 8192)];
            int remaining = content_length;
            while (remaining > 0) {
                int cnt = this.in.read(arrchars, 0, Math.min(remaining, arrchars.length));
                if (cnt < 0) {
                    break;
                }
                body_chars.append(arrchars, 0, cnt);
                // Content-Length counts bytes of UTF-8; a character beyond 0xFFFF is a surrogate pair of 4 bytes
                for (int ind = 0; ind < cnt; ind++) {
                    char c = arrchars[ind];
                    remaining -= c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isHighSurrogate(c) ? 4 : Character.isLowSurrogate(c) ? 0 : 3;
                }
            }
            this.body = body_chars.toString();
            this.body = this.body.replace("\u0000", "");
            Logger.D(nm, "Тело. Кол-во символов: " + this.body.length() );
            if ( this.body.length() > 500 ){
                Logger.D(nm, "Тело. Значение: Start->" + this.body.substring(0, 100) +
                        "..." + this.body.substring((this.body.length() - 100)) + "<-End" );
            } else {
                Logger.D(nm, "Тело. Start->" + body + "<-End");
            }

            if ( !this.method.equals("GET") && !content_type_application_json ){
                Logger.I(nm, "Считываем параметры запроса");

                String tmp_name, tmp_val, tmp_val_exist;
                for (int a = 0; a < this.body.split("&").length; a++) {
                    tmp_name = GetParName(this.body.split("&") [a]);
                    tmp_val = GetParValue(this.body.split("&") [a]);

                    tmp_val_exist = this.arr_params.get(tmp_name);
                    if (tmp_val_exist == null) {
                        this.arr_params.put(tmp_name, tmp_val);
                    } else {
                        this.arr_params.put(tmp_name, tmp_val_exist + ";" + tmp_val);
                    }
                }
            }

            Logger.D(nm, "Параметры. Кол-во: " + this.arr_params.size() );
            if ( this.arr_params.size() > 0 ) {
                // Структурированный вид чисто для удобства мониторинга
                StringBuilder tmp_str = new StringBuilder();
                for (Map.Entry<String, String> entry : this.arr_params.entrySet() ) {

                    if ( !tmp_str.toString().equals("") ) {
                        tmp_str.append( System.lineSeparator() );
                    }

                    tmp_str
                            .append( entry.getKey() )
                            .append( "=" )
                            .append( entry.getValue() )
                    ;
                }
                Logger.D(nm, "Параметры. Данные:" + System.lineSeparator() + tmp_str );
            }

        } catch (Exception ex) {
            Logger.E(nm, ex.getMessage());
            return false;
        }

        Logger.I(nm, "Завершение метода");
        return true;

    }

    private String GetParName(String parameter){
        return parameter.split("=") [0];
    }

    private String GetParValue(String parameter){
        if ( parameter.split("=").length > 1 ) {
            return parameter.split("=") [1].trim();
        } else {
            return "";
        }
    }



    void ProcessingAndResponse() {

        String nm = "<" + this.num_request + "--> IncomingRequest.ProcessingAndResponse" + this.num_request;
        Logger.I(nm, "Старт метода");

        try {
            //запускаем разбор данных от клиента
            Logger.I(nm, "Запускаем разбор данных входящего запроса");
            if ( !ParsingData() ){
                return;
            }

            if (this.method.equals("")) throw new Exception("Ошибка парсинга данных запроса");


            //=================================================================//
            // Используем методы обрабатывающие запрос и формирующие ответ
            Logger.I(nm, "Запуск методов, обрабатывающих запрос и формирующих ответ клиенту");
            String response_body = "";
            if (this.resource.contains("/api/") ) {
                response_body = MyAPI.Start(this.method, this.resource, this.body);
            } else {
                response_body = MyHtml.ProcessingRequest(this.resource, this.arr_params);
            }
            //=================================================================//

            Logger.D(nm, "Тело ответа. Кол-во символов: " + response_body.length() );
            if ( response_body.length() > 300 ){
                Logger.D(nm, "Тела ответа. Start->" + response_body.substring(0, 100) +
                        "..." + response_body.substring(response_body.length() - 100) + "<-End" );
            } else {
                Logger.D(nm, "Тела ответа. Start->" + response_body + "<-End" );
            }

            Logger.I(nm, "Формирование строки ответа клиенту...");

            response_body = "HTTP/1.1 200 OK" + System.lineSeparator() + "Content-Type: text/html; charset=UTF-8"
                    + System.lineSeparator() + System.lineSeparator() + response_body;

            Logger.I(nm, "Запись ответа в буфер");
            this.out.write(response_body);

            Logger.I(nm, "Отправка ответа");
            this.out.flush();

        } catch (Exception ex) {
            Logger.W(nm, ex.getMessage());
        } finally {
            // Соединение закрывается и без ответа: пустышка, запрос значка, ошибка
            try {
                close();
            } catch (Exception ex) {
                Logger.W(nm, ex.getMessage());
            }
        }

        Logger.I(nm, "Завершение метода");

    }

    @Override
    public void close() throws IOException {
        this.in.close();
        this.out.close();
        this.socket.close();
    }

}
