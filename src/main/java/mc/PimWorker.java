/*
 * Reads every contact from the device's contact list, opened read-only, and appends one "inc" node
 * per contact to the given list node, numbering each from the list's "id" counter and advancing
 * that counter.
 */
package mc;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

// The address book for lst contacts (JSR-75 PIM): one item a contact, shaped as lst add makes them,
// with the name and the number in the attributes the command names
class PimWorker extends ScriptError {

    /**
     * Each contact takes the list's current id (0 if unset) as NUM, then id is advanced, so
     * repeated calls keep numbering on: id 3 and two contacts give NUM 3 and 4 and leave id 5.
     */
    void storeRecord(Object[] list, String template, String nameKey, String numberKey) {
        PIMList contacts = null;
        try {
            contacts = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration items = contacts.items(); items.hasMoreElements();) {
                Contact contact = (Contact) items.nextElement();
                int id = ScriptDocument.getIntAttribute(list, "id", 0);
                Object[] item = ScriptDocument.createNode("inc");
                ScriptDocument.setAttribute(item, "src", template);
                ScriptDocument.setAttribute(item, "NUM", String.valueOf(id));
                ScriptDocument.setAttribute(item, nameKey, first(contact, Contact.FORMATTED_NAME));
                ScriptDocument.setAttribute(item, numberKey, first(contact, Contact.TEL));
                ScriptDocument.addChild(list, item);
                ScriptDocument.setAttribute(list, "id", String.valueOf(id + 1));
            }
        } catch (PIMException e) {
            // A PIM failure while opening or reading is rethrown as a ScriptError carrying the
            // cause.
            throw new ScriptError(2, e);
        } finally {
            // An error while closing is ignored, so it cannot replace the result or an exception
            // already thrown.
            try {
                if (contacts != null) {
                    contacts.close();
                }
            } catch (PIMException e) {
            }
        }
    }

    /**
     * Only the first value of a field is used, and a missing field gives "" rather than null.
     */
    private static String first(Contact contact, int field) {
        return contact.countValues(field) > 0 ? contact.getString(field, 0) : "";
    }
}
