/*
 * Stand-in for the content server that the app downloads its database and product photos from:
 * a plain file server on localhost:8000 over stubs/www. At start it builds stubs/www/biblioteca.db
 * from stubs/biblioteca.sql with Android's SQLiteDatabase, so it runs inside Robolectric.
 */
package contentserver;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer {

    static final File ROOT = new File("stubs/www");
    static HttpServer m_server;

    public static void start() throws IOException {
        File dbFile = new File(ROOT, "biblioteca.db");
        dbFile.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        String sql = new String(Files.readAllBytes(new File("stubs/biblioteca.sql").toPath()), StandardCharsets.UTF_8);
        for (String statement : sql.split(";\n")) {
            if (!statement.isBlank()) {
                db.execSQL(statement);
            }
        }
        db.close();

        m_server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        m_server.createContext("/", _exchange -> {
            File file = new File(ROOT, _exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            _exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                _exchange.getResponseBody().write(body);
            }
            _exchange.close();
        });
        m_server.start();
    }

    public static void stop() {
        m_server.stop(0);
    }
}
