// Stand-in for the game engine's condition call; the object's conditions take no parameters.
package Conditions;

public class CCndExtension {}
