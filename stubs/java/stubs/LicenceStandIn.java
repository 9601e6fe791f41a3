/*
 * Stand-in for the licence server (alerte-wing.example/api/access/). It hands out the one-time challenge,
 * checks the device's signature over action, challenge and code, and then refuses, always: it grants no
 * access, so the app's licence check stays in force.
 */
package stubs;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LicenceStandIn {
    private static final Map<String, String> CHALLENGES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private LicenceStandIn() { }

    static StandInServer.Reply answer(String path, JSONObject body) throws Exception {
        String action = path.substring(path.lastIndexOf('/') + 1);
        if ("challenge".equals(action)) {
            byte[] nonce = new byte[24];
            RANDOM.nextBytes(nonce);
            String challenge = Base64.encodeToString(nonce, Base64.NO_WRAP);
            CHALLENGES.put(challenge, body.getString("publicKey"));
            return json(200, new JSONObject().put("challenge", challenge));
        }
        if (!"activate".equals(action) && !"refresh".equals(action)) {
            return json(404, new JSONObject().put("error", "Action inconnue"));
        }
        String publicKey = CHALLENGES.remove(body.optString("challenge"));
        if (publicKey == null || !publicKey.equals(body.optString("publicKey")) || !signed(action, body)) {
            return json(401, new JSONObject().put("error", "Signature de l’appareil refusée"));
        }
        return json(403, new JSONObject().put("error", "activate".equals(action)
                ? "Code refusé : aucun accès Pro pour ce code" : "Aucun accès Pro pour cet appareil"));
    }

    private static boolean signed(String action, JSONObject body) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(body.getString("publicKey"), Base64.DEFAULT))));
        signature.update((action + "\n" + body.getString("challenge") + "\n" + body.optString("code"))
                .getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.decode(body.getString("signature"), Base64.DEFAULT));
    }

    private static StandInServer.Reply json(int status, JSONObject body) {
        return new StandInServer.Reply(status, "application/json", body.toString());
    }
}
