// Stand-in for the game engine's action call: it carries the action's parameters.
package Actions;

import Extensions.CRunExtension;

public class CActExtension {
    private final int[] params;

    public CActExtension(int... params) {
        this.params = params;
    }

    public int getParamExpression(CRunExtension.RunHandle rh, int index) {
        return params[index];
    }
}
