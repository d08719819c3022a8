/*
 * Wraps the Google Play in-app update API as a runtime extension, with actions, conditions and
 * expressions dispatched by number to private handlers. createRunObject reads the option flags,
 * creates the AppUpdateManager and registers a listener for flexible download progress, and can
 * run a check at start. A check stores the returned AppUpdateInfo, which the start action and most
 * expressions then read, so the start action needs a successful check first. Results arrive
 * asynchronously as pushed condition events, with failures recorded in Error and szError. The
 * auto-end option is switched off while an update flow runs and restored in onActivityResult.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class CRunInAppUpdate extends CRunExtension {

    private AppUpdateManager appUpdateManager;
    /**
     * Chosen by the start action; it also gates the install listener, which pushes download events
     * only while this is FLEXIBLE.
     */
    public enum UpdateMode {FLEXIBLE, IMMEDIATE};
    private UpdateMode mode = UpdateMode.FLEXIBLE;
    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult to pick out
     * the update flow's result.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 5577755;
    private Activity activity;
    /**
     * Last info from a successful query; null until then, in which case expressions return -1 or
     * an empty string and the start action reports an error.
     */
    private AppUpdateInfo appUpdateInfo;
    /**
     * Set by checks made with docheck true and by the resume query; read by the availability
     * condition.
     */
    private boolean updateAvailable;
    /**
     * Option bits read at creation and tested against CHECKATSTART, STARTAUTOMATIC and
     * RESUMEUPDATES below.
     */
    private int flags;
    private static final int CHECKATSTART = 1;
    private static final int STARTAUTOMATIC = 2;
    private static final int RESUMEUPDATES = 4;
    private boolean resumeUpdates;
    private String szError = "";
    /**
     * Error code paired with szError: -1001 the query failed, -1002 no update, -1000 or -2000 the
     * flexible or immediate start threw, 1 start without a prior check.
     */
    private int Error;

    public static final int APP_UPDATE_IMMEDIATE = 777011;
    public static final int APP_UPDATE_FLEXIBLE = 777001;

    private boolean action = false;
    /**
     * True only while SuspendAutoEnd has cleared the option bit, so RestoreAutoEnd sets the bit
     * back only if this class removed it.
     */
    private boolean appEndOn = false;

    private InstallStateUpdatedListener installStateUpdatedListener;

    // 0x400 is the application's auto-end option bit
    private void RestoreAutoEnd() {
        if (appEndOn) {
            appEndOn = false;
            MMFRuntime.inst.app.hdr2Options |= 0x400;
        }
    }

    /**
     * Clears the bit only when it is set and not already suspended, so repeated calls before a
     * result keep the saved state; does nothing while app is null.
     */
    private void SuspendAutoEnd() {
        if (!appEndOn && MMFRuntime.inst.app != null && (MMFRuntime.inst.app.hdr2Options & 0x400) != 0) {
            appEndOn = true;
            MMFRuntime.inst.app.hdr2Options &= ~0x400;
        }
    }

    // Expressions
    // -----------
    public static final int EXPERROR = 0;
    public static final int EXPERRORSTR = 1;
    public static final int EXPUPDATEEXIST = 2;
    public static final int EXPUPDATEVERSION = 3;
    public static final int EXPUPDATEPNAME = 4;
    public static final int EXPUPDATEDAYSON = 5;
    public static final int EXPUPDATEPRIORITY = 6;
    public static final int EXPUPDATESTATUS = 7;
    public static final int EXPUPDATETYPES = 8;
    public static final int EXPUPDATETOTALBYTES = 9;
    public static final int EXPINSTALLBYTESDOWN = 10;
    public static final int EXPINSTALLBYTESTODOWNLOAD = 11;

    // Actions
    // -------
    public static final int ACTCHECKUPDATE = 0;
    public static final int ACTSTARTUPDATE = 1;
    public static final int ACTCOMPLETEUPDATE = 3;

    // Conditions
    // ----------
    public static final int CNDONERROR = 0;
    public static final int CNDONUPDATEPRESENT = 1;
    public static final int CNDISUPDATEAVAILABLE = 2;
    public static final int CNDONRECEIVEDOK = 3;
    public static final int CNDONRECEIVEDFAILED = 4;
    public static final int CNDONDOWNLOADOK = 5;
    public static final int CNDONDOWNLOADPERC = 6;
    public static final int CND_LAST = 7;

    /**
     * Single reusable return value: every expression overwrites it, so a result must be read
     * before the next expression call.
     */
    public CValue expRet = new CValue(0);

    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        // The first two shorts of the stored data are skipped; the option flags follow as an int.
        file.readShort();
        file.readShort();
        flags = file.readInt();

        resumeUpdates = (flags & RESUMEUPDATES) != 0;

        Error = 0;
        szError = "";

        // Manager
        activity = MMFRuntime.inst;
        appUpdateManager = AppUpdateManagerFactory.create(activity);

        // mode still holds its FLEXIBLE default here, so the listener is registered on creation;
        // it keeps the latest InstallState for the byte expressions.
        if(mode == UpdateMode.FLEXIBLE){
            installStateUpdatedListener = new InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    installState = state;

                    if( mode == UpdateMode.FLEXIBLE && installState.installStatus() == InstallStatus.DOWNLOADED){
                        ho.pushEvent(CNDONDOWNLOADOK, 0);
                    }

                    if( mode == UpdateMode.FLEXIBLE && installState.installStatus() == InstallStatus.DOWNLOADING){
                        ho.pushEvent(CNDONDOWNLOADPERC, 0);
                    }
                }
            };
            appUpdateManager.registerListener(installStateUpdatedListener);
        }

        if ((flags & CHECKATSTART) != 0) {
            // With docheck false the result is only stored and the update-present event pushed,
            // without testing availability.
            checkForUpdate(false);
        }

        return false;
    }

    @Override
    public void destroyRunObject(boolean fastMode) {
        // Removes the listener registered at creation so the manager stops calling back into this
        // object.
        unregisterListener();
    }

    @Override
    public int handleRunObject() {
        return REFLAG_DISPLAY;
    }

    @Override
    public void pauseRunObject() {
    }

    @Override
    public void continueRunObject() {

        // On resume, queries the manager again so a flexible download that finished in the
        // background, or an immediate flow left in progress, is picked up; runs only with
        // RESUMEUPDATES set.
        if(resumeUpdates && appUpdateManager != null){

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    CRunInAppUpdate.this.appUpdateInfo = appUpdateInfo;
                    // Availability is refreshed here too, so the availability condition follows
                    // the latest resume query.
                    updateAvailable = (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);

                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        ho.activityEvent(CNDONDOWNLOADOK, 0);
                        Log.Log("checkNewAppVersionState(): resuming flexible update. Code: " + appUpdateInfo.updateAvailability());
                    }

                    // An immediate update the app started that is still in progress gets its flow
                    // launched again with the fresh info.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        startAppUpdateImmediate(appUpdateInfo);
                        Log.Log("checkNewAppVersionState(): resuming immediate update. Code: " + appUpdateInfo.updateAvailability());
                    }
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the request-code test, so the auto-end bit is restored for any activity
        // result.
        RestoreAutoEnd();
        if(requestCode == REQ_CODE_VERSION_UPDATE){

            // Only a cancel counts as failure; any other result code pushes the success event.
            if(resultCode == Activity.RESULT_CANCELED) {
                ho.pushEvent(CNDONRECEIVEDFAILED, 0);
                Log.Log("Update flow failed! Result code: " + resultCode);
            }else {
                ho.pushEvent(CNDONRECEIVEDOK, 0);
            }
        }
    }

    public void checkForAppUpdate(){
        checkForUpdate(true);
    }

    /**
     * docheck true tests availability and may start an update, while false only records the info;
     * updateAvailable is reset first, so it reflects the latest query.
     */
    private void checkForUpdate(boolean docheck){
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                CRunInAppUpdate.this.appUpdateInfo = appUpdateInfo;
                updateAvailable = false;

                if(docheck){

                    // CHECK UPDATE AVAILABLE
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        updateAvailable = true;

                        // AUTOMATIC Update Request:
                        if((flags & STARTAUTOMATIC) != 0) {

                            if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
                                startAppUpdateFlexible(appUpdateInfo);

                            }else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                startAppUpdateImmediate(appUpdateInfo);
                            }
                        }


                        Log.Log("checkForAppUpdate(): Update available. Version Code: " + appUpdateInfo.availableVersionCode());

                    } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                        Log.Log("checkForAppUpdate(): No Update available. Code: " + appUpdateInfo.updateAvailability());
                        Error = -1002;
                        szError = "Update not available";
                        ho.pushEvent(CNDONERROR, 0);
                    }

                }else{
                    ho.pushEvent(CNDONUPDATEPRESENT, 0);
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A null exception message is stored as an empty string, so the error-string
                // expression never returns null.
                Error = -1001;
                szError = e.getMessage();
                szError = (szError == null ? "" : szError);

                ho.pushEvent(CNDONERROR, 0);
            }
        });


    }

    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            // The auto-end bit is cleared before the flow is launched; onActivityResult puts it
            // back when the result arrives.
            SuspendAutoEnd();
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, REQ_CODE_VERSION_UPDATE);
        } catch (NullPointerException | IntentSender.SendIntentException e) {
            Log.Log("error in startAppUpdateImmediate: " + e);
            reportError(APP_UPDATE_IMMEDIATE, e);
        }
    }

    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
        try {
            SuspendAutoEnd();
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, REQ_CODE_VERSION_UPDATE);
        } catch (NullPointerException | IntentSender.SendIntentException e) {
            Log.Log("error in startAppUpdateFlexible: " + e);
            reportError(APP_UPDATE_FLEXIBLE, e);
        }
    }

    private void unregisterListener(){
        if(appUpdateManager != null)
            appUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    /**
     * where selects the error code; any other value leaves Error and szError unchanged but still
     * pushes the error event.
     */
    private void reportError(int where, Exception e) {

        if(where == APP_UPDATE_FLEXIBLE){

            Error = -1000;
            szError = e.getMessage();
            szError = (szError == null ? "" : szError);

        }

        if(where == APP_UPDATE_IMMEDIATE){
            Error = -2000;

            szError = e.getMessage();
            szError = (szError == null ? "" : szError);
        }

        ho.pushEvent(CNDONERROR, 0);
    }

    /**
     * Latest state from the install listener; null until the first callback, so the byte
     * expressions return -1 until a download reports.
     */
    private InstallState installState;

    /**
     * Asks the manager to install a flexible update whose download has finished, the state
     * reported by the download-complete event.
     */
    public void completeUpdate(){
        if(appUpdateManager != null)
            appUpdateManager.completeUpdate();
    }

    // Conditions
    // ----------------------------------------------------------------------------------
    public boolean condition(int num, CCndExtension cnd) {
        // Event conditions return true so they hold whenever their event is pushed; only the
        // availability condition reads state, and unknown numbers also return true.
        switch (num) {
            case CNDONERROR:
                return cndOnError(cnd);
            case CNDONUPDATEPRESENT:
                return cndOnUpdatePresent(cnd);
            case CNDISUPDATEAVAILABLE:
                return cndIsUpdateAvailable(cnd);
            case CNDONRECEIVEDOK:
                return cndOnReceivedOK(cnd);
            case CNDONRECEIVEDFAILED:
                return cndOnReceivedFailed(cnd);
            case CNDONDOWNLOADOK:
                return cndOnDownloadOK(cnd);
            case CNDONDOWNLOADPERC:
                return cndOnDownloadProgress(cnd);
        }
        return true;
    }

    // Actions
    // -------------------------------------
    public void action(int num, CActExtension act) {
        // ACTCOMPLETEUPDATE is 3; number 2 has no case and, like any unknown number, does nothing.
        switch (num) {
            case ACTCHECKUPDATE:
                actCheckUpdate(act);
                break;
            case ACTSTARTUPDATE:
                actStartUpdate(act);
                break;
            case ACTCOMPLETEUPDATE:
                completeUpdate();
                break;
        }
    }

    // Expressions
    // --------------------------------------------
    public CValue expression(int num) {
        // Unknown numbers return null rather than expRet.
        switch (num) {
            case EXPERROR:
                return expError();
            case EXPERRORSTR:
                return expErrorStr();
            case EXPUPDATEEXIST:
                return expUpdateExist();
            case EXPUPDATEVERSION:
                return expUpdateVersion();
            case EXPUPDATEPNAME:
                return expUpdatePName();
            case EXPUPDATEDAYSON:
                return expUpdateDaysON();
            case EXPUPDATEPRIORITY:
                return expUpdatePriority();
            case EXPUPDATESTATUS:
                return expUpdateStatus();
            case EXPUPDATETYPES:
                return expUpdateTypes();
            case EXPUPDATETOTALBYTES:
                return expUpdateTotalBytes();
            case EXPINSTALLBYTESDOWN:
                return expInstallDownloadedBytes();
            case EXPINSTALLBYTESTODOWNLOAD:
                return expInstallBytesToDownload();
        }
        return null;
    }

    private boolean cndOnError(CCndExtension cnd) {
        return true;
    }

    private boolean cndOnUpdatePresent(CCndExtension cnd) {
        return true;
    }

    private boolean cndIsUpdateAvailable(CCndExtension cnd) {
        return updateAvailable;
    }

    private boolean cndOnDownloadOK(CCndExtension cnd) {
        return true;
    }

    private boolean cndOnDownloadProgress(CCndExtension cnd) {
        return true;
    }

    private boolean cndOnReceivedOK(CCndExtension cnd) {
        return true;
    }

    private boolean cndOnReceivedFailed(CCndExtension cnd) {
        return true;
    }

    private void actCheckUpdate(CActExtension act) {
        // The "check" action always tests availability, whatever the resume option.
        checkForUpdate(true);
    }

    private void actStartUpdate(CActExtension act) {

        // A nonzero first parameter picks the immediate flow and zero picks flexible; the choice
        // stays in mode, so after an immediate choice the listener stops pushing download events.
        if(act.getParamExpression(rh, 0) != 0){
            mode = UpdateMode.IMMEDIATE;
        }else{
            mode = UpdateMode.FLEXIBLE;
        }

        // Needs info from an earlier check or resume; otherwise error 1 is recorded and the error
        // event pushed.
        if(appUpdateInfo != null){
            if(mode == UpdateMode.IMMEDIATE){
                startAppUpdateImmediate(appUpdateInfo);

            }else{
                startAppUpdateFlexible(appUpdateInfo);
            }
        }else{
            Error = 1;
            szError = "Check for Update first";
            ho.pushEvent(CNDONERROR, 0);
        }
    }

    private CValue expError() {
        expRet.forceInt(Error);
        return expRet;
    }

    private CValue expErrorStr() {
        expRet.forceString(szError);
        return expRet;
    }

    private CValue expUpdateExist() {
        // -1 means no query has succeeded yet; otherwise 1 for an available update and 0 for any
        // other availability.
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            expRet.forceInt((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ? 1 : 0));
        }

        return expRet;
    }

    private CValue expUpdateVersion() {
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            expRet.forceInt(appUpdateInfo.availableVersionCode());
        }

        return expRet;
    }

    private CValue expUpdatePName() {
        expRet.forceString("");

        if(appUpdateInfo != null){
            expRet.forceString(appUpdateInfo.packageName());
        }

        return expRet;
    }

    private CValue expUpdateDaysON() {
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            // clientVersionStalenessDays is a nullable Integer; when it is null the -1 default
            // stays.
            if(appUpdateInfo.clientVersionStalenessDays() != null)
                expRet.forceInt(appUpdateInfo.clientVersionStalenessDays());
        }

        return expRet;
    }

    private CValue expUpdatePriority() {
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            expRet.forceInt(appUpdateInfo.updatePriority());
        }

        return expRet;
    }

    private CValue expUpdateStatus() {
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            expRet.forceInt(appUpdateInfo.installStatus());
        }

        return expRet;
    }

    private CValue expUpdateTypes() {
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            // Reports 1 only when the immediate type is allowed; the flexible type is not tested
            // here.
            expRet.forceInt((appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)  ? 1 : 0));
        }

        return expRet;
    }

    private CValue expUpdateTotalBytes() {
        expRet.forceInt(-1);

        if(appUpdateInfo != null){
            // The long byte count is narrowed to int, so values above 2147483647 wrap.
            expRet.forceInt((int)appUpdateInfo.totalBytesToDownload());
        }

        return expRet;
    }

    private CValue expInstallDownloadedBytes() {
        expRet.forceInt(-1);

        // Read from the listener's last state rather than appUpdateInfo, so it changes during a
        // flexible download.
        if(installState != null){
            expRet.forceInt((int)installState.bytesDownloaded());
        }

        return expRet;
    }

    private CValue expInstallBytesToDownload() {
        expRet.forceInt(-1);

        if(installState != null){
            expRet.forceInt((int)installState.totalBytesToDownload());
        }

        return expRet;
    }

    @Override
    public int getNumberOfConditions() {
        // CND_LAST equals the count of condition numbers, 0 through 6.
        return CND_LAST;
    }

}
