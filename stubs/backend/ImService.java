/*
 * Stand-in for the app's server, http://www.im-service.example/im.do (com.talrivan.service.IMService
 * is its client), with the image host (uploader/image.php, /users/headerimg/, /im/userface/,
 * /im/sharing/) and the header photo upload (uploader/upload.php). State lives in memory:
 * accounts, presence, positions, friends, favourites, likes, blocks, reports, emails, shared photos, credit,
 * call privacy, meditation sessions. Chat messages, typing and list changes are pushed as lines
 * "rand=R&type=T&from=NAME&..." to the app's listening socket (127.0.0.1, the clientPort it sends
 * with getFriendList). No purchase ever completes here.
 */
package backend;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class ImService {

	static final int PAGE = 20;
	/** The header photo slots 1 to 3 (UploadPhotos' uploadedfile1..3), as the app names them. */
	static final String[] HEADERS = { "left", "center", "right" };
	/**
	 * The in-app products on sale: type, name id (BuyCallCredit's store ids: 1 to 24 hours of call
	 * credit, unlimited calls, donations), price as the store shows it (currency letters, then amount).
	 */
	static final String[][] PRODUCTS = products();

	static String[][] products() {
		List<String[]> p = new ArrayList<String[]>();
		for (int h = 1; h <= 24; h++) {
			p.add(new String[] { "credit", String.format("call_unmanaged_credit_%03d", h), String.format(java.util.Locale.US, "USD%.2f", 0.99 * h) });
		}
		p.add(new String[] { "credit", "call_managed_credit_infinite", "USD49.99" });
		String[] donations = { "donation_001", "USD0.99", "donation_002", "USD2.99", "donation_003", "USD4.99",
				"donation_004", "USD9.99", "call_credit_001", "USD2.99" };
		for (int i = 0; i < donations.length; i += 2) p.add(new String[] { "donation", donations[i], donations[i + 1] });
		return p.toArray(new String[0][]);
	}
	/** Profile fields a member record carries, in the order the parsers read them (after the fixed ones). */
	static final String[] PROFILE = { "mheadline", "maboutuser", "mrelationship", "mbodytype", "methnic", "mreligious",
			"mheight", "msmoke", "mdrink", "mexercise", "mdiet", "mlanguages", "meducation", "moccupation", "mbodyarts",
			"mhavekids", "mwantkids", "mintent" };

	static class User {
		int id;
		String name, password, email, sex, country, state, syscode;
		int birthYear, birthMonth, birthDay;
		long registered = System.currentTimeMillis(), lastSeen;
		boolean online, deleted, hibernated, publicView = true, spotlight, allowShare = true, showLocation, sip;
		int status = 7, wantedStatus = 0, credit, earned, clientPort;
		String sign = "", face = "default.gif", approval = "none", callRestriction = "all", callGender = "all";
		String newsEmail = "true", notifEmail = "true", notifChat = "true";
		final Map<String, String> profile = new HashMap<String, String>();
		final byte[][] headers = new byte[3][];
		byte[] faceImage;
		double[] position; // latitude, longitude of the last saveLocation
		final Map<String, String> friends = new LinkedHashMap<String, String>(); // name -> friend|sent|received
		final Set<String> blockedFriends = new LinkedHashSet<String>(), blockedMembers = new LinkedHashSet<String>();
		final Set<String> favourites = new LinkedHashSet<String>(), likedBy = new LinkedHashSet<String>();
		final Set<String> seenInMeetMe = new LinkedHashSet<String>();
		final List<String[]> changeRequests = new ArrayList<String[]>(), meditations = new ArrayList<String[]>();
		final List<String> pending = new ArrayList<String>(); // chat lines waiting for the app
		Socket push;
		PrintWriter pushOut;

		int age() {
			Calendar now = Calendar.getInstance();
			int a = now.get(Calendar.YEAR) - birthYear;
			if (now.get(Calendar.MONTH) + 1 < birthMonth
					|| now.get(Calendar.MONTH) + 1 == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birthDay) a--;
			return a;
		}

		int photos() {
			int n = 0;
			for (byte[] h : headers) if (h != null) n++;
			return n;
		}
	}

	static class Email {
		int id, subjectId;
		String from, to, subject, msg;
		long time = System.currentTimeMillis();
		boolean read;
		final Set<String> deletedBy = new LinkedHashSet<String>();
	}

	static class Shared {
		String from, to, file;
		byte[] data;
		long time = System.currentTimeMillis();
	}

	interface Action {
		String run(User me, Map<String, String> f) throws Exception;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Email> emails = new ArrayList<Email>();
	final List<Shared> shared = new ArrayList<Shared>();
	final List<String[]> reports = new ArrayList<String[]>();
	/** Every line pushed to an app, oldest first. */
	public final List<String> pushed = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final AtomicLong rand = new AtomicLong(System.currentTimeMillis());
	private int nextId = 1;

	static ImService register(Backend backend) {
		ImService im = new ImService();
		backend.handle("/im.do", ex -> im.imDo(ex));
		backend.handle("/uploader/image.php", ex -> im.image(ex, query(ex).get("image"), query(ex)));
		backend.handle("/uploader/upload.php", ex -> im.upload(ex));
		backend.handle("/users/", ex -> im.image(ex, ex.getRequestURI().getPath(), new HashMap<String, String>()));
		// Photo and MeetMe ask for http://host//users/...
		backend.handle("//users/", ex -> im.image(ex, ex.getRequestURI().getPath(), new HashMap<String, String>()));
		backend.handle("/im/", ex -> im.image(ex, ex.getRequestURI().getPath(), new HashMap<String, String>()));
		im.table();
		return im;
	}

	// ------------------------------------------------------------------ HTTP

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private void imDo(HttpExchange ex) throws IOException {
		Map<String, String> f = query(ex);
		f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String reply;
		try {
			synchronized (this) {
				reply = dispatch(f);
			}
		} catch (Exception e) {
			reply = result("error", String.valueOf(e));
		}
		send(ex, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	String dispatch(Map<String, String> f) throws Exception {
		String name = f.getOrDefault("action", "");
		Action a = actions.get(name);
		if (a == null) return result("error", "unknown action");
		User me = null;
		if (!name.equals("login") && !name.equals("signUpUser") && !name.equals("forgetPassword")
				&& !name.equals("sociallogin") && !name.equals("paypal")) {
			me = users.get(key(f.get("username")));
			if (me == null || me.deleted || !me.password.equals(f.get("password"))) {
				return result("authentication", "false");
			}
		}
		return a.run(me, f);
	}

	// ------------------------------------------------------------------ replies

	static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase();
	}

	/** <result><k>v</k>...</result>; empty values are left out. */
	static String result(String... kv) {
		StringBuilder sb = new StringBuilder("<result>");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null && kv[i + 1].length() > 0) {
				sb.append('<').append(kv[i]).append('>').append(kv[i + 1].replace("&", "&amp;").replace("<", "&lt;")
						.replace(">", "&gt;")).append("</").append(kv[i]).append('>');
			}
		}
		return sb.append("</result>").toString();
	}

	/** Text for the SAX lists, in the codes util/XMLString decodes. */
	static String code(String s) {
		if (s == null) return "";
		return s.replace("&", "%#38;").replace("<", "%#60;").replace(">", "%#62;").replace("\"", "%#34;")
				.replace("'", "%#39;");
	}

	/** One record: fields as name/value pairs; an empty value is sent as " " (the parsers leave empty elements null). */
	static void record(StringBuilder sb, String element, String... kv) {
		sb.append('<').append(element).append('>');
		for (int i = 0; i + 1 < kv.length; i += 2) {
			String v = code(kv[i + 1]);
			if (v.length() == 0) v = " ";
			sb.append('<').append(kv[i]).append('>').append(v).append("</").append(kv[i]).append('>');
		}
		sb.append("</").append(element).append('>');
	}

	static String enc2(String s) {
		return URLEncoder.encode(URLEncoder.encode(s, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static boolean yes(String s) {
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
	}

	/** A filter value that selects everything ("Any ...", "All", "Both", "No", "-", empty). */
	static boolean any(String s) {
		if (s == null) return true;
		String t = s.trim().toLowerCase();
		return t.isEmpty() || t.startsWith("any") || t.startsWith("all") || t.startsWith("both") || t.equals("no")
				|| t.equals("false") || t.startsWith("-") || t.equals("null");
	}

	User user(String name) {
		User u = users.get(key(name));
		return u == null || u.deleted ? null : u;
	}

	String onlineStatus(User u) {
		if (u.online && u.status != 6 && u.status != 7) return "Online";
		if (u.lastSeen == 0) return " ";
		long s = (System.currentTimeMillis() - u.lastSeen) / 1000;
		return String.valueOf(Math.max(60, (s + 59) / 60 * 60));
	}

	int visibleStatus(User u) {
		return u.online ? u.status : 7;
	}

	/** fusergender as the friend and favourites lists read it: "1" a man, "2" a woman. */
	static String gender(User u) {
		return "Female".equalsIgnoreCase(u.sex) ? "2" : "Male".equalsIgnoreCase(u.sex) ? "1" : "";
	}

	/** Miles between the last positions of a and b, or -1 while either is unknown. */
	static double miles(User a, User b) {
		if (a.position == null || b.position == null) return -1;
		double la = Math.toRadians(a.position[0]), lb = Math.toRadians(b.position[0]);
		double c = Math.sin(la) * Math.sin(lb) + Math.cos(la) * Math.cos(lb) * Math.cos(Math.toRadians(b.position[1] - a.position[1]));
		return 3959 * Math.acos(Math.min(1, c));
	}

	// ------------------------------------------------------------------ push

	/** Opens (or keeps) the connection to the app's socket and says "connected". */
	void connectPush(User u, int port) {
		if (port <= 0) return;
		if (u.push != null && !u.push.isClosed() && u.clientPort == port) return;
		closePush(u);
		u.clientPort = port;
		try {
			Socket s = new Socket("127.0.0.1", port);
			u.push = s;
			u.pushOut = new PrintWriter(s.getOutputStream(), true);
			Thread reader = new Thread(() -> {
				try {
					while (s.getInputStream().read() >= 0) {
						// the app answers each line with "<rand>:true"
					}
				} catch (IOException e) {
				}
				try {
					s.close();
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			u.pushOut.println("rand=" + rand.incrementAndGet() + "&127.0.0.1:" + port + ":connected");
			while (!u.pending.isEmpty() && send(u, u.pending.get(0))) u.pending.remove(0);
		} catch (IOException e) {
			u.push = null;
		}
	}

	/** Hangs up on every app (the server stops). */
	synchronized void stop() {
		for (User u : users.values()) closePush(u);
	}

	void closePush(User u) {
		if (u.push != null) {
			try {
				u.push.close();
			} catch (IOException e) {
			}
		}
		u.push = null;
		u.pushOut = null;
	}

	/** Sends one line to u's app when it is online, with type, from and the extra pairs URL-encoded. */
	boolean push(User u, String type, String from, String... kv) {
		if (u == null) return false;
		StringBuilder sb = new StringBuilder("&type=").append(type).append("&from=")
				.append(URLEncoder.encode(from, StandardCharsets.UTF_8));
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		if (u.online) connectPush(u, u.clientPort);
		if (send(u, sb.toString())) return true;
		if (type.equals("message")) {
			// kept for the next time the member's app listens
			u.pending.add(sb.toString());
			return true;
		}
		return false;
	}

	private boolean send(User u, String line) {
		if (!u.online || u.pushOut == null) return false;
		String full = "rand=" + rand.incrementAndGet() + line;
		pushed.add(full);
		u.pushOut.println(full);
		return !u.pushOut.checkError();
	}

	void pushToFriends(User me, String type) {
		for (Map.Entry<String, String> e : me.friends.entrySet()) {
			if (e.getValue().equals("friend")) push(user(e.getKey()), type, me.name);
		}
	}

	// ------------------------------------------------------------------ lists

	String member(User me, User u, String element, boolean full) {
		List<String> kv = new ArrayList<String>(java.util.Arrays.asList("mname", u.name, "musername", u.name, "muserstatus",
				String.valueOf(visibleStatus(u)), "musertype", "0", "mblock", me.blockedMembers.contains(u.name) ? "1" : "0",
				"msendemail", u.notifEmail, "msex", u.sex, "mcountry", u.country, "mstate", u.state, "mcity",
				u.profile.getOrDefault("mcity", ""), "mnewsemail", u.newsEmail, "monlinestatus", onlineStatus(u)));
		kv.addAll(java.util.Arrays.asList("mheadline", u.profile.getOrDefault("mheadline", ""), "maboutuser",
				u.profile.getOrDefault("maboutuser", ""), "mfromage", u.profile.getOrDefault("mfromage", "18"), "mtoage",
				u.profile.getOrDefault("mtoage", "99"), "mage", String.valueOf(u.age()), "mphotoapproval", u.approval,
				"mregisterdate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(u.registered)));
		for (int i = 2; i < PROFILE.length; i++) {
			kv.add(PROFILE[i]);
			kv.add(u.profile.getOrDefault(PROFILE[i], ""));
		}
		kv.addAll(java.util.Arrays.asList("msign", u.sign));
		if (element.equals("member")) {
			// the app hides the distance when it reads "null"
			kv.addAll(java.util.Arrays.asList("mdistance", miles(me, u) < 0 ? "null" : String.valueOf(Math.round(miles(me, u))),
					"mfavorites", String.valueOf(me.favourites.contains(u.name)), "allowshare", String.valueOf(u.allowShare),
					"minterest", String.valueOf(u.likedBy.size()), "mvideocall", String.valueOf(u.sip)));
		} else if (element.equals("profile")) {
			// UploadPhotos reads mspotlight and mpublicview as "True"/"False"
			kv.addAll(java.util.Arrays.asList("allowshare", String.valueOf(u.allowShare), "mspotlight", u.spotlight ? "True" : "False",
					"mbirthdate", u.birthYear + "-" + u.birthMonth + "-" + u.birthDay, "mpublicview",
					u.publicView ? "True" : "False", "minterest", String.valueOf(u.likedBy.size())));
		} else {
			kv.addAll(java.util.Arrays.asList("allowshare", String.valueOf(u.allowShare), "minterest", String.valueOf(u.likedBy.size())));
		}
		StringBuilder sb = new StringBuilder();
		record(sb, element, kv.toArray(new String[0]));
		return sb.toString();
	}

	/** Members other than me who have not blocked me, matching the search filters. */
	String memberList(User me, Map<String, String> f) {
		String search = f.get("search");
		boolean byName = search != null && !search.isEmpty();
		String sex = f.get("sex");
		int from = num(f.getOrDefault("fromAge", ""), 0), to = num(f.getOrDefault("toAge", ""), 200);
		List<User> found = new ArrayList<User>();
		for (User u : users.values()) {
			if (u == me || u.deleted || u.hibernated || u.blockedMembers.contains(me.name)) continue;
			if (byName && !u.name.toLowerCase().contains(search.toLowerCase())) continue;
			if (!any(sex) && !sex.equalsIgnoreCase(u.sex)) continue;
			if (u.age() < from || u.age() > to) continue;
			if (!any(f.get("country")) && !f.get("country").equalsIgnoreCase(u.country)) continue;
			if (!any(f.get("state")) && !f.get("state").equalsIgnoreCase(u.state)) continue;
			if (!any(f.get("intent")) && !f.get("intent").equalsIgnoreCase(u.profile.get("mintent"))) continue;
			if (!any(f.get("religion")) && !f.get("religion").equalsIgnoreCase(u.profile.get("mreligious"))) continue;
			if (!any(f.get("photoonly")) && u.photos() == 0) continue;
			// a username search leaves out the dialog's Filter and Near me rows; Filter pairs me with the members:
			// Straight the other sex, Gay men, Lesbian women
			String filter = byName ? "" : f.getOrDefault("filterBy", "");
			if (filter.equalsIgnoreCase("Straight") && u.sex.equalsIgnoreCase(me.sex)
					|| filter.equalsIgnoreCase("Gay") && !u.sex.equalsIgnoreCase("Male")
					|| filter.equalsIgnoreCase("Lesbian") && !u.sex.equalsIgnoreCase("Female")) continue;
			if (!byName && "Near me".equalsIgnoreCase(f.get("nearBy"))
					&& (miles(me, u) < 0 || miles(me, u) > num(f.getOrDefault("miles", ""), 500))) continue;
			found.add(u);
		}
		String order = f.getOrDefault("orderBy", "").toLowerCase();
		Comparator<User> c = order.contains("new") ? Comparator.comparingLong((User u) -> -u.registered)
				: order.contains("distance") ? Comparator.comparingDouble((User u) -> miles(me, u) < 0 ? Double.MAX_VALUE : miles(me, u))
				: order.contains("age") ? Comparator.comparingInt(User::age)
				: Comparator.comparing((User u) -> !u.online).thenComparingLong(u -> -u.lastSeen);
		found.sort(c);
		// the app counts its member pages in 30s (Init.next 0, 30, 60, ...) and drops rows it already shows:
		// next is how far the list reaches, so each answer runs from the top to there
		int next = Math.max(num(f.getOrDefault("next", "0"), 0), 30);
		StringBuilder sb = new StringBuilder("<members>");
		for (int i = 0; i < Math.min(found.size(), next); i++) sb.append(member(me, found.get(i), "member", true));
		return sb.append("</members>").toString();
	}

	String friendList(User me, Map<String, String> f) {
		StringBuilder sb = new StringBuilder("<friends>");
		int received = 0, next = num(f.getOrDefault("next", "0"), 0);
		for (Map.Entry<String, String> e : me.friends.entrySet()) {
			User u = user(e.getKey());
			if (u == null || e.getValue().equals("sent")) continue;
			boolean request = e.getValue().equals("received");
			if (request && (received++ < next || received > next + PAGE)) continue;
			record(sb, "friend", "fuserface", u.face, "fuserid", String.valueOf(u.id), "fusername", u.name, "fuseremail",
					u.email, "fusersign", u.sign, "fuserstatus", request ? "8" : String.valueOf(visibleStatus(u)), "fgid", "0",
					"fisblocked", me.blockedFriends.contains(u.name) ? "1" : "2", "fcname", u.name, "fusergender", gender(u),
					"fsyscode", u.syscode);
		}
		return sb.append("</friends>").toString();
	}

	String emailList(User me, Map<String, String> f) {
		List<Email> mine = new ArrayList<Email>();
		for (Email e : emails) {
			if ((e.to.equals(me.name) || e.from.equals(me.name)) && !e.deletedBy.contains(me.name)) mine.add(0, e);
		}
		int next = num(f.getOrDefault("next", "0"), 0);
		StringBuilder sb = new StringBuilder("<emails>");
		for (int i = next; i < Math.min(mine.size(), next + PAGE); i++) {
			Email e = mine.get(i);
			User other = user(e.from.equals(me.name) ? e.to : e.from);
			if (other == null) continue;
			boolean isNew = e.to.equals(me.name) && !e.read;
			record(sb, "email", "mname", other.name, "musername", other.name, "muserstatus",
					String.valueOf(visibleStatus(other)), "msex", other.sex, "msubject", e.subject, "msender", e.from,
					"mreceiver", e.to, "mmsg", enc2(e.msg), "mtimestamp",
					enc2(emailTime(e.time)), "mphotoapproval", other.approval,
					"msubjectid", String.valueOf(e.subjectId), "mnewemail", isNew ? "1" : "0", "mrmessageid",
					String.valueOf(id(e.to)), "msmessageid", String.valueOf(id(e.from)), "monlinestatus", onlineStatus(other));
		}
		return sb.append("</emails>").toString();
	}

	/** The member's user id (0 once gone): EmailDetails will not reply when msmessageid is the user's own. */
	int id(String name) {
		User u = users.get(key(name));
		return u == null ? 0 : u.id;
	}

	/** As the app reads mtimestamp (Init.sdf): yyyy-MM-dd HH:mm:ss, Singapore time. */
	static String emailTime(long time) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Singapore"));
		return f.format(time);
	}

	String favouritesList(User me, Map<String, String> f) {
		List<String> names = new ArrayList<String>(me.favourites);
		int next = num(f.getOrDefault("next", "0"), 0);
		StringBuilder sb = new StringBuilder("<favoriteslist>");
		for (int i = next; i < Math.min(names.size(), next + PAGE); i++) {
			User u = user(names.get(i));
			if (u == null) continue;
			record(sb, "favorites", "fusername", u.name, "mheadline", u.profile.getOrDefault("mheadline", ""),
					"mphotoapproval", u.approval, "fuserid", String.valueOf(u.id), "msex", u.sex, "fusergender", gender(u),
					"fuserface", u.face, "mblock", me.blockedMembers.contains(u.name) ? "1" : "0");
		}
		return sb.append("</favoriteslist>").toString();
	}

	String galleryList(User me, Map<String, String> f) {
		List<Shared> mine = new ArrayList<Shared>();
		// oldest first: the app asks with next = the number of photos it holds, and puts what comes first
		for (Shared s : shared) if (s.to.equals(me.name)) mine.add(s);
		int next = num(f.getOrDefault("next", "0"), 0);
		StringBuilder sb = new StringBuilder("<photogallerylist>");
		for (int i = next; i < Math.min(mine.size(), next + PAGE); i++) {
			Shared s = mine.get(i);
			record(sb, "photogallery", "musername", s.to, "mfusername", s.from, "mfilename", s.file, "mdatetime",
					emailTime(s.time));
		}
		return sb.append("</photogallerylist>").toString();
	}

	/** Seconds meditated on each of the last seven days (GraphList draws seconds), by the app's server time (Init.sdf). */
	String meditationList(User me) {
		StringBuilder sb = new StringBuilder("<meditationlist>");
		java.util.TimeZone zone = java.util.TimeZone.getTimeZone("Asia/Singapore");
		Calendar day = Calendar.getInstance(zone);
		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(zone);
		for (int d = 0; d < 7; d++) {
			String date = dateFormat.format(day.getTime());
			int seconds = 0;
			for (String[] s : me.meditations) if (s[1] != null && s[1].startsWith(date)) seconds += num(s[0], 0);
			record(sb, "meditations", "day", String.valueOf(day.get(Calendar.DAY_OF_MONTH)), "sum", String.valueOf(seconds));
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		return sb.append("</meditationlist>").toString();
	}

	// ------------------------------------------------------------------ the actions

	private void table() {
		actions.put("login", (me, f) -> {
			String who = key(f.get("username"));
			User u = users.get(who);
			if (u == null) for (User x : users.values()) if (key(x.email).equals(who)) u = x;
			if (u == null || u.deleted || !u.password.equals(f.get("password"))) return result("authentication", "false");
			u.online = true;
			u.hibernated = false;
			u.status = u.wantedStatus;
			u.lastSeen = System.currentTimeMillis();
			boolean unread = false;
			for (Email e : emails) unread |= e.to.equals(u.name) && !e.read && !e.deletedBy.contains(u.name);
			pushToFriends(u, "status");
			return result("authentication", "true", "username", u.name, "userid", String.valueOf(u.id), "userface", u.face,
					"userpower", "0", "usergender", u.sex, "syscode", u.syscode, "newEmail", String.valueOf(unread),
					"noAds", "false", "itemTypeid", "1", "itemPrice", "1.99", "connect", "true", "push", "true");
		});
		actions.put("logout", (me, f) -> {
			me.online = false;
			me.status = 7;
			me.lastSeen = System.currentTimeMillis();
			pushToFriends(me, "status");
			closePush(me);
			return result("changestatus", "1");
		});
		actions.put("signUpUser", (me, f) -> {
			String name = f.getOrDefault("username", "").trim(), email = f.getOrDefault("email", "").trim();
			if (users.containsKey(key(name))) return result("signUpUser", "2");
			boolean emailTaken = false;
			for (User x : users.values()) emailTaken |= key(x.email).equals(key(email));
			User u = new User();
			u.birthYear = num(f.getOrDefault("birthYear", ""), 0);
			u.birthMonth = num(f.getOrDefault("birthMonth", ""), 0);
			u.birthDay = num(f.getOrDefault("birthDay", ""), 0);
			if (!name.matches("[A-Za-z0-9_.-]{5,20}") || f.getOrDefault("password", "").length() < 5 || emailTaken
					|| !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || u.birthYear < 1900 || u.age() < 18) {
				return result("signUpUser", "0");
			}
			u.id = nextId++;
			u.name = name;
			u.password = f.get("password");
			u.email = email;
			u.sex = f.getOrDefault("sex", "Male");
			u.country = f.get("country");
			u.state = f.get("state");
			u.syscode = String.valueOf(100000 + u.id);
			u.newsEmail = String.valueOf(yes(f.get("newsletter")));
			users.put(key(name), u);
			return result("signUpUser", "1");
		});
		actions.put("forgetPassword", (me, f) -> {
			String who = key(f.get("name"));
			for (User u : users.values()) {
				if (!u.deleted && (key(u.name).equals(who) || key(u.email).equals(who))) return result("changepassword", "1");
			}
			return result("changepassword", "0");
		});
		actions.put("sociallogin", (me, f) -> result("sociallogin", "false"));
		actions.put("updateUserPassword", (me, f) -> {
			if (!me.password.equals(f.get("oldPassword"))) return result("changepassword", "2");
			if (f.getOrDefault("newPassword", "").length() < 5) return result("changepassword", "0");
			me.password = f.get("newPassword");
			return result("changepassword", "1");
		});
		actions.put("updateUserSyscodeImei", (me, f) -> result("getUserSysCode", me.syscode));
		actions.put("saveNeedABreak", (me, f) -> {
			if (yes(f.get("deleteAccount"))) {
				me.deleted = true;
				for (User u : users.values()) u.friends.remove(me.name);
			} else {
				me.hibernated = true;
			}
			me.online = false;
			pushToFriends(me, "status");
			return result("updateProfile", "1");
		});

		actions.put("getFriendList", (me, f) -> {
			me.lastSeen = System.currentTimeMillis();
			connectPush(me, num(f.getOrDefault("clientPort", "0"), 0));
			return friendList(me, f);
		});
		actions.put("getUserSysCode", (me, f) -> {
			User u = user(f.get("fusername"));
			return result("getUserSysCode", u == null ? "0" : u.syscode);
		});
		actions.put("addNewFriendRequest", (me, f) -> {
			User u = user(f.get("fusername"));
			// MemberList.addUserById reads 0 failed, 1 sent, 2 not found, 3 already friends
			if (u == null) return result("addNewFriend", "2");
			if (u == me || u.blockedMembers.contains(me.name)) return result("addNewFriend", "0");
			if ("friend".equals(me.friends.get(u.name))) return result("addNewFriend", "3");
			if ("received".equals(me.friends.get(u.name))) {
				me.friends.put(u.name, "friend");
				u.friends.put(me.name, "friend");
				push(u, "status", me.name);
			} else {
				me.friends.put(u.name, "sent");
				u.friends.put(me.name, "received");
				push(u, "friendrequest", me.name);
			}
			return result("addNewFriend", "1");
		});
		actions.put("sendFriendsReqsResponse", (me, f) -> {
			for (String n : f.getOrDefault("approve", "").split(",")) {
				User u = user(n.trim());
				if (u != null && "received".equals(me.friends.get(u.name))) {
					me.friends.put(u.name, "friend");
					u.friends.put(me.name, "friend");
					push(u, "status", me.name);
				}
			}
			for (String n : f.getOrDefault("discard", "").split(",")) {
				User u = user(n.trim());
				if (u != null && "received".equals(me.friends.get(u.name))) {
					me.friends.remove(u.name);
					u.friends.remove(me.name);
				}
			}
			return result("acceptAddFriend", "1");
		});
		actions.put("delUserFriend", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || me.friends.remove(u.name) == null) return result("delUserFriend", "0");
			u.friends.remove(me.name);
			push(u, "status", me.name);
			return result("delUserFriend", "1");
		});
		actions.put("blockUserFriend", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || !me.friends.containsKey(u.name)) return result("blockUserFriend", "0");
			if (num(f.getOrDefault("block", "1"), 1) == 1) me.blockedFriends.add(u.name);
			else me.blockedFriends.remove(u.name);
			return result("blockUserFriend", "1");
		});
		actions.put("updateOnlineStatus", (me, f) -> {
			int s = num(f.getOrDefault("status", ""), -1);
			if (s < 0 || s > 7) return result("changestatus", "0");
			me.status = me.wantedStatus = s;
			if (f.get("sign") != null) me.sign = f.get("sign");
			if (f.get("userface") != null) {
				me.faceImage = Base64.getMimeDecoder().decode(f.get("userface"));
				me.face = "face" + System.currentTimeMillis() + ".jpg";
			}
			pushToFriends(me, "status");
			return result("changestatus", "1", "userface", me.face);
		});
		actions.put("typing", (me, f) -> {
			User u = user(f.get("fusername"));
			boolean sent = u != null && "friend".equals(u.friends.get(me.name)) && !u.blockedFriends.contains(me.name)
					&& push(u, "typing", me.name, "typing", String.valueOf(yes(f.get("typing"))));
			return result("typing", sent ? "1" : "0");
		});
		actions.put("sendMessage", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || !"friend".equals(u.friends.get(me.name)) || u.blockedFriends.contains(me.name)) {
				return result("messaging", "0");
			}
			String msg = URLDecoder.decode(f.getOrDefault("msg", ""), StandardCharsets.UTF_8);
			boolean sent = push(u, "message", me.name, "msg", msg, "flash", String.valueOf(yes(f.get("flash"))), "time",
					new java.text.SimpleDateFormat("dd MMM HH:mm").format(System.currentTimeMillis()));
			return result("messaging", sent ? "1" : "0");
		});
		actions.put("updMsgToRead", (me, f) -> result("updMsgToRead", "1"));

		actions.put("getMemberList", (me, f) -> memberList(me, f));
		actions.put("getProfileList", (me, f) -> {
			StringBuilder sb = new StringBuilder("<profiles>");
			for (String n : f.getOrDefault("fusernames", "").split(",")) {
				User u = user(n.replace("'", "").trim());
				if (u != null && (u == me || u.publicView || "friend".equals(u.friends.get(me.name)))
						&& !u.blockedMembers.contains(me.name)) {
					sb.append(member(me, u, "profile", true));
				}
			}
			return sb.append("</profiles>").toString();
		});
		actions.put("getSpotlightList", (me, f) -> {
			StringBuilder sb = new StringBuilder("<spotlights>");
			for (User u : users.values()) {
				if (u != me && u.spotlight && !u.deleted && !u.hibernated && !u.blockedMembers.contains(me.name)) {
					sb.append(member(me, u, "spotlight", true));
				}
			}
			return sb.append("</spotlights>").toString();
		});
		actions.put("interested", (me, f) -> {
			User u = user(f.get("fusername"));
			return result("getProfileList", u == null ? "0" : String.valueOf(u.likedBy.size()));
		});
		actions.put("saveInterest", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || u == me) return result("error", "no member");
			me.seenInMeetMe.add(u.name);
			if (yes(f.get("like"))) u.likedBy.add(me.name);
			else u.likedBy.remove(me.name);
			return result("getProfileList", String.valueOf(u.likedBy.size()));
		});
		actions.put("meetme", (me, f) -> {
			int from = num(f.getOrDefault("fromAge", ""), 18), to = num(f.getOrDefault("toAge", ""), 99);
			boolean opposite = yes(f.get("opposite"));
			for (User u : users.values()) {
				if (u == me || u.deleted || u.hibernated || me.seenInMeetMe.contains(u.name)
						|| u.blockedMembers.contains(me.name) || me.blockedMembers.contains(u.name)) continue;
				if (opposite == u.sex.equalsIgnoreCase(me.sex) || u.age() < from || u.age() > to) continue;
				int slot = 0;
				while (slot < 2 && u.headers[slot] == null) slot++;
				return result("username", u.name, "userface", "header_" + HEADERS[slot] + ".jpg", "messaging",
						u.profile.getOrDefault("mheadline", u.name));
			}
			return result("error", "nobody");
		});
		actions.put("report", (me, f) -> {
			if (user(f.get("fusername")) == null || f.getOrDefault("reason", "").trim().isEmpty()) return result("blockMember", "0");
			reports.add(new String[] { me.name, f.get("fusername"), f.get("reason") });
			return result("blockMember", "1");
		});
		actions.put("blockMember", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || u == me) return result("blockMember", "0");
			if (yes(f.get("block"))) me.blockedMembers.add(u.name);
			else me.blockedMembers.remove(u.name);
			return result("blockMember", "1");
		});
		actions.put("isMemberBlocked", (me, f) -> result("blockMember", me.blockedMembers.contains(
				user(f.get("fusername")) == null ? "" : user(f.get("fusername")).name) ? "1" : "0"));
		actions.put("saveChangeRequest", (me, f) -> {
			if (f.getOrDefault("value", "").trim().isEmpty()) return result("saveChangeRequest", "0");
			me.changeRequests.add(new String[] { f.get("type"), f.get("value") });
			return result("saveChangeRequest", "1");
		});
		actions.put("updateProfile", (me, f) -> {
			for (String k : PROFILE) if (f.get(k) != null) me.profile.put(k, f.get(k));
			if (f.get("mcountry") != null) me.country = f.get("mcountry");
			if (f.get("mstate") != null) me.state = f.get("mstate");
			me.publicView = yes(f.get("mpublicview"));
			me.spotlight = yes(f.get("mspotlight"));
			String[] b = f.getOrDefault("mbirthdate", "").split("[-/]");
			if (b.length == 3 && num(b[0], 0) > 1900) {
				me.birthYear = num(b[0], me.birthYear);
				me.birthMonth = num(b[1], me.birthMonth);
				me.birthDay = num(b[2], me.birthDay);
			}
			return result("updateProfile", "1");
		});
		actions.put("getNoOfPhotos", (me, f) -> {
			User u = user(f.get("fusername"));
			return result("newphoto", u == null ? "-1" : String.valueOf(u.photos()));
		});
		actions.put("delPhoto", (me, f) -> {
			String fname = f.getOrDefault("fname", "");
			for (int i = 0; i < 3; i++) {
				if (fname.contains("header_" + HEADERS[i]) && me.headers[i] != null) {
					me.headers[i] = null;
					if (me.photos() == 0) me.approval = "none";
					return result("newphoto", "1");
				}
			}
			return result("newphoto", "0");
		});
		actions.put("sharePhoto", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || f.get("photo") == null || !u.allowShare || !"friend".equals(u.friends.get(me.name))) {
				return result("photosharing", "0");
			}
			Shared s = new Shared();
			s.from = me.name;
			s.to = u.name;
			s.file = "photo" + rand.incrementAndGet() + ".jpg";
			s.data = Base64.getMimeDecoder().decode(f.get("photo"));
			shared.add(s);
			push(u, "photo", me.name);
			return result("photosharing", "1");
		});
		actions.put("getPhotoGalleryList", (me, f) -> galleryList(me, f));
		actions.put("delPhotoGallery", (me, f) -> {
			int n = 0;
			for (String name : f.getOrDefault("names", "").split(",")) {
				String file = name.replace("'", "").trim();
				for (int i = shared.size() - 1; i >= 0; i--) {
					if (shared.get(i).to.equals(me.name) && shared.get(i).file.equals(file)) {
						shared.remove(i);
						n++;
					}
				}
			}
			return result("delPhotoGallery", n > 0 ? "1" : "0");
		});

		actions.put("getFavoritesList", (me, f) -> favouritesList(me, f));
		actions.put("addFavoritesRequest", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null || u == me) return result("addFavorites", "0");
			// a like from Profile and Photo is this favourites add: it counts as a like of u
			u.likedBy.add(me.name);
			return result("addFavorites", me.favourites.add(u.name) ? "1" : "2");
		});
		actions.put("isFavorites", (me, f) -> {
			User u = user(f.get("fusername"));
			return result("getFavoritesList", u != null && me.favourites.contains(u.name) ? "1" : "0");
		});
		actions.put("deleteFavorites", (me, f) -> {
			boolean any = false;
			for (String id : f.getOrDefault("ids", "").split(",")) {
				for (User u : users.values()) {
					if (String.valueOf(u.id).equals(id.replace("'", "").trim()) || u.name.equals(id.replace("'", "").trim())) {
						any |= me.favourites.remove(u.name);
					}
				}
			}
			return result("deleteFavorites", any ? "1" : "0");
		});

		actions.put("checkNoUnreadMessage", (me, f) -> {
			User u = user(f.get("fusername"));
			if (u == null) return result("newmsg", "0");
			if (u.blockedMembers.contains(me.name) || "none".equals(u.notifEmail)) return result("newmsg", "-1");
			for (Email e : emails) {
				if (e.from.equals(me.name) && e.to.equals(u.name) && !e.read && !e.deletedBy.contains(u.name)) {
					return result("newmsg", "2");
				}
			}
			return result("newmsg", "1");
		});
		actions.put("composeEmail", (me, f) -> {
			User u = user(f.get("to"));
			if (u == null || u == me || u.blockedMembers.contains(me.name) || f.getOrDefault("msg", "").trim().isEmpty()) {
				return result("composeEmail", "-2");
			}
			Email e = new Email();
			e.id = emails.size() + 1;
			int subject = num(f.getOrDefault("subjectid", ""), 0);
			boolean reply = false;
			for (Email x : emails) reply |= x.subjectId == subject && (x.from.equals(me.name) || x.to.equals(me.name));
			if (!reply) {
				// a new conversation needs a photo (header or face, as the app's checkUserfaceExist) and no unread email of mine waiting
				if (me.photos() == 0 && "default.gif".equals(me.face)) return result("composeEmail", "-3");
				for (Email x : emails) {
					if (x.from.equals(me.name) && x.to.equals(u.name) && !x.read) return result("composeEmail", "-4");
				}
				subject = e.id;
			}
			e.subjectId = subject;
			e.from = me.name;
			e.to = u.name;
			e.subject = f.getOrDefault("subject", "");
			e.msg = f.get("msg");
			emails.add(e);
			push(u, "email", me.name);
			return result("composeEmail", reply ? "-99" : String.valueOf(subject));
		});
		actions.put("getEmailList", (me, f) -> emailList(me, f));
		actions.put("updateEmailToRead", (me, f) -> {
			int n = 0;
			for (Email e : emails) {
				if (e.subjectId == num(f.getOrDefault("subjectid", ""), -1) && e.to.equals(me.name)) {
					e.read = true;
					n++;
				}
			}
			return result("updateEmail", n > 0 ? "1" : "0");
		});
		actions.put("deleteEmail", (me, f) -> {
			boolean any = false;
			for (String id : f.getOrDefault("subjectids", "").split(",")) {
				for (Email e : emails) {
					if (String.valueOf(e.subjectId).equals(id.trim()) && (e.to.equals(me.name) || e.from.equals(me.name))) {
						any |= e.deletedBy.add(me.name);
					}
				}
			}
			return result("deleteEmail", any ? "1" : "0");
		});

		actions.put("allowCall", (me, f) -> {
			// MemberList.calNow reads -999 blocked, -9999 the callee's privacy, -99 no photo of the caller, 0 no credit
			User u = user(f.get("fusername"));
			if (u != null && u.blockedMembers.contains(me.name)) return result("allowCall", "-999");
			if (u == null || "none".equals(u.callRestriction)
					|| "friends".equals(u.callRestriction) && !"friend".equals(u.friends.get(me.name))
					|| !any(u.callGender) && !u.callGender.equalsIgnoreCase(me.sex)) {
				return result("allowCall", "-9999");
			}
			if (me.photos() == 0) return result("allowCall", "-99");
			return result("allowCall", me.credit == 0 ? "0" : String.valueOf(me.credit));
		});
		actions.put("getCallCredit", (me, f) -> result("getCallCredit", String.valueOf(me.credit), "earnedCredit",
				String.valueOf(me.earned)));
		actions.put("updateCallCredit", (me, f) -> result("updateCallCredit", String.valueOf(me.credit)));
		// credit is bought with a payment this server never receives: no purchase completes
		actions.put("saveCallCredit", (me, f) -> result("saveCallCredit", "-1"));
		actions.put("paypal", (me, f) -> result("paypal", "0"));
		// this server's own PayPal account, for the app's PayPal library (whose checkout never pays)
		actions.put("paypal_key", (me, f) -> result("paypal_appid", "APP-IMSERVICE-EXAMPLE", "paypal_receipient",
				"payments@im-service.example"));
		actions.put("getInappProduct", (me, f) -> {
			StringBuilder sb = new StringBuilder("<inappproducts>");
			for (String[] p : PRODUCTS) record(sb, "inappproduct", "type", p[0], "nameid", p[1], "price", p[2]);
			return sb.append("</inappproducts>").toString();
		});
		actions.put("getCallRestriction", (me, f) -> result("getCallRestriction", me.callRestriction, "getCallGender",
				me.callGender, "getNewsEmail", me.newsEmail, "getNotifEmail", me.notifEmail, "getNotifChat", me.notifChat,
				"allowshare", String.valueOf(me.allowShare)));
		actions.put("saveCallRestriction", (me, f) -> {
			me.callRestriction = yes(f.get("allowAll")) ? "all" : yes(f.get("friendsOnly")) ? "friends" : "none";
			if (f.get("restriction") != null) me.callRestriction = f.get("restriction");
			if (f.get("gender") != null) me.callGender = f.get("gender");
			me.newsEmail = String.valueOf(yes(f.get("newsEmail")));
			me.notifEmail = String.valueOf(yes(f.get("notifEmail")));
			me.notifChat = String.valueOf(yes(f.get("notifChat")));
			me.allowShare = yes(f.get("allowshare"));
			return result("saveCallRestriction", "1");
		});
		actions.put("regSIP", (me, f) -> {
			me.sip = true;
			return result("regSIP", "1");
		});
		actions.put("showLocation", (me, f) -> {
			me.showLocation = yes(f.get("show"));
			return result("showLocation", "1");
		});
		actions.put("saveLocation", (me, f) -> {
			if (f.get("suburb") != null) me.profile.put("mcity", f.get("suburb"));
			me.position = new double[] { Double.parseDouble(f.get("latitude")), Double.parseDouble(f.get("longitude")) };
			return result("showLocation", "1");
		});
		actions.put("saveMeditationSession", (me, f) -> {
			if (num(f.getOrDefault("duration", ""), -1) < 0) return result("saveMeditationSession", "0");
			me.meditations.add(new String[] { f.get("duration"), f.get("start"), f.get("end"), f.get("completed") });
			return result("saveMeditationSession", "1");
		});
		actions.put("getMeditationList", (me, f) -> meditationList(me));
	}

	// ------------------------------------------------------------------ images and upload

	/** The stored image at path, or null: header photos, face pictures, shared photos. */
	synchronized byte[] lookup(String path) {
		if (path == null) return null;
		String[] p = path.replaceAll("/+", "/").replaceFirst("^/", "").split("/");
		if (p.length >= 3 && p[0].equals("users") && p[1].equals("headerimg")) {
			User u = user(p[2]);
			if (u == null) return null;
			for (int i = 0; i < 3; i++) {
				if (p.length == 3 ? u.headers[i] != null : p[3].startsWith("header_" + HEADERS[i])) return u.headers[i];
			}
		} else if (p.length >= 4 && p[0].equals("users") && p[1].equals("photos")) {
			// the full-size header photos, named by their slot: /users/photos/<user>/<left|center|right>.jpg
			User u = user(p[2]);
			for (int i = 0; u != null && i < 3; i++) if (p[3].equals(HEADERS[i] + ".jpg")) return u.headers[i];
		} else if (p.length >= 4 && p[0].equals("im") && p[1].equals("userface")) {
			User u = user(p[2]);
			return u == null || u.faceImage == null ? null : u.faceImage;
		} else if (p.length >= 4 && p[0].equals("im") && p[1].equals("sharing")) {
			for (Shared s : shared) if (s.file.equals(p[3]) && (s.to.equals(p[2]) || s.from.equals(p[2]))) return s.data;
		}
		return null;
	}

	/** image.php: the image scaled to width x height (0 keeps the size); 404 when none was uploaded. */
	private void image(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		byte[] data = lookup(path);
		if (data == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		int w = num(q.getOrDefault("width", "0"), 0), h = num(q.getOrDefault("height", "0"), 0);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img != null && w > 0 && h > 0) {
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, "jpg", out);
			data = out.toByteArray();
		}
		send(ex, 200, "image/jpeg", "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : data);
	}

	/** The multipart form of UploadPhotos: username, filenameN and uploadedfileN for the header slots 1 to 3. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		if (type != null && type.contains("boundary=")) {
			byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim())
					.getBytes(StandardCharsets.ISO_8859_1);
			String s = new String(body, StandardCharsets.ISO_8859_1), b = new String(boundary, StandardCharsets.ISO_8859_1);
			for (String part : s.split(java.util.regex.Pattern.quote(b))) {
				int end = part.indexOf("\r\n\r\n");
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]+)\"").matcher(part);
				if (end < 0 || !m.find() || m.start() > end) continue;
				String content = part.substring(end + 4);
				if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
				parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		int n = 0;
		synchronized (this) {
			User u = user(parts.containsKey("username") ? new String(parts.get("username"), StandardCharsets.UTF_8) : null);
			for (int i = 1; u != null && i <= 3; i++) {
				byte[] file = parts.get("uploadedfile" + i);
				if (file != null && ImageIO.read(new ByteArrayInputStream(file)) != null) {
					u.headers[i - 1] = file;
					u.approval = "approved";
					n++;
				}
			}
			if (u == null) n = -1;
		}
		String text = n < 0 ? "Unknown user" : n + " photo(s) uploaded";
		send(ex, n < 0 ? 403 : 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
