// Stand-in for the game engine's extension base class (the engine itself is not rebuilt here).
// It holds the object's handle `ho`, which fires the object's conditions and keeps each event,
// and the run handle `rh`; the engine's calls are the overridable methods below.
package Extensions;

import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import Services.CBinaryFile;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class CRunExtension {
    public static final int REFLAG_DISPLAY = 2;

    /** An event the object pushed: its condition number, and whether that condition was true. */
    public record Event(int code, boolean fired) {}

    /** The object's handle: pushing an event asks the object's condition and keeps the event. */
    public class Handle {
        public final List<Event> events = new ArrayList<>();

        public void pushEvent(int code, int param) {
            Event event = new Event(code, condition(code, new CCndExtension()));
            events.add(event);
            System.out.println("  event " + code + (event.fired() ? " (true)" : " (false)"));
        }

        public void activityEvent(int code, int param) {
            pushEvent(code, param);
        }
    }

    /** The run handle, handed back to the engine when an action reads its parameters. */
    public static class RunHandle {}

    public final Handle ho = new Handle();
    public final RunHandle rh = new RunHandle();

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return false; }
    public void destroyRunObject(boolean fastMode) {}
    public int handleRunObject() { return 0; }
    public void pauseRunObject() {}
    public void continueRunObject() {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public int getNumberOfConditions() { return 0; }
    public boolean condition(int num, CCndExtension cnd) { return false; }
    public void action(int num, Actions.CActExtension act) {}
    public CValue expression(int num) { return null; }
}
