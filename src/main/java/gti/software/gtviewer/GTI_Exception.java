/*
 * Checked exception for viewer errors; the two-argument form appends the cause's text to the
 * message instead of chaining the cause.
 */
package gti.software.gtviewer;

public class GTI_Exception extends Exception{

    private static final long serialVersionUID = 1L;
    
    public GTI_Exception() {
        super();
    }
    
    public GTI_Exception(String message) {
        super(message);
    }
    
    public GTI_Exception(String message, Throwable t) {
        super(message+"  -  "+t.toString());
    }

}
