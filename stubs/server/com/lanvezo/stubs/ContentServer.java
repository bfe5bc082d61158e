/*
 * Stand-in for the app's backend: the BCTI EPG/AAA services (/Service/*, /System/Terminal/Login),
 * the play and DRM key servers, the image server, the HLS media servers (VOD, live, review), the
 * update server (/software/update.do and package downloads), the search hot-key server (/pad) and
 * the BI collector (/BICollector/index.php/NetworkStatus).
 *
 * Written from the app's request builders and parsers (com.eltelin.request.*, BctiXmlParser,
 * com.lanvezo.bctiv2.model.*, Utilities/Update/*, Utilities/QuerySearchHotKey,
 * common/LocalPlayback/httplive/LiveSession, Epg/EpgServer). Every answer is computed from
 * catalog.xml and releases.xml in the server's directory.
 *
 * Run:   java stubs/server/com/lanvezo/stubs/ContentServer.java [port] [catalog.xml or its directory]
 * Tests: ContentServer s = ContentServer.start(0, new File("stubs/server")); ... s.stop();
 *
 * JDK only (com.sun.net.httpserver, javax.xml, javax.crypto, java.awt headless); Java 8 syntax so
 * it also compiles as a test source.
 */
package com.lanvezo.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	public static final int DEFAULT_PORT = 18080;

	// BCTI result codes of this server (0 = success, as the app's parsers expect)
	static final int RC_OK = 0;
	static final int RC_BAD_PARAM = 100;
	static final int RC_NOT_FOUND = 101;
	static final int RC_NOT_PLAYABLE = 102;
	static final int RC_DRM_REQUIRED = 103;
	static final int RC_UNSUPPORTED = 999;

	// BI collector result codes
	static final int BI_EMPTY = 1;
	static final int BI_NOT_ZIP = 2;

	static final int SEGMENT_SECONDS = 10;
	static final int[] VOD_KBPS = {256, 512, 1000};
	static final int[] LIVE_KBPS = {256, 512};
	static final int LIVE_WINDOW = 6;
	static final String DRM_SCHEME = "bestvdrm";

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	private static volatile byte[] lastBiUpload;

	private final HttpServer server;
	private final ExecutorService pool;
	private final Catalog catalog;
	private final List<Release> releases;
	private final int port;
	private final String base;
	private final File biFile;
	private final Set<String> sessions = ConcurrentHashMap.<String>newKeySet();
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = args.length > 1 ? new File(args[1]) : defaultDir();
		ContentServer s = start(port, dir);
		log("listening on " + s.base + " (catalog " + s.catalog.file + ")");
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with dir/catalog.xml and dir/releases.xml. */
	public static ContentServer start(int port, File dir) throws IOException {
		File catalogFile = dir.isDirectory() ? new File(dir, "catalog.xml") : dir;
		File home = catalogFile.getAbsoluteFile().getParentFile();
		return new ContentServer(port, catalogFile, new File(home, "releases.xml"));
	}

	/** The same, with the update server's packages read from releasesFile (e.g. a test's own). */
	public static ContentServer start(int port, File dir, File releasesFile) throws IOException {
		File catalogFile = dir.isDirectory() ? new File(dir, "catalog.xml") : dir;
		return new ContentServer(port, catalogFile, releasesFile);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return port;
	}

	/** The body of the last BI upload (any server instance), or null. */
	public static byte[] lastBiUpload() {
		byte[] b = lastBiUpload;
		return b == null ? null : b.clone();
	}

	/** The file holding the last BI upload received by this instance. */
	public File biUploadFile() {
		return biFile;
	}

	private ContentServer(int port, File catalogFile, File releasesFile) throws IOException {
		try {
			this.catalog = Catalog.load(catalogFile);
			this.releases = Release.load(releasesFile);
		} catch (RuntimeException e) {
			throw new IOException("bad catalog: " + e.getMessage(), e);
		}
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		this.port = server.getAddress().getPort();
		this.base = "http://127.0.0.1:" + this.port;
		this.biFile = new File(System.getProperty("java.io.tmpdir"), "contentserver-" + this.port + "-bi-last.zip");
		this.pool = Executors.newFixedThreadPool(16, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "content-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	private static File defaultDir() {
		String[] candidates = {"stubs/server", "."};
		for (String c : candidates) {
			if (new File(c, "catalog.xml").isFile()) {
				return new File(c);
			}
		}
		return new File(".");
	}

	static void log(String s) {
		System.err.println("[ContentServer] " + s);
	}

	// ------------------------------------------------------------------ dispatch

	private void serve(HttpExchange ex) throws IOException {
		Resp resp;
		Req req = null;
		try {
			req = new Req(ex);
			resp = route(req);
		} catch (Exception e) {
			e.printStackTrace();
			resp = Resp.text(500, "server error: " + e);
		}
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			send(ex, resp);
		} finally {
			log(line + " -> " + resp.status + " (" + resp.body.length + " B)");
		}
	}

	private Resp route(Req r) {
		String path = r.path;
		if (path.startsWith("/Service/")) {
			return service(path.substring("/Service/".length()), r);
		}
		if (path.equals("/System/Terminal/Login")) {
			return terminalLogin(r);
		}
		if (path.startsWith("/System/")) {
			Resp x = fail(RC_UNSUPPORTED, "不支持的接口: " + path);
			x.status = 404;
			return x;
		}
		if (path.equals("/drm/key")) {
			return drmKey(r);
		}
		if (path.equals("/BICollector/index.php/NetworkStatus")) {
			return biUpload(r);
		}
		if (path.equals("/software/update.do")) {
			return updateCheck(r);
		}
		if (path.startsWith("/software/download/")) {
			return download(r, path.substring("/software/download/".length()));
		}
		if (path.startsWith("/cdn/")) {
			return download(r, path.substring("/cdn/".length()));
		}
		if (path.equals("/pad")) {
			return hotKeys(r);
		}
		if (path.startsWith("/img/")) {
			return image(path);
		}
		if (path.startsWith("/hls/")) {
			return hls(r, path.substring("/hls/".length()).split("/"));
		}
		if (path.startsWith("/live/")) {
			return live(r, path.substring("/live/".length()).split("/"));
		}
		if (path.startsWith("/review/")) {
			return review(r, path.substring("/review/".length()).split("/"));
		}
		return Resp.text(404, "not found: " + path);
	}

	private Resp service(String name, Req r) {
		try {
			switch (name) {
			case "Login":
				return login(r);
			case "Open":
				return open(r);
			case "QueryCategory":
				return queryCategory(r);
			case "QueryProgramee":
				return queryProgramee(r);
			case "QueryDetail":
				return queryDetail(r, false);
			case "QueryTrailer":
				return queryDetail(r, true);
			case "QueryRecommendItemList":
				return queryRecommend(r);
			case "SearchPrograms":
				return search(r);
			case "QueryChannel":
				return queryChannel(r);
			case "QuerySchedule":
				return querySchedule(r);
			case "QueryLive":
				return queryLive(r);
			case "QueryReview":
				return queryReview(r);
			case "QueryFilter":
				return queryFilter(r);
			case "QueryFilterPrograms":
				return queryFilterPrograms(r);
			case "Play":
				return play(r);
			default:
				Resp x = fail(RC_UNSUPPORTED, "未知服务: " + name);
				x.status = 404;
				return x;
			}
		} catch (BadParam e) {
			return fail(RC_BAD_PARAM, "参数错误: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------ AAA

	private Resp terminalLogin(Req r) {
		Map<String, String> request = parseRequestXml(r.p("request"));
		if (request == null) {
			return fail(RC_BAD_PARAM, "request参数不是有效的请求XML");
		}
		Xml x = ok().open("Response");
		x.leaf("terminalToken", newToken("TT"));
		x.leaf("terminalGroup", catalog.userGroup);
		addresses(x, "DTAlogAddress");
		x.leaf("ForcedUpgrade", "0");
		return Resp.xml(x.close("Response").close("Root"));
	}

	private Resp login(Req r) {
		String userId = r.p("UserID");
		if (empty(userId)) {
			return fail(RC_BAD_PARAM, "缺少UserID");
		}
		String token = newToken("UT");
		Xml x = ok().open("Response");
		x.leaf("UserToken", token);
		x.leaf("UserID", userId);
		x.leaf("ServerAuthenticator", md5Hex("server-auth:" + token).substring(0, 16));
		x.leaf("UserGroup", catalog.userGroup);
		x.leaf("UserLevel", "1");
		x.leaf("ValidPoints", "0");
		x.leaf("ActExpiredDate", "20991231");
		addresses(x, "DTAlogAdress");
		x.leaf("ForcedUpgrade", "0");
		x.leaf("EncryToken", md5Hex("encry-token:" + userId).substring(0, 24));
		x.leaf("SystemTime", String.valueOf(System.currentTimeMillis()));
		return Resp.xml(x.close("Response").close("Root"));
	}

	private Resp open(Req r) {
		String tvid = r.p("TVID");
		if (empty(tvid)) {
			tvid = r.p("OpenParam");
		}
		if (empty(tvid)) {
			return fail(RC_BAD_PARAM, "缺少TVID");
		}
		String hex = md5Hex("user:" + tvid);
		String userId = "U" + String.format(Locale.ROOT, "%011d", Long.parseLong(hex.substring(0, 12), 16) % 100000000000L);
		String token = newToken("UT");
		Xml x = ok().open("Response");
		x.leaf("UserToken", token);
		x.leaf("UserID", userId);
		x.leaf("ServerAuthenticator", md5Hex("server-auth:" + token).substring(0, 16));
		x.leaf("UserGroup", catalog.userGroup);
		x.leaf("UserLevel", "1");
		x.leaf("NickName", "用户" + userId.substring(userId.length() - 4));
		x.leaf("AccountDesc", "普通账户");
		x.leaf("AAASrvAddress", base);
		x.leaf("AAASrvAddress2", base);
		return Resp.xml(x.close("Response").close("Root"));
	}

	private void addresses(Xml x, String dtaName) {
		x.leaf("AAASrvAddress", base);
		x.leaf("AAASrvAddress2", base);
		x.leaf("EpgSrvAddress", base);
		x.leaf("EpgSrvAddress2", base);
		x.leaf("PlaySrvAddress", base);
		x.leaf("PlaySrvAddress2", base);
		x.leaf("UpgradeSrvAddress", base);
		x.leaf("UpgradeSrvAddress2", base);
		x.leaf("IMGSrvAddress", base);
		x.leaf("ServiceAddress", base);
		x.leaf("DRMSrvAddress", base + "/drm/key");
		x.leaf("DRMSrvAddress2", base + "/drm/key");
		x.leaf(dtaName, base + "/BICollector/index.php/NetworkStatus");
		x.leaf(dtaName + "2", base + "/BICollector/index.php/NetworkStatus");
	}

	private static Map<String, String> parseRequestXml(String xml) {
		if (empty(xml)) {
			return null;
		}
		try {
			Document doc = newDocumentBuilderFactory().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
			Element root = doc.getDocumentElement();
			if (!"Root".equals(root.getTagName())) {
				return null;
			}
			Element request = child(root, "Request");
			if (request == null) {
				return null;
			}
			Map<String, String> out = new LinkedHashMap<String, String>();
			for (Element e : children(request, null)) {
				out.put(e.getTagName(), e.getTextContent());
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ EPG

	private Resp queryCategory(Req r) {
		String code = r.p("CategoryCode", "");
		List<Category> list;
		if (code.isEmpty()) {
			list = catalog.tops;
		} else {
			Category c = catalog.categories.get(code);
			if (c == null) {
				return fail(RC_NOT_FOUND, "栏目不存在: " + code);
			}
			list = c.children;
		}
		int[] pg = page(r, list.size(), "PageSize");
		Xml x = ok().open("Categorys", "TotalCount", str(list.size()));
		for (int i = pg[0]; i < pg[1]; i++) {
			category(x, list.get(i));
		}
		return Resp.xml(x.close("Categorys").close("Root"));
	}

	private Resp queryProgramee(Req r) {
		String code = r.p("CategoryCode", "");
		Category c = catalog.categories.get(code);
		if (c == null) {
			return fail(RC_NOT_FOUND, "栏目不存在: " + code);
		}
		List<Program> list = catalog.programsUnder(c);
		int[] pg = page(r, list.size(), "PageSize");
		Xml x = ok();
		items(x, list.subList(pg[0], pg[1]), list.size(), withDetail(r), c.code, false);
		return Resp.xml(x.close("Root"));
	}

	private Resp queryDetail(Req r, boolean trailer) {
		String code = r.p("ItemCode", "");
		Program p = catalog.programs.get(code);
		if (p == null) {
			return fail(RC_NOT_FOUND, "节目不存在: " + code);
		}
		if (trailer && p.trailers.isEmpty()) {
			return fail(RC_NOT_FOUND, "该节目没有预告片: " + code);
		}
		String parent = r.p("CategoryCode", "");
		Xml x = ok().open("Programee", "TotalCount", "1");
		item(x, p, parent.isEmpty() ? null : parent, false);
		x.close("Programee").open("Programs");
		program(x, p, trailer);
		return Resp.xml(x.close("Programs").close("Root"));
	}

	private Resp queryRecommend(Req r) {
		String code = r.p("Code", "");
		Reco reco = catalog.recos.get(code);
		if (reco == null) {
			return fail(RC_NOT_FOUND, "推荐位不存在: " + code);
		}
		Xml x = ok();
		if (!reco.cats.isEmpty()) {
			// category recommendation: Programee carries the display names, Categorys the categories
			int n = reco.cats.size();
			int[] pg = page(r, n, "PageSize");
			x.open("Programee", "TotalCount", str(n));
			for (int i = pg[0]; i < pg[1]; i++) {
				Category c = reco.cats.get(i);
				x.empty("Item", "Code", c.code, "Name", reco.catNames.get(i), "Icon1", Catalog.catIcon(c, 1),
						"Icon2", Catalog.catIcon(c, 2));
			}
			x.close("Programee").open("Categorys", "TotalCount", str(n));
			for (int i = pg[0]; i < pg[1]; i++) {
				category(x, reco.cats.get(i));
			}
			x.close("Categorys");
		} else {
			int n = reco.items.size();
			int[] pg = page(r, n, "PageSize");
			items(x, reco.items.subList(pg[0], pg[1]), n, withDetail(r), null, true);
			x.open("Categorys", "TotalCount", "0").close("Categorys");
		}
		return Resp.xml(x.close("Root"));
	}

	private Resp search(Req r) {
		String keywords = r.p("Keywords", "").trim();
		if (keywords.isEmpty()) {
			return fail(RC_BAD_PARAM, "搜索关键字为空");
		}
		String method = r.p("SearchMethod");
		boolean[] fields = new boolean[5]; // Name, Keywords, Actor, Director, ProgramType (genre)
		if (empty(method)) {
			fields[0] = true;
			fields[1] = true;
		} else {
			for (int i = 0; i < fields.length; i++) {
				fields[i] = i < method.length() && method.charAt(i) == '1';
			}
		}
		String type = r.p("SearchType");
		String categoryCode = r.p("CategoryCode", "");
		List<Program> scope;
		if (categoryCode.isEmpty()) {
			scope = new ArrayList<Program>(catalog.programs.values());
		} else {
			Category c = catalog.categories.get(categoryCode);
			if (c == null) {
				return fail(RC_NOT_FOUND, "栏目不存在: " + categoryCode);
			}
			scope = catalog.programsUnder(c);
		}
		String[] terms = keywords.toLowerCase(Locale.ROOT).split("\\s+");
		List<Program> found = new ArrayList<Program>();
		for (Program p : scope) {
			if (typeSelected(p, type) && matches(p, fields, terms)) {
				found.add(p);
			}
		}
		int[] pg = page(r, found.size(), "PageSize");
		Xml x = ok();
		items(x, found.subList(pg[0], pg[1]), found.size(), withDetail(r), null, false);
		return Resp.xml(x.close("Root"));
	}

	private boolean typeSelected(Program p, String type) {
		if (empty(type)) {
			return true;
		}
		for (Category c : p.categories) {
			int i = catalog.tops.indexOf(c.top());
			if (i >= 0 && i < type.length() && type.charAt(i) == '1') {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(Program p, boolean[] fields, String[] terms) {
		String[] values = {p.name, p.keywords, p.actor, p.director, p.genre};
		for (String term : terms) {
			boolean hit = false;
			for (int i = 0; i < values.length && !hit; i++) {
				hit = fields[i] && values[i] != null && values[i].toLowerCase(Locale.ROOT).contains(term);
			}
			if (!hit) {
				return false;
			}
		}
		return true;
	}

	private Resp queryChannel(Req r) {
		int type = intParam(r, "Type", 1);
		List<Channel> list = new ArrayList<Channel>();
		for (Channel ch : catalog.channels.values()) {
			if (ch.type == type) {
				list.add(ch);
			}
		}
		int[] pg = page(r, list.size(), "PageSize");
		Xml x = ok().open("Channels", "TotalCount", str(list.size()));
		for (int i = pg[0]; i < pg[1]; i++) {
			Channel ch = list.get(i);
			x.empty("Channel", "Code", ch.code, "ChannelID", ch.id, "Name", ch.name, "Desc", ch.desc, "Type", str(ch.type),
					"TimeShiftDuration", str(ch.timeshift), "Icon1", Catalog.logo(ch, 1), "Icon2", Catalog.logo(ch, 2),
					"BkImage1", Catalog.bk(ch, 1), "BkImage2", Catalog.bk(ch, 2),
					"Url1", base + "/live/" + ch.code + "/index.m3u8", "Url2", base + "/review/" + ch.code + "/index.m3u8");
		}
		return Resp.xml(x.close("Channels").close("Root"));
	}

	private Resp querySchedule(Req r) {
		String code = r.p("ChannelCode", "");
		Channel ch = catalog.channels.get(code);
		if (ch == null) {
			return fail(RC_NOT_FOUND, "频道不存在: " + code);
		}
		LocalDateTime now = LocalDateTime.now();
		LocalDate availFrom = now.toLocalDate().minusDays(catalog.reviewDays);
		LocalDate availTo = now.toLocalDate().plusDays(catalog.futureDays);
		LocalDate from = dayParam(r, "StartDate", availFrom);
		LocalDate to = dayParam(r, "EndDate", availTo);
		int dayCount = intParam(r, "DayCount", 0);
		if (dayCount > 0 && ChronoUnit.DAYS.between(from, to) + 1 > dayCount) {
			to = from.plusDays(dayCount - 1);
		}
		// the show pattern gives rows for any requested day; only Status (playing) keeps to the window
		List<Slot> rows = new ArrayList<Slot>();
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
			rows.addAll(slots(ch, d));
		}
		// StartDate / EndDate: the requested days inside the review / future window, else the whole window
		if (from.isBefore(availFrom)) {
			from = availFrom;
		}
		if (to.isAfter(availTo)) {
			to = availTo;
		}
		if (from.isAfter(to)) {
			from = availFrom;
			to = availTo;
		}
		LocalDateTime windowStart = availFrom.atStartOfDay();
		int[] pg = page(r, rows.size(), "PageSize");
		Xml x = ok().open("Schedules", "TotalCount", str(rows.size()), "StartDate", DAY.format(from), "EndDate", DAY.format(to));
		for (int i = pg[0]; i < pg[1]; i++) {
			Slot s = rows.get(i);
			boolean available = !s.start.isAfter(now) && !s.start.isBefore(windowStart);
			x.empty("Schedule", "Status", available ? "1" : "0", "ChannelCode", ch.code, "Name", s.show.name,
					"Desc", s.show.desc, "StartTime", TIME.format(s.start), "EndTime", TIME.format(s.end));
		}
		return Resp.xml(x.close("Schedules").close("Root"));
	}

	private Resp queryLive(Req r) {
		List<Channel> list = channelsParam(r);
		if (list == null) {
			return fail(RC_NOT_FOUND, "频道不存在: " + r.p("ChannelCode"));
		}
		LocalDateTime at = timeParam(r.p("TimeStamp"));
		Xml x = ok();
		for (Channel ch : list) {
			Slot s = slotAt(ch, at);
			x.open("Channel", "Code", ch.code, "Name", ch.name, "Icon1", Catalog.logo(ch, 1), "Icon2", Catalog.logo(ch, 2),
					"BkImage1", Catalog.bk(ch, 1), "BkImage2", Catalog.bk(ch, 2), "ChannelID", ch.id);
			x.empty("Schedule", "Status", "1", "Name", s.show.name, "Desc", s.show.desc, "StartTime", TIME.format(s.start),
					"EndTime", TIME.format(s.end));
			x.close("Channel");
		}
		return Resp.xml(x.close("Root"));
	}

	private Resp queryReview(Req r) {
		List<Channel> list = channelsParam(r);
		if (list == null) {
			return fail(RC_NOT_FOUND, "频道不存在: " + r.p("ChannelCode"));
		}
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime windowStart = reviewWindowStart(now);
		Xml x = ok();
		for (Channel ch : list) {
			x.empty("Channel", "Code", ch.code, "Name", ch.name, "StartTime", TIME.format(windowStart), "EndTime", TIME.format(now));
		}
		return Resp.xml(x.close("Root"));
	}

	private List<Channel> channelsParam(Req r) {
		String code = r.p("ChannelCode", "");
		if (code.isEmpty()) {
			return new ArrayList<Channel>(catalog.channels.values());
		}
		Channel ch = catalog.channels.get(code);
		return ch == null ? null : Collections.singletonList(ch);
	}

	private Resp queryFilter(Req r) {
		String type = r.p("Type");
		Xml x = new Xml().open("filter");
		for (FilterType ft : catalog.filterTypes.values()) {
			if (type != null && !type.equals(ft.code)) {
				continue;
			}
			x.open("type", "name", ft.name, "code", ft.code);
			for (String kind : FilterType.KINDS) {
				for (FilterItem fi : ft.items(kind)) {
					x.empty(kind, "name", fi.name, "code", str(fi.code));
				}
			}
			x.close("type");
		}
		// no XML declaration: the client puts its own in front of the body
		return Resp.of(200, "text/xml; charset=UTF-8", x.close("filter").toString().getBytes(StandardCharsets.UTF_8));
	}

	private Resp queryFilterPrograms(Req r) {
		String code = r.p("Type", "");
		FilterType ft = catalog.filterTypes.get(code);
		if (ft == null) {
			return fail(RC_NOT_FOUND, "筛选类型不存在: " + code);
		}
		FilterItem genre = filterItem(ft, "genre", intParam(r, "Genre", 0));
		FilterItem region = filterItem(ft, "region", intParam(r, "Region", 0));
		FilterItem year = filterItem(ft, "year", intParam(r, "Year", 0));
		FilterItem order = filterItem(ft, "order", intParam(r, "Order", 0));
		if (genre == FilterItem.MISSING || region == FilterItem.MISSING || year == FilterItem.MISSING || order == FilterItem.MISSING) {
			return fail(RC_NOT_FOUND, "筛选条件不存在");
		}
		List<Program> list = new ArrayList<Program>();
		for (Program p : catalog.programsUnder(ft.top)) {
			if (genre != null && !p.genres().contains(genre.name)) {
				continue;
			}
			if (region != null && !region.name.equals(p.region)) {
				continue;
			}
			if (year != null && (p.year < year.from || p.year > year.to)) {
				continue;
			}
			list.add(p);
		}
		if (order != null) {
			final boolean byHot = "hot".equals(order.by);
			Collections.sort(list, new Comparator<Program>() {
				@Override
				public int compare(Program a, Program b) {
					return byHot ? Integer.compare(b.hot, a.hot) : Integer.compare(b.year, a.year);
				}
			});
		}
		int[] pg = page(r, list.size(), "PageSize");
		Xml x = ok().open("Programs", "TotalCount", str(list.size()));
		for (int i = pg[0]; i < pg[1]; i++) {
			program(x, list.get(i), false);
		}
		return Resp.xml(x.close("Programs").close("Root"));
	}

	/** null for code 0 (no selection), FilterItem.MISSING for a code the type does not have. */
	private static FilterItem filterItem(FilterType ft, String kind, int code) {
		if (code == 0) {
			return null;
		}
		for (FilterItem fi : ft.items(kind)) {
			if (fi.code == code) {
				return fi;
			}
		}
		return FilterItem.MISSING;
	}

	private Resp play(Req r) {
		String clipCode = r.p("ClipCode", "");
		String itemCode = r.p("ItemCode", "");
		Clip c = catalog.clips.get(clipCode);
		if (c == null && clipCode.isEmpty()) {
			Program p = catalog.programs.get(itemCode);
			if (p != null && !p.clips.isEmpty()) {
				c = p.clips.get(0);
			}
		}
		if (c == null) {
			return fail(RC_NOT_FOUND, "片段不存在: " + clipCode);
		}
		if (!itemCode.isEmpty() && !itemCode.equals(c.program.code)) {
			return fail(RC_NOT_FOUND, "片段" + c.code + "不属于节目" + itemCode);
		}
		if (!c.program.playable) {
			return fail(RC_NOT_PLAYABLE, "该节目暂无播放权限");
		}
		if (c.program.drm && !"1".equals(r.p("drm"))) {
			return fail(RC_DRM_REQUIRED, "该节目需要DRM播放");
		}
		Xml x = ok().open("Response").leaf("PlayURL", base + "/hls/" + c.code + "/index.m3u8").close("Response");
		return Resp.xml(x.close("Root"));
	}

	// ------------------------------------------------------------------ EPG XML pieces

	private static Xml ok() {
		return new Xml().decl().open("Root").empty("Result", "ResultCode", str(RC_OK), "ResultMsg", "成功");
	}

	private static Resp fail(int code, String msg) {
		Xml x = new Xml().decl().open("Root").empty("Result", "ResultCode", str(code), "ResultMsg", msg).close("Root");
		return Resp.xml(x);
	}

	private static void category(Xml x, Category c) {
		x.empty("Category", "Code", c.code, "Name", c.name, "ParentCode", c.parent == null ? null : c.parent.code,
				"Icon1", Catalog.catIcon(c, 1), "Icon2", Catalog.catIcon(c, 2), "TemplateCode", c.template);
	}

	private static void items(Xml x, List<Program> page, int total, boolean detail, String parent, boolean banner) {
		x.open("Programee", "TotalCount", str(total));
		for (Program p : page) {
			item(x, p, parent, banner);
		}
		x.close("Programee");
		if (detail) {
			x.open("Programs");
			for (Program p : page) {
				program(x, p, false);
			}
			x.close("Programs");
		}
	}

	private static void item(Xml x, Program p, String parent, boolean banner) {
		String poster = Catalog.image("poster", p);
		String wide = Catalog.image("banner", p);
		x.empty("Item", "Type", "0", "Code", p.code, "ParentCode", parent != null ? parent : p.categories.get(0).code,
				"Name", p.name, "Desc", p.desc, "Icon1", banner ? wide : poster, "Icon2", banner ? poster : wide,
				"Summary", p.genre + " / " + p.region + " / " + p.year);
	}

	private static void program(Xml x, Program p, boolean trailer) {
		x.open("Program", "Code", p.code, "Name", p.name, "Length", str(p.length * 60), "Type", "0",
				"EpisodeNum", str(p.clips.size()), "Actor", p.actor, "Director", p.director, "Region", p.region,
				"Language", p.language, "ProgramType", p.genre, "Keywords", p.keywords, "RatingLevel", p.rating,
				"Desc", p.desc, "SmallImage1", Catalog.image("poster", p), "SmallImage2", Catalog.image("thumb", p),
				"BigImage1", Catalog.image("banner", p), "BigImage2", Catalog.image("still", p));
		x.open("VideoClips");
		List<Clip> clips = trailer ? p.trailers : p.clips;
		for (int i = 0; i < clips.size(); i++) {
			Clip c = clips.get(i);
			x.empty("VideoClip", "VideoCode", c.code, "Type", trailer ? "2" : "1", "EpisodeIndex", str(c.episode),
					"OrderCode", str(i + 1), "Price", "0");
		}
		x.close("VideoClips").close("Program");
	}

	private static boolean withDetail(Req r) {
		// QueryProgramee sends "1&DetailType=2" as one value
		return r.p("Withdetail", "0").startsWith("1");
	}

	/** [from, to) of the page; throws BadParam for a bad PageIndex / page size. */
	private static int[] page(Req r, int total, String sizeName) {
		int index = intParam(r, "PageIndex", 1);
		int size = intParam(r, sizeName, Math.max(total, 1));
		if (index < 1) {
			throw new BadParam("PageIndex从1开始");
		}
		if (size < 1) {
			throw new BadParam(sizeName + "必须大于0");
		}
		long from = (long) (index - 1) * size;
		return new int[] {(int) Math.min(from, total), (int) Math.min(from + size, total)};
	}

	private static int intParam(Req r, String name, int def) {
		String v = r.p(name);
		if (empty(v)) {
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new BadParam(name + "=" + v);
		}
	}

	private static LocalDate dayParam(Req r, String name, LocalDate def) {
		String v = r.p(name);
		if (empty(v)) {
			return def;
		}
		try {
			return LocalDate.parse(v.trim(), DAY);
		} catch (DateTimeParseException e) {
			throw new BadParam(name + "=" + v);
		}
	}

	/** TimeStamp: empty = now, yyyyMMddHHmmss, epoch milliseconds (13 digits) or epoch seconds. */
	private static LocalDateTime timeParam(String v) {
		if (empty(v)) {
			return LocalDateTime.now();
		}
		v = v.trim();
		try {
			if (v.length() == 14) {
				return LocalDateTime.parse(v, TIME);
			}
			long n = Long.parseLong(v);
			Instant t = v.length() >= 13 ? Instant.ofEpochMilli(n) : Instant.ofEpochSecond(n);
			return LocalDateTime.ofInstant(t, ZoneId.systemDefault());
		} catch (RuntimeException e) {
			throw new BadParam("TimeStamp=" + v);
		}
	}

	// ------------------------------------------------------------------ schedules

	static final class Slot {
		final Show show;
		final LocalDateTime start;
		final LocalDateTime end;

		Slot(Show show, LocalDateTime start, LocalDateTime end) {
			this.show = show;
			this.start = start;
			this.end = end;
		}
	}

	/** The channel's show pattern repeated from 00:00, rotated by the day number. */
	static List<Slot> slots(Channel ch, LocalDate day) {
		// The guide is one fixed rotation of the channel's shows, not a real programme schedule.
		// Each day restarts at 00:00 with show floorMod(epochDay, n), and the last slot is cut at
		// midnight. For example, with three shows of 60, 90 and 30 minutes, day 19000 opens with
		// show 19000 mod 3 = 1 (the 90-minute one), and day 19001 opens with the 30-minute one.
		List<Slot> out = new ArrayList<Slot>();
		LocalDateTime t = day.atStartOfDay();
		LocalDateTime end = day.plusDays(1).atStartOfDay();
		int n = ch.shows.size();
		int idx = (int) Math.floorMod(day.toEpochDay(), (long) n);
		while (t.isBefore(end)) {
			Show s = ch.shows.get(idx % n);
			LocalDateTime e = t.plusMinutes(s.minutes);
			if (e.isAfter(end)) {
				e = end;
			}
			out.add(new Slot(s, t, e));
			t = e;
			idx++;
		}
		return out;
	}

	static Slot slotAt(Channel ch, LocalDateTime at) {
		for (Slot s : slots(ch, at.toLocalDate())) {
			if (!s.start.isAfter(at) && s.end.isAfter(at)) {
				return s;
			}
		}
		throw new IllegalStateException("no programme at " + at);
	}

	private LocalDateTime reviewWindowStart(LocalDateTime now) {
		return now.toLocalDate().minusDays(catalog.reviewDays).atStartOfDay();
	}

	// ------------------------------------------------------------------ DRM, BI, update, hot keys

	private Resp drmKey(Req r) {
		String code = r.p("Code", "");
		String date = r.p("Date", "");
		Clip c = catalog.clips.get(code);
		if (c == null || !c.program.drm) {
			return Resp.text(404, "");
		}
		if (date.isEmpty()) {
			return Resp.text(400, "");
		}
		log("DRM key for " + code + "/" + date + " (UserToken=" + r.p("UserToken") + ")");
		// a programme whose key was changed on the DRM server only: the key does not open its segments
		String hex = desEncryptHex(DRM_SCHEME, drmKeyText(c.program.staleDrmKey ? code + "#new" : code, date));
		return Resp.of(200, "text/plain; charset=UTF-8", hex.getBytes(StandardCharsets.US_ASCII));
	}

	private Resp biUpload(Req r) {
		if (!"POST".equals(r.method)) {
			return Resp.text(405, "POST only");
		}
		byte[] body = r.body;
		lastBiUpload = body.clone();
		try (OutputStream out = new FileOutputStream(biFile)) {
			out.write(body);
		} catch (IOException e) {
			log("cannot write " + biFile + ": " + e);
		}
		log("BI upload " + body.length + " B (Version=" + r.header("Version") + ", TerminalKind=" + r.header("TerminalKind")
				+ ", ReturnType=" + r.header("ReturnType") + ")");
		int code = RC_OK;
		String msg = "成功";
		if (body.length == 0) {
			code = BI_EMPTY;
			msg = "上传内容为空";
		} else {
			List<String> entries = zipEntries(body);
			if (entries == null) {
				code = BI_NOT_ZIP;
				msg = "上传内容不是zip文件";
			} else {
				log("BI zip entries: " + entries);
			}
		}
		Xml x = new Xml().decl().open("Root").empty("Result", "ResultCode", str(code), "ResultMsg", msg).close("Root");
		return Resp.xml(x);
	}

	/** Entry names of a zip, or null when the bytes are not a readable zip with at least one entry. */
	private static List<String> zipEntries(byte[] data) {
		if (data.length < 4 || data[0] != 'P' || data[1] != 'K' || data[2] != 3 || data[3] != 4) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry e;
			byte[] buf = new byte[4096];
			while ((e = zin.getNextEntry()) != null) {
				while (zin.read(buf) > 0) {
					// read through to check the entry
				}
				names.add(e.getName());
			}
		} catch (IOException e) {
			return null;
		}
		return names.isEmpty() ? null : names;
	}

	private Resp updateCheck(Req r) {
		int appId;
		int versionCode;
		try {
			appId = Integer.parseInt(r.p("app_id", "").trim());
			versionCode = Integer.parseInt(r.p("version_code", "").trim());
		} catch (NumberFormatException e) {
			return Resp.text(400, "app_id and version_code must be numbers");
		}
		String type = r.p("type", "");
		boolean required = "yes".equalsIgnoreCase(r.p("require", ""));
		Release rel = null;
		for (Release c : releases) {
			if (c.appId == appId && (c.type == null || c.type.equals(type)) && (rel == null || c.versionCode > rel.versionCode)) {
				rel = c;
			}
		}
		Resp resp;
		if (rel == null || !(rel.versionCode > versionCode || required)) {
			resp = Resp.of(200, "text/xml; charset=UTF-8", "<info></info>\n".getBytes(StandardCharsets.UTF_8));
		} else {
			String path = "/" + rel.appId + "/" + rel.versionCode + "/" + rel.name;
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<info>\n");
			sb.append("<app_id>").append(rel.appId).append("</app_id>\n");
			sb.append("<version_code>").append(rel.versionCode).append("</version_code>\n");
			sb.append("<version_number>").append(Xml.esc(rel.versionNumber)).append("</version_number>\n");
			sb.append("<name>").append(Xml.esc(rel.name)).append("</name>\n");
			sb.append("<size>").append(rel.data.length).append("</size>\n");
			sb.append("<nonce>").append(Xml.esc(rel.nonce)).append("</nonce>\n");
			sb.append("<url>").append(base).append("/software/download").append(path).append("</url>\n");
			sb.append("<cdnUrl>").append(base).append("/cdn").append(path).append("</cdnUrl>\n");
			sb.append("<checksum>").append(rel.md5).append("</checksum>\n");
			sb.append("</info>\n");
			resp = Resp.of(200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		String session = newToken("S");
		sessions.add(session);
		resp.headers.put("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
		return resp;
	}

	private Resp download(Req r, String rest) {
		String[] parts = rest.split("/");
		if (parts.length != 3) {
			return Resp.text(404, "no such package");
		}
		Release rel = null;
		for (Release c : releases) {
			if (String.valueOf(c.appId).equals(parts[0]) && String.valueOf(c.versionCode).equals(parts[1]) && c.name.equals(parts[2])) {
				rel = c;
			}
		}
		if (rel == null) {
			return Resp.text(404, "no such package");
		}
		if (!hasSession(r.header("Cookie"))) {
			return Resp.text(403, "no update session (Cookie)");
		}
		String nonce = r.p("nounce");
		if (nonce == null) {
			nonce = r.p("nonce");
		}
		if (nonce != null && !nonce.equals(rel.nonce)) {
			return Resp.text(403, "bad nonce");
		}
		String type = rel.name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		return ranged(r, type, rel.data);
	}

	private boolean hasSession(String cookie) {
		if (cookie == null) {
			return false;
		}
		for (String part : cookie.split(";")) {
			String p = part.trim();
			if (p.startsWith("JSESSIONID=") && sessions.contains(p.substring("JSESSIONID=".length()))) {
				return true;
			}
		}
		return false;
	}

	private static Resp ranged(Req r, String type, byte[] data) {
		String range = r.header("Range");
		if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
			String spec = range.trim().substring("bytes=".length());
			int dash = spec.indexOf('-');
			try {
				long start;
				long end;
				if (dash == 0) {
					long n = Long.parseLong(spec.substring(1).trim());
					start = Math.max(0, data.length - n);
					end = data.length - 1;
				} else {
					start = Long.parseLong(spec.substring(0, dash).trim());
					String e = spec.substring(dash + 1).trim();
					end = e.isEmpty() ? data.length - 1 : Math.min(Long.parseLong(e), data.length - 1);
				}
				if (start >= data.length || start > end) {
					Resp x = Resp.text(416, "");
					x.headers.put("Content-Range", "bytes */" + data.length);
					return x;
				}
				byte[] part = new byte[(int) (end - start + 1)];
				System.arraycopy(data, (int) start, part, 0, part.length);
				Resp x = Resp.of(206, type, part);
				x.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
				x.headers.put("Accept-Ranges", "bytes");
				return x;
			} catch (NumberFormatException e) {
				// malformed range: answer the whole body
			}
		}
		Resp x = Resp.of(200, type, data);
		x.headers.put("Accept-Ranges", "bytes");
		return x;
	}

	private Resp hotKeys(Req r) {
		if (!"searchkey".equals(r.p("action"))) {
			return Resp.of(400, "application/json; charset=UTF-8",
					"{\"Response\":[],\"message\":\"unknown action\"}".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder sb = new StringBuilder("{\"Response\":[");
		for (int i = 0; i < catalog.hotKeys.size(); i++) {
			HotKey k = catalog.hotKeys.get(i);
			if (i > 0) {
				sb.append(',');
			}
			sb.append("{\"id\":").append(k.id).append(",\"searchkey\":").append(json(k.key)).append(",\"build_time\":")
					.append(json(k.buildTime)).append(",\"status\":").append(k.status).append('}');
		}
		sb.append("]}");
		return Resp.of(200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ images

	private Resp image(String path) {
		if (!catalog.images.contains(path)) {
			return Resp.text(404, "no such image");
		}
		byte[] png = images.get(path);
		if (png == null) {
			png = renderPng(path);
			images.put(path, png);
		}
		Resp x = Resp.of(200, "image/png", png);
		x.headers.put("Cache-Control", "max-age=86400");
		return x;
	}

	private static byte[] renderPng(String path) {
		String kind = path.split("/")[2];
		int w = 100;
		int h = 100;
		if (kind.equals("poster")) {
			w = 160;
			h = 220;
		} else if (kind.equals("thumb")) {
			w = 120;
			h = 90;
		} else if (kind.equals("banner")) {
			w = 480;
			h = 200;
		} else if (kind.equals("still")) {
			w = 320;
			h = 180;
		} else if (kind.equals("cat")) {
			w = 96;
			h = 96;
		} else if (kind.equals("logo")) {
			w = 120;
			h = 60;
		} else if (kind.equals("bk")) {
			w = 480;
			h = 270;
		}
		// Every image is one flat colour filling a canvas sized by its kind folder (a poster is
		// 160x220, a logo 120x60). The colour comes from the first three MD5 bytes of the file
		// name, each channel kept in 64..255 (64 + 255*3/4 = 255). A real image server returns the
		// artwork itself; here a client gets only the right size and a colour that stays the same
		// for each name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] d = md5(name);
		Color color = new Color(64 + (d[0] & 0xff) * 3 / 4, 64 + (d[1] & 0xff) * 3 / 4, 64 + (d[2] & 0xff) * 3 / 4);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ HLS

	/** /hls/{clip}/index.m3u8, /hls/{clip}/key, /hls/{clip}/{kbps}/index.m3u8, /hls/{clip}/{kbps}/seg{n}.ts */
	private Resp hls(Req r, String[] parts) {
		Clip c = parts.length >= 2 ? catalog.clips.get(parts[0]) : null;
		if (c == null) {
			return Resp.text(404, "no such clip");
		}
		Program p = c.program;
		if (!p.playable) {
			return Resp.text(403, "not playable");
		}
		String clipBase = base + "/hls/" + c.code;
		if (parts.length == 2 && parts[1].equals("index.m3u8")) {
			return master(clipBase, VOD_KBPS);
		}
		if (parts.length == 2 && parts[1].equals("key")) {
			if (p.drm) {
				return Resp.text(404, "key is served by the DRM server");
			}
			if (p.missingKey) {
				return Resp.text(404, "no such key");
			}
			return Resp.of(200, "application/octet-stream", programKey(p));
		}
		int kbps = parts.length == 3 ? variant(parts[1], VOD_KBPS) : -1;
		if (kbps < 0) {
			return Resp.text(404, "no such variant");
		}
		int total = c.seconds;
		int n = (total + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
		byte[] iv = md5("iv:" + c.code + "/" + kbps);
		if (parts[2].equals("index.m3u8")) {
			String keyUri;
			String query = "";
			if (p.drm) {
				String date = DAY.format(LocalDate.now());
				keyUri = DRM_SCHEME + "://" + c.code + "/" + date;
				query = "?k=" + date;
			} else {
				keyUri = clipBase + "/key";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
			sb.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
			sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(keyUri).append("\",IV=0x").append(hex(iv)).append('\n');
			for (int i = 0; i < n; i++) {
				sb.append("#EXTINF:").append(segmentSeconds(total, i)).append(",\n");
				sb.append(clipBase).append('/').append(kbps).append("/seg").append(i).append(".ts").append(query).append('\n');
			}
			sb.append("#EXT-X-ENDLIST\n");
			return playlist(sb);
		}
		int i = segmentIndex(parts[2], "seg");
		if (i < 0 || i >= n || i == p.missingSegment) {
			return Resp.text(404, "no such segment");
		}
		byte[] key;
		if (p.drm) {
			String date = r.p("k", "");
			if (date.isEmpty()) {
				return Resp.text(400, "missing key date");
			}
			key = drmKeyText(c.code, date).getBytes(StandardCharsets.US_ASCII);
		} else {
			key = programKey(p);
		}
		int dur = segmentSeconds(total, i);
		byte[] ts = tsSegment(c.code + "/" + kbps, i, packets(kbps, dur), (long) i * SEGMENT_SECONDS);
		return Resp.of(200, "video/mp2t", aes(key, iv, ts));
	}

	/** /live/{ch}/index.m3u8, /live/{ch}/key, /live/{ch}/{kbps}/index.m3u8, /live/{ch}/{kbps}/{seq}.ts */
	private Resp live(Req r, String[] parts) {
		Channel ch = parts.length >= 2 ? catalog.channels.get(parts[0]) : null;
		if (ch == null) {
			return Resp.text(404, "no such channel");
		}
		String chBase = base + "/live/" + ch.code;
		if (parts.length == 2 && parts[1].equals("index.m3u8")) {
			return master(chBase, LIVE_KBPS);
		}
		if (parts.length == 2 && parts[1].equals("key")) {
			return Resp.of(200, "application/octet-stream", channelKey(ch));
		}
		int kbps = parts.length == 3 ? variant(parts[1], LIVE_KBPS) : -1;
		if (kbps < 0) {
			return Resp.text(404, "no such variant");
		}
		// Live segments are not recorded. The sequence number is wall-clock seconds divided by 10,
		// and any number from the start of the review window up to now is built on request. So
		// segments exist even for times before this server started, which a server that records
		// the channel could not have.
		long nowSeq = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
		byte[] iv = md5("iv:" + ch.code + "/" + kbps);
		if (parts[2].equals("index.m3u8")) {
			long first = nowSeq - LIVE_WINDOW + 1;
			StringBuilder sb = new StringBuilder();
			sb.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
			sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
			sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(chBase).append("/key\",IV=0x").append(hex(iv)).append('\n');
			for (long s = first; s <= nowSeq; s++) {
				sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(",\n");
				sb.append(chBase).append('/').append(kbps).append('/').append(s).append(".ts\n");
			}
			return playlist(sb);
		}
		long seq = segmentIndex(parts[2], "");
		long windowSeq = reviewWindowStart(LocalDateTime.now()).atZone(ZoneId.systemDefault()).toEpochSecond() / SEGMENT_SECONDS;
		if (seq < windowSeq || seq > nowSeq) {
			return Resp.text(404, "no such segment");
		}
		byte[] ts = tsSegment(ch.code + "/" + kbps, seq, packets(kbps, SEGMENT_SECONDS), seq * SEGMENT_SECONDS);
		return Resp.of(200, "video/mp2t", aes(channelKey(ch), iv, ts));
	}

	/** /review/{ch}/index.m3u8?starttime={epoch s}&endtime={epoch s}: the recorded range as a VOD playlist. */
	private Resp review(Req r, String[] parts) {
		Channel ch = parts.length == 2 && parts[1].equals("index.m3u8") ? catalog.channels.get(parts[0]) : null;
		if (ch == null) {
			return Resp.text(404, "no such channel");
		}
		long start;
		long end;
		try {
			start = Long.parseLong(r.p("starttime", "").trim());
			end = Long.parseLong(r.p("endtime", "").trim());
		} catch (NumberFormatException e) {
			return Resp.text(400, "starttime and endtime must be epoch seconds");
		}
		long now = System.currentTimeMillis() / 1000;
		long windowStart = reviewWindowStart(LocalDateTime.now()).atZone(ZoneId.systemDefault()).toEpochSecond();
		if (end > now) {
			end = now; // recorded so far
		}
		if (start < windowStart || start >= end) {
			return Resp.text(403, "outside the review window");
		}
		if (end - start > 86400) {
			return Resp.text(400, "range longer than a day");
		}
		int kbps = LIVE_KBPS[LIVE_KBPS.length - 1];
		String chBase = base + "/live/" + ch.code;
		byte[] iv = md5("iv:" + ch.code + "/" + kbps);
		long first = start / SEGMENT_SECONDS;
		long last = (end - 1) / SEGMENT_SECONDS;
		StringBuilder sb = new StringBuilder();
		sb.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
		sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append("\n#EXT-X-PLAYLIST-TYPE:VOD\n");
		sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(chBase).append("/key\",IV=0x").append(hex(iv)).append('\n');
		for (long s = first; s <= last; s++) {
			sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(",\n");
			sb.append(chBase).append('/').append(kbps).append('/').append(s).append(".ts\n");
		}
		sb.append("#EXT-X-ENDLIST\n");
		return playlist(sb);
	}

	private static Resp master(String prefix, int[] variants) {
		StringBuilder sb = new StringBuilder("#EXTM3U\n");
		for (int kbps : variants) {
			sb.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(kbps * 1000).append('\n');
			sb.append(prefix).append('/').append(kbps).append("/index.m3u8\n");
		}
		return playlist(sb);
	}

	private static Resp playlist(StringBuilder sb) {
		return Resp.of(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static int variant(String s, int[] variants) {
		for (int v : variants) {
			if (String.valueOf(v).equals(s)) {
				return v;
			}
		}
		return -1;
	}

	/** n from "{prefix}{n}.ts", or -1. */
	private static int segmentIndex(String name, String prefix) {
		if (!name.startsWith(prefix) || !name.endsWith(".ts")) {
			return -1;
		}
		try {
			return Integer.parseInt(name.substring(prefix.length(), name.length() - 3));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int segmentSeconds(int total, int i) {
		return Math.min(SEGMENT_SECONDS, total - i * SEGMENT_SECONDS);
	}

	/** Synthetic bit rate: 1/50 of the advertised one, at least 4 packets. */
	private static int packets(int kbps, int seconds) {
		// Segments are far smaller than the BANDWIDTH the master playlist announces, unlike media
		// from a real HLS server. At 512 kbps a 10 s segment is max(4, 512*10/80) = 64 packets,
		// 12032 bytes before encryption. Real media at 512 kbps would take about 640000 bytes for
		// the same 10 seconds.
		return Math.max(4, kbps * seconds / 80);
	}

	static byte[] programKey(Program p) {
		return md5("aes-key:" + p.code);
	}

	static byte[] channelKey(Channel ch) {
		return md5("aes-key:" + ch.code);
	}

	/** The 16 ASCII characters that are the AES key of DRM content {code} on {date}. */
	static String drmKeyText(String code, String date) {
		return md5Hex("drm-key:" + code + "/" + date).substring(0, 16).toUpperCase(Locale.ROOT);
	}

	/**
	 * A deterministic MPEG-TS segment: PAT, PMT (one H.264 stream on PID 0x100), then PID 0x100
	 * packets, the first opening a PES with a PTS, the rest pseudo-random payload.
	 */
	static byte[] tsSegment(String seed, long seq, int packets, long startSeconds) {
		// After the PES header, every packet carries random bytes from a Random seeded by the seed
		// text and sequence number. The segment therefore parses as a transport stream, but it
		// holds no H.264 picture a player could show, unlike a segment from a real media server.
		// The same clip or channel, bitrate and index always give the same bytes.
		byte[] out = new byte[packets * 188];
		Random rnd = new Random(seedLong(seed + "#" + seq));
		int cc = 0;
		for (int k = 0; k < packets; k++) {
			int off = k * 188;
			if (k == 0) {
				psiPacket(out, off, 0x0000, new int[] {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00});
				continue;
			}
			if (k == 1) {
				psiPacket(out, off, 0x1000, new int[] {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00,
						0x1B, 0xE1, 0x00, 0xF0, 0x00});
				continue;
			}
			boolean first = k == 2;
			out[off] = 0x47;
			out[off + 1] = (byte) ((first ? 0x40 : 0x00) | 0x01);
			out[off + 2] = 0x00;
			out[off + 3] = (byte) (0x10 | (cc++ & 0x0F));
			int p = off + 4;
			if (first) {
				long pts = (startSeconds * 90000L + 126000L) & 0x1FFFFFFFFL;
				int[] pes = {0x00, 0x00, 0x01, 0xE0, 0x00, 0x00, 0x80, 0x80, 0x05,
						(int) (0x21 | ((pts >> 29) & 0x0E)), (int) ((pts >> 22) & 0xFF), (int) (((pts >> 14) & 0xFE) | 1),
						(int) ((pts >> 7) & 0xFF), (int) (((pts << 1) & 0xFE) | 1)};
				for (int b : pes) {
					out[p++] = (byte) b;
				}
			}
			byte[] payload = new byte[off + 188 - p];
			rnd.nextBytes(payload);
			System.arraycopy(payload, 0, out, p, payload.length);
		}
		return out;
	}

	private static void psiPacket(byte[] out, int off, int pid, int[] section) {
		out[off] = 0x47;
		out[off + 1] = (byte) (0x40 | ((pid >> 8) & 0x1F));
		out[off + 2] = (byte) (pid & 0xFF);
		out[off + 3] = 0x10;
		out[off + 4] = 0x00; // pointer field
		int p = off + 5;
		for (int b : section) {
			out[p++] = (byte) b;
		}
		int crc = crc32Mpeg(out, off + 5, section.length);
		out[p++] = (byte) (crc >>> 24);
		out[p++] = (byte) (crc >>> 16);
		out[p++] = (byte) (crc >>> 8);
		out[p++] = (byte) crc;
		while (p < off + 188) {
			out[p++] = (byte) 0xFF;
		}
	}

	private static int crc32Mpeg(byte[] data, int off, int len) {
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (data[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
		}
		return crc;
	}

	// ------------------------------------------------------------------ crypto and helpers

	static byte[] aes(byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As com.eltelin.request.BaseRequest.desEncrypt(key, text): DES/ECB/PKCS5 with padAndHashKey, upper-case hex. */
	static String desEncryptHex(String key, String text) {
		try {
			String k = padAndHashKey(key);
			SecretKey secret = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k.getBytes(StandardCharsets.US_ASCII)));
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, secret);
			return hex(c.doFinal(text.getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As BaseRequest.padAndHashKey: pad with "0" to 24 characters, SHA-1, upper-case hex. */
	static String padAndHashKey(String key) {
		StringBuilder sb = new StringBuilder(key);
		while (sb.length() < 24) {
			sb.append('0');
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA");
			return hex(sha.digest(sb.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5Hex(String s) {
		return hex(md5(s));
	}

	static long seedLong(String s) {
		byte[] d = md5(s);
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (d[i] & 0xFF);
		}
		return v;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}

	private String newToken(String prefix) {
		byte[] b = new byte[12];
		random.nextBytes(b);
		return prefix + hex(b).toUpperCase(Locale.ROOT);
	}

	static String str(int n) {
		return String.valueOf(n);
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange ex, Resp r) throws IOException {
		Headers h = ex.getResponseHeaders();
		if (r.type != null) {
			h.set("Content-Type", r.type);
		}
		for (Map.Entry<String, String> e : r.headers.entrySet()) {
			h.add(e.getKey(), e.getValue());
		}
		try {
			if ("HEAD".equals(ex.getRequestMethod())) {
				h.set("Content-Length", String.valueOf(r.body.length));
				ex.sendResponseHeaders(r.status, -1);
			} else if (r.body.length == 0) {
				ex.sendResponseHeaders(r.status, -1);
			} else {
				ex.sendResponseHeaders(r.status, r.body.length);
				OutputStream os = ex.getResponseBody();
				os.write(r.body);
				os.close();
			}
		} finally {
			ex.close();
		}
	}

	// ------------------------------------------------------------------ request / response

	static final class BadParam extends RuntimeException {
		private static final long serialVersionUID = 1L;

		BadParam(String msg) {
			super(msg);
		}
	}

	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final byte[] body;
		final Map<String, String> params = new LinkedHashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			this.method = ex.getRequestMethod();
			this.path = ex.getRequestURI().getPath();
			this.body = readAll(ex.getRequestBody());
			parseForm(ex.getRequestURI().getRawQuery(), params);
			String type = header("Content-Type");
			String text = new String(body, StandardCharsets.UTF_8);
			if (type != null && type.toLowerCase(Locale.ROOT).contains("application/x-www-form-urlencoded")) {
				parseForm(text.trim(), params);
			} else if (path.startsWith("/System/") && body.length > 0) {
				// the core AAA request may come as a form body or as the bare request XML
				if (text.trim().startsWith("<")) {
					if (!params.containsKey("request")) {
						params.put("request", text.trim());
					}
				} else {
					parseForm(text.trim(), params);
				}
			}
		}

		/** The parameter, matched exactly or else ignoring case. */
		String p(String name) {
			String v = params.get(name);
			if (v != null) {
				return v;
			}
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
			return null;
		}

		String p(String name, String def) {
			String v = p(name);
			return v == null ? def : v;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		private static void parseForm(String s, Map<String, String> out) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				out.put(decode(k), decode(v));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	static final class Resp {
		int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		private Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp of(int status, String type, byte[] body) {
			return new Resp(status, type, body);
		}

		static Resp xml(Xml x) {
			return new Resp(200, "text/xml; charset=UTF-8", x.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Resp text(int status, String s) {
			return new Resp(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Minimal XML writer; attributes with a null or empty value are left out. */
	static final class Xml {
		private final StringBuilder sb = new StringBuilder(512);

		Xml decl() {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			return this;
		}

		Xml open(String name, String... attrs) {
			start(name, attrs);
			sb.append('>');
			return this;
		}

		Xml empty(String name, String... attrs) {
			start(name, attrs);
			sb.append("/>");
			return this;
		}

		Xml close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		Xml leaf(String name, String text) {
			sb.append('<').append(name).append('>').append(esc(text == null ? "" : text)).append("</").append(name).append('>');
			return this;
		}

		private void start(String name, String[] attrs) {
			sb.append('<').append(name);
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				if (ContentServer.empty(attrs[i + 1])) {
					continue;
				}
				sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			}
		}

		static String esc(String s) {
			StringBuilder b = new StringBuilder(s.length() + 16);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&':
					b.append("&amp;");
					break;
				case '<':
					b.append("&lt;");
					break;
				case '>':
					b.append("&gt;");
					break;
				case '"':
					b.append("&quot;");
					break;
				default:
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						b.append(c);
					}
				}
			}
			return b.toString();
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	// ------------------------------------------------------------------ catalog model

	static final class Category {
		String code;
		String name;
		String template;
		Category parent;
		final List<Category> children = new ArrayList<Category>();
		final List<Program> programs = new ArrayList<Program>();

		Category top() {
			Category c = this;
			while (c.parent != null) {
				c = c.parent;
			}
			return c;
		}
	}

	static final class Program {
		String code;
		String name;
		String actor;
		String director;
		String region;
		String language;
		String genre;
		String keywords;
		String rating;
		String desc;
		int length;
		int year;
		int hot;
		boolean drm;
		boolean playable = true;
		int missingSegment = -1;
		boolean missingKey;
		boolean staleDrmKey;
		final List<Category> categories = new ArrayList<Category>();
		final List<Clip> clips = new ArrayList<Clip>();
		final List<Clip> trailers = new ArrayList<Clip>();

		List<String> genres() {
			List<String> out = new ArrayList<String>();
			if (genre != null) {
				for (String g : genre.split("[；;]")) {
					out.add(g.trim());
				}
			}
			return out;
		}
	}

	static final class Clip {
		String code;
		Program program;
		int episode;
		int seconds;
		boolean trailer;
	}

	static final class Reco {
		String code;
		String name;
		final List<Program> items = new ArrayList<Program>();
		final List<Category> cats = new ArrayList<Category>();
		final List<String> catNames = new ArrayList<String>();
	}

	static final class Channel {
		String code;
		String id;
		String name;
		String desc;
		int type;
		int timeshift;
		final List<Show> shows = new ArrayList<Show>();
	}

	static final class Show {
		String name;
		String desc;
		int minutes;
	}

	static final class FilterType {
		static final String[] KINDS = {"genre", "region", "year", "order"};
		String code;
		String name;
		Category top;
		final Map<String, List<FilterItem>> lists = new LinkedHashMap<String, List<FilterItem>>();

		List<FilterItem> items(String kind) {
			List<FilterItem> l = lists.get(kind);
			return l == null ? Collections.<FilterItem>emptyList() : l;
		}
	}

	static final class FilterItem {
		static final FilterItem MISSING = new FilterItem();
		int code;
		String name;
		int from = Integer.MIN_VALUE;
		int to = Integer.MAX_VALUE;
		String by;
	}

	static final class HotKey {
		int id;
		String key;
		String buildTime;
		int status;
	}

	static final class Catalog {
		File file;
		String userGroup;
		int reviewDays;
		int futureDays;
		final List<Category> tops = new ArrayList<Category>();
		final Map<String, Category> categories = new LinkedHashMap<String, Category>();
		final Map<String, Program> programs = new LinkedHashMap<String, Program>();
		final Map<String, Clip> clips = new LinkedHashMap<String, Clip>();
		final Map<String, Reco> recos = new LinkedHashMap<String, Reco>();
		final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
		final Map<String, FilterType> filterTypes = new LinkedHashMap<String, FilterType>();
		final List<HotKey> hotKeys = new ArrayList<HotKey>();
		final Set<String> images = new LinkedHashSet<String>();

		/** Programmes of c and of its sub-categories, in catalog order, without duplicates. */
		List<Program> programsUnder(Category c) {
			LinkedHashSet<Program> set = new LinkedHashSet<Program>();
			collect(c, set);
			List<Program> ordered = new ArrayList<Program>();
			for (Program p : programs.values()) {
				if (set.contains(p)) {
					ordered.add(p);
				}
			}
			return ordered;
		}

		private static void collect(Category c, Set<Program> out) {
			out.addAll(c.programs);
			for (Category child : c.children) {
				collect(child, out);
			}
		}

		static String safe(String code) {
			return code.replaceAll("[^A-Za-z0-9_-]", "_");
		}

		static String catIcon(Category c, int n) {
			return "/img/cat/" + safe(c.code) + "_" + n + ".png";
		}

		static String image(String kind, Program p) {
			return "/img/" + kind + "/" + safe(p.code) + ".png";
		}

		static String logo(Channel ch, int n) {
			return "/img/logo/" + safe(ch.code) + "_" + n + ".png";
		}

		static String bk(Channel ch, int n) {
			return "/img/bk/" + safe(ch.code) + "_" + n + ".png";
		}

		static Catalog load(File f) throws IOException {
			Element root = parseFile(f);
			Catalog c = new Catalog();
			c.file = f;
			c.userGroup = attr(root, "userGroup", "SMG_GROUP");
			c.reviewDays = intAttr(root, "reviewDays", 7);
			c.futureDays = intAttr(root, "futureDays", 2);
			for (Element e : children(child(root, "categories"), "category")) {
				c.tops.add(c.readCategory(e, null));
			}
			for (Element e : children(child(root, "programs"), "program")) {
				c.readProgram(e);
			}
			for (Element e : children(root, "recommend")) {
				c.readReco(e);
			}
			for (Element e : children(child(root, "channels"), "channel")) {
				c.readChannel(e);
			}
			for (Element e : children(child(root, "filters"), "type")) {
				c.readFilterType(e);
			}
			for (Element e : children(child(root, "hotkeys"), "key")) {
				HotKey k = new HotKey();
				k.id = intAttr(e, "id", c.hotKeys.size() + 1);
				k.key = e.getTextContent().trim();
				k.buildTime = attr(e, "build_time", "");
				k.status = intAttr(e, "status", 1);
				c.hotKeys.add(k);
			}
			for (Category cat : c.categories.values()) {
				c.images.add(catIcon(cat, 1));
				c.images.add(catIcon(cat, 2));
			}
			for (Program p : c.programs.values()) {
				for (String kind : new String[] {"poster", "thumb", "banner", "still"}) {
					c.images.add(image(kind, p));
				}
			}
			for (Channel ch : c.channels.values()) {
				c.images.add(logo(ch, 1));
				c.images.add(logo(ch, 2));
				c.images.add(bk(ch, 1));
				c.images.add(bk(ch, 2));
			}
			return c;
		}

		private Category readCategory(Element e, Category parent) {
			Category c = new Category();
			c.code = need(e, "code");
			c.name = need(e, "name");
			c.template = attr(e, "template", null);
			c.parent = parent;
			if (categories.put(c.code, c) != null) {
				throw new IllegalArgumentException("duplicate category " + c.code);
			}
			for (Element child : children(e, "category")) {
				c.children.add(readCategory(child, c));
			}
			return c;
		}

		private void readProgram(Element e) {
			Program p = new Program();
			p.code = need(e, "code");
			p.name = need(e, "name");
			p.length = intAttr(e, "length", 0);
			p.year = intAttr(e, "year", 0);
			p.hot = intAttr(e, "hot", 0);
			p.actor = attr(e, "actor", null);
			p.director = attr(e, "director", null);
			p.region = attr(e, "region", null);
			p.language = attr(e, "language", null);
			p.genre = attr(e, "genre", null);
			p.keywords = attr(e, "keywords", null);
			p.rating = attr(e, "rating", null);
			p.desc = attr(e, "desc", null);
			p.drm = "true".equals(attr(e, "drm", "false"));
			p.playable = !"false".equals(attr(e, "playable", "true"));
			p.missingSegment = intAttr(e, "missingSegment", -1);
			p.missingKey = "true".equals(attr(e, "missingKey", "false"));
			p.staleDrmKey = "true".equals(attr(e, "staleDrmKey", "false"));
			for (String code : need(e, "categories").trim().split("\\s+")) {
				Category c = categories.get(code);
				if (c == null) {
					throw new IllegalArgumentException("program " + p.code + ": unknown category " + code);
				}
				p.categories.add(c);
				c.programs.add(p);
			}
			for (Element ce : children(e, null)) {
				boolean trailer = ce.getTagName().equals("trailer");
				if (!trailer && !ce.getTagName().equals("clip")) {
					continue;
				}
				Clip clip = new Clip();
				clip.code = need(ce, "code");
				clip.program = p;
				clip.trailer = trailer;
				clip.episode = intAttr(ce, "episode", 1);
				clip.seconds = intAttr(ce, "seconds", p.length * 60);
				if (clip.seconds <= 0) {
					throw new IllegalArgumentException("clip " + clip.code + " has no length");
				}
				if (clips.put(clip.code, clip) != null) {
					throw new IllegalArgumentException("duplicate clip " + clip.code);
				}
				(trailer ? p.trailers : p.clips).add(clip);
			}
			if (p.clips.isEmpty()) {
				throw new IllegalArgumentException("program " + p.code + " has no clip");
			}
			if (programs.put(p.code, p) != null) {
				throw new IllegalArgumentException("duplicate program " + p.code);
			}
		}

		private void readReco(Element e) {
			Reco r = new Reco();
			r.code = need(e, "code");
			r.name = attr(e, "name", r.code);
			for (Element ie : children(e, "item")) {
				Program p = programs.get(need(ie, "ref"));
				if (p == null) {
					throw new IllegalArgumentException("recommend " + r.code + ": unknown program " + ie.getAttribute("ref"));
				}
				r.items.add(p);
			}
			for (Element ce : children(e, "category")) {
				Category c = categories.get(need(ce, "ref"));
				if (c == null) {
					throw new IllegalArgumentException("recommend " + r.code + ": unknown category " + ce.getAttribute("ref"));
				}
				r.cats.add(c);
				r.catNames.add(attr(ce, "name", c.name));
			}
			recos.put(r.code, r);
		}

		private void readChannel(Element e) {
			Channel ch = new Channel();
			ch.code = need(e, "code");
			ch.id = attr(e, "id", ch.code);
			ch.name = need(e, "name");
			ch.desc = attr(e, "desc", null);
			ch.type = intAttr(e, "type", 1);
			ch.timeshift = intAttr(e, "timeshift", 0);
			for (Element se : children(e, "show")) {
				Show s = new Show();
				s.name = need(se, "name");
				s.desc = attr(se, "desc", s.name);
				s.minutes = intAttr(se, "minutes", 0);
				if (s.minutes <= 0) {
					throw new IllegalArgumentException("channel " + ch.code + ": show " + s.name + " needs minutes");
				}
				ch.shows.add(s);
			}
			if (ch.shows.isEmpty()) {
				throw new IllegalArgumentException("channel " + ch.code + " has no show");
			}
			channels.put(ch.code, ch);
		}

		private void readFilterType(Element e) {
			FilterType ft = new FilterType();
			ft.code = need(e, "code");
			ft.name = need(e, "name");
			ft.top = categories.get(need(e, "category"));
			if (ft.top == null) {
				throw new IllegalArgumentException("filter " + ft.code + ": unknown category " + e.getAttribute("category"));
			}
			for (String kind : FilterType.KINDS) {
				List<FilterItem> list = new ArrayList<FilterItem>();
				for (Element ie : children(e, kind)) {
					FilterItem fi = new FilterItem();
					fi.code = Integer.parseInt(need(ie, "code"));
					fi.name = need(ie, "name");
					fi.from = intAttr(ie, "from", Integer.MIN_VALUE);
					fi.to = intAttr(ie, "to", Integer.MAX_VALUE);
					fi.by = attr(ie, "by", "year");
					list.add(fi);
				}
				ft.lists.put(kind, list);
			}
			filterTypes.put(ft.code, ft);
		}
	}

	static final class Release {
		int appId;
		int versionCode;
		String versionNumber;
		String nonce;
		String name;
		String type;
		byte[] data;
		String md5;

		static List<Release> load(File f) throws IOException {
			List<Release> out = new ArrayList<Release>();
			if (!f.isFile()) {
				log("no " + f + ": the update server has no packages");
				return out;
			}
			File home = f.getAbsoluteFile().getParentFile();
			for (Element e : children(parseFile(f), "release")) {
				Release r = new Release();
				r.appId = Integer.parseInt(need(e, "app_id"));
				r.versionCode = Integer.parseInt(need(e, "version_code"));
				r.versionNumber = attr(e, "version_number", String.valueOf(r.versionCode));
				r.nonce = need(e, "nonce");
				r.name = need(e, "name");
				r.type = attr(e, "type", null);
				String file = attr(e, "file", null);
				if (file != null) {
					r.data = Files.readAllBytes(new File(home, file).toPath());
				} else {
					// With no file attribute, the package is that many bytes from a Random seeded
					// by app id, version code and name, not an installable APK. Its size and MD5
					// checksum still match what update.do announces, so a download can be checked
					// end to end.
					r.data = new byte[Integer.parseInt(need(e, "generate"))];
					new Random(seedLong("release:" + r.appId + ":" + r.versionCode + ":" + r.name)).nextBytes(r.data);
				}
				r.md5 = attr(e, "checksum", hex(md5(r.data)));
				out.add(r);
			}
			return out;
		}
	}

	// ------------------------------------------------------------------ DOM helpers

	static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		f.setExpandEntityReferences(false);
		return f;
	}

	static Element parseFile(File f) throws IOException {
		try {
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(f);
			return doc.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}

	static Element child(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Child elements of parent (all when name is null); none when parent is null. */
	static List<Element> children(Element parent, String name) {
		List<Element> out = new ArrayList<Element>();
		if (parent == null) {
			return out;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	static String attr(Element e, String name, String def) {
		String v = e.getAttribute(name);
		return v == null || v.isEmpty() ? def : v;
	}

	static String need(Element e, String name) {
		String v = e.getAttribute(name);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("<" + e.getTagName() + "> needs " + name);
		}
		return v;
	}

	static int intAttr(Element e, String name, int def) {
		String v = attr(e, name, null);
		return v == null ? def : Integer.parseInt(v.trim());
	}
}
