/*
 * Declares the crpt module's database description under the same InterAbstr.MyModuleDB contract as
 * the other modules, but with no tables. getTables returns an empty array, and each builder
 * accepts only the empty string as a table name, returning an empty command or doing nothing, and
 * throws for any other name. Builders log start and end through Logger.I, using a tag built from
 * the class prefix and the method name.
 */
import com.sun.istack.NotNull;

public class ModuleCrpt {
    private static final String nmMCrpt = "ModuleCrpt.";

    private static final String ModuleName = "ГИС Честный Знак";
    private static final String ModuleCode = "crpt";

    public static class mDB implements InterAbstr.MyModuleDB {
        private static final String nmDB = nmMCrpt + "mDB.";

        /**
         * Empty, so a caller walking getTables asks the builders for nothing.
         */
        private static final String[] Tables = new String[]{};

        @Override
        public String getModuleName() {
            return ModuleName;
        }

        public String getModuleCode() {
            return ModuleCode;
        }

        @Override
        public String[] getTables() {
            return Tables;
        }

        @Override
        public String getTablesCreateCommand(String table) throws Exception {
            // Log tag such as "ModuleCrpt.mDB.getTablesCreateCommand", taken from the current
            // stack frame.
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result;
            // The empty name yields an empty command; any real name is rejected.
            switch (table) {
                case "":
                    result = "";
                    break;
                default:
                    throw new Exception("Неизвестная таблица:" + table);
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        @Override
        public String getTablesCreateTriggerCommand(@NotNull String table) throws Exception {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result = "";
            String cmd_tr_id = "", cmd_tr_update_cols = "";
            switch (table) {
                case "":
                    result = "";
                    // Both parts are still empty at this point, so the result stays the empty
                    // string; unlike ModuleAttribute, no ",deleted" suffix is appended here.
                    if (!cmd_tr_id.equals("")) {
                        result = cmd_tr_id + ";";
                        if (!cmd_tr_update_cols.equals("")) {
                            result = result + cmd_tr_update_cols;
                        }
                    }
                    break;
                default:
                    // Thrown before the end log, so a rejected name logs only the start.
                    throw new Exception("Неизвестная таблица:" + table);
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }

        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            // No initial data is written; "" passes silently and anything else throws.
            switch (table) {
                case "":
                    break;
                default:
                    throw new Exception("Неизвестная таблица:" + table);
            }
            Logger.I(nm, "Завершение метода");
        }
    }
}
