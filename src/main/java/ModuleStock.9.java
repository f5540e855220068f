public class ModuleStock {

    public static class mHtml extends InterAbstr.MyModuleHtml {

        private static class Pages {

            /**
             * Page for editing company records: requisites, price choice and a postal address
             * split into separate fields.
             */
            private static class SettMyCompany extends InterAbstr.AbstrPage {

                /**
                 * Selected company id used by select, save and delete. Zero stands for creating a
                 * new company.
                 */
                private static final MyVar.HTML.VarSel SELECT_COMPANYS = new MyVar.HTML.VarSel("companys", null, -1, 0, "- Создать фирму -");

                private static final MyVar.HTML.VarStr INN = new MyVar.HTML.VarStr("company_inn", "ИНН:", 12, "", "");
                private static final MyVar.HTML.VarStr KPP = new MyVar.HTML.VarStr("company_kpp", "КПП:", 9, "", "");
                private static final MyVar.HTML.VarStr PHONE = new MyVar.HTML.VarStr("company_phone", "Телефон:", 9, "", "");
                private static final MyVar.HTML.VarStr EMAIL = new MyVar.HTML.VarStr("company_email", "Email:", 50, "", "");
                private static final MyVar.HTML.VarStr OTHER = new MyVar.HTML.VarStr("company_other", "Доп.информация:", 200, "", "");
                private static final MyVar.HTML.VarSel SELECT_PRICES = new MyVar.HTML.VarSel("prices", "Цена", -1, 0, "-");

                private static final MyVar.HTML.VarStr COUNTRY = new MyVar.HTML.VarStr("company_country", "Код страны:", 3, "", "");
                private static final MyVar.HTML.VarStr REGIONCODE = new MyVar.HTML.VarStr("company_regioncode", "Код региона:", 3, "", "");
                private static final MyVar.HTML.VarStr RAJON = new MyVar.HTML.VarStr("company_rajon", "Район:", 50, "", "");
                private static final MyVar.HTML.VarStr CITY = new MyVar.HTML.VarStr("company_city", "Город:", 50, "", "");
                private static final MyVar.HTML.VarStr NASPUNKT = new MyVar.HTML.VarStr("company_naspunkt", "Населённый пункт:", 50, "", "");
                private static final MyVar.HTML.VarStr STREET = new MyVar.HTML.VarStr("company_street", "Улица:", 50, "", "");
                private static final MyVar.HTML.VarStr INDEX = new MyVar.HTML.VarStr("company_index", "Индекс:", 10, "", "");
                private static final MyVar.HTML.VarStr LITERA = new MyVar.HTML.VarStr("company_litera", "Литера:", 10, "", "");
                private static final MyVar.HTML.VarStr HOUSE = new MyVar.HTML.VarStr("company_house", "Дом:", 20, "", "");
                private static final MyVar.HTML.VarStr KORPUS = new MyVar.HTML.VarStr("company_korpus", "Корпус:", 20, "", "");
                private static final MyVar.HTML.VarStr ROOM = new MyVar.HTML.VarStr("company_room", "Квартира:", 20, "", "");


                /**
                 * Loads the selected company into the form fields, or clears them when creating a
                 * new one. Exceptions are caught here and reported as code 3.
                 */
                private void btnSelect() throws Exception {
                    String nm = "ModuleStock.mHtml.SettMyCompany.btnSelect";

                    Logger.I(nm, "Старт метода");

                    try {
                        int idclient = SELECT_COMPANYS.getValue();

                        // Zero is the "- Создать фирму -" entry, so the form is reset for a new
                        // record. Negative values match neither branch and leave the fields as
                        // they are.
                        if (idclient == 0) {
                            Logger.I(nm, "Создание новой записи");
                            setValueNew();
                        } else if (idclient > 0) {
                            DB.Stock.Company.GetData row;
                            row = new DB.Stock.Company.GetData(SELECT_COMPANYS.getValue());

                            // Result code 1 means the row was read. Any other code and its text
                            // are passed on to the page unchanged, and the fields keep their
                            // previous values.
                            if (row.getResultCode() == 1) {
                                SHORTNAME.setValue(row.row_shortname);
                                FULLNAME.setValue(row.row_fullname);
                                INN.setValue(row.row_inn);
                                KPP.setValue(row.row_kpp);
                                PHONE.setValue(row.row_phone);
                                EMAIL.setValue(row.row_email);
                                OTHER.setValue(row.row_other);
                                SELECT_PRICES.setValue(row.row_idprice);

                                COUNTRY.setValue(row.row_adrcountry);
                                REGIONCODE.setValue(row.row_adrregioncode);
                                RAJON.setValue(row.row_adrrajon);
                                CITY.setValue(row.row_adrcity);
                                NASPUNKT.setValue(row.row_adrnaspunkt);
                                STREET.setValue(row.row_adrstreet);
                                INDEX.setValue(row.row_adrindex);
                                LITERA.setValue(row.row_adrlitera);
                                HOUSE.setValue(row.row_adrhouse);
                                KORPUS.setValue(row.row_adrkorpus);
                                ROOM.setValue(row.row_adrroom);
                            } else {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        }
                    } catch (Exception ex) {
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Saves the form contents for the selected company id.
                 */
                private void btnSave() {
                    String nm = "ModuleStock.mHtml.SettMyCompany.btnSave";

                    Logger.I(nm, "Старт метода");

                    try {
                        DB.Stock.Company.SetData row;

                        int idclient = SELECT_COMPANYS.getValue();
                        // Both name fields must be non-empty before anything is written. Only
                        // exact empty strings are rejected, so whitespace-only names pass. All
                        // other fields may be empty.
                        if (!SHORTNAME.getValue().equals("") && !FULLNAME.getValue().equals("")) {
                            String shortname = SHORTNAME.getValue();
                            String fullname = FULLNAME.getValue();
                            String inn = INN.getValue();
                            String kpp = KPP.getValue();
                            String phone = PHONE.getValue();
                            String email = EMAIL.getValue();
                            String other = OTHER.getValue();
                            int idprice = SELECT_PRICES.getValue();
                            String adrcountry = COUNTRY.getValue();
                            String adrregioncode = REGIONCODE.getValue();
                            String adrrajon = RAJON.getValue();
                            String adrcity = CITY.getValue();
                            String adrnaspunkt = NASPUNKT.getValue();
                            String adrstreet = STREET.getValue();
                            String adrindex = INDEX.getValue();
                            String adrhouse = HOUSE.getValue();
                            String adrkorpus = KORPUS.getValue();
                            String adrroom = ROOM.getValue();
                            String adrlitera = LITERA.getValue();

                            // The selected id is passed as is, so with the create-new entry (0)
                            // the save receives 0 as its id.
                            row = new DB.Stock.Company.SetData(idclient, shortname, fullname,
                                    inn, kpp, phone, email, other, idprice,
                                    adrcountry, adrregioncode, adrrajon, adrcity, adrnaspunkt, adrstreet, adrindex, adrhouse, adrkorpus, adrroom, adrlitera);

                            // On success no result is set. Only failure codes are reported back to
                            // the page.
                            if (row.getResultCode() != 1) {
                                setResult(row.getResultCode(), row.getResultText());
                            }
                        } else {
                            setResult(2, "Поле названия не может быть пустым!");
                        }
                    } catch (Exception ex) {
                        setResult(3, ex.getMessage());
                        Logger.E(nm, ex.getMessage());
                    }

                    Logger.I(nm, "Завершение метода");
                }

                /**
                 * Deletes the company currently selected in the list.
                 */
                private void btnDelete() {
                    String nm = "ModuleStock.mHtml.SettMyCompany.btnDelete";

                    Logger.I(nm, "Старт метода");

                    try {
                        DB.Stock.Company.Delete(SELECT_COMPANYS.getValue());
                    } catch (Exception ex) {
		            	// Constraint failures from SQLite are reported to the user as code 2,
		            	// meaning the row is still referenced elsewhere, and are not logged as
		            	// errors. Any other failure gets code 3 and is logged.
		            	if(ex.getMessage().contains("SQLITE_CONSTRAINT")){
                            setResult(2, "Удаление невозможно. Эта запись используется другими записями");
		            	} else {
                            setResult(3, ex.getMessage());
                            Logger.E(nm, ex.getMessage());
		            	}
                    }

                    Logger.I(nm, "Завершение метода");
                }

            }

        }
    }
}
