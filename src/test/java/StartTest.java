/*
 * Checks DB.Sys.Connect on the empty directory that MyVar.MyPath points to. The first call creates
 * immagazin.db with seed data, and a second call succeeds without adding seed rows again. Update
 * triggers on shifts and checks set timestamp when tracked columns change. Each test sets MyPath
 * itself instead of calling Env.Fresh.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Старт: база создаётся в пустом каталоге с начальными данными, повторное подключение проходит
class StartTest {

    @TempDir
    Path dir;

    @Test
    void connectCreatesDatabaseWithSeedData() throws Exception {
        // The trailing "/" matters because the test expects the database file directly inside dir.
        MyVar.MyPath = dir + "/";
        assertTrue(DB.Sys.Connect());
        assertTrue(dir.resolve("immagazin.db").toFile().exists());
        // Exactly one seeded admin exists, with a fixed stored pass value.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_osn_user WHERE login='Админ' AND pass='d41d8cd98f00b204e9800998ecf8427e'"));
        assertEquals("26", Env.Sql("SELECT COUNT(*) FROM tbl_osn_status"));
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment WHERE name='Касса 1' AND typecode='imkassa'"));

        // Connecting to an existing file keeps the counts: one user and two equipment rows.
        assertTrue(DB.Sys.Connect());
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_osn_user"));
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment"));
    }

    @Test
    void triggersTrackShiftAndCheckColumns() throws Exception {
        MyVar.MyPath = dir + "/";
        assertTrue(DB.Sys.Connect());
        DB.SqlExecut("INSERT INTO tbl_rtl_shift (idequipment,idcashier,fn,number,date,time) VALUES (2,1,'',1,'2024-05-01','10:00:00')");
        // idshift 1 refers to the shift row inserted just above, the first one in this new
        // database.
        DB.SqlExecut("INSERT INTO tbl_rtl_check (idtype,idcashier,idshift,date,time) VALUES (1,1,1,'2024-05-01','10:00:00')");
        // изменение столбца смены или чека ставит время изменения
        for (String col : new String[] {"tbl_rtl_shift.sell_sum_n_f", "tbl_rtl_shift.return_sum_b_f", "tbl_rtl_shift.delete_pos",
                "tbl_rtl_check.pay_n_f", "tbl_rtl_check.pay_b_f"}) {
            String[] tc = col.split("\\.");
            // The timestamp is reset to 0 first, so a non-zero value after the update can only
            // come from the trigger.
            DB.SqlExecut("UPDATE " + tc[0] + " SET timestamp=0");
            DB.SqlExecut("UPDATE " + tc[0] + " SET " + tc[1] + "=1");
            // The column name is passed as the failure message, so a failure shows which trigger
            // is missing.
            assertNotEquals("0", Env.Sql("SELECT timestamp FROM " + tc[0]), col);
        }
    }
}
