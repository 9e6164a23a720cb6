/*
 * Wraps the remote music API behind two Retrofit 1 proxies and offers login, paging over
 * favourites, stream URL lookup, listening reports and error-message extraction. login must
 * succeed first, because it fills the auth token, the user, device and credential ids, and the
 * streaming rights. The request interceptor, getFileUrl and the report methods all read those
 * values later. Gson maps response bodies onto the public nested classes, whose field names follow
 * the JSON keys, and each paged list arrives as a PagedRequest inside a one-field holder class.
 * The purchased-track id map is fetched lazily once per session and shared by stream URL selection
 * and streaming reports, and clearCredentials drops it with the rest of the session.
 */
package com.evvera.qobuz;

import com.evvera.common.utils.HttpProbeUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

public class QobuzClient {
    private static final Logger log = Logger.getLogger(QobuzClient.class.getName());

    public static final String DEFAULT_APP_ID = "YOUR_APP_ID";
    public static final String DEFAULT_APP_SECRET = "YOUR_APP_SECRET";

    /**
     * _appId and _appSecret start at the DEFAULT constants. isDefaultAppId compares _appId against
     * DEFAULT_APP_ID, both interceptors send _appId as X-App-Id on every request, and _appSecret
     * only enters the md5 request signatures.
     */
    private String _appId = DEFAULT_APP_ID;
    private String _appSecret = DEFAULT_APP_SECRET;

    /**
     * Base endpoint for both proxies; each interface path is appended to it.
     */
    private static final String API_URL = "https://www.qobuz.com/api.json/0.2";

    public static final String QUALITY_MP3          = "5";
    public static final String QUALITY_FLAC         = "6";
    public static final String QUALITY_FLAC_24_96   = "7";
    public static final String QUALITY_FLAC_24_192  = "27";

    public QobuzUserCredentialsParameters getUserCredentialParameters() {
        return userCredentialParameters;
    }

    public boolean isDefaultAppId() {
        return DEFAULT_APP_ID.equals(_appId);
    }

    /**
     * Any quality string other than QUALITY_MP3 counts as lossless, including values outside these
     * constants. quality must be non-null or equals throws.
     */
    public static boolean isLosslessQuality(String quality) {
        return !quality.equals(QUALITY_MP3);
    }

    /**
     * Resets session state so the next login or purchase lookup starts fresh. Nulling
     * trackPurchasesIds forces fetchTrackPurchasesOnce to refetch, while password, user, device
     * and credential ids are kept. Because username becomes null, canLogin returns false until a
     * username is set again.
     */
    public synchronized void clearCredentials() {
        username = userAuthToken = linnStatus = null;
        userCredentialParameters = null;
        trackPurchasesIds = null;
    }

    public void setLinnStatus(String linnStatus) {
        this.linnStatus = linnStatus;
        log.info("Qobuz: Linn status: " + linnStatus);
    }

    public String getLinnStatus() {
        return linnStatus;
    }
    public void setUsername(String username) {
        this.username = username;
        log.info(String.format("Qobuz: username: %s", StringUtils.isEmpty(username) ? "unset" : "set"));
    }
    public void setDeviceManufacturerId(String deviceManufacturerId) {
        this.deviceManufacturerId = deviceManufacturerId;
    }
    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public synchronized boolean hasUserAuthToken() {
        return userAuthToken != null;
    }

    /**
     * Read by the qobuz interceptor on every request; a null or empty value stops the
     * X-User-Auth-Token header from being sent.
     */
    public void setUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
        log.info("Qobuz: user auth token: " + (userAuthToken == null ? "unset" : "set"));
    }
    /**
     * Streaming rights from login. login substitutes a lossy-only instance when the response has
     * none, and getFileUrl branches on mobile_streaming.
     */
    static public class QobuzUserCredentialsParameters {
        public boolean lossy_streaming;
        public boolean lossless_streaming;
        public boolean mobile_streaming;
        public boolean hires_purchases_streaming;
        public boolean hires_streaming;
    }

    /**
     * id is copied into credentialId by login and sent as credential_id in streaming reports.
     */
    public static class QobuzUserCredentials {
        String id;
        public QobuzUserCredentialsParameters parameters;
    }

    public static class QobuzUserDevice {
        public String id;
    }

    public static class QobuzUser {
        public String id;
        public QobuzUserCredentials credential;
        public QobuzUserDevice device;
    }

    /**
     * Top-level login response: user supplies the ids and rights, and user_auth_token becomes
     * userAuthToken.
     */
    public static class Login {
        public QobuzUser user;
        public String user_auth_token;
    }

    public static class QobuzGoodie {
        public String url, original_url, name;
        public int file_format_id;
    }

    public static class QobuzGenre {
        public String id;
        public String name;
    }

    public static class QobuzLabel {
        public String id;
        public String name;
    }

    static public class QobuzImage {
        public String small, large;
    }

    static public class QobuzAlbum {
        public String id;
        public String title;
        public String description;
        public int tracks_count;
        public boolean streamable;
        public QobuzArtist artist;
        public Integer maximum_bit_depth;
        public Double maximum_sampling_rate;

        public boolean hires;
        public QobuzGenre genre;
        public QobuzImage image;
        public QobuzLabel label;
        public String released_at;
        public List<QobuzGoodie> goodies;

        /**
         * Initialised so getTracks works on a fresh album. getTracks also repairs a null left by a
         * response whose tracks key is null, so callers never get null.
         */
        private PagedRequest<QobuzTrack> tracks = new PagedRequest<>();
        public PagedRequest<QobuzTrack> getTracks() {
            if (tracks == null) {
                tracks = new PagedRequest<>();
            }
            return tracks;
        }

        /**
         * Shared by all albums; getDate clones it per call because SimpleDateFormat keeps mutable
         * state and is not thread-safe.
         */
        static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Both album art getters pass the image path through HttpProbeUtils.getUrl. They return
         * null when the image or the chosen size is missing or empty.
         */
        public String getAlbumArtUrl() {
            return image != null && !StringUtils.isEmpty(image.large) ? HttpProbeUtils.getUrl(image.large) : null;
        }

        public String getThumbnailAlbumArtUrl() {
            return image != null && !StringUtils.isEmpty(image.small) ? HttpProbeUtils.getUrl(image.small) : null;
        }
        public String getGenre() {
            return genre == null ? null : genre.name;
        }

        public String getLabel() {
            return label == null ? null : label.name;
        }

        /**
         * released_at holds seconds since the epoch as a string, and a null from parseLong yields
         * null. For example, 86400 becomes 86 400 000 ms, which formats as 1970-01-02 when the
         * default time zone is UTC.
         */
        public String getDate() {
            if (released_at == null) {
                return null;
            }
            Long timestamp = com.evvera.common.utils.StringUtils.parseLong(released_at);
            if (timestamp == null) {
                return null;
            }

            return ((SimpleDateFormat) simpleDateFormat.clone()).format(new Date(timestamp * 1000));
        }

        /**
         * Builds HTML with one anchor per goodie that has both a name and a URL, preferring
         * original_url over url. Each anchor shows the name as link text and is followed by two
         * line breaks. The plain description is appended last, and the result is null when nothing
         * was appended.
         */
        public String getAggregatedDescription() {
            StringBuilder sb = new StringBuilder();
            if (goodies != null) {
                for (QobuzGoodie goodie : goodies) {
                    String url = goodie.original_url == null ? goodie.url : goodie.original_url;
                    if (StringUtils.isEmpty(goodie.name) || StringUtils.isEmpty(url)) {
                        continue;
                    }

                    // Format id 21 relabels the link text, and the new name is written back into
                    // the goodie object, so it persists on the album.
                    if (goodie.file_format_id == 21) {
                        goodie.name = "Digital booklet";
                    }
                    sb.append(String.format("<a href=\"%s\">%s</a><br><br>", url, goodie.name));
                }
            }

            if (!StringUtils.isEmpty(description)) {
                sb.append(description);
            }

            String s = sb.toString();
            return s.isEmpty() ? null : s;
        }
    }

    public static class QobuzTrack {
        public String id;
        public String title;
        public QobuzArtist composer;
        public QobuzArtist performer;
        public String performers;
        public Integer duration;
        /**
         * Defaults to true so a track response without this key is treated as streamable.
         */
        public boolean streamable = true;
        public boolean hires;
        public QobuzAlbum album;
        public Integer track_number;
        public Integer media_number;
        public Integer maximum_bit_depth;
        public Double maximum_sampling_rate;

        public String getArtist() {
            return performer == null ? null : performer.name;
        }

        public String getAlbum() {
            return album == null ? null : album.title;
        }
    }

    public static class QobuzArtist {
        public String id;
        public String name;
        public String picture;

        /**
         * Both artist getters return the raw picture value, without the HttpProbeUtils processing
         * the album getters apply.
         */
        public String getAlbumArtUrl() {
            return picture;
        }

        public String getThumbnailAlbumArtUrl() {
            return picture;
        }
    }

    public static class QobuzPlaylist {
        public String id;
        public String name;
        public String description;
        public List<String> images300;

        /**
         * Uses the first 300-size image when present; the playlist thumbnail getter always returns
         * null.
         */
        public String getAlbumArtUrl() {
            return images300 == null || images300.isEmpty() ? null : images300.get(0);
        }
        public String getThumbnailAlbumArtUrl() {
            return null;
        }
    }

    /**
     * One page of a listing; the favourites loops use offset, limit and total to step to the next
     * page. items defaults to an immutable empty list, so a response that omits items still adds
     * nothing rather than failing.
     */
    public static class PagedRequest<T> {
        public List<T> items = Collections.emptyList();
        public int offset;
        public int limit;
        public int total;
    }

    /**
     * The private field name matches the JSON key that wraps the page. get() replaces a null page
     * with an empty one so callers always receive a PagedRequest, and the holders below follow the
     * same pattern.
     */
    public static class QobuzAlbums {
        private PagedRequest<QobuzAlbum> albums = new PagedRequest<>();

        public PagedRequest<QobuzAlbum> get() {
            if (albums == null) {
                albums = new PagedRequest<>();
            }
            return albums;
        }
    }

    public static class QobuzArtists {
        private PagedRequest<QobuzArtist> artists = new PagedRequest<>();

        public PagedRequest<QobuzArtist> get() {
            if (artists == null) {
                artists = new PagedRequest<>();
            }
            return artists;
        }
    }

    public static class QobuzTracks {
        private PagedRequest<QobuzTrack> tracks = new PagedRequest<>();

        public PagedRequest<QobuzTrack> get() {
            if (tracks == null) {
                tracks = new PagedRequest<>();
            }
            return tracks;
        }
    }

    public static class QobuzPlaylists {
        private PagedRequest<QobuzPlaylist> playlists = new PagedRequest<>();

        public PagedRequest<QobuzPlaylist> get() {
            if (playlists == null) {
                playlists = new PagedRequest<>();
            }
            return playlists;
        }
    }

    public static class QobuzGenres {
        private PagedRequest<QobuzGenre> genres = new PagedRequest<>();

        public PagedRequest<QobuzGenre> get() {
            if (genres == null) {
                genres = new PagedRequest<>();
            }
            return genres;
        }
    }

    /**
     * Requests pages starting at offset, then advances offset by the limit the server reports,
     * stopping once offset reaches total. With total 1200 and limit 500, it requests offsets 0,
     * 500 and 1000, and the resulting offset of 1500 ends the loop. A RetrofitError propagates to
     * the caller.
     */
    public List<QobuzAlbum> getFavoriteAlbums() {
        int offset = 0;
        List<QobuzAlbum> items = new ArrayList<>();
        while (true) {
            QobuzAlbums r = qobuz.getFavoriteAlbums(offset);
            items.addAll(r.albums.items);
            offset += r.albums.limit;
            if (offset >= r.albums.total) {
                break;
            }
        }
        return items;
    }

    /**
     * Same paging as getFavoriteAlbums, over favourite artists.
     */
    public List<QobuzArtist> getFavoriteArtists() {
        int offset = 0;
        List<QobuzArtist> items = new ArrayList<>();
        while (true) {
            QobuzArtists r = qobuz.getFavoriteArtists(offset);
            items.addAll(r.artists.items);
            offset += r.artists.limit;
            if (offset >= r.artists.total) {
                break;
            }
        }
        return items;
    }

    /**
     * Same paging as getFavoriteAlbums, over favourite tracks.
     */
    public List<QobuzTrack> getFavoriteTracks() {
        int offset = 0;
        List<QobuzTrack> items = new ArrayList<>();
        while (true) {
            QobuzTracks r = qobuz.getFavoriteTracks(offset);
            items.addAll(r.tracks.items);
            offset += r.tracks.limit;
            if (offset >= r.tracks.total) {
                break;
            }
        }
        return items;
    }

    /**
     * The defaults here are reapplied by getFileUrl whenever the response leaves sampling_rate or
     * bit_depth null.
     */
    public static class StreamUrl {
        public String track_id;
        public String url;
        public String format_id;
        public Float sampling_rate = 44.1f;
        public Integer bit_depth = 16;
        public boolean sample = false;
    }

    /**
     * One listening event, serialised by Gson from its fields. The user, device and credential ids
     * are copied from the client at construction, so login must have set them first. date is the
     * current time in seconds.
     */
    private class QobuzReportStreamingParams {
        String user_id = userId;
        long date = System.currentTimeMillis() / 1000;
        int duration = 0;
        boolean online = true;
        String intent = "streaming";
        boolean purchase;
        boolean sample;
        String device_id = deviceId;
        String credential_id = credentialId;

        String track_id;
        String format_id;

        boolean local = false;

        /**
         * purchase comes from the purchased-ids map, which is fetched first if this session has
         * not loaded it yet, so construction may make a network call.
         */
        QobuzReportStreamingParams(String trackId, String formatId, boolean sample) {
            track_id = trackId;
            fetchTrackPurchasesOnce();
            this.purchase = trackPurchasesIds.containsKey(trackId);
            this.format_id = formatId;
            this.sample = sample;
        }

        /**
         * Only end reports carry a duration; start events keep 0.
         */
        QobuzReportStreamingParams(String trackId, String formatId, boolean sample, int duration) {
            this(trackId, formatId, sample);
            this.duration = duration;
        }

        public String toEvents() {
            // a JSON array holding this single event
            return String.format("[%s]", new Gson().toJson(this));
        }
    }

    /**
     * Refuses to report without a deviceId, which only login sets. Because the event is built
     * inside the try, a RetrofitError from the purchase lookup is also caught and returned as
     * false.
     */
    public boolean reportStreamStart(String trackId, String formatId, boolean sample) {
        if (deviceId == null) {
            log.warning("Qobuz: reportStreamStart: no device id, not reporting");
            return false;
        }

        log.info(String.format("Qobuz: reportStreamStart: trackId: %s, formatId: %s, sample: %s", trackId, formatId, sample));
        try {
            qobuz.reportStreamingStart(new QobuzReportStreamingParams(trackId, formatId, sample).toEvents(), Collections.emptyList());
            return true;
        } catch (RetrofitError e) {
            log.warning("Qobuz: reportStreamStart failed: " + e);
            return false;
        }
    }

    public boolean reportStreamEnd(String trackId, String formatId, boolean sample, int duration) {
        if (deviceId == null) {
            log.warning("Qobuz: reportStreamEnd: no device id, not reporting");
            return false;
        }

        // Only positive durations are reported; zero or a negative value returns false without a
        // request.
        if (duration <= 0) {
            log.warning("Qobuz: reportStreamEnd: invalid duration, not reporting");
            return false;
        }

        log.info(String.format(Locale.ROOT, "Qobuz: reportStreamEnd: trackId: %s, formatId: %s, sample: %s, duration: %d", trackId, formatId, sample, duration));
        try {
            qobuz.reportStreamingEnd(new QobuzReportStreamingParams(trackId, formatId, sample, duration).toEvents(), Collections.emptyList());
            return true;
        } catch (RetrofitError e) {
            log.warning("Qobuz: reportStreamEnd failed: " + e);
            return false;
        }
    }

    /**
     * Lazy cache in which null means not yet fetched this session. Only non-empty ids are stored,
     * all mapped to true, so containsKey is the membership test. A failed request throws before
     * the map is assigned, so the next call retries.
     */
    private void fetchTrackPurchasesOnce() {
        if (trackPurchasesIds != null) {
            return;
        }

        QobuzTracks rsp = qobuz.getUserTrackPurchasesIds();
        trackPurchasesIds = new HashMap<>();
        for (QobuzTrack track : rsp.get().items) {
            if (StringUtils.isEmpty(track.id)) {
                continue;
            }
            trackPurchasesIds.put(track.id, true);
        }
    }

    /**
     * Needs a prior successful login, since userCredentialParameters is dereferenced first.
     * Without mobile streaming, a track missing from the purchased set is first tried through
     * getFileExtractUrl, which sends no user token. Purchased tracks, mobile-streaming accounts
     * and a null extract result fall back to the signed qobuz call with format_id.
     */
    public StreamUrl getFileUrl(String trackId, String formatId) throws IOException {
        StreamUrl streamUrl = null;
        if (!userCredentialParameters.mobile_streaming) {
            fetchTrackPurchasesOnce();
            if (!trackPurchasesIds.containsKey(trackId)) {
                streamUrl = getFileExtractUrl(trackId);
            }
        }
        if (streamUrl == null) {
            long timestamp = System.currentTimeMillis() / 1000;
            // The signature is the md5 of the method prefix, the format_id and track_id names with
            // their values, the timestamp and the app secret. For formatId 6, trackId 123 and
            // timestamp 1000, the input is trackgetFileUrlformat_id6track_id1231000 followed by
            // the secret.
            String sig = com.evvera.common.utils.StringUtils.md5(String.format("trackgetFileUrlformat_id%strack_id%s%s%s",
                    formatId, trackId, timestamp, _appSecret));
            streamUrl = qobuz.getFileUrl(trackId, timestamp, sig, formatId);
        }

        // The response may leave these null; the 44.1 and 16 defaults give callers non-null
        // values.
        if (streamUrl.sampling_rate == null) {
            streamUrl.sampling_rate = 44.1f;
        }

        if (streamUrl.bit_depth == null) {
            streamUrl.bit_depth = 16;
        }
        return streamUrl;
    }

    private StreamUrl getFileExtractUrl(String trackId) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        // Same signature scheme without format_id. For trackId 123 and timestamp 1000, the input
        // is trackgetFileUrltrack_id1231000 followed by the secret.
        String sig = com.evvera.common.utils.StringUtils.md5(String.format("trackgetFileUrltrack_id%s%s%s",
                trackId, timestamp, _appSecret));
        return qobuz2.getFileExtractUrl(trackId, timestamp, sig);
    }

    /**
     * Reuses the stored username and password; canLogin reports whether both are present.
     */
    public void login() throws QobuzNoStreamingRights {
        login(username, password);
    }

    public static class QobuzNoStreamingRights extends Exception {
        public QobuzNoStreamingRights(String message) {
            super(message);
        }
    }

    /**
     * A missing user or credential throws a RuntimeException before any state changes, and a
     * missing parameters block becomes a lossy-only rights set. The no-rights check runs after
     * userCredentialParameters is replaced but before the token and ids are stored, so a refused
     * account keeps the previous token. Retrofit errors from the request propagate unchanged.
     */
    public synchronized void login(String login, String password) throws QobuzNoStreamingRights {
        Login r = qobuz.login(login, password, deviceManufacturerId);

        // play safe
        if (r.user == null || r.user.credential == null) {
            throw new RuntimeException("could not get user credential parameters");
        }

        if (r.user.credential.parameters == null) {
            userCredentialParameters = new QobuzUserCredentialsParameters();
            userCredentialParameters.lossless_streaming = false;
            userCredentialParameters.lossy_streaming = true;
            userCredentialParameters.mobile_streaming = false;
            userCredentialParameters.hires_purchases_streaming = false;
            userCredentialParameters.hires_streaming = false;
        } else {
            userCredentialParameters = r.user.credential.parameters;
        }

        if (!userCredentialParameters.lossless_streaming && !userCredentialParameters.lossy_streaming) {
            throw new QobuzNoStreamingRights("Your Qobuz account does not allow lossy nor lossless streaming");
        }

        userAuthToken = r.user_auth_token;
        userId = r.user.id;
        username = login;
        this.password = password;
        // deviceId is only overwritten when the response carries a device, so an earlier value
        // survives; the report methods refuse to run while it is null.
        if (r.user.device != null) {
            deviceId = r.user.device.id;
        }
        credentialId = r.user.credential.id;

        // Logs only whether the token is set, never its value.
        log.info(String.format(Locale.ROOT, "Qobuz login: device id: %s, username: %s, user id: %s, userAuthToken: %s, lossless: %s, lossy: %s, hires streaming: %s, hires purchases streaming: %s, mobile: %s",
                deviceId, login, userId, userAuthToken == null ? "unset" : "set",
                userCredentialParameters.lossless_streaming,
                userCredentialParameters.lossy_streaming,
                userCredentialParameters.hires_streaming,
                userCredentialParameters.hires_purchases_streaming,
                userCredentialParameters.mobile_streaming
        ));
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public void setAppId(String appId) {
        this._appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this._appSecret = appSecret;
    }

    public String getAppId() {
        return _appId;
    }

    /**
     * The interceptor reads _appId and userAuthToken at the moment of each request. setAppId and
     * login therefore affect later calls without rebuilding the proxy, and the token header is
     * left out while the token is null or empty.
     */
    public Qobuz qobuz = new RestAdapter.Builder()
            .setEndpoint(API_URL)
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("X-App-Id", _appId);
                    if (!StringUtils.isEmpty(userAuthToken)) {
                        request.addHeader("X-User-Auth-Token", userAuthToken);
                    }
                }
            })
            .build().create(Qobuz.class);

    /**
     * Same endpoint but never sends the user token; only getFileExtractUrl uses it.
     */
    public Qobuz2 qobuz2 = new RestAdapter.Builder()
            .setEndpoint(API_URL)
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("X-App-Id", _appId);
                }
            })
            .build().create(Qobuz2.class);

    /**
     * Session state written by login and the setters, and read by the interceptor, the reports and
     * getFileUrl. A null trackPurchasesIds means the purchase list has not been fetched yet.
     */
    String userId;
    String username, password, credentialId, deviceManufacturerId, deviceId, userAuthToken, linnStatus;
    QobuzUserCredentialsParameters userCredentialParameters;
    Map<String, Boolean> trackPurchasesIds;

    /**
     * Same path as Qobuz.getFileUrl but without format_id, so its signature is computed over
     * track_id alone.
     */
    public interface Qobuz2 {
        @GET("/track/getFileUrl")
        QobuzClient.StreamUrl getFileExtractUrl(
                @Query("track_id") String trackId,
                @Query("request_ts") long requestTs,
                @Query("request_sig") String requestSignature);
    }

    /**
     * Paths carrying limit=500 fix the page size in the query. Only the favourites calls take an
     * offset, and their loops step by the limit echoed in each response.
     */
    public interface Qobuz {
        @GET("/user/login")
        Login login(@Query("username") String username,
                    @Query("password") String password,
                    @Query("device_manufacturer_id") String deviceManufacturerId);

        @GET("/favorite/getUserFavorites?type=albums&limit=500")
        QobuzAlbums getFavoriteAlbums(@Query("offset") int offset);

        @GET("/favorite/getUserFavorites?type=artists&limit=500")
        QobuzArtists getFavoriteArtists(@Query("offset") int offset);

        @GET("/favorite/getUserFavorites?type=tracks&limit=500")
        QobuzTracks getFavoriteTracks(@Query("offset") int offset);

        /**
         * Create and delete share one path each; the query parameter name decides whether an
         * album, artist or track id is meant.
         */
        @GET("/favorite/create")
        Void addFavoriteAlbum(@Query("album_ids") String albumId);

        @GET("/favorite/delete")
        Void deleteFavoriteAlbum(@Query("album_ids") String albumId);

        @GET("/favorite/create")
        Void addFavoriteArtist(@Query("artist_ids") String artistId);

        @GET("/favorite/delete")
        Void deleteFavoriteArtist(@Query("artist_ids") String artistId);

        @GET("/favorite/create")
        Void addFavoriteTrack(@Query("track_ids") String trackId);

        @GET("/favorite/delete")
        Void deleteFavoriteTrack(@Query("track_ids") String trackId);

        @GET("/playlist/getUserPlaylists?limit=500")
        QobuzPlaylists getUserPlaylists();

        @GET("/playlist/get?extra=tracks&limit=500")
        QobuzTracks getPlaylistTracks(@Query("playlist_id") String playlistId);

        @GET("/playlist/getFeatured?limit=500")
        QobuzPlaylists getFeaturedPlaylists(@Query("genre_id") String genreId, @Query("type") String type);

        @GET("/album/get")
        QobuzAlbum getAlbum(@Query("album_id") String albumId);

        @GET("/album/getFeatured?limit=500")
        QobuzAlbums getFeaturedAlbums(@Query("genre_id") String genreId, @Query("type") String type);

        @GET("/track/get")
        QobuzTrack getTrack(@Query("track_id") String trackId);

        @GET("/track/getFileUrl")
        QobuzClient.StreamUrl getFileUrl(
                @Query("track_id") String trackId,
                @Query("request_ts") long requestTs,
                @Query("request_sig") String requestSignature,
                @Query("format_id") String formatId);

        /**
         * events carries the bracketed JSON array from toEvents; callers pass an empty list as the
         * body.
         */
        @POST("/track/reportStreamingStart")
        Void reportStreamingStart(@Query("events") String events, @Body List body);

        @POST("/track/reportStreamingEnd")
        Void reportStreamingEnd(@Query("events") String events, @Body List body);

        @GET("/artist/get?extra=albums&limit=500")
        QobuzAlbums getArtistAlbums(@Query("artist_id") String artistId);

        @GET("/artist/getSimilarArtists")
        QobuzArtists getArtistSimilar(@Query("artist_id") String artistId);

        /**
         * Both purchase listings share one path; the holder type decides whether the albums or the
         * tracks key is read.
         */
        @GET("/purchase/getUserPurchases?limit=500")
        QobuzAlbums getUserAlbumPurchases();

        @GET("/purchase/getUserPurchases?limit=500")
        QobuzTracks getUserTrackPurchases();

        @GET("/purchase/getUserPurchasesIds")
        QobuzTracks getUserTrackPurchasesIds();

        @GET("/genre/list")
        QobuzGenres getGenres();

        @GET("/album/search?limit=100")
        QobuzAlbums searchAlbums(@Query("query") String query);

        @GET("/artist/search?limit=100")
        QobuzArtists searchArtists(@Query("query") String query);

        @GET("/track/search?limit=100")
        QobuzTracks searchTracks(@Query("query") String query);
    }


    public static class QobuzRestError {
        public String message;
    }

    /**
     * Parses a JSON error body and returns its message, which is null when the key is absent.
     * Malformed JSON is logged and the raw string is returned instead.
     */
    static public String extractUserError(String json) {
        try {
            return new Gson().fromJson(json, QobuzRestError.class).message;
        } catch (JsonSyntaxException e) {
            log.warning("bad JSON: " + e);
        }
        return json;
    }

    public static String extractUserError(RetrofitError e) {
        return extractUserError(e, false);
    }

    /**
     * For HTTP errors, it either returns the raw body bytes as a string in the platform charset or
     * parses the body for its message. Any RuntimeException there, such as a body that is not a
     * TypedByteArray, is swallowed and the fallbacks apply. NETWORK errors become, for example,
     * Network problem: timeout. Other kinds, or a null message, fall back to getMessage and then
     * toString.
     */
    public static String extractUserError(RetrofitError e, boolean useRawBody) {
        String error = null;

        switch (e.getKind()) {
            case HTTP:
                try {
                    if (useRawBody) {
                        if (e.getResponse() != null && e.getResponse().getBody() != null) {
                            TypedByteArray body = (TypedByteArray) e.getResponse().getBody();
                            return new String(body.getBytes());
                        }
                    } else {
                        QobuzRestError rsp = (QobuzRestError) e.getBodyAs(QobuzRestError.class);
                        if (rsp != null) {
                            error = rsp.message;
                        }
                    }
                } catch (RuntimeException ignored) {
                }
                break;

            case NETWORK:
                error = "Network problem";
                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    error += ": " + e.getCause().getMessage();
                }
                break;
        }

        if (error == null) {
            error = e.getMessage();
        }

        if (error == null) {
            error = e.toString();
        }

        return error;
    }

    /**
     * Exact, case-sensitive match against nine uppercase codes, so fr or null gives false.
     */
    public boolean isAvailableForCountryCode(String countryCode) {
        List<String> availableCountryCodes = Arrays.asList("FR", "DE", "GB", "CH", "BE", "NL", "LU", "AT", "IE");
        return availableCountryCodes.contains(countryCode);
    }

    /**
     * True only when both username and password are non-null; clearCredentials nulls username, so
     * this turns false after a clear.
     */
    public synchronized boolean canLogin() {
        return username != null && password != null;
    }
}
