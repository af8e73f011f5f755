/*
 * Stand-in for the phone's address book behind the PIM API: the contacts are the lines "name;number"
 * of ${user.home}/.microemulator/contacts.txt (none when the file is missing).
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public class AddressBook extends PIM implements PIMList {
    private final Vector contacts = new Vector();

    /**
     * Type and mode are ignored, so every request opens this one contact list, whereas the real
     * PIM opens a list of the asked type.
     */
    public PIMList openPIMList(int type, int mode) throws PIMException {
        File file = new File(System.getProperty("user.home"), ".microemulator/contacts.txt");
        try {
            if (file.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(file));
                for (String line; (line = in.readLine()) != null;) {
                    if (line.indexOf(';') > 0) {
                        contacts.addElement(entry(line.substring(0, line.indexOf(';')), line.substring(line.indexOf(';') + 1)));
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return this;
    }

    private static Contact entry(final String name, final String number) {
        return new Contact() {
            public int countValues(int field) {
                return field == FORMATTED_NAME || field == TEL ? 1 : 0;
            }

            public String getString(int field, int index) {
                return field == FORMATTED_NAME ? name : number;
            }
        };
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public void close() {
    }
}
