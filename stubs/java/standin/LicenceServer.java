// Stand-in for the maker's licence and update server (0.00.000.00:9003): it refuses every request.
package standin;

import com.sun.net.httpserver.HttpServer;

/**
 * Every registered path drains the request body and answers status 403.
 */
final class LicenceServer {
    static void inregistreaza(HttpServer http) {
        for (String cale : new String[]{"/set_date_dev", "/upd_date_dev", "/get_cod_activ"})
            http.createContext(cale, x -> {
                x.getRequestBody().readAllBytes();
                StandInServer.trimite(x, 403, "{\"error\":\"Acces refuzat\"}");
            });
        http.createContext("/da_pass_upg", x -> {
            x.getRequestBody().readAllBytes();
            StandInServer.trimite(x, 403, "Eroare: nu exista contract activ pentru actualizari");
        });
    }
}
