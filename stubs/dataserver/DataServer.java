// Stand-in for the GTViewer data server, which can't be had: written from the requests that the app
// sends and the answers that it parses, in the app's default security mode (nothing encrypted, no
// Enhanced mode). It serves a data folder on 127.0.0.1 under http://127.0.0.1:<port>/gtviewer/:
//   users      one line per account: user|password|group
//   projects   one line per project: name|groups (comma-separated; empty for every group)|display name
//   <name>/    the project's files, each sent as <file>.zip, zipped when it is asked for
//   rasters/<prj>.png with rasters/<prj>.txt (xlo|ylo|xhi|yhi, the image's range in the app's map
//              units): the georeferenced image that GetRaster.aspx?prj=<prj> crops to a view
// It also answers the static map path of Bing's imagery service with a plain image of the asked size.
// Data collection keeps what the app posts there too:
//   webapp/<WebAppProject>   the project's records, one a line, each given a new id when it is posted
//   WebAppImages/            the posted photos, <name>.jpg, and their thumbnails, <name>.tn.jpg
//   share/     written by it: the redlines shared in each GTShare project, one record a line
// It is also the share server of redlines (post.aspx, getrecs.aspx) for a GTM whose GTShareServerURL
// points at it.
// Start: java -cp target/classes dataserver.DataServer <data folder> <port>
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DataServer implements HttpHandler {

	private final File data;
	/** Cropped rasters waiting to be fetched, by name. */
	private final Map<String, byte[]> rasters = new HashMap<>();

	private DataServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	/** Serves the data folder on 127.0.0.1 at the port (0 takes a free one) until it is stopped. */
	public static HttpServer start(File data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new DataServer(data));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// paths are matched as the app's server matches them: in any case, with repeated slashes as one
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		String page = path.toLowerCase(Locale.US);
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status = 200;
		if (page.equals("/gtviewer/getraster.aspx")) {
			// the raster of the asked box at the asked size, for a user of the users file
			File image = new File(data, "rasters/" + query.get("prj") + ".png");
			if (group(query.get("usr"), query.get("pwd")) == null) {
				line(body, "Error|Invalid user or password");
			} else if (!image.isFile()) {
				line(body, "Error|No raster " + query.get("prj"));
			} else {
				String name = rasters.size() + 1 + ".png";
				rasters.put(name, crop(image, query));
				line(body, "File|http://" + exchange.getRequestHeaders().getFirst("Host") + "/gtviewer/raster/" + name);
			}
		} else if (page.startsWith("/gtviewer/raster/") && rasters.containsKey(path.substring(17))) {
			image(exchange, body, rasters.get(path.substring(17)));
		} else if (page.startsWith("/rest/v1/imagery/map/")) {
			// Bing's static map: a plain grey image of mapSize=<width>,<height>
			String[] size = query.get("mapSize").split(",");
			BufferedImage map = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = map.createGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, map.getWidth(), map.getHeight());
			image(exchange, body, png(map));
		} else if (page.equals("/gtviewer/login.aspx")) {
			// the probe of the app's default security mode logs in as dummy, which is never an account
			String group = "dummy".equals(query.get("usr")) ? null : group(query.get("usr"), query.get("pwd"));
			line(body, "Group|" + (group == null ? "<error>" : group));
		} else if (page.equals("/gtviewer/getmanifest.aspx")) {
			String group = group(query.get("usr"), null);
			String prj = query.get("prj");
			for (String[] project : lines("projects")) {
				File[] files = new File(data, project[0]).listFiles(File::isFile);
				if (files == null || !visible(project[1], group) || prj != null && !prj.equalsIgnoreCase(project[0])) {
					continue;
				}
				Arrays.sort(files);
				String gtm = "";
				long newest = 0;
				for (File file : files) {
					String name = file.getName().toLowerCase(Locale.US);
					if (prj != null) {
						// type 2 (zipped) | file | file to fetch | date | size | zipped size | key (none: not encrypted)
						ByteArrayOutputStream zip = new ByteArrayOutputStream();
						zip(file, zip);
						line(body, "2|" + name + "|" + name + ".zip|" + date(file.lastModified()) + "|" + file.length() + "|" + zip.size() + "|");
					} else if (name.endsWith(".gtm")) {
						gtm = name;
					}
					newest = Math.max(newest, file.lastModified());
				}
				if (prj == null) {
					line(body, project[0].toLowerCase(Locale.US) + "|" + project[1] + "|" + project[2] + "|" + gtm + "|" + date(newest));
				}
			}
		} else if (page.equals("/gtviewer/postimage.aspx")) {
			// a data-collection photo, its raw JPEG bytes as the body: kept with a thumbnail for the app's pages
			File images = new File(data, "WebAppImages");
			images.mkdirs();
			String name = new File(query.get("name")).getName();
			byte[] photo = exchange.getRequestBody().readAllBytes();
			Files.write(new File(images, name + ".jpg").toPath(), photo);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
			double scale = 150.0 / Math.max(image.getWidth(), image.getHeight());
			BufferedImage thumbnail = new BufferedImage((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
			thumbnail.createGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
			ImageIO.write(thumbnail, "jpg", new File(images, name + ".tn.jpg"));
			line(body, "Success|" + name);
		} else if (page.equals("/gtviewer/webapppost.aspx")) {
			// <*info*>, Project=, User=, Note=, Source=, <*data*>, a T=<record> line each, <*end*>: each record is
			// stored in the project's records with a new id, the poster's user, source and note, and the time
			Map<String, String> info = new HashMap<>();
			List<String> records = new ArrayList<>();
			for (String text : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				String[] nameValue = text.split("=", 2);
				if (nameValue[0].equals("T")) {
					records.add(nameValue[1]);
				} else if (nameValue.length == 2) {
					info.put(nameValue[0], nameValue[1]);
				}
			}
			File store = records(info.get("Project"));
			int id = 0;
			for (String record : records(store)) {
				id = Math.max(id, Integer.parseInt(record.substring(0, record.indexOf('|'))));
			}
			String time = date(System.currentTimeMillis());
			StringBuilder stored = new StringBuilder();
			for (String record : records) {
				// id|app|action|user|source|timestamp|note|flag=...
				String[] f = record.split("\\|", 8);
				stored.append(++id).append('|').append(f[1]).append('|').append(f[2]).append('|').append(info.get("User")).append('|')
					.append(info.get("Source")).append('|').append(time).append('|').append(info.get("Note")).append('|').append(f[7]).append("\r\n");
			}
			Files.write(store.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			line(body, "Success|" + records.size());
		} else if (page.equals("/gtviewer/webappget.aspx")) {
			// the project's records with ids above lastid
			line(body, "<*data*>");
			for (String record : records(records(query.get("prj")))) {
				if (Integer.parseInt(record.substring(0, record.indexOf('|'))) > Integer.parseInt(query.get("lastid"))) {
					line(body, record);
				}
			}
			line(body, "<*end*>");
		} else if (page.startsWith("/gtviewer/webappimages/")) {
			File image = new File(new File(data, "WebAppImages"), new File(path).getName());
			if (image.isFile()) {
				body.writeBytes(Files.readAllBytes(image.toPath()));
			}
			status = image.isFile() ? 200 : 404;
		} else if (page.equals("/gtviewer/post.aspx")) {
			line(body, post(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else if (page.equals("/gtviewer/getrecs.aspx")) {
			// the records of the share project after the last one that the app holds
			List<String> records = Files.readAllLines(share(query.get("prj")).toPath(), StandardCharsets.UTF_8);
			line(body, "<*data*>");
			for (String record : records.subList(Math.min(Math.max(Integer.parseInt(query.get("lastid")), 0), records.size()), records.size())) {
				line(body, record);
			}
			line(body, "<*end*>");
		} else {
			// <project>/<file>.zip
			String[] parts = page.startsWith("/gtviewer/") ? path.split("/") : new String[0];
			for (String[] project : lines("projects")) {
				File[] files = new File(data, project[0]).listFiles(File::isFile);
				for (int i = 0; parts.length == 4 && project[0].equalsIgnoreCase(parts[2]) && files != null && i < files.length; i++) {
					if ((files[i].getName() + ".zip").equalsIgnoreCase(parts[3])) {
						zip(files[i], body);
					}
				}
			}
			status = body.size() == 0 ? 404 : 200;
		}
		exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	/** The image cropped to the box xlo|ylo|xhi|yhi and scaled to width x height, white where it has no pixels. */
	private static byte[] crop(File image, Map<String, String> query) throws IOException {
		BufferedImage source = ImageIO.read(image);
		String[] range = Files.readAllLines(new File(image.getPath().replaceAll("png$", "txt")).toPath()).get(0).split("\\|");
		double rx0 = Double.parseDouble(range[0]), ry0 = Double.parseDouble(range[1]), rx1 = Double.parseDouble(range[2]), ry1 = Double.parseDouble(range[3]);
		double xlo = Double.parseDouble(query.get("xlo")), yhi = Double.parseDouble(query.get("yhi"));
		int width = Integer.parseInt(query.get("width")), height = Integer.parseInt(query.get("height"));
		double kx = width / (Double.parseDouble(query.get("xhi")) - xlo), ky = height / (yhi - Double.parseDouble(query.get("ylo")));
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		// map units grow upwards, image rows downwards
		g.drawImage(source, new AffineTransform((rx1 - rx0) / source.getWidth() * kx, 0, 0, (ry1 - ry0) / source.getHeight() * ky,
			(rx0 - xlo) * kx, (yhi - ry1) * ky), null);
		return png(out);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** An image as plain bytes, which the app decodes whatever their type says. */
	private static void image(HttpExchange exchange, ByteArrayOutputStream body, byte[] image) {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		body.writeBytes(image);
	}

	/**
	 * A share post: each A line is stored as "id|AG=<element text>", tagged with the data that the app
	 * keeps shared items by (when, by whom, in which group and with what note it was posted), each D
	 * line as "id|DG=<id>".
	 * Record ids count from 1, as the line numbers of the project's file.
	 */
	private String post(String request) throws IOException {
		Map<String, String> info = new HashMap<>();
		StringBuilder records = new StringBuilder();
		File file = null;
		int id = 0;
		for (String line : request.split("\r?\n")) {
			String[] nameValue = line.split("=", 2);
			if (nameValue.length < 2) {
				continue;
			}
			if (file == null && (nameValue[0].equals("A") || nameValue[0].equals("D"))) {
				file = share(info.get("Project"));
				id = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size();
			}
			if (nameValue[0].equals("A")) {
				String user = info.get("User");
				String group = group(user, null);
				records.append(++id).append("|AG=").append(tagged(nameValue[1], "\\tGTShare\\aTime\\v" + date(System.currentTimeMillis())
					+ "\\aUser\\v" + user + "\\aGroup\\v" + (group == null ? "" : group) + "\\aNote\\v" + info.get("Note"))).append("\n");
			} else if (nameValue[0].equals("D")) {
				records.append(++id).append("|DG=").append(nameValue[1]).append("\n");
			} else {
				info.put(nameValue[0], nameValue[1]);
			}
		}
		if (file != null) {
			Files.write(file.toPath(), records.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		}
		return "Success";
	}

	/**
	 * The element text "code|flag|...|" with its embedded data (the last "type|data|", present when flag
	 * bit 0x10 is set) replaced by data of type 1, escaped as the app escapes values.
	 */
	private static String tagged(String element, String data) {
		String[] codeFlagRest = element.split("\\|", 3);
		int flag = Integer.parseInt(codeFlagRest[1]);
		String rest = (flag & 0x10) == 0 ? codeFlagRest[2] : codeFlagRest[2].replaceFirst("[^|]*\\|[^|]*\\|$", "");
		return codeFlagRest[0] + "|" + (flag | 0x10) + "|" + rest + "1|"
			+ data.replace("\n", "[~crlf~]").replace("|", "[~pipe~]").replace("\\", "[~bsl~]") + "|";
	}

	/** The file of a share project's records, created empty. */
	private File share(String project) throws IOException {
		File file = new File(data, "share/" + project.trim().toLowerCase(Locale.US));
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/** The group of a user, with the password checked unless it is null; null for no such account. */
	private String group(String user, String password) throws IOException {
		for (String[] account : lines("users")) {
			if (account[0].equals(user) && (password == null || account[1].equals(password))) {
				return account[2];
			}
		}
		return null;
	}

	/** Whether a group may see a project: one of its groups, or every group when it names none or Default. */
	private static boolean visible(String groups, String group) {
		for (String g : (groups.isEmpty() ? "Default" : groups).split(",")) {
			if (g.equalsIgnoreCase(group) || g.equalsIgnoreCase("Default") || g.equalsIgnoreCase("<default>")) {
				return true;
			}
		}
		return false;
	}

	private List<String[]> lines(String name) throws IOException {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim().split("\\|", -1));
			}
		}
		return lines;
	}

	/** The file of a data-collection project's records, one a line as the app reads them. */
	private File records(String project) {
		File folder = new File(data, "webapp");
		folder.mkdirs();
		return new File(folder, new File(project.toLowerCase(Locale.US)).getName());
	}

	private static List<String> records(File store) throws IOException {
		return store.isFile() ? Files.readAllLines(store.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
	}

	private static String date(long time) {
		return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(new Date(time));
	}

	private static void line(ByteArrayOutputStream body, String line) {
		body.writeBytes((line + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	/** The file as a zip of one entry, named in lower case as the app opens every path. */
	private static void zip(File file, OutputStream out) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(file.getName().toLowerCase(Locale.US)));
			Files.copy(file.toPath(), zip);
		}
	}
}
