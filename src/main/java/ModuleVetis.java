import com.sun.istack.NotNull;

/*  Модуль, предназначенный для работы с ФГИС Меркурий (Ветис)
*
*/
public class ModuleVetis {

    /**
     * This is the log prefix for the module itself. The nested class uses its own prefix, nmDB.
     */
    private static final String nmMVts = "ModuleVetis.";

/*                     Константы по модулю ФГИС Меркурий (Ветис)                     */

    private static final String ModuleName = "ФГИС Меркурий";                     // Наименование модуля
    private static final String ModuleCode = "vetis";                             // Код модуля



    /**
     * Tables is empty, so the database layer gets no tables from this module. Every method accepts
     * only the empty name and throws for anything else.
     */
    public static class mDB  implements InterAbstr.MyModuleDB {

        private static final String nmDB = nmMVts + "mDB.";

/*                      Константы по наименованиям таблиц (начало)                      */

        // Список таблиц, используемых модулем
        private static final String[] Tables = new String[] {
        };
/*                      Константы по наименованиям таблиц (конец)                       */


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
            return Tables;
        }

        /*  Получение команды создания таблицы
         *   параметры:  t_name  - наименование таблицы
         */
        @Override
        public String getTablesCreateCommand(@NotNull String t_name) throws Exception {
            // This is the log tag built from the current method name, e.g.
            // "ModuleVetis.mDB.getTablesCreateCommand".
            String nm = nmDB+new Throwable().getStackTrace()[0].getMethodName();

            Logger.I(nm, "Старт метода");

            String command = "";

            // The empty name yields an empty command. Any other name throws.
            switch (t_name) {
                // ---------------------------------------- Таблица ------------------------------------------
                case (""):
                    command = "";

                    Logger.I(nm, "Завершение метода");
                    return command;
                // ----------------------------------------------------------------------------------------------------
                default:
                    throw (new Exception("Неизвестная таблица:" + t_name));
            }
        }

        /*  Получение команды создания триггеров для таблицы
         *   параметры:  t_name  - наименование таблицы
         */
        @Override
        public String getTablesCreateTriggerCommand(@NotNull String t_name) throws Exception {
            String nm = nmDB+new Throwable().getStackTrace()[0].getMethodName();

            Logger.I(nm, "Старт метода");

            String command = "";
            String cmd_tr_id = "";
            String cmd_tr_update_cols = "";

            // Both trigger parts stay empty for the only accepted name, so the method returns "".
            switch (t_name) {
                // ---------------------------------------- Таблица ------------------------------------------
                case (""):
                    cmd_tr_id = "";
                    cmd_tr_update_cols = ("");
                    break;
                // ----------------------------------------------------------------------------------------------------
                default:
                    throw (new Exception("Неизвестная таблица:" + t_name));
            }

            // Сборка текстов триггеров
            if (!cmd_tr_id.equals("")) {

                command = cmd_tr_id+";";
                // Unlike ModulePrint.mDB, ",deleted" is not appended to the column list here.
                if (!cmd_tr_update_cols.equals(""))    { command = command+cmd_tr_update_cols; }

            }

            Logger.I(nm,"Завершение метода");
            return command;
        }

        /*  Получение запроса на запись первоначальный данных в таблицу
         *   параметры:  t_name  - наименование таблицы
         */
        @Override
        public void getTablesCreateInitialData(@NotNull String t_name) throws Exception   {
            String nm = nmDB +new Throwable().getStackTrace()[0].getMethodName();

            Logger.I(nm, "Старт метода");

            // No initial data exists. The empty name returns quietly and any other name throws.
            switch (t_name) {
                // ---------------------------------------- Таблица ------------------------------------------
                case (""):

                    Logger.I(nm,"Завершение метода");
                    return;
                // ----------------------------------------------------------------------------------------------------
                default:
                    throw (new Exception("Неизвестная таблица:" + t_name));
            }
        }

    }

}
