// Stand-in for the wallet API server (not available): serves api/wallet/* on 127.0.0.1 with accounts
// from a properties file (token=phone,bankAccount,paymentPassword). Opens PassGuardEdit ciphertexts:
// base64(RSA-OAEP-SHA256(aesKey)) + ":" + base64(iv || AES-128-GCM(text, aad = random value)).
// Run: java stubs/java/walletserver/WalletServer.java <port> <accounts.properties> [license]
package walletserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class WalletServer {

    public static final String DEFAULT_LICENSE = "wallet-server-stand-in-license";

    private static final class Account {
        String phone;
        String bankAccount;
        String password;
        String verifyToken;
        String verifyCode;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, String> randomValuesByKey = new HashMap<>();
    private final Map<String, String> lastSmsCodesByPhone = new HashMap<>();
    private final KeyPair keyPair;
    private final String license;
    private final HttpServer server;

    private WalletServer(int port, Path accountsFile, String license) throws IOException, GeneralSecurityException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String token : properties.stringPropertyNames()) {
            String[] fields = properties.getProperty(token).split(",");
            Account account = new Account();
            account.phone = fields[0].trim();
            account.bankAccount = fields[1].trim();
            account.password = fields[2].trim();
            accountsByToken.put(token, account);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.license = license;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WalletServer start(int port, Path accountsFile) throws IOException, GeneralSecurityException {
        return new WalletServer(port, accountsFile, DEFAULT_LICENSE);
    }

    public static WalletServer start(int port, Path accountsFile, String license)
            throws IOException, GeneralSecurityException {
        return new WalletServer(port, accountsFile, license);
    }

    public static void main(String[] arguments) throws Exception {
        String license = arguments.length > 2 ? arguments[2] : DEFAULT_LICENSE;
        WalletServer walletServer = start(Integer.parseInt(arguments[0]), Path.of(arguments[1]), license);
        System.out.println("Wallet server stand-in on http://127.0.0.1:" + walletServer.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code sent to this phone, or null when none was sent. */
    public synchronized String getLastSmsCode(String phone) {
        return lastSmsCodesByPhone.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = authorization == null || !authorization.startsWith("Bearer ")
                ? null : accountsByToken.get(authorization.substring("Bearer ".length()));
        String response;
        if (account == null) {
            response = failure(40100, "登录已失效，请重新登录");
        } else if (route.equals("POST /api/wallet/get_rodom")) {
            response = getRodom();
        } else if (route.equals("GET /api/wallet/validate_password")) {
            response = validatePassword(account, query.get("password"), query.get("randomKey"));
        } else if (route.equals("GET /api/wallet/find_password_apply")) {
            response = findPasswordApply(account, query.get("bankAccount"));
        } else if (route.equals("POST /api/wallet/find_password_verify")) {
            response = findPasswordVerify(account, body);
        } else {
            response = failure(40400, "接口不存在");
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String getRodom() {
        String randomKey = randomHex(16);
        String randomValue = randomHex(16);
        randomValuesByKey.put(randomKey, randomValue);
        String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        return success("{\"random_key\":" + quote(randomKey) + ",\"random_value\":" + quote(randomValue)
                + ",\"rsa_public_content\":" + quote(publicKey) + ",\"license\":" + quote(license) + "}");
    }

    private String validatePassword(Account account, String ciphertext, String randomKey) {
        String randomValue = randomKey == null ? null : randomValuesByKey.get(randomKey);
        if (randomValue == null) {
            return success("{\"code\":\"20001\",\"message\":\"随机因子已失效，请重新获取\"}");
        }
        String password = decrypt(ciphertext, randomValue);
        if (password == null) {
            return success("{\"code\":\"20002\",\"message\":\"密码解析失败，请重新输入\"}");
        }
        if (!password.equals(account.password)) {
            return success("{\"code\":\"33333\",\"message\":\"支付密码错误\"}");
        }
        return success("{\"code\":\"10000\"}");
    }

    private String findPasswordApply(Account account, String bankAccount) {
        if (!account.bankAccount.equals(bankAccount)) {
            return failure(30001, "银行账号与当前账户不符");
        }
        account.verifyCode = String.format("%06d", random.nextInt(1_000_000));
        account.verifyToken = randomHex(16);
        lastSmsCodesByPhone.put(account.phone, account.verifyCode);
        System.out.println("SMS to " + account.phone + ": verify code " + account.verifyCode);
        return success("{\"token\":" + quote(account.verifyToken) + "}");
    }

    private String findPasswordVerify(Account account, String body) {
        String token = stringField(body, "token");
        if (account.verifyToken == null || !account.verifyToken.equals(token)) {
            return failure(30002, "验证码已失效，请重新获取");
        }
        if (!account.verifyCode.equals(stringField(body, "verifyCode"))) {
            return failure(30003, "验证码错误");
        }
        String randomKey = stringField(body, "randomKey");
        String randomValue = randomKey == null ? null : randomValuesByKey.get(randomKey);
        if (randomValue == null) {
            return failure(20001, "随机因子已失效，请重新获取");
        }
        String password = decrypt(stringField(body, "password"), randomValue);
        if (password == null) {
            return failure(20002, "密码解析失败，请重新输入");
        }
        account.password = password;
        account.verifyToken = null;
        account.verifyCode = null;
        return success("\"\"");
    }

    /** Opens a PassGuardEdit ciphertext bound to the given random value; null when it won't open. */
    private String decrypt(String ciphertext, String randomValue) {
        if (ciphertext == null || ciphertext.indexOf(':') < 0) {
            return null;
        }
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] wrappedKey = decoder.decode(ciphertext.substring(0, ciphertext.indexOf(':')));
            byte[] ivAndSealed = decoder.decode(ciphertext.substring(ciphertext.indexOf(':') + 1));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] aesKey = rsa.doFinal(wrappedKey);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(ivAndSealed, 0, 12)));
            aes.updateAAD(randomValue.getBytes(StandardCharsets.UTF_8));
            byte[] plain = aes.doFinal(ivAndSealed, 12, ivAndSealed.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return null;
        }
    }

    private String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Reads the string value of a top-level field from a flat JSON object; null when absent. */
    private static String stringField(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        if (!matcher.find()) {
            return null;
        }
        String escaped = matcher.group(1);
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < escaped.length(); index++) {
            char character = escaped.charAt(index);
            if (character != '\\') {
                value.append(character);
                continue;
            }
            char next = escaped.charAt(++index);
            switch (next) {
                case 'u' -> {
                    value.append((char) Integer.parseInt(escaped.substring(index + 1, index + 5), 16));
                    index += 4;
                }
                case 'n' -> value.append('\n');
                case 't' -> value.append('\t');
                case 'r' -> value.append('\r');
                case 'b' -> value.append('\b');
                case 'f' -> value.append('\f');
                default -> value.append(next);
            }
        }
        return value.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String success(String data) {
        return "{\"code\":10000,\"data\":" + data + "}";
    }

    private static String failure(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + quote(message) + "}";
    }
}
