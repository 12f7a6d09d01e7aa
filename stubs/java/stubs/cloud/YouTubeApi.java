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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.playservices.TokenService;

public final class YouTubeApi {
    /** Where the client library sends a video's upload, from the host's root. */
    public static final String VIDEOS = "/upload/youtube/v3/videos";
    private static final Pattern RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\d+)");
    private static final String JSON = "application/json; charset=UTF-8";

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

    /** Answers at VIDEOS under the host's root address, https://host:port/, as the client library's is (CloudStub's routes). */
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

    /** The account whose token the call carries, as a bearer token or the oauth_token argument; null for none the phone gave. */
    private static String account(CloudStub.Req q) {
        String authorization = q.header("Authorization");
        return TokenService.account(authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : q.query("oauth_token"));
    }

    /** The upload's start: the video's resource and its file's length; the answer's Location is where its bytes go. */
    Object start(CloudStub.Req q) throws JSONException {
        String account = account(q);
        if (account == null) {
            return error(401, "authError", "Invalid Credentials");
        }
        if (!"resumable".equals(q.query("uploadType"))) {
            return error(400, "badRequest", "Only resumable uploads are taken");
        }
        Video video = new Video(account, q.body(), Long.parseLong(q.header("X-Upload-Content-Length")));
        String id = UUID.randomUUID().toString();
        uploads.put(id, video);
        q.ex.getResponseHeaders().set("Location", rootUrl + VIDEOS.substring(1) + "?uploadType=resumable&upload_id=" + id);
        return new CloudStub.Reply(200, "", JSON);
    }

    /** A range of the file's bytes; once all have come, the video is kept and its resource, with its id, answered. */
    Object take(CloudStub.Req q) throws JSONException {
        String id = q.query("upload_id");
        Video video = id == null ? null : uploads.get(id);
        Matcher range = RANGE.matcher(String.valueOf(q.header("Content-Range")));
        String account = account(q);
        if (account == null) {
            return error(401, "authError", "Invalid Credentials");
        }
        if (video == null || !video.account.equals(account)) {
            return error(404, "notFound", "No such upload");
        }
        if (!range.matches() || range.group(2) != null && Long.parseLong(range.group(2)) != video.bytes.size()) {
            return error(400, "badContentRange", "Bad Content-Range");
        }
        video.bytes.write(q.raw, 0, q.raw.length);
        if (video.bytes.size() < video.size) {
            q.ex.getResponseHeaders().set("Range", "bytes=0-" + (video.bytes.size() - 1));
            return new CloudStub.Reply(308, "", JSON);
        }
        uploads.remove(id);
        videos.add(video);
        JSONObject resource = new JSONObject(video.resource.toString()).put("kind", "youtube#video").put("id", video.id);
        JSONObject status = resource.optJSONObject("status");
        resource.put("status", (status == null ? new JSONObject() : status).put("uploadStatus", "uploaded"));
        return new CloudStub.Reply(200, resource.toString(), JSON);
    }

    /** An error in the API's form, which the client library parses for its reason. */
    private static CloudStub.Reply error(int code, String reason, String message) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
        return new CloudStub.Reply(code, new JSONObject().put("error", error).toString(), JSON);
    }
}
