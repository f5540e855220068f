/*
 * Holds the program's shared settings and fixed tables as static members of one class, loaded once
 * when the class is first used. These include identity text, the server status and worker count,
 * database table prefixes, the module objects, lookup label arrays, and date patterns. The nested
 * HTML class defines form field holders: select, string select, integer, string, checkbox and
 * button. Each holder keeps an HTML name, a user label, a marker string, and clear and new presets
 * beside a current value. ServerStatus, ServerWorkerThreads, ModeDebug, CloudQueryOn, SockPort,
 * MyPath and the values inside HTML's static field objects are mutable state shared by every
 * caller.
 */
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class MyVar {
    
    /**
     * Holds one of the ServerStatuses strings, starting at Starting; as a plain static it is one
     * value shared by every caller of MyVar.
     */
    static String ServerStatus = ServerStatuses.Starting;
    /**
     * volatile makes each write visible to other threads without locking, but a compound update
     * such as an increment is still not atomic on its own.
     */
    static volatile int ServerWorkerThreads = 0;
    
    static final String MyName = "IM-Magazin";

    static final String MySite = "http://retail-app.example";
    
    
    final static String MySiteLK = "http://clients.retail-app.example/client.php?type=main";
    final static String MySiteLKclient = "http://clients.retail-app.example/client.php?guid=XXX&type=main";
    final static String MyCRM = "http://api.retail-app.example/vXXX/crm.php";    
    
    static final String MyDesc = "Программа для магазина";
    static final String MyFile = "im-magazin.jar";
    static final String MyVer = "1.000";
    
    /**
     * These three fields are non-final, so the values written here are only defaults that other
     * code may overwrite at run time.
     */
    static boolean ModeDebug = false;
    static boolean CloudQueryOn = true;
    static int SockPort = 4891;  
    
    final static int LogLevel = 2;
  
    /**
     * Starts as the empty string and is non-final, so it carries a path only once other code
     * assigns one.
     */
    static String MyPath = "";
    
    final static String LogFile = "immagazin.log";
 
    /**
     * Each prefix ends in an underscore so that appending a name yields a full table name, for
     * example PrefixTblStock plus "goods" gives "tbl_wh_goods".
     */
    static final String PrefixTblOsn = "tbl_osn_";
    static final String PrefixTblStock = "tbl_wh_";
    static final String PrefixTblAttr = "tbl_attr_";
    static final String PrefixTblRetail = "tbl_rtl_";
    static final String PrefixTblDiscount = "tbl_dsc_";
    static final String PrefixTblEquipment = "tbl_eq_";
    static final String PrefixTblEgais = "tbl_eg_";  
    static final String PrefixTblPrint = "tbl_prnt_";  
    
    static final String HtmlSett = "settings";
    
    /**
     * One database-module object per module, created once at class initialization and shared by
     * everyone; the order is Osn, Stock, Retail, Equipment, Discount, Egais.
     */
    static final InterAbstr.MyModuleDB[] MyModuleDBArr = {
        new ModuleOsn.mDB(),
        new ModuleStock.mDB(),
        new ModuleRetail.mDB(),
        new ModuleEquipment.mDB(),
        new ModuleDiscount.mDB(),
        new ModuleEgais.mDB()
    };       

    /**
     * Lists the same six modules in the same order as MyModuleDBArr, so index i names the same
     * module in both arrays; keep the two in step when adding or reordering.
     */
    static final InterAbstr.MyModuleHtml[] MyModuleHtmlArr = {
        new ModuleOsn.mHtml(),
        new ModuleStock.mHtml(),
        new ModuleRetail.mHtml(),
        new ModuleEquipment.mHtml(),
        new ModuleDiscount.mHtml(),
        new ModuleEgais.mHtml()
    }; 
    
    /**
     * These label arrays are read by position, so inserting or reordering entries changes which
     * label a stored index maps to.
     */
    final static String[] MoneyType = {"Наличные","Эквайринг","Расч.счёт"};
    final static String[] OperStatus = {"В работе", "Проведённый", "Выгружено"};
    final static String[] StatusLife = {"Не проверено", "Проверено"};                                                                    
    final static String[] DiscountRuleFor = {"Чек", "Позицию"};
    final static String[] DiscountRuleAction = {"Не применять", "Применять"};
    final static String[] OperTypesType = {"Заказ", "Платёжный документ", "Складской документ"};
    
    /**
     * Parallel to DiscountRuleTypeName: both hold 14 entries, and index 0 pairs the key
     * "checksumot" with "Чек. Сумма. Равна или больше". Any change must keep both arrays the same
     * length and order.
     */
    final static String[] DiscountRuleTypeType = {"checksumot","checksumdo","checkyearot","checkyeardo",
        "checkmonthot",    "checkmonthdo",  "checkdayot",    "checkdaydo",      "checkhourot",    "checkhourdo",
        "goodsbarcode",    "goodsname",     "goodsgroup",	  "goodstype"};    
    final static String[] DiscountRuleTypeName = {"Чек. Сумма. Равна или больше",
        "Чек. Сумма. Меньше",	"Чек. Дата. Год от",	"Чек. Дата. Год до",
        "Чек. Дата. Месяц от",	"Чек. Дата. Месяц до",	"Чек. Дата. День от",	"Чек. Дата. День до",
        "Чек. Время. Час от",	"Чек. Время. Час до",
        "Товар. Штрих-код",	"Товар. Название",	"Товар. Из группы",	"Товар. Тип"};

    /**
     * Each entry is "code:label" with exactly one colon, so splitting at the colon gives, for
     * "usn_in:УСН Доход", the code usn_in and its label.
     */
    static final String[] SNO = {
        "osn:ОСН", 
        "usn_in:УСН Доход",
        "usn_in_out:УСН Доход Расход",
        "esn:ЕСХН",
        "patent:ПСН"
    };    

    /**
     * Same "code:label" layout as SNO; the part after the colon contains dots but no colon, so
     * "2:1.05" splits cleanly into "2" and "1.05".
     */
    static final String[] FFD = {
        "1:1.0", 
        "2:1.05",
        "3:1.1",
        "4:1.2"
    };   

    /**
     * Stored as text, so any numeric use requires parsing each entry first.
     */
    final static String[] EgComSpeed = {"9600","19200","57600","115200"};
    
    final static String[] EgDocType = {"Приемка ТТН", "Перемещение", "Списание", "Постановка на баланс",
        "Возврат поставщику", "Отправка ТТН", "Акт фиксации марок", "Акт отмены фиксации марок"};     
    final static String[] EgRegister = {"Регистр 1 (Склад)", "Регистр 2 (Торговый зал)", "Регистр 3 (Марки)"};
    
    /**
     * Eleven statuses addressed by index; their positions must stay fixed for existing indexes to
     * keep their meaning.
     */
    final static String[] EgDocStatus = {"Не отправлен", "IM. Ожидание отправки в УТМ", "IM. Ошибка отправки в УТМ",
        "УТМ. Документ принят", "УТМ. Документ отклонён", "ЕГАИС. Документ принят", "ЕГАИС. Документ отклонён", "ЕГАИС. Документ проведён",
        "Документ отклонён", "Документ проведён", "К отправке"};   
    /**
     * Index 0 holds "-" rather than a reason, so the first real reason sits at index 1.
     */
    final static String[] EgWriteOffReason = {"-", "Пересортица", "Недостача", "Уценка",
        "Порча", "Потери", "Проверки", "Арест", "Иные цели", "Реализация"};
    final static String[] EgTypeChargeOn = {"Пересортица", "Излишки", "Продукция, полученная до 2016"};
    
    /**
     * Uses the same single-colon "code:label" layout as SNO; no label contains a colon, so the
     * first colon always separates the code from the label.
     */
    final static String[] EqTypes = {"imkassa:IM-Касса", "kkt_virt:Онлайн-касса Виртуальная", "kkt_shtrihm:Онлайн-касса Штрих-М", "kkt_atol:Онлайн-касса Атол", "kkt_merc:Онлайн-касса Меркурий", "scanner_com:COM-сканер", "tp_shtrihm:Табло Покупателя. Драйвер Штрих-М", "scales_online_cas:Весы прямого взвешивания. Драйвер CAS", "scales_online_shtrih:Весы прямого взвешивания. Штрих-М", "scales_online_atol:Весы прямого взвешивания. Драйвер Атол", "acq_sber:Эквайринг. Драйвер Сбербанка", "acq_arcus:Эквайринг. Драйвер Arcus 2"};
    final static String[] KassaModeRound = {"Без округления", "Только наличные", "Все виды оплат"};
    
    /**
     * HH is the 24-hour hour and mm is minutes, while MM is the month; swapping the case changes
     * the output. FormatDtDB and FormatDtHtml hold the same pattern under separate names.
     */
    public final static String FormatDtDBTM = "yyyy-MM-dd HH:mm:ss";
    public final static String FormatDtTM = "HH:mm:ss";
    final static String FormatDtDB = "yyyy-MM-dd";
    final static String FormatDtHtml = "yyyy-MM-dd";
    
    /**
     * The field objects declared here are static finals, so each is a single instance shared by
     * all callers, and setting REDIRECT's value, for example, is seen by every reader.
     */
    static class HTML {
    
        /**
         * Every holder's XXX is built as start + name + end, so the HTML name "body" gives the
         * marker "AAA_body_ZZZ".
         */
        private final static String start = "AAA_";
        private final static String end = "_ZZZ";

        /**
         * A length of -1 disables truncation in getValueXXX, which cuts only when length > 0.
         * AUTHDATA's 36 does truncate, so a 40-character value is cut to its first 36.
         */
        final static VarStr REDIRECT = new VarStr("redirect", null, -1, "","");                
        final static VarStr JSCRIPT_ALERT_INFO = new VarStr("jscript_alert_info", null, -1, "","");
        final static VarStr JSCRIPT_ALERT_WARN = new VarStr("jscript_alert_warn", null, -1, "","");  
        final static VarStr JSCRIPT_ALERT_ERR = new VarStr("jscript_alert_err", null, -1, "","");
        final static VarStr AUTHDATA = new VarStr("authdata", "Идентификатор пользователя", 36, "","");
        final static VarStr FORM = new VarStr("body", null, -1, "","");
        
        /**
         * A button is only a name and label pair; BTN_SELECT2 and BTN_SELECT3 share a label with
         * BTN_SELECT but keep distinct HTML names so they remain distinguishable.
         */
        final static VarBtn BTN_ENTER    = new VarBtn("btn_enter",   "Вход");        
        final static VarBtn BTN_SELECT   = new VarBtn("btn_select",  "Выбрать");       
        final static VarBtn BTN_SELECT2  = new VarBtn("btn_select2", "Выбрать");
        final static VarBtn BTN_SELECT3  = new VarBtn("btn_select3", "Выбрать");        
        final static VarBtn BTN_DELETE   = new VarBtn("btn_delete",  "Удалить");        
        final static VarBtn BTN_SAVE     = new VarBtn("btn_save",    "Сохранить");
        final static VarBtn NO_MENU      = new VarBtn("no_menu",         "Без меню");    
        
        /**
         * Integer-valued selection holder that starts at its clear preset; setValueClear and
         * setValueNew switch between the two presets, and name0 is stored and returned unchanged.
         */
        static class VarSel
        {   
            public String NameHtml;
            public String NameUser;
            public String XXX;
            private final int value_clear;
            private final int value_new;
            private int value;
            private String name0;
                    
            int getValue() { return value; }    
            String getName0() { return name0; }
            
            void setValue(int val) { value = val; }            
            void setValueClear() { value = value_clear; }
            void setValueNew() { value = value_new; } 
            
            VarSel(String name_html, String name_user, int val_clear, int val_new, String name0)
            {
                NameHtml = name_html;
                NameUser = name_user;
                XXX = start + name_html + end; 
                value_clear = val_clear;
                value_new = val_new;
                value = val_clear;
                this.name0 = name0;
            }   
        }         
        /**
         * Like VarSel but string-valued, and incoming text is URL-decoded before it is stored.
         */
        static class VarSelStr
        {   
            public String NameHtml;
            public String NameUser;
            public String XXX;
            private final String value_clear;
            private final String value_new;
            private String value;
            private String name0;
                    
            String getValue() { return value; } 
            String getName0() { return name0; } 
            
            /**
             * Decodes as UTF-8, so "a%20b" becomes "a b". A malformed escape such as "%zz", or a
             * null argument, throws inside decode and leaves the value as the empty string.
             */
            void setValue(String val) 
            { 
                try { value = URLDecoder.decode(val, StandardCharsets.UTF_8.name()); }
                catch (Exception ex) { value = ""; }
            }          
            void setValueClear() { value = value_clear; }
            void setValueNew() { value = value_new; } 
            
            VarSelStr(String name_html, String name_user, String val_clear, String val_new, String name0)
            {
                NameHtml = name_html;
                NameUser = name_user;
                XXX = start + name_html + end; 
                value_clear = val_clear;
                value_new = val_new;
                value = val_clear; 
                this.name0 = name0;
            }   
        }    
        /**
         * Integer holder whose text setter falls back to the clear preset instead of failing.
         */
        static class VarInt     
        {   
            public String NameHtml;
            public String NameUser;
            public String XXX;
            private final int value_clear;
            private final int value_new;
            private int value;   
                    
            int getValue() { return value; }      
            String getValueXXX() { return Integer.toString(value); }
            
            void setValue(int val) { value = val; }          
            /**
             * Parses with Integer.valueOf, so "12" stores 12. Input that is null, non-numeric like
             * "abc", or out of int range like "3000000000" throws and resets the value to
             * value_clear.
             */
            void setValueStr(String val) 
            {  
                try { value = Integer.valueOf(val); }
                catch (Exception ex) { value = value_clear; }
            }            
            void setValueClear() { value = value_clear; }
            void setValueNew() { value = value_new; }    

            VarInt(String name_html, String name_user, int val_clear, int val_new)
            {
                NameHtml = name_html;
                NameUser = name_user;
                XXX = start + name_html + end; 
                value_clear = val_clear;
                value_new = val_new;
                value = val_clear;
            }
        }    	    
        static class  VarStr 
        {   
            public String NameHtml;
            public String NameUser;   
            public String XXX;            
            private final int length;   
            private final String value_clear;
            private final String value_new;
            private String value;                  
                    
            int getLength() { return length; }  
            String getValue() { return value; }         
            /**
             * Side effect: this getter rewrites the stored value, replacing null with "" and
             * truncating in place when length > 0. A later getValue therefore returns the
             * shortened text.
             */
            String getValueXXX()
            { 
                if(value==null) value = "";
                else 
                {
                    try 
                    {
                        if(length > 0) if(value.length() > length) value = value.substring(0, length);
                    }
                    catch(Exception ex) { value = "Error: " + ex.getMessage(); }
                }
                return value; 
            }
               
            /**
             * A null argument restores the clear preset. A decoding failure is caught and stored
             * as "Error: " plus the exception message, so this path hands no exception to the
             * caller.
             */
            void setValueUrlDecode(String val)throws Exception  
            { 
                try 
                { 
                    if(val == null) value = value_clear;
                    else value = URLDecoder.decode(val, StandardCharsets.UTF_8.name()); 
                }
                catch (Exception ex) { value = "Error: " + ex.getMessage(); }
            }                    
            /**
             * Stores the text exactly as given, without decoding or truncation; any length cut
             * happens later in getValueXXX.
             */
            void setValue(String val)throws Exception
            {
                value = val;
            }                 
            void setValueClear() { value = value_clear; }
            void setValueNew() { value = value_new; }             
        
            VarStr(String name_html, String name_user, int len, String val_clear, String val_new)
            {
                NameHtml = name_html;
                NameUser = name_user;
                XXX = start + name_html + end; 
                length = len;
                value_clear = val_clear;
                value_new = val_new;
                value = val_clear;
            }
        };   
        static class VarChk
        {   
            String NameHtml;
            String NameUser;   
            String XXX;
            private final boolean value_clear;
            private final boolean value_new;
            private boolean value;       
                    
            boolean getValue() { return value; }    
            /**
             * Returns "checked" for true and "" for false, text that fits directly into an HTML
             * checkbox tag.
             */
            String getValueXXX() 
            { 
                if(value) return "checked"; 
                else return ""; 
            }
            void setValue(boolean val) { value = val; }           
            void setValueClear() { value = value_clear; }
            void setValueNew() { value = value_new; }              
        
            VarChk(String name_html, String name_user, boolean val_clear, boolean val_new)
            {
                NameHtml = name_html;
                NameUser = name_user;
                XXX = start + name_html + end; 
                value_clear = val_clear;
                value_new = val_new;
                value = val_clear;
            }
        }; 
        static class VarBtn
        {   
            public String NameHtml;
            public String NameUser;   
        
            VarBtn(String name_html, String name_user)
            {
                NameHtml = name_html;
                NameUser = name_user;
            }
        }; 
        };  // HTML

    
    /**
     * These are the four string values that ServerStatus is initialized from and compared against.
     */
    static class ServerStatuses {
        final static String Starting = "starting";
        final static String Work = "work";
        final static String Stopping = "stopping";
        final static String Stopped = "stopped";
    }    
    
    /**
     * Three distinct int codes: Ok = 1, Msg = 2, Err = 3.
     */
    static class Result 
    {      
	final static int Ok = 1;
	final static int Msg = 2;
	final static int Err = 3;      
    };
    
    
    /**
     * Info, Warn and SQL are inner classes, but their fields are compile-time constant strings, so
     * they can be read by class name, such as Mess.Warn.RecNotFound, without any instance.
     */
    static class Mess 
    {
        public class Info
        {
            public final static String RecNew = "Создание новой записи";           
        };
        public class Warn
        {
            public final static String InnerRecUpd = "Запрещено изменять встроенную запись";   
            public final static String RecNotFound = "Запись не найдена";
        };
        
        public class SQL
        {
            public final static String DeleteRecUse = "Удаление невозможно. Эта запись используется другими записями";
        };
    };

}
