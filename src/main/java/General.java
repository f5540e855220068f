/*
 * Collects static helpers used across the program: current and shifted dates and times, conversion
 * between the database and browser date formats, lenient number parsing, HTML and JSON escaping,
 * MD5 hex digests, price and quantity text for the database, EAN-13 check digits, keyboard-layout
 * cleanup of scanned text, checks and splitting of marking codes, and reading a file under
 * MyVar.MyPath into lines. Nested classes only group the helpers, and the only fields they keep
 * are constant name prefixes used to tag Logger entries. Several helpers catch their own failures,
 * log them and return a fallback value (empty string, -1, null or the current date) instead of
 * throwing.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class General {

    /**
     * Prefix for the method names passed to Logger, built as class name, then nested class name,
     * then method name.
     */
    private static final String nmG = "General.";

    static class  GetDateTime{
        private static final String nmGDT = nmG + "GetDateTime.";
        static String GetDT(){
            return GetDT("yyyy-MM-dd", 0);
        }
        static String GetTM(){
            LocalTime time = LocalTime.now();
            // LocalTime.toString gives HH:mm:ss plus an optional fraction, and splitting on the
            // dot drops the fraction; when seconds and fraction are both zero it gives only HH:mm,
            // which is then returned as is.
            return time.toString().split("\\.")[0];
        }
        // Получаем дату со смещением
        static String GetDT(int minus_plus){
            return GetDT("yyyy-MM-dd", minus_plus);
        }
        // Получаем дату со смещением и определенным форматом отображения
        static String GetDT(String format, int minus_plus){
            // A null or empty format falls back to yyyy-MM-dd; a pattern that DateTimeFormatter
            // rejects throws IllegalArgumentException to the caller.
            if(format == null){
                format = "yyyy-MM-dd";
            }
            if(format.equals("")){
                format = "yyyy-MM-dd";
            }
            LocalDateTime dateNow = LocalDateTime.now();
            // Positive offsets add days and negative ones subtract their absolute value, so
            // GetDT(-1) gives yesterday and GetDT(0) today; the time of day is kept and shows only
            // if the format prints it.
            if(minus_plus > 0) dateNow = dateNow.plusDays(minus_plus);
            else if(minus_plus < 0){
                minus_plus *= -1;
                dateNow = dateNow.minusDays(minus_plus);
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
            return dateNow.format(formatter);
        }
        // Получить дату из MySql для отображения в браузере (yyyy-MM-dd)
        static String GetDTFromDBForHtml(String dttm_db){
            // The method name is read from the current stack frame, so log entries are tagged
            // General.GetDateTime.GetDTFromDBForHtml.
            String nm = nmGDT + new Throwable().getStackTrace()[0].getMethodName();
            SimpleDateFormat fdt_db = new SimpleDateFormat(MyVar.FormatDtDB);
            SimpleDateFormat fdt_html = new SimpleDateFormat(MyVar.FormatDtHtml);
            // Starts as the current moment, so a text that fails to parse is logged and replaced
            // by today's date in the HTML format instead of raising an error.
            Date dateNow = new Date();
            try{
                dateNow = fdt_db.parse(dttm_db);
            }
            catch (Exception ex){
                Logger.E(nm, ex.getMessage());
            }
            return fdt_html.format(dateNow);
        }
        // Конвертировать дату из формата браузера (yyyy-MM-dd) в формат MySql (yyyy-MM-dd)
        static String GetDTFromHTMLForDB(String dttm_html){
            String nm = nmGDT + new Throwable().getStackTrace()[0].getMethodName();
            // Дату вида dd.MM.yyyy приводим к yyyy-MM-dd
            if(dttm_html.length() == 10){
                if(dttm_html.split("\\.").length == 3){
                    String[] parts = dttm_html.split("\\.");
                    dttm_html = parts[2] + "-" + parts[1] + "-" + parts[0];
                }
            }
            SimpleDateFormat fdt_db = new SimpleDateFormat(MyVar.FormatDtDB);
            SimpleDateFormat fdt_html = new SimpleDateFormat(MyVar.FormatDtHtml);
            // On a parse failure the current date is formatted instead, after the error is logged.
            Date dateNow = new Date();
            try{
                dateNow = fdt_html.parse(dttm_html);
            }
            catch (Exception ex){
                Logger.E(nm, ex.getMessage());
            }
            return fdt_db.format(dateNow);
        }
    }

    // Безопасна конвертация в int
    static int parseInt(String val){
        // Any failure, including null or a value beyond the int range, returns -1, so a caller
        // cannot tell bad input from a real -1.
        try{
            return Integer.parseInt(val);
        }
        catch (Exception ex){
            return -1;
        }
    }

    // Класс, в который будем передавать данные запроса
    static class QueryData {
        private final String my_called_name;
        private final String my_method;
        private final String my_url_get;
        private final String[] my_headlines;
        private final String my_body;
        String GetCalled(){
            return my_called_name;
        }
        String GetMethod(){
            return my_method;
        }
        String GetUrl(){
            return my_url_get;
        }
        String[] GetHeadlines(){
            return my_headlines;
        }
        String GetBody(){
            return my_body;
        }

        QueryData(String called_name, String method, String url_get, String[] headlines, String body){
            my_called_name = called_name;
            my_method = method;
            my_url_get = url_get;
            my_headlines = headlines;
            my_body = body;
        }
    }

    // Конвертируем число в строковое значение bool для Json
    static String JsonIntToBool(int val){
        // Zero maps to false and every other value, negatives included, to true; the result is
        // bare JSON text without quotes.
        if(val == 0){
            return "false";
        }
        else{
            return "true";
        }
    }

    // Заменить используемые в HTML спец символы
    static String HTMLReplace(String text){
        // Амперсанд первым, чтобы не задеть уже заменённые знаки
        text = text.replace("&", "&amp;");
        text = text.replace("<", "&lt;");
        text = text.replace(">", "&gt;");
        text = text.replace("\"", "&quot;");
        return text;
    }

    // Заменить используемые в JSON спец символы
    static String JSONReplace(String text){
        // Backslashes are doubled before quotes are escaped; otherwise the backslash added in
        // front of each quote would be doubled as well.
        text = text.replace("\\", "\\\\");
        text = text.replace("\"", "\\\"");
        // Trimming after escaping removes leading and trailing characters up to U+0020, so
        // newlines and tabs at the edges vanish while inner ones are encoded below.
        text = text.trim();
        // Управляющие символы внутри текста (перевод строки, табуляция и др.) - кодом, как требует JSON
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) result.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return result.toString();
    }

    static int GetUnixTime(){
        // Whole seconds since the epoch, truncated by integer division and then narrowed to int.
        long unixTime = (System.currentTimeMillis() / 1000L);
        return (int)unixTime;
    }

    static String Md5(String str) {
        String nm = nmG + new Throwable().getStackTrace()[0].getMethodName();
        Logger.I(nm, "Старт метода");
        // Stays empty if the digest cannot be computed, including for a null input, so an empty
        // string signals failure.
        String strOutput = "";
        try {
            byte[] bytesOfMessage = str.getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] theMD5digest = md.digest(bytesOfMessage);
            // Signum 1 reads the 16 digest bytes as a non-negative number, so a first byte at or
            // above 0x80 does not produce a minus sign.
            BigInteger bigInt = new BigInteger(1, theMD5digest);

            // преобразовываем целое без знака в 32 шестнадцатеричных знака, с ведущими нулями
            strOutput = String.format("%032x", bigInt);
        }
        catch (Exception ex){
            Logger.E(nm, ex.getMessage());
        }
        Logger.I(nm, "Завершение метода");
        return strOutput;
    }

    static boolean isNumeric(String str){
        try
        {
            // Double.parseDouble also accepts forms such as 1e3, NaN, Infinity and surrounding
            // spaces, so all of these count as numeric; null throws NullPointerException, which is
            // not caught here.
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    static boolean DoubleIsEqual(double x, double y) {
        // Absolute tolerance of 0.0001, which does not scale with the size of the values compared.
        return Math.abs(x - y) < 0.0001;
    }

    static String EAN13_SearchCheckDigit(String barcode) {
        // Text shorter than 12 or longer than 13 characters is returned unchanged.
        if(barcode.length() < 12 || barcode.length() > 13){
            return barcode;
        }
        int symb, tmpVal, sum = 0;
        boolean stp = false;
        // Positions are counted from 1: odd positions add the digit, even ones add three times the
        // digit; any non-digit makes Integer.parseInt throw, and it is not caught here.
        for(symb = 1; symb <= barcode.length(); ++symb){
            tmpVal = Integer.parseInt(barcode.substring(symb - 1, symb));
            if (stp) {
                if (tmpVal > 0) sum += tmpVal * 3;
            }
            else sum += tmpVal;
            stp = !stp;
        }
        // Only 12-digit input gets a check digit appended: 10 minus the last digit of the sum, or
        // 0 when that digit is 0. For 400638133393, odd positions give 20 and even ones 23 times
        // 3, which is 69; the sum is 89, so 1 is appended. A 13-digit code is summed but returned
        // as it came.
        if (barcode.length() == 12) {
            int tmp = String.valueOf(sum).length();
            if (String.valueOf(sum).charAt(tmp -1) == '0')
                barcode += 0;
            else
                barcode += String.valueOf(10 - Integer.parseInt(String.valueOf(sum).substring(tmp -1, tmp)));
        }
        return barcode;
    }

    static String FormatPriceStrForDB(double price) {
        // Pattern #0.00 always gives two decimals and no grouping, with half-even rounding, so
        // 12.5 becomes 12.50; the default locale may write a comma as the decimal mark, and it is
        // turned into a dot for the database.
        String tmp = new DecimalFormat("#0.00").format(price);
        return tmp.replace(",", ".");
    }

    static double FormatPriceDbl(double price) {
        // Rounds to two decimals by formatting and parsing back, so 3.14159 becomes 3.14.
        String tmp = new DecimalFormat("#0.00").format(price);
        tmp = tmp.replace(",", ".");
        return Double.parseDouble(tmp);
    }

    /**
     * Приводим входящее количество для процедуры.
     * Для шт используем целочисленный формат, для веса 3 знака после запятой.
     * @param weight - весовой или не весовой товар
     * @param quan - количество
     * @return string.
     */
    static String FormatQuanStrForDB(boolean weight, Double quan) {
        String result = "";
        try {
            // With weight 1.5 gives 1.500; without weight 2.5 gives 2 by half-even rounding. A
            // null quantity makes format throw, and an empty string is returned after the error is
            // logged.
            if (weight) // Дробное
                result = new DecimalFormat("#0.000").format(quan);
            else        // Целое число
                result = new DecimalFormat("#0").format(quan);
        }
        catch (Exception ex) {
                Logger.E("FormatQuanStr", ex.getMessage());
        }
        return result.replace(",", ".");
    }

    static String ConversionSymbol(String text){
        // Each letter of the first string is replaced by the letter at the same index of the
        // second, so Я becomes Z; both strings have 52 characters, which the loop bound relies on.
        String tmp_rus = "ЯЧСМИТЬФЫВАПРОЛДЙЦУКЕНГШЩЗячсмитьфывапролдйцукенгшщз";
        String tmp_eng = "ZXCVBNMASDFGHJKLQWERTYUIOPzxcvbnmasdfghjklqwertyuiop";
        for(int aaa = 0; aaa < 52; aaa++) text = text.replace(tmp_rus.substring(aaa, aaa + 1), tmp_eng.substring(aaa, aaa + 1));
        StringBuilder tmp_str = new StringBuilder();
        for(int aaa = 0; aaa < text.length(); aaa++){
            String tmp_symb = text.substring(aaa, aaa + 1);
            char tmp_ch = tmp_symb.charAt(0);
            // Only printable ASCII from 33 to 126 is kept, so spaces, control characters and any
            // letter outside the table are dropped.
            if(tmp_ch > 32 && tmp_ch < 127)
                tmp_str.append(tmp_symb);
        }
        return tmp_str.toString();
    }

    static class Mark{
        /**
         * Проверяем строку на предмет "марка ли это"
         */
        public static boolean IsMark(String value){
            // Lengths 21, 25 and 29 count as a code outright; a longer string counts only if it
            // starts with 01 and has 21 at index 16. A null value throws.
            boolean result = ((value.length() == 21) || (value.length() == 25) || (value.length() == 29));
            if(!result && value.length() > 21){
                result =  value.startsWith("01") && value.startsWith("21", 16);
            }
            return result;
        }

        /**
         * Проверяем строку на предмет "это ли алкогольная марка"
         */
        public static boolean IsAlco(String value) {
            boolean result = false;
            if(value != null){
                // Only lengths 26, 68 and 150 are accepted and the content is not checked; null
                // gives false.
                result = ((value.length() == 26) || (value.length() == 68) || (value.length() == 150));
            }
            return result;
        }

        /**
         * Класс для разбора КИЗ на составляющие (AI).
         */
        public static class GetAI {
            /**
             * Filled by the constructor; each field stays null when the code matches none of the
             * layouts checked there.
             */
            public String ai01 = null;
            public String ai21 = null;
            public String ai8005 = null;
            public String mark_for_db = null;
            public double price = 0.0;

            GetAI(String mark){
                try {
                    // Bracketed identifiers are unwrapped so that bracketed and plain scans share
                    // one layout: 01, then 14 characters at indexes 2 to 16, then 21 at index 16,
                    // then the serial from index 18.
                    mark = mark.replace("(01)", "01");
                    mark = mark.replace("(21)", "21");
                    mark = mark.replace("(8005)", "8005");
                    if (mark.length() >= 21) {
                        if (mark.startsWith("01") && mark.startsWith("21", 16)) {
                            ai01 = mark.substring(2, 16);
                            // Length 30 with 93 at index 24 gives a 6-character serial; length 41
                            // with 8005 at index 25 gives a 7-character serial plus the 7
                            // characters from 29 to 36 as ai8005.
                            if (mark.length() == 30) {
                                if(mark.startsWith("93",24)) {
                                    ai21 = mark.substring(18, 24);
                                }
                            } else if (mark.length() == 41) {
                                if(mark.startsWith("8005", 25)) {
                                    ai21 = mark.substring(18, 25);
                                    ai8005 = mark.substring(29, 36);
                                }
                            }
                            // If the serial is still unset, 91 at 31 and 92 at 37 mark a
                            // 13-character serial, and 91 at 38 and 92 at 44 a 20-character one;
                            // the first match wins because each later check needs ai21 to still be
                            // null.
                            if(ai21 == null && mark.length() > 39){
                                if(mark.startsWith("91", 31) && mark.startsWith("92", 37)){
                                    ai21 = mark.substring(18, 31);
                                }
                            }
                            if(ai21 == null && mark.length() > 46){
                                if(mark.startsWith("91", 38) && mark.startsWith("92", 44)){
                                    ai21 = mark.substring(18, 38);
                                }
                            }
                            // For lengths 24, 25, 31 and 38 with no separator found, everything
                            // from index 18 on is the serial.
                            if(ai21 == null && (mark.length() == 24 || mark.length() == 25 || mark.length() == 31 || mark.length() == 38)){
                                ai21 = mark.substring(18);
                            }
                        } else if (mark.length() == 21 || mark.length() == 25 || mark.length() == 29) {
                            // Without the 01 prefix, a code of length 21, 25 or 29 is split into
                            // 14 characters of ai01 and the next 7 of ai21.
                            ai01 = mark.substring(0, 14);
                            ai21 = mark.substring(14, 21);
                        }
                        // Parsing as a long drops leading zeros, so 04601234567890 becomes
                        // 4601234567890; non-digit text throws and is handled below.
                        if (ai01 != null) ai01 = String.valueOf(Long.parseLong(ai01, 10));
                    }
                }
                catch (Exception ex){
                    // Any exception clears every field, so no partly parsed code is left behind.
                    ai01 = null;
                    ai21 = null;
                    ai8005 = null;
                    mark_for_db = null;
                    price = 0.0;
                    Logger.E("Mark.GetAI", ex.getMessage());
                }
            }
        }
    }

    static class ClFile {
        private static final String nmFile = General.nmG + "ClFile.";
        public static String[] ReadToArr(String file_name){
            String nm = nmFile + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm,"Старт метода");
            // The name is resolved against the program directory set at startup.
            file_name = MyVar.MyPath + file_name;
            Logger.D(nm,"Считываем содержимое файла: " + file_name);
            String[] arr = null;
            // Lines are buffered here and then copied into an array of exact size; a file with
            // more than 999999 lines raises an exception that is logged, and null is returned.
            String[] arr_tmp = new String[999999];
            try {
                File file = new File(file_name);
                if (file.exists()) {
                    Logger.I(nm, "Файл найден");
                    FileInputStream fileInput = new FileInputStream(file);
                    InputStreamReader reader = new InputStreamReader(fileInput);
                    // InputStreamReader without a charset decodes with the platform default.
                    BufferedReader buffer = new BufferedReader(reader);
                    String line;
                    int i = -1;
                    while ((line = buffer.readLine()) != null) {
                        i++;
                        arr_tmp[i] = line;
                    }
                    buffer.close();
                    reader.close();
                    fileInput.close();
                    // i is the last index used, so an existing empty file yields a zero-length
                    // array, while a missing file or a read error yields null.
                    arr = new String[i + 1];
                    System.arraycopy(arr_tmp, 0, arr, 0, i + 1);
                }
                else{
                    Logger.I(nm, "Файл не найден");
                }
            }
            catch (Exception ex){
                Logger.E(nm, ex.getMessage());
            }
            Logger.I(nm,"Завершение метода");
            return arr;
        }
    }
}
