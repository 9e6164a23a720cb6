import com.evvera.qobuz.QobuzClient;

import retrofit.RetrofitError;

/**
 * Logs in to Qobuz, lists the favourite albums, artists and tracks, gets the stream URL of a track
 * in a quality, and reports the stream's start and end.
 * Arguments: appId appSecret username password trackId quality
 */
public class QobuzExample {
    public static void main(String[] args) throws Exception {
        QobuzClient client = new QobuzClient();
        client.setAppId(args[0]);
        client.setAppSecret(args[1]);
        try {
            client.login(args[2], args[3]);
        } catch (RetrofitError e) {
            System.err.println("Qobuz login failed: " + QobuzClient.extractUserError(e));
            System.exit(1);
        }

        for (QobuzClient.QobuzAlbum album : client.getFavoriteAlbums()) {
            System.out.println("album: " + album.title + " (" + album.getDate() + ")");
        }
        for (QobuzClient.QobuzArtist artist : client.getFavoriteArtists()) {
            System.out.println("artist: " + artist.name);
        }
        for (QobuzClient.QobuzTrack track : client.getFavoriteTracks()) {
            System.out.println("track: " + track.id + " " + track.title + " by " + track.getArtist());
        }

        QobuzClient.StreamUrl stream = client.getFileUrl(args[4], args[5]);
        System.out.println("stream: " + stream.url + " (" + stream.bit_depth + " bits, " + stream.sampling_rate + " kHz, sample: " + stream.sample + ")");
        System.out.println("stream start reported: " + client.reportStreamStart(args[4], stream.format_id, stream.sample));
        System.out.println("stream end reported: " + client.reportStreamEnd(args[4], stream.format_id, stream.sample, 30));
    }
}
