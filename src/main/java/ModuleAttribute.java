/*
 * Describes the database schema of the attribute module through the InterAbstr.MyModuleDB
 * contract. getTables lists three table names, and for each of them a caller can ask for a CREATE
 * TABLE statement and a trigger spec string. The tables form a chain: a value row references an
 * attribute by id, and a value-object row references a value, both with ON DELETE RESTRICT and ON
 * UPDATE CASCADE. Each builder logs its start and end through Logger.I and throws on a table name
 * it does not know.
 */
import com.sun.istack.NotNull;

public class ModuleAttribute {
    /**
     * Class prefix for log tags; nmDB extends it with the nested class name.
     */
    private static final String nmMAtt = "ModuleAttribute.";

    private static final String ModuleName = "Атрибуты";
    private static final String ModuleCode = "attribute";

    public static class mDB implements InterAbstr.MyModuleDB {
        private static final String nmDB = nmMAtt + "mDB.";

        /**
         * Parents come before children, matching the foreign-key references in the CREATE
         * statements, and each name here has a case in both create switches below.
         */
        private static final String[] Tables = new String[]{
                "tbl_attr_attribute",
                "tbl_attr_attributevalue",
                "tbl_attr_attributevalueobject"};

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
        public String getTablesCreateCommand(@NotNull String table) throws Exception {
            // Builds the log tag from the class prefix and the current method name read from a
            // fresh stack trace, e.g. "ModuleAttribute.mDB.getTablesCreateCommand".
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            String result;
            switch (table) {
                case "tbl_attr_attribute":
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "type                INT(1)      NOT NULL," +
                            "name                VARCHAR(30) NOT NULL," +
                            "dynamic             INT(1)      NOT NULL," +
                            "valueunloaddefault  VARCHAR(30) NOT NULL);";
                    break;
                case "tbl_attr_attributevalue":
                    result = "CREATE TABLE " + table + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idattribute         INTEGER     NOT NULL REFERENCES " + "tbl_attr_" + "attribute (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "value               VARCHAR(30) NOT NULL," +
                            "valueunload         VARCHAR(30) NOT NULL);";
                    break;
                case "tbl_attr_attributevalueobject":
                    // This table has no id column; rows are keyed by the unique pair
                    // (idattributevalue, idobject), so inserting the same pair twice fails.
                    result = "CREATE TABLE " + table + " (" +
                            "deleted INTEGER NOT NULL DEFAULT (0)," +
                            "timestamp INTEGER NOT NULL DEFAULT (0)," +
                            "idattributevalue INTEGER NOT NULL REFERENCES " + "tbl_attr_" + "attributevalue (" + "id" + ") ON DELETE RESTRICT ON UPDATE CASCADE," +
                            "idobject         INT     NOT NULL," +
                            "UNIQUE (idattributevalue,idobject));";
                    break;
                default:
                    // Thrown before the end log, so an unknown name leaves only the start message
                    // in the log.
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
            // Key column and comma-separated update columns, combined below into the returned
            // spec.
            String cmd_tr_id = "", cmd_tr_update_cols = "";
            switch (table) {
                case "tbl_attr_attribute":
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "type,name,dynamic,valueunloaddefault";
                    break;
                case "tbl_attr_attributevalue":
                    cmd_tr_id = "id";
                    cmd_tr_update_cols = "idattribute,value,valueunload";
                    break;
                case "tbl_attr_attributevalueobject":
                    //todo Не уверен про работу триггера для связей
                    break;
                default:
                    throw new Exception("Неизвестная таблица:" + table);
            }
            // Spec format is "key;cols,deleted"; e.g. tbl_attr_attribute yields
            // "id;type,name,dynamic,valueunloaddefault,deleted", while
            // tbl_attr_attributevalueobject leaves both parts empty and returns "".
            if (!cmd_tr_id.equals("")) {
                result = cmd_tr_id + ";";
                if (!cmd_tr_update_cols.equals("")) {
                    result = result + cmd_tr_update_cols + "," + "deleted";
                }
            }
            Logger.I(nm, "Завершение метода");
            return result;
        }


        @Override
        public void getTablesCreateInitialData(@NotNull String table) throws Exception {
            String nm = nmDB + new Throwable().getStackTrace()[0].getMethodName();
            Logger.I(nm, "Старт метода");
            // Only the empty string matches, so no rows are produced and every other name, the
            // ones in Tables included, throws.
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
