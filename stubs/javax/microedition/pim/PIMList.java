/* Stand-in for the JSR-75 PIM interface PIMList: the members mc.PimWorker calls. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
