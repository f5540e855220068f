/*
 * Drives the equipment settings page through Env.Page on a fresh database. It presses the select,
 * save and delete buttons by posting their parameters, then checks both the returned HTML and
 * tbl_eq_equipment. The seed holds two equipment rows, and the cash register named Касса 1 with id
 * 1 has a KKT attached. That link is why deleting the register is refused.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Страница торгового оборудования: выбор, новая касса, ККТ кассы, удаление и ошибки
class EquipmentPageTest {

    @TempDir
    Path dir;

    @BeforeEach
    void fresh() {
        Env.Fresh(dir);
    }

    @Test
    void selectShowsKassa() {
        String page = Env.Page("/settings/equipment", "equipments=1", "btn_select=Выбрать");
        assertTrue(page.contains("name=\"eq_name\" type=\"text\" size=\"25\" value=\"Касса 1\""));
        assertTrue(page.contains("<option value=0 selected>IM-Касса</option>"));
        assertTrue(page.contains("name=\"eq_kassa_number\" type=\"number\" value=\"1\""));
    }

    @Test
    void newKassaSavedNumberedAndDeleted() throws Exception {
        // equipments=0 selects a new, unsaved entry, so the form comes back with an empty name.
        assertTrue(Env.Page("/settings/equipment", "equipments=0", "btn_select=-").contains("name=\"eq_name\" type=\"text\" size=\"25\" value=\"\""));
        // тип и помещение - первые пункты списков, как их отправит браузер
        String page = Env.Page("/settings/equipment", "equipments=0", "eq_name=Касса 2", "eq_types=0", "eq_rooms=1", "btn_save=-");
        // Type index 0 is stored as typecode imkassa, and room 1 as idroom 1.
        String id = Env.Sql("SELECT id FROM tbl_eq_equipment WHERE name='Касса 2' AND typecode='imkassa' AND idroom=1");
        assertNotNull(id);
        // After saving, the new register is the selected option and its register-number field is
        // shown.
        assertTrue(page.contains("<option value=" + id + " selected>Касса 2</option>"));
        assertTrue(page.contains("name=\"eq_kassa_number\""));

        // Saving again with the real id updates the row; eq_active=on is stored as 1.
        Env.Page("/settings/equipment", "equipments=" + id, "eq_name=Касса 2", "eq_active=on", "eq_types=0", "eq_rooms=1",
                "eq_sections=1", "eq_prices=3", "quick_keys=0", "eq_mode_rounds=0", "eq_kassa_number=2", "btn_save=-");
        assertEquals("2|1|1|3", Env.Sql("SELECT kassa_number||'|'||active||'|'||idsection||'|'||idprice FROM tbl_eq_equipment WHERE id=" + id));
        // Three rows, the two seed rows plus the new one, show that the second save did not
        // insert.
        assertEquals("3", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment"));

        // Deletion succeeds here because nothing refers to the new register.
        page = Env.Page("/settings/equipment", "equipments=" + id, "btn_delete=-");
        assertFalse(page.contains("Касса 2"));
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment"));
    }

    @Test
    void kktTakesKassaRoomAndGetsIdentifier() throws Exception {
        // помещение ККТ - помещение кассы, пустой идентификатор заменяется UUID
        Env.Page("/settings/equipment", "equipments=0", "eq_name=ККТ 2", "eq_types=1", "eq_rooms=2", "eq_kassas=1",
                "eq_kkt_number=2", "btn_save=-");
        // Room 2 was sent, but the KKT takes room 1 from its parent register 1. The empty
        // identifier was replaced by a 36-character value.
        assertEquals("1|1|kkt_virt|2|36", Env.Sql("SELECT parentideq||'|'||idroom||'|'||typecode||'|'||kkt_number||'|'||length(kkt_identifier) " +
                "FROM tbl_eq_equipment WHERE name='ККТ 2'"));
    }

    @Test
    void scannerOffersComSpeeds() {
        String page = Env.Page("/settings/equipment", "equipments=0", "eq_name=Сканер", "eq_types=5", "eq_rooms=1", "btn_save=-");
        // Type index 5 is offered COM port speeds, with option values 2 and 3 for 57600 and
        // 115200.
        assertTrue(page.contains("<option value=2>57600</option><option value=3>115200</option>"));
    }

    @Test
    void mistakes() throws Exception {
        assertTrue(Env.Page("/settings/equipment", "equipments=0", "eq_name=", "eq_types=0", "eq_rooms=1", "btn_save=-")
                .contains("Поле названия не может быть пустым!"));
        // The empty-name save was refused, so the seed count of two is unchanged.
        assertEquals("2", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment"));
        // у "Касса 1" есть ККТ
        assertTrue(Env.Page("/settings/equipment", "equipments=1", "btn_delete=-")
                .contains("Удаление невозможно. Эта запись используется другими записями"));
        // The refused delete left the register in place.
        assertEquals("1", Env.Sql("SELECT COUNT(*) FROM tbl_eq_equipment WHERE name='Касса 1'"));
    }
}
