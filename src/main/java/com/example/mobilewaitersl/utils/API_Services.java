package com.example.mobilewaitersl.utils;

import android.content.Context;

import com.example.mobilewaitersl.Biblio;

import java.util.HashMap;
import java.util.Map;

// apel catre serverul restaurantului (SERVER NODE) cu token-ul folosit si de celelalte apeluri
public class API_Services extends API_Services_Generic {

    public API_Services(Context ctx, String metodaAPI, String endpoint, Map<String, String> parameters, String ipPort) {
        super(ctx, metodaAPI, endpoint, parameters, "http://" + ipPort, token());
    }

    /**
     * Static because it runs inside the super call; the token is read from Biblio each time an
     * instance is built.
     */
    private static Map<String, String> token() {
        Map<String, String> headers = new HashMap<>();
        headers.put("token", Biblio.tokenApiSpringBoot);
        return headers;
    }
}
