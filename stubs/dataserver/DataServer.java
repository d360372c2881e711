// Stand-in for the GTViewer data server, which can't be had: written from the requests that the app
// sends and the answers that it parses, in the app's default security mode (nothing encrypted, no
// Enhanced mode). It serves a data folder on 127.0.0.1 under http://127.0.0.1:<port>/gtviewer/:
//   users      one line per account: user|password|group
//   projects   one line per project: name|groups (comma-separated; empty for every group)|display name
//   <name>/    the project's files, each sent as <file>.zip, zipped when it is asked for
//   share/     written by it: the redlines shared in each GTShare project, one record a line
// It is also the share server of redlines (post.aspx, getrecs.aspx) for a GTM whose GTShareServerURL
// points at it.
// Start: java -cp target/classes dataserver.DataServer <data folder> <port>
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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

public class DataServer implements HttpHandler {

	private final File data;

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
		if (page.equals("/gtviewer/login.aspx")) {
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
		} else if (page.equals("/gtviewer/post.aspx")) {
			line(body, post(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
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
