package app.model;

import java.util.Comparator;

/**
 * Orders folders by exact, case-sensitive name; the stored folder is never used.
 */
public class FolderComparator implements Comparator {

    public final Folder folder;

    public FolderComparator(Folder folder) {
        this.folder = folder;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        Folder dbFolder1 = (Folder) lhs;
        Folder dbFolder2 = (Folder) rhs;
        return dbFolder1.name.compareTo(dbFolder2.name);
    }
}
