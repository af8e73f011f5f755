/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves: only the
 * members mc.PimWorker calls. getInstance() hands out stub.AddressBook, which reads the contacts
 * from a plain file.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new stub.AddressBook();
    }

    public abstract PIMList openPIMList(int type, int mode) throws PIMException;
}
