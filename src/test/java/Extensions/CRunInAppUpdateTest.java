/*
 * Checks CRunInAppUpdate's condition, expressions and pushed events, and its handling of the
 * runtime's auto-end bit, by replaying store setups and steps through InAppUpdateExample. Each run
 * call builds a fresh object and overwrites the field, so the helpers always read the newest
 * object; several tests call run twice to compare two setups. Events are read from the object's
 * ho.events and cleared on each read, so each assertion sees only what happened since the previous
 * one.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Runtime.MMFRuntime;

import android.app.Activity;

import com.google.android.play.core.appupdate.UpdateStore;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CRunInAppUpdateTest {
    /**
     * A store offer in InAppUpdateExample's form: version 42, both flow types allowed, 3 days,
     * priority 2 and 1000 bytes.
     */
    private static final String OFFER = "offer:42:both:3:2:1000";
    /**
     * Flag 4 resumes updates; flag 1 checks at start and flag 2 starts automatically, and flags
     * are added together.
     */
    private static final int RESUME = 4;

    /**
     * Set by run and by the tests that build the object by hand; events, intExp and the other
     * helpers all read it.
     */
    private CRunInAppUpdate object;

    /** Sets the store, creates the object with these flags and performs the steps. */
    private CRunInAppUpdate run(String store, int flags, String... steps) {
        // setStore resets UpdateStore first, so each run starts with no offer or flow left over
        // from before.
        InAppUpdateExample.setStore(store);
        object = InAppUpdateExample.create(flags);
        for (String step : steps) {
            InAppUpdateExample.step(object, step);
        }
        return object;
    }

    /** The events pushed so far, as "code" or "code!" when the condition was false; then cleared. */
    private List<String> events() {
        List<String> codes = new ArrayList<>();
        for (CRunExtension.Event event : object.ho.events) {
            // A trailing "!" marks an event whose condition was false, so List.of("0") means event
            // 0 fired.
            codes.add(event.code() + (event.fired() ? "" : "!"));
        }
        // Clearing means a later call sees only newer events; tests call events() on its own to
        // discard the events from setup.
        object.ho.events.clear();
        return codes;
    }

    private int intExp(int num) {
        return object.expression(num).getInt();
    }

    private String error() {
        // Error number and message joined by a space, so a failure with no message reads "-1001 "
        // with a trailing space.
        return intExp(CRunInAppUpdate.EXPERROR) + " " + object.expression(CRunInAppUpdate.EXPERRORSTR).getString();
    }

    private boolean autoEnd() {
        // The same auto-end bit that InAppUpdateExample.create switches on before making each
        // object.
        return (MMFRuntime.inst.app.hdr2Options & 0x400) != 0;
    }

    private boolean updateAvailable() {
        return object.condition(CRunInAppUpdate.CNDISUPDATEAVAILABLE, null);
    }

    @Test
    public void checkAtStartRaisesUpdatePresent() {
        run(OFFER, 1);
        // Flag 1 checks during creation, so event 1 is already pushed before any step runs.
        assertEquals(List.of("1"), events());
    }

    @Test
    public void checkWithoutResumeFlagTellsWhetherAnUpdateIsAvailable() {
        run(OFFER, 0, "check");
        assertTrue(updateAvailable());
        // A check made on request that finds an update pushes no event, unlike the check at start.
        assertEquals(List.of(), events());
    }

    @Test
    public void checkWithResumeFlagTellsWhetherAnUpdateIsAvailable() {
        run(OFFER, RESUME, "check");
        assertTrue(updateAvailable());
        assertEquals(List.of(), events());

        // With no offer, the check pushes event 0 and sets error -1002.
        run("none", RESUME, "check");
        assertFalse(updateAvailable());
        assertEquals(List.of("0"), events());
        assertEquals("-1002 Update not available", error());
    }

    @Test
    public void aFailedCheckGivesItsMessageOrNothing() {
        run("unreachable:store offline", RESUME, "check");
        assertEquals(List.of("0"), events());
        assertEquals("-1001 store offline", error());

        // A null message leaves the error string empty rather than "null".
        run("unreachable", RESUME, "check");
        assertEquals("-1001 ", error());
    }

    @Test
    public void startAutomaticallyPrefersFlexibleThenImmediateThenNothing() {
        // With flag 2 and both types offered, the flexible flow starts and auto-end is cleared
        // while it runs.
        run(OFFER, RESUME | 2, "check");
        assertEquals(AppUpdateType.FLEXIBLE, UpdateStore.flowType());
        assertFalse(autoEnd());

        run("offer:42:immediate:3:2:1000", RESUME | 2, "check");
        assertEquals(AppUpdateType.IMMEDIATE, UpdateStore.flowType());

        InAppUpdateExample.setStore(OFFER);
        // Offers version 42 with neither flow type allowed, replacing the OFFER just set.
        UpdateStore.offer(42, false, false, 3, 2, 1000);
        object = InAppUpdateExample.create(RESUME | 2);
        InAppUpdateExample.step(object, "check");
        assertTrue(updateAvailable());
        // An update is still reported, but no flow starts (-1 means none) and auto-end stays on.
        assertEquals(-1, UpdateStore.flowType());
        assertTrue(autoEnd());
        assertEquals(List.of(), events());
    }

    @Test
    public void startUpdateStartsTheChosenFlowAndSuspendsAutoEnd() {
        run(OFFER, RESUME, "check", "start:1");
        assertEquals(AppUpdateType.IMMEDIATE, UpdateStore.flowType());
        assertFalse(autoEnd());

        run(OFFER, RESUME, "check", "start:0");
        assertEquals(AppUpdateType.FLEXIBLE, UpdateStore.flowType());
    }

    @Test
    public void startUpdateBeforeAnyCheckIsError1() {
        run(OFFER, RESUME, "start:0");
        assertEquals(List.of("0"), events());
        // Without a prior check, the start action is refused with error 1 and no flow is sent.
        assertEquals("1 Check for Update first", error());
        assertEquals(-1, UpdateStore.flowType());
    }

    @Test
    public void aFlowThatCannotBeSentReportsItsError() {
        run(OFFER, RESUME, "check");
        // The store is made unreachable after the check, so both starts fail: the flexible flow
        // reports -1000 and the immediate one -2000.
        UpdateStore.unreachable("no store");
        InAppUpdateExample.step(object, "start:0");
        assertEquals("-1000 no store", error());
        InAppUpdateExample.step(object, "start:1");
        assertEquals("-2000 no store", error());
    }

    @Test
    public void flowResultRaisesOkOrFailedAndRestoresAutoEnd() {
        run(OFFER, RESUME, "check", "start:0", "cancel");
        // The user's cancel raises event 4 and accept raises event 3; either way, auto-end comes
        // back on.
        assertEquals(List.of("4"), events());
        assertTrue(autoEnd());

        run(OFFER, RESUME, "check", "start:1", "accept");
        assertEquals(List.of("3"), events());
        assertTrue(autoEnd());
    }

    @Test
    public void autoEndIsRestoredOnlyWhenThisObjectClearedIt() {
        InAppUpdateExample.setStore(OFFER);
        object = InAppUpdateExample.create(RESUME);
        // Auto-end is cleared before the object touches it, so after the flow the object leaves it
        // off.
        MMFRuntime.inst.app.hdr2Options &= ~0x400;
        InAppUpdateExample.step(object, "check");
        InAppUpdateExample.step(object, "start:0");
        InAppUpdateExample.step(object, "accept");
        assertFalse(autoEnd());
    }

    @Test
    public void aResultForAnotherRequestIsIgnoredOnceAutoEndIsBack() {
        run(OFFER, RESUME, "check", "start:0");
        // A result whose request code is not the flow's raises no event; auto-end is on afterwards
        // all the same.
        object.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(autoEnd());
        assertEquals(List.of(), events());
    }

    @Test
    public void flexibleDownloadReportsProgressAndCompletionWithItsBytes() {
        run(OFFER, RESUME, "check", "start:0", "accept");
        events();
        // Two progress steps raise event 6 twice, then completion raises event 5; both byte
        // expressions then read the full 1000.
        UpdateStore.download(2);
        assertEquals(List.of("6", "6", "5"), events());
        assertEquals(1000, intExp(CRunInAppUpdate.EXPINSTALLBYTESDOWN));
        assertEquals(1000, intExp(CRunInAppUpdate.EXPINSTALLBYTESTODOWNLOAD));
    }

    @Test
    public void completeUpdateInstallsTheDownloadedUpdate() {
        run(OFFER, RESUME, "check", "start:0", "accept", "download", "complete");
        assertEquals(InstallStatus.INSTALLED, UpdateStore.installStatus());
    }

    @Test
    public void resumeRaisesDownloadOkForAFinishedDownload() {
        run(OFFER, RESUME, "check", "start:0", "accept", "download", "pause");
        events();
        // Resuming after a finished flexible download raises event 5 again.
        InAppUpdateExample.step(object, "continue");
        assertEquals(List.of("5"), events());
    }

    @Test
    public void resumeRestartsAnImmediateUpdateInProgress() {
        // With the resume flag, an immediate update still in progress is restarted on continue,
        // which clears auto-end again.
        run(OFFER, RESUME, "check", "start:1", "accept", "pause", "continue");
        assertEquals(AppUpdateType.IMMEDIATE, UpdateStore.flowType());
        assertFalse(autoEnd());
        // Without the resume flag nothing is picked up.
        run(OFFER, 0, "check", "start:1", "accept", "pause", "continue");
        assertTrue(autoEnd());
    }

    @Test
    public void expressionsGiveTheUpdateOrNothingBeforeAnyCheck() {
        run(OFFER, RESUME);
        // Before any check, expression 0 gives 0, the string expressions give empty strings and
        // every other number gives -1.
        assertEquals("0, \"\", -1, -1, \"\", -1, -1, -1, -1, -1, -1, -1",
                InAppUpdateExample.expressions(object, CRunInAppUpdate.EXPINSTALLBYTESTODOWNLOAD));

        InAppUpdateExample.step(object, "check");
        // After OFFER is checked, version 42, the app's package name, 3 days, priority 2 and 1000
        // bytes appear in order among expressions 0 to 9.
        assertEquals("0, \"\", 1, 42, \"" + MMFRuntime.inst.getPackageName() + "\", 3, 2, 0, 1, 1000",
                InAppUpdateExample.expressions(object, CRunInAppUpdate.EXPUPDATETOTALBYTES));

        run("offer:42:flexible:-:2:1000", RESUME, "check");
        // An offer without days gives -1 for the days expression, and a flexible-only offer gives
        // 0 for the types expression.
        assertEquals(-1, intExp(CRunInAppUpdate.EXPUPDATEDAYSON));
        assertEquals(0, intExp(CRunInAppUpdate.EXPUPDATETYPES));
    }

    @Test
    public void destroyUnregistersTheInstallListener() {
        run(OFFER, RESUME, "check", "start:0", "accept", "destroy");
        events();
        // After destroy, download progress pushes no events, so the install listener is gone.
        UpdateStore.download(2);
        assertEquals(List.of(), events());
    }
}
