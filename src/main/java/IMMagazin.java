/*
 * Starts the application: works out the directory of the running jar for MyVar.MyPath, reads port
 * and debug switches from the arguments and a debug marker file, connects to the database, runs
 * transaction conversion once, starts the cloud exchange thread, marks the server as working and
 * then serves HTTP requests until the loop fails. MyPath, SockPort and ModeDebug are set before
 * any of the later steps run.
 */
import java.io.File;
import java.net.ServerSocket;

public class IMMagazin {

    private static final String nmIM = "IM.";


    public static void main(String[] args) {
        System.out.println("Hello IM-Magazin !!!");
        String nm = nmIM + "IMMagazin.main";
        try {
            String tmp_catalog = IMMagazin.class.getProtectionDomain().getCodeSource().getLocation().getPath();    // Получим имя запускаемого jar-a
            if (tmp_catalog.split("/").length > 0) {                                          // Если получившийся путь не пустой
                // indexOf finds the first .jar, which equals length minus 4 only when the path
                // ends in .jar with no earlier .jar; /a/b/app.jar gives MyPath /a/b/. When run
                // outside a jar, MyPath keeps its prior value.
                if (tmp_catalog.indexOf(".jar") == tmp_catalog.length() - 4) {                                  // Если имя - это jar файл
                    MyVar.MyPath = tmp_catalog.replace(tmp_catalog.split("/")[tmp_catalog.split("/").length - 1], "");   // Обнулим имя программы, чтобы получить только имя каталога
                }
            }
            if (args != null) {
                Logger.I(nm, "Обработка переданных аргументов");
                String port;
                for (int aaa = 0; aaa < args.length; aaa++) {
                    Logger.D(nm, "Аргумент[" + aaa + "]: " + args[aaa]);
                    // An argument such as port8080 sets SockPort to 8080; non-numeric text after
                    // port throws, and the outer catch ends startup before the database step.
                    if (args[aaa].contains("port")) {
                        port = args[aaa].replace("port", "");
                        MyVar.SockPort = Integer.parseInt(port);
                        System.out.println("SockPort: " + MyVar.SockPort);
                    } else if (args[aaa].contains("debug")) {
                        MyVar.ModeDebug = true;
                        System.out.println("ModeDebug: true");
                    }
                }
            }
            // A "debug" file beside the jar also switches ModeDebug on; it keeps a "debug" argument.
            File file = new File(MyVar.MyPath + "debug");
            MyVar.ModeDebug = MyVar.ModeDebug || file.exists();

            Logger.I(nm, "Подключение к БД и получение коннекта");
            if(DB.Sys.Connect()) {
                // Transactions are converted before the cloud exchange and the HTTP server start.
                DB.Retail.Transaction.ConvertToChecks();

                Logger.I(nm, "Запуск обмена с IM-облаком");
                (new MyCloud.Start()).start();
                MyVar.ServerStatus = MyVar.ServerStatuses.Work;
                Logger.I(nm, "Запуск HTTP-сервера для обработки запросов");
                // The server loop has no exit but an exception.
                StartHttpServer();
            }
            else{
                Logger.W(nm, "Ошибка подключения к БД");
            }
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        Logger.I(nm, "Завершаем работу IM-Magazin-а");
    }

    // Запуск HTTP-сервера для обработки запросов
    private static void StartHttpServer(){
        String nm = nmIM + new Throwable().getStackTrace()[0].getMethodName();
        Logger.I(nm, "Старт метода");
        // try-with-resources closes the listening socket once the loop is left through an
        // exception.
        try (ServerSocket server_socket = new ServerSocket(MyVar.SockPort)) {
            Logger.D(nm, "Запускаем сервер на порт: " + server_socket.getLocalPort());
            int num_request = 0;

            while (true) {
                num_request++;
                // Each pass hands the shared socket and a running request number to a new
                // IncomingRequest and runs its ProcessingAndResponse on a thread of its own.
                new Thread(new IncomingRequest(server_socket, num_request)::ProcessingAndResponse).start();
            }

        } catch (Exception ex) {
            Logger.E(nm, ex.getMessage());
        }
        Logger.I(nm, "Завершение метода");
    }
}
