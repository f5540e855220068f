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
        MyVar.MyPath = dir + "/";
        assertTrue(DB.Sys.Connect());
        assertTrue(dir.resolve("immagazin.db").toFile().exists());
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_osn_user WHERE login='Админ' AND pass='d41d8cd98f00b204e9800998ecf8427e'"));
        assertEquals("26", Env.Sql("SELECT COUNT(*) FROM tbl_osn_status"));
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment WHERE name='Касса 1' AND typecode='imkassa'"));

        assertTrue(DB.Sys.Connect());
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_osn_user"));
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment"));
    }
}
