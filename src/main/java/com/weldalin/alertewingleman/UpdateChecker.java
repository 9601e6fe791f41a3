/*
 * Downloads a small JSON update manifest from one fixed HTTPS address and returns its version,
 * versionCode, APK link and notes, or throws IOException for any failure. The call blocks on the
 * network, so on Android it has to run off the main thread.
 */
package com.weldalin.alertewingleman;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateChecker {
    static final String MANIFEST_URL = "https://updates.example/api/update";

    static final class Info {
        final String version;
        final int versionCode;
        final String apkUrl;
        final String notes;
        Info(String version, int versionCode, String apkUrl, String notes) {
            this.version = version;
            this.versionCode = versionCode;
            this.apkUrl = apkUrl;
            this.notes = notes;
        }
    }

    private UpdateChecker() { }

    static Info fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        // 9-second limits on connecting and on each read.
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(9000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "AlerteWingLeman/Android");
        try {
            int status = connection.getResponseCode();
            // Any status other than 200 is rejected before the body is read.
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Manifeste indisponible");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                    // The check runs after each appended line, so the body stops shortly after
                    // 8192 chars; lines are joined without newlines, which JSON parsing tolerates.
                    if (body.length() > 8192) throw new IOException("Manifeste trop long");
                }
            }
            JSONObject manifest = new JSONObject(body.toString());
            int versionCode = manifest.getInt("versionCode");
            String version = manifest.getString("version");
            String apkUrl = manifest.getString("apkUrl");
            URI uri = URI.create(apkUrl);
            // The APK link must be https on one of two host names; a missing host gives null,
            // which fails both comparisons, and a malformed link makes URI.create throw, which the
            // catch turns into IOException.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || (!"updates.example".equalsIgnoreCase(uri.getHost())
                    && !"www.updates.example".equalsIgnoreCase(uri.getHost()))) {
                throw new IOException("Source de mise à jour refusée");
            }
            if (versionCode < 1 || version.length() > 20) throw new IOException("Version invalide");
            return new Info(version, versionCode, apkUrl, manifest.optString("notes", ""));
        } catch (Exception error) {
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Manifeste de mise à jour illisible", error);
        } finally {
            connection.disconnect();
        }
    }
}
