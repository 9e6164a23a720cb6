package com.evvera.upnp.servlets;

import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.FFProbeInfo;
import com.evvera.upnp.common.UrlUtils;

import java.io.IOException;
import java.util.logging.Logger;

import javax.c.a.b;
import javax.c.a.c;
import javax.c.a.e;

public class FFProbeServlet extends b {
	private static final Logger log = Logger.getLogger(FFProbeServlet.class.getName());
	
	public static final String SERVLET_PATH = "/ffprobe";

	UrlEncoder _urlEncoder;
	
	public FFProbeServlet(UrlEncoder urlEncoder) {
		_urlEncoder = urlEncoder;
	}
	
	@Override
	public void doGet(c request, e response) throws IOException {
		String url = request.b("url");
		if (url == null) {
			JettyUtils.sendNotFoundError(response, "missing parameter");
			return;
		}
		
		FFProbeInfo probeInfo = FFMpegUtils.getCachedFFProbeInfo(Config.INSTANCE.fixNatLoopbackURL(UrlUtils.decode(url), _urlEncoder), request.b("ext"), true);
		
		if (probeInfo.getBody() == null) {
			response.a(404, "empty ffprobe body");
			return;
		}
		
		response.d().write(probeInfo.getBody());
	}
 }
