package trackerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the tracker's HTTP API, the server that HttpsComposer and the asynchttp request
 * classes post their forms to. It keeps accounts and watches in memory, seeded from
 * stubs/tracker-http-seed.json, and answers each page from that state with a JSON object whose "R"
 * is 0 or an error code. SMS codes it would send are logged and kept for tests (smsCode). The files
 * the watches left on the server (offline voices and photos, friends' avatars) are served under
 * files/, seeded from stubs/files/.
 * Run: see the README; the app is pointed at it with -Dtracker.api.base=&lt;baseUrl()&gt;.
 */
public class TrackerHttpStandIn
{
	static final int WRONG_PASSWORD = 239, NO_ACCOUNT = 229, CODE_STILL_VALID = 230, INVITE_SENT_UNREGISTERED = 234,
			ADMIN_CODE_STILL_VALID = 235, WRONG_CODE = 231, ALREADY_FOLLOWING = 238, NO_WATCH = 240, ROLE_TAKEN = 241,
			FAMILY_FULL = 242, NOT_ADMIN = 243, NOT_FOUND = 244, WRONG_ADMIN_PASSWORD = 249, BAD_REQUEST = 250;
	private static final String PREFIX = "/php/appif/";

	private final HttpServer server;
	private final JSONObject accounts;
	private final JSONObject watches;
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> invites = new HashMap<String, String>();
	/** The files served under files/, by name: at the start, those in the folder files beside the seed. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Random random = new Random();

	private static class Refusal extends Exception
	{
		final int code;

		Refusal(int code)
		{
			this.code = code;
		}
	}

	public TrackerHttpStandIn(int port, File seed) throws IOException, JSONException
	{
		JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		accounts = data.getJSONObject("accounts");
		watches = data.getJSONObject("watches");
		for (Iterator<String> imeis = watches.keys(); imeis.hasNext();)
		{
			// The seed keys each track by how many days before today it was made.
			JSONObject watch = watches.getJSONObject(imeis.next());
			JSONObject tracks = object(watch, "tracks"), dated = new JSONObject();
			for (Iterator<String> keys = tracks.keys(); keys.hasNext();)
			{
				String days = keys.next();
				// A seed key "2" becomes the yyyy-MM-dd of the day before yesterday, so
				// getwaypoints.php with d=2 computes the same string and finds that track.
				dated.put(day(Integer.parseInt(days)), tracks.get(days));
			}
			watch.put("tracks", dated);
		}
		File[] kept = new File(seed.getAbsoluteFile().getParentFile(), "files").listFiles();
		for (int i = 0; kept != null && i < kept.length; i++)
		{
			files.put(kept[i].getName(), Files.readAllBytes(kept[i].toPath()));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	/** Starts on a free port with the seed in stubs/. */
	public static TrackerHttpStandIn start() throws IOException, JSONException
	{
		return new TrackerHttpStandIn(0, new File("stubs/tracker-http-seed.json"));
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		TrackerHttpStandIn standIn = new TrackerHttpStandIn(port, new File(args.length > 1 ? args[1] : "stubs/tracker-http-seed.json"));
		System.out.println("tracker HTTP stand-in: -Dtracker.api.base=" + standIn.baseUrl());
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The last SMS code sent to this number, or null. */
	public synchronized String smsCode(String phone)
	{
		return smsCodes.get(phone);
	}

	/** The state kept for a watch, for tests to look at. */
	public synchronized JSONObject watch(String imei)
	{
		return watches.optJSONObject(imei);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String page = exchange.getRequestURI().getPath().substring(PREFIX.length());
		if (page.startsWith("files/"))
		{
			sendFile(exchange, page.substring(6));
			return;
		}
		Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
		JSONObject reply;
		// Every page reads and changes the shared JSON and the code maps under this lock, the same
		// one smsCode and watch take.
		synchronized (this)
		{
			try
			{
				if (page.startsWith("discover/"))
				{
					reply = new JSONObject().put("D", account(page.substring(9).replace(".json", "")).optJSONArray("discover"));
				} else
				{
					reply = answer(page, form).put("R", 0);
				}
			} catch (Refusal refusal)
			{
				reply = error(refusal.code);
			} catch (JSONException | RuntimeException e)
			{
				reply = error(BAD_REQUEST);
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String page, Map<String, String> f) throws Refusal, JSONException
	{
		JSONObject reply = new JSONObject();
		switch (page)
		{
		case "getidentify.php":
		{
			String phone = f.get("u");
			account(phone);
			if (smsCodes.containsKey(phone))
			{
				throw new Refusal(CODE_STILL_VALID);
			}
			sendSms(phone);
			return reply;
		}
		case "getlogdev.php":
		{
			JSONObject account = signIn(f);
			return reply.put("T", account.optString("token")).put("P", account.optInt("platform"));
		}
		case "login.php":
		{
			JSONObject account = signIn(f);
			account.put("token", f.get("t")).put("platform", Integer.parseInt(f.get("f")));
			return reply.put("B", buddies(f.get("u")));
		}
		case "getpushmsg.php":
		{
			// Each notification is handed over once; with none waiting the page refuses.
			JSONObject account = signIn(f);
			JSONArray waiting = list(account, "notifications");
			if (waiting.length() == 0)
			{
				throw new Refusal(NOT_FOUND);
			}
			account.put("notifications", new JSONArray());
			return reply.put("M", waiting);
		}
		case "getofflinemsg.php":
		{
			JSONObject account = signIn(f);
			JSONArray names = list(account, "offline");
			reply.put("O", new JSONArray());
			if (names.length() > 0)
			{
				// Each name is kind_account_imei_..._file as the app splits it; the files are served under files/.
				reply.getJSONArray("O").put(new JSONObject().put("U", baseUrl() + "files/").put("P", names.join(",").replace("\"", "")));
			}
			account.put("offline", new JSONArray());
			return reply;
		}
		case "getdiscover.php":
			signIn(f);
			return reply.put("D", baseUrl() + "discover/" + f.get("u") + ".json");
		case "resetpsw.php":
		{
			JSONObject account = account(f.get("u"));
			if (!f.get("c").equals(smsCodes.get(f.get("u"))))
			{
				throw new Refusal(WRONG_CODE);
			}
			smsCodes.remove(f.get("u"));
			account.put("password", f.get("p"));
			return reply;
		}
		case "changepsw.php":
			signIn(f).put("password", f.get("np"));
			return reply;
		case "requestuser.php":
			return reply.put("E", accounts.has(f.get("m")) ? 1 : 0);
		case "subscribe.php":
			return subscribe(f, reply);
		default:
			return watchPage(page, f, reply);
		}
	}

	/** The pages about one watch of the signed-in account. */
	private JSONObject watchPage(String page, Map<String, String> f, JSONObject reply) throws Refusal, JSONException
	{
		String user = f.get("u");
		signIn(f);
		JSONObject watch = watches.optJSONObject(f.get("i"));
		// An imei with no watch also gives role 0, so both cases answer NO_WATCH.
		int role = roleOf(watch, user);
		if (role == 0)
		{
			throw new Refusal(NO_WATCH);
		}
		boolean admin = user.equals(watch.optString("admin"));
		JSONObject family = object(watch, "family");
		switch (page)
		{
		case "getdevphone.php":
			return reply.put("P", watch.optString("phone"));
		case "getdeviceinfo.php":
		{
			JSONObject push = object(watch, "push").optJSONObject(user);
			JSONObject token = new JSONObject().put("t", push == null ? "" : push.optString("t")).put("p", push == null ? 0 : push.optInt("p"))
					.put("c", Integer.parseInt(f.get("n"))).put("r", role);
			return copy(watch, reply, "RI", "DP", "ST").put("P", watch.optString("phone")).put("TK", token);
		}
		case "getdevset.php":
			return copy(watch, reply, "CT", "TP", "AT", "RI", "DP");
		case "settoken.php":
			object(watch, "push").put(user, new JSONObject().put("t", f.get("t")).put("p", "1".equals(f.get("d")) ? 6 : 2));
			return reply;
		case "getcontact.php":
		{
			JSONArray members = new JSONArray();
			for (int i = 1; i <= 6; i++)
			{
				JSONObject m = family.optJSONObject("" + i);
				members.put(new JSONObject().put("R", i).put("U", m == null ? "" : m.optString("U")).put("S", m == null ? "" : m.optString("S"))
						.put("N", m == null ? "" : m.optString("N")).put("A", m == null ? i : m.optInt("A", i))
						.put("M", m != null && m.optString("U").equals(watch.optString("admin")) ? 1 : 0));
			}
			return reply.put("C", members).put("O", others(watch));
		}
		case "getfriend.php":
			return reply.put("F", list(watch, "friends")).put("U", baseUrl() + "files/");
		case "getfence.php":
			return reply.put("IN", Integer.parseInt(f.get("n"))).put("F", list(watch, "fences"));
		case "getwaypoints.php":
		{
			String date = day(Integer.parseInt(f.get("d")));
			JSONArray points = object(watch, "tracks").optJSONArray(date);
			return reply.put("D", date).put("W", points == null ? new JSONArray() : points);
		}
		case "getsteps.php":
		{
			// The watch counts steps; distance follows from the child's step length (cm) and
			// calories from its weight (about 1.036 kcal per kg and km walked), newest day first.
			JSONObject steps = object(watch, "steps");
			JSONArray days = new JSONArray();
			for (int d = 0; d <= 365; d++)
			{
				if (steps.has("" + d))
				{
					int count = steps.getInt("" + d);
					// Example: 5000 steps with SL 60 give 3000 m. With W 30 that gives round(30 *
					// 3000 / 1000.0 * 1.036) = round(93.24) = 93.
					int metres = count * watch.optInt("SL") / 100;
					days.put(new JSONObject().put("D", day(d)).put("S", count).put("M", metres)
							.put("C", Math.round(watch.optInt("W") * metres / 1000.0 * 1.036)));
				}
			}
			return reply.put("H", days);
		}
		case "lastposition.php":
			if (!watch.has("last"))
			{
				throw new Refusal(NOT_FOUND);
			}
			return reply.put("W", watch.getJSONArray("last"));
		case "unsubscribe.php":
			leave(watch, user, role);
			return reply;
		case "changecornet.php":
		{
			JSONObject member = family.optJSONObject(f.get("s"));
			if (member == null)
			{
				throw new Refusal(NOT_FOUND);
			}
			member.put("S", "000".equals(f.get("c")) ? "" : f.get("c"));
			return reply;
		}
		case "changeavatarnick.php":
		{
			String[] avatars = f.get("a").split(",", -1);
			String[] names = f.get("k").split(",", -1);
			for (int i = 1; i <= 6; i++)
			{
				JSONObject member = family.optJSONObject("" + i);
				if (member != null && i <= avatars.length && avatars[i - 1].length() > 0)
				{
					member.put("A", Integer.parseInt(avatars[i - 1]));
				}
				if (member != null && i <= names.length && names[i - 1].length() > 0)
				{
					member.put("N", names[i - 1]);
				}
			}
			return reply;
		}
		case "setbabyinfo.php":
			watch.put("N", f.get("nick")).put("AV", f.get("avatar"));
			return reply;
		case "setdevphone.php":
			watch.put("phone", f.get("phone"));
			return reply;
		case "setchilddata.php":
			for (String key : new String[] {"H", "W", "S", "SL"})
			{
				watch.put(key, Integer.parseInt(f.get(key)));
			}
			return reply;
		}
		// Pages not matched above end up here. Only the watch's admin may use the rest, and a page
		// that neither switch knows is BAD_REQUEST.
		if (!admin)
		{
			throw new Refusal(NOT_ADMIN);
		}
		switch (page)
		{
		case "setalarm.php":
			watch.put("AT", f.get("c"));
			return reply;
		case "timingpower.php":
			watch.put("TP", f.get("c"));
			return reply;
		case "disablepoweroff.php":
			watch.put("DP", Integer.parseInt(f.get("c")));
			return reply;
		case "reportinterval.php":
			watch.put("RI", Integer.parseInt(f.get("c")));
			return reply;
		case "steptarget.php":
			watch.put("ST", Integer.parseInt(f.get("c")));
			return reply.put("ST", watch.getInt("ST"));
		case "classdisable.php":
			watch.put("CT", f.get("c"));
			return reply;
		case "changesubpsw.php":
			if (!f.get("c").equals(smsCodes.get(user)))
			{
				throw new Refusal(WRONG_CODE);
			}
			smsCodes.remove(user);
			watch.put("adminPassword", f.get("a"));
			return reply;
		case "findsubpsw.php":
			if (smsCodes.containsKey(user))
			{
				throw new Refusal(ADMIN_CODE_STILL_VALID);
			}
			sendSms(user);
			return reply;
		case "changecontact.php":
		{
			String[] numbers = f.get("c").split(",", -1);
			JSONArray others = others(watch);
			for (int i = 0; i < others.length(); i++)
			{
				others.put(i, i < numbers.length ? numbers[i] : "");
			}
			return reply;
		}
		case "adminchange.php":
		{
			JSONObject member = family.optJSONObject(f.get("t"));
			if (member == null || member.optString("U").length() == 0)
			{
				throw new Refusal(NOT_FOUND);
			}
			watch.put("admin", member.optString("U"));
			return reply;
		}
		case "delfamily.php":
		{
			JSONObject member = family.optJSONObject(f.get("t"));
			if (member == null || !member.optString("U").equals(f.get("m")))
			{
				throw new Refusal(NOT_FOUND);
			}
			leave(watch, f.get("m"), Integer.parseInt(f.get("t")));
			return reply;
		}
		case "addfamily.php":
			invite(watch, f.get("i"), f.get("m"), f.get("t"));
			return reply;
		case "verifyrequestuser.php":
			return addFamily(watch, f, reply);
		case "delfriend.php":
		{
			JSONArray friends = list(watch, "friends");
			for (int i = 0; i < friends.length(); i++)
			{
				if (friends.getJSONObject(i).optString("I").equals(f.get("c")))
				{
					friends.remove(i);
					return reply;
				}
			}
			throw new Refusal(NOT_FOUND);
		}
		case "setfence.php":
		{
			JSONArray fences = list(watch, "fences");
			JSONObject fence = new JSONObject().put("I", Integer.parseInt(f.get("c"))).put("N", f.get("na"))
					.put("LA", Double.parseDouble(f.get("la"))).put("LO", Double.parseDouble(f.get("lo"))).put("R", Integer.parseInt(f.get("ra")));
			for (int i = 0; i < fences.length(); i++)
			{
				if (fences.getJSONObject(i).optInt("I") == fence.getInt("I"))
				{
					fences.remove(i);
				}
			}
			fences.put(fence);
			return reply;
		}
		case "delfence.php":
		{
			JSONArray fences = list(watch, "fences");
			for (int i = 0; i < fences.length(); i++)
			{
				if (fences.getJSONObject(i).optInt("I") == Integer.parseInt(f.get("c")))
				{
					fences.remove(i);
					return reply;
				}
			}
			throw new Refusal(NOT_FOUND);
		}
		}
		throw new Refusal(BAD_REQUEST);
	}

	/**
	 * Invites a number to a family slot: sends it an SMS code (a code sent before stays valid) and
	 * answers 230 for a registered number or 234 for one without an account.
	 */
	private void invite(JSONObject watch, String imei, String number, String slot) throws Refusal
	{
		checkFree(watch, number, slot);
		invites.put(imei + "/" + slot, number);
		if (!smsCodes.containsKey(number))
		{
			sendSms(number);
		}
		// Even a successful invitation ends in a Refusal, so R carries 230 or 234 instead of 0.
		// The pending invite stays in invites until addFamily checks it against the code.
		throw new Refusal(accounts.has(number) ? CODE_STILL_VALID : INVITE_SENT_UNREGISTERED);
	}

	/**
	 * Adds the invited number ("m") to the slot ("t") once the SMS code sent to it ("c") is given; a
	 * number without an account gets one with the password given ("k").
	 */
	private JSONObject addFamily(JSONObject watch, Map<String, String> f, JSONObject reply) throws Refusal, JSONException
	{
		String imei = f.get("i"), number = f.get("m"), slot = f.get("t"), key = imei + "/" + slot;
		checkFree(watch, number, slot);
		if (!number.equals(invites.get(key)) || !String.valueOf(f.get("c")).equals(smsCodes.get(number)))
		{
			throw new Refusal(WRONG_CODE);
		}
		JSONObject account = accounts.optJSONObject(number);
		if (account == null)
		{
			if (f.get("k") == null || f.get("k").length() == 0)
			{
				throw new Refusal(BAD_REQUEST);
			}
			account = new JSONObject().put("password", f.get("k")).put("watches", new JSONObject());
			accounts.put(number, account);
		}
		invites.remove(key);
		smsCodes.remove(number);
		object(watch, "family").put(slot, new JSONObject().put("U", number).put("S", "").put("N", "").put("A", Integer.parseInt(slot)));
		bind(account, imei);
		return reply;
	}

	private static void checkFree(JSONObject watch, String number, String slot) throws Refusal
	{
		if (roleOf(watch, number) != 0)
		{
			throw new Refusal(ALREADY_FOLLOWING);
		}
		JSONObject family = watch.optJSONObject("family");
		if (family != null && family.has(slot))
		{
			throw new Refusal(ROLE_TAKEN);
		}
	}

	/**
	 * Binds the signed-in account to a watch in the role it chose, keeping the nickname and the watch's
	 * number given; the first to bind becomes its admin.
	 */
	private JSONObject subscribe(Map<String, String> f, JSONObject reply) throws Refusal, JSONException
	{
		String user = f.get("u");
		JSONObject account = signIn(f);
		JSONObject watch = watches.optJSONObject(f.get("i"));
		if (watch == null)
		{
			throw new Refusal(NO_WATCH);
		}
		if (roleOf(watch, user) != 0)
		{
			throw new Refusal(ALREADY_FOLLOWING);
		}
		// The form carries the MD5 hex of the admin password; case is ignored because md5 yields
		// lower-case hex.
		if (!f.get("w").equalsIgnoreCase(md5(watch.optString("adminPassword"))))
		{
			throw new Refusal(WRONG_ADMIN_PASSWORD);
		}
		JSONObject family = object(watch, "family");
		String slot = f.get("r");
		if (family.length() >= 6)
		{
			throw new Refusal(FAMILY_FULL);
		}
		if (family.has(slot))
		{
			throw new Refusal(ROLE_TAKEN);
		}
		family.put(slot, new JSONObject().put("U", user).put("S", "").put("N", "").put("A", Integer.parseInt(slot)));
		if (watch.optString("admin").length() == 0)
		{
			watch.put("admin", user);
		}
		if (f.get("k").length() > 0)
		{
			watch.put("N", f.get("k"));
		}
		if (f.get("dp").length() > 0)
		{
			watch.put("phone", f.get("dp"));
		}
		bind(account, f.get("i"));
		return reply.put("B", buddies(user));
	}

	private void bind(JSONObject account, String imei) throws JSONException
	{
		JSONObject slots = object(account, "watches");
		for (int i = 1; i <= 6; i++)
		{
			if (!slots.has("" + i))
			{
				slots.put("" + i, imei);
				return;
			}
		}
	}

	/** The member leaves the watch's family and the watch leaves the member's account. */
	private void leave(JSONObject watch, String number, int slot) throws JSONException
	{
		object(watch, "family").remove("" + slot);
		if (number.equals(watch.optString("admin")))
		{
			watch.remove("admin");
		}
		JSONObject account = accounts.optJSONObject(number);
		if (account != null)
		{
			JSONObject slots = object(account, "watches");
			for (Iterator<String> keys = slots.keys(); keys.hasNext();)
			{
				if (watches.optJSONObject(slots.optString(keys.next())) == watch)
				{
					keys.remove();
				}
			}
		}
	}

	/** The account's watches as the Login reply gives them. */
	private JSONArray buddies(String user) throws JSONException
	{
		JSONArray list = new JSONArray();
		JSONObject slots = object(accounts.getJSONObject(user), "watches");
		for (Iterator<String> keys = slots.keys(); keys.hasNext();)
		{
			String slot = keys.next();
			String imei = slots.getString(slot);
			JSONObject watch = watches.getJSONObject(imei);
			JSONObject push = object(watch, "push").optJSONObject(user);
			JSONObject buddy = copy(watch, new JSONObject(), "N", "AV", "S", "H", "W", "RI", "CT", "TP", "AT", "DP", "ST");
			list.put(buddy.put("IN", Integer.parseInt(slot)).put("I", imei).put("R", roleOf(watch, user))
					.put("A", user.equals(watch.optString("admin")) ? 1 : 0).put("P", watch.optString("phone"))
					.put("PU", push != null && push.optInt("p") == 2 ? 1 : 0));
		}
		return list;
	}

	private JSONObject signIn(Map<String, String> f) throws Refusal
	{
		JSONObject account = account(f.get("u"));
		if (!account.optString("password").equals(f.get("p")))
		{
			throw new Refusal(WRONG_PASSWORD);
		}
		return account;
	}

	private JSONObject account(String user) throws Refusal
	{
		JSONObject account = user == null ? null : accounts.optJSONObject(user);
		if (account == null)
		{
			throw new Refusal(NO_ACCOUNT);
		}
		return account;
	}

	private static int roleOf(JSONObject watch, String number)
	{
		JSONObject family = watch == null ? null : watch.optJSONObject("family");
		for (int i = 1; family != null && i <= 16; i++)
		{
			JSONObject member = family.optJSONObject("" + i);
			if (member != null && member.optString("U").equals(number))
			{
				return i;
			}
		}
		return 0;
	}

	private void sendSms(String phone)
	{
		// The code is only stored and printed to standard output, never sent; tests read it with
		// smsCode. A new code replaces any earlier one for that number.
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("tracker HTTP stand-in: SMS to " + phone + ": code " + code);
	}

	/** The date "yyyy-MM-dd" of the day that many days before today; the seed's track keys are such day counts. */
	static String day(int daysBefore)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -daysBefore);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	private static JSONObject object(JSONObject parent, String key) throws JSONException
	{
		if (!parent.has(key))
		{
			parent.put(key, new JSONObject());
		}
		return parent.getJSONObject(key);
	}

	private static JSONArray list(JSONObject parent, String key) throws JSONException
	{
		if (!parent.has(key))
		{
			parent.put(key, new JSONArray());
		}
		return parent.getJSONArray(key);
	}

	/** A watch keeps ten other numbers, empty until set. */
	private static JSONArray others(JSONObject watch) throws JSONException
	{
		JSONArray others = list(watch, "others");
		while (others.length() < 10)
		{
			others.put("");
		}
		return others;
	}

	private static JSONObject copy(JSONObject from, JSONObject to, String... keys) throws JSONException
	{
		for (String key : keys)
		{
			if (from.has(key))
			{
				to.put(key, from.get(key));
			}
		}
		return to;
	}

	private static JSONObject error(int code)
	{
		try
		{
			return new JSONObject().put("R", code);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String md5(String text)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A voice file or photo the watch left for an offline message, or a friend's avatar; 404 for a name not kept. */
	private void sendFile(HttpExchange exchange, String name) throws IOException
	{
		byte[] body = files.get(name);
		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", name.contains(".jpg") ? "image/jpeg" : "audio/amr");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String body) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
