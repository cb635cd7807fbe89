/*
 * Runs an in-app update for this Capacitor app. It fetches a release description over HTTPS and
 * checks an RSA signature on it against keys from a bundled trust file. It then downloads the
 * package the description names, checks the package's size, SHA-256 hash, package name, version
 * and signing certificate, and hands the staged file to the Android installer. All network and
 * verification work runs on one worker thread, while a scheduled timer thread aborts the open
 * connection by disconnecting it. A busy flag set under the object lock lets only one of
 * fetchDescriptor, prepare or install run at a time. The expected order is fetchDescriptor, then
 * prepare with the signed envelope, then install with the token prepare returns; status reports
 * progress and cancel stops work or discards an unused staged file.
 */
package com.welbenex.rottweilervault;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VaultUpdater")
public class VaultUpdater extends Plugin {
    /**
     * One thread runs every network and verification task, so two downloads or checks never
     * execute together even apart from the busy flag.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A separate thread runs watchdogs and the disconnects requested by cancel, so they still fire
     * while the worker is blocked in a read.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * The connection the worker currently has open. It is volatile so the timer thread and cancel
     * can see it and disconnect it, which makes a pending read or getResponseCode on the worker
     * throw.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Set only after the download and every check pass; install reads it, and cancel or the next
     * prepare clears it. It is read and written under the object lock.
     */
    private PreparedUpdate prepared;
    /**
     * Once the installer has been started, prepare refuses and cancel keeps the staged file,
     * because the installer may still be reading it through the content URI.
     */
    private boolean handedOff;
    /**
     * Tested by checkCancelled between steps and inside read loops; cleared at the start of each
     * operation.
     */
    private volatile boolean cancelled;
    private volatile boolean timedOut;
    /**
     * Set and cleared under the object lock, and read without the lock by status.
     */
    private volatile boolean busy;
    /**
     * total is the signed byte count and received counts bytes written; status reports both.
     */
    private volatile long total;
    private volatile long received;

    /**
     * Pairs a staged file with the descriptor it was verified against, so install can recheck the
     * file against the same signed values; the token is also the file's base name.
     */
    private static final class PreparedUpdate {
        final String token; final File file; final JSONObject descriptor;
        PreparedUpdate(String t,File f,JSONObject d){token=t;file=f;descriptor=d;}
    }

    /**
     * Returns the raw description text without verifying it; prepare does the signature check. The
     * timeout is clamped to the range 250 to 30,000 ms, so 100 becomes 250, 60,000 becomes 30,000,
     * and a missing value gives 12,000.
     */
    @PluginMethod public void fetchDescriptor(PluginCall call) {
        final String url = call.getString("url");
        final int timeout = Math.max(250, Math.min(30_000, call.getInt("timeoutMs", 12_000)));
        // Testing and setting busy inside one lock keeps two overlapping calls from both starting.
        synchronized(this) { if(busy){call.reject("An update operation is already running.");return;}busy=true;cancelled=false;timedOut=false; }
        worker.execute(() -> {
            // Watchdog aborts the request once the overall timeout elapses
            Future<?> watchdog = timer.schedule(() -> {
                // Disconnecting makes the worker's blocked call throw, and timedOut makes the next
                // checkCancelled report a timeout rather than a cancel.
                timedOut=true; HttpURLConnection current=connection; if(current!=null)current.disconnect();
            }, timeout, TimeUnit.MILLISECONDS);
            JSObject result=null;String body;
            try {
                // The requested URL must match an origin listed in the trust file before any
                // connection is opened.
                JSONObject trust=readTrust(); URI address=trustedUrl(url,trust.getJSONArray("allowedOrigins"));
                // Connect and read timeouts apply to each call separately, so this deadline bounds
                // the whole exchange, including redirects.
                long deadline=SystemClock.elapsedRealtime()+timeout;
                // r counts requests. A redirect answered on the fourth request (r == 3) is
                // refused, so at most three redirects are followed.
                for(int r=0;;r++){
                    // Redirects are not followed automatically, so each hop can be checked against
                    // allowedOrigins.
                    checkCancelled(); connection=(HttpsURLConnection)address.toURL().openConnection(); connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout); connection.setRequestProperty("Accept","application/json");
                    connection.setRequestProperty("Cache-Control","no-cache"); connection.setRequestProperty("Accept-Encoding","identity"); connection.setUseCaches(false);
                    int status=connection.getResponseCode(); checkCancelled(); if(SystemClock.elapsedRealtime()>deadline)throw refused("Update description timed out");
                    // Location is resolved against the current address, so relative redirects
                    // work, and the result goes through the same origin check.
                    if(status==301||status==302||status==303||status==307||status==308){String location=connection.getHeaderField("Location");connection.disconnect();if(location==null||r==3)throw refused("Too many or invalid update redirects");address=trustedUrl(address.resolve(location).toString(),trust.getJSONArray("allowedOrigins"));continue;}
                    if(status!=200)throw refused("Unexpected update description response");
                    // An unknown length (-1) passes here; readBounded then enforces the
                    // 32,768-byte limit on the bytes actually received.
                    if(connection.getContentLengthLong()>32_768)throw refused("Update description too large");
                    String encoding=connection.getContentEncoding(); if(encoding!=null&&!"identity".equalsIgnoreCase(encoding))throw refused("Encoded update description refused");
                    // utf8 rejects malformed bytes instead of replacing them.
                    try(InputStream input=connection.getInputStream()){body=utf8(readBounded(input,32_768));}
                    checkCancelled(); if(SystemClock.elapsedRealtime()>deadline)throw refused("Update description timed out"); result=new JSObject(); result.put("body",body); break;
                }
            } catch(Exception error){call.reject(cancelled?"Update download cancelled.":"Update description refused: "+error.getMessage());}
            finally{watchdog.cancel(false); if(connection!=null)connection.disconnect(); connection=null; synchronized(this){busy=false;}}
            // Resolving after busy is cleared means a call made in response to this result is not
            // refused as overlapping.
            if(result!=null)call.resolve(result);
        });
    }

    /**
     * Discards any earlier staged update first, so at most one verified file is kept.
     */
    @PluginMethod public void prepare(PluginCall call) {
        final String descriptorJson = call.getString("descriptor");
        synchronized(this) {
            if(busy){call.reject("An update operation is already running.");return;}
            if(handedOff){call.reject("An installer has already been opened. Restart Vault to prepare another update.");return;}
            if(prepared!=null){prepared.file.delete();prepared=null;}
            // The counters are reset so status does not report progress from an earlier download.
            busy=true;cancelled=false;timedOut=false;received=0;total=0;
        }
        worker.execute(() -> {
            File staged = null;
            try {
                JSONObject trust=readTrust();
                // Returns the verified inner payload; the url, bytes, sha256 and version used
                // below all come from it.
                JSONObject descriptor=verifyDescriptor(descriptorJson,trust); checkCancelled();
                File directory=new File(getContext().getCacheDir(),"vault-updates");
                if(!directory.isDirectory()&&!directory.mkdir())throw refused("Cannot create update staging directory");
                // Remove staged packages older than a day
                File[] old=directory.listFiles();
                // Removes only files named like the generated tokens plus .apk that are older than
                // 86,400,000 ms (24 hours).
                if(old!=null)for(File item:old){if(item.isFile()&&item.getName().matches("[a-f0-9-]{36}\\.apk")&&System.currentTimeMillis()-item.lastModified()>86_400_000L)item.delete();}
                // Requires 8 MiB of headroom; for example, a 100 MiB package needs 108 MiB of
                // usable space.
                total=descriptor.getLong("bytes"); if(directory.getUsableSpace()<total+8L*1024*1024)throw refused("Not enough free space for update");
                // createNewFile fails if the name already exists, so a random token never reuses
                // an existing file.
                String token=UUID.randomUUID().toString(); staged=new File(directory,token+".apk"); if(!staged.createNewFile())throw refused("Cannot reserve update file");
                // download checks size and hash while streaming; verifyApk then parses the
                // finished file as a package.
                download(descriptor,trust.getJSONArray("allowedOrigins"),staged); verifyApk(staged,descriptor);
                // cancel takes the same lock, so either it came first and this throws, or prepared
                // is set while busy is still true and the finally block deletes the file if
                // cancelled.
                synchronized(this){checkCancelled();prepared=new PreparedUpdate(token,staged,descriptor);}
                JSObject result=new JSObject(); result.put("token",token); result.put("version",descriptor.getString("version")); call.resolve(result);
            } catch(Exception error){if(staged!=null)staged.delete();call.reject(cancelled?"Update download cancelled.":"Update refused: "+error.getMessage());}
            finally{connection=null;synchronized(this){if(cancelled&&prepared!=null&&!handedOff){prepared.file.delete();prepared=null;}busy=false;}}
        });
    }

    /**
     * A missing token never equals the prepared one, so the call is rejected.
     */
    @PluginMethod public void install(PluginCall call) {
        final PreparedUpdate update;
        synchronized(this){
            if(busy||prepared==null||!prepared.token.equals(call.getString("token"))){call.reject("No verified update is ready to install.");return;}
            update=prepared;busy=true;cancelled=false;timedOut=false;
        }
        worker.execute(() -> {
            try{
                // The file is hashed and parsed again because it sat in the cache between prepare
                // and install.
                verifyFile(update.file,update.descriptor);verifyApk(update.file,update.descriptor);checkCancelled();
                // The activity is started on the UI thread; the rest of the callback runs there.
                getActivity().runOnUiThread(() -> {
                    try{
                        // Holding the lock while checking for cancel stops a cancel that arrives
                        // after verification from racing the installer launch.
                        synchronized(this){checkCancelled();
                            // From Android O, installing needs user permission. Without it, this
                            // opens the settings page and resolves permission-required; prepared
                            // is kept, so install can be retried with the same token.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&!getContext().getPackageManager().canRequestPackageInstalls()){
                                Intent settings=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+getContext().getPackageName()));
                                getActivity().startActivity(settings);JSObject result=new JSObject();result.put("status","permission-required");call.resolve(result);return;
                            }
                            // getUriForFile throws if no provider with this authority covers the
                            // file; that exception lands in the catch below.
                            Uri package_uri=FileProvider.getUriForFile(getContext(),getContext().getPackageName()+".updates",update.file);
                            Intent intent=new Intent(Intent.ACTION_INSTALL_PACKAGE);intent.setDataAndType(package_uri,"application/vnd.android.package-archive");
                            // The URI is also set as ClipData so the read grant covers it, not
                            // only the intent data.
                            intent.setClipData(ClipData.newRawUri("Verified Vault update",package_uri));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // handedOff is set only after startActivity returns without throwing.
                            getActivity().startActivity(intent);handedOff=true;JSObject result=new JSObject();result.put("status","installer-opened");call.resolve(result);
                        }
                    }catch(Exception error){call.reject("Cannot open Android installer: "+error.getMessage());}finally{busy=false;}
                });
            }catch(Exception error){busy=false;call.reject("Update refused: "+error.getMessage());}
        });
    }

    /**
     * Reads the volatile fields without the lock, so values can come from mid-download.
     */
    @PluginMethod public void status(PluginCall call){
        JSObject result=new JSObject();result.put("received",received);result.put("total",total);result.put("busy",busy);call.resolve(result);
    }

    /**
     * If work is still running, prepare's finally block deletes the staged file; otherwise it is
     * deleted here. The disconnect runs on the timer thread, not the caller's.
     */
    @PluginMethod public void cancel(PluginCall call){
        synchronized(this){cancelled=true;if(!busy&&prepared!=null&&!handedOff){prepared.file.delete();prepared=null;}}
        HttpsURLConnection current=connection;if(current!=null)timer.execute(current::disconnect);call.resolve();
    }

    /**
     * shutdownNow also interrupts whatever task the worker or timer is running.
     */
    @Override protected void handleOnDestroy(){
        cancelled=true;HttpURLConnection current=connection;if(current!=null)current.disconnect();
        worker.shutdownNow();timer.shutdownNow();
    }

    /**
     * Allows 300 seconds overall for the download, with 15 seconds for each connect or read call.
     */
    private void download(JSONObject descriptor,JSONArray origins,File output)throws Exception{
        URI address=trustedUrl(descriptor.getString("url"),origins);long deadline=SystemClock.elapsedRealtime()+300_000L;
        Future<?> watchdog=timer.schedule(() -> {timedOut=true;HttpURLConnection current=connection;if(current!=null)current.disconnect();},300,TimeUnit.SECONDS);
        try{
            for(int r=0;;r++){
                checkCancelled();connection=(HttpsURLConnection)address.toURL().openConnection();connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);connection.setReadTimeout(15_000);connection.setRequestProperty("Accept-Encoding","identity");connection.setUseCaches(false);
                int status=connection.getResponseCode();
                if(SystemClock.elapsedRealtime()>deadline)throw refused("Update download timed out");
                if(status==301||status==302||status==303||status==307||status==308){String location=connection.getHeaderField("Location");connection.disconnect();if(location==null||r==3)throw refused("Too many or invalid update redirects");address=trustedUrl(address.resolve(location).toString(),origins);continue;}
                // A declared length must equal the signed byte count; an undeclared length (-1) is
                // checked by counting bytes instead.
                if(status!=200||(connection.getContentLengthLong()>=0&&connection.getContentLengthLong()!=total))throw refused("Unexpected update response");
                String encoding=connection.getContentEncoding();if(encoding!=null&&!"identity".equalsIgnoreCase(encoding))throw refused("Encoded package response refused");
                MessageDigest digest=MessageDigest.getInstance("SHA-256");
                try(InputStream input=connection.getInputStream();FileOutputStream stream=new FileOutputStream(output)){
                    // Stops as soon as the running count exceeds the signed size, before the extra
                    // bytes are written.
                    byte[] buffer=new byte[65_536];int read;while((read=input.read(buffer))!=-1){checkCancelled();if(SystemClock.elapsedRealtime()>deadline)throw refused("Update download timed out");received+=read;if(received>total)throw refused("Package exceeds signed size");stream.write(buffer,0,read);digest.update(buffer,0,read);}
                    // Forces the written bytes to storage before the file is later parsed and
                    // rehashed.
                    stream.getFD().sync();
                }
                // A short body fails the equality test, and the hex hash is compared with the
                // signed lowercase value.
                if(received!=total||!hex(digest.digest()).equals(descriptor.getString("sha256")))throw refused("Package size or checksum mismatch");
                return;
            }
        }finally{watchdog.cancel(false);if(connection!=null)connection.disconnect();}
    }

    private void verifyFile(File file,JSONObject descriptor)throws Exception{
        // The length is checked before hashing so a resized file fails without reading it.
        if(!file.isFile()||file.length()!=descriptor.getLong("bytes"))throw refused("Staged package size changed");
        MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream stream=new FileInputStream(file)){byte[] buffer=new byte[65_536];int read;while((read=stream.read(buffer))!=-1){checkCancelled();digest.update(buffer,0,read);} }
        if(!hex(digest.digest()).equals(descriptor.getString("sha256")))throw refused("Staged package checksum changed");
    }

    /**
     * The parsed package must match the installed package name, equal the signed version and
     * build, be newer than the installed version by both version code and version name, and not be
     * debuggable.
     */
    private void verifyApk(File file,JSONObject descriptor)throws Exception{
        PackageInfo candidate=getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),signingFlags());
        PackageInfo current=currentPackage();
        if(candidate==null||!getContext().getPackageName().equals(candidate.packageName)||!descriptor.getString("version").equals(candidate.versionName)||versionCode(candidate)!=descriptor.getLong("build")||versionCode(candidate)<=versionCode(current)||!newer(candidate.versionName,current.versionName)||candidate.applicationInfo==null||(candidate.applicationInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0)throw refused("APK identity or version mismatch");
        // The signer hash must equal both the installed app's signer and the signed
        // certificateSha256.
        String signer=certificate(candidate);if(!signer.equals(certificate(current))||!signer.equals(descriptor.getString("certificateSha256")))throw refused("APK signing identity mismatch");
    }

    private PackageInfo currentPackage()throws PackageManager.NameNotFoundException{return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),signingFlags());}
    /**
     * From Android P the signing-certificate flag is used; older releases use the signatures flag.
     */
    private static int signingFlags(){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;}
    private static long versionCode(PackageInfo info){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?info.getLongVersionCode():info.versionCode;}
    /**
     * Exactly one signer is required; no signer or several signers are refused before hashing.
     */
    private static String certificate(PackageInfo info)throws Exception{Signature[] signers=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?(info.signingInfo==null?null:info.signingInfo.getApkContentsSigners()):info.signatures;if(signers==null||signers.length!=1)throw refused("Missing or unexpected APK signers");return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));}

    /**
     * The envelope carries a keyId, an algorithm, a base64 payload and a base64 signature; only
     * the decoded payload is returned.
     */
    private JSONObject verifyDescriptor(String envelopeJson,JSONObject trust)throws Exception{
        if(envelopeJson==null||envelopeJson.getBytes(StandardCharsets.UTF_8).length>32_768)throw refused("Invalid descriptor size");
        JSONObject envelope=new JSONObject(envelopeJson);
        if(integer(envelope,"schema")!=1||!"RSA-SHA256".equals(envelope.getString("algorithm")))throw refused("Invalid signed envelope");
        JSONObject keys=trust.getJSONObject("keys");
        // keyId selects a PEM key from the trust file; an unknown keyId makes getString throw. The
        // markers and whitespace are stripped to leave base64 DER.
        String pem=keys.getString(envelope.getString("keyId")).replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replaceAll("\\s","");
        RSAPublicKey key=(RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pem,Base64.DEFAULT)));
        // Keys whose modulus is shorter than 3072 bits are refused.
        if(key.getModulus().bitLength()<3072)throw refused("Weak signing key");
        // The signature covers the raw decoded payload bytes, so the payload is parsed as JSON
        // only after it verifies.
        byte[] payload=base64(envelope.getString("payload"),24_000);java.security.Signature verifier=java.security.Signature.getInstance("SHA256withRSA");verifier.initVerify(key);verifier.update(payload);
        if(!verifier.verify(base64(envelope.getString("signature"),2_048)))throw refused("Release signature mismatch");
        JSONObject descriptor=new JSONObject(utf8(payload));String[] strings={"product","platform","format","applicationId","version","sha256","certificateSha256","notes","url"};
        // get throws if a field is missing, and the instanceof check rejects numbers or objects
        // where text is required.
        for(String field:strings)if(!(descriptor.get(field) instanceof String))throw refused("Invalid release field: "+field);
        PackageInfo current=currentPackage();
        if(integer(descriptor,"schema")!=1||!"rottweiler-vault".equals(descriptor.getString("product"))||!"android".equals(descriptor.getString("platform"))||!"apk".equals(descriptor.getString("format"))||!getContext().getPackageName().equals(descriptor.getString("applicationId")))throw refused("Wrong release identity");
        long build=integer(descriptor,"build"),bytes=integer(descriptor,"bytes");
        // build must exceed the installed version code and be at most 2,100,000,000, and the
        // version name must also be newer.
        if(build<=versionCode(current)||build>2_100_000_000L||!newer(descriptor.getString("version"),current.versionName))throw refused("Release is not newer");
        // bytes must lie between 1 and 134,217,728 (128 MiB), and both hashes must be 64 lowercase
        // hex characters.
        if(bytes<1||bytes>134_217_728L||!descriptor.getString("sha256").matches("[a-f0-9]{64}")||!descriptor.getString("certificateSha256").matches("[a-f0-9]{64}")||descriptor.getString("notes").length()>4000)throw refused("Invalid release metadata");
        // Checking the URL here makes prepare fail before any staging file is created.
        trustedUrl(descriptor.getString("url"),trust.getJSONArray("allowedOrigins"));return descriptor;
    }

    /**
     * Accepts whole-valued numbers, so 3 or 3.0 gives 3; 3.5 and the string "3" are refused.
     */
    static long integer(JSONObject object,String field)throws Exception{Object value=object.get(field);if(!(value instanceof Number)||((Number)value).doubleValue()!=((Number)value).longValue())throw refused("Invalid integer: "+field);return((Number)value).longValue();}
    // Re-encoding must reproduce the input exactly, so only one textual form of the bytes is accepted
    static byte[] base64(String value,int maxLength)throws Exception{if(value.length()==0||value.length()>maxLength||(value.length()%4)!=0||!value.matches("[A-Za-z0-9+/]+={0,2}"))throw refused("Invalid base64 envelope");byte[] decoded=Base64.decode(value,Base64.NO_WRAP);if(!Base64.encodeToString(decoded,Base64.NO_WRAP).equals(value))throw refused("Noncanonical base64");return decoded;}
    /**
     * Throws as soon as the bytes read would exceed the limit, rather than truncating.
     */
    private static byte[] readBounded(InputStream input,int limit)throws Exception{ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1){if(output.size()+read>limit)throw refused("Update text response too large");output.write(buffer,0,read);}return output.toByteArray();}
    /**
     * The bundled trust file supplies the keys map and the allowedOrigins list.
     */
    private JSONObject readTrust()throws Exception{try(InputStream input=getContext().getAssets().open("public/update-trust.json")){return new JSONObject(utf8(readBounded(input,65_536)));}}
    /**
     * A REPORT decoder throws on invalid UTF-8 instead of inserting replacement characters.
     */
    private static String utf8(byte[] bytes)throws CharacterCodingException{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();}
    /**
     * Masking with 255 avoids sign extension, so byte -1 becomes "ff" and not a longer string.
     */
    private static String hex(byte[] bytes){StringBuilder output=new StringBuilder();for(byte item:bytes)output.append(String.format(Locale.ROOT,"%02x",item&255));return output.toString();}

    static URI trustedUrl(String raw,JSONArray origins)throws Exception{URI uri=new URI(raw);if(!"https".equals(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null||uri.getFragment()!=null)throw refused("Untrusted package address");String origin="https://"+uri.getHost().toLowerCase(Locale.ROOT)+(uri.getPort()==-1||uri.getPort()==443?"":":"+uri.getPort());for(int i=0;i<origins.length();i++)if(origin.equals(origins.getString(i)))return uri;throw refused("Untrusted package origin");}
    /**
     * Each part must have up to six digits with no leading zeros. For 1.10.0 against 1.9.5, the
     * first parts tie and 10 > 9 returns true; equal versions return false.
     */
    static boolean newer(String left,String right)throws Exception{if(left==null||right==null||!left.matches("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})")||!right.matches("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})"))throw refused("Invalid version");String[] a=left.split("\\."),b=right.split("\\.");for(int i=0;i<3;i++){int x=Integer.parseInt(a[i]),y=Integer.parseInt(b[i]);if(x!=y)return x>y;}return false;}
    /**
     * Cancellation is reported ahead of a timeout when both flags are set.
     */
    private void checkCancelled()throws Exception{if(cancelled)throw refused("Update cancelled");if(timedOut)throw refused("Update download timed out");}
    /**
     * Returns the exception instead of throwing it, so callers write throw refused(...).
     */
    private static Exception refused(String message){return new Exception(message);}
}
