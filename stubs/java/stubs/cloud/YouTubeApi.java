/*
 * Stand-in for the YouTube Data API's video upload, Google's server, which cannot be had here: the
 * API client library's resumable upload of videos.insert. The program's YouTube client reaches it
 * through its address setting (prefs "Phoenix", key "youtubeUrl", set to CloudStub.youTubeUrl()).
 * An upload starts with the video's resource (title, description, privacy) for the bearer token that
 * the phone's Play services gave (stubs.playservices.TokenService), takes the file's bytes in the
 * ranges the client sends, and once all have come answers the finished video's resource with its
 * new id. It keeps each video so that a test reads what arrived (CloudStub.youTube()).
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import stubs.playservices.TokenService;

public final class YouTubeApi implements HttpHandler {
    /** Where the client library sends a video's upload, from the host's root. */
    public static final String VIDEOS = "/upload/youtube/v3/videos";
    private static final Pattern RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\d+)");

    private final String rootUrl;
    private final Map<String, Video> uploads = new HashMap<>();     // upload id -> the video coming
    private final List<Video> videos = new CopyOnWriteArrayList<>();

    /** A video as it arrived. */
    public static final class Video {
        public final String id = UUID.randomUUID().toString().substring(0, 11);
        public final String account;
        public final String title;
        public final String description;
        public final String privacy;
        final JSONObject resource;
        final long size;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Video(String account, JSONObject resource, long size) {
            this.account = account;
            this.resource = resource;
            this.size = size;
            JSONObject snippet = resource.optJSONObject("snippet");
            JSONObject status = resource.optJSONObject("status");
            title = snippet == null ? null : snippet.optString("title", null);
            description = snippet == null ? null : snippet.optString("description", null);
            privacy = status == null ? null : status.optString("privacyStatus", null);
        }

        public byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /** Answers at VIDEOS under the host's root address, https://host:port/, as the client library's is. */
    YouTubeApi(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String rootUrl() {
        return rootUrl;
    }

    /** The videos uploaded so far. */
    public List<Video> videos() {
        return videos;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            String account = TokenService.account(authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : query.get("oauth_token"));
            byte[] body = body(ex);
            if (!ex.getRequestURI().getPath().equals(VIDEOS)) {
                reply(ex, 404, error(404, "notFound", "Not Found"));
            } else if (account == null) {
                reply(ex, 401, error(401, "authError", "Invalid Credentials"));
            } else if ("POST".equals(ex.getRequestMethod()) && "resumable".equals(query.get("uploadType"))) {
                start(ex, account, body);
            } else if ("PUT".equals(ex.getRequestMethod()) && query.containsKey("upload_id")) {
                take(ex, account, query.get("upload_id"), body);
            } else {
                reply(ex, 400, error(400, "badRequest", "Only resumable uploads are taken"));
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Bad Request\"}}");
        } finally {
            ex.close();
        }
    }

    /** The upload's start: the video's resource and its file's length; the answer's Location is where its bytes go. */
    private synchronized void start(HttpExchange ex, String account, byte[] body) throws IOException, JSONException {
        Video video = new Video(account, new JSONObject(new String(body, StandardCharsets.UTF_8)),
                Long.parseLong(ex.getRequestHeaders().getFirst("X-Upload-Content-Length")));
        String id = UUID.randomUUID().toString();
        uploads.put(id, video);
        ex.getResponseHeaders().set("Location", rootUrl + VIDEOS.substring(1) + "?uploadType=resumable&upload_id=" + id);
        reply(ex, 200, "");
    }

    /** A range of the file's bytes; once all have come, the video is kept and its resource, with its id, answered. */
    private synchronized void take(HttpExchange ex, String account, String id, byte[] body) throws IOException, JSONException {
        Video video = uploads.get(id);
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (video == null || !video.account.equals(account)) {
            reply(ex, 404, error(404, "notFound", "No such upload"));
            return;
        }
        if (!range.matches() || range.group(2) != null && Long.parseLong(range.group(2)) != video.bytes.size()) {
            reply(ex, 400, error(400, "badContentRange", "Bad Content-Range"));
            return;
        }
        video.bytes.write(body);
        if (video.bytes.size() < video.size) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (video.bytes.size() - 1));
            reply(ex, 308, "");
            return;
        }
        uploads.remove(id);
        videos.add(video);
        JSONObject resource = new JSONObject(video.resource.toString()).put("kind", "youtube#video").put("id", video.id);
        JSONObject status = resource.optJSONObject("status");
        resource.put("status", (status == null ? new JSONObject() : status).put("uploadStatus", "uploaded"));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(ex, 200, resource.toString());
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    /** An error in the API's form, which the client library parses for its reason. */
    private static String error(int code, String reason, String message) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
        return new JSONObject().put("error", error).toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
