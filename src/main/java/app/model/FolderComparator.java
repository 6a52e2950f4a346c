/*
 * Orders folders by name using case-sensitive String.compareTo, so uppercase names sort before
 * lowercase ones.
 */
package app.model;

import java.util.Comparator;

public class FolderComparator implements Comparator<Folder> {

    public final Folder folder;

    public FolderComparator(Folder folder) {
        this.folder = folder;
    }

    @Override
    public int compare(Folder lhs, Folder rhs) {
        return lhs.name.compareTo(rhs.name);
    }
}
