/*
 * Decides whether the device has paid access from a server-signed token bound to an RSA key kept
 * in the AndroidKeyStore. activate and refresh post the device's public key to get a challenge,
 * sign it with the private key, and save the returned token only after verify accepts it, together
 * with the boot count and an elapsedRealtime anchor. state reads the token back, caches the
 * verified payload, and estimates the current time from the token's issue time plus the time
 * elapsed since the anchor. It falls back to FREE on any failure.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

/** Gère l’accès Alerte Wing Pro : jeton signé par le serveur et lié à la clé de l’appareil. */
public final class AccessManager {
    private static final String API=
            "https://alerte-wing.example/api/access/";
    /**
     * Parsed in verify as an X.509 RSA public key; every token signature is checked against it.
     */
    private static final String SERVER_KEY="MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApgAraZox9akntu6+Yx2dB1xCjUm3KP8dyhkiB9vhY0V5+XFNdsewjMEofPP+p+XJyoIFPq4Upjbn4ulhG6n1c5QA236MCI3bHpz9iVnhtsvBd/tIJXm58rWXFWJRw/OXGqE47b19DW2IHDllzKs+YVqE51e21f3/njqO4ev4fnmDed6APptVcDNPe9mK9OLjE9G9o3Sir/05uqflHJ5LhvRXwdQ4rTnTihGnoDZasGB1G6rF3rp1+RPT5tTt1ZKWLGKqezmQy5BSpSGCBf65UH59CWUjvokPog+ALLN9scN7QSe1FqfKgw8QsGHPFwAkLKxqVO/47LMlqY34WVDKAdbl2gekM9wGPE/RAzwSgJBz6hj22N71gPWtX7D+MLnA1+Zm7tDvzq6O+joEnnXPYSvEaxVCP/NdrIsDgOi/TcjGYZoMANt+qtkxQU/urlL0lzZggqWd5isyW+ptD/9gOsR2+ZFn4jOv0Te4qR+B+8fJ++oRMLmCxPCBZC8NlVW1AgMBAAE=";
    private static final String ALIAS="wing_device_v1";
    private static final long HOUR=3_600_000L;
    /**
     * Result of state, with times in milliseconds; every type except FREE counts as Pro.
     */
    public static final class State{
        public final String type; public final long expiresAt,now;
        State(String t,long e,long n){type=t;expiresAt=e;now=n;}
        public boolean pro(){return !"FREE".equals(type);}
        public String label(){
            if("OWNER".equals(type))return "Alerte Wing Pro — Propriétaire • permanent";
            // Days are rounded up and clamped at zero: 1.5 days left gives (129,600,000 +
            // 86,399,999) / 86,400,000 = 2.
            if("BETA".equals(type))return "Alerte Wing Pro — Bêta : "+Math.max(0,
                    (expiresAt-now+86_399_999L)/86_400_000L)+" jours restants";
            if("PRO".equals(type))return "Alerte Wing Pro";
            return "Alerte Wing — Gratuit • toutes les balises";
        }
    }
    /**
     * state runs verify again only when the stored token string differs from verifiedToken.
     */
    private static JSONObject verifiedPayload; private static String verifiedToken;
    /**
     * Starting at minus one hour lets the first non-forced refresh pass the throttle right after
     * boot.
     */
    private static long lastAttempt=-HOUR; private static final Object NETWORK_LOCK=new Object();
    private AccessManager(){}
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences("wing_access",Context.MODE_PRIVATE);}
    private static int boot(Context c){return Settings.Global.getInt(c.getContentResolver(),Settings.Global.BOOT_COUNT,-1);}
    private static String b64(byte[] d){return Base64.encodeToString(d,Base64.NO_WRAP);}
    private static byte[] bytes(String s){return s.getBytes(StandardCharsets.UTF_8);}
    /**
     * Synchronized so two callers cannot both generate a key pair for the alias.
     */
    private static synchronized KeyStore keys()throws Exception{
        KeyStore k=KeyStore.getInstance("AndroidKeyStore");k.load(null);
        // Paire de clés de l’appareil, créée une seule fois dans l’AndroidKeyStore.
        if(!k.containsAlias(ALIAS)){
            KeyPairGenerator g=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,"AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_SIGN|
                    KeyProperties.PURPOSE_VERIFY).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            g.generateKeyPair();
        }
        return k;
    }
    /** Vérifie la signature du serveur, la version, l’application, l’appareil et le type d’accès. */
    private static JSONObject verify(String token)throws Exception{
        // The signature covers the Base64 payload text as stored, and the payload is decoded to
        // JSON only after it verifies.
        JSONObject e=new JSONObject(token);String payload=e.getString("payload");
        Signature s=Signature.getInstance("SHA256withRSA");
        s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.decode(SERVER_KEY,Base64.DEFAULT))));
        s.update(bytes(payload));
        if(!s.verify(Base64.decode(e.getString("signature"),Base64.DEFAULT)))throw new Exception("Signature refusée");
        JSONObject pl=new JSONObject(new String(Base64.decode(payload,Base64.DEFAULT),StandardCharsets.UTF_8));
        KeyStore k=keys();String spki=b64(k.getCertificate(ALIAS).getPublicKey().getEncoded());
        // The fingerprint is the Base64 SHA-256 of the Base64 public-key string, and it must equal
        // the payload's device field.
        String fp=b64(MessageDigest.getInstance("SHA-256").digest(bytes(spki)));
        if(pl.getInt("v")!=1||!"com.weldalin.alertewingleman".equals(pl.getString("audience"))||
                !fp.equals(pl.getString("device")))throw new Exception("Accès destiné à un autre appareil");
        String t=pl.getString("type");if(!t.equals("FREE")&&!t.equals("BETA")&&!t.equals("PRO")&&!t.equals("OWNER"))
            throw new Exception("Accès inconnu");
        return pl;
    }
    /**
     * No stored token, or any exception such as a failed verify, gives FREE with zero times.
     */
    public static synchronized State state(Context c){
        try{
            SharedPreferences pr=prefs(c);String token=pr.getString("token","");
            if(token.isEmpty())return new State("FREE",0,0);
            if(!token.equals(verifiedToken)){verifiedPayload=verify(token);verifiedToken=token;}
            // Example: issuedAt 1,000,000, anchor 50,000 and elapsedRealtime 80,000 give a
            // baseline of 1,030,000, whatever the wall clock says.
            JSONObject pl=verifiedPayload;String t=pl.getString("type");
            // Heure estimée : heure d’émission du jeton plus le temps écoulé depuis son enregistrement.
            long baseline=pl.getLong("issuedAt")+SystemClock.elapsedRealtime()-
                    pr.getLong("anchor",0);
            // OWNER skips the boot, anchor and expiry checks.
            if("OWNER".equals(t))return new State(t,0,baseline);
            // elapsedRealtime restarts at boot, so the anchor only holds while the stored boot
            // count matches. A mismatch, an unknown count, a clock below the anchor, or reaching
            // validUntil or expiresAt all give FREE until the next successful exchange.
            if(boot(c)<0||pr.getInt("boot",-2)!=boot(c)||SystemClock.elapsedRealtime()<
                    pr.getLong("anchor",0)||baseline>=pl.getLong("validUntil")||
                    baseline>=pl.getLong("expiresAt"))
                return new State("FREE",0,baseline);
            return new State(t,pl.getLong("expiresAt"),baseline);
        }catch(Exception e){return new State("FREE",0,0);}
    }
    public static boolean isPro(Context c){return state(c).pro();}
    /**
     * Free users get every station; Pro users get only those that Stations.isEnabled accepts in
     * the wing_alert preferences.
     */
    public static boolean stationEnabled(Context c,String id){return !isPro(c)||Stations.isEnabled(c.getSharedPreferences("wing_alert",Context.MODE_PRIVATE),id);}
    public static boolean stationAllowed(Context appContext,String stationId){return true;}
    public static void refresh(Context c,boolean force)throws Exception{
        synchronized(NETWORK_LOCK){
            // lastAttempt is set before the exchange, so even a failed attempt blocks non-forced
            // retries for an hour.
            long n=SystemClock.elapsedRealtime();if(!force&&n-lastAttempt<HOUR)return;lastAttempt=n;
            exchange(c,"refresh","");
        }
    }
    public static void activate(Context c,String code)throws Exception{
        // Locale.ROOT keeps upper-casing independent of the device language.
        synchronized(NETWORK_LOCK){exchange(c,"activate",code.trim().toUpperCase(Locale.ROOT));}
    }
    private static void exchange(Context c,String action,String code)throws Exception{
        KeyStore k=keys();String spki=b64(k.getCertificate(ALIAS).getPublicKey().getEncoded());
        JSONObject ch=post("challenge",new JSONObject().put("publicKey",spki));
        String nonce=ch.getString("challenge");Signature s=Signature.getInstance("SHA256withRSA");
        // The signed text joins action, nonce and code with newlines; refresh signs an empty code.
        s.initSign((PrivateKey)k.getKey(ALIAS,null));s.update(bytes(action+"\n"+nonce+"\n"+code));
        JSONObject res=post(action,new JSONObject().put("publicKey",spki).put("challenge",nonce)
                .put("code",code).put("signature",b64(s.sign())));
        String token=res.toString();JSONObject payload=verify(token);
        // This is the same monitor that state and keys use, so state never sees the stored token
        // without the matching cache.
        synchronized(AccessManager.class){
            // commit is synchronous and its result is checked, so a failed write throws before the
            // cache is updated.
            if(!prefs(c).edit().putString("token",token).putInt("boot",boot(c))
                    .putLong("anchor",SystemClock.elapsedRealtime()).commit())throw new Exception("Impossible d’enregistrer l’accès");
            verifiedToken=token;verifiedPayload=payload;
        }
    }
    private static JSONObject post(String path,JSONObject body)throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(API+path).openConnection();
        c.setConnectTimeout(10_000);c.setReadTimeout(10_000);c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");
        try{try(OutputStream o=c.getOutputStream()){o.write(bytes(body.toString()));}
            // Statuses of 400 and above read the error stream, which may be null.
            int code=c.getResponseCode();try(InputStream in=code>=400?c.getErrorStream():c.getInputStream()){
                if(in==null)throw new Exception("Service d’activation indisponible");
                ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[2048];int n;
                // Bodies over 16,384 bytes are rejected while reading.
                while((n=in.read(b))!=-1){o.write(b,0,n);if(o.size()>16_384)throw new Exception("Réponse invalide");}
                JSONObject r=new JSONObject(o.toString("UTF-8"));
                // Any status other than 200 throws, using the server's error field when present.
                if(code!=200)throw new Exception(r.optString("error","Activation indisponible"));
                return r;}
        }finally{c.disconnect();}
    }
}
