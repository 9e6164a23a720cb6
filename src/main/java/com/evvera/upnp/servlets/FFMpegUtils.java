/*
 * Runs the ffmpeg and ffprobe executables as child processes and turns what they print into
 * strings, byte counts or FFProbeInfo objects. runFFMPEG copies a process's standard output into a
 * caller's stream while a ProcessOutputCollector task on a shared cached thread pool collects
 * output that is read only for error messages. getCachedFFProbeInfo serialises probes per uri and
 * extension, calls getFFProbeInfo (LPCM header probe, then local ffprobe, then cloud), and caches
 * each result for a limited time. After shutdown, getExecutorService throws, so calls that need
 * the pool fail with IOException.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.FlagSetUtils;
import com.evvera.common.utils.HttpProbeUtils;
import com.evvera.common.utils.MessageLogger;
import com.evvera.common.utils.ProcessOutputCollector;
import com.evvera.common.utils.StringUtils;
import com.evvera.upnp.common.FFProbeInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.eclipse.jetty.io.EofException;
import org.springframework.util.MimeType;

public class FFMpegUtils {
	private static final Logger log = Logger.getLogger(FFMpegUtils.class.getName());

	/**
	 * Returns a message instead of throwing when Config.INSTANCE is null, because runFFMPEG and
	 * createFFMpegProcessBuilder dereference it; otherwise runs exePath with "-version" and
	 * decodes the captured output as UTF-8.
	 */
	public static String getFFmpegVersionString(String exePath) throws IOException {
		if (Config.INSTANCE == null) {
			return "cannor run FFmpeg: Config.INSTANCE is null";
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			runFFMPEG(Arrays.asList(exePath, "-version"), os);
			return os.toString("UTF-8"); 
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

    public static String getFFmpegTextOuput(String arg) throws IOException {
        return getFFmpegTextOuput(Arrays.asList(arg));
    }

    /**
     *
     * @param args arguments to "ffmpeg"
     * @return a String of the written response.
     * @throws IOException exception on FFmpeg error
     */
    public static String getFFmpegTextOuput(List<String> args) throws IOException {
        // Copies the list because the caller's list may be fixed-size (the one-argument overload
        // passes Arrays.asList), and add(0, ...) on such a list throws
        // UnsupportedOperationException.
        List<String> sizeCmd = new ArrayList<String>(args);
        // A bare name; createFFMpegProcessBuilder replaces it with a path under the configured
        // ffmpeg directory.
        sizeCmd.add(0, "ffmpeg");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            runFFMPEG(sizeCmd, os);
            return os.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(os);
        }
    }


    /**
     * Keyed by the same "uri_extension" string as the lock map; each value carries its own expiry
     * time.
     */
    private static Map<String, ExpiringValue<FFProbeInfo>> probeInfoCache = new ConcurrentHashMap<String, ExpiringValue<FFProbeInfo>>();
	/**
	 * Maps a key to the monitor object that getCachedFFProbeInfo synchronises on; the Integer
	 * values matter only as object identities.
	 */
	private static Map<String, Integer> probeInfoLock = new ConcurrentHashMap<String, Integer>();

	
	private static boolean isShutdown;
	
	private static ExecutorService _executorService;

	/**
	 * Permanent: isShutdown is never reset, so after this call every probe or ffmpeg run throws.
	 * shutdownNow interrupts running output collectors.
	 */
	public static synchronized void shutdown() {
		if (_executorService != null) {
			_executorService.shutdownNow();
			_executorService = null;
		}
		probeInfoCache.clear();
		probeInfoLock.clear();
		isShutdown = true;
	}
	
	/**
	 * Synchronised on the class like shutdown, so a pool cannot be created after shutdown has
	 * cleared it.
	 */
	private static synchronized ExecutorService getExecutorService() throws IOException {
		if (isShutdown)
		 throw new IOException("FFmpegUtils is shutdown");
		
		if (_executorService == null) {
			_executorService = Executors.newCachedThreadPool(new BasicThreadFactory.Builder().namingPattern("FFmpegUtils-%d").build());
		}
		return _executorService;
	}

	
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	
	/**
	 * Signals a non-zero exit code; it extends IOException so existing IOException handlers still
	 * catch it.
	 */
	public static class FfmpegExecRetCodeException extends IOException {
		FfmpegExecRetCodeException(String msg) {
			super(msg);
		}
	}
	
	public static long runFFMPEG(List<String> cmd, OutputStream os) throws IOException {
		return runFFMPEG(cmd, os, 0, 0);
	}
	
	/**
	 * timeoutMS is a delay before reading starts, not a limit on run time, and bytesToSkip
	 * discards leading output bytes. Returns the number of bytes passed to os (os may be null to
	 * only count), or -1 when a Jetty EofException ends the run. Example: 10000 output bytes with
	 * bytesToSkip 1000 fully skipped return 9000.
	 */
	public static long runFFMPEG(List<String> cmd, OutputStream os, int timeoutMS, long bytesToSkip) throws IOException {
		MessageLogger messageLogger = new MessageLogger();
		
		ProcessBuilder   pb = createFFMpegProcessBuilder(cmd);		
		Process p = pb.start();
		
		String cmdString = StringUtils.join(cmd, " ");
		if (Config.INSTANCE.isVerboseFFMpegRun())
			log.info("ffmpeg process started: " + cmdString);
		
		// Runs alongside the read loop below; its collected text is used only when the run fails.
		Future<String> f = getExecutorService().submit(new ProcessOutputCollector(p));

		long nTotalRead = 0;
		try {
			if (timeoutMS > 0) {
				log.warning(String.format(Locale.ROOT, "runFFMPEG: waiting %dms before reading input", timeoutMS));											
				Thread.sleep(timeoutMS);
			}
			if (bytesToSkip > 0) {
				long skipped = IOUtils.skip(p.getInputStream(), bytesToSkip);
				log.warning(String.format(Locale.ROOT, "runFFMPEG: skipping %d leading bytes in input", skipped));											
			}
			
			byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];
			
			int nRead;
			 
			// Reads 4096 bytes at a time until end of stream, which comes when the process closes
			// its output.
			while (-1 != (nRead = p.getInputStream().read(buffer))) {
				if (os != null)
					os.write(buffer, 0, nRead);
				nTotalRead += nRead;
			}
			
			// Waiting only after end of stream gives the exit code of a process that has already
			// finished writing.
			int exitCode = p.waitFor();
			 
			if (exitCode == 0) {
				if (Config.INSTANCE.isVerboseFFMpegRun())
					messageLogger.log("runFFMPEG: finished ffmpeg process");
				return nTotalRead;
			}
			 
			String msg = String.format(Locale.ROOT, "runFFMPEG: ffmpeg error exit code=%d\n%s", exitCode, getFfmpegOutput(f));
			log.warning(msg);
			throw new FfmpegExecRetCodeException(msg);
		} catch (EofException e) {
			log.info(String.format("runFFMPEG: finished ffmpeg process (aborted): %s", cmdString));
		} catch (IOException e) {
			log.warning(String.format("runFFMPEG: error while running ffmpeg process: %s: %s", cmdString, e)); 
			// Logging the collected output may be interrupted; either way the original exception
			// is rethrown, with the interrupt flag restored in the second case.
			try {
				logFfmpegOutput(f);
				throw e;
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				throw e;
			}
		} catch (InterruptedException e) {
			// this should only happen if someone did call interrupt() on the thread running this method
			log.warning("runFFMPEG: ffmpeg interrupted");
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("ffmpeg interrupted");
		} finally {
			if (Config.INSTANCE.isVerboseFFMpegRun())
				log.info(String.format(Locale.ROOT, "runFFMPEG: written %d bytes", nTotalRead));				
			// Runs on every path, including success, so no ffmpeg process or stream outlives the
			// call.
			p.destroy();
			IOUtils.closeQuietly(p.getInputStream());
			IOUtils.closeQuietly(p.getOutputStream());
			IOUtils.closeQuietly(p.getErrorStream());
		}

		// Reached only after the EofException branch.
		return -1;
	}	

	/**
	 * Gets the FFProbeInfo information from the url.
	 *
	 * @param url
	 *            the url
	 * @param ext
	 *            extension, needed to bypass probing if it is known to fail on unseekable streams
	 * @param timeoutMS
	 *            the timeout in ms
	 * @return the FFProbeInfo
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static FFProbeInfo getFFProbeInfoLocal(String url, String ext, int timeoutMS) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.addAll(Arrays.asList("ffprobe", "-show_format", "-show_streams"));
		
		// Formats for which ffprobe fails on unseekable input; only these get an HTTP seekability
		// check, and for any other extension (or null) seekable stays false.
		List<String> ffprobeFailOnUnseekable = Arrays.asList("mp4", "m4v", "m4a", "dff", "dsf", "mpc", "ogg", "opus", "oga",  "ogv",  "ape");
		Boolean seekable = false;
		boolean seekableByProbe = false;
		
		if (ffprobeFailOnUnseekable.contains(ext)) {
			seekable = HttpProbeUtils.isSeekable(Config.INSTANCE.getHttpClient(), url, timeoutMS);
			if (!seekable) {	
				// m4a and ogg get a second check by probing the stream; other listed formats fail
				// as soon as the plain check says unseekable.
				if (Arrays.asList("m4a", "ogg").contains(ext)) {
					seekableByProbe = HttpProbeUtils.isSeekableByProbe(Config.INSTANCE.getHttpClient(), url, timeoutMS);
				}			
				if (!seekableByProbe) // not probing unseekable stream for this format
					throw new IOException("not probing unseekable stream for this format: " + ext);
			}
		}
		// ffprobe needs to be informed when the local URL is unseekable
		cmd.add("-seekable");
		// Example: an mp4 URL on a server that is seekable gives "-seekable 1"; an mp3 URL always
		// gives "-seekable 0" because it is never checked.
		cmd.add(seekable ? "1" : "0");
		
		cmd.add(url);
		
		ProcessBuilder pb;
		pb = createFFMpegProcessBuilder(cmd);		
		final Process p = pb.start();
		log.info(String.format(Locale.ROOT, "ffprobe process started, timeout: %d ms: %s", timeoutMS,  StringUtils.join(cmd, " ")));

		ProcessOutputCollector processOutputCollector = new ProcessOutputCollector(p);
		Future<String> f = getExecutorService().submit(processOutputCollector);

		// A new single-thread scheduler per call, used only to destroy the process once timeoutMS
		// elapses.
		ScheduledExecutorService killScheduler = Executors.newSingleThreadScheduledExecutor(
                new BasicThreadFactory.Builder()
                        .namingPattern("getFFProbeInfoLocal-KillProcess")
                        .build());
		
		ScheduledFuture<?> sf = killScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				p.destroy();
				log.warning("force killed unresponding ffprobe process");
			}
			
		}, timeoutMS, TimeUnit.MILLISECONDS);
		
		// After shutdown, the already scheduled kill still runs by the default policy; the thread
		// ends once that task runs or is cancelled in the finally block.
		killScheduler.shutdown();

		
		String out;
		try {
			// Reads all standard output into memory; if the kill task destroys the process, the
			// stream ends early and waitFor yields a non-zero code, so a timeout surfaces as an
			// IOException.
			out = new String(IOUtils.toByteArray(p.getInputStream()), "UTF-8");
		
			int exitCode = p.waitFor();
			if (exitCode != 0) {
				String msg = String.format(Locale.ROOT, "ffprobe error exit code=%d", exitCode);
				log.warning(msg);
				logFfmpegOutput(f);
				throw new IOException(msg);
			}
	
			log.info("ffprobe finished");
			return new FFProbeInfo(url, out, seekable, seekableByProbe);
	
		} catch (InterruptedException e) {
			// this should only happen if someone did call interrupt() on the thread running this method
			throw new InterruptedIOException("ffprobe interrupted");
		} finally {
			// Cancelling stops a pending kill from firing on a later, unrelated moment after a
			// finished probe.
			sf.cancel(true);
			p.destroy();
			IOUtils.closeQuietly(p.getInputStream());
			IOUtils.closeQuietly(p.getOutputStream());
			IOUtils.closeQuietly(p.getErrorStream());
		}
	}
	            

	/**
	 * Fallback cache lifetime of 30 minutes when the probed duration is zero or negative.
	 */
	private static final int PROBE_INFO_CACHE_EXPIRATION_SEC = 1800;

	public static FFProbeInfo getCachedFFProbeInfo(String uri, String extension, boolean allowFFprobeInCloud) throws IOException {
		
		String lockName = String.format("%s_%s", uri, extension);
		
		try {
			Integer lockObj;
			// Synchronising on the map makes the get-then-put atomic, so concurrent callers with
			// the same key receive the same lock object.
			synchronized (probeInfoLock) { // temporary lock to get lock object
				lockObj = probeInfoLock.get(lockName);
				if (lockObj == null) {
					// A new Integer instance, unlike Integer.valueOf(0), which returns one shared
					// cached object that would make every key wait on the same monitor.
					lockObj = new Integer(0); 
					probeInfoLock.put(lockName, lockObj);
				}
			}
				
			synchronized (lockObj) {
				// purge expired entries
				for (Map.Entry<String, ExpiringValue<FFProbeInfo>> entry : probeInfoCache.entrySet()) {
					if (entry.getValue().isExpired()) {
						probeInfoCache.remove(entry.getKey());
						log.info(String.format("removed expired cached probe info for %s", entry.getKey()));
					}
				}
				
				ExpiringValue<FFProbeInfo> res = probeInfoCache.get(lockName);
				if (res == null) {
					FFProbeInfo probeInfo = getFFProbeInfo(uri, extension, allowFFprobeInCloud);
					// The cast truncates the duration, and the entry lives as long as the media
					// plays: 245.7 s gives 245 s, stored as 245000 ms.
					int sec = (int) probeInfo.getFormat().duration;
					if (sec <= 0)
						sec = PROBE_INFO_CACHE_EXPIRATION_SEC;
					res = new ExpiringValue<FFProbeInfo>(probeInfo, sec*1000);
					probeInfoCache.put(lockName, res);
					log.info(String.format(Locale.ROOT, "added cached probe info for %s, expires in %d seconds", lockName, sec));
				} else {
					log.info(String.format("using cached probe info for %s", lockName));
				}
				return res.getValue();
			}
		} finally {
			// Removes the key's lock entry whenever the call returns or throws, so the lock map
			// does not grow with every key probed.
			probeInfoLock.remove(lockName);
		}
	}

	public static final String FFMPEG_REPLAYGAIN_DROP = "drop";
	public static final String FFMPEG_REPLAYGAIN_TRACK = "track";
	public static final String FFMPEG_REPLAYGAIN_ALBUM = "album";	
	
	/**
	 * Builds raw-input arguments for ffmpeg when the URL's Content-Type is compatible with
	 * audio/L16, and returns an empty list otherwise or when Spring rejects the type as invalid.
	 * Example: "audio/L16;rate=48000;channels=1" gives -f s16be -ar 48000 -ac 1.
	 */
	public static List<String> getFFmpegL16InputArgs(String uri) throws IOException {
		List<String> l16Args = new ArrayList<String>();

		String contentType = HttpProbeUtils.getContentType(Config.INSTANCE.getHttpClient(), uri);
		
		try {
			MimeType contentTypeObj = MimeType.valueOf(contentType);
			if (contentTypeObj.isCompatibleWith(MimeType.valueOf("audio/L16"))) {
				String rate = contentTypeObj.getParameters().get("rate");
				if (rate == null) {
					rate = "44100";
					log.warning("no rate parameter for audio/L16, using 44100");
				}
				
				String channels = contentTypeObj.getParameters().get("channels");
				if (channels == null) {
					channels = "2";
					log.warning("no channels parameter for audio/L16, using 2");
				}
				
				l16Args.addAll(Arrays.asList("-f", "s16be", "-ar", rate, "-ac", channels));
			}			
		} catch (IllegalArgumentException e) {
			log.warning(String.format("invalid mime-type: %s: %s", contentType, e));
		}
		
		return l16Args;
	}	
	
	public static final String RESAMPLE_HIGH_QUALITY = "20";
	public static final String RESAMPLE_VERY_HIGH_QUALITY = "28";

	/**
	 * Returns null rather than throwing when the headers do not describe L16 or L24 audio, so
	 * getFFProbeInfo can fall back to ffprobe; bit depth comes from the MIME type.
	 */
	private static FFProbeInfo getLPCMProbeInfo(int bps, String uri, int timeoutMS) throws IOException {
		
		Map<String, String> headers = HttpProbeUtils.getHeaders(Config.INSTANCE.getHttpClient(), uri, Arrays.asList("Content-Type", "Content-Length"), timeoutMS);
		
		String contentType = headers.get("Content-Type");
		if (contentType == null)
			return null;
		log.info("LPCM Content-Type: " + contentType);
		
		MimeType mime;
		try {
			mime = MimeType.valueOf(contentType);
		} catch (IllegalArgumentException e) {
			log.warning("invalid mime-type: " + e);
			return null;
		}
			
		boolean isL16 = mime.isCompatibleWith(MimeType.valueOf("audio/L16"));
		boolean isL24 = mime.isCompatibleWith(MimeType.valueOf("audio/L24"));
		
		if (!isL16 && !isL24)
			return null;

		Integer rate = StringUtils.parseInteger(mime.getParameters().get("rate"));
		if (rate == null) {
			rate = 44100;
			log.warning("no rate parameter for LPCM, using 44100");
		}
		
		Integer channels = StringUtils.parseInteger(mime.getParameters().get("channels"));
		if (channels == null) {
			channels = 2;
			log.warning("no channels parameter for LPCM, using 2");
		}
		
		// Stays -1 when Content-Length is missing or unparsable, which makes the cache use its
		// 1800 s default.
		double duration = -1;
		String cl = headers.get("Content-Length");
		if (cl != null) {
			log.info("LPCM Content-Length: " + cl);
			
			Long contentLength = StringUtils.parseLong(cl);		
			if (contentLength != null)
				duration = contentLength.doubleValue() / com.evvera.common.utils.AudioUtils.getByteRate(rate, channels, isL16 ? 2 : 3);
		}
		
		// Locale.US keeps a dot as the decimal separator in the logged duration.
		log.info(String.format(Locale.US, "LPCM probe info: mime-type=%s, rate=%d, channels=%d, duration=%f", mime, rate, channels, duration));
		return new FFProbeInfo(uri, isL16 ? 16 : 24, rate, channels, duration);
	}

	
	/**
	 * Gets the FFProbeInfo information from the url.
	 *
	 * @param uri
	 *            the url
	 * @param allowFFprobeInCloud
	 *            true to allow calling ffprobe in the cloud
	 * @return the FFProbeInfo
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static FFProbeInfo getFFProbeInfo(String uri, String extension, boolean allowFFprobeInCloud) throws IOException {
		// The configured ffprobe timeout is in seconds; all probe helpers take milliseconds.
		int timeoutMS = Config.INSTANCE.getFFprobeTimeoutSec()*1000;
		
		boolean isL16 = "L16".equals(extension);
		boolean isL24 = "L24".equals(extension);
		
		FFProbeInfo probeInfo = null;
		// Probing order: LPCM headers for L16/L24 extensions, then local ffprobe if it was found,
		// then the cloud if allowed, else IOException.
		if (isL16 || isL24) {
			probeInfo = getLPCMProbeInfo(isL16 ? 16 : 24, uri, timeoutMS);
			if (probeInfo != null)
				return probeInfo;
		}
		
		if (FlagSetUtils.isSet(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND)) {
			// Local failures propagate here; the cloud is not tried as a fallback once ffprobe is
			// found locally.
			return getFFProbeInfoLocal(uri, extension, timeoutMS);
		}
		
		if (allowFFprobeInCloud) {
			log.warning("calling ffprobe in the cloud");
			probeInfo = Config.INSTANCE.getFFProbeInfoCloud(uri, extension, timeoutMS);
		}
		
		if (probeInfo == null)
			throw new IOException("cannot get probe info");
		return probeInfo;
	}


	public static String getFfmpegOutput(Future<String> f) throws InterruptedException { 
		return String.format("ffmpeg output: \n\n%s\n", (ProcessOutputCollector.getOutput(f)));
	}
	
	public static void logFfmpegOutput(Future<String> f) throws InterruptedException { 
		log.warning(getFfmpegOutput(f));
	}
	
	private final static List<String> x264Presets = Arrays.asList("ultrafast", "superfast", "veryfast", 
			"faster", "fast", "medium", "slow", "slower", "veryslow", "placebo");

	/**
	 * Orders presets from fastest to slowest by list position. Example: "fast" (4) against "slow"
	 * (6) gives -1. An unknown name has index -1 and so compares below every known preset.
	 */
	public static int compareX264Presets(String src, String ref) {
		int idxSrc = x264Presets.indexOf(src);
		int idxRef = x264Presets.indexOf(ref);
		if (idxSrc < idxRef)
			return -1;
		else
			return idxSrc == idxRef ? 0 : 1;
	}
	

	/**
	 * Replaces only the first element equal to binaryName. A null prefix leaves the name
	 * unchanged, since File(null, name) is just the name.
	 */
	private static boolean addBinaryPrefix(List<String> cmd, File prefix, String binaryName) {		
		int idx = cmd.indexOf(binaryName); 
		if (idx == -1)
			return false;
		cmd.set(idx, new File(prefix, binaryName).getPath());
		
		return true;
	}
	
	public static ProcessBuilder createFFMpegProcessBuilder(String... args) {
		return createFFMpegProcessBuilder(Arrays.asList(args));
	}
	
	public static ProcessBuilder createFFMpegProcessBuilder(List<String> args) {
		List<String> cmd = new ArrayList<String>(args);
		File dir = Config.INSTANCE.getFFmpegDir(); 
		File runDir = null;
		
		// ProcessBuilder keeps this list without copying it, so the prefixing below, done after
		// construction, still changes the command that start() runs.
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// On Windows the binary gets the ffmpeg directory as a path prefix and the working
		// directory is kept; elsewhere the working directory becomes that directory and the binary
		// becomes "./ffmpeg". With no directory set outside Windows, the bare name is left to the
		// PATH lookup.
		if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
			runDir = dir;
		} else if (dir != null) {
			pb.directory(dir);
			runDir = new File(".");
		}
		
		// ffprobe is prefixed only when no "ffmpeg" element exists, so a command containing both
		// gets only ffmpeg prefixed.
		if (!addBinaryPrefix(cmd, runDir, "ffmpeg"))  {
			addBinaryPrefix(cmd, runDir, "ffprobe");
 		}

		return pb;
	}	
}
