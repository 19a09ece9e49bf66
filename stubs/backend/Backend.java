/*
 * Stand-in for the app's backend, the PHP pages on server.example, app.example, service.example
 * and api.example (shared/BACKEND.md), which can't be had here. One HTTPS server answers every page
 * on 127.0.0.1, port 443; members, one-time codes, coins, daily counts, referrals, withdrawal
 * requests and messages are kept in memory. No mail or SMS host exists: each code it sends is
 * printed and kept in outbox, and signup.php answers C0DES3NT in place of the code, which the
 * member types in to be checked here. Started alone (as root, for the port):
 * java -Dbackend.keyStore=target/server.p12 -Dbackend.storePass=stand-in -cp target/classes backend.Backend
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String LOST = "L05071M3";
    static final String[] METHODS = {"", "PayTM", "PhonePe", "FreeCharge", "UPI"};
    static final int REFERRAL_COINS = 100, GIFT_COINS = 100, TASK_COINS = 100, VIDEO1_COINS = 50, VIDEO2_COINS = 20;

    /** The last code sent to each e-mail address or mobile number. */
    public static final Map<String, String> outbox = new ConcurrentHashMap<>();

    static final Map<String, Member> members = new LinkedHashMap<>();
    static final Map<String, String> signupCodes = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int nextId = 1001;
    static boolean started;
    /** While true, every page answers 503 Service Unavailable, as a backend that is down. */
    public static volatile boolean down;

    static class Member {
        final String id = String.valueOf(nextId++), code = "DC" + id;
        String fname, lname, email, pass, mob, gender, dob, age, city, state;
        Member referrer;
        final List<Member> referred = new ArrayList<>();
        final List<String> messages = new ArrayList<>(), requests = new ArrayList<>();
        int earned, referral, gift, lifeEarned, lifeReferral, lifeGift, lifeTasks, lifeVideo1, lifeVideo2;
        LocalDate day = LocalDate.now();
        int dayCoins, dayTasks, dayVideo1, dayVideo2;
        boolean pending;
        String resetCode;
        boolean resetVerified;

        /** Starts a new day's counts when the backend's date has moved on. */
        Member today() {
            if (!day.equals(LocalDate.now())) {
                day = LocalDate.now();
                dayCoins = dayTasks = dayVideo1 = dayVideo2 = 0;
            }
            return this;
        }

        void earn(int coins) {
            today();
            earned += coins;
            lifeEarned += coins;
            dayCoins += coins;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in answering on 127.0.0.1 port 443");
    }

    /** Starts the stand-in once for this process. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] pass = System.getProperty("backend.storePass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keyStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", Backend::serve);
        https.start();
        started = true;
    }

    static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String reply = answer(exchange.getRequestURI().getPath(), form);
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized String answer(String page, Map<String, String> form) {
        String userId = form.containsKey("uId") ? form.get("uId") : form.get("userId");
        Member m = userId == null ? null : members.get(userId);
        if (userId != null && m == null) {
            return LOST;
        }
        switch (page) {
            case "/login.php":
                Member login = byName(form.get("userName"));
                return login == null || !login.pass.equals(form.get("passWord")) ? "E770RDGJ" : login.id;
            case "/signup.php":
                return signup(form);
            case "/chkReferalCode.php":
                return refer(m, form.get("refCode"));
            case "/forgotPass.php":
                return forgotPass(form);
            case "/loadMess.php":
                return String.join("<br>", m.messages);
            case "/getProfileData.php":
                if (form.containsKey("uId")) {
                    return m.code + "=" + m.referred.stream().map(r -> r.mob).collect(Collectors.joining("<br>")) + "=" + m.referred.size();
                }
                return String.join("<br>", m.fname, m.lname, m.email, m.mob, m.gender, m.dob, m.age, m.city, m.state,
                        m.referrer == null ? "" : m.referrer.fname + " " + m.referrer.lname);
            case "/getDashBoard.php":
                m.today();
                return join(m.dayCoins, m.dayTasks, m.dayVideo1, m.dayVideo2, m.lifeEarned, m.lifeReferral, m.lifeGift,
                        m.lifeTasks, m.lifeVideo1, m.lifeVideo2);
            case "/dailyTask.php":
                return dailyTask(m.today(), form.containsKey("markComp"));
            case "/getEarningData.php":
                if (form.containsKey("getHist")) {
                    return String.join("<br>", m.requests);
                }
                return join(m.earned, m.lifeEarned, m.referral, m.gift);
            case "/withdrawal.php":
                return withdrawal(m, form);
            case "/setChallengeData.php":
                return challenge(m.today(), form.get("rewardVideo"));
            default:
                return "";
        }
    }

    static String signup(Map<String, String> form) {
        String mob = form.get("mob"), email = form.get("email"), pair = mob + " " + email;
        if (!form.containsKey("otp")) {
            if (byName(mob) != null || byName(email) != null) {
                return "SLE3SDK8";
            }
            String code = String.valueOf(100000 + random.nextInt(900000));
            signupCodes.put(pair, code);
            send(mob, code);
            return "C0DES3NT";
        }
        if (!form.get("otp").equals(signupCodes.get(pair))) {
            return "WR0NG0TP";
        }
        signupCodes.remove(pair);
        Member m = new Member();
        m.fname = form.get("fname");
        m.lname = form.get("lname");
        m.email = email;
        m.pass = form.get("pass");
        m.mob = mob;
        m.gender = form.get("gender");
        m.dob = form.get("dob");
        m.age = form.get("age");
        m.city = form.get("city");
        m.state = form.get("state");
        m.messages.add("Welcome " + m.fname + "! Earn Coins with the Daily Task and the Video Challenges.");
        members.put(m.id, m);
        return m.id;
    }

    static String refer(Member m, String refCode) {
        Member referrer = members.values().stream().filter(r -> r.code.equals(refCode)).findFirst().orElse(null);
        if (referrer == null) {
            return "LF23SJ6H";
        }
        if (referrer == m) {
            return "CANTR3FY";
        }
        if (m.referrer == null) {
            m.referrer = referrer;
            m.gift += GIFT_COINS;
            m.lifeGift += GIFT_COINS;
            referrer.referred.add(m);
            referrer.referral += REFERRAL_COINS;
            referrer.lifeReferral += REFERRAL_COINS;
        }
        return m.referrer.fname + " " + m.referrer.lname;
    }

    static String forgotPass(Map<String, String> form) {
        Member m = byName(form.get("userName"));
        if (m == null) {
            return "UU98F3OF";
        }
        if (form.containsKey("theOTP")) {
            m.resetVerified = m.resetCode != null && m.resetCode.equals(form.get("theOTP"));
            return m.resetVerified ? "DSF9834H" : "ICOJ3943";
        }
        if (form.containsKey("thePass")) {
            if (!m.resetVerified || form.get("thePass").isEmpty()) {
                return "50M3W3NT";
            }
            m.pass = form.get("thePass");
            m.resetCode = null;
            m.resetVerified = false;
            return "PCSFJ983";
        }
        m.resetCode = String.valueOf(100000 + random.nextInt(900000));
        m.resetVerified = false;
        send(m.email, m.resetCode);
        return "MSSA3494";
    }

    static String dailyTask(Member m, boolean markComp) {
        if (markComp && m.dayTasks == 0) {
            m.dayTasks = 1;
            m.lifeTasks++;
            m.earn(TASK_COINS);
        }
        return m.dayTasks == 0 ? "TA5KAVA1" : "TA5KF1N5";
    }

    static String withdrawal(Member m, Map<String, String> form) {
        int available = m.earned + m.referral + m.gift;
        if (!form.containsKey("reqCoins")) {
            return m.pending ? "ALPENDTR" : available < 1000 ? "NOTENOGC" : String.valueOf(available);
        }
        int coins, method;
        try {
            coins = Integer.parseInt(form.get("reqCoins"));
            method = Integer.parseInt(form.get("reqMethod"));
        } catch (NumberFormatException e) {
            return "S0M3T1WG";
        }
        String account = form.getOrDefault("accId", "");
        if (m.pending || coins < 1000 || coins > available || method < 1 || method > 4 || account.isEmpty()) {
            return "S0M3T1WG";
        }
        int fromEarned = Math.min(coins, m.earned), fromReferral = Math.min(coins - fromEarned, m.referral);
        m.earned -= fromEarned;
        m.referral -= fromReferral;
        m.gift -= coins - fromEarned - fromReferral;
        m.pending = true;
        m.requests.add(coins + " Coins to " + METHODS[method] + " " + account + ": Pending");
        m.messages.add("Your Request to Withdraw " + coins + " Coins to " + METHODS[method] + " " + account + " is Under Process.");
        return "REQSAVED";
    }

    static String challenge(Member m, String video) {
        if (video == null) {
            return m.dayVideo1 + "<br>" + m.dayVideo2;
        }
        if (video.equals("1")) {
            if (m.dayVideo1 >= 1) {
                return "ALREDY01";
            }
            m.dayVideo1++;
            m.lifeVideo1++;
            m.earn(VIDEO1_COINS);
            return "5U55FU11";
        }
        if (video.equals("2")) {
            if (m.dayVideo2 >= 30) {
                return "ALREDY30";
            }
            m.dayVideo2++;
            m.lifeVideo2++;
            m.earn(VIDEO2_COINS);
            return "5U55FU11";
        }
        return "50M3W3NT";
    }

    static Member byName(String name) {
        return members.values().stream().filter(m -> m.email.equals(name) || m.mob.equals(name)).findFirst().orElse(null);
    }

    static void send(String to, String code) {
        System.out.println("Backend stand-in sends to " + to + ": " + code);
        outbox.put(to, code);
    }

    static String join(int... figures) {
        return Arrays.stream(figures).mapToObj(String::valueOf).collect(Collectors.joining("<br>"));
    }
}
