/*
 * Builds HTTP requests for the Instagram mobile API, its web GraphQL and page endpoints, and the
 * Google geocoding service, then turns each reply body into a JSONObject or a string. Each public
 * method assembles its URL in a StringBuilder and then hands it to a shared helper or opens its
 * own connection in the same way. The helpers are requestJson for authenticated GETs with mobile
 * headers, requestHtml and requestGraphql for browser-style GETs, postSignedRequest for
 * authenticated POSTs and postJson for the login and signup POSTs. Every URL passes through url(),
 * so one system property can redirect all hosts at once. The class keeps no session state: the
 * caller passes a User or a cookie string on each call. Failures reach the caller as a checked
 * exception, a null return or only a printed stack trace, depending on the method.
 */
package tr.net.lorlabex.instagramanalysis.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.exception.BackupException;
import tr.net.lorlabex.instagramanalysis.exception.ValidationException;
import tr.net.lorlabex.instagramanalysis.model.NameValuePair;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * There are no instance fields, only two constant log tags, so each call opens, reads and drops
 * its own connection and no call depends on an earlier one.
 */
public class InstagramApi {

    /**
     * Log tags used only by postForm: the first labels failures while reading the reply body, the
     * second failures while parsing that text as JSON.
     */
    private final static String TAG_BUFFER = "Buffer Error";
    private final static String TAG_JSON_PARSER = "JSON Parser";

    /**
     * The one setting of the hosts: the system property "instagram.base" (such as
     * http://127.0.0.1:8080) takes the place of every named host; unset, the named hosts stay.
     */
    private static URL url(String spec) throws MalformedURLException {
        String base = System.getProperty("instagram.base");
        return new URL(base == null ? spec : spec.replaceFirst("^https?://[^/]+", base));
    }

    /**
     * Sends pairList as a form-encoded POST and parses the reply as JSON. Checked I/O failures are
     * printed, read and parse failures are logged, and in those cases the method returns null
     * instead of throwing.
     */
    public JSONObject postForm(String urlStr, List<NameValuePair> pairList) {

        URL url = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {

            url = url(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx answer goes through this method's own non-200
            // branch below rather than being fetched again.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);

            // encodeForm joins the pairs exactly as given and encodes nothing, so callers must
            // pass names and values that are already URL-encoded.
            String query = encodeForm(pairList);
            OutputStream os = connection.getOutputStream();
            // getBytes() with no argument uses the platform default charset, which is UTF-8 on
            // Android.
            os.write(query.getBytes());
            os.flush();

            // getResponseCode sends the request and waits for the status line. Only 200 reads the
            // normal body; any other code reads the error stream, which HttpURLConnection returns
            // as null when there is no error body.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedReader reader = null;
        String json = "";
        try {
            // The body is decoded as ISO-8859-1 through an 8-char buffer. If inputStream is null,
            // the constructor throws, the catch logs it and json stays empty.
            reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");

            inputStream.close();
            json = sb.toString();

        } catch (Exception e) {
            Log.e(TAG_BUFFER, "Error converting result " + e.toString());
        }

        JSONObject jsonObject = null;
        try {
            // An empty or non-JSON body throws JSONException here, which is logged, and jsonObject
            // stays null for the return.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG_JSON_PARSER, "Error parsing data " + e.toString());
        }

        return jsonObject;
    }

    /**
     * cookie is a complete Cookie header value, sent as is. listType "follows" selects the following list,
     * and any other value selects followers. For example, pk "5" with a nextId of "abc" gives
     * friendships/5/following/?max_id=abc.
     */
    public JSONObject fetchFollowList(String cookie, String pk, String listType, String nextId) throws ParseException, RateLimitException {

        // build url
        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/friendships/");
        urlSB.append(pk);
        urlSB.append("/");
        // Only the exact string "follows" selects the following list. A null listType throws
        // NullPointerException here, before any request is made, and it is not mapped to
        // ParseException.
        if (listType.equals("follows")) urlSB.append("following");
        else urlSB.append("followers");
        urlSB.append("/");
        // The cursor is appended without URL encoding, so nextId must already be URL-safe.
        if (nextId != null) {
            urlSB.append("?max_id=");
            urlSB.append(nextId);
        }

        String contents = null;
        try {

            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            // Unlike requestJson, this call sends the caller's cookie string as is and a fixed
            // User-Agent, not one from AppUtils.getUserAgent.
            httpURLConnection.setRequestProperty("Cookie", cookie);
            httpURLConnection.setRequestProperty("User-Agent", "Instagram 9.2.0 Android");
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            int resp = httpURLConnection.getResponseCode();
            InputStream is = null;
            if (resp == HttpURLConnection.HTTP_OK)
                is = httpURLConnection.getInputStream();
            else
                is = httpURLConnection.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            // Each line is checked for "too many request" as it arrives. On the first hit, the
            // text so far is saved to contents and RateLimitException is thrown. The catch below
            // receives it and, because contents holds the phrase, throws a new RateLimitException.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                if (line.contains("too many request")) {
                    contents = sb.toString();
                    br.close();
                    throw new RateLimitException();
                }
            }

            br.close();

            contents = sb.toString();

            // A body that is not JSON makes the constructor throw. By then contents holds the
            // whole body, so the catch can still tell a rate-limit reply from other failures.
            return new JSONObject(sb.toString());

        } catch (Exception e) {
            e.printStackTrace();
            // contents is still null when the failure came before the body was read, for example a
            // bad URL or a failed connection, so those cases become ParseException, as does any
            // body without the rate-limit phrase.
            if (contents != null && contents.contains("too many request"))
                throw new RateLimitException();
            else
                throw new ParseException();
        }
    }

    /**
     * Requests the same users/{pk}/info/ URL as fetchUserProfile. Here, NetworkException,
     * ParseException and any other failure are only printed, and the method returns null.
     */
    public JSONObject fetchUserInfo(Context ctx, User user, String profilePk) {
        // build url
        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("users/");
        urlSB.append(profilePk);
        urlSB.append("/info/");
        try {
            return requestJson(ctx, user, urlSB);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * action "follow" maps to create and "unfollow" maps to destroy. Any other value is used
     * verbatim as the path segment. For example, action "block" with pk "123" gives
     * friendships/block/123/. An answer that the session is logged out throws ValidationException.
     */
    public JSONObject changeFriendship(Context ctx, User user, String pk, String action) throws ParseException, BackupException, ValidationException {

        // build url
        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("friendships/");
        // "follow" and "unfollow" are compared exactly; a null action throws NullPointerException
        // before the try block, outside the exception mapping below.
        if (action.equals("follow"))
            urlSB.append("create");
        else if (action.equals("unfollow"))
            urlSB.append("destroy");
        else
            urlSB.append(action);
        urlSB.append("/");
        urlSB.append(pk);
        urlSB.append("/");

        String contents = null;

        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);

            // The session cookie and user agent are built by AppUtils from user and ctx. The two
            // X-IG headers are the same fixed values that every mobile API call in this class
            // sends.
            httpURLConnection.setRequestProperty("Cookie", AppUtils.buildCookie(user));
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            // The body carries a new UUID from AppUtils, the caller's own pk, the value from
            // user.getCs() and the target pk as user_id. AppUtils.buildRequestBody then turns this
            // JSON text into the string that is written.
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("_uuid", AppUtils.generateUuid(false));
            jsonRequest.put("_uid", user.getPk());
            jsonRequest.put("_csrftoken", user.getCs());
            jsonRequest.put("user_id", pk);

            String data = AppUtils.buildRequestBody(jsonRequest.toString());

            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data.getBytes());
            os.flush();

            int responseCode = httpURLConnection.getResponseCode();
            InputStream inputStream = null;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            contents = response.toString();

            JSONObject result = new JSONObject(contents);
            // A reply that parses but that AppUtils.isLoggedOut flags becomes ValidationException.
            // The first catch rethrows it unchanged; without that catch the general one would turn
            // it into ParseException.
            if (AppUtils.isLoggedOut(result)) {
                throw new ValidationException();
            }
            return result;

        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // For every other failure, a body containing "broken" becomes BackupException. A null
            // contents, meaning the failure came before the body was read, or any other text
            // becomes ParseException.
            if (contents != null && contents.contains("broken"))
                throw new BackupException();
            else {
                throw new ParseException();
            }
        }
    }

    /**
     * Fills the like body and passes it to postSignedRequest, which does the network work and
     * turns every failure into ParseException. A JSONException while filling the body is only
     * printed, so the request still goes out with the fields put before it.
     */
    public JSONObject likeMedia(Context ctx, User user, String mediaId) throws ParseException {
        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("media/");
        urlSB.append(mediaId);
        urlSB.append("/like/");

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("_uuid", AppUtils.generateUuid(false));
            jsonRequest.put("_uid", user.getPk());
            jsonRequest.put("_csrftoken", user.getCs());
            jsonRequest.put("mediaId", mediaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postSignedRequest(ctx, urlSB.toString(), jsonRequest, user);
    }

    /**
     * Follows the same path as likeMedia, with the text under comment_text. JSONObject escapes
     * quotes and control characters in the text when body.toString() is called later.
     */
    public JSONObject commentOnMedia(Context ctx, User user, String mediaId, String text) throws ParseException {
        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("media/");
        urlSB.append(mediaId);
        urlSB.append("/comment/");

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("_uuid", AppUtils.generateUuid(false));
            jsonRequest.put("_uid", user.getPk());
            jsonRequest.put("_csrftoken", user.getCs());
            jsonRequest.put("comment_text", text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return postSignedRequest(ctx, urlSB.toString(), jsonRequest, user);
    }

    /**
     * Shared authenticated POST. It writes AppUtils.buildRequestBody(body.toString()), reads the
     * whole reply from the input stream or, for non-200, the error stream, and parses it. It does
     * not inspect the reply, so any reply that parses is returned whatever its status, and every
     * exception becomes ParseException.
     */
    public JSONObject postSignedRequest(Context ctx, String urlStr, JSONObject body, User user) throws ParseException {

        try {
            URL url = url(urlStr);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);

            httpURLConnection.setRequestProperty("Cookie", AppUtils.buildCookie(user));
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            String data = AppUtils.buildRequestBody(body.toString());

            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data.getBytes());
            os.flush();

            int responseCode = httpURLConnection.getResponseCode();
            InputStream inputStream = null;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            String contents = response.toString();

            return new JSONObject(contents);

        } catch (Exception e) {
            e.printStackTrace();
            throw new ParseException();
        }
    }

    /**
     * The endpoint depends on the message. If AppUtils.extractLinks finds any link,
     * broadcast/link/ is used with link_urls and link_text; otherwise broadcast/text/ is used with
     * text. For example, "hi" posts to broadcast/text/.
     */
    public JSONObject sendDirectMessage(Context ctx, User user, String userPk, String message) throws ParseException {

        StringBuilder sb = new StringBuilder();

        List<String> links = AppUtils.extractLinks(message);
        sb.append("https://i.instagram.com/api/v1/direct_v2/threads/broadcast/");
        sb.append(links.size() > 0 ? "link" : "text");
        sb.append("/");

        // create the post request
        try {
            URL url = url(sb.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);

            httpURLConnection.setRequestProperty("Cookie", AppUtils.buildCookie(user));
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            // The body is built by hand as a form string, not through AppUtils.buildRequestBody.
            // The recipient is wrapped in double brackets and URL-encoded, so pk "42" gives
            // recipient_users=%5B%5B42%5D%5D.
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("recipient_users=");
            bodySB.append(URLEncoder.encode("[[" + userPk + "]]", "UTF-8"));
            bodySB.append("&action=");
            bodySB.append("send_item");
            bodySB.append("&client_context=");
            bodySB.append(AppUtils.generateUuid(false));
            bodySB.append("&_csrftoken=");
            // The token from user.getCs() is appended without encoding, while the message fields
            // go through AppUtils.encodeText.
            bodySB.append(user.getCs());

            if (links.size() > 0) {
                bodySB.append("&link_urls=");
                Gson gson = new Gson();
                // Gson writes the links as a JSON array, for example ["a","b"], URL-encoded here.
                bodySB.append(AppUtils.encodeText(gson.toJson(links)));
                bodySB.append("&link_text=");
                bodySB.append(AppUtils.encodeText(message));
            } else {
                bodySB.append("&text=");
                bodySB.append(AppUtils.encodeText(message));
            }

            bodySB.append("&_uuid=");
            bodySB.append(AppUtils.generateUuid(false));

            String data = bodySB.toString();

            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data.getBytes());
            os.flush();

            // As in the other POSTs, only 200 reads the normal body. A null error stream makes the
            // reader constructor throw, and the catch turns that into ParseException.
            int responseCode = httpURLConnection.getResponseCode();
            InputStream inputStream = null;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            String contents = response.toString();

            return new JSONObject(contents);

        } catch (Exception e) {
            // Every failure becomes ParseException, including a bad URL, a failed write, a null
            // error stream and a reply that is not JSON.
            e.printStackTrace();
            throw new ParseException();
        }

    }

    /**
     * nextId is sent as max_id.
     */
    public JSONObject fetchTimeline(Context ctx, User user, String nextId) throws ParseException, NetworkException {
        // build url
        StringBuilder urlSB = new StringBuilder();
        // With no cursor, the URL ends at feed/timeline/. A cursor is appended without encoding.
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("feed/timeline/");
        if (nextId != null) {
            urlSB.append("?max_id=");
            urlSB.append(nextId);
        }
        return requestJson(ctx, user, urlSB);
    }

    /**
     * Requests the same URL as fetchUserFeedPage but through requestJson, so a failing body that
     * contains "broken" becomes NetworkException here instead of ParseException.
     */
    public JSONObject fetchUserFeed(Context ctx, User user, String pk, String nextId) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("feed/user/");
        urlSB.append(pk);
        urlSB.append("/");
        if (nextId != null) {
            urlSB.append("?max_id=");
            urlSB.append(nextId);
        }

        return requestJson(ctx, user, urlSB);
    }


    /**
     * The URL uses user.getPk(), the session's own pk, so this fetches the caller's own reel_media
     * and never another account's.
     */
    public JSONObject fetchUserReels(Context ctx, User user) throws ParseException, NetworkException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("feed/user/");
        urlSB.append(user.getPk());
        urlSB.append("/reel_media/");

        return requestJson(ctx, user, urlSB);
    }

    /**
     * Builds the GraphQL variables JSON by hand and URL-encodes it into one parameter. For
     * example, count 12, pk "7" and cursor "c" give
     * {"fetch_media_item_count":"12","id":"7","fetch_media_item_cursor":"c"}. The count is quoted
     * here, while fetchShortcodeMedia and fetchGraphqlVariable send first as a bare number.
     */
    public JSONObject fetchMediaItems(User user, String pk, Long queryId, String nextId, int count) throws ParseException {

        String graphType = "fetch_media_item_cursor";

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://www.instagram.com/graphql/query?query_id=");
        // A null queryId is appended as the text null, because StringBuilder.append does that for
        // a null Long.
        urlSB.append(queryId);
        urlSB.append("&variables=");

        StringBuilder varSb = new StringBuilder();
        varSb.append("{");
        varSb.append("\"");
        varSb.append("fetch_media_item_count");
        varSb.append("\"");
        varSb.append(":");
        varSb.append("\"");
        varSb.append(count);
        varSb.append("\"");

        varSb.append(",");
        varSb.append("\"");
        varSb.append("id");
        varSb.append("\"");
        varSb.append(":");
        varSb.append("\"");
        // pk and nextId go between quotes without JSON escaping, so they must not contain quote or
        // backslash characters.
        varSb.append(pk);
        varSb.append("\"");

        if (nextId != null) {
            varSb.append(",");
            varSb.append("\"");
            varSb.append(graphType);

            varSb.append("\"");
            varSb.append(":");
            varSb.append("\"");
            varSb.append(nextId);
            varSb.append("\"");
        }
        varSb.append("}");

        try {
            // URLEncoder turns braces, quotes, colons and commas into percent escapes so the JSON
            // fits in one query value. Every Java platform must support UTF-8, so this catch does
            // not run in practice.
            urlSB.append(URLEncoder.encode(varSb.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return requestGraphql(user, urlSB);
    }

    /**
     * Takes no cursor, so every call with the same id requests the same URL.
     */
    public JSONObject fetchMediaLikers(Context ctx, User user, String id) throws ParseException, NetworkException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("media/");
        urlSB.append(id);
        urlSB.append("/likers/");
        return requestJson(ctx, user, urlSB);
    }

    /**
     * This is the one max_id cursor in the class that is URL-encoded. If encoding threw, the URL
     * would end with an empty ?max_id= value.
     */
    public JSONObject fetchMediaComments(Context ctx, User user, String id, String nextId) throws ParseException, NetworkException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("media/");
        urlSB.append(id);
        urlSB.append("/comments/");

        if (nextId != null) {
            urlSB.append("?max_id=");
            try {
                urlSB.append(URLEncoder.encode(nextId, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return requestJson(ctx, user, urlSB);
    }

    /**
     * Sends the device's raw UTC offset in seconds, which leaves out daylight saving. For example,
     * UTC+3 gives 10800000 / 1000 = 10800.
     */
    public JSONObject searchPlaces(Context ctx, User user, String query) throws ParseException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");

        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        int offset = timeZone.getRawOffset() / 1000;

        urlSB.append("fbsearch/places/?timezone_offset=");
        urlSB.append(offset);
        urlSB.append("&count=50&query=");
        try {
            // The slash is appended after the encoded query value, inside the same try, so it is
            // left out too if encoding throws.
            urlSB.append(URLEncoder.encode(query, "UTF-8"));
            urlSB.append("/");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // NetworkException is printed and becomes a null return. ParseException from requestJson
        // still reaches the caller.
        try {
            return requestJson(ctx, user, urlSB);
        } catch (NetworkException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same raw-offset rule as searchPlaces. For example, query "sun" in UTC+1 gives
     * tags/search/?timezone_offset=3600&q=sun&count=50.
     */
    public JSONObject searchTags(Context ctx, User user, String query) throws ParseException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("tags/search/");

        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        int offset = timeZone.getRawOffset() / 1000;

        urlSB.append("?timezone_offset=");
        urlSB.append(offset);

        urlSB.append("&q=");
        try {
            urlSB.append(URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlSB.append("&count=50");

        try {
            return requestJson(ctx, user, urlSB);
        } catch (NetworkException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * rank_token always comes last, so the separator before it depends on the cursor: nextId "n"
     * gives ?max_id=n&rank_token=..., and no cursor gives ?rank_token=.... NetworkException
     * becomes null, while ParseException passes through.
     */
    public JSONObject fetchLocationFeed(Context ctx, User user, String id, String nextId) throws ParseException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");

        urlSB.append("feed/location/");
        urlSB.append(id);
        urlSB.append("/");
        if (nextId != null) {
            urlSB.append("?max_id=");
            urlSB.append(nextId);
            urlSB.append("&");
        } else {
            urlSB.append("?");
        }
        urlSB.append("rank_token=");
        urlSB.append(AppUtils.buildRankToken(user.getPk()));

        try {
            return requestJson(ctx, user, urlSB);
        } catch (NetworkException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The tag is URL-encoded into the path. NetworkException and an encoding failure are printed
     * and turn into null. ParseException is not in the multi-catch, so it reaches the caller.
     */
    public JSONObject fetchTagFeed(Context ctx, User user, String query, String nextId) throws ParseException {
        // build url
        try {
            StringBuilder urlSB = new StringBuilder();

            urlSB.append("https://i.instagram.com/api/v1/");

            urlSB.append("feed/tag/");
            urlSB.append(URLEncoder.encode(query, "UTF-8"));
            urlSB.append("/");
            if (nextId != null) {
                urlSB.append("?max_id=");
                urlSB.append(nextId);
                urlSB.append("&");
            } else {
                urlSB.append("?");
            }
            urlSB.append("rank_token=");
            urlSB.append(AppUtils.buildRankToken(user.getPk()));

            return requestJson(ctx, user, urlSB);

        } catch (NetworkException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * A plain authenticated GET through requestJson. The parsed reply is returned without any
     * status check.
     */
    public JSONObject fetchFriendshipStatus(Context ctx, User user, String pk) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");

        urlSB.append("friendships/show/");
        urlSB.append(pk);
        urlSB.append("/");

        return requestJson(ctx, user, urlSB);
    }

    /**
     * The caller gets whatever JSON the server sends, including error bodies from non-200 replies,
     * because requestJson parses the error stream too.
     */
    public JSONObject fetchMediaInfo(Context ctx, User user, String id) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("media/");
        urlSB.append(id);
        urlSB.append("/info/");

        return requestJson(ctx, user, urlSB);
    }

    /**
     * Builds the same URL as fetchUserInfo but keeps requestJson's checked exceptions instead of
     * returning null.
     */
    public JSONObject fetchUserProfile(Context ctx, User user, String pk) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");

        urlSB.append("users/");
        urlSB.append(pk);
        urlSB.append("/info/");

        return requestJson(ctx, user, urlSB);
    }

    /**
     * Without nextId, the URL has no query string. When present, the cursor is appended without
     * encoding.
     */
    public JSONObject fetchBlockedUsers(Context ctx, User user, String nextId) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("users/blocked_list/");
        if (nextId != null) {
            urlSB.append("?max_id=");
            urlSB.append(nextId);
        }

        return requestJson(ctx, user, urlSB);
    }

    /**
     * query is appended without URL encoding, unlike in searchUserSuggestions, so callers must
     * pass text that is already URL-safe.
     */
    public JSONObject searchUsers(Context ctx, User user, String query) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("users/search/?query=");
        urlSB.append(query);

        return requestJson(ctx, user, urlSB);
    }

    /**
     * The optional exclude list becomes a JSON object of bare values that is URL-encoded into
     * exclude_list. For example, entries "1" and "2" give {"users":[1, 2]}. Entries are written
     * without quotes, so they must be numbers for the object to be valid JSON.
     */
    public JSONObject searchUserSuggestions(Context ctx, User user, String query, int count, List<String> excludeList) throws ParseException, NetworkException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("users/search/?");
        // A null or empty list skips exclude_list entirely, so the query string then starts at
        // count=.
        if (excludeList != null && excludeList.size() > 0) {
            StringBuilder bldr = new StringBuilder();
            bldr.append("{");
            bldr.append("\"users\":[");
            for (int i = 0; i < excludeList.size(); i++) {
                bldr.append(excludeList.get(i));
                if (i < excludeList.size() - 1) bldr.append(", ");
            }
            bldr.append("]");

            bldr.append("}");
            try {
                urlSB.append("exclude_list=");
                urlSB.append(URLEncoder.encode(bldr.toString(), "UTF-8"));
                urlSB.append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        urlSB.append("count=");
        urlSB.append(count);
        urlSB.append("&is_typehead=true&q=");
        try {
            urlSB.append(URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlSB.append("&rank_token=");
        // rank_token is built by AppUtils from the caller's own pk, not from the search text.
        urlSB.append(AppUtils.buildRankToken(user.getPk()));

        return requestJson(ctx, user, urlSB);
    }

    /**
     * For example, shortcode "abc", count 10 and cursor "x" give the variables
     * {"shortcode":"abc","first":10,"after":"x"} before URL encoding. The reply is parsed by
     * requestGraphql.
     */
    public JSONObject fetchShortcodeMedia(User user, String shortcode, Long queryId, String nextId, int count) throws ParseException {

        String graphType = "first";

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://www.instagram.com/graphql/query?query_id=");
        urlSB.append(queryId);
        urlSB.append("&variables=");

        StringBuilder varSb = new StringBuilder();
        varSb.append("{");
        varSb.append("\"");
        varSb.append("shortcode");
        varSb.append("\"");
        varSb.append(":");
        varSb.append("\"");
        varSb.append(shortcode);
        varSb.append("\"");

        varSb.append(",");
        varSb.append("\"");
        varSb.append(graphType);
        varSb.append("\"");
        varSb.append(":");
        varSb.append(count);

        if (nextId != null) {
            varSb.append(",");
            varSb.append("\"");
            varSb.append("after");

            varSb.append("\"");
            varSb.append(":");
            varSb.append("\"");
            varSb.append(nextId);
            varSb.append("\"");
        }
        varSb.append("}");

        try {
            urlSB.append(URLEncoder.encode(varSb.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return requestGraphql(user, urlSB);
    }

    /**
     * Unlike the other GraphQL calls, this one sends id, first and after as plain query
     * parameters, not a variables JSON. For example, query id 1, pk "7", count 20 and no cursor give
     * query_id=1&id=7&first=20.
     */
    public JSONObject fetchGraphqlPage(User user, String pk, String nextId, Long queryId, int count) throws ParseException {

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://www.instagram.com/graphql/query?query_id=");
        urlSB.append(queryId);
        urlSB.append("&id=");
        urlSB.append(pk);
        urlSB.append("&first=");
        urlSB.append(count);
        if (nextId != null) {
            urlSB.append("&after=");
            // pk and nextId are appended raw, so a cursor containing characters such as = or &
            // must already be encoded.
            urlSB.append(nextId);
        }

        return requestGraphql(user, urlSB);
    }

    /**
     * Works like fetchShortcodeMedia but lets the caller choose the first key and its string
     * value. For example, vName "tag_name", vValue "sun" and count 5 with no cursor give
     * {"tag_name":"sun","first":5}.
     */
    public JSONObject fetchGraphqlVariable(User user, String vName, String vValue, Long queryId, String nextId, int count) throws ParseException {

        String graphType = "first";

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://www.instagram.com/graphql/query?query_id=");
        urlSB.append(queryId);
        urlSB.append("&variables=");

        StringBuilder varSb = new StringBuilder();
        varSb.append("{");
        varSb.append("\"");
        varSb.append(vName);
        varSb.append("\"");
        varSb.append(":");
        varSb.append("\"");
        varSb.append(vValue);
        varSb.append("\"");

        varSb.append(",");
        varSb.append("\"");
        varSb.append(graphType);
        varSb.append("\"");
        varSb.append(":");
        varSb.append(count);

        if (nextId != null) {
            varSb.append(",");
            varSb.append("\"");
            varSb.append("after");

            varSb.append("\"");
            varSb.append(":");
            varSb.append("\"");
            varSb.append(nextId);
            varSb.append("\"");
        }
        varSb.append("}");

        try {
            urlSB.append(URLEncoder.encode(varSb.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return requestGraphql(user, urlSB);
    }

    /**
     * Parses the text from requestHtml as JSON. A ParseException from requestHtml and a
     * JSONException from an HTML or empty body both end up as a new ParseException.
     */
    private JSONObject requestGraphql(User user, StringBuilder urlSB) throws ParseException {
        try {
            return new JSONObject(requestHtml(user, urlSB));
        } catch (Exception e) {
            e.printStackTrace();
            throw new ParseException();
        }
    }

    /**
     * GET with browser-style headers and the web cookie from AppUtils.buildWebCookie. It returns
     * the raw body text unparsed, which serves both the GraphQL JSON calls and the HTML page read
     * by fetchFollowRequests. Any failure becomes ParseException.
     */
    private String requestHtml(User user, StringBuilder urlSB) throws ParseException {
        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestMethod("GET");

            String cookie = AppUtils.buildWebCookie(user);

            // build headers
            httpURLConnection.setRequestProperty("Host", "www.instagram.com");
            httpURLConnection.setRequestProperty("Connection", "close");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36");
            // The Referer is the session user's own profile page. A null username gives the path
            // /null/, because string concatenation writes null as text.
            httpURLConnection.setRequestProperty("Referer", "https://www.instagram.com/" + user.getUsername() + "/");
            httpURLConnection.setRequestProperty("Cookie", cookie);

            // Non-200 replies are read from the error stream. A null stream makes the reader
            // constructor throw, which surfaces as ParseException.
            int resp = httpURLConnection.getResponseCode();
            InputStream is = null;
            if (resp == HttpURLConnection.HTTP_OK)
                is = httpURLConnection.getInputStream();
            else
                is = httpURLConnection.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks and they are not added back, so the returned text is a
            // single line.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ParseException();
        }

    }


    /**
     * Sends the same request as requestJson would for this URL, but every failure becomes
     * ParseException, with no check for "broken".
     */
    public JSONObject fetchUserFeedPage(Context ctx, User user, String pk, String nextId) throws ParseException {
        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("feed/user/");
        urlSB.append(pk);
        urlSB.append("/");
        if (nextId != null) {
            urlSB.append("?max_id=");
            urlSB.append(nextId);
        }

        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestMethod("GET");

            // build headers
            httpURLConnection.setRequestProperty("Cookie", AppUtils.buildCookie(user));
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            int resp = httpURLConnection.getResponseCode();
            InputStream is = null;
            if (resp == HttpURLConnection.HTTP_OK)
                is = httpURLConnection.getInputStream();
            else
                is = httpURLConnection.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            String contents = sb.toString();
            return new JSONObject(contents);


        } catch (Exception e) {
            e.printStackTrace();
            throw new ParseException();
        }

    }

    /**
     * Authenticated POST whose body is the raw JSON text holding only _uuid. Unlike the other
     * POSTs, it is written without AppUtils.buildRequestBody.
     */
    public JSONObject logout(Context ctx, User user) throws ParseException {

        // build url
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("https://i.instagram.com/api/v1/");

        urlSB.append("accounts/logout/");

        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);

            httpURLConnection.setRequestProperty("Cookie", AppUtils.buildCookie(user));
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("_uuid", AppUtils.generateUuid(false));

            String data = jsonRequest.toString();

            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data.getBytes());
            os.flush();

            int responseCode = httpURLConnection.getResponseCode();
            InputStream inputStream = null;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            String contents = response.toString();

            // A reply that parses is returned here. Every caught exception is printed and control
            // falls through to the throw below, so the method either returns JSON or throws
            // ParseException.
            return new JSONObject(contents);

        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new ParseException();
    }

    /**
     * Shared authenticated GET for the mobile API: cookie and user agent come from AppUtils, the
     * X-IG headers are fixed, and the body is read from the input or error stream and parsed. If
     * the body was read and contains "broken", the failure becomes NetworkException. Any other
     * failure, including one before the body was read, becomes ParseException.
     */
    private JSONObject requestJson(Context ctx, User user, StringBuilder urlSB) throws ParseException, NetworkException {
        String contents = null;

        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestMethod("GET");

            // build headers
            httpURLConnection.setRequestProperty("Cookie", AppUtils.buildCookie(user));
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("X-IG-Capabilities", "3Q==");
            httpURLConnection.setRequestProperty("X-IG-Connection-Type", "WIFI");

            int resp = httpURLConnection.getResponseCode();
            InputStream is = null;
            if (resp == HttpURLConnection.HTTP_OK)
                is = httpURLConnection.getInputStream();
            else
                is = httpURLConnection.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            contents = sb.toString();
            return new JSONObject(contents);


        } catch (Exception e) {
            e.printStackTrace();
            if (contents != null && contents.contains("broken"))
                throw new NetworkException();
            else {
                throw new ParseException();
            }
        }


    }

    /**
     * Joins pairs as name=value separated by &, with no encoding and no trailing &. For example,
     * (a,1),(b,2) gives a=1&b=2. An empty list gives an empty string, and a null list throws
     * NullPointerException.
     */
    private String encodeForm(List<NameValuePair> formFields) {

        StringBuilder sb = new StringBuilder();
        int size = formFields.size();

        for (int i = 0; i < size; i++) {
            NameValuePair pair = formFields.get(i);
            sb.append(pair.getName());
            sb.append("=");
            sb.append(pair.getValue());
            if (i < size - 1) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    /**
     * Sends a signup-type fetch_headers GET with a new GUID. It returns the value of the first
     * cookie parsed from the first Set-Cookie line that mentions csrftoken. It returns null when
     * no such line arrives or when any step throws.
     */
    public String fetchCsrfToken() {
        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        final String challenge_type = "signup";
        String guid = AppUtils.generateUuid(true);

        urlSB.append("si/fetch_headers/?challenge_type=");
        urlSB.append(challenge_type);
        urlSB.append("&guid=");
        urlSB.append(guid);

        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            // getHeaderFields sends the GET and waits for the reply. The body is never read; only
            // the cookie headers are used.
            Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
            List<String> headers = headerFields.get("Set-Cookie");

            if (headers != null) {
                for (String header : headers) {
                    if (header.contains("csrftoken")) {
                        // HttpCookie.parse can return several cookies for one header line; only
                        // the first one's value is returned.
                        List<HttpCookie> cookieList = HttpCookie.parse(header);
                        HttpCookie cookie = cookieList.get(0);
                        return cookie.getValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends a dryrun signup with the Facebook access token through postJson. That returns null on
     * failure and, when the reply's status is "ok", adds the response cookies to the returned
     * JSON.
     */
    public JSONObject facebookSignup(Context ctx, String facebookToken, String csrfToken, String phoneId, String guid, String deviceId) {
        JSONObject json = new JSONObject();
        try {
            json.put("dryrun", true);
            json.put("_csrftoken", csrfToken);
            json.put("device_id", deviceId);
            json.put("guid", guid);
            json.put("phone_id", phoneId);
            json.put("waterfall_id", AppUtils.generateUuid(false));
            json.put("fb_access_token", facebookToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("fb/facebook_signup/");

        return postJson(ctx, urlSB.toString(), json);
    }

    /**
     * _csrftoken is left out when csrfTokenStr is null, the value fetchCsrfToken returns when it
     * finds no cookie. login_attempt_count is always sent as 0.
     */
    public JSONObject login(Context ctx, String csrfTokenStr, String userName, String password, String phoneId, String guid, String deviceId) {

        JSONObject json = new JSONObject();
        try {
            if (csrfTokenStr != null)
                json.put("_csrftoken", csrfTokenStr);
            json.put("device_id", deviceId);
            json.put("guid", guid);
            json.put("phone_id", phoneId);
            json.put("username", userName);
            json.put("password", password);
            json.put("login_attempt_count", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("accounts/login/");

        return postJson(ctx, urlSB.toString(), json);
    }

    /**
     * Here _csrftoken is put even when null. JSONObject.put with a null value removes the key, so
     * a null token leaves it out, as in login.
     */
    public JSONObject twoFactorLogin(Context ctx, String csrfTokenStr, String userName, String password, String deviceId, String twoFactorIdentifier, String verificationCode) {
        JSONObject json = new JSONObject();

        try {
            json.put("verification_code", verificationCode);
            json.put("two_factor_identifier", twoFactorIdentifier);
            json.put("_csrftoken", csrfTokenStr);
            json.put("device_id", deviceId);
            json.put("username", userName);
            json.put("password", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder urlSB = new StringBuilder();
        urlSB.append("https://i.instagram.com/api/v1/");
        urlSB.append("accounts/two_factor_login/");

        return postJson(ctx, urlSB.toString(), json);
    }

    /**
     * Unauthenticated POST used by the login and signup calls. It sends no Cookie header, an
     * Accept-Language built from the locale and the AppUtils request body. On any exception it
     * prints the trace and returns what jsonResponse holds: null if parsing never succeeded, or
     * the parsed reply if a later step threw.
     */
    private JSONObject postJson(Context ctx, String urlStr, JSONObject body) {

        JSONObject jsonResponse = null;

        try {
            // create the post request
            URL url = url(urlStr);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);

            // Set our own headers: Accept, Accept-Language, Host, User-Agent, Cookie2
            httpURLConnection.setRequestProperty("Connection", "close");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            // Built from the default locale, for example en-US. A locale with no country gives a
            // trailing dash such as en-.
            httpURLConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
            httpURLConnection.setRequestProperty("Host", "i.instagram.com");
            httpURLConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(ctx));
            httpURLConnection.setRequestProperty("Cookie2", "$Version=1");

            String data = AppUtils.buildRequestBody(body.toString());

            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data.getBytes());
            os.flush();

            int responseCode = httpURLConnection.getResponseCode();
            InputStream inputStream = null;
            if (responseCode == HttpsURLConnection.HTTP_OK)
                inputStream = httpURLConnection.getInputStream();
            else
                inputStream = httpURLConnection.getErrorStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            String contents = response.toString();

            jsonResponse = new JSONObject(contents);

            // Only a reply with status "ok" gets its Set-Cookie values copied in. Other replies
            // are returned as parsed, without cookies.
            if(jsonResponse.has("status")) {
                String status = jsonResponse.getString("status");
                if(status.equals("ok")) {
                    storeCookies(jsonResponse, httpURLConnection);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return jsonResponse;
    }

    /**
     * Adds the first cookie of each Set-Cookie header to json under the cookie's own name. A later
     * header with the same name overwrites an earlier one, and a cookie named like an existing
     * reply key replaces that key. A header HttpCookie cannot parse throws, and postJson's catch
     * absorbs it.
     */
    private void storeCookies(JSONObject json, HttpURLConnection httpURLConnection) {
        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        List<String> headers = headerFields.get("Set-Cookie");

        if (headers != null) {
            for (String header : headers) {
                List<HttpCookie> cookieList = HttpCookie.parse(header);
                HttpCookie cookie = cookieList.get(0);
                try {
                    json.put(cookie.getName(), cookie.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queries the Google geocoding JSON endpoint and returns the short_name of a country
     * component, or null. The arguments arrive as lng, lat but go into latlng in lat,lng order.
     * Each match overwrites the one before, so the last country found across all results is
     * returned.
     */
    public String reverseGeocodeCountry(Double lng, Double lat) {
        StringBuilder urlSB = new StringBuilder();

        urlSB.append("http://maps.googleapis.com/maps/api/geocode/json");
        urlSB.append("?latlng=");
        urlSB.append(lat.toString());
        urlSB.append(",");
        urlSB.append(lng.toString());

        String address = null;

        try {
            URL url = url(urlSB.toString());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            int resp = httpURLConnection.getResponseCode();
            InputStream is = null;
            if (resp == HttpURLConnection.HTTP_OK)
                is = httpURLConnection.getInputStream();
            else
                is = httpURLConnection.getErrorStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                buffer.append(line);
            }
            rd.close();

            String content = buffer.toString();
            JSONObject json = new JSONObject(content);

            if(json.has("results")) {
                JSONArray results = json.getJSONArray("results");
                for (int t=0; t<results.length(); t++) {
                    JSONObject resultObj = results.getJSONObject(t);
                    if(resultObj.has("address_components")) {
                        JSONArray address_components = resultObj.getJSONArray("address_components");
                        for (int i=0; i<address_components.length(); i++) {
                            JSONObject componentObj = address_components.getJSONObject(i);
                            if(componentObj.has("short_name") && componentObj.has("types")) {
                                JSONArray types = componentObj.getJSONArray("types");
                                String typesText = types.toString();
                                // The test is a substring check on the text of the types array, so
                                // any type whose name contains "country" also matches.
                                if(typesText.contains("country")) {
                                    address = componentObj.getString("short_name");
                                }
                            }

                        }
                    }
                }
            }

            // Both return paths give address, so a failure part-way through the loops still
            // returns the last country found before it.
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * The cursor picks the mode. With a null or empty cursor, it fetches the web page and pulls
     * the embedded data out of its script. With a cursor, it asks the z-p3 host for the ?__a=1
     * JSON page. Any failure, including requestHtml's ParseException, gives null.
     */
    public JSONObject fetchFollowRequests(User user, String cursor) {
        try {
            boolean web = true;
            if (cursor != null && !cursor.isEmpty()) {
                web = false;
            }

            StringBuilder urlSB = new StringBuilder();
            if (web) {
                urlSB.append("https://www.instagram.com");
                urlSB.append("/accounts/access_tool/current_follow_requests");
            } else {
                urlSB.append("https://z-p3.www.instagram.com");
                urlSB.append("/accounts/access_tool/current_follow_requests");
                urlSB.append("?__a=1");
                urlSB.append("&cursor=");
                urlSB.append(cursor);
            }

            String resp = requestHtml(user, urlSB);

            // Only the web page needs extraction. extractSharedData can return null, and new
            // JSONObject then throws on it, which the catch turns into a null return.
            if (web && resp != null)
                resp = extractSharedData(resp);

            return new JSONObject(resp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scans script elements that have a type attribute for one holding window._sharedData,
     * entry_data and current_follow_requests, and returns the first SettingsPages entry as JSON
     * text. Only the first such script is tried: the break ends the loop even when parsing it
     * failed.
     */
    private String extractSharedData(String resp) {
        Document document = Jsoup.parse(resp);
        Elements scripts = document.select("script[type]");

        for (int i = 0; i < scripts.size(); i++) {
            Element element = scripts.get(i);
            String data = element.data();
            if (data.contains("window._sharedData") && data.contains("entry_data") && data.contains("current_follow_requests")) {
                try {
                    String sharedData = stripSharedDataPrefix(data);
                    // If stripSharedDataPrefix did not recognise the start, sharedData is empty
                    // and this throws JSONException. It is printed, and then the loop breaks.
                    JSONObject json = new JSONObject(sharedData);
                    if (json.has("entry_data")) {
                        JSONObject entryData = json.getJSONObject("entry_data");
                        if (entryData.has("SettingsPages")) {
                            JSONArray settingsPages = entryData.getJSONArray("SettingsPages");
                            if (settingsPages != null && settingsPages.length() > 0) {
                                JSONObject settings = settingsPages.getJSONObject(0);
                                return settings.toString();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
        }
        return null;
    }

    /**
     * Accepts the prefix with or without a space before =. For example, "window._sharedData =
     * {...};" becomes " {...};". Any other start gives an empty string. replace removes every
     * occurrence of the prefix, not only the leading one.
     */
    private String stripSharedDataPrefix(String data) {
        String result = "";

        if (data.startsWith("window._sharedData=")) {
            result = data.replace("window._sharedData=", "");
        } else if (data.startsWith("window._sharedData =")) {
            result = data.replace("window._sharedData =", "");
        }

        return result;
    }

}
