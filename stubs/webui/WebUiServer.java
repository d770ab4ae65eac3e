// Stand-in for the WebUI server the app talks to (its owner's server cannot be had here).
// A small working replacement for the endpoints the app calls, serving on 127.0.0.1 only.
// Plain Java 17, JDK only, one file: java stubs/webui/WebUiServer.java --port 8089 --data stubs/webui/sample-data.json
// State (users, workspaces, groups, devices, root keys, config params) is read from the data file
// and kept in memory; changes (modify, claim, unclaim, saved configuration) last until it stops.
// See stubs/webui/README.md for the data format and the endpoints.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@SuppressWarnings("unchecked")
public class WebUiServer {
    static final SecureRandom RNG = new SecureRandom();
    static final String COOKIE = "webui_session";
    static final long COOKIE_AGE = 30L * 24 * 3600;

    /** An error answered as {"message": ...} with the given status. */
    static final class Bad extends RuntimeException {
        final int code;
        Bad(int code, String msg) { super(msg); this.code = code; }
    }

    // ------------------------------------------------------------------ JSON reader and writer
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            j.ws();
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        private IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }
        private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
        private boolean eat(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void need(char c) { if (!eat(c)) throw err(); }

        private Object value() {
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (eat('}')) return m;
                do { ws(); String k = str(); ws(); need(':'); ws(); m.put(k, value()); ws(); } while (eat(','));
                need('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                ws();
                if (eat(']')) return l;
                do { ws(); l.add(value()); ws(); } while (eat(','));
                need(']');
                return l;
            }
            if (c == '"') return str();
            for (Object[] w : new Object[][]{{"true", true}, {"false", false}, {"null", null}})
                if (s.startsWith((String) w[0], i)) { i += ((String) w[0]).length(); return w[1]; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) { throw err(); }
        }

        private String str() {
            need('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err();
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

        static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object o : (Collection<?>) v) { if (!first) b.append(','); first = false; write(b, o); }
                b.append(']');
            } else b.append(v); // Long, Integer, Double, Boolean
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> map(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new Bad(400, "ERR_BAD_REQUEST");
    }

    static List<Object> list(Object o) {
        if (o == null) return new ArrayList<>();
        if (o instanceof List) return (List<Object>) o;
        throw new Bad(400, "ERR_BAD_REQUEST");
    }

    static String str(Map<String, Object> m, String k) {
        Object o = m.get(k);
        if (o instanceof String) return (String) o;
        throw new Bad(400, "ERR_BAD_REQUEST");
    }

    static long num(Object o) {
        if (o instanceof Long) return (Long) o;
        throw new Bad(400, "ERR_BAD_REQUEST");
    }

    // ------------------------------------------------------------------ small crypto helpers
    static byte[] hash(String alg, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
    static String b64u(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    /** Decodes standard or URL-safe Base64, with or without padding. */
    static byte[] unb64(String s) {
        try {
            return Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_').replace("=", ""));
        } catch (IllegalArgumentException e) { throw new Bad(400, "ERR_BAD_REQUEST"); }
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int k = 0; k < b.length; k++) b[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    static String hashPassword(String pw) {
        byte[] salt = new byte[16];
        RNG.nextBytes(salt);
        return "pbkdf2-sha256$10000$" + b64(salt) + "$" + b64(pbkdf2(pw, salt, 10000));
    }

    static byte[] pbkdf2(String pw, byte[] salt, int iter) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pw.toCharArray(), salt, iter, 256)).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean checkPassword(String pw, String stored) {
        String[] p = stored == null ? new String[0] : stored.split("\\$");
        if (p.length != 4 || !p[0].equals("pbkdf2-sha256")) return false;
        return MessageDigest.isEqual(pbkdf2(pw, Base64.getDecoder().decode(p[2]), Integer.parseInt(p[1])),
                Base64.getDecoder().decode(p[3]));
    }

    // ------------------------------------------------------------------ secp160r1 ECDSA (device certificates)
    // The app's security code (CryptoHelper, MoteKeyExchange, Certificate, NodeKeySet) uses secp160r1,
    // ECDSA over SHA-1, and 21-byte little-endian fields for coordinates, r, s and private keys.
    static final class Ec {
        static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFF", 16);
        static final BigInteger A = P.subtract(BigInteger.valueOf(3));
        static final BigInteger B = new BigInteger("1C97BEFC54BD7A8B65ACF89F81D4D4ADC565FA45", 16);
        static final BigInteger N = new BigInteger("0100000000000000000001F4C8F927AED3CA752257", 16);
        static final BigInteger[] G = {new BigInteger("4A96B5688EF573284664698968C38BB913CBFC82", 16),
                new BigInteger("23A628553168947D59DCC912042351377AC5FB32", 16)};

        static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
            if (p == null) return q;
            if (q == null) return p;
            BigInteger l;
            if (p[0].equals(q[0])) {
                if (!p[1].equals(q[1]) || p[1].signum() == 0) return null;
                l = p[0].pow(2).multiply(BigInteger.valueOf(3)).add(A).multiply(p[1].shiftLeft(1).modInverse(P)).mod(P);
            } else {
                l = q[1].subtract(p[1]).multiply(q[0].subtract(p[0]).modInverse(P)).mod(P);
            }
            BigInteger x = l.pow(2).subtract(p[0]).subtract(q[0]).mod(P);
            return new BigInteger[]{x, l.multiply(p[0].subtract(x)).subtract(p[1]).mod(P)};
        }

        static BigInteger[] mul(BigInteger k, BigInteger[] p) {
            BigInteger[] r = null;
            for (int b = k.bitLength() - 1; b >= 0; b--) {
                r = add(r, r);
                if (k.testBit(b)) r = add(r, p);
            }
            return r;
        }

        static boolean onCurve(BigInteger[] q) {
            return q != null && q[0].compareTo(P) < 0 && q[1].compareTo(P) < 0
                    && q[1].pow(2).subtract(q[0].pow(3).add(A.multiply(q[0])).add(B)).mod(P).signum() == 0;
        }

        static BigInteger[] pub(BigInteger d) { return mul(d, G); }

        static BigInteger randomKey() { return new BigInteger(200, RNG).mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE); }

        /** ECDSA over SHA-1 with a deterministic nonce derived from the key and the message. */
        static BigInteger[] sign(BigInteger d, byte[] msg) {
            BigInteger e = new BigInteger(1, hash("SHA-1", msg));
            for (int c = 0; ; c++) {
                BigInteger k = new BigInteger(1, hash("SHA-256", le(d), msg, new byte[]{(byte) c}))
                        .mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
                BigInteger r = mul(k, G)[0].mod(N);
                BigInteger s = k.modInverse(N).multiply(e.add(r.multiply(d))).mod(N);
                if (r.signum() != 0 && s.signum() != 0) return new BigInteger[]{r, s};
            }
        }

        static boolean verify(BigInteger[] q, byte[] msg, BigInteger r, BigInteger s) {
            if (!onCurve(q) || r.signum() <= 0 || s.signum() <= 0 || r.compareTo(N) >= 0 || s.compareTo(N) >= 0) return false;
            BigInteger w = s.modInverse(N);
            BigInteger e = new BigInteger(1, hash("SHA-1", msg));
            BigInteger[] x = add(mul(e.multiply(w).mod(N), G), mul(r.multiply(w).mod(N), q));
            return x != null && x[0].mod(N).equals(r);
        }

        static byte[] le(BigInteger v) {
            byte[] be = v.toByteArray(), out = new byte[21];
            for (int k = 0; k < 21 && k < be.length; k++) out[k] = be[be.length - 1 - k];
            return out;
        }

        static BigInteger fromLe(byte[] b, int off, int len) {
            byte[] be = new byte[len];
            for (int k = 0; k < len; k++) be[k] = b[off + len - 1 - k];
            return new BigInteger(1, be);
        }
    }

    /** Certificate (96 bytes): caId | guid[8] | certNum | expiration[2] | X[21] | Y[21] | r[21] | s[21]; r,s sign bytes 0..54. */
    static byte[] makeCert(int caId, byte[] guid8, int certNum, BigInteger[] pub, BigInteger rootKey) {
        byte[] body = cat(new byte[]{(byte) caId}, guid8, new byte[]{(byte) certNum, (byte) 0xFF, (byte) 0xFF},
                Ec.le(pub[0]), Ec.le(pub[1]));
        BigInteger[] rs = Ec.sign(rootKey, body);
        return cat(body, Ec.le(rs[0]), Ec.le(rs[1]));
    }

    /** NodeKeySet (161 bytes): rootCaId | rootX[21] | rootY[21] | cert[96] | nodeCaId | priv[21]. */
    static byte[] makeNks(int caId, BigInteger rootKey, byte[] cert, BigInteger priv) {
        BigInteger[] rp = Ec.pub(rootKey);
        return cat(new byte[]{(byte) caId}, Ec.le(rp[0]), Ec.le(rp[1]), cert, new byte[]{(byte) caId}, Ec.le(priv));
    }

    static BigInteger[] certPub(byte[] c) { return new BigInteger[]{Ec.fromLe(c, 12, 21), Ec.fromLe(c, 33, 21)}; }

    // ------------------------------------------------------------------ state
    final Map<String, Object> data;
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> workspaces = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    final Map<String, BigInteger> roots = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> params = new LinkedHashMap<>();
    final Map<String, int[]> failing = new HashMap<>();           // test control: path -> {times, status}
    final Map<String, Object[]> sessions = new HashMap<>();       // sid -> {username, workspaceId|null, expiresMs}
    final Map<String, Object[]> claims = new HashMap<>();         // guid -> {token bytes, expiresMs}
    final Map<String, Object[]> passkeyRequests = new HashMap<>(); // request_id -> {challenge bytes, expiresMs}
    final KeyPair tokenKeys;
    final long tokenTtl;

    WebUiServer(Map<String, Object> data, long tokenTtl) throws Exception {
        this.data = data;
        this.tokenTtl = tokenTtl;
        tokenKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        for (Object o : list(data.get("users"))) users.put(str(map(o), "username"), map(o));
        for (Object o : list(data.get("workspaces"))) workspaces.put(num(map(o).get("id")), map(o));
        for (Object o : list(data.get("groups"))) groups.put(num(map(o).get("id")), map(o));
        for (Object o : list(data.get("roots"))) roots.put(str(map(o), "name"), new BigInteger(str(map(o), "priv"), 16));
        for (Object o : list(data.get("params"))) {
            List<Object> p = list(o);
            params.put(num(p.get(0)), obj("value", p.get(0), "seq_no", p.get(1), "read_only", p.get(2),
                    "advanced", p.get(3), "dev", p.get(4), "name", p.get(5), "doc", p.get(6)));
        }
        for (Object o : list(data.get("devices"))) {
            Map<String, Object> d = map(o);
            String guid = str(d, "guid").toUpperCase();
            d.put("guid", guid);
            devices.put(guid, d);
        }
    }

    /** The device's own certificate, made from its "priv" key and signed by its root (for --keys and --proof). */
    byte[] deviceCert(Map<String, Object> d) {
        BigInteger priv = new BigInteger(str(d, "priv"), 16);
        String root = d.containsKey("root") ? str(d, "root") : roots.keySet().iterator().next();
        return makeCert((int) (d.containsKey("ca_id") ? num(d.get("ca_id")) : 13), unhex(str(d, "guid")),
                (int) (d.containsKey("cert_num") ? num(d.get("cert_num")) : 1), Ec.pub(priv), roots.get(root));
    }

    /** The root key that signed this certificate (any known root), or null. */
    String certRoot(byte[] c) {
        if (c.length < 96) return null;
        byte[] body = Arrays.copyOf(c, 54);
        BigInteger r = Ec.fromLe(c, 54, 21), s = Ec.fromLe(c, 75, 21);
        for (Map.Entry<String, BigInteger> e : roots.entrySet())
            if (Ec.verify(Ec.pub(e.getValue()), body, r, s)) return e.getKey();
        return null;
    }

    /** A fresh key set for the phone: new key pair, certificate signed by the given root. */
    byte[] phoneNks(String user, int caId, String root) {
        BigInteger priv = Ec.randomKey();
        byte[] guid = Arrays.copyOf(hash("SHA-256", ("user:" + user).getBytes(StandardCharsets.UTF_8)), 8);
        return makeNks(caId, roots.get(root), makeCert(caId, guid, 1, Ec.pub(priv), roots.get(root)), priv);
    }

    // ------------------------------------------------------------------ tokens (PASETO v4.public shape)
    static byte[] pae(byte[]... pieces) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(le64(pieces.length));
        for (byte[] p : pieces) { o.writeBytes(le64(p.length)); o.writeBytes(p); }
        return o.toByteArray();
    }

    static byte[] le64(long n) {
        byte[] b = new byte[8];
        for (int k = 0; k < 8; k++) b[k] = (byte) (n >>> (8 * k));
        return b;
    }

    static final byte[] HEADER = "v4.public.".getBytes(StandardCharsets.US_ASCII);

    String issueToken(String user, String sid, Long ws) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        byte[] m = Json.write(obj("iss", "webui-stand-in", "sub", user, "iat", now.toString(),
                "exp", now.plusSeconds(tokenTtl).toString(), "sid", sid)).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> footer = new LinkedHashMap<>();
        if (ws != null) footer.put("workspaceId", ws);
        footer.put("workspaceIds", list(users.get(user).get("workspaces")));
        byte[] f = Json.write(footer).getBytes(StandardCharsets.UTF_8);
        Signature sg = Signature.getInstance("Ed25519");
        sg.initSign(tokenKeys.getPrivate());
        sg.update(pae(HEADER, m, f, new byte[0]));
        return "v4.public." + b64u(cat(m, sg.sign())) + "." + b64u(f);
    }

    /** Who a Bearer request is: user, session id, workspace (from the signed footer). */
    static final class Auth {
        String user, sid;
        Long ws;
    }

    Auth bearer(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        try {
            if (h == null || !h.startsWith("Bearer ")) throw new Bad(401, "ERR_UNAUTHORIZED");
            String[] p = h.substring(7).trim().split("\\.");
            // Only four-part tokens, which carry a footer, are accepted here. PASETO v4.public
            // also allows three-part tokens with no footer, and this code rejects those with 401.
            if (p.length != 4 || !p[0].equals("v4") || !p[1].equals("public")) throw new Bad(401, "ERR_UNAUTHORIZED");
            // The token pieces are decoded leniently, with padding and the standard Base64
            // alphabet both allowed. PASETO itself uses unpadded URL-safe Base64 only.
            byte[] body = unb64(p[2]), f = unb64(p[3]);
            if (body.length <= 64) throw new Bad(401, "ERR_UNAUTHORIZED");
            byte[] m = Arrays.copyOf(body, body.length - 64);
            Signature sg = Signature.getInstance("Ed25519");
            sg.initVerify(tokenKeys.getPublic());
            sg.update(pae(HEADER, m, f, new byte[0]));
            if (!sg.verify(Arrays.copyOfRange(body, body.length - 64, body.length))) throw new Bad(401, "ERR_UNAUTHORIZED");
            Map<String, Object> c = map(Json.parse(new String(m, StandardCharsets.UTF_8)));
            if (!Instant.now().isBefore(Instant.parse(str(c, "exp")))) throw new Bad(401, "ERR_UNAUTHORIZED");
            Auth a = new Auth();
            a.user = str(c, "sub");
            a.sid = str(c, "sid");
            Object ws = map(Json.parse(new String(f, StandardCharsets.UTF_8))).get("workspaceId");
            a.ws = ws == null ? null : num(ws);
            Map<String, Object> u = users.get(a.user);
            if (u == null || Boolean.FALSE.equals(u.get("enabled"))) throw new Bad(401, "ERR_UNAUTHORIZED");
            if (a.ws != null && !list(u.get("workspaces")).contains(a.ws)) throw new Bad(401, "ERR_UNAUTHORIZED");
            return a;
        } catch (Exception e) { // bad shape, signature, JSON or date: all the same answer
            throw new Bad(401, "ERR_UNAUTHORIZED");
        }
    }

    // ------------------------------------------------------------------ views
    Map<String, Object> userJson(String name) {
        Map<String, Object> u = users.get(name);
        return obj("enabled", !Boolean.FALSE.equals(u.get("enabled")), "first_name", u.get("first_name"),
                "last_name", u.get("last_name"), "phone", list(u.get("phone")), "email", list(u.get("email")),
                "username", name, "last_login", u.get("last_login"));
    }

    Map<String, Object> workspaceJson(Map<String, Object> w) {
        return obj("id", w.get("id"), "name", w.get("name"), "device_group", w.get("device_group"),
                "inactive_device_group", w.get("inactive_device_group"),
                "meta", w.containsKey("meta") ? w.get("meta") : obj(), "parent", w.get("parent"),
                "workspace_owner_group", w.get("workspace_owner_group"));
    }

    static Map<String, Object> remote(Map<String, Object> d) {
        return obj("guid", d.get("guid"), "device_type", d.get("device_type"), "state", d.get("state"),
                "name", d.get("name"), "latitude", d.get("latitude"), "longitude", d.get("longitude"),
                "azimuth", d.get("azimuth"), "is_unclaimed", Boolean.TRUE.equals(d.get("is_unclaimed")));
    }

    boolean roleBased(String user) { return Boolean.TRUE.equals(users.get(user).get("role_based_access")); }

    /** The workspaces a token sees: the picked one; with none picked, all of the user's if role-based, else none. */
    List<Map<String, Object>> scope(Auth a) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (a.ws != null) out.add(workspaces.get(a.ws));
        else if (roleBased(a.user)) for (Object id : list(users.get(a.user).get("workspaces"))) out.add(workspaces.get(num(id)));
        out.removeIf(Objects::isNull);
        return out;
    }

    Set<Long> subtree(long root) {
        Set<Long> out = new LinkedHashSet<>(List.of(root));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Map<String, Object> g : groups.values())
                if (g.get("parent") != null && out.contains(num(g.get("parent")))) grew |= out.add(num(g.get("id")));
        }
        return out;
    }

    /** The workspace (in scope) a device belongs to, through its active tree or its inactive group; null if none. */
    Map<String, Object> owner(Auth a, Map<String, Object> d) {
        if (d == null) return null;
        long g = num(d.get("group"));
        for (Map<String, Object> w : scope(a))
            if (subtree(num(w.get("device_group"))).contains(g) || g == num(w.get("inactive_device_group"))) return w;
        return null;
    }

    Map<String, Object> visibleDevice(Auth a, String guid) {
        Map<String, Object> d = devices.get(guid.toUpperCase());
        if (owner(a, d) == null) throw new Bad(404, "ERR_DEVICE_NOT_FOUND");
        return d;
    }

    Map<String, Object> tree(long id) {
        List<Object> kids = new ArrayList<>();
        for (Map<String, Object> g : groups.values())
            if (g.get("parent") != null && num(g.get("parent")) == id) kids.add(tree(num(g.get("id"))));
        return obj("id", id, "name", groups.containsKey(id) ? groups.get(id).get("name") : "", "children", kids);
    }

    // ------------------------------------------------------------------ sessions and login
    String sessionOf(HttpExchange x) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    Object[] s = sessions.get(kv[1]);
                    if (s != null && (Long) s[2] > System.currentTimeMillis()
                            && !Boolean.FALSE.equals(users.get((String) s[0]).get("enabled"))) return kv[1];
                }
            }
        return null;
    }

    Object loggedIn(HttpExchange x, String user, boolean persist) throws Exception {
        Map<String, Object> u = users.get(user);
        List<Object> ws = list(u.get("workspaces"));
        Long pick = ws.size() == 1 && !roleBased(user) ? num(ws.get(0)) : null;
        byte[] raw = new byte[32];
        RNG.nextBytes(raw);
        String sid = b64u(raw);
        sessions.put(sid, new Object[]{user, pick, System.currentTimeMillis() + COOKIE_AGE * 1000});
        u.put("last_login", System.currentTimeMillis());
        x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly"
                + (persist ? "; Max-Age=" + COOKIE_AGE : ""));
        return obj("user", userJson(user), "token", issueToken(user, sid, pick));
    }

    Object login(HttpExchange x, Map<String, Object> b) throws Exception {
        String user = str(b, "username"), pw = str(b, "password");
        Map<String, Object> u = users.get(user);
        if (u == null || Boolean.FALSE.equals(u.get("enabled")) || !checkPassword(pw, (String) u.get("password_hash")))
            throw new Bad(401, "ERR_LOGIN_FAILED");
        return loggedIn(x, user, !Boolean.FALSE.equals(b.get("persist")));
    }

    String rpId() { return data.containsKey("rp_id") ? (String) data.get("rp_id") : "localhost"; }

    Object passkeyBegin() {
        byte[] ch = new byte[32];
        RNG.nextBytes(ch);
        String id = UUID.randomUUID().toString();
        passkeyRequests.put(id, new Object[]{ch, System.currentTimeMillis() + 300_000});
        return obj("request_id", id, "request", obj("publicKeyCredentialRequestOptions", obj("challenge", b64u(ch),
                "timeout", 60000L, "rpId", rpId(), "allowCredentials", List.of(), "userVerification", "preferred")));
    }

    /** WebAuthn assertion check: challenge, rpId hash, user presence, counter and the ES256 signature. */
    Object passkeyFinish(HttpExchange x, Map<String, Object> b) throws Exception {
        Object[] req = passkeyRequests.remove(str(b, "request_id"));
        if (req == null || (Long) req[1] < System.currentTimeMillis()) throw new Bad(400, "ERR_INVALID_REQUEST");
        Map<String, Object> resp = map(b.get("response"));
        byte[] credId = unb64(resp.get("rawId") instanceof String ? str(resp, "rawId") : str(resp, "id"));
        String user = null;
        Map<String, Object> key = null;
        for (Map<String, Object> u : users.values())
            for (Object o : list(u.get("passkeys")))
                if (Arrays.equals(unb64(str(map(o), "id")), credId)) { user = str(u, "username"); key = map(o); }
        if (key == null || Boolean.FALSE.equals(users.get(user).get("enabled"))) throw new Bad(404, "ERR_PASSKEY_NOT_FOUND");
        Map<String, Object> r = map(resp.get("response"));
        byte[] cdj = unb64(str(r, "clientDataJSON")), ad = unb64(str(r, "authenticatorData")), sig = unb64(str(r, "signature"));
        Map<String, Object> cd = map(Json.parse(new String(cdj, StandardCharsets.UTF_8)));
        long count = ad.length < 37 ? -1 : ((ad[33] & 0xFFL) << 24) | ((ad[34] & 0xFF) << 16) | ((ad[35] & 0xFF) << 8) | (ad[36] & 0xFF);
        long old = key.get("sign_count") == null ? 0 : num(key.get("sign_count"));
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(str(key, "public_key")))));
        v.update(ad);
        v.update(hash("SHA-256", cdj));
        // The check covers type, challenge, rpId hash, the user-presence flag, the counter and the
        // signature. The clientDataJSON origin, which WebAuthn assertion verification compares
        // against the relying party's origin, is never read here.
        boolean ok = count >= 0 && "webauthn.get".equals(cd.get("type"))
                && Arrays.equals(unb64(str(cd, "challenge")), (byte[]) req[0])
                && Arrays.equals(Arrays.copyOf(ad, 32), hash("SHA-256", rpId().getBytes(StandardCharsets.UTF_8)))
                && (ad[32] & 1) != 0 && (count > old || count == 0 && old == 0) && v.verify(sig);
        if (!ok) throw new Bad(401, "ERR_LOGIN_FAILED");
        key.put("sign_count", count);
        return loggedIn(x, user, !Boolean.FALSE.equals(b.get("persist")));
    }

    // ------------------------------------------------------------------ routing
    static final Pattern PICK = Pattern.compile("/api/v3/auth/workspace_picker/(\\d+)");
    static final Pattern DEV = Pattern.compile("/api/v1/device/([0-9A-Fa-f]+)/(certificate|claim/begin|claim/finish)");
    static final Pattern BUNDLE = Pattern.compile("/api/v3/cert/([0-9A-Fa-f]+)/cert_change_bundle");

    Object route(HttpExchange x, String m, String p, byte[] raw) throws Exception {
        Map<String, Object> body = null;
        if (m.equals("POST") && !p.startsWith("/api/otel/")) {
            Object parsed;
            try { parsed = Json.parse(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { throw new Bad(400, "ERR_BAD_REQUEST"); }
            body = parsed instanceof Map ? map(parsed) : obj("list", parsed); // modify_devices sends an array
        }
        // Test controls: the next `times` requests to `path` get `status`; a device record merged and echoed.
        if (p.equals("/stand-in/fail")) { failing.put(str(body, "path"), new int[]{(int) num(body.get("times")), (int) num(body.get("status"))}); return obj(); }
        if (p.equals("/stand-in/device")) {
            String g = str(body, "guid").toUpperCase();
            devices.computeIfAbsent(g, k -> new LinkedHashMap<>()).putAll(body);
            devices.get(g).put("guid", g);
            return devices.get(g);
        }
        int[] f = failing.get(p);
        if (f != null && f[0]-- > 0) throw new Bad(f[1], f[1] == 401 ? "ERR_UNAUTHORIZED" : "ERR_INTERNAL");
        switch (m + " " + p) {
            case "GET /api/v1/system/info": {
                Map<String, Object> info = obj("map_tile_source", null, "demo_account", false, "is_offline", false, "branding", null);
                if (data.get("system") != null) info.putAll(map(data.get("system")));
                info.put("passkey_enabled", users.values().stream().anyMatch(u -> !list(u.get("passkeys")).isEmpty()));
                return info;
            }
            case "POST /api/v3/auth/login": return login(x, body);
            case "GET /api/v3/auth/webauthn/authenticate": return passkeyBegin();
            case "POST /api/v3/auth/webauthn/authenticate/finish": return passkeyFinish(x, body);
            case "GET /api/v3/auth/get_auth_token": {
                String sid = sessionOf(x);
                if (sid == null) throw new Bad(401, "ERR_UNAUTHORIZED");
                Object[] s = sessions.get(sid);
                return obj("auth_token", issueToken((String) s[0], sid, (Long) s[1]));
            }
            default:
        }
        Auth a = bearer(x);
        Matcher mt;
        switch (m + " " + p) {
            case "POST /api/otel/v1/traces": return "";
            case "GET /api/v2/user/me": return userJson(a.user);
            case "GET /api/v3/auth/workspace_picker":
            case "GET /api/v3/auth/workspace_picker/": {
                List<Object> out = new ArrayList<>();
                for (Object id : list(users.get(a.user).get("workspaces")))
                    if (workspaces.containsKey(num(id))) out.add(workspaceJson(workspaces.get(num(id))));
                return obj("users_workspaces", out, "has_role_based_access", roleBased(a.user));
            }
            case "GET /api/v3/auth/workspace_picker/exit": {
                if (!roleBased(a.user)) throw new Bad(403, "ERR_FORBIDDEN");
                return pick(a, null);
            }
            case "GET /api/v1/device/list": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> d : devices.values()) if (owner(a, d) != null) out.add(remote(d));
                return out;
            }
            case "POST /api/v3/device/list": {
                List<Object> out = new ArrayList<>();
                for (Object g : list(body.get("guids"))) {
                    Map<String, Object> d = devices.get(String.valueOf(g).toUpperCase());
                    if (owner(a, d) != null) out.add(remote(d));
                }
                return obj("entries", out, "total", out.size(), "page", 1, "pageSize", out.size());
            }
            case "GET /api/v3/device/device_group/tree": {
                List<Map<String, Object>> sc = scope(a);
                if (a.ws != null && !sc.isEmpty()) return tree(num(sc.get(0).get("device_group")));
                List<Object> kids = new ArrayList<>();
                for (Map<String, Object> w : sc) kids.add(tree(num(w.get("device_group"))));
                return obj("id", 0L, "name", "All workspaces", "children", kids);
            }
            case "POST /api/v1/device/modify_devices": return modify(a, list(body.get("list")));
            case "GET /api/v1/device/configurable_parameters": return new ArrayList<>(params.values());
            case "POST /api/v1/device/save_device_configuration": return saveConfig(a, body);
            case "POST /api/v1/device/unclaim": {
                List<Object> done = new ArrayList<>();
                for (Object g : list(body.get("devices"))) {
                    Map<String, Object> d = devices.get(String.valueOf(g).toUpperCase());
                    Map<String, Object> w = owner(a, d);
                    if (w == null) continue;
                    d.put("group", w.get("inactive_device_group"));
                    d.put("is_unclaimed", true);
                    done.add(d.get("guid"));
                }
                if (done.isEmpty()) throw new Bad(404, "ERR_DEVICE_NOT_FOUND");
                return obj("unclaimed", done);
            }
            case "GET /api/v3/cert/root_keys": return new ArrayList<>(roots.keySet());
            default:
        }
        if (m.equals("GET") && (mt = PICK.matcher(p)).matches()) {
            long id = Long.parseLong(mt.group(1));
            if (!workspaces.containsKey(id)) throw new Bad(404, "ERR_WORKSPACE_NOT_FOUND");
            if (!list(users.get(a.user).get("workspaces")).contains(id)) throw new Bad(403, "ERR_FORBIDDEN");
            return pick(a, id);
        }
        if ((mt = DEV.matcher(p)).matches()) {
            Map<String, Object> d = visibleDevice(a, mt.group(1));
            switch (m + " " + mt.group(2)) {
                case "POST certificate": return commsCert(a, d, body);
                case "GET claim/begin": {
                    byte[] t = new byte[32];
                    RNG.nextBytes(t);
                    claims.put((String) d.get("guid"), new Object[]{t, System.currentTimeMillis() + 300_000});
                    return obj("token", b64(t));
                }
                case "POST claim/finish": return claimFinish(a, d, body);
                default:
            }
        }
        if (m.equals("POST") && (mt = BUNDLE.matcher(p)).matches()) return bundle(a, visibleDevice(a, mt.group(1)), body);
        throw new Bad(404, "ERR_NOT_FOUND");
    }

    Object pick(Auth a, Long ws) throws Exception {
        Object[] s = sessions.get(a.sid);
        if (s != null && s[0].equals(a.user)) s[1] = ws;
        return obj("token", issueToken(a.user, a.sid, ws), "user", userJson(a.user));
    }

    Object modify(Auth a, List<Object> in) {
        List<Object> out = new ArrayList<>();
        for (Object o : in) {
            Map<String, Object> r = map(o), d = devices.get(str(r, "guid").toUpperCase());
            if (owner(a, d) == null) continue;
            for (String k : List.of("name", "state", "latitude", "longitude")) {
                if (!r.containsKey(k)) continue;
                Object v = r.get(k);
                if (v != null && !(v instanceof String)) throw new Bad(400, "ERR_BAD_REQUEST");
                if (v != null && !k.equals("name") && !k.equals("state")) {
                    try { Double.parseDouble((String) v); } catch (NumberFormatException e) { throw new Bad(400, "ERR_BAD_REQUEST"); }
                }
                d.put(k, v);
            }
            if (r.containsKey("azimuth")) d.put("azimuth", r.get("azimuth") == null ? null : num(r.get("azimuth")));
            out.add(remote(d));
        }
        return out;
    }

    Object saveConfig(Auth a, Map<String, Object> b) {
        Map<String, Object> conf = b.get("configuration") == null ? obj() : map(b.get("configuration"));
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Object g : list(b.get("device_guids"))) {
            String guid = String.valueOf(g).toUpperCase();
            Map<String, Object> d = devices.get(guid);
            boolean seen = owner(a, d) != null;
            for (Map.Entry<String, Object> e : conf.entrySet()) {
                Map<String, Object> pc = null;
                try { pc = params.get(Long.parseLong(e.getKey())); } catch (NumberFormatException ignored) { }
                String status = !seen ? "device_not_found" : pc == null ? "unknown_parameter"
                        : Boolean.TRUE.equals(pc.get("read_only")) ? "read_only" : !(e.getValue() instanceof Long) ? "invalid_value" : "saved";
                if (status.equals("saved")) {
                    if (d.get("configuration") == null) d.put("configuration", new LinkedHashMap<String, Object>());
                    map(d.get("configuration")).put(e.getKey(), e.getValue());
                }
                out.add(obj("key", e.getKey(), "value", String.valueOf(e.getValue()), "status", status, "device_guid", guid,
                        "type", pc == null ? null : pc.get("name"), "modified", now,
                        "device_id", guid.length() >= 6 ? Integer.parseInt(guid.substring(4, 6) + guid.substring(2, 4), 16) : 0));
            }
        }
        return out;
    }

    /** Checks a device certificate: 96+ bytes, signed by a known root, for this device's guid. Returns the root's name. */
    String checkDeviceCert(Map<String, Object> d, byte[] c) {
        String root = certRoot(c);
        if (root == null || !hex(Arrays.copyOfRange(c, 1, 9)).equals(d.get("guid"))) return null;
        return root;
    }

    Object commsCert(Auth a, Map<String, Object> d, Map<String, Object> b) {
        byte[] c = unb64(str(b, "device_certificate"));
        String root = checkDeviceCert(d, c);
        if (root == null) throw new Bad(400, "ERR_INVALID_CERTIFICATE");
        return obj("certificate", b64(phoneNks(a.user, c[0] & 0xFF, root)));
    }

    /** proof = version byte | device certificate (96 bytes) | signature r||s (little-endian halves) over the token. */
    Object claimFinish(Auth a, Map<String, Object> d, Map<String, Object> b) {
        byte[] proof = unb64(str(b, "proof"));
        long group = num(b.get("device_group_id"));
        String type = str(b, "device_type");
        Map<String, Object> w = owner(a, d);
        if (!subtree(num(w.get("device_group"))).contains(group)) throw new Bad(400, "ERR_INVALID_DEVICE_GROUP");
        Object[] pending = claims.remove((String) d.get("guid"));
        boolean ok = pending != null && (Long) pending[1] > System.currentTimeMillis() && proof.length > 97
                && (proof.length - 97) % 2 == 0;
        String root = null;
        if (ok) {
            byte[] c = Arrays.copyOfRange(proof, 1, 97);
            int half = (proof.length - 97) / 2;
            root = checkDeviceCert(d, c);
            ok = root != null && Ec.verify(certPub(c), (byte[]) pending[0],
                    Ec.fromLe(proof, 97, half), Ec.fromLe(proof, 97 + half, half));
        }
        if (!ok) return obj("successful", false, "comms_cert", null);
        d.put("group", group);
        d.put("is_unclaimed", false);
        d.put("device_type", type);
        return obj("successful", true, "comms_cert", b64(phoneNks(a.user, proof[1] & 0xFF, root)));
    }

    Object bundle(Auth a, Map<String, Object> d, Map<String, Object> b) {
        String target = str(b, "target_ca");
        int caId = (int) num(b.get("target_ca_id"));
        if (!roots.containsKey(target)) throw new Bad(404, "ERR_ROOT_KEY_NOT_FOUND");
        if (caId < 0 || caId > 255) throw new Bad(400, "ERR_BAD_REQUEST");
        String cur = b.get("device_node_cert") == null ? "" : str(b, "device_node_cert");
        int certNum = 1;
        if (!cur.isEmpty()) {
            byte[] c = unb64(cur);
            if (checkDeviceCert(d, c) == null) throw new Bad(400, "ERR_INVALID_CERTIFICATE");
            certNum = (c[9] & 0xFF) + 1;
        }
        BigInteger priv = Ec.randomKey();
        byte[] cert = makeCert(caId, unhex((String) d.get("guid")), certNum, Ec.pub(priv), roots.get(target));
        String dist = data.get("distributor_root") instanceof String ? (String) data.get("distributor_root") : roots.keySet().iterator().next();
        return obj("nodeCertCa", target, "nodeCertCaId", caId, "toLoadDeviceCert", b64(makeNks(caId, roots.get(target), cert, priv)),
                "clientDistributorCert", b64(phoneNks(a.user, 0x01, dist)));
    }

    void handle(HttpExchange x) {
        int code = 200;
        byte[] out;
        String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
        try {
            byte[] raw = x.getRequestBody().readAllBytes();
            Object r;
            synchronized (this) { r = route(x, m, p, raw); }
            out = r instanceof String ? ((String) r).getBytes(StandardCharsets.UTF_8) : Json.write(r).getBytes(StandardCharsets.UTF_8);
        } catch (Bad b) {
            code = b.code;
            out = Json.write(obj("message", b.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            out = Json.write(obj("message", "ERR_INTERNAL")).getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        System.err.println(m + " " + p + " -> " + code);
        try {
            if (out.length > 0) x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) x.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    // ------------------------------------------------------------------ command line
    public static void main(String[] args) throws Exception {
        int port = 8089;
        long ttl = 900;
        String dataFile = null;
        List<String> rest = new ArrayList<>();
        for (int k = 0; k < args.length; k++) {
            switch (args[k]) {
                case "--port": port = Integer.parseInt(args[++k]); break;
                case "--data": dataFile = args[++k]; break;
                case "--token-ttl": ttl = Long.parseLong(args[++k]); break;
                case "--hash-password": System.out.println(hashPassword(args[++k])); return;
                default: rest.add(args[k]);
            }
        }
        if (dataFile == null) {
            System.err.println("usage: java WebUiServer.java --data FILE [--port N (0 = any free)] [--token-ttl SECONDS]\n"
                    + "       java WebUiServer.java --hash-password PW\n"
                    + "       java WebUiServer.java --data FILE --keys | --proof GUID TOKEN_BASE64");
            System.exit(2);
        }
        WebUiServer s = new WebUiServer(map(Json.parse(Files.readString(Path.of(dataFile)))), ttl);
        if (rest.size() == 1 && rest.get(0).equals("--keys")) {
            List<Object> devs = new ArrayList<>(), rts = new ArrayList<>();
            for (Map<String, Object> d : s.devices.values()) {
                if (!d.containsKey("priv")) continue;
                byte[] c = s.deviceCert(d);
                String root = d.containsKey("root") ? str(d, "root") : s.roots.keySet().iterator().next();
                devs.add(obj("guid", d.get("guid"), "cert", hex(c),
                        "nks", hex(makeNks(c[0] & 0xFF, s.roots.get(root), c, new BigInteger(str(d, "priv"), 16)))));
            }
            for (Map.Entry<String, BigInteger> e : s.roots.entrySet()) {
                BigInteger[] q = Ec.pub(e.getValue());
                rts.add(obj("name", e.getKey(), "x_le", hex(Ec.le(q[0])), "y_le", hex(Ec.le(q[1]))));
            }
            System.out.println(Json.write(obj("devices", devs, "roots", rts)));
            return;
        }
        if (rest.size() == 3 && rest.get(0).equals("--proof")) {
            Map<String, Object> d = s.devices.get(rest.get(1).toUpperCase());
            BigInteger[] rs = Ec.sign(new BigInteger(str(d, "priv"), 16), unb64(rest.get(2)));
            System.out.println(b64(cat(new byte[]{1}, s.deviceCert(d), Ec.le(rs[0]), Ec.le(rs[1]))));
            return;
        }
        if (!rest.isEmpty()) throw new IllegalArgumentException("unknown arguments: " + rest);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("listening on 127.0.0.1:" + http.getAddress().getPort());
        System.out.flush();
    }
}
