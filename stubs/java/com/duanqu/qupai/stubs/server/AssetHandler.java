package com.duanqu.qupai.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The asset downloads of the server stand-in ({@link StandInServer} routes GET *.zip here): fonts
 * and DIY overlay packs. It holds each resource as a folder under its root (by default
 * stubs/asset-server): GET /KIND/ID.zip answers the files of folder KIND/ID as a zip, for example
 * /font/3.zip or /paster/100101.zip; a folder it does not hold answers 404.
 */
public class AssetHandler implements HttpHandler {

    public static final String DEFAULT_ROOT = "stubs/asset-server";

    private final File _Root;

    public AssetHandler(File root) {
        _Root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("GET") || !path.endsWith(".zip")) {
                reply(exchange, 404, "text/plain; charset=utf-8",
                        ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.substring(1, path.length() - ".zip".length());
            File dir = new File(_Root, name);
            if (name.contains("..") || !dir.isDirectory()) {
                reply(exchange, 404, "text/plain; charset=utf-8",
                        ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, "application/zip", zip(dir));
        } finally {
            exchange.close();
        }
    }

    /**
     * The files of the folder, at the top of the zip.
     */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }
}
