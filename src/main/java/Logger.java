/*
 * Formats timestamped log lines, prints them to standard output and appends them to the file at
 * MyVar.MyPath + MyVar.LogFile. Four public entry points tag a severity and pass the text to
 * RecLog. W and E also end the process with status -1 when MyVar.ModeDebug is set.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class Logger {

    private static void RecLog(String type, String place_name, String message){

        try {

            String result_txt =
                    LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + " " +
                    LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) +
                    ";" + type +
                    ";" + place_name + ";";

            // Padding as long as the prefix, so later lines of a multi-line message start under
            // its first character. A 40-character prefix gives 40 spaces.
            String spaces = "";
            for (int i = 0; i < result_txt.length(); i++) {
                spaces = spaces + " ";
            }

            // Only the platform line separator is recognised; other line breaks pass through
            // unindented.
            if ( message.contains(System.lineSeparator()) ){
                String[] tmp_message = message.split(System.lineSeparator());
                message = "";

                for (int i = 0; i < tmp_message.length; i++) {
                    if ( i > 0 ) message = message + System.lineSeparator() + spaces;
                    message = message + tmp_message[i];
                }
            }

            result_txt = result_txt + message;


            System.out.println(result_txt);

            // Файл лога больше 25 МБ удаляем и начинаем заново
            File file = new File(MyVar.MyPath + MyVar.LogFile);
            // Integer division truncates, so a 25.9 MB file gives 25 and is kept; deletion starts
            // once the size reaches 26 MB.
            if( file.exists() && (file.length() / (1024 * 1024)) > 25 ){

                    if ( !file.delete() ) System.out.println("ERR. Error delete log-file");

            }


            //сохраняем в файл
            FileWriter writer = new FileWriter(MyVar.MyPath + MyVar.LogFile, true);
            // The file is opened in append mode and closed on every call, so each line reaches the
            // file before RecLog returns.
            BufferedWriter bufferWriter = new BufferedWriter(writer);

            bufferWriter.write(result_txt + System.lineSeparator() );
            bufferWriter.close();

        } catch (Exception ex){
            // Any failure, including a null message from I, D or W (message.contains throws), is
            // only printed to the console.
            System.out.println(ex.getMessage() + System.lineSeparator());
        }
    }


    public static void I(String place_name, String message){
        RecLog("INF", place_name, message);
    }

    public static void D(String place_name, String message){
        RecLog("DEB", place_name, message);
    }

    public static void W(String place_name, String message){

        RecLog("WRN", place_name, message);

        // In debug mode a warning stops the program just like an error.
        if (MyVar.ModeDebug)
            System.exit(-1);

    }

    /**
     * Пишет ошибку в лог. В режиме отладки завершает программу.
     */
    public static void E(String place_name, String message){

        // Exception messages can be null, and RecLog would fail on one, so E substitutes a fixed
        // text.
        if ( message == null ) {
            message = "Null Exception message";
        }

        RecLog("ERR", place_name, message);

        if (MyVar.ModeDebug)
            System.exit(-1);
    }

}
