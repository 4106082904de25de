/*
 * Extends AlphaFiller, adding only a private constant set to null.
 */
package unnamed;

public class TagHolder extends AlphaFiller
{
    private static final String TAG=null;
    
}
