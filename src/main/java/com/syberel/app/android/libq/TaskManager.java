/*
 * Downloads a database file into app-private storage, then copies bundled assets and HTML
 * templates read from that database into the same storage, and fetches pending photos on an
 * eight-thread pool, reporting to a delegate. It also translates a fixed set of UI strings into
 * Spanish or English. A single shared instance holds the Context and delegate, so setContext and
 * setDelegate must be called before downloadDB, translate or any file helper. The chain runs
 * downloadDB, then DownloadTaskFileFromURL in the background, then downloadDBReady, then
 * DownloadTaskAllPhotos, downloadPhotos and one DownloadPhotoTask per image, ending in
 * downloadTasksCompleted. A "DB_DOWNLOADED" flag in the "MyPreferences" preferences lets later
 * runs skip the database fetch.
 */
package com.syberel.app.android.libq;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.syberel.app.android.libq.DBHandlers.DBDataHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TaskManager {

    /**
     * Created by the first getInstance call and then reused, so the Context and delegate set once
     * stay in effect for every later caller.
     */
    private static TaskManager m_instance = null;
    Context m_context;
    TaskManagerDelegate m_taskManagerDelegate;

    /**
     * Keyed by the Spanish source text or a short tag such as "login"; each value maps a language
     * code, "es" or "en", to the string to show.
     */
    HashMap<String,HashMap<String,String>> dictTranslate = new HashMap<String, HashMap<String,String>>();

    protected TaskManager()
    {
        initTranslateDict();
    }

    public static TaskManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new TaskManager();
        }
        return m_instance;
    }

    public void setContext(Context _context){
        this.m_context = _context;
    }

    public void setDelegate(TaskManagerDelegate _taskManagerDelegate){
        this.m_taskManagerDelegate = _taskManagerDelegate;
    }

    /**
     * Takes the database URL as its first argument and writes the body to "biblioteca.db" on an
     * AsyncTask worker thread.
     */
    class DownloadTaskFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // MODE_PRIVATE truncates any existing file, so a retried download replaces a
                // partial one instead of appending to it.
                OutputStream output = m_context.openFileOutput("biblioteca.db", Context.MODE_PRIVATE);

                byte data[] = new byte[1024];

                // read returns -1 at end of stream and may fill less than the buffer, so only the
                // first count bytes of each read are written.
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // The flag is set only after the file is fully written and closed, so a failure
                // during transfer leaves it unset and the next downloadDB fetches again.
                SharedPreferences sharedPreferences=m_context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("DB_DOWNLOADED", "true");
                editor.commit();

                // Runs after the flag is saved; if it throws, the catch below resets the flag and
                // removes the file.
                DBDataHandler.getInstance().createSearchTable();

                //Copio los demas recursos principales
                downloadDBReady();

            } catch (Exception e) {
                // Any exception in this block, including failures inside downloadDBReady, resets
                // the flag, removes the partial file and reports failure.
                m_context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("DB_DOWNLOADED", "false").commit();
                deleteFileFromInternalStorage("biblioteca.db");
                // Called on the worker thread, so the delegate must move any UI work to the main
                // thread itself.
                m_taskManagerDelegate.downloadDBFail();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

        }
    }

    public void downloadDB(String _urlDB) {

        SharedPreferences sharedPreferences=m_context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // compareTo is non-zero for any stored value other than exactly "true", including the
        // default "false" when the key is absent, so those cases start a fresh download.
        if (sharedPreferences.getString("DB_DOWNLOADED", "false").compareTo("true") != 0 ) {
            new DownloadTaskFileFromURL().execute(_urlDB);
        }else{
            // Here downloadDBReady runs on the caller's thread, so asset and template copying
            // happen synchronously; only the photo download moves to the background.
            downloadDBReady();
        }
    }

    /**
     * Wraps downloadPhotos so its blocking wait on the thread pool happens off the caller's
     * thread.
     */
    class DownloadTaskAllPhotos extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            downloadPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * One task per pending image; m_idDB is the key passed to markImageDownloaded once the file is
     * saved.
     */
    public class DownloadPhotoTask implements Runnable {

        private final String m_url;
        private final String m_idDB;

        DownloadPhotoTask(String _url,String _idDB) {
            this.m_url = _url;
            this.m_idDB = _idDB;
        }

        @Override
        public void run() {
            try {
                // The local name is the URL with its fixed base prefix removed and every slash
                // dropped, e.g. a remainder of "crops/x.png" becomes "cropsx.png"; this keeps the
                // name free of separators, which getFileStreamPath rejects.
                String strFile = this.m_url.replace("https://assets.example/library/","").replace("/","");
                URL url = new URL (this.m_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = m_context.openFileOutput(strFile, Context.MODE_PRIVATE);
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                // Reached only after the file is written and closed; any exception lands in the
                // empty catch, so the image stays unmarked and the delegate is not told.
                DBDataHandler.getInstance().markImageDownloaded(this.m_idDB);
                // Called from a pool thread, possibly from several of the eight threads at once.
                m_taskManagerDelegate.downloadSinglePhotoReady();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Blocks the calling thread until every queued download finishes or three hours pass.
     */
    public void downloadPhotos() {
        //Descargo las imagenes usando muchos hilos y una cola
        ExecutorService executor = Executors.newFixedThreadPool(8);

        // Each entry maps a database id to the image URL.
        Map<String, String> imageArray = DBDataHandler.getInstance().getPendingImage();

        for (Map.Entry<String, String> entry : imageArray.entrySet()) {
            String idDB = entry.getKey();
            String url = entry.getValue();
            Runnable worker = new DownloadPhotoTask(url,idDB);
            executor.execute(worker);
        }
        // shutdown lets queued tasks finish but accepts no new ones; without it awaitTermination
        // would only return at the timeout.
        executor.shutdown();
        try {
            // Completion is reported once this returns, whether all tasks ended or the three-hour
            // limit passed; if the wait is interrupted, nothing is reported.
            executor.awaitTermination(3, TimeUnit.HOURS);
            downloadTasksCompleted();
        } catch (InterruptedException e) {
        }

    }

    /**
     * Runs on the thread that ran downloadPhotos, normally the DownloadTaskAllPhotos worker.
     */
    public void downloadTasksCompleted() {
        this.m_taskManagerDelegate.downloadOperationCompleted();
    }

    public boolean existFileInInternalStorage(String _filename){

        // Resolves the bare name inside the app's files directory; a name containing a path
        // separator makes getFileStreamPath throw IllegalArgumentException.
        File file = m_context.getFileStreamPath(_filename);
        return file.exists();
    }

    public boolean deleteFileFromInternalStorage(String _filename){
        File file = m_context.getFileStreamPath(_filename);
        // Returns false when the file does not exist or cannot be removed.
        return file.delete();
    }

    public void deleteAllFileFromInternalStorage(){

            // Removes every entry directly inside the files directory: the database, copied
            // assets, templates and photos.
            File[] arrayFiles = m_context.getFilesDir().listFiles();
            for(File file : arrayFiles) {
                file.delete();
            }
    }

    /**
     * Assets are copied first, then templates, which are read from the downloaded database, then
     * photos on a background task.
     */
    public void downloadDBReady(){
        copyAssetFilesToInternalStorage();
        copyParamsToInternalStorage();
        new DownloadTaskAllPhotos().execute();
    }

    /**
     * Each template is stored in the database as a parameter keyed by its file name and is written
     * only when no file of that name exists yet.
     */
    public void copyParamsToInternalStorage(){

        List<String> fileArray = Arrays.asList("index.html","product.html","crop.html"
                ,"program.html","search.html");

        for (String strFilename : fileArray) { //for each
            if (!existFileInInternalStorage(strFilename)) { //checking already Stored
                try {
                    String strHTML = DBDataHandler.getInstance().getParamValueForKey(strFilename);
                    FileOutputStream out = m_context.openFileOutput(strFilename, Context.MODE_PRIVATE);
                    // getBytes uses the platform default charset, which is UTF-8 on Android; a
                    // null value throws NullPointerException, which the IOException handler does
                    // not catch.
                    out.write(strHTML.getBytes());
                    out.close();
                } catch (IOException e) {
                    // Removing the partial file lets the existence check retry this template on
                    // the next call.
                    deleteFileFromInternalStorage(strFilename);
                }
            }
        }
    }

    /**
     * Copies each listed file from the APK assets into internal storage once.
     */
    public void copyAssetFilesToInternalStorage() {
        AssetManager assetManager = m_context.getAssets();
        List<String> fileArray = Arrays.asList("basscss.min.css","logosqm.jpg"
                ,"img_atras.png","img_buscar.png","img_home.png","verdesordenesnutricionales.png"
                ,"verfasefenologica.png","icon-password.png","icon-user.png","SQM_full.jpg"
                ,"arrow_right.png","icon-info.png","elementq.svg","icon-product.png","icon-cultivo.png"
                ,"arrow_down.png","arrow_up.png"); //Files in assets dir
        for (String filename : fileArray) { //for each
                if (!existFileInInternalStorage(filename)) { //checking already Stored
                    try {
                        InputStream in = assetManager.open(filename); //from assets
                        OutputStream out = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                        out.close();
                        in.close();
                    } catch (IOException e) {
                        // Removing the partial file lets the existence check retry this asset on
                        // the next call.
                        deleteFileFromInternalStorage(filename);
                    }
                }
        }
    }

    /**
     * Each entry is built with double-brace initialisation, an anonymous HashMap subclass filled
     * in its instance initialiser.
     */
    private void initTranslateDict(){

        HashMap<String,String> mapAux;
        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Error al descargar información");
            this.put("en", "Error downloading information");
        }};
        this.dictTranslate.put("Error al descargar información",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "No existe el programa nutricional seleccionado");
            this.put("en", "Not exist nutritional program");
        }};
        this.dictTranslate.put("No existe el programa nutricional seleccionado",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Advertencia");
            this.put("en", "Warning");
        }};
        this.dictTranslate.put("Advertencia",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Al cerrar sesión se borrarán los datos de la app. ¿Está seguro que desea cerrar sesión?");
            this.put("en", "Data will be delete if you close session. Are you sure?");
        }};
        this.dictTranslate.put("Al cerrar sesión se borrarán los datos de la app. ¿Está seguro que desea cerrar sesión?",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "NO");
            this.put("en", "NO");
        }};
        this.dictTranslate.put("NO",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "SI");
            this.put("en", "YES");
        }};
        this.dictTranslate.put("SI",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "OK");
            this.put("en", "OK");
        }};
        this.dictTranslate.put("OK",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Verifique su conexión a internet");
            this.put("en", "Check your internet connection");
        }};
        this.dictTranslate.put("Verifique su conexión a internet",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Actualización");
            this.put("en", "Update");
        }};
        this.dictTranslate.put("Actualización",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Se ha encontrado una actualización. ¿Desea instalarla ahora?");
            this.put("en", "New version available, Do you want install it now?");
        }};
        this.dictTranslate.put("Se ha encontrado una actualización. ¿Desea instalarla ahora?",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Su app está actualizada");
            this.put("en", "Your app is updated");
        }};
        this.dictTranslate.put("Su app está actualizada",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "No se encontraron resultados");
            this.put("en", "No results found");
        }};
        this.dictTranslate.put("No se encontraron resultados",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "loading_es");
            this.put("en", "loading_en");
        }};
        // Tag keys such as "loading" map to per-language tag names, not to display text.
        this.dictTranslate.put("loading",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "login_es");
            this.put("en", "login_en");
        }};
        this.dictTranslate.put("login",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Usuario o password incorrectos.");
            this.put("en", "User or password invalid");
        }};
        this.dictTranslate.put("Usuario o password incorrectos.",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "El usuario no tiene una app asociada.");
            this.put("en", "User doesn't have associated app");
        }};
        this.dictTranslate.put("El usuario no tiene una app asociada.",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "El usuario no tiene una app liberada asociada.");
            this.put("en", "User doesn't have associated release app");
        }};
        this.dictTranslate.put("El usuario no tiene una app liberada asociada.",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "La version liberada no es compatible con la app. Actualice en su tienda la app");
            this.put("en", "Release version is not compatible. Update your app in the store.");
        }};
        this.dictTranslate.put("La version liberada no es compatible con la app. Actualice en su tienda la app",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Correo enviado exitosamente");
            this.put("en", "Your email was sent successfully");
        }};
        this.dictTranslate.put("Correo enviado exitosamente",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "Error desconocido");
            this.put("en", "Unknown error");
        }};
        this.dictTranslate.put("Error desconocido",mapAux);

        mapAux = new HashMap<String,String>()
        {{
            this.put("es", "No existe una app de lectura de PDF. ¿Desea instalar una app compatible?");
            this.put("en", "Not exist PDF reader app. Do you want to install a compatible app?");
        }};
        this.dictTranslate.put("No existe una app de lectura de PDF. ¿Desea instalar una app compatible?",mapAux);

    }

    public String translate(String _text){
        // A saved "LANGUAGE" preference takes priority over the device locale's language code.
        String language = m_context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("LANGUAGE", Locale.getDefault().getLanguage());
        // Any other language falls back to English, e.g. "fr" becomes "en".
        if(!((language.equals("es")) || (language.equals("en")))){
            language = "en";
        }
        if(this.dictTranslate.containsKey(_text)){
            return this.dictTranslate.get(_text).get(language);
        }else{
            // Text with no entry is returned unchanged, so untranslated strings still show in
            // their original form.
            return _text;
        }
    }

}
