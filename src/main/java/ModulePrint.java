/*
 * Describes the print module's database storage through the InterAbstr.MyModuleDB contract: the
 * nested mDB reports the module name, the module code and its single price tag table. It also
 * returns, for each table, the text for creating the table and its triggers. Every table-specific
 * method switches on the table name and logs when it starts and when it finishes normally. It
 * throws for any name that its switch does not list. The initial-data step accepts only the empty
 * name and writes nothing.
 */
import com.sun.istack.NotNull;

public class ModulePrint {

    /**
     * Prefix for log tags; nested classes extend it, so table creation logs under
     * ModulePrint.mDB.getTablesCreateCommand.
     */
    private static final String nmMPrnt = "ModulePrint.";

/*                     Константы по модулю печати                     */

    private static final String ModuleName = "Печать";                     // Наименование модуля
    private static final String ModuleCode = "print";                      // Код модуля

    static class mDB implements InterAbstr.MyModuleDB   {

        private static final String nmDB = nmMPrnt + "mDB.";

/*
-- Таблица ценников          (tbl_prnt_pricetag)

  - id                        идентификатор
  - name                      наименование
  - valuehtml                 текст html
  - horizon                   ширина
  - vertical                  высота
  - use_default               использовать по умолчанию (1/0)

*/

/*                      Константы по наименованиям таблиц (начало)                      */

        private static final String tbl_prnt_pricetag = "tbl_prnt_pricetag";

/*                      Константы по наименованиям таблиц (конец)                       */

        // Список таблиц, используемых модулем
        private static final String[] Tables = new String[]{tbl_prnt_pricetag};


        /*  Получение наименования модуля (группы данных) работы с БД
        *
        */
        @Override
        public String getModuleName(){
            return ModuleName;
        }

        /*  Получение кода модуля
        *
        */
        public String getModuleCode(){
            return ModuleCode;
        }

        /*  Получение списка таблиц
        *
        */
        @Override
        public String[] getTables() {
            // Returns the shared array itself, so a caller that writes into it changes the list
            // that every later call sees.
            return Tables;
        }

        /*  Получение команды создания таблицы
        *   параметры:  t_name  - наименование таблицы
        */
        @Override
        public String getTablesCreateCommand(@NotNull String t_name) throws Exception   {
            // The tag is the nmDB prefix plus the current method's name, read from the top frame
            // of a new stack trace.
            String nm = nmDB+new Throwable().getStackTrace()[0].getMethodName();

            Logger.I(nm, "Старт метода");

            String command = "";

            // A null name makes the string switch throw NullPointerException before any case is
            // tried.
            switch (t_name) {
                // -------------------------------------- Таблица ценников --------------------------------------------
                case (tbl_prnt_pricetag): {
                    // Besides the documented columns, the table gets deleted and timestamp, both
                    // defaulting to 0. Because name is UNIQUE, inserting a second price tag with
                    // an existing name fails.
                    command = ("CREATE TABLE "+t_name+" (")

                            + ("id INTEGER PRIMARY KEY AUTOINCREMENT,")

                            + ("deleted INTEGER NOT NULL DEFAULT (0),")
                            + ("timestamp INTEGER NOT NULL DEFAULT (0),")

                            + ("name        VARCHAR(50) NOT NULL UNIQUE,")

                            + ("valuehtml   TEXT        NOT NULL,")

                            + ("horizon     INT(2)      NOT NULL,")
                            + ("vertical    INT(2)      NOT NULL,")

                            + ("use_default INT(1)      NOT NULL);");

                    Logger.I(nm,"Завершение метода");
                    return command;
                }
                // ----------------------------------------------------------------------------------------------------
                default:    {
                    // This path skips the completion log, so a start entry with no matching finish
                    // marks a rejected name.
                    throw (new Exception("Неизвестная таблица:"+t_name));
                }
            }
        }

        /*  Получение команды создания триггеров для таблицы
        *   параметры:  t_name  - наименование таблицы
        */
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String t_name) throws Exception    {
            String nm = nmDB+new Throwable().getStackTrace()[0].getMethodName();

            Logger.I(nm, "Старт метода");

            // These empty values survive only if no case sets them, and the assembly below then
            // returns an empty string.
            String command = "";
            String cmd_tr_id = "";
            String cmd_tr_update_cols = "";

            switch (t_name) {
                // ------------------------------------- Таблица ценников ---------------------------------------------
                case (tbl_prnt_pricetag): {
                    cmd_tr_id = "idpricetag";
                    cmd_tr_update_cols = ("name,valuehtml,horizon,vertical,use_default");
                    break;
                }
                // ----------------------------------------------------------------------------------------------------
                default:    {
                    throw (new Exception("Неизвестная таблица:"+t_name));
                }
            }

            // Сборка текстов триггеров
            if (!cmd_tr_id.equals("")) {

                // For the price tag table the result is
                // "idpricetag;name,valuehtml,horizon,vertical,use_default,deleted": the id token,
                // a semicolon, then the watched columns, with deleted appended whenever the column
                // list is non-empty.
                command = cmd_tr_id+";";
                if (!cmd_tr_update_cols.equals(""))    {
                    command = command+cmd_tr_update_cols+",deleted";
                }

            }

            Logger.I(nm,"Завершение метода");
            return command;
        }

        /*  Получение запроса на запись первоначальный данных в таблицу
        *   параметры:  t_name  - наименование таблицы
        */
        @Override
        public void getTablesCreateInitialData(@NotNull String t_name) throws Exception {
            String nm = nmDB+new Throwable().getStackTrace()[0].getMethodName();

            Logger.I(nm, "Старт метода");

            switch (t_name) {
                // ---------------------------------------- Таблица ------------------------------------------
                case (""): {

                    Logger.I(nm,"Завершение метода");
                    return;
                }
                // ----------------------------------------------------------------------------------------------------
                default:    {
                    throw (new Exception("Неизвестная таблица:"+t_name));
                }
            }
        }

    }

}
