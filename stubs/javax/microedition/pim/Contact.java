/* Stand-in for the JSR-75 PIM interface Contact: the fields and members mc.PimWorker uses. */
package javax.microedition.pim;

public interface Contact {
    int FORMATTED_NAME = 105;
    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);
}
