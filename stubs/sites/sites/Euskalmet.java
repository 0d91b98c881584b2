/* Stand-in for the site's pages and images; see SitesServer. */
package sites;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class Euskalmet implements SitesServer.Site {

	@Override
	public void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		SitesServer.notFound(ex);
	}
}
