// Stand-in backend's venue search (venue/lookup, venue/autocomplete) over venues.csv beside the hosts file: id,name,address,city,lat,lng.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Venues {
	private Venues() {}

	/** Venues whose name has a word starting with query (when given), nearest to loc "lat,lng" (when given) first, at most limit. */
	static Map<String, Object> find(String loc, String query, long limit) throws IOException {
		Path file = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/standin/hosts")).resolveSibling("venues.csv");
		List<String[]> found = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file)) {
			String[] v = line.split(",");
			if (query == null || (" " + v[1]).toLowerCase().contains(" " + query.toLowerCase())) {
				found.add(v);
			}
		}
		if (loc != null) {
			String[] at = loc.split(",");
			double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]), k = Math.cos(Math.toRadians(lat));
			found.sort(Comparator.comparingDouble(v -> Math.hypot(Double.parseDouble(v[4]) - lat, (Double.parseDouble(v[5]) - lng) * k)));
		}
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (String[] v : found.subList(0, (int) Math.min(limit, found.size()))) {
			Map<String, String> venue = new LinkedHashMap<String, String>();
			venue.put("id", v[0]);
			venue.put("name", v[1]);
			venue.put("address", v[2]);
			venue.put("city", v[3]);
			items.add(venue);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("numItems", items.size());
		m.put("items", items);
		return m;
	}
}
