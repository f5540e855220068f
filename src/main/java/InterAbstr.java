/*
 * Defines the contracts the program's modules build on: an interface for database modules, and
 * abstract bases for pages, single records, system screens and HTML modules. The page, record and
 * system bases fill a template the same way. A subclass or caller puts key-to-value pairs into
 * vals, getPattern supplies the template text for a resource, and setHtmlOut replaces each key
 * with its value and stores the result for getHtmlOut. Result code and text, and a redirect where
 * present, carry status alongside the markup.
 */
import java.util.HashMap;
import java.util.Map;

public class InterAbstr {


    /**
     * Three of the table methods take a table name and may throw. getTablesCreateInitialData
     * returns nothing, so it acts on its own rather than handing back a command string.
     */
    public interface MyModuleDB {

        String[] getTables();

        String getTablesCreateCommand(String table_name) throws Exception ;

        String getTablesCreateTriggerCommand(String table_name) throws Exception ;

        void getTablesCreateInitialData(String table_name) throws Exception ;

        String getModuleName();

    }


    public abstract static class AbstrPage {

        // Resets the page state
        void setClear() {

            this.result_code = MyVar.Result.Ok;
            this.result_text = "";

            this.redirect = "";

            // A null html_out means no output has been built since the reset.
            this.html_out = null;
            // A new map replaces the old one instead of clearing it, so a map reference taken
            // earlier keeps its entries.
            this.vals = new HashMap<>();
        }


        /**
         * Starts at MyVar.Result.Ok; setResult always overwrites the code and the text together.
         */
        private int result_code = MyVar.Result.Ok;
        private String result_text = "";

        void setResult(int result_code, String result_text){
            this.result_code = result_code;
            this.result_text = result_text;
        }

        int getResultCode(){ return this.result_code; }
        String getResultText() { return this.result_text; }


        private String redirect = "";

        void setRedirect(String redirect){
            this.redirect = redirect;
        }

        String getRedirect(){
            return this.redirect;
        }


        /**
         * Stays null until setHtmlOut runs, and is null again if getPattern returns null for the
         * resource.
         */
        private String html_out = null;

        void setHtmlOut(String resource){

            // Takes the method name from the current stack frame, i.e. "setHtmlOut", as the log
            // place name.
            String nm = new Throwable()
                    .getStackTrace()[0]
                    .getMethodName();

            Logger.I(nm, "Старт метода");

            // This local shadows the field, which is assigned only at the end with either the
            // filled template or the error text.
            String html_out = getPattern(resource);

            //Подставляем значения vals в шаблон

            try {

                Logger.I(nm, "Заполняем шаблон данными");
                Logger.D(nm, "vals.size: " + this.vals.size());

                // With a null template or an empty vals the template is stored unchanged. Each key
                // is replaced as plain text at every occurrence: {"#ID#" -> "42"} turns
                // "a#ID#b#ID#" into "a42b42". HashMap order is undefined, so a value that contains
                // another key may or may not be replaced in turn.
                if ( html_out != null && this.vals.size() > 0 ) {
                    for (Map.Entry<String, String> entry : this.vals.entrySet()) {

                        Logger.D(nm, "entry.getKey(): " + entry.getKey());

                        // String.replace throws on a null replacement, so a null value erases the
                        // key instead.
                        if ( entry.getValue() == null ){
                            html_out = html_out.replace(entry.getKey(), "");
                        } else {
                            html_out = html_out.replace(entry.getKey(), entry.getValue());
                        }

                    }
                }

            } catch (Exception ex){

                Logger.E(nm, ex.getMessage());
                // On failure the exception message becomes the output, so getHtmlOut returns that
                // text instead of a template.
                html_out = ex.getMessage();

            }

            Logger.I(nm, "Завершение метода");

            this.html_out = html_out;

        }

        String getHtmlOut(){
            return this.html_out;
        }


        abstract boolean getIsSettings() ;

        abstract boolean getIsUserMenu() ;

        abstract String getMyResource() ;

        abstract String getName() ;

        abstract String getTitle() ;


        /**
         * Returns the template for the resource; a null return leaves html_out null.
         */
        abstract String getPattern(String resource) ;

        abstract void generateHtml(String resource, HashMap<String, String> vals) ;

        abstract void setData() throws Exception ;

        abstract void setValueClear() ;

        abstract void setValueNew() ;

        /**
         * Package-visible so callers can fill placeholders directly before calling setHtmlOut.
         */
        HashMap<String, String> vals = new HashMap<>() ;

    }



    /**
     * Works like the page base but has no redirect, page metadata or reset method.
     */
    public abstract static class AbstrRecOne {

        private int result_code = MyVar.Result.Ok;
        private String result_text = "";

        void setResult(int result_code, String result_text){
            this.result_code = result_code;
            this.result_text = result_text;
        }

        int getResultCode(){ return this.result_code; }
        String getResultText() { return this.result_text; }



        private String html_out = null;

        void setHtmlOut(String resource){

            String nm = new Throwable()
                    .getStackTrace()[0]
                    .getMethodName();

            Logger.I(nm, "Старт метода");

            String html_out = getPattern(resource);

            //Подставляем значения vals в шаблон

            try {

                if ( html_out != null && this.vals.size() > 0 ) {
                    for (Map.Entry<String, String> entry : this.vals.entrySet()) {
                        // Same substitution as the page base, with null values collapsed inline
                        // and no per-key logging.
                        html_out = html_out.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }

            } catch (Exception ex){

                Logger.E(nm, ex.getMessage());
                html_out = ex.getMessage();

            }

            Logger.I(nm, "Завершение метода");

            this.html_out = html_out;

        }

        String getHtmlOut(){
            return this.html_out;
        }


        abstract String getPattern(String resource) ;

        abstract void setData() throws Exception ;

        abstract void setValueClear() ;

        abstract void setValueNew() ;

        HashMap<String, String> vals = new HashMap<>() ;

    }



    /**
     * Combines result status, redirect and template filling, with no page metadata.
     */
    public abstract static class AbstrSys {

        private int result_code = MyVar.Result.Ok;
        private String result_text = "";

        void setResult(int result_code, String result_text){
            this.result_code = result_code;
            this.result_text = result_text;
        }

        int getResultCode(){ return this.result_code; }
        String getResultText() { return this.result_text; }


        private String redirect = "";

        void setRedirect(String redirect){
            this.redirect = redirect;
        }

        String getRedirect(){
            return this.redirect;
        }


        abstract String getPattern(String resource) ;


        private String html_out = null;

        void setHtmlOut(String resource){

            String nm = new Throwable()
                    .getStackTrace()[0]
                    .getMethodName();

            Logger.I(nm, "Старт метода");

            String html_out = getPattern(resource);

            //Подставляем значения vals в шаблон

            try {

                Logger.I(nm, "Заполняем шаблон данными");
                Logger.D(nm, "vals.size: " + this.vals.size());

                if ( html_out != null && this.vals.size() > 0 ) {
                    for (Map.Entry<String, String> entry : this.vals.entrySet()) {

                        Logger.D(nm, "entry.getKey(): " + entry.getKey());

                        if ( entry.getValue() == null ){
                            html_out = html_out.replace(entry.getKey(), "");
                        } else {
                            html_out = html_out.replace(entry.getKey(), entry.getValue());
                        }

                    }
                }

            } catch (Exception ex){

                Logger.E(nm, ex.getMessage());
                html_out = ex.getMessage();

            }

            Logger.I(nm, "Завершение метода");

            this.html_out = html_out;

        }

        String getHtmlOut(){
            return this.html_out;
        }

        HashMap<String, String> vals = new HashMap<>() ;

    }



    /**
     * Describes an HTML module by its code, name, menu flags and page lists. ThisIsMyResource
     * answers whether a resource belongs to the module, and getHtml builds markup for it from the
     * request parameters.
     */
    public abstract static class MyModuleHtml {

        private int result_code = MyVar.Result.Ok;
        private String result_text = "";

        void setResult(int result_code, String result_text){
            this.result_code = result_code;
            this.result_text = result_text;
        }

        int getResultCode(){ return this.result_code; }
        String getResultText() { return this.result_text; }


        abstract String getCodeModule() ;

        abstract String getNameModule() ;


        abstract boolean getHasMenuUser() ;

        abstract boolean getHasMenuSett() ;

        abstract AbstrPage[] getPages() ;

        abstract AbstrPage[] getPagesSett() ;


        private String redirect = "";

        void setRedirect(String redirect){
            this.redirect = redirect;
        }

        String getRedirect(){
            return this.redirect;
        }

        abstract boolean ThisIsMyResource(String resource) ;


        abstract String getHtml(String resource, HashMap<String, String> vals_pars) ;

    }


}
