/*
 * Stand-in for the backend's start-up calls (part of the server stand-in, see StubServer): user
 * ids, the latest app version, the metro city list (an XML file) and each city's metro data (a zip
 * of a placeholder metro.jpg and a metro.sqlite), all made from stubs/server/data/start.json.
 * The backend numbers a city by its list id plus 100 (the app sends cityId + 100).
 */
package stubserver;

import android.database.sqlite.SQLiteDatabase;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StartCalls {

	private static final AtomicLong nextUserId = new AtomicLong(10001);

	private StartCalls() {
	}

	static JSONObject data() throws Exception {
		return StubServer.data("start");
	}

	/** The city of a backend city number (list id + 100), or null. */
	static JSONObject city(int backendId) throws Exception {
		JSONArray cities = data().getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			if (cities.getJSONObject(i).getInt("id") + 100 == backendId) {
				return cities.getJSONObject(i);
			}
		}
		return null;
	}

	static void register() throws Exception {
		StubServer.on("/ws/member/json/getMembersID", req -> {
			if (req.get("requestId") == null) {
				return StubServer.response(1, "缺少requestId", null);
			}
			return StubServer.response(0, "成功", new JSONObject().put("userId", nextUserId.getAndIncrement()));
		});
		StubServer.on("/ws/common/json/getAppLastVersion", req -> {
			JSONObject app = data().getJSONObject("app");
			String latest = app.getString("versionName");
			JSONObject r = new JSONObject().put("versionCode", latest);
			if (compareVersions(latest, req.get("versionCode")) > 0) {
				r.put("introduce", app.getString("introduce"));
				String path = "/ws/common/download/taste-" + latest + ".apk";
				StubServer.on(path, d -> unsignedPackage());
				r.put("urlMain", StubServer.HOST + path);
			}
			return StubServer.response(0, "成功", r);
		});
		StubServer.on("/ws/common/json/getMetroCityList", req -> StubServer.response(0, "成功", new JSONObject()
				.put("cityListCfgFileURL", StubServer.HOST + "/ws/common/config/metro_city_list.xml")
				.put("cityListVersion", data().getString("cityListVersion"))));
		StubServer.on("/ws/common/config/metro_city_list.xml", req -> cityListXml());
		StubServer.on("/ws/common/json/getMetroConfigData", req -> {
			JSONObject city = city(req.getInt("cityId", 0));
			if (city == null || !city.has("metro")) {
				return StubServer.response(1, "该城市暂无地铁数据", null);
			}
			String version = data().getString("metroDataVersion");
			StubServer.on("/ws/common/metro/" + version + "/" + city.getInt("id") + ".zip", r -> metroZip(city));
			return StubServer.response(0, "成功", new JSONObject()
					.put("metroConfigFileURL", StubServer.HOST + "/ws/common/metro/" + version + "/" + city.getInt("id") + ".zip")
					.put("metroDataVersion", version));
		});
	}

	/** Compares dotted version names number by number; a missing name counts as oldest. */
	static int compareVersions(String a, String b) {
		if (b == null) {
			return 1;
		}
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	/** A package file that no one signed: the app's signature check must refuse it. */
	private static byte[] unsignedPackage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write("not a signed package".getBytes("UTF-8"));
		}
		return out.toByteArray();
	}

	private static String cityListXml() throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<citys>\n");
		JSONArray cities = data().getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.getJSONObject(i);
			sb.append("  <city id=\"").append(c.getInt("id")).append("\">\n");
			sb.append("    <name>").append(c.getString("name")).append("</name>\n");
			sb.append("    <iconUrl>").append(StubServer.HOST).append("/files/city/").append(c.getString("icon")).append("</iconUrl>\n");
			sb.append("    <centerLat>").append(c.getDouble("centerLat")).append("</centerLat>\n");
			sb.append("    <centerLng>").append(c.getDouble("centerLng")).append("</centerLng>\n");
			sb.append("  </city>\n");
		}
		return sb.append("</citys>\n").toString();
	}

	/** Each station's pixel position on the city's metro map, by stationId: its place within the lines' bounds. */
	private static Map<Integer, int[]> dots(JSONObject metro) throws Exception {
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		List<JSONObject> stations = new ArrayList<JSONObject>();
		JSONArray lines = metro.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++) {
			JSONArray st = lines.getJSONObject(i).getJSONArray("stations");
			for (int j = 0; j < st.length(); j++) {
				JSONObject s = st.getJSONObject(j);
				stations.add(s);
				minLat = Math.min(minLat, s.getDouble("lat"));
				maxLat = Math.max(maxLat, s.getDouble("lat"));
				minLng = Math.min(minLng, s.getDouble("lng"));
				maxLng = Math.max(maxLng, s.getDouble("lng"));
			}
		}
		int w = metro.getInt("mapWidth"), h = metro.getInt("mapHeight"), margin = 100;
		Map<Integer, int[]> dots = new LinkedHashMap<Integer, int[]>();
		for (JSONObject s : stations) {
			double fx = (s.getDouble("lng") - minLng) / Math.max(maxLng - minLng, 1e-6);
			double fy = (maxLat - s.getDouble("lat")) / Math.max(maxLat - minLat, 1e-6);
			dots.put(s.getInt("stationId"), new int[] { margin + (int) (fx * (w - 2 * margin)), margin + (int) (fy * (h - 2 * margin)) });
		}
		return dots;
	}

	private static byte[] metroZip(JSONObject city) throws Exception {
		JSONObject metro = city.getJSONObject("metro");
		int w = metro.getInt("mapWidth"), h = metro.getInt("mapHeight");
		JSONArray lines = metro.getJSONArray("lines");
		File db = File.createTempFile("metro", ".sqlite");
		db.delete();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		sql.execSQL("create table METROS (metroId integer, mapWidth integer, mapHeight integer, cityId integer, cityName text, "
				+ "lineCount integer, stationCount integer, version text, metroAppId integer)");
		sql.execSQL("create table LINES (lineId integer, lineName text, lineColor text)");
		sql.execSQL("create table NODES (lineId integer, stationId integer, nodeIndex integer)");
		sql.execSQL("create table STATIONS (stationId integer, stationName text, dotX integer, dotY integer, btnOriginX integer, "
				+ "btnOriginY integer, btnWidth integer, btnHeight integer, stationLat real, stationLong real)");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF4F1E8));
		g.fillRect(0, 0, w, h);
		g.setStroke(new BasicStroke(10));
		Map<Integer, int[]> dots = dots(metro);
		Set<Integer> written = new HashSet<Integer>();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			sql.execSQL("insert into LINES values (?, ?, ?)", new Object[] { line.getInt("lineId"), line.getString("lineName"), line.getString("color") });
			g.setColor(new Color(Integer.parseInt(line.getString("color").substring(1), 16)));
			JSONArray st = line.getJSONArray("stations");
			int[] last = null;
			for (int j = 0; j < st.length(); j++) {
				JSONObject s = st.getJSONObject(j);
				int[] d = dots.get(s.getInt("stationId"));
				if (last != null) {
					g.drawLine(last[0], last[1], d[0], d[1]);
				}
				last = d;
				sql.execSQL("insert into NODES values (?, ?, ?)", new Object[] { line.getInt("lineId"), s.getInt("stationId"), j });
				if (written.add(s.getInt("stationId"))) {
					sql.execSQL("insert into STATIONS values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { s.getInt("stationId"),
							s.getString("stationName"), d[0], d[1], d[0] - 40, d[1] - 20, 80, 40, s.getDouble("lat"), s.getDouble("lng") });
				}
			}
		}
		for (int[] d : dots.values()) {
			g.setColor(Color.WHITE);
			g.fillOval(d[0] - 12, d[1] - 12, 24, 24);
			g.setColor(Color.DARK_GRAY);
			g.drawOval(d[0] - 12, d[1] - 12, 24, 24);
		}
		g.dispose();
		sql.execSQL("insert into METROS values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { 1, w, h, city.getInt("id"), city.getString("name"),
				lines.length(), dots.size(), data().getString("metroDataVersion"), city.getInt("id") });
		sql.close();
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			String dir = city.getInt("id") + "/";
			zip.putNextEntry(new ZipEntry(dir));
			zip.putNextEntry(new ZipEntry(dir + "metro.jpg"));
			zip.write(jpg.toByteArray());
			zip.putNextEntry(new ZipEntry(dir + "metro.sqlite"));
			zip.write(Files.readAllBytes(db.toPath()));
		}
		db.delete();
		return out.toByteArray();
	}
}
