/*
 * Answers GET requests with ffprobe's text output for the media URL given in the "url" query
 * parameter, using FFMpegUtils' cached probe with cloud probing allowed.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.FFProbeInfo;
import com.evvera.upnp.common.UrlUtils;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FFProbeServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(FFProbeServlet.class.getName());
	
	public static final String SERVLET_PATH = "/ffprobe";

	UrlEncoder _urlEncoder;
	
	public FFProbeServlet(UrlEncoder urlEncoder) {
		_urlEncoder = urlEncoder;
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String url = request.getParameter("url");
		// A missing url parameter is reported as a not-found error, not a bad request.
		if (url == null) {
			JettyUtils.sendNotFoundError(response, "missing parameter");
			return;
		}
		
		// "ext" may be absent, making the cache key end in "_null"; probe failures propagate as
		// IOException.
		FFProbeInfo probeInfo = FFMpegUtils.getCachedFFProbeInfo(Config.INSTANCE.fixNatLoopbackURL(UrlUtils.decode(url), _urlEncoder), request.getParameter("ext"), true);
		
		// Probes built from LPCM headers may have no body, hence the separate 404.
		if (probeInfo.getBody() == null) {
			response.sendError(404, "empty ffprobe body");
			return;
		}
		
		response.getWriter().write(probeInfo.getBody());
	}
 }
