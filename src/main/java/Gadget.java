/**
 * The type of Unit.spellHaunched; nothing in the game sets or reads it.
 */
public final class Gadget
{
}
