// Stand-in for the game engine's object creation info; the object reads nothing from it.
package RunLoop;

public class CCreateObjectInfo {}
