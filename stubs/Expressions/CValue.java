// Stand-in for the game engine's expression value: an int or a string.
package Expressions;

public class CValue {
    private Object value;

    public CValue(int value) {
        this.value = value;
    }

    public void forceInt(int value) {
        this.value = value;
    }

    public void forceString(String value) {
        this.value = value;
    }

    public int getInt() {
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getString() {
        return value instanceof String ? (String) value : "";
    }

    @Override
    public String toString() {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
