package zaltevo.v0916api13.shared;

/**
 * Checks shared by the dialogs.
 */
public class Utilities
{
    /** Whether the name has 1 to 30 characters, each a letter, a digit, '_', '-' or '#'. */
    public static boolean isNameValid(String name)
    {
        // matches requires the whole string to fit the pattern; a null name throws
        // NullPointerException.
        return name.matches("[A-Za-z0-9_#-]{1,30}");
    }
}
