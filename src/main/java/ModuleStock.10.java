import java.util.HashMap;

public class ModuleStock {

   /**
    * Holds the platform line separator, so on Unix this is "\n" only, not CR LF.
    */
   private static final String CrLf= System.lineSeparator();


   static public class mHtml extends InterAbstr.MyModuleHtml {
      /*
     Страницы сайта
    */
      static private class Pages {
         /*
         НАСТРОЙКИ - СКЛАД - ПОМЕЩЕНИЯ
         */
         static private class SettRoom extends InterAbstr.AbstrPage {
            private static final String nmM= "ModuleStock.mHtml.SettRoom.";

            @Override boolean getIsSettings() { return true; }
            @Override boolean getIsUserMenu() { return false; }

            private final String my_resource="/settings/room";

            private static final String page_name= "Помещения";
            private static final String page_title= "Помещения";

            @Override String getMyResource() { return my_resource; }
            @Override String getName() { return page_name; }
            @Override String getTitle() { return page_title; }

            private static final MyVar.HTML.VarSel SELECT_CLIENTS_MY=
             new MyVar.HTML.VarSel("clientsmy", "Наши фирмы:",-1,-1, null);

            private static final MyVar.HTML.VarSel SELECT_ROOMS=
             new MyVar.HTML.VarSel("rooms", "Помещения текущей фирмы:",-1,0, "- Создать помещение -");

            private static final MyVar.HTML.VarStr ROOM_NAME=
             new MyVar.HTML.VarStr("room_name", "Название помещения:", 50, "", "Новое помещение");


            /**
             * Each XXX field is a key in vals; generateHtml and setData fill those keys, and the
             * matching spot in this pattern receives that value.
             */
            @Override
            String getPattern(String resource) {
               return
                MyHtml.GetPage.getNameForm(page_name)+
                 "<form action=\"" + resource + "\" method=\"POST\">"+CrLf+
                 "\t<input name=\"" + MyVar.HTML.AUTHDATA.NameHtml + "\" type=\"hidden\" value=\"" + MyVar.HTML.AUTHDATA.XXX + "\" />"+CrLf+
                 "\t<p>" + SELECT_CLIENTS_MY.NameUser + "</p>"+CrLf+
                 "\t<select name=\"" + SELECT_CLIENTS_MY.NameHtml + "\">" + SELECT_CLIENTS_MY.XXX + "</select>"+CrLf+
                 "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT.NameUser + "\" /></p>"+CrLf+
                 ""+CrLf+
                 "\t<p>" + SELECT_ROOMS.NameUser + "</p>"+CrLf+
                 "\t<select size=\"5\" name=\"" + SELECT_ROOMS.NameHtml + "\">" + SELECT_ROOMS.XXX + "</select>"+CrLf+
                 "\t<p><input name=\"" + MyVar.HTML.BTN_SELECT2.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SELECT2.NameUser + "\" /></p>"+CrLf+
                 ""+CrLf+
                 "\t<p>" + ROOM_NAME.NameUser + "</p>"+CrLf+
                 "\t<input name=\"" + ROOM_NAME.NameHtml + "\" type=\"text\" size=\"25\" value=\"" + ROOM_NAME.XXX + "\"/>"+CrLf+
                 ""+CrLf+
                 "\t<br>"+CrLf+
                 "\t<p><input name=\"" + MyVar.HTML.BTN_DELETE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_DELETE.NameUser + "\" />"+CrLf+
                 "\t<input name=\"" + MyVar.HTML.BTN_SAVE.NameHtml + "\" type=\"submit\" value=\"" + MyVar.HTML.BTN_SAVE.NameUser + "\" /></p>"+CrLf+
                 "</form>";
            }


            @Override
            void generateHtml(String resource, HashMap<String, String> arr_par) {
               final String nm= nmM+"<>";

               Logger.I(nm, "Старт метода");
               try{
                  setClear();
                  Logger.I(nm, "Считываем входящие параметры");
                  // The auth value is echoed into a double-quoted attribute, so it is escaped
                  // first; for example a"b becomes a&quot;b.
                  this.vals.put(MyVar.HTML.AUTHDATA.XXX, escapeHtmlAttr(arr_par.get(MyVar.HTML.AUTHDATA.NameHtml)));
                  SELECT_CLIENTS_MY.setValue(General.parseInt(arr_par.get(SELECT_CLIENTS_MY.NameHtml)));
                  SELECT_ROOMS.setValue(General.parseInt(arr_par.get(SELECT_ROOMS.NameHtml)));

                  // A button counts as pressed when its name is present in the parameters at all;
                  // its value is never examined.
                  boolean btn_select_comp=arr_par.get(MyVar.HTML.BTN_SELECT.NameHtml)!=null ?true :false;
                  boolean btn_select_room=arr_par.get(MyVar.HTML.BTN_SELECT2.NameHtml)!=null ?true :false;
                  boolean btn_delete=arr_par.get(MyVar.HTML.BTN_DELETE.NameHtml)!=null ?true :false;
                  boolean btn_save=arr_par.get(MyVar.HTML.BTN_SAVE.NameHtml)!=null ?true :false;

                  // The typed room name is read only on save, so the other buttons never pick up
                  // an edited, unsaved name.
                  if (btn_save) {
                     ROOM_NAME.setValueUrlDecode(arr_par.get(ROOM_NAME.NameHtml));
                  }

                  // Only one action runs per request, taken in this order: firm select, room
                  // select, save, delete.
                  if (btn_select_comp) {
                     Logger.I(nm, "Нажата кнопка выбора фирмы");
                  } else {
                     if (btn_select_room) {
                        Logger.I(nm, "Нажата кнопка выбора помещения");

                        this.btnSelectRoom();

                     } else {
                        if (btn_save) {
                           Logger.I(nm, "Нажата кнопка сохранения");

                           this.btnSave();

                        } else {
                           if (btn_delete) {
                              Logger.I(nm, "Нажата кнопка удаления");

                              this.btnDelete();
                           }
                        }
                     }
                  }

                  // This runs after the action, so clearing here also drops whatever that action
                  // loaded; -1 means nothing is selected.
                  if (btn_select_comp) {
                     //Если нет выбранной фирмы
                     if (SELECT_CLIENTS_MY.getValue()==-1) {
                        this.setResult(2, "Выберите фирму");
                        this.setValueClear();
                     }
                  } else {
                     if (btn_select_room) {
                        //Если нет выбраной фирмы
                        if (SELECT_CLIENTS_MY.getValue()==-1) {
                           this.setResult(2, "Выберите фирму");
                           this.setValueClear();
                        }
                        //Если нет выбраного помещения
                        if (SELECT_ROOMS.getValue()==-1) {
                           this.setResult(2, "Выберите помещение");
                           this.setValueClear();
                        }
                     } else {
                        // After save or delete both selections and the name are cleared, so the
                        // form starts over.
                        if (btn_save || btn_delete) {
                           this.setValueClear();
                        } else {
                           if (SELECT_CLIENTS_MY.getValue()==-1) {
                              this.setValueClear();
                           }
                        }
                     }
                  }

                  Logger.I(nm, "Подготовка данных");
                  // This runs after any clearing, so the lists are built from the selections that
                  // remain.
                  this.setData();

               } catch (Exception ex) {
                  this.setResult(3, ex.getMessage());
                  Logger.E(nm, ex.getMessage());
               }
               // This sits outside the try, so a page is produced even when processing failed.
               this.setHtmlOut(resource);

               Logger.I(nm, "Завершение метода");
            }

            /**
             * Escapes the five characters that are special in HTML attributes; null is returned as
             * null.
             */
            private static String escapeHtmlAttr(String s) {
               if (s==null) return null;
               StringBuilder sb= new StringBuilder(s.length());
               for (int i=0; i<s.length(); i++) {
                  char c= s.charAt(i);
                  switch (c) {
                     case '&': sb.append("&amp;"); break;
                     case '<': sb.append("&lt;"); break;
                     case '>': sb.append("&gt;"); break;
                     case '"': sb.append("&quot;"); break;
                     case '\'': sb.append("&#39;"); break;
                     default: sb.append(c);
                  }
               }
               return sb.toString();
            }

            @Override
            void setValueClear() {
               SELECT_CLIENTS_MY.setValueClear();
               SELECT_ROOMS.setValueClear();
               ROOM_NAME.setValueClear();
            }

            @Override
            void setValueNew() {
               ROOM_NAME.setValueNew();
            }

            @Override
            void setData() throws Exception {
               //Список наших фирм
               this.vals.put(SELECT_CLIENTS_MY.XXX,
                MyHtml.Html.Select.MyFirms(
                 SELECT_CLIENTS_MY.getValue(),  //выбранная
                 SELECT_CLIENTS_MY.getName0())  //нулевая строка
               );
               //Список помещений для фирмы
               if (SELECT_CLIENTS_MY.getValue()>0)
                  this.vals.put(SELECT_ROOMS.XXX,
                   MyHtml.Html.Select.Rooms(
                    SELECT_ROOMS.getValue(), //выбранное
                    SELECT_CLIENTS_MY.getValue(),  //фирма для которой формируем список
                    SELECT_ROOMS.getName0())  //нулевая строка
                  );
               else
                  this.vals.put(SELECT_ROOMS.XXX,"");
               //Наименование помещения
               this.vals.put(ROOM_NAME.XXX, ROOM_NAME.getValueXXX());
            }

            //Нажата кнопка SELECT2 - выбор помещения
            private void btnSelectRoom() {
               final String nm= nmM+"btnSelect";

               Logger.I(nm, "Старт метода");

               try{
                  int idroom= SELECT_ROOMS.getValue();
                  //если выбрана строка создания
                  if (idroom==0) {
                     Logger.I(nm, "Создание новой записи");
                     this.setValueNew();
                  } else {
                     // A negative id loads nothing here; generateHtml reports the missing
                     // selection afterwards.
                     if (idroom>0) {
                        DB.Stock.Room.GetData row= new DB.Stock.Room.GetData(SELECT_ROOMS.getValue());
                        // Result code 1 means the row was read; any other code and its text are
                        // shown to the user.
                        if (row.getResultCode()==1)
                           ROOM_NAME.setValue(row.name);
                        else
                           this.setResult(row.getResultCode(), row.getResultText());
                     }
                  }

               } catch (Exception ex) {
                  this.setResult(3, ex.getMessage());
                  Logger.E(nm, ex.getMessage());
               }

               Logger.I(nm, "Завершение метода");
            }



            //Нажата кнопка SAVE - сохранить изменения
            private void btnSave() {
               final String nm= nmM+"btnSave";

               Logger.I(nm, "Старт метода");

               try{
                  int idclientmy= SELECT_CLIENTS_MY.getValue();
                  int idroom= SELECT_ROOMS.getValue();

                  //Проверка полей
                  if (ROOM_NAME.getValue().equals("")) {
                     this.setResult(2, "Поле названия не может быть пустым!");
                  } else {
                     String name= ROOM_NAME.getValue();
                     //Записываем
                     DB.Stock.Room.SetData row= new DB.Stock.Room.SetData(idclientmy, idroom, name);
                     if (row.getResultCode()==1) {
                     } else {
                        this.setResult(row.getResultCode(), row.getResultText());
                     }
                  }

               } catch (Exception ex) {
                  this.setResult(3, ex.getMessage());
                  Logger.E(nm, ex.getMessage());
               }

               Logger.I(nm, "Завершение метода");
            }


            //Нажата кнопка DEL - удалить помещение
            private void btnDelete() {
               final String nm= nmM+"btnDelete";

               Logger.I(nm, "Старт метода");

               try{
                  DB.Stock.Room.Delete(SELECT_ROOMS.getValue());

               } catch (Exception ex) {
                  // A constraint failure reported by SQLite, such as a room still referenced
                  // elsewhere, is shown as a user message with code 2 and is not logged as an
                  // error.
                  if (ex.getMessage().contains("SQLITE_CONSTRAINT")) {
                     this.setResult(2, "Удаление невозможно. Эта запись используется другими записями");
                  } else {
                     this.setResult(3, ex.getMessage());
                     Logger.E(nm, ex.getMessage());
                  }
               }

               Logger.I(nm, "Завершение метода");
            }

         }

      }

   }

}
