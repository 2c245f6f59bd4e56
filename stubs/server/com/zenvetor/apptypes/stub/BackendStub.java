// Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine that
// answers android/init, android/get_app_type and android/search_app_types from the catalog in
// stubs/server/catalog.json, and serves the solid-colour placeholder images that the catalog names.
package com.zenvetor.apptypes.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvetor.apptypes.model.AppDTO;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.InitDTO;
import com.zenvetor.apptypes.model.SelectionDTO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendStub {

    public static class Catalog {
        public Integer lastVersionCode;
        public List<AppDTO> apps = new ArrayList<>();
        public List<AppTypeDTO> appTypes = new ArrayList<>();
        public List<SelectionDTO> selections = new ArrayList<>();
    }

    private static final Pattern IMAGE = Pattern.compile("/img/([0-9a-f]{6})_(\\d+)x(\\d+)\\.png");

    public final Catalog catalog;
    private final HttpServer mServer;
    private final Gson mGson = new Gson();

    /** Port 0 takes a free one. */
    public BackendStub(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/catalog.json"))) {
            catalog = mGson.fromJson(reader, Catalog.class);
        }
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        for (AppDTO app : catalog.apps) {
            app.urlIcon = base + app.urlIcon;
            app.urlScreens.replaceAll(url -> base + url);
        }
        for (AppTypeDTO type : catalog.appTypes) {
            type.urlIcon = base + type.urlIcon;
        }
        for (SelectionDTO selection : catalog.selections) {
            selection.urlHero = base + selection.urlHero;
        }
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Matcher image = IMAGE.matcher(path);
        if (image.matches()) {
            BufferedImage img = new BufferedImage(Integer.parseInt(image.group(2)), Integer.parseInt(image.group(3)), BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(image.group(1), 16);
            for (int x = 0; x < img.getWidth(); x++) {
                for (int y = 0; y < img.getHeight(); y++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (path.equals("/android/init")) {
            sendJson(exchange, 200, init(Arrays.asList(params.getOrDefault("packageNames", "").split(";"))));
        } else if (path.equals("/android/get_app_type")) {
            AppTypeDTO type = findType(Integer.parseInt(params.getOrDefault("idAppType", "-1")));
            if (type == null) {
                sendJson(exchange, 404, Map.of("status", "error"));
            } else {
                AppTypeDTO answer = copy(type, true);
                answer.appsDTO = new ArrayList<>();
                for (int idApp : type.idApps) {
                    answer.appsDTO.add(findApp(idApp));
                }
                sendJson(exchange, 200, Map.of("status", "ok", "appTypeDTO", answer));
            }
        } else if (path.equals("/android/search_app_types") && params.getOrDefault("q", "").isBlank()) {
            sendJson(exchange, 400, Map.of("status", "error"));
        } else if (path.equals("/android/search_app_types")) {
            String q = params.getOrDefault("q", "").toLowerCase();
            List<AppTypeDTO> found = new ArrayList<>();
            for (AppTypeDTO type : catalog.appTypes) {
                if (type.name.toLowerCase().contains(q) || type.description.toLowerCase().contains(q)) {
                    found.add(copy(type, true));
                }
            }
            sendJson(exchange, 200, Map.of("status", "ok", "appTypesDTO", found));
        } else {
            sendJson(exchange, 404, Map.of("status", "error"));
        }
    }

    /**
     * The user's own types are those that rank one of the posted packages, sent with their whole
     * ranking; the other types that a selection names are sent with no ranking.
     */
    private InitDTO init(List<String> packageNames) {
        InitDTO init = new InitDTO();
        init.status = "ok";
        init.lastVersionCode = catalog.lastVersionCode;
        init.selectionsDTO = catalog.selections;
        for (AppTypeDTO type : catalog.appTypes) {
            boolean own = false;
            for (int idApp : type.idApps) {
                own |= packageNames.contains(findApp(idApp).packageName);
            }
            boolean named = false;
            for (SelectionDTO selection : catalog.selections) {
                named |= selection.idAppTypes.contains(type.id);
            }
            if (own) {
                init.appTypesDTO.add(copy(type, true));
                for (int idApp : type.idApps) {
                    init.appsId.put(idApp, findApp(idApp).packageName);
                }
            } else if (named) {
                init.appTypesDTO.add(copy(type, false));
            }
        }
        return init;
    }

    private AppTypeDTO copy(AppTypeDTO type, boolean withIdApps) {
        AppTypeDTO copy = new AppTypeDTO();
        copy.id = type.id;
        copy.name = type.name;
        copy.description = type.description;
        copy.urlIcon = type.urlIcon;
        if (withIdApps) {
            copy.idApps.addAll(type.idApps);
        }
        return copy;
    }

    private AppTypeDTO findType(int id) {
        for (AppTypeDTO type : catalog.appTypes) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    private AppDTO findApp(int id) {
        for (AppDTO app : catalog.apps) {
            if (app.id == id) {
                return app;
            }
        }
        throw new IllegalStateException("catalog names no app " + id);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stub alone: the port is the first argument (8080 without one). */
    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stub on " + stub.baseUrl());
    }
}
