/*
 * Builds an XML report of the device build, the app's package version and the launch result, and
 * posts it over HTTP on its own thread when this is the first launch or when the system build or
 * app version has changed since the last successful report. After initialize(), a caller runs
 * checkNeedToSend(), which loads the stored VersionRecord from SharedPreferences and picks a
 * trigger, and then startSend(). The worker logs in, posts the XML, and saves the current
 * VersionRecord only on an HTTP 200 answer. A failed send leaves the stored record unchanged, so
 * the next checkNeedToSend() reports the same trigger.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Xml;

import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.util.SecureHttpClient;
import com.talbeza.android.nflifebrowser.util.Uuid;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

public class Diagnosis {
    
    /**
     * Launch outcome codes; getLaunchResultAsText() maps each one to the text sent in the <result>
     * element.
     */
    public final static int LAUNCH_RESULT_OK = 1;
    public final static int LAUNCH_RESULT_FAIL_ARCHITECTURE_MISMATCH = 2;
    public final static int LAUNCH_RESULT_FAIL_VERSION_MISMATCH = 3;
    public final static int LAUNCH_RESULT_FAIL_RELEASE_MISMATCH = 4;
    public final static int LAUNCH_RESULT_FAIL_LOAD_LIBRARY = 5;
    
    /**
     * Reasons to send, as returned by checkNeedToSend(); NO_SEND means the stored record matches
     * the current one, and getSendTriggerAsText() has no text for it.
     */
    public final static int SEND_TRIGGER_NO_SEND = 1;
    public final static int SEND_TRIGGER_FIRST_LAUNCH = 2;
    public final static int SEND_TRIGGER_APPLICATION_UPDATED = 3;
    public final static int SEND_TRIGGER_SYSTEM_UPDATED = 4;
    
    /**
     * Written as the version attribute of the root <diagnosis> element.
     */
    private final static int DIAGNOSIS_XML_VERSION = 4;
    
    private final static String LOGTAG = "nfb";
    /**
     * Path segment appended to the base address in sendDiagnosis().
     */
    private final static String POST_PATH_DIAGNOSIS = "browser_diagnoses";
    
    /**
     * Process-wide singleton. initialize() creates it only while it is null, so later initialize()
     * calls with another Context or preferences are ignored until release() clears it.
     */
    private static Diagnosis instance_ = null;
    public static void initialize(final Context context, final SharedPreferences pref) {
        if (instance_ == null) {
            instance_ = new Diagnosis(context, pref);
        }
    }
    public static void release() {
        instance_ = null;
    }
    /**
     * The assert only checks when assertions are enabled; without initialize() this returns null.
     */
    public static Diagnosis getInstance() {
        assert(instance_ != null);
        return instance_;
    }
    
    /**
     * Reads the ro.modversion system property by reflection through
     * android.os.SystemProperties.get(String, String), passing an empty string as the default. Any
     * failure, such as the class or method being absent, is logged, and the method then returns an
     * empty string instead of throwing.
     */
    public static String getModVersion() {
        String result;
        try
        {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Class<?>[] params = new Class[2];
            params[0] = String.class;
            params[1] = String.class;
            Method get = cls.getDeclaredMethod("get", params);
            Object[] observed_values = new Object[2];
            observed_values[0] = "ro.modversion";
            observed_values[1] = "";
            // get is a static method, so the receiver passed to invoke is null.
            result = (String) get.invoke(null, observed_values);
        }
        catch (Exception ex) {
            result = "";
            Log.w(LOGTAG, "Failed to get ro.modversion", ex);
        }
        return result;
    }
    
    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(final Context context) {
        PackageInfo pkgInfo = getMyPackageInfo(context);
        return pkgInfo != null ? pkgInfo.versionCode : 0;
    }

    /**
     * Prefixes the name with "v", so versionName "2.1" gives "v2.1"; returns "unknown" when the
     * lookup fails.
     */
    public static String getVersionName(final Context context) {
        PackageInfo pkgInfo = getMyPackageInfo(context);
        return pkgInfo != null ? "v" + pkgInfo.versionName : "unknown";
    }
    
    // a call of this method MUST BE finished prior to a call of sendDiagnosis() because it OVERWRITES the recorded VersionRecord
    public int checkNeedToSend() {
        // Locks the class object, the same lock saveVersionRecord() takes, so loading the previous
        // record and the worker's save of the current one cannot interleave.
        synchronized (Diagnosis.class) {
            // Kept in a field because makeDiagnosisXml() later writes its values into
            // <previous-launch>.
            prevVersionRecord_ = VersionRecord.load(preferences_);
            // A record with no stored release string has never been saved, so it counts as a first
            // launch.
            if (prevVersionRecord_.isEmpty() == true) {
                sendTrigger_ = SEND_TRIGGER_FIRST_LAUNCH;
            } else {
                VersionRecord version_record = VersionRecord.getCurrent(context_);
                // Compares the current record against the stored one. A different build id,
                // release or incremental returns SYSTEM_UPDATED before the app version code is
                // checked, so a launch where both changed is reported as a system update.
                sendTrigger_ = version_record.compare(prevVersionRecord_);
            }
            return sendTrigger_;
        }
    }
    
    public void startSend() {
        // The lock on this instance guards sendThread_, which stays non-null from here until the
        // worker finishes.
        synchronized(this) {
            if (sendThread_ != null) {
                // Diagnosis seems to be sending by another thread now.  No need to do it again.
                Log.i(LOGTAG, "Avoided duplicated send diagnosis");
                return;
            }
            sendThread_ = new Thread(new Runnable () {
                @Override
                public void run() {
                    boolean received_ok = sendDiagnosis();
                    if (received_ok) {
                        // Storing the current record only after an HTTP 200 makes the next
                        // checkNeedToSend() return NO_SEND; after a failure the old record stays.
                        saveVersionRecord();
                    }
                    // Clears the guard under the same lock that startSend() checks, so a later
                    // startSend() can begin a new send.
                    synchronized(Diagnosis.this) {
                        sendThread_ = null;
                    }
                }
            });
            sendThread_.start();
        }
    }
    
    private Context context_;
    private SharedPreferences preferences_;
    
    private int sendTrigger_;
    private Thread sendThread_;
    
    private VersionRecord prevVersionRecord_;
    
    /**
     * Chooses the text of the <result> element; starts as LAUNCH_RESULT_OK.
     */
    private int launchResult_ = LAUNCH_RESULT_OK;

    private Diagnosis(final Context context, final SharedPreferences pref) {
        context_ = context;
        preferences_ = pref;
    }
    
    /**
     * Runs on the send thread and returns true only if login succeeds and the post is answered
     * with HTTP 200. A login failure, a non-200 status or an IOException all give false.
     */
    private boolean sendDiagnosis() {
        /* this is called by NOT UI Thread */
        boolean result = false;
        // Created here and shut down in finally, so its connections are released on every path the
        // send takes.
        HttpClient http_client = new DefaultHttpClient();
        try {
            SecureHttpClient secure_http_client = new SecureHttpClient(http_client);
            if (secure_http_client.login() == false) {
                Log.i(LOGTAG, "Failed to login server");
            } else {
                String diagnosis_xml = makeDiagnosisXml();
                Log.v(LOGTAG, "Sending diagnosis xml: " + diagnosis_xml);
                // The nflife.url.diagnosis system property, when set, overrides the built-in base
                // address.
                boolean ret_code = postXml(secure_http_client, System.getProperty("nflife.url.diagnosis", "https://diagnosis.example/ad/") + POST_PATH_DIAGNOSIS, diagnosis_xml);
                if (ret_code == true) {
                    Log.i(LOGTAG, "Succeeded to send diagnosis");
                    result = true;
                } else {
                    Log.i(LOGTAG, "Failed to send diagnosis: bad http response");
                }
            }
        }
        catch (IOException e) {
            Log.i(LOGTAG, "Failed to send diagnosis: " + e);
        }
        finally {
            http_client.getConnectionManager().shutdown();
        }
        return result;
    }
    
    /**
     * Serializes the current build and package data into one UTF-8 XML string, adding the stored
     * previous record unless this is a first launch. checkNeedToSend() must have set sendTrigger_
     * and prevVersionRecord_ first. An IOException is only logged, and whatever was written up to
     * that point is returned, so the result can be a partial document.
     */
    private String makeDiagnosisXml() {
        // saveVersionRecord() sets this field to null, so the report must be built before the
        // record is saved.
        assert(prevVersionRecord_ != null);
        final String id = Uuid.getInstance().getUuid();
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "diagnosis").attribute("", "version", String.valueOf(DIAGNOSIS_XML_VERSION))
                    .startTag("", "id").text(id).endTag("", "id")
                    .startTag("", "result").text(getLaunchResultAsText()).endTag("", "result")
                    .startTag("", "trigger").text(getSendTriggerAsText()).endTag("", "trigger")
                    .startTag("", "system-info")
                        .startTag("", "release").text(Build.VERSION.RELEASE).endTag("", "release")
                        .startTag("", "incremental").text(Build.VERSION.INCREMENTAL).endTag("", "incremental")
                        .startTag("", "id").text(Build.ID).endTag("", "id")
                        .startTag("", "cpu-abi").text(Build.CPU_ABI).endTag("", "cpu-abi")
                        .startTag("", "sdk-int").text(String.valueOf(Build.VERSION.SDK_INT)).endTag("", "sdk-int")
                        .startTag("", "manufacturer").text(Build.MANUFACTURER).endTag("", "manufacturer")
                        .startTag("", "brand").text(Build.BRAND).endTag("", "brand")
                        .startTag("", "model").text(Build.MODEL).endTag("", "model")
                        .startTag("", "modversion").text(getModVersion()).endTag("", "modversion")
                    .endTag("", "system-info")
                    .startTag("", "application-info")
                        .startTag("", "version-code").text(String.valueOf(getVersionCode(context_))).endTag("", "version-code")
                        .startTag("", "version-name").text(getVersionName(context_)).endTag("", "version-name")
                        .startTag("", "package").text(context_.getPackageName()).endTag("", "package")
                    .endTag("", "application-info");
            // On a first launch there is no stored record to report, so the <previous-launch>
            // block is left out.
            if (sendTrigger_ != Diagnosis.SEND_TRIGGER_FIRST_LAUNCH) {
                serializer.startTag("", "previous-launch").startTag("", "system-info")
                        .startTag("", "release").text(prevVersionRecord_.getBuildVersionRelease()).endTag("", "release")
                        .startTag("", "incremental").text(prevVersionRecord_.getBuildVersionIncremental()).endTag("", "incremental")
                        .startTag("", "id").text(prevVersionRecord_.getBuildId()).endTag("", "id")
                        .endTag("", "system-info")
                        .startTag("", "application-info")
                            .startTag("", "version-code").text(String.valueOf(prevVersionRecord_.getApplicationVersionCode())).endTag("", "version-code")
                        .endTag("", "application-info")
                      .endTag("", "previous-launch");
            }
            serializer.endTag("", "diagnosis");
            serializer.endDocument();
        }
        catch (IOException e) {
            Log.w(LOGTAG, "Exception in makeDiagnosisXml(): " + e);
        }
        String result = writer.toString();
        return result;
    }
    
    /**
     * Maps launchResult_ to its wire text; an unknown code trips the assert or, with assertions
     * off, gives an empty string.
     */
    private String getLaunchResultAsText() {
        String result;
        switch(launchResult_) {
        case LAUNCH_RESULT_OK:
            result = "ok";
            break;
        case LAUNCH_RESULT_FAIL_ARCHITECTURE_MISMATCH:
            result = "failArchitectureMismatch";
            break;
        case LAUNCH_RESULT_FAIL_VERSION_MISMATCH:
            result = "failVersionMismatch";
            break;
        case LAUNCH_RESULT_FAIL_RELEASE_MISMATCH:
            result = "failReleaseMismatch";
            break;
        case LAUNCH_RESULT_FAIL_LOAD_LIBRARY:
            result = "failLoadLibrary";
            break;
        default:
            assert(false);
            result = "";
            break;
        }
        return result;
    }
    
    /**
     * SEND_TRIGGER_NO_SEND has no case here, so reaching this method with it trips the assert or
     * gives an empty string.
     */
    private String getSendTriggerAsText() {
        String result;
        switch (sendTrigger_) {
        case SEND_TRIGGER_FIRST_LAUNCH:
            result = "firstLaunch";
            break;
        case SEND_TRIGGER_APPLICATION_UPDATED:
            result = "applicationUpdated";
            break;
        case SEND_TRIGGER_SYSTEM_UPDATED:
            result = "systemUpdated";
            break;
        default:
            assert(false);
            result = "";
            break;
        }
        return result;
    }
    
    /**
     * Sends the XML as the request body with an application/xml content type. Only status 200
     * counts as success, and transport errors propagate as IOException.
     */
    private static boolean postXml(final HttpClient httpClient, final String url, final String xml) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type", "application/xml");
        httpPost.setEntity(new StringEntity(xml));
        HttpResponse httpResponse = httpClient.execute(httpPost);
        return httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }
    
    /**
     * Under the class lock, overwrites the stored record with the current build and app version,
     * then drops prevVersionRecord_, which makeDiagnosisXml() can no longer use.
     */
    private void saveVersionRecord() {
        synchronized (Diagnosis.class) {
            VersionRecord cur_version_record = VersionRecord.getCurrent(context_);
            cur_version_record.save(preferences_);
            prevVersionRecord_ = null;
        }
    }
    
    /**
     * Looks up this app's own PackageInfo; logs and returns null when the package manager cannot
     * find it.
     */
    private static PackageInfo getMyPackageInfo(final Context context) {
        PackageInfo package_info;
        try {
            PackageManager pkg_manager = context.getPackageManager();
            package_info = pkg_manager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGTAG, "Failed to find package: " + e);
            package_info = null;
        }
        return package_info;
    }
    
    /**
     * Snapshot of the app version code and three build identifiers. It is read from the running
     * system or from SharedPreferences, and two snapshots are compared to choose a send trigger.
     */
    private static class VersionRecord {

        private final static String KEY_APPLICATION_VERSION_CODE = "application_version_code";
        private final static String KEY_BUILD_ID = "build_id";
        private final static String KEY_BUILD_VERSION_RELEASE = "build_version_release";
        private final static String KEY_BUILD_VERSION_INCREMENTAL = "build_version_incremental";
        
        private int applicationVersionCode_;
        private String buildId_;
        private String buildVersionRelease_;
        private String buildVersionIncremental_;

        public static VersionRecord getCurrent(final Context context) {
            VersionRecord result = new VersionRecord();
            result.applicationVersionCode_ = getVersionCode(context);
            result.buildId_ = Build.ID;
            result.buildVersionRelease_ = Build.VERSION.RELEASE;
            result.buildVersionIncremental_ = Build.VERSION.INCREMENTAL;
            return result;
        }
        /**
         * Missing keys give 0 and null, so a record that was never saved has a null release and
         * isEmpty() is true.
         */
        public static VersionRecord load(final SharedPreferences pref) {
            VersionRecord result = new VersionRecord();
            result.applicationVersionCode_ = pref.getInt(KEY_APPLICATION_VERSION_CODE, 0);
            result.buildId_ = pref.getString(KEY_BUILD_ID, null);
            result.buildVersionRelease_ = pref.getString(KEY_BUILD_VERSION_RELEASE, null);
            result.buildVersionIncremental_ = pref.getString(KEY_BUILD_VERSION_INCREMENTAL, null);
            return result;
        }
        public void save(final SharedPreferences pref) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(KEY_APPLICATION_VERSION_CODE, applicationVersionCode_);
            editor.putString(KEY_BUILD_ID, buildId_);
            editor.putString(KEY_BUILD_VERSION_RELEASE, buildVersionRelease_);
            editor.putString(KEY_BUILD_VERSION_INCREMENTAL, buildVersionIncremental_);
            // commit() writes synchronously on the calling thread, which is the send thread when
            // called from saveVersionRecord().
            editor.commit();
        }
        /**
         * Only the release string decides emptiness, because it is the value load() leaves null
         * when nothing was saved.
         */
        public boolean isEmpty() {
            return (buildVersionRelease_ == null);
        }
        /**
         * Called on the current record with the stored one as the argument. If the stored
         * incremental differs, the result is SYSTEM_UPDATED. If all three build strings match but
         * the version codes are 10 and 11, it is APPLICATION_UPDATED. If everything matches, it is
         * NO_SEND.
         */
        public int compare(final VersionRecord aVersionRecord) {
            assert(isEmpty() == false);
            if ( (buildId_.equals(aVersionRecord.buildId_) == false) ||
                 (buildVersionRelease_.equals(aVersionRecord.buildVersionRelease_) == false) ||
                 (buildVersionIncremental_.equals(aVersionRecord.buildVersionIncremental_) == false) ) {
                return SEND_TRIGGER_SYSTEM_UPDATED;
            }
            if (applicationVersionCode_ != aVersionRecord.applicationVersionCode_) {
                return SEND_TRIGGER_APPLICATION_UPDATED;
            }
            return SEND_TRIGGER_NO_SEND;
        }
        public int getApplicationVersionCode() {
            return applicationVersionCode_;
        }
        public String getBuildId() {
            return buildId_;
        }
        public String getBuildVersionRelease() {
            return buildVersionRelease_;
        }
        public String getBuildVersionIncremental() {
            return buildVersionIncremental_;
        }
    }
}
