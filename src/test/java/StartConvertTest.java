/*
 * Starts the program's main entry point in a background thread and checks what it does at startup.
 * Transactions accepted through the API beforehand must have become a shift, a check and a check
 * line. A second conversion must then create nothing. A goods group and one goods item are loaded
 * first, so that the sale line can refer to a real goods id. The test talks to the program only
 * through shared static state: it turns MyVar.CloudQueryOn off before the start and polls
 * MyVar.ServerStatus until it reads "work".
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

// Старт программы: транзакции кассы, принятые через API, становятся сменой, чеком и его строками
class StartConvertTest {

    @TempDir(cleanup = CleanupMode.NEVER) // the program started by the test still writes its log here
    Path dir;

    @Test
    void startConvertsTransactionsToChecks() throws Exception {
        Env.Fresh(dir);
        // The goods record names group_ext_code "g", so the group has to be loaded before the
        // goods.
        assertEquals("ok", Env.Api("stock/goods/group/loading", "{\"records\":[{\"ext_code\":\"g\",\"parent_ext_code\":\"\",\"name\":\"Группа\"}]}").getString("result_code"));
        assertEquals("ok", Env.Api("stock/goods/loading", "{\"records\":[{\"ext_code\":\"t1\",\"group_ext_code\":\"g\",\"type\":\"plain\",\"okei\":\"796\","
                + "\"article\":\"\",\"name\":\"Товар\",\"price_zakup\":30,\"price_rozn_min\":40,\"price_rozn\":50,\"quan\":10,\"barcodes\":[]}]}").getString("result_code"));
        String idgoods = Env.Sql("SELECT id FROM tbl_wh_goods WHERE ext_code='t1'");

        // чек продажи в смене 5: строка 2 x 50 и оплата наличными 100
        String tr = "{\"idcashier\":1,\"nkkt\":1,\"nsession\":5,\"ncheck\":1,\"typecheck\":1,\"datetr\":\"2024-05-01\",\"timetr\":\"10:00:00\",\"sno\":\"osn\",";
        // Both transactions share the tr prefix, which is left without its closing brace. The
        // typetr 1 line carries the goods id, quantity 2, price 50 and sum 100 in value1 to
        // value4. The typetr 2 payment carries 100 cash in value1.
        assertEquals("ok", Env.Api("retail/transaction/add", "{\"kassa_number\":1,\"protocol\":1,\"transactions\":["
                + tr + "\"typetr\":1,\"value1\":" + idgoods + ",\"value2\":2,\"value3\":50,\"value4\":100,\"value5\":0,\"value6\":\"\"},"
                + tr + "\"typetr\":2,\"value1\":100,\"value2\":0,\"value3\":0,\"value4\":0,\"value5\":0,\"value6\":\"\"}]}").getString("result_code"));
        // Accepting transactions creates no checks; conversion only happens when the program
        // starts.
        assertEquals("0", Env.Sql("SELECT COUNT(*) FROM tbl_rtl_check"));

        // программа стартует заново, без облака и на своём порту; "work" ставится после конвертации
        MyVar.CloudQueryOn = false;
        // The argument "port18111" starts the program on its own port. The thread is a daemon so
        // that it does not keep the JVM running after the tests.
        Thread program = new Thread(() -> IMMagazin.main(new String[] {"port18111"}));
        program.setDaemon(true);
        program.start();
        // The status is polled every 100 ms, up to 300 times, so the start may take about 30
        // seconds before the assertion fails.
        for (int i = 0; i < 300 && !MyVar.ServerStatus.equals("work"); i++) Thread.sleep(100);
        assertEquals("work", MyVar.ServerStatus);

        // The shift number 5 comes from nsession. The shift holds cashier 1, one sale, and a sale
        // sum of 100.0 from the single payment.
        assertEquals("5 1 1 100.0", Env.Sql("SELECT number||' '||idcashier||' '||sell||' '||sell_sum FROM tbl_rtl_shift"));
        String idcheck = Env.Sql("SELECT id FROM tbl_rtl_check");
        // Check type 1 comes from typecheck, and the date and time come from the transaction. The
        // 100 cash goes to pay_n_f and the zero card amount to pay_b_f.
        assertEquals("1 2024-05-01 10:00:00 100.0 100.0 0.0", Env.Sql("SELECT t.typecheck||' '||c.date||' '||c.time||' '||c.sum||' '||c.pay_n_f||' '||c.pay_b_f "
                + "FROM tbl_rtl_check c JOIN tbl_rtl_check_type t ON t.id=c.idtype"));
        assertEquals(idgoods + " 2.0 50.0 100.0", Env.Sql("SELECT idgoods||' '||quan||' '||price||' '||sum FROM tbl_rtl_check_det WHERE idcheck=" + idcheck));
        // Both transactions get status 1 and the check's id, and the repeat run below then adds no
        // check and no shift.
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_rtl_transaction WHERE status=1 AND idcheck=" + idcheck));

        // повторная конвертация ничего не создаёт
        DB.Retail.Transaction.ConvertToChecks();
        assertEquals("1 1", Env.Sql("SELECT (SELECT COUNT(*) FROM tbl_rtl_check)||' '||(SELECT COUNT(*) FROM tbl_rtl_shift)"));
    }
}
