package Extensions;

import Actions.CActExtension;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.UpdateStore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part for the in-app update object: starts the engine's activity, says what
 * the store offers, creates the object from its property data and performs the given steps,
 * printing the events that the object pushes as they come and, after each step, condition 2 and
 * expressions 0 to 11.
 * Arguments: STORE FLAGS STEP...
 *   STORE: none | offer:VERSION:flexible|immediate|both:DAYS|-:PRIORITY:BYTES | unreachable:MESSAGE
 *   FLAGS: 1 check at start, 2 start automatically, 4 resume updates (added together)
 *   STEP:  check | start:0 (flexible) | start:1 (immediate) | complete | accept | cancel
 *          (the user's answer to a started flow) | download | pause | continue | destroy
 */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdateExample {
    public static void main(String[] args) {
        ExampleRunner.run(InAppUpdateExample.class, args);
    }

    @Test
    public void run() {
        String[] args = ExampleRunner.args();
        setStore(args[0]);
        System.out.println("== create");
        CRunInAppUpdate object = create(Integer.parseInt(args[1]));
        // Prints the bytes as the object's expressions give them at each state of a download.
        AppUpdateManagerFactory.create(MMFRuntime.inst).registerListener(state -> System.out.println(
                "  bytes: " + object.expression(CRunInAppUpdate.EXPINSTALLBYTESDOWN)
                + " of " + object.expression(CRunInAppUpdate.EXPINSTALLBYTESTODOWNLOAD)));
        report(object);
        for (int i = 2; i < args.length; i++) {
            System.out.println("== " + args[i]);
            step(object, args[i]);
            report(object);
        }
    }

    static void setStore(String store) {
        String[] parts = store.split(":");
        UpdateStore.reset();
        if (parts[0].equals("offer")) {
            UpdateStore.offer(Integer.parseInt(parts[1]), !parts[2].equals("immediate"), !parts[2].equals("flexible"),
                    parts[3].equals("-") ? null : Integer.valueOf(parts[3]), Integer.parseInt(parts[4]), Long.parseLong(parts[5]));
        } else if (parts[0].equals("unreachable")) {
            UpdateStore.unreachable(parts.length > 1 ? parts[1] : null);
        }
    }

    /** Starts the engine's activity with auto-end on, and creates the object with these flags. */
    static CRunInAppUpdate create(int flags) {
        Robolectric.buildActivity(MMFRuntime.class).setup();
        MMFRuntime.inst.app.hdr2Options |= 0x400;
        byte[] properties = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) 0).putInt(flags).array();
        CRunInAppUpdate object = new CRunInAppUpdate();
        object.createRunObject(new CBinaryFile(properties), null, 0);
        return object;
    }

    static void step(CRunInAppUpdate object, String step) {
        switch (step.split(":")[0]) {
            case "check": object.action(CRunInAppUpdate.ACTCHECKUPDATE, new CActExtension()); break;
            case "start": object.action(CRunInAppUpdate.ACTSTARTUPDATE, new CActExtension(Integer.parseInt(step.split(":")[1]))); break;
            case "complete": object.action(CRunInAppUpdate.ACTCOMPLETEUPDATE, new CActExtension()); break;
            case "accept": answer(object, true); break;
            case "cancel": answer(object, false); break;
            case "download": UpdateStore.download(4); break;
            case "pause": object.pauseRunObject(); break;
            case "continue": object.continueRunObject(); break;
            case "destroy": object.destroyRunObject(false); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The user's answer on the store's update screen comes back as an activity result. */
    static void answer(CRunInAppUpdate object, boolean accept) {
        int requestCode = UpdateStore.flowRequestCode();
        int resultCode = UpdateStore.answer(accept);
        object.onActivityResult(requestCode, resultCode, null);
    }

    /** The values of expressions 0 to last, joined by ", ". */
    static String expressions(CRunInAppUpdate object, int last) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i <= last; i++) {
            values.add(String.valueOf(object.expression(i)));
        }
        return String.join(", ", values);
    }

    private static void report(CRunInAppUpdate object) {
        System.out.println("  condition 2 (update available): " + object.condition(CRunInAppUpdate.CNDISUPDATEAVAILABLE, null));
        System.out.println("  expressions 0-11: " + expressions(object, CRunInAppUpdate.EXPINSTALLBYTESTODOWNLOAD));
        System.out.println("  auto-end: " + ((MMFRuntime.inst.app.hdr2Options & 0x400) != 0)
                + ", store install status: " + UpdateStore.installStatus());
    }
}
